/*
 * Runnable that sets the background color of the page's #bodyColorButton through
 * MainActivity.callJs on the shared WebView.
 */
package app.discord;

import com.jl.legeneraldecoc2.MainActivity;

public class ColorUpdater implements Runnable {
    public final ColorTask owner;
    public final int color;

    public ColorUpdater(final ColorTask owner, final int color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run() {
        // Subtracting 0xFF000000 strips an opaque alpha byte: 0xFF336699 becomes 0x336699,
        // formatted as "#336699".
        MainActivity.callJs(MainActivity.webView, "$(\"#bodyColorButton\").css", "background-color",
                String.format("#%06X", color - 0xFF000000));
    }
}
