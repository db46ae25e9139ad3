package app.discord;

import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jl.legeneraldecoc2.MainActivity;
import com.jl.legeneraldecoc2.R;

/** Error listener for the POST /oauth2/token request. */
public class TokenErrorListener implements Response.ErrorListener {
  public final MainActivity activity;

  public TokenErrorListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    NetworkResponse nr = error.networkResponse;
    Toast.makeText(activity.getApplicationContext(), "Erreur lors de la connexion à Discord" + (nr == null ? "" : " (" + nr.statusCode + ")") + " !", Toast.LENGTH_LONG).show();
    activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    MainActivity.webView.loadUrl("file:///android_asset/index.html");
  }
}
