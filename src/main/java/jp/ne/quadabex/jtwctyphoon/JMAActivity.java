/*
 * Shows a web page in the layout's WebView: the view is configured in onCreate and the page is
 * loaded again in every onResume.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JMAActivity extends AppCompatActivity {

    private WebView jmaWebView;
    String webViewCookies ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jma);
        initializeWebView();
    }


    private void initializeWebView(){
        jmaWebView = (WebView) findViewById(R.id.jma_webview);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view,String url, Bitmap favicon){
                Log.d(getClass().getSimpleName(), "onPageStarted");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the WebView load link navigations itself instead of passing
                // them to another app.
                return false;
            }
        };

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };

        // Configuration is skipped if the layout has no view with this id; onResume checks for
        // null too.
        if ( jmaWebView != null) {
            jmaWebView.getSettings().setJavaScriptEnabled(true);
            jmaWebView.getSettings().setSaveFormData(false);
            jmaWebView.getSettings().setSavePassword(false);
            jmaWebView.setWebViewClient(client);
            jmaWebView.setWebChromeClient(chromeClient);

        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(jmaWebView != null) {
            // Loading on every resume means returning to this screen always reloads the page from
            // the start.
            jmaWebView.loadUrl("http://www.jma.go.jp/jp/typh/");
        }
    }

}
