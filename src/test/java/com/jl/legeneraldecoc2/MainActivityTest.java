/*
 * Builds MainActivity through its full lifecycle under Robolectric. It then checks that the
 * WebView has loaded the bundled index.html and has registered a JsBridge under the name Android.
 */
package com.jl.legeneraldecoc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.discord.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        assertTrue(bridge instanceof JsBridge);
        // The bridge has to refer to this very activity instance and not to another one, so
        // assertEquals compares it with the activity that was built.
        assertEquals(activity, ((JsBridge) bridge).activity);
    }
}
