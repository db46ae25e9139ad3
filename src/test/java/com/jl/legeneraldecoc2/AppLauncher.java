package com.jl.legeneraldecoc2;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import discord.DiscordStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host, as Android's launcher does, and prints the main screen.
 * Its Volley requests go to the Discord stand-in. Not part of the test run: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // Installed before the activity is built, because onCreate only makes its own queue when
        // the field is null.
        MainActivity.requestQueue = new DiscordStandIn().newRequestQueue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Main screen loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge \"Android\": " + shadowOf(webView).getJavascriptInterface("Android"));
    }
}
