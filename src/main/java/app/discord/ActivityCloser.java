/*
 * Runnable that finishes the held MainActivity when run, so closing the screen can be posted to a
 * handler or executor.
 */
package app.discord;

import com.jl.legeneraldecoc2.MainActivity;

public class ActivityCloser implements Runnable {
    public final MainActivity activity;

    public ActivityCloser(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
