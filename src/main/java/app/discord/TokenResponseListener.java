package app.discord;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jl.legeneraldecoc2.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseListener implements Response.Listener<String> {
  public final MainActivity activity;
  public final boolean fetchMembers;

  public TokenResponseListener(MainActivity activity, boolean fetchMembers) {
    this.activity = activity;
    this.fetchMembers = fetchMembers;
  }

  @Override
  public void onResponse(String response) {
    try {
      JSONObject responseJSON = new JSONObject(response.toString());
      activity.lastMessage = responseJSON.getString("access_token");
    } catch (JSONException e) {
      // Do nothing.
    }
    if (fetchMembers && !MainActivity.pendingUrl.isEmpty() && !activity.lastMessage.isEmpty()) {
      // Add the user to the guild with the access token.
      String guildId = MainActivity.guildId;
      String userId = MainActivity.pendingUrl;
      String url = "https://discord.com/api/guilds/" + guildId + "/members/" + userId;
      String body = "{\"access_token\":\"" + activity.lastMessage + "\"}";
      int length = body.length();
      Request<String> request = new BotJsonPostRequest(activity, 2, url,
          new RoleAssignListener(activity, true, guildId, userId),
          new MemberErrorListener(activity), length, body);
      request.setTag("GDCOC-REQUESTS");
      MainActivity.requestQueue.add(request);
    }
  }
}
