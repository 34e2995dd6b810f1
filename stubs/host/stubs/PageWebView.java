// Stand-in for the WebView renderer under Robolectric: hands the served page to the app's viewSource.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the WebView's renderer under Robolectric (registered in robolectric.properties).
 * When the app loads a page, the page that JtwcSite serves for that URL is handed, as the page's
 * script would hand document.documentElement.outerHTML, to viewSource of each JavaScript interface
 * the app added, on the main thread. A page that can't be had is handed over empty.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    private final Map<String, Object> bridges = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("http") || bridges.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            String html;
            try {
                html = JtwcSite.get().page(url);
            } catch (IOException e) {
                html = null;
            }
            for (Object bridge : bridges.values()) {
                try {
                    // Unlike a real WebView, this calls viewSource directly without running any
                    // script, and does not require it to be annotated @JavascriptInterface.
                    Method viewSource = bridge.getClass().getMethod("viewSource", String.class);
                    viewSource.invoke(bridge, html == null ? "" : html);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
