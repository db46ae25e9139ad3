package com.jl.legeneraldecoc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.discord.JsBridge;
import discord.DiscordStandIn;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Joining a Discord server: the OAuth redirect, then the token, member and role requests, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscordJoinTest {
    private static final String GUILD_1 = "437212722430476288";

    private final DiscordStandIn discord = new DiscordStandIn();
    /**
     * Counts every finished request, failed or not; redirectWith waits on it.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private MainActivity activity;
    private WebView webView;
    private JsBridge bridge;

    @Before
    public void openMainScreen() {
        // Installed before the activity is built, so onCreate keeps this queue instead of making
        // its own.
        MainActivity.requestQueue = discord.newRequestQueue();
        MainActivity.requestQueue.addRequestFinishedListener(request -> finished.incrementAndGet());
        // These statics outlive a test, so they are reset before each one.
        MainActivity.userId = "";
        MainActivity.skipRoleAssignment = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void stopQueue() {
        MainActivity.requestQueue.stop();
        MainActivity.requestQueue = null;
        MainActivity.skipRoleAssignment = false;
    }

    /** Chooses server 1 with the join, consents as the user and hands Discord's redirect to the main WebView. */
    private void join(String userId, int requests) throws InterruptedException {
        bridge.setServer(1, "false");
        shadowOf(Looper.getMainLooper()).idle();
        String redirect = discord.authorize(shadowOf(webView).getLastLoadedUrl(), userId);
        redirectWith(redirect, requests);
    }

    private void redirectWith(String redirect, int requests) throws InterruptedException {
        // The target counts from the current total, so requests from an earlier join in the same
        // test cannot end the wait early.
        int target = finished.get() + requests;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Responses are delivered through the main looper, so it is idled between short sleeps,
        // with a 10 s limit.
        long end = System.currentTimeMillis() + 10_000;
        while (finished.get() < target) {
            assertTrue("requests still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs the listener of the final response, and the exact count shows that no
        // extra request was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, finished.get());
    }

    @Test
    public void joinTheServer() throws Exception {
        bridge.setUserId("111");
        // Three requests: the token exchange, adding the member and granting the role.
        join("111", 3);

        assertEquals(Collections.singleton(MainActivity.roleId), discord.roles(GUILD_1, "111"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alreadyMemberIsToldAndStillGetsTheRole() throws Exception {
        bridge.setUserId("222");
        join("222", 3);
        ShadowToast.reset();

        // The second join still makes all three requests; the member step reports the user as
        // already in, and the role set still holds the one role.
        join("222", 3);

        assertEquals("Déjà autorisé ou Erreur !", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton(MainActivity.roleId), discord.roles(GUILD_1, "222"));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void skipRoleAssignmentReturnsWithoutTheRole() throws Exception {
        MainActivity.skipRoleAssignment = true;
        bridge.setUserId("333");
        // Only two requests: the chain stops after the member is added.
        join("333", 2);

        assertEquals(Collections.emptySet(), discord.roles(GUILD_1, "333"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aRefusedJoinEndsTheWaitAndSaysSo() throws Exception {
        // The id given in the page is not the user who consents: Discord refuses to add them.
        bridge.setUserId("666");
        // The member request fails with 403, so only two requests run and showJoinError reports
        // the status.
        join("667", 2);

        assertNull(discord.roles(GUILD_1, "666"));
        assertEquals("Erreur lors de l'ajout au serveur (403) !", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nothingIsJoinedWithoutAValidCodeOrAUser() throws Exception {
        // A code that Discord never issued is refused, and the user is told so.
        bridge.setUserId("444");
        // A forged code fails the token request itself with 400: one request, and no access token
        // is kept.
        redirectWith(MainActivity.REDIRECT_URI + "?code=forged", 1);
        assertEquals("", activity.accessToken);
        assertNull(discord.roles(GUILD_1, "444"));
        assertEquals("Erreur lors de la connexion à Discord (400) !", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // No user id: the token is stored and the chain stops there.
        MainActivity.userId = "";
        // With no user id the chain stops after the token, so the progress bar is left showing.
        join("555", 1);
        assertNotEquals("", activity.accessToken);
        assertNull(discord.roles(GUILD_1, "555"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
