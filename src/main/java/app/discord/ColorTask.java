/*
 * Saves the colour picked in the dialog under the chatBodyColor preference and commits it at once,
 * then hands the colour to a ColorUpdater run on the bridge's activity UI thread; cancelling the
 * dialog changes nothing.
 */
package app.discord;

import com.jl.legeneraldecoc2.MainActivity;

import yuku.ambilwarna.AmbilWarnaDialog;

// Listener of the body colour dialog: stores the chosen colour and paints the button with it.
public class ColorTask implements AmbilWarnaDialog.OnAmbilWarnaListener {
    public final JsBridge bridge;

    public ColorTask(JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC is stored as "3366CC", always
        // six uppercase hex digits.
        MainActivity.prefsEditor.putString("chatBodyColor", String.format("%06X", color & 0xFFFFFF));
        MainActivity.prefsEditor.commit();
        bridge.activity.runOnUiThread(new ColorUpdater(this, color));
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }
}
