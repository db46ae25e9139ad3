/*
 * Reports a failed code-for-token exchange through the activity's showJoinError, which shows a
 * toast and sends the main WebView back to the index page.
 */
package app.discord;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jl.legeneraldecoc2.MainActivity;

/** Error listener for the POST /oauth2/token request. */
public class TokenErrorListener implements Response.ErrorListener {
  public final MainActivity activity;

  public TokenErrorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Volley leaves networkResponse null when no reply arrived; showJoinError then omits the
    // status code.
    NetworkResponse nr = error.networkResponse;
    activity.showJoinError("Erreur lors de la connexion à Discord", nr);
  }
}
