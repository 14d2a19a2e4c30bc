package app.lorlero.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The started MainActivity, its WebView and Bridge, and what the page is handed. */
class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
    final Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("Native");
    /** The calls that end a job: a turn's end, a warm-up's, or a download's last progress. */
    static final String END = "(onDone|onError|onWarm)\\(.*|onProgress\\((?!.*downloading:).*";
    private String seen;

    /**
     * Runs the UI thread until the page is handed a call App.X where X matches the regex call, and
     * returns it; null after 60 s.
     */
    String await(String call, StringBuilder log) throws InterruptedException {
        ShadowWebView sw = shadowOf(web);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(5); continue; }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = sw.getLastEvaluatedJavascript();
            if (js == null || js == seen) continue; // each call is a new String
            seen = js;
            if (log != null) log.append(js).append('\n');
            if (Pattern.compile(call, Pattern.DOTALL).matcher(js.substring(4)).matches()) return js;
        }
        return null;
    }

    /** Waits for every thread of that name, such as a job's worker, to end. */
    static void join(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join();
    }
}
