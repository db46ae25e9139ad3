/*
 * Exposes app state and actions to JavaScript running in a WebView, with every public method
 * marked as a JavaScript interface. Most calls read or write static fields and the shared
 * preferences editor on MainActivity, so the page and the rest of the app share one set of values:
 * tags, game, server, alliance, channel ids and display settings. Setters that persist call
 * commit() right away. The page drives order: setServer or setAlliance resets the alliance fields
 * before new alliance values are set, and launchChat stores tags and then starts the floating
 * service. Work that must touch views is posted to the UI thread.
 */
package app.discord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.jl.legeneraldecoc2.FloatingViewService;
import com.jl.legeneraldecoc2.MainActivity;
import com.jl.legeneraldecoc2.R;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

import yuku.ambilwarna.AmbilWarnaDialog;

public class JsBridge {
    /**
     * Set only by the constructor when the background is not transparent; hasOverlayPermission,
     * launchChat and AskPermission call through it.
     */
    public MainActivity activity;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the bridge;
     * setServer uses it to reach the WebView.
     */
    public Handler handler;
    public Context context;
    /**
     * Replaced by a freshly inflated layout on every getWebviewVersion call.
     */
    public View widgetView;
    /**
     * Written on the UI thread by getWebviewVersion and read back by the calling thread after the
     * latch releases.
     */
    public String userAgent = "";
    public boolean active = false;

    @JavascriptInterface
    public String hasOverlayPermission() {
        // Below API 23 overlay drawing needs no runtime grant, so the answer is always "true"
        // there; from API 23 it mirrors Settings.canDrawOverlays. The result is a string because
        // the page reads it as text.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity) ? "false" : "true";
    }

    @JavascriptInterface
    public void launchChat(String chatplayerTag, String chatclanTag) {

        // Each tag is trimmed, loses one leading '#', is cut to 10 characters and is upper-cased;
        // for example " #abc123xyz99 " becomes "ABC123XYZ9". A null argument throws before
        // anything is stored.
        chatplayerTag = chatplayerTag.trim();
        chatclanTag = chatclanTag.trim();
        MainActivity.playerTag = chatplayerTag;
        if (MainActivity.playerTag.startsWith("#")) {
            MainActivity.playerTag = MainActivity.playerTag.substring(1);
        }
        MainActivity.playerTag = MainActivity.playerTag.substring(0, Math.min(MainActivity.playerTag.length(), 10)).toUpperCase();
        // Tags are stored per game by appending MainActivity.game to the key, so switching games
        // keeps separate tags.
        MainActivity.prefsEditor.putString("playerTag" + MainActivity.game, MainActivity.playerTag);
        MainActivity.clanTag = chatclanTag;
        if (MainActivity.clanTag.startsWith("#")) {
            MainActivity.clanTag = MainActivity.clanTag.substring(1);
        }
        MainActivity.clanTag = MainActivity.clanTag.substring(0, Math.min(MainActivity.clanTag.length(), 10)).toUpperCase();
        MainActivity.prefsEditor.putString("clanTag" + MainActivity.game, MainActivity.clanTag);
        // lastSelection records "2" for a server, "1" for an alliance and "0" for neither. The
        // server flag is checked first here, while getDefaultChannelId checks the alliance flag
        // first.
        if (MainActivity.serverSelected) {
            MainActivity.prefsEditor.putString("lastSelection" + MainActivity.game, "2");
        } else if (MainActivity.allianceSelected) {
            MainActivity.prefsEditor.putString("lastSelection" + MainActivity.game, "1");
        } else {
            MainActivity.prefsEditor.putString("lastSelection" + MainActivity.game, "0");
        }
        // Commits before applyGameIds and before the service starts, so the stored tags are on
        // disk when FloatingViewService is launched.
        MainActivity.prefsEditor.commit();
        MainActivity.applyGameIds();

        // test if user accept drawing over other apps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity.startService(new Intent(activity, FloatingViewService.class));
            // The ActivityCloser runnable is posted 2000 ms after the service start on both
            // granted paths.
            new Handler().postDelayed(new ActivityCloser(activity), 2000L);
        } else if (Settings.canDrawOverlays(activity)) {
            activity.startService(new Intent(activity, FloatingViewService.class));
            new Handler().postDelayed(new ActivityCloser(activity), 2000L);
        } else {
            // Without the grant the service is not started; the user is sent to the permission
            // request and must call launchChat again afterwards.
            activity.requestOverlayPermission();
            Toast.makeText(activity,"You need 'System Alert Window Permission' to do this", Toast.LENGTH_LONG).show();
        }

    }

    @JavascriptInterface
    public void AskPermission()
    {
        activity.requestOverlayPermission();
    }

    @JavascriptInterface
    public String isInternetConnected()
    {
        String s;
        try {
            // Uses a DNS lookup as the connectivity test. InetAddress.toString() returns
            // "host/address" and is never empty, so in practice the result is "1" whenever the
            // name resolves and "0" when the lookup throws.
            String serverAdress = InetAddress.getByName("discord.com").toString();
            if (!serverAdress.equals("")) {
                s = "1";
            } else {
                s = "0";
            }
        }catch(Exception e){ s = "0"; }
        return s;
    }

    @JavascriptInterface
    public String getStateMessageId() {
        return MainActivity.stateMessageId;
    }

    @JavascriptInterface
    public String getFrAllianceMessageId() {
        return MainActivity.frAllianceMessageId;
    }

    @JavascriptInterface
    public String getDefaultFrMessageId() {
        return MainActivity.defaultFrMessageId;
    }

    @JavascriptInterface
    public String getPlayerTag() {
        return MainActivity.playerTag;
    }

    @JavascriptInterface
    public String getClanTag() {
        return MainActivity.clanTag;
    }

    @JavascriptInterface
    public String getGuildId() {
        return MainActivity.guildId;
    }

    @JavascriptInterface
    public String getDefaultChannelId() {
        // Alliance wins over server; with neither flag set the plain default channel is returned.
        if (MainActivity.allianceSelected) {
            return MainActivity.allianceChannelId;
        }
        else if (MainActivity.serverSelected) {
            return MainActivity.serverChannelId;
        }
        return MainActivity.defaultChannelId;
    }

    @JavascriptInterface
    public String getConfigurationChannelId() {
        return MainActivity.configurationChannelId;
    }

    @JavascriptInterface
    public String getLastRoom() {
        return MainActivity.lastRoom;
    }

    @JavascriptInterface
    public String getToken() {
        return MainActivity.token;
    }

    @JavascriptInterface
    public void setDefaultChannelId(String channelId_) {
        // Only updates memory; unlike setDefaultAllianceChannelId nothing is persisted.
        MainActivity.defaultChannelId = channelId_;
    }

    @JavascriptInterface
    public void setDefaultAllianceChannelId(String channelId_) {
        MainActivity.allianceChannelId = channelId_;
        // The alliance channel becomes the stored lastRoom, the same key setServer writes with the
        // server channel.
        MainActivity.prefsEditor.putString("lastRoom", MainActivity.allianceChannelId);
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public void unsetAlliance() {
        // Clears the in-memory alliance flag and fields, and also wipes the stored lastRoom.
        MainActivity.allianceSelected = false;
        MainActivity.allianceName = "";
        MainActivity.allianceLogo = "";
        MainActivity.allianceDiscord = "";
        MainActivity.allianceClanTag = "";
        MainActivity.allianceStream = "";
        MainActivity.prefsEditor.putString("lastRoom", "");
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public void setAlliance() {
        // Resets the previous alliance first, so the page must call the setAlliance* setters after
        // this call, not before.
        unsetAlliance();
        MainActivity.allianceSelected = true;
    }

    @JavascriptInterface
    public void setAllianceDiscord(String discord) {
        MainActivity.allianceDiscord = discord;
        // Each alliance setter echoes its value to logcat through Log.
        Log("Discord: "+discord);
    }

    @JavascriptInterface
    public void setAllianceLogo(String logo) {
        MainActivity.allianceLogo = logo;
        Log("Logo: "+logo);
    }

    @JavascriptInterface
    public void setAllianceName(String name) {
        MainActivity.allianceName = name;
        Log("Name: "+name);
    }

    @JavascriptInterface
    public void setAllianceTagClan(String tagClan) {
        MainActivity.allianceClanTag = tagClan;
        Log("Clan: "+tagClan);
    }


    @JavascriptInterface
    public void setAllianceSocial(String social) {
        MainActivity.allianceSocial = social;
        Log("Social: "+social);
    }

    @JavascriptInterface
    public void setAllianceStream(String stream) {
        MainActivity.allianceStream = stream;
        Log("Stream: "+stream);
    }

    @JavascriptInterface
    public int getServer() {
        return MainActivity.serverIndex;
    }

    @JavascriptInterface
    public void setServer(int server, String defaultDiscordCloseMode) {
        // Choosing a server always drops any selected alliance and its stored lastRoom.
        unsetAlliance();
        MainActivity.serverIndex = server;
        // Zero or negative means no server: only guildId changes and serverChannelId keeps its
        // previous value.
        if (server <= 0) {
            MainActivity.serverSelected = false;
            MainActivity.guildId = "635409199064416288";
        } else {
            MainActivity.serverSelected = true;
            // Indexes 1 to 6 each set a fixed guild and channel pair. A value above 6 still marks
            // a server as selected but leaves guildId and serverChannelId as they were.
            if (server == 1) {
                MainActivity.guildId = "437212722430476288";
                MainActivity.serverChannelId = "636508659203178496";
            } else if (server == 2) {
                MainActivity.guildId = "437212722430476288";
                MainActivity.serverChannelId = "471029483239899136";
            } else if (server == 3) {
                MainActivity.guildId = "699263536630857767";
                MainActivity.serverChannelId = "724182450187796524";
            } else if (server == 4) {
                MainActivity.guildId = "717436281981763683";
                MainActivity.serverChannelId = "733065183462686721";
            } else if (server == 5) {
                MainActivity.guildId = "353401586288033813";
                MainActivity.serverChannelId = "385632747701534730";
            } else if (server == 6) {
                MainActivity.guildId = "353401586288033813";
                MainActivity.serverChannelId = "694434430797742120";
            }
            MainActivity.prefsEditor.putString("lastRoom", MainActivity.serverChannelId);
            MainActivity.prefsEditor.commit();
            // Only a mode other than "none" or "true" loads the authorization page; the load is
            // posted because JavaScript interface calls do not run on the WebView's thread.
            if ((!defaultDiscordCloseMode.equals("none")) && (!defaultDiscordCloseMode.equals("true"))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.webView.loadUrl("https://discord.com/api/oauth2/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=http%3A%2F%2Flocalhost%3A12345%2Fcallback&response_type=code&scope=guilds.join&prompt=none");
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public String getAllianceName() {
        return MainActivity.allianceName;
    }

    @JavascriptInterface
    public String getAllianceLogo() {
        // Always builds the URL from the alliance channel id and stored logo name, even when
        // either is empty.
        return "https://cdn.discordapp.com/attachments/"+MainActivity.allianceChannelId+"/"+MainActivity.allianceLogo;
    }

    @JavascriptInterface
    public String getAllianceDiscord() {
        // Empty alliance values give an empty string, not a bare prefix URL, in this and the next
        // link getters.
        if (MainActivity.allianceDiscord.equals("")) return "";
        return "https://discord.com/invite/"+MainActivity.allianceDiscord;
    }

    @JavascriptInterface
    public String getAllianceTagClan() {
        if (MainActivity.allianceClanTag.equals("")) return "";
        return "clashofclans://action=OpenClanProfile&tag="+MainActivity.allianceClanTag;
    }

    @JavascriptInterface
    public String getAllianceSocial() {
        if (MainActivity.allianceSocial.equals("")) return "";
        return "https://twitter.com/"+MainActivity.allianceSocial;
    }

    @JavascriptInterface
    public String getAllianceStream() {
        if (MainActivity.allianceStream.equals("")) return "";
        if (MainActivity.allianceStream.startsWith("channel/")||MainActivity.allianceStream.contains("watch?v=")) {
            // Side effect read by isAllianceYtStream, so the page must call this getter first to
            // get a current flag.
            MainActivity.isYoutubeStream = true;
            return "https://www.youtube.com/"+MainActivity.allianceStream;
        }
        MainActivity.isYoutubeStream = false;
        return "https://www.twitch.tv/"+MainActivity.allianceStream;
    }

    @JavascriptInterface
    public String getAccepted() {
        return MainActivity.accepted;
    }

    @JavascriptInterface
    public void setAccepted(String accepted) {
        MainActivity.accepted = accepted;
    }

    @JavascriptInterface
    public void resetToken() {
        MainActivity.token = "";
        // Stores the emptied token so a restart also begins without one.
        MainActivity.prefsEditor.putString("token", MainActivity.token);
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        userId = userId.trim();
        // Blank or whitespace-only ids are ignored and the previous userId is kept.
        if (!userId.isEmpty()) {
            MainActivity.userId = userId;
        }
    }

    @JavascriptInterface
    public String getVersion() {
        String version;
        try {
            // Returns versionName, or "version error" if the app's own package lookup fails.
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "version error";
        }
        return version;
    }

    @JavascriptInterface
    public String getAndroidVersion() {
        String version;
        try {
            // Release is wrapped in <b> tags because the page shows this string as HTML.
            version = "manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL + ", version: " + Build.VERSION.SDK_INT + ", versionRelease: <b>" + Build.VERSION.RELEASE + "</b>";
        } catch (Exception e) {
            version = "version error";
        }
        return version;
    }

    @JavascriptInterface
    public String getWebviewVersion() {
        // JavaScript interface calls run off the UI thread, so inflating the view is posted to it
        // and this latch blocks the caller until the user agent is filled in.
        final CountDownLatch done = new CountDownLatch(1);
        ((Activity)context).runOnUiThread(new Runnable(){
            @Override
            public void run(){
                widgetView = LayoutInflater.from(context).inflate(R.layout.layout_floating_widget, null);
                WebView webView = widgetView.findViewById(R.id.webView);
                userAgent = webView.getSettings().getUserAgentString();
                try {
                    // Appends the system WebView package's version name and code when that package
                    // is found; any failure keeps just the user agent.
                    PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo("com.google.android.webview", 0);
                    userAgent += " | Webview: " + pInfo.versionName + ", " + pInfo.versionCode;
                } catch (Exception e) {}
                done.countDown();
            }});
        try {
            done.await();
        } catch (InterruptedException e) {}
        return userAgent;
    }

    @JavascriptInterface
    public void exitApplication() {
        ((Activity)context).finish();
    }

    @JavascriptInterface
    public String getUserLanguage() {
        // Reads the stored value, not MainActivity.language, and defaults to an empty string.
        return MainActivity.prefs.getString("language", "");
    }

    @JavascriptInterface
    public void setUserLanguage(String language_) {
        MainActivity.language = language_;
        MainActivity.prefsEditor.putString("language", MainActivity.language);
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public void Alert(String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void Log(String info) {
        android.util.Log.e("GDCOC-JS", info);
    }

    @JavascriptInterface
    public void informNewMessage(String roomname) {
        CharSequence text = "Nouveau message sur le général de CoC";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        // Placed at the top centre, 5 pixels down from the edge.
        toast.setGravity(Gravity.CENTER|Gravity.TOP, 0, 5);
        toast.show();
    }

    @JavascriptInterface
    public String getInfo() {
        return MainActivity.prefs.getString("info", "");
    }

    @JavascriptInterface
    public void setInfo(String info) {
        MainActivity.prefsEditor.putString("info", info);
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public String getBodyColor() {
        // Colour is stored as six hex digits without '#'; "806030" is the default when none is
        // saved.
        return MainActivity.prefs.getString("chatBodyColor", "806030");
    }

    @JavascriptInterface
    public String getFontSize() {
        return MainActivity.prefs.getString("font_size", "10");
    }

    @JavascriptInterface
    public void setFontSize(String fontSize) {
        // Parsing in base 10 and printing back normalises the text, so "012" is stored as "12";
        // non-numeric input throws NumberFormatException and nothing is written.
        MainActivity.prefsEditor.putString("font_size", Integer.toString(Integer.parseInt(fontSize, 10)));
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public String getChatWidth() {
        return MainActivity.prefs.getString("chat_width", "300");
    }

    @JavascriptInterface
    public void setChatWidth(String chatWidth) {
        // Same normalisation as setFontSize; the default when nothing is stored is "300".
        MainActivity.prefsEditor.putString("chat_width", Integer.toString(Integer.parseInt(chatWidth, 10)));
        MainActivity.prefsEditor.commit();
    }

    @JavascriptInterface
    public String getBatterySaver() {
        return (MainActivity.powerSaveMode ? "1" : "0");
    }

    @JavascriptInterface
    public String getGame() {
        return MainActivity.game;
    }

    @JavascriptInterface
    public void setGame(String game_) {
        // The game code is upper-cased before it is stored, so the per-game tag keys use the
        // upper-case form.
        MainActivity.game = game_.toUpperCase();
        MainActivity.prefsEditor.putString("game", MainActivity.game);
        MainActivity.prefsEditor.commit();
        // The new game is already in MainActivity.game when loadTags and applyGameIds run, so both
        // see the updated value.
        MainActivity.loadTags();
        MainActivity.applyGameIds();
    }

    @JavascriptInterface
    public String isAlliance() {
        return (MainActivity.allianceSelected ? "1": "0");
    }

    @JavascriptInterface
    public String isAllianceYtStream() {
        return (MainActivity.isYoutubeStream ? "1": "0");
    }

    @JavascriptInterface
    public void setBodyColor() {
        String chatBodyColorString = MainActivity.prefs.getString("chatBodyColor", "806030");
        // color picker dialog, initial color is the stored body color made opaque
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, Integer.parseInt(chatBodyColorString,16) - 0x1000000, new ColorTask(this));
        dialog.show();
    }

    /**
     * With a transparent background the context is not cast to MainActivity and activity stays
     * null, so calls that use activity need the opaque form. exitApplication and getWebviewVersion
     * cast context to Activity in either case.
     */
    public JsBridge(final Context c_, boolean backgroundTransparent) {
        context = c_;
        handler = new Handler();
        if (!backgroundTransparent) {
            activity = (MainActivity)context;
        }

    }
}
