/*
 * Tests MainActivity's WebViewClient under Robolectric. Requests to the app's own host are
 * answered from assets with a MIME type, while other hosts get null and load normally. Links off
 * that host are handed to another activity through ACTION_VIEW. A back press first asks the page
 * through App.onBack and finishes only on "0".
 */
package app.lorlero.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Page page = new Page();
    final WebViewClient client = shadowOf(page.web).getWebViewClient();

    /**
     * Builds a bare GET for the main frame with no headers, enough for shouldInterceptRequest to
     * pick an asset.
     */
    WebResourceResponse get(final String url) {
        return client.shouldInterceptRequest(page.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static String body(WebResourceResponse r) throws Exception {
        // Reads the whole response stream as UTF-8 text.
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test public void servesThePageFromAssets() throws Exception {
        assertEquals("https://local.gewu.app/index.html", shadowOf(page.web).getLastLoadedUrl());
        WebResourceResponse index = get("https://local.gewu.app/index.html");
        assertEquals("text/html", index.getMimeType());
        String html = body(index);
        assertTrue(html.contains("app.js"));
        // The root path serves the same bytes as index.html.
        assertEquals(html, body(get("https://local.gewu.app/")));
        assertEquals("application/javascript", get("https://local.gewu.app/app.js").getMimeType());
        // A missing asset still gets a "not found" body, so it never reaches the network.
        assertEquals("not found", body(get("https://local.gewu.app/missing.png")));
        assertNull("other hosts go to the network", get("https://example.org/"));
    }

    @Test public void externalLinksGoToAnotherActivity() {
        // true means the WebView does not load the URL itself; the activity starts a viewer
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(page.web, "https://example.org/a"));
        Intent i = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/a", i.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page.web, "https://local.gewu.app/index.html"));
    }

    @Test public void backPressAsksThePageFirst() {
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("App.onBack()"));
        // The callback value arrives JSON-encoded, so "1" comes with its quotes and means the page
        // handled the back press.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse("the page handled it", page.activity.isFinishing());
        page.activity.onBackPressed();
        // A "0" answer lets the activity finish.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(page.activity.isFinishing());
    }
}
