/*
 * Hosts the chat UI in a full-screen WebView whose pages for the host local.gewu.app come from the
 * app's "ui/" assets through request interception, never from the network. A Bridge object is
 * exposed to page scripts as "Native". Other http and https links are handed to an external
 * activity. Back presses go to the page's App.onBack first, and the WebView is paused, resumed and
 * destroyed along with the activity.
 */
package app.lorlero.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * The same colour is used for the system bars, the root layout and the WebView, so no other
     * background shows while the page loads.
     */
    private static final String BG = "#0b0c0e";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor(BG));
        getWindow().setNavigationBarColor(Color.parseColor(BG));
        // 深色背景：清除系统栏标记，保持浅色图标
        getWindow().getDecorView().setSystemUiVisibility(0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(BG));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor(BG));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);        // localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setTextZoom(100);                   // 不跟随系统字号
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDefaultTextEncodingName("UTF-8");
        s.setUserAgentString(s.getUserAgentString());
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page scripts reach this object under the name "Native".
        web.addJavascriptInterface(new Bridge(this, web), "Native");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                if (u != null && "local.gewu.app".equals(u.getHost())) {
                    String path = u.getPath();
                    if (path == null || path.equals("/")) path = "/index.html";
                    try {
                        InputStream in = getAssets().open("ui" + path);
                        return new WebResourceResponse(mimeOf(path), "utf-8", in);
                    } catch (Exception e) {
                        return new WebResourceResponse("text/plain", "utf-8",
                                new ByteArrayInputStream("not found".getBytes()));
                    }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 外链用系统浏览器打开，不在 App 里导航
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))
                        && !url.contains("local.gewu.app")) {
                    // Returning true keeps the WebView from navigating, even when no activity can
                    // open the link and the exception is ignored.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ignored) {}
                    return true;
                }
                // False lets the WebView load the URL itself, which covers the local.gewu.app
                // pages.
                return false;
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // This host exists only inside the app, because shouldInterceptRequest answers every
        // request made to it.
        web.loadUrl("https://local.gewu.app/index.html");
    }

    /**
     * The type is chosen by file suffix alone, and anything not listed, such as ".json", is served
     * as application/octet-stream.
     */
    private static String mimeOf(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // 先让 JS 处理，JS 没处理就退出
        web.evaluateJavascript(
            "(window.App && App.onBack) ? (App.onBack() ? '1' : '0') : '0'",
            new ValueCallback<String>() {
                public void onReceiveValue(String v) {
                    // evaluateJavascript delivers the result JSON-encoded, so a '0' from the page
                    // arrives as "\"0\"". That form, a bare "0" and null all mean the page did not
                    // handle the press, and any other value keeps the activity open.
                    if (v == null || v.equals("0") || v.equals("\"0\"")) {
                        finish();
                    }
                }
            });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers affects every WebView in the process, not only this one.
        if (web != null) { web.onPause(); web.pauseTimers(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.onResume(); web.resumeTimers(); }
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            web.destroy();
            // Clearing the field makes onBackPressed and the lifecycle methods skip the destroyed
            // WebView.
            web = null;
        }
        super.onDestroy();
    }
}
