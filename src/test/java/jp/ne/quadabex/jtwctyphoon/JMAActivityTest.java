/*
 * Checks the fallback path when the start screen reports an HTML load error. After the main looper
 * waits StartActivity.DELAY_FOR_JMA, the next started screen is JMAActivity. Its WebView loads the
 * agency's typhoon page with JavaScript turned on.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.nextScreen;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JMAActivityTest {

    @Test
    public void loadErrorOnStartOpensTheJmaScreenWhoseWebViewLoadsTheJmaPage() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        start.onHtmlReceiveError();
        // Advancing by exactly DELAY_FOR_JMA runs the delayed switch, so the screen intent exists
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_FOR_JMA));

        Intent intent = nextScreen(start);
        assertEquals(JMAActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built from the captured intent, so it gets the same extras the start
        // screen sent.
        JMAActivity jma = Robolectric.buildActivity(JMAActivity.class, intent).setup().get();
        WebView webView = (WebView) jma.findViewById(R.id.jma_webview);
        assertEquals("http://www.jma.go.jp/jp/typh/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, webView.getSettings().getJavaScriptEnabled());
    }
}
