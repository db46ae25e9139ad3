package app.discord;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jl.legeneraldecoc2.MainActivity;

/** Error listener that ignores the error. */
public class GuildErrorListener implements Response.ErrorListener {
  public GuildErrorListener(MainActivity activity) {
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    NetworkResponse nr = error.networkResponse;
  }
}
