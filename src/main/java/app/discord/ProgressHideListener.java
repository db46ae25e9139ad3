/*
 * On success of the role request, hides the activity's progress bar and loads the bundled
 * index.html page into the shared WebView.
 */
package app.discord;

import android.view.View;

import com.android.volley.Response;
import com.jl.legeneraldecoc2.MainActivity;
import com.jl.legeneraldecoc2.R;

// Handles the response to the role request.
public class ProgressHideListener implements Response.Listener<String> {

  public final MainActivity activity;

  public ProgressHideListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onResponse(String response) {
    activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    MainActivity.webView.loadUrl("file:///android_asset/index.html");
  }
}
