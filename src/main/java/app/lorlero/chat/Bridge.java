/*
 * The page's "Native" object: hands ModelStore's and LocalChat's jobs to the page's scripts.
 * Results go back by evaluating App callbacks on the UI thread, each argument a JSON-quoted string:
 * App.onProgress(got, total, status), App.onWarm(ready), App.onDelta(piece), App.onDone(meta) and
 * App.onError(message).
 */
package app.lorlero.chat;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/** 前端桥：模型下载与本地对话 */
public class Bridge {
    /**
     * Used to run each script on the UI thread and to build the ModelStore.
     */
    private final Activity act;
    private final WebView web;
    private final ModelStore store;
    private final LocalChat chat;

    public Bridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        this.store = new ModelStore(act);
        // LocalChat gets this same store, so the file that download writes is the one warmUp and
        // send open.
        this.chat = new LocalChat(store);
    }

    /** {ready, size, engine, loaded} */
    @JavascriptInterface
    public String status() throws Exception {
        // Builds the JSON the page reads: model ready and size from the store, whether the native
        // engine loads, and whether a model is loaded.
        return new JSONObject().put("ready", store.ready()).put("size", store.size())
                .put("engine", chat.engineAvailable()).put("loaded", chat.ready()).toString();
    }

    /** An empty url means ModelStore.DEFAULT_URL. */
    @JavascriptInterface
    public void download(String url) {
        // Each progress report is passed on as strings, so the page sees got and total as quoted
        // values such as "488480", not as numbers.
        store.download(url == null || url.isEmpty() ? ModelStore.DEFAULT_URL : url,
                new ModelStore.Progress() {
                    public void onProgress(long got, long total, String status) {
                        call("onProgress", String.valueOf(got), String.valueOf(total), status);
                    }
                });
    }

    @JavascriptInterface
    public void cancelDownload() { store.cancelDownload(); }

    @JavascriptInterface
    public void deleteModel() {
        // The chat is closed first so that no open engine is still using the file the store
        // deletes.
        chat.close();
        store.delete();
    }

    @JavascriptInterface
    public void warmUp() {
        chat.warmUp(new Runnable() { public void run() {
            // Reports the chat's ready state at the time warm-up finishes, as "true" or "false".
            call("onWarm", String.valueOf(chat.ready()));
        }});
    }

    /** req: {system, messages:[{role,content}], maxTokens, temperature} */
    @JavascriptInterface
    public void send(String req) {
        JSONObject r;
        // A request that is not JSON is reported to the page and never reaches the chat.
        try { r = new JSONObject(req); }
        catch (Exception e) { call("onError", "请求格式不对"); return; }
        // Each LocalChat callback becomes one App call of the same name.
        chat.send(r, new LocalChat.Emit() {
            public void onDelta(String piece) { call("onDelta", piece); }
            public void onDone(String meta) { call("onDone", meta); }
            public void onError(String message) { call("onError", message); }
        });
    }

    @JavascriptInterface
    public void stop() { chat.stop(); }

    /**
     * Builds App.fn with each argument JSON-quoted, so model text holding quotes or newlines
     * cannot break the script; call("onProgress", "5", "10", "done") gives
     * App.onProgress("5","10","done").
     */
    private void call(String fn, String... args) {
        StringBuilder js = new StringBuilder("App.").append(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) js.append(',');
            js.append(JSONObject.quote(args[i]));
        }
        final String s = js.append(')').toString();
        // Callbacks come from worker threads, so evaluation is posted to the UI thread, where
        // WebView must be called.
        act.runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(s, null); } });
    }
}
