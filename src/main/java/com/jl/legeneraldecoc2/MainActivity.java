/*
 * Hosts the main screen: a WebView showing the bundled index page, with a JsBridge exposed to it
 * as "Android", and it finishes the Discord OAuth join. On create it loads the saved game,
 * language, room, token and tags from the UserInfo preferences into static fields. The bridge, the
 * overlay service and the request listeners all read and write those fields. It also starts one
 * shared Volley queue. When the WebView is sent to the redirect address, the code in it is posted
 * to Discord's token endpoint, and the listeners carry the join on from there. showJoinError ends
 * a failed chain by returning to the index page.
 */
package com.jl.legeneraldecoc2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import app.discord.BasicFormRequest;
import app.discord.JsBridge;
import app.discord.TokenErrorListener;
import app.discord.TokenResponseListener;

public class MainActivity extends Activity {
    // Valeurs retenues hors des sources
    public static final String configurationChannelId = "YOUR_CONFIGURATION_CHANNEL_ID";
    public static final String stateMessageId = "YOUR_STATE_MESSAGE_ID";
    public static final String frAllianceMessageId = "YOUR_FR_ALLIANCE_MESSAGE_ID";
    public static final String defaultFrMessageId = "YOUR_DEFAULT_FR_MESSAGE_ID";
    public static final String roleId = "YOUR_ROLE_ID";
    public final String clientIdEncoded = "YOUR_CLIENT_ID_ENCODED";
    public final String clientSecretPartA = "YOUR_CLIENT_SECRET_PART_A";
    public final String clientSecretPartB = "YOUR_CLIENT_SECRET_PART_B";
    public final String clientSecretPartC = "YOUR_CLIENT_SECRET_PART_C";
    public final String clientSecretPartD = "YOUR_CLIENT_SECRET_PART_D";

    // redirect_uri de l'URL d'autorisation ouverte par JsBridge.setServer
    public static final String REDIRECT_URI = "http://localhost:12345/callback";

    /**
     * Set only in onCreate and read statically elsewhere; ColorTask writes through prefsEditor, so
     * an activity must have been created first.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static WebView webView;
    /**
     * Static so that a queue installed before the activity is created, as the tests do, is kept
     * rather than replaced.
     */
    public static RequestQueue requestQueue;

    /**
     * An empty string, never null, marks an unset value here; game becomes "COC" when nothing is
     * saved.
     */
    public static String game = "", language = "", lastRoom = "", token = "";
    public static String playerTag = "", clanTag = "";
    public static String guildId = "635409199064416288";
    public static String defaultChannelId = "", allianceChannelId = "", serverChannelId = "";
    public static String chatDefaultChannelId = "", chatAllianceChannelId = "", chatServerChannelId = "";
    public static String allianceName = "", allianceLogo = "", allianceDiscord = "", allianceClanTag = "",
            allianceSocial = "", allianceStream = "";
    public static String accepted = "", userId = "";
    public static boolean serverSelected = false, allianceSelected = false, chatToAlliance = false, chatToServer = false;
    public static boolean isYoutubeStream = false, powerSaveMode = false, landscapeForced = false, skipRoleAssignment = false;
    public static int serverIndex = 0;

    // Jeton d'accès OAuth de l'utilisateur
    public String accessToken = "";

    /**
     * Tags are saved per game, under keys such as playerTagCOC, so they must be reloaded whenever
     * game changes.
     */
    public static void loadTags() {
        playerTag = prefs.getString("playerTag" + game, "");
        clanTag = prefs.getString("clanTag" + game, "");
    }

    // Salons d'envoi du chat, dans l'ordre de JsBridge.getDefaultChannelId
    public static void applyGameIds() {
        chatDefaultChannelId = defaultChannelId;
        chatAllianceChannelId = allianceChannelId;
        chatToAlliance = allianceSelected;
        chatServerChannelId = serverChannelId;
        chatToServer = serverSelected;
    }

    // Appelle function('arg1', ...) dans la page
    public static void callJs(WebView view, String function, String... args) {
        // Each argument is quoted and escaped, backslashes first so that the ones added for quotes
        // and line breaks are not doubled again: callJs(v, "f", "it's") runs f('it\'s').
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) script.append(", ");
            script.append('\'').append(args[i].replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
        }
        // The result callback is null, so whatever the script returns is dropped.
        view.evaluateJavascript(script.append(')').toString(), null);
    }

    // Fin d'une inscription refusée: le message et le statut, puis la page principale
    public void showJoinError(String message, NetworkResponse response) {
        // With a response the status is added, giving for example "Erreur lors de l'ajout au
        // serveur (403) !"; without one only " !" follows the message.
        Toast.makeText(getApplicationContext(), message + (response == null ? "" : " (" + response.statusCode + ")") + " !", Toast.LENGTH_LONG).show();
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        webView.loadUrl("file:///android_asset/index.html");
    }

    public void requestOverlayPermission() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getSharedPreferences("UserInfo", 0);
        prefsEditor = prefs.edit();
        game = prefs.getString("game", "COC");
        language = prefs.getString("language", "");
        lastRoom = prefs.getString("lastRoom", "");
        token = prefs.getString("token", "");
        // With no saved token, a default is joined from three of the constant fields with dots; it
        // is not written back to the preferences here.
        if (token.isEmpty()) {
            token = clientIdEncoded + "." + clientSecretPartB + "." + clientSecretPartD;
        }
        loadTags();
        // Read once at creation; a later change of the power save mode is not picked up by this
        // code.
        powerSaveMode = ((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode();
        // The queue outlives the activity, so a second onCreate reuses it; NoCache sends every
        // request to the network.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge keeps this activity, which ColorTask reaches as bridge.activity to post UI
        // work.
        webView.addJavascriptInterface(new JsBridge(this, false), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address loads in the WebView as usual.
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                // Retour de Discord: échange du code contre un jeton
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                // The form carries the grant type, the code taken from the redirect's query and
                // the same redirect URI, each value URI-encoded.
                String body = "grant_type=authorization_code&code=" + Uri.encode(Uri.parse(url).getQueryParameter("code"))
                        + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
                // Success goes to TokenResponseListener and failure to TokenErrorListener, both
                // given this activity so they can end the wait.
                Request<String> request = new BasicFormRequest(MainActivity.this, Request.Method.POST,
                        "https://discord.com/api/oauth2/token", new TokenResponseListener(MainActivity.this, true),
                        new TokenErrorListener(MainActivity.this), body.length(), body);
                // The shared tag lets the app's requests be cancelled together with cancelAll.
                request.setTag("GDCOC-REQUESTS");
                requestQueue.add(request);
                // Returning true stops the WebView from loading the redirect address; the progress
                // bar stays visible until a listener ends the chain.
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }
}
