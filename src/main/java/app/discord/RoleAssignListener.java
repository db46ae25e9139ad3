/*
 * Success handler for the add-to-guild request. When assignRole is set it continues the join flow
 * by queuing a PUT that gives the user the role in MainActivity.roleId, and ProgressHideListener
 * and RoleErrorListener then handle that request's result. When MainActivity.skipRoleAssignment is
 * set the flow stops here, loading index.html and hiding the progress bar.
 */
package app.discord;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jl.legeneraldecoc2.MainActivity;
import com.jl.legeneraldecoc2.R;

public class RoleAssignListener implements Response.Listener<String> {
    public final MainActivity activity;
    public final boolean assignRole;
    public final String guildId;
    public final String userId;

    public RoleAssignListener(MainActivity activity,
            boolean assignRole, String guildId, String userId) {
        this.activity = activity;
        this.assignRole = assignRole;
        this.guildId = guildId;
        this.userId = userId;
    }

    @Override
    public void onResponse(String response) {
        // Any body without the static user id, including an empty one, shows a toast, but the flow
        // below still runs.
        if (!response.contains(MainActivity.userId)) {
            Toast.makeText(activity.getApplicationContext(), "Déjà autorisé ou Erreur !", Toast.LENGTH_LONG).show();
        }

        if (assignRole) {
            if (MainActivity.skipRoleAssignment) { // Passer par Discord si flag == false
                MainActivity.webView.loadUrl("file:///android_asset/index.html");
                activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            } else {
                String url =
                        "https://discord.com/api/guilds/" + guildId + "/members/" + userId +
                                "/roles/" + MainActivity.roleId;
                // The body embeds the OAuth access token stored on the activity by
                // TokenResponseListener.
                String body = "{\"access_token\":\"" + activity.accessToken + "\"}";
                Request<String> request = new BotJsonRequest(activity, Request.Method.PUT, url,
                        new ProgressHideListener(activity), new RoleErrorListener(activity), body.length(), body);
                // The shared tag lets every request of this flow be cancelled together through the
                // queue.
                request.setTag("GDCOC-REQUESTS");
                MainActivity.requestQueue.add(request);
            }
        }
    }
}
