// Stand-in for Discord's API (https://discord.com/api), a sign-in and chat server that can't be had here.
// A Volley HTTP stack that answers, in place of the network, the three calls of the app's server join:
// the OAuth code exchange, adding a user to a guild and giving a member a role, with real state.
package discord;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiscordStandIn extends BaseHttpStack {
    public static final String API = "https://discord.com/api/";

    private final SecureRandom random = new SecureRandom();
    /** Authorization code: {user id, redirect_uri}. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Access token: user id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Guild id: member id: role ids. */
    private final Map<String, Map<String, Set<String>>> guilds = new HashMap<>();

    /** A request queue whose requests this stand-in answers. */
    public RequestQueue newRequestQueue() {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(this));
        queue.start();
        return queue;
    }

    /** The user's consent on the authorize page: the redirect to its redirect_uri with a new code. */
    public synchronized String authorize(String authorizeUrl, String userId) {
        String redirectUri = Uri.parse(authorizeUrl).getQueryParameter("redirect_uri");
        String code = newSecret();
        codes.put(code, new String[] {userId, redirectUri});
        return redirectUri + "?code=" + code;
    }

    /** The member's roles in the guild, or null for a stranger. */
    public synchronized Set<String> roles(String guildId, String userId) {
        Set<String> roles = guilds.getOrDefault(guildId, Collections.emptyMap()).get(userId);
        return roles == null ? null : new HashSet<>(roles);
    }

    @Override
    public synchronized HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (!request.getUrl().startsWith(API)) {
            throw new IOException("Unknown host: " + request.getUrl());
        }
        String[] path = request.getUrl().substring(API.length()).split("/");
        String authorization = request.getHeaders().get("Authorization");
        byte[] body = request.getBody();
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        try {
            if (request.getMethod() == Request.Method.POST && path.length == 2
                    && path[0].equals("oauth2") && path[1].equals("token")) {
                return exchangeCode(authorization, Uri.parse("?" + text));
            }
            if (request.getMethod() == Request.Method.PUT && path.length == 4
                    && path[0].equals("guilds") && path[2].equals("members")) {
                return addMember(authorization, path[1], path[3], new JSONObject(text));
            }
            if (request.getMethod() == Request.Method.PUT && path.length == 6
                    && path[0].equals("guilds") && path[2].equals("members") && path[4].equals("roles")) {
                return addRole(authorization, path[1], path[3], path[5]);
            }
        } catch (JSONException e) {
            return respond(400, "{\"message\": \"400: Bad Request\"}");
        }
        return respond(404, "{\"message\": \"404: Not Found\"}");
    }

    private HttpResponse exchangeCode(String authorization, Uri form) {
        // This stub accepts any non-empty Basic credentials. Discord instead checks the client id
        // and secret and answers invalid_client when they are wrong.
        if (!hasCredentials(authorization, "Basic ")) {
            return respond(401, "{\"error\": \"invalid_client\"}");
        }
        String code = form.getQueryParameter("code");
        String[] grant = code == null ? null : codes.get(code);
        if (!"authorization_code".equals(form.getQueryParameter("grant_type")) || grant == null
                || !grant[1].equals(form.getQueryParameter("redirect_uri"))) {
            return respond(400, "{\"error\": \"invalid_grant\"}");
        }
        codes.remove(code);
        String token = newSecret();
        tokens.put(token, grant[0]);
        return respond(200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\", \"scope\": \"guilds.join\"}");
    }

    private HttpResponse addMember(String authorization, String guildId, String userId, JSONObject body) {
        if (!hasCredentials(authorization, "Bot ")) {
            return respond(401, "{\"message\": \"401: Unauthorized\"}");
        }
        if (!userId.equals(tokens.get(body.optString("access_token")))) {
            return respond(403, "{\"message\": \"Invalid OAuth2 access token\"}");
        }
        // Any guild id is accepted here, and a guild is created on first use, unlike Discord,
        // which answers an unknown guild with an error.
        Map<String, Set<String>> members = guilds.computeIfAbsent(guildId, g -> new HashMap<>());
        if (members.containsKey(userId)) {
            return respond(204, null);
        }
        members.put(userId, new HashSet<>());
        return respond(201, "{\"user\": {\"id\": \"" + userId + "\"}, \"roles\": []}");
    }

    private HttpResponse addRole(String authorization, String guildId, String userId, String roleId) {
        if (!hasCredentials(authorization, "Bot ")) {
            return respond(401, "{\"message\": \"401: Unauthorized\"}");
        }
        Set<String> roles = guilds.getOrDefault(guildId, Collections.emptyMap()).get(userId);
        if (roles == null) {
            return respond(404, "{\"message\": \"Unknown Member\"}");
        }
        // The role id is never checked in this stub, whereas Discord rejects a role that does not
        // exist in the guild.
        roles.add(roleId);
        return respond(204, null);
    }

    private static boolean hasCredentials(String authorization, String scheme) {
        // This stub accepts any non-empty token after the scheme. Discord accepts only a valid bot
        // token or valid client credentials.
        return authorization != null && authorization.startsWith(scheme)
                && !authorization.substring(scheme.length()).trim().isEmpty();
    }

    private String newSecret() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static HttpResponse respond(int status, String json) {
        return json == null ? new HttpResponse(status, Collections.emptyList())
                : new HttpResponse(status, Collections.emptyList(), json.getBytes(StandardCharsets.UTF_8));
    }
}
