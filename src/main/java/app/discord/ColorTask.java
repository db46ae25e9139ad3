package app.discord;

import com.jl.legeneraldecoc2.MainActivity;

// Listener of the body colour dialog: stores the chosen colour and paints the button with it.
public class ColorTask implements e.a.g.a {
    public final JsBridge bridge;

    public ColorTask(JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onOk(int color) {
        MainActivity.prefsEditor.putString("chatBodyColor", String.format("%06X", color & 0xFFFFFF));
        MainActivity.prefsEditor.commit();
        bridge.activity.runOnUiThread(new ColorUpdater(this, color));
    }
}
