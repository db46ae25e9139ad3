/*
 * Receives the OAuth token response and stores its access_token on the activity. When joinGuild is
 * set it then starts the join chain: a PUT adding the user to the guild, whose success goes to
 * RoleAssignListener with assignRole true and whose failure goes to MemberErrorListener.
 */
package app.discord;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jl.legeneraldecoc2.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseListener implements Response.Listener<String> {
  public final MainActivity activity;
  public final boolean joinGuild;

  public TokenResponseListener(MainActivity activity, boolean joinGuild) {
    this.activity = activity;
    this.joinGuild = joinGuild;
  }

  @Override
  public void onResponse(String response) {
    // Unparseable JSON or a missing access_token leaves the previous accessToken unchanged, so the
    // check below decides on the old value.
    try {
      JSONObject responseJSON = new JSONObject(response);
      activity.accessToken = responseJSON.getString("access_token");
    } catch (JSONException e) {
      // Do nothing.
    }
    // The ids and the token go straight into the URL and body, so an empty user id or token skips
    // the PUT and nothing further happens.
    if (joinGuild && !MainActivity.userId.isEmpty() && !activity.accessToken.isEmpty()) {
      // Add the user to the guild with the access token.
      String guildId = MainActivity.guildId;
      String userId = MainActivity.userId;
      String url = "https://discord.com/api/guilds/" + guildId + "/members/" + userId;
      String body = "{\"access_token\":\"" + activity.accessToken + "\"}";
      Request<String> request = new BotJsonPostRequest(activity, Request.Method.PUT, url,
          new RoleAssignListener(activity, true, guildId, userId),
          new MemberErrorListener(activity), body.length(), body);
      request.setTag("GDCOC-REQUESTS");
      MainActivity.requestQueue.add(request);
    }
  }
}
