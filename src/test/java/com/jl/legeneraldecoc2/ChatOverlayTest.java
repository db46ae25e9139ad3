/*
 * Drives the floating chat service through the main screen's JavaScript bridge, as the page does.
 * Each test picks a room on the bridge, calls launchChat and builds the service from the intent it
 * started. Messages are typed into the dialog that a tap on the input opens. What reaches the chat
 * page is read back as the last script evaluated in the chat WebView. The tests cover routing to
 * the chosen channel, the $ commands, the title bar buttons, link handling, SSL errors and the
 * delayed refresh after a rotation.
 */
package com.jl.legeneraldecoc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.discord.JsBridge;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The chat overlay, started as the main screen's launchChat starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChatOverlayTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void openMainScreen() {
        // setup() runs onCreate, which installs the JsBridge; the test takes that same instance
        // from the WebView's shadow.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        bridge.setServer(0, "none"); // the room that an earlier test chose stays in MainActivity's static state
        bridge.setDefaultChannelId("900");
        // Grants the overlay permission in Robolectric's settings before any launch.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Robolectric only records the started service's intent, so the service is built and created
     * from it here; each launch gives a new instance that picks up whatever the bridge set before.
     */
    private FloatingViewService launch(String player, String clan) {
        bridge.launchChat(player, clan);
        Intent intent = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(FloatingViewService.class, intent).create().get();
    }

    /** Types the message in the message dialog, opened by a tap on the input, and presses Enter. */
    private String send(FloatingViewService service, String message) {
        // The dialog must be open before the text is set; Enter sends and closes it, and the two
        // isShowing checks frame the send.
        service.chatInput.performClick();
        assertTrue(service.messageDialog.isShowing());
        service.messageInput.setText(message);
        service.messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(service.messageDialog.isShowing());
        // Null when nothing was evaluated, which the command tests use to show that nothing was
        // sent.
        return shadowOf(service.chatView).getLastEvaluatedJavascript();
    }

    @Test
    public void openTheOverlay() throws Exception {
        // The chat page asset must exist and hold data, since the overlay loads it.
        try (InputStream in = activity.getAssets().open("chat.html")) {
            assertTrue(in.read() >= 0);
        }
        // The width is set before the launch, and the title then takes 420 as its layout width.
        bridge.setChatWidth("420");

        FloatingViewService service = launch("", "");

        assertTrue(service.floatingView.isAttachedToWindow());
        // END with TOP anchors the overlay at the top right, so layoutParams.x counts from the
        // right edge.
        assertEquals(Gravity.END | Gravity.TOP, service.layoutParams.gravity);
        TextView title = service.floatingView.findViewById(R.id.titre);
        assertEquals("Le général de CoC", title.getText().toString());
        assertEquals(420, title.getLayoutParams().width);
        assertEquals("file:///android_asset/chat.html", shadowOf(service.chatView).getLastLoadedUrl());
        assertTrue(shadowOf(service.chatView).getJavascriptInterface("Android") instanceof JsBridge);
    }

    @Test
    public void sendToTheChosenRoom() {
        FloatingViewService service = launch("", "");
        // The message is trimmed, then callJs escapes it: the apostrophe becomes \' and the
        // backslash is doubled, so " l'armée \o/ " reaches the page as 'l\'armée \\o/'.
        assertEquals("client.channels.get('900').send('l\\'armée \\\\o/')", send(service, " l'armée \\o/ "));

        // Room 5 has a channel of its own, which replaces the default 900.
        bridge.setServer(5, "none");
        service = launch("", "");
        assertEquals("client.channels.get('385632747701534730').send('salut')", send(service, "salut"));

        // With an alliance chosen, its channel 77 is used even though room 5 is still selected.
        bridge.setAlliance();
        bridge.setDefaultAllianceChannelId("77");
        service = launch("", "");
        assertEquals("client.channels.get('77').send('salut')", send(service, "salut"));
    }

    @Test
    public void inviteCommands() {
        // Tags are sent without the leading # and in upper case, so #c1 gives tag=C1; the command
        // letter matches in either case, as $J shows.
        FloatingViewService service = launch("#p1", "#c1");
        assertEquals("client.channels.get('900').send('https://link.clashofclans.com/fr?action=OpenClanProfile&tag=C1')",
                send(service, "$c"));
        assertEquals("client.channels.get('900').send('https://link.clashofclans.com/fr?action=OpenPlayerProfile&tag=P1')",
                send(service, "$J"));

        // For Boom Beach the clan link is a percent-encoded URL, encoded a second time, and it
        // keeps the # before the tag.
        bridge.setGame("BB");
        service = launch("p2", "c2");
        assertEquals("client.channels.get('900').send('https://link.boombeach.com/fr?url=boombeach%253A%252F%252FViewTaskforce%253Ftag%253D#C2')",
                send(service, "$c"));

        // For CR the command sends nothing and only shows a toast.
        bridge.setGame("CR");
        service = launch("p3", "c3");
        assertNull(send(service, "$j"));
        assertEquals("Commande ($...) non disponible pour ce jeu", ShadowToast.getTextOfLatestToast());

        // Without the tag nothing is sent.
        service = launch("", "c3");
        assertNull(send(service, "$j"));
        assertEquals("Renseigner votre tag de JOUEUR avant de lancer le chat, pour pouvoir utiliser $j",
                ShadowToast.getTextOfLatestToast());
        // An empty clan tag blocks $c the same way, with its own message.
        service = launch("p3", "");
        assertNull(send(service, "$c"));
        assertEquals("Renseigner le tag de votre CLAN avant de lancer le chat, pour pouvoir utiliser $c",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayCommands() {
        FloatingViewService service = launch("", "");
        // $ping sends nothing and gets the same toast as a command the game lacks.
        assertNull(send(service, "$ping"));
        assertEquals("Commande ($...) non disponible pour ce jeu", ShadowToast.getTextOfLatestToast());

        // $version writes a system line into the page through showSystemMessages.
        assertEquals("showSystemMessages('<span style=\"color:red;\">[System]</span>: Version: 1.0<br>')",
                send(service, "$version"));
        // System lines accumulate, so the debug line follows the earlier version line; the command
        // matches in any case.
        assertTrue(send(service, "$DEBUG ON").endsWith("Version: 1.0<br><span style=\"color:red;\">[System]</span>: Debug: ON<br>')"));
        assertTrue(send(service, "$debug off").endsWith("Debug: OFF<br>')"));

        // $exit disconnects the page client and the service then stops itself.
        assertEquals("disconnect()", send(service, "$exit"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backspaceOnAnEmptyMessageClosesTheDialog() {
        FloatingViewService service = launch("", "");
        service.chatInput.performClick();
        // Backspace on an empty input closes the dialog without evaluating any script.
        service.messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertFalse(service.messageDialog.isShowing());
        assertNull(shadowOf(service.chatView).getLastEvaluatedJavascript());
    }

    @Test
    public void buttons() {
        FloatingViewService service = launch("", "");
        View view = service.floatingView;
        View collapse = view.findViewById(R.id.imageButtonCollapse);

        // Collapsing tells the page with setCollapsed('1'), hides the chat, the input and the
        // members button, and swaps in the expand icon; a second click undoes all of it.
        collapse.performClick();
        assertEquals("setCollapsed('1')", shadowOf(service.chatView).getLastEvaluatedJavascript());
        assertEquals(View.GONE, service.chatView.getVisibility());
        assertEquals(View.GONE, service.chatInput.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.imageButtonMembers).getVisibility());
        assertEquals(R.mipmap.ic_expand, shadowOf(collapse.getBackground()).getCreatedFromResId());
        collapse.performClick();
        assertEquals("setCollapsed('0')", shadowOf(service.chatView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, service.chatView.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageButtonMembers).getVisibility());
        assertEquals(R.mipmap.ic_collapse, shadowOf(collapse.getBackground()).getCreatedFromResId());

        // The members button opens the server's Discord widget with an ACTION_VIEW intent.
        view.findViewById(R.id.imageButtonMembers).performClick();
        Intent members = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, members.getAction());
        assertTrue(members.getDataString().startsWith("https://discord.com/widget?id="));

        // Tapping the title shows the version in a toast.
        view.findViewById(R.id.titre).performClick();
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());

        View move = view.findViewById(R.id.imageButtonMove);
        long now = SystemClock.uptimeMillis();
        // The drag goes 40 px left and 50 px down; with END gravity x grows as the view moves
        // left, so x and y end at 100-60 = 40 and 150-100 = 50.
        move.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        move.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 150, 0));
        assertEquals(40, service.layoutParams.x);
        assertEquals(50, service.layoutParams.y);

        // Close disconnects the page client and stops the service.
        view.findViewById(R.id.imageButtonClose).performClick();
        assertEquals("disconnect()", shadowOf(service.chatView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void linksInTheChat() {
        FloatingViewService service = launch("", "");
        WebViewClient client = shadowOf(service.chatView).getWebViewClient();

        // Game links and YouTube links leave the overlay: each goes to an ACTION_VIEW activity and
        // the WebView does not load it.
        for (String url : new String[] {"clashofclans://action=OpenPlayerProfile&tag=P1", "https://www.youtube.com/watch?v=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(service.chatView, url));
            Intent view = shadowOf(service).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // Asset pages load inside the chat view itself.
        assertFalse(client.shouldOverrideUrlLoading(service.chatView, "file:///android_asset/index.html"));
        assertEquals("file:///android_asset/index.html", shadowOf(service.chatView).getLastLoadedUrl());

        // Any other web address is swallowed: the client returns true, starts no activity and
        // loads no page.
        assertTrue(client.shouldOverrideUrlLoading(service.chatView, "https://example.com/"));
        assertNull(shadowOf(service).getNextStartedActivity());
        assertEquals("file:///android_asset/index.html", shadowOf(service.chatView).getLastLoadedUrl());
    }

    /**
     * Records which answer the WebView client gave to an SSL error.
     */
    private static class RecordingHandler extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /**
     * Feeds one SSL error of the given kind to the chat view's client and returns the recorded
     * answer.
     */
    private static String sslAnswer(FloatingViewService service, int error) {
        RecordingHandler handler = new RecordingHandler();
        shadowOf(service.chatView).getWebViewClient()
                .onReceivedSslError(service.chatView, handler, new SslError(error, (android.net.http.SslCertificate) null, "https://discord.com/"));
        return handler.answer;
    }

    @Test
    public void sslErrorsAreCancelledEvenWhenTrusted() {
        assertEquals("cancel", sslAnswer(launch("", ""), SslError.SSL_UNTRUSTED));

        // Even with the Trust preference set to true, an untrusted and an expired certificate are
        // both cancelled.
        MainActivity.prefsEditor.putString("Trust", "true").commit();
        FloatingViewService service = launch("", "");
        assertEquals("cancel", sslAnswer(service, SslError.SSL_UNTRUSTED));
        assertEquals("cancel", sslAnswer(service, SslError.SSL_EXPIRED));
    }

    @Test
    public void rotationRefreshesTheOverlayLater() {
        FloatingViewService service = launch("", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // launchChat closes the main screen
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The position is changed before the rotation, so the refresh can be seen carrying it to
        // the window.
        service.layoutParams.x = 123;
        service.onConfigurationChanged(landscape);

        // The chat's bottom edge is the view's (Robolectric's WebView holds no page: its content height is 0).
        WebView chat = service.chatView;
        assertEquals((int) (chat.getContentHeight() * chat.getScale()), chat.getScrollY() + chat.getMeasuredHeight());
        assertTrue(chat.getMeasuredHeight() > 0);
        // The window takes the overlay's new position at the refresh, 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        // 2999 ms after the rotation the window still has the old x of 0; one more millisecond
        // reaches the 3 s refresh and x becomes 123.
        assertEquals(0, service.floatingView.getViewRootImpl().mWindowAttributes.x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(123, service.floatingView.getViewRootImpl().mWindowAttributes.x);
    }
}
