/*
 * Volley string request that sends a JSON body with a Bot Authorization header made by joining
 * three MainActivity credential fields with dots. TokenResponseListener uses it for the PUT that
 * adds a user to a guild. Volley calls getHeaders and getBody when it sends the request, so the
 * activity's fields are read at that time, not at construction.
 */
package app.discord;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.jl.legeneraldecoc2.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

// JSON request authorized with the bot token.
public class BotJsonPostRequest extends StringRequest {
    public final String body;
    public final int bodyLength;
    public final MainActivity activity;
    public BotJsonPostRequest(MainActivity activity,
                          int method, String url,
                          Response.Listener<String> listener,
                          Response.ErrorListener errorListener,
                          int bodyLength,
                          String body) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.bodyLength = bodyLength;
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("Authorization", "Bot " + activity.clientIdEncoded + "." +
                activity.clientSecretPartB + "." + activity.clientSecretPartD);
        // Content-Type is set both here and in getBodyContentType; both name JSON.
        params.put("Content-Type", "application/json");
        // The caller passes body.length(), which equals the UTF-8 byte count only for an all-ASCII
        // body.
        params.put("Content-Length", Integer.toString(bodyLength));
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }
}
