/*
 * Runnable that asks the FloatingViewService to refresh its overlay, so the refresh can be posted
 * to another thread's queue.
 */
package app.discord;

import com.jl.legeneraldecoc2.FloatingViewService;

public class FloatingViewUpdater implements Runnable {
    public final FloatingViewService service;

    public FloatingViewUpdater(FloatingViewService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.refreshOverlay();
    }
}
