// Stand-in for the colour-picker dialog of an outside library that no registry serves:
// a dialog with a field for the colour in hex (RRGGBB) that hands the chosen opaque colour to its listener on OK.
package e.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

public class g {
    /** Called with the chosen colour, alpha 0xFF, when OK is pressed. */
    public interface a {
        void onOk(int color);
    }

    public final AlertDialog a;

    public g(Activity activity, int initialColor, final a listener) {
        final EditText hex = new EditText(activity);
        hex.setText(String.format("%06X", initialColor & 0xFFFFFF));
        this.a = new AlertDialog.Builder(activity)
                .setView(hex)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        listener.onOk(0xFF000000 | Integer.parseInt(hex.getText().toString().trim(), 16));
                    } catch (NumberFormatException e) {
                        // Not a colour: nothing is chosen.
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
