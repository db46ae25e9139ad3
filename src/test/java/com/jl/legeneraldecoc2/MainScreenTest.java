/*
 * Drives MainActivity's JsBridge methods directly under Robolectric and checks the results through
 * the bridge getters, MainActivity.prefs, static fields, started intents, toasts, logs and the
 * WebView shadow. Before each test, openMainScreen builds a fresh activity and resets the server
 * and room, because that state lives in static fields that outlast a single test. Work that the
 * activity posts to the main looper runs only when a test idles the looper. Page reloads, dialogs
 * and the delayed finish are therefore asserted only after an idle call.
 */
package com.jl.legeneraldecoc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import app.discord.JsBridge;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen's actions, each called on the bridge that MainActivity registered, as index.html calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * These three fields are rebuilt before every test by openMainScreen.
     */
    private MainActivity activity;
    private WebView webView;
    private JsBridge bridge;

    @Before
    public void openMainScreen() {
        // Power-save mode is switched on before the activity is built, which is why about()
        // expects getBatterySaver to give "1".
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIsPowerSaveMode(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        bridge.setServer(0, "none"); // the room that an earlier test chose stays in MainActivity's static state
        // This field is static as well, so it is cleared here to keep a default channel set by an
        // earlier test out of getDefaultChannelId.
        MainActivity.defaultChannelId = "";
    }

    private String pref(String key) {
        // The default of null lets a test tell a key that was never written (null) apart from one
        // written as an empty string.
        return MainActivity.prefs.getString(key, null);
    }

    @Test
    public void launchTheChat() throws Exception {
        for (String asset : new String[] {"index.html", "jquery.min.js"}) {
            try (InputStream in = activity.getAssets().open(asset)) {
                // A first read() of at least 0 means the asset exists and holds at least one byte.
                assertTrue(asset, in.read() >= 0);
            }
        }
        // With overlay permission granted, launchChat starts the floating service instead of the
        // settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        bridge.setServer(2, "none");

        // The expected tags trace as follows. Trimming "  #abc123def4567 " gives "#abc123def4567",
        // and dropping '#' leaves 13 characters. Uppercasing and keeping the first 10 gives
        // "ABC123DEF4". The clan tag "#q2w3e" becomes "Q2W3E" the same way.
        bridge.launchChat("  #abc123def4567 ", "#q2w3e");

        assertEquals("ABC123DEF4", pref("playerTagCOC"));
        assertEquals("Q2W3E", pref("clanTagCOC"));
        assertEquals("2", pref("lastSelectionCOC"));
        // This is the channel in row 2 of the table in serverTableAndLastRoom, because server 2
        // was chosen above.
        assertEquals("471029483239899136", MainActivity.chatServerChannelId);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), service.getComponent().getClassName());
        // The activity finishes 2000 ms after launch: it is still open at 1900 ms and finishing
        // once another 100 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchTheChatWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // The permission is reported as the string "false", not as a boolean.
        assertEquals("false", bridge.hasOverlayPermission());

        bridge.launchChat("p", "");

        // The selection is saved even when the launch stops at the permission check. It is "0"
        // because openMainScreen chose server 0.
        assertEquals("0", pref("lastSelectionCOC"));
        assertNull(shadowOf(activity).getNextStartedService());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent carries this app's package as a package: URI.
        assertEquals("package:com.jl.legeneraldecoc2", settings.getDataString());
        assertEquals("You need 'System Alert Window Permission' to do this", ShadowToast.getTextOfLatestToast());

        // AskPermission opens the same overlay settings screen without going through a launch.
        bridge.AskPermission();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void switchTheGame() {
        bridge.setGame("bb");
        // The game name is uppercased, so "bb" becomes "BB", and it is saved under the "game" key.
        assertEquals("BB", bridge.getGame());
        assertEquals("BB", pref("game"));
        bridge.launchChat("bbplayer", "bbclan");

        bridge.setGame("COC");
        // Tags are kept per game: COC has no player tag in this test, so it gives an empty string.
        assertEquals("", bridge.getPlayerTag());
        bridge.setGame("bB");
        // Passing the mixed-case "bB" brings back the BB tags, because the name is uppercased
        // first.
        assertEquals("BBPLAYER", bridge.getPlayerTag());
        assertEquals("BBCLAN", bridge.getClanTag());
    }

    @Test
    public void chooseTheRoom() {
        bridge.setDefaultChannelId("100");
        // With no server chosen yet, the channel set by the user is the default.
        assertEquals("100", bridge.getDefaultChannelId());

        bridge.setServer(1, "none");
        // Choosing server 1 replaces that default with server 1's channel, and the reload of
        // index.html only appears after idle().
        assertEquals("636508659203178496", bridge.getDefaultChannelId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        bridge.setAlliance();
        bridge.setDefaultAllianceChannelId("200");
        assertEquals("1", bridge.isAlliance());
        // In alliance mode the alliance channel takes priority over the server's, and it is saved
        // as lastRoom.
        assertEquals("200", bridge.getDefaultChannelId());
        assertEquals("200", pref("lastRoom"));

        bridge.unsetAlliance();
        assertEquals("636508659203178496", bridge.getDefaultChannelId());
        bridge.setServer(0, "none");
        // Returning to server 0 brings back the "100" set by the user at the start of this test.
        assertEquals("100", bridge.getDefaultChannelId());
        assertEquals("635409199064416288", bridge.getGuildId());

        bridge.setServer(4, "false");
        shadowOf(Looper.getMainLooper()).idle();
        // For server 4 with "false" as the second argument, the WebView goes to the OAuth2
        // authorize page. With "true", as in serverTableAndLastRoom, it stays on index.html.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://discord.com/api/oauth2/authorize?"));
    }

    @Test
    public void serverTableAndLastRoom() {
        // Each row gives the guild id and the default channel for one server, from 1 to 6, so
        // server n reads row n - 1.
        String[][] table = {
            {"437212722430476288", "636508659203178496"}, {"437212722430476288", "471029483239899136"},
            {"699263536630857767", "724182450187796524"}, {"717436281981763683", "733065183462686721"},
            {"353401586288033813", "385632747701534730"}, {"353401586288033813", "694434430797742120"},
        };
        for (int server = 1; server <= 6; server++) {
            bridge.setServer(server, "true");
            assertEquals(server, bridge.getServer());
            assertEquals(table[server - 1][0], bridge.getGuildId());
            assertEquals(table[server - 1][1], bridge.getDefaultChannelId());
            // Every choice saves its channel as lastRoom, so after the loop lastRoom holds row 6's
            // channel.
            assertEquals(table[server - 1][1], pref("lastRoom"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        // The room saved by the last session is the one the next start reads.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("694434430797742120", bridge.getLastRoom());
    }

    @Test
    public void allianceLinks() {
        bridge.setAlliance();
        bridge.setDefaultAllianceChannelId("42");
        bridge.setAllianceName("Les Bleus");
        bridge.setAllianceLogo("7/logo.png");
        bridge.setAllianceDiscord("abcd");
        bridge.setAllianceTagClan("2PQ");
        bridge.setAllianceSocial("bleus");
        bridge.setAllianceStream("channel/UC1");
        assertEquals("Les Bleus", bridge.getAllianceName());
        // The logo path is appended after the alliance channel: "42" plus "7/logo.png" gives
        // .../attachments/42/7/logo.png.
        assertEquals("https://cdn.discordapp.com/attachments/42/7/logo.png", bridge.getAllianceLogo());
        assertEquals("https://discord.com/invite/abcd", bridge.getAllianceDiscord());
        assertEquals("clashofclans://action=OpenClanProfile&tag=2PQ", bridge.getAllianceTagClan());
        assertEquals("https://twitter.com/bleus", bridge.getAllianceSocial());
        assertEquals("https://www.youtube.com/channel/UC1", bridge.getAllianceStream());
        // A stream value such as "channel/UC1" becomes a YouTube link and is flagged "1". A plain
        // name such as "bleus_tv" becomes a Twitch link and is flagged "0".
        assertEquals("1", bridge.isAllianceYtStream());
        bridge.setAllianceStream("bleus_tv");
        assertEquals("https://www.twitch.tv/bleus_tv", bridge.getAllianceStream());
        assertEquals("0", bridge.isAllianceYtStream());

        bridge.setAlliance(); // a new alliance starts empty
        assertEquals("", bridge.getAllianceDiscord());
        assertEquals("", bridge.getAllianceTagClan());
        assertEquals("", bridge.getAllianceStream());
        bridge.setAllianceSocial("");
        // An empty handle gives an empty string, not a bare base URL.
        assertEquals("", bridge.getAllianceSocial());
        bridge.unsetAlliance();
        assertEquals("0", bridge.isAlliance());
        // The room saved is "" rather than null, because openMainScreen cleared the default
        // channel of server 0.
        assertEquals("", pref("lastRoom"));
    }

    @Test
    public void chatSettings() {
        bridge.setFontSize("012");
        // The font size is stored as a number, so the leading zero in "012" is dropped.
        assertEquals("12", bridge.getFontSize());
        bridge.setChatWidth("450");
        assertEquals("450", bridge.getChatWidth());
        // A value that is not numeric throws NumberFormatException and leaves the earlier width of
        // 450 in place.
        assertThrows(NumberFormatException.class, () -> bridge.setChatWidth("wide"));
        assertEquals("450", bridge.getChatWidth());
        bridge.setUserLanguage("en");
        assertEquals("en", bridge.getUserLanguage());
        bridge.setInfo("hello");
        assertEquals("hello", bridge.getInfo());
    }

    @Test
    public void bodyColorIsStoredAndPainted() {
        // The stored colour 806030 has max R 0x80 (128), min B 0x30 (48) and G 0x60 (96). Its hue
        // is therefore 60 × (96 − 48) / (128 − 48) = 36°.
        assertEquals("806030", bridge.getBodyColor());
        bridge.setBodyColor();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // Full saturation and brightness, at the stored colour's hue (36°)
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The touch lands at x equal to the full width and y = 0, the square's top-right corner.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling here lets the posted evaluateJavascript call run before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        // At hue 36° with full saturation and brightness, R is 255 and B is 0. G is 255 × 36 / 60
        // = 153, so the colour is FF9900.
        assertEquals("FF9900", bridge.getBodyColor());
        assertEquals("$(\"#bodyColorButton\").css('background-color', '#FF9900')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void about() {
        assertEquals("1.0", bridge.getVersion());
        assertTrue(bridge.getAndroidVersion().contains("version: 35"));
        assertNotNull(bridge.getWebviewVersion());
        assertEquals("0", bridge.isInternetConnected());
        // The value is "1" because openMainScreen switched power-save mode on.
        assertEquals("1", bridge.getBatterySaver());
    }

    @Test
    public void restOfThePageCalls() {
        bridge.setAccepted("1");
        assertEquals("1", bridge.getAccepted());
        bridge.setUserId(" 4242 ");
        bridge.setUserId("  ");
        // The id is trimmed, and the blank second call is ignored, so "4242" stays.
        assertEquals("4242", MainActivity.userId);
        assertEquals("YOUR_CLIENT_ID_ENCODED.YOUR_CLIENT_SECRET_PART_B.YOUR_CLIENT_SECRET_PART_D", bridge.getToken());
        bridge.resetToken();
        assertEquals("", bridge.getToken());
        // After resetToken the key holds an empty string, not null, so it was overwritten rather
        // than removed.
        assertEquals("", pref("token"));
        bridge.Alert("Salut");
        assertEquals("Salut", ShadowToast.getTextOfLatestToast());
        bridge.Log("trace");
        // Messages from the page's scripts are logged under the tag GDCOC-JS.
        assertEquals("trace", ShadowLog.getLogsForTag("GDCOC-JS").get(0).msg);
        bridge.exitApplication();
        assertTrue(activity.isFinishing());
    }
}
