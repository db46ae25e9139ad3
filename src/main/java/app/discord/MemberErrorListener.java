/*
 * Handles failure of the request that adds the user to the guild by passing Volley's network
 * response, which is null when no response arrived, and a French message to
 * MainActivity.showJoinError.
 */
package app.discord;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jl.legeneraldecoc2.MainActivity;

/** Error listener for the PUT /guilds/<guild>/members/<user> request. */
public class MemberErrorListener implements Response.ErrorListener {

  public final MainActivity activity;

  public MemberErrorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    NetworkResponse nr = error.networkResponse;
    activity.showJoinError("Erreur lors de l'ajout au serveur", nr);
  }
}
