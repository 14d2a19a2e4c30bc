package app.lorlero.chat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens MainActivity under Robolectric and runs the page's jobs, given in -Djobs and
 * split by ';', through the Bridge that its WebView holds, printing each call the page is handed.
 * Downloads come from a ModelServer on 127.0.0.1 serving ../shared/models/tiny.gguf (slow: at
 * 20 KB/s). Jobs: status, download [slow], cancel, delete, warmup, send TEXT, stop, wait (for the
 * running job to end). Not one of the tests: run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Page page = new Page();
        Bridge b = page.bridge;
        JSONArray history = new JSONArray();
        StringBuilder log = new StringBuilder();
        try (ModelServer server = new ModelServer()) {
            for (String job : System.getProperty("jobs", "status;download;wait;warmup;status;"
                    + "send 你好;wait;send 再说一遍;stop;wait;delete;status").split(";")) {
                String[] w = job.trim().split(" ", 2);
                String arg = w.length > 1 ? w[1] : "";
                System.out.println("> " + job.trim());
                switch (w[0]) {
                    case "status": System.out.println(b.status()); break;
                    case "download":
                        b.download(server.url(arg.equals("slow") ? "/slow" : "/ok"));
                        page.await("onProgress.*", log);
                        break;
                    case "cancel": b.cancelDownload(); break;
                    case "delete": b.deleteModel(); break;
                    case "warmup": b.warmUp(); page.await(Page.END, log); break;
                    case "send":
                        history.put(new JSONObject().put("role", "user").put("content", arg));
                        b.send(new JSONObject().put("messages", history).put("maxTokens", 60).toString());
                        page.await("onDelta.*|onError.*", log);
                        break;
                    case "stop": b.stop(); break;
                    case "wait": page.await(Page.END, log); Page.join("gewu-local"); break;
                    default: System.out.println("unknown job");
                }
                System.out.print(log);
                log.setLength(0);
            }
        }
    }
}
