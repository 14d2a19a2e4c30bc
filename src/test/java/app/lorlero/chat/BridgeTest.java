/*
 * Robolectric tests drive the Bridge held by a started MainActivity against a local ModelServer
 * and assert the exact App.* scripts the page is handed. Each test starts a job, then Page.await
 * runs the UI looper until the call that ends it, while log gathers every call seen on the way.
 * tearDown deletes the model and stops the server, so each test begins with no model file.
 */
package app.lorlero.chat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The test's own ModelStore reads the files the Bridge downloads into, so both must resolve
     * the same paths from the activity.
     */
    final Page page = new Page();
    final ModelStore store = new ModelStore(page.activity);
    /**
     * Holds every script await passed over, so a test can check the intermediate "downloading:"
     * progress as well as the last call.
     */
    final StringBuilder log = new StringBuilder();
    ModelServer server;

    @After public void tearDown() {
        // deleteModel closes the chat engine and removes the file, so a model from one test never
        // reaches the next.
        page.bridge.deleteModel();
        if (server != null) server.close();
    }

    /** Downloads through the Bridge and gives the last progress call. */
    String download(String path) throws Exception {
        if (server == null) server = new ModelServer();
        page.bridge.download(server.url(path));
        return page.await(Page.END, log);
    }

    File part() { return new File(store.dir(), "model.gguf.part"); }

    @Test public void downloadEndsInDoneWithProgressAndDeleteRemovesIt() throws Exception {
        // n is the served model's byte length, so the last progress must report got and total both
        // equal to n with status done.
        int n = 488480;
        assertEquals("App.onProgress(\"" + n + "\",\"" + n + "\",\"done\")", download("/ok"));
        assertTrue(log.toString(), log.toString().contains("downloading:"));
        assertArrayEquals(server.model, Files.readAllBytes(store.file().toPath()));
        // "[null]" means exactly one request was made, and it had no Range header because no part
        // file existed.
        assertEquals("[null]", server.ranges.toString());
        assertEquals(n, new JSONObject(page.bridge.status()).getLong("size"));
        page.bridge.deleteModel();
        assertFalse(store.file().exists());
        assertEquals(0, new JSONObject(page.bridge.status()).getLong("size"));
    }

    @Test public void downloadResumesAPartFile() throws Exception {
        server = new ModelServer();
        // A 100000-byte part file makes the download ask for "bytes=100000-", and the joined
        // result must still equal the whole model.
        Files.write(part().toPath(), Arrays.copyOf(server.model, 100000));
        assertTrue(download("/ok").endsWith("\"done\")"));
        assertEquals("[bytes=100000-]", server.ranges.toString());
        assertArrayEquals(server.model, Files.readAllBytes(store.file().toPath()));
    }

    @Test public void badServersAreReported() throws Exception {
        server = new ModelServer();
        // From a 1000-byte part, /short sends the rest, so the part reaches the model's length
        // while Content-Range claims twice that, giving "incomplete". The later /fail then reports
        // got as the full length and total 0 with error:500.
        Files.write(part().toPath(), Arrays.copyOf(server.model, 1000));
        assertTrue(download("/short").endsWith("\"incomplete\")"));
        assertFalse(store.file().exists());
        assertEquals("App.onProgress(\"" + server.model.length + "\",\"0\",\"error:500\")", download("/fail"));
    }

    @Test public void cancelStopsTheDownload() throws Exception {
        server = new ModelServer();
        page.bridge.download(server.url("/slow"));
        // Waiting for a "downloading:" progress makes the cancel land mid-transfer; the part file
        // stays, shorter than the model.
        assertTrue(page.await("onProgress.*", log).contains("downloading:"));
        page.bridge.cancelDownload();
        String js = page.await(Page.END, log);
        assertTrue(js, js.endsWith("\"cancelled\")"));
        assertFalse(store.file().exists());
        assertTrue(part().length() < server.model.length);
    }

    @Test public void aBrokenReadClosesThePartFile() throws Exception {
        server = new ModelServer();
        page.bridge.download(server.url("/slow"));
        assertTrue(page.await("onProgress.*", log).contains("downloading:"));
        server.close();
        assertTrue(page.await(Page.END, log).endsWith("\"error:IOException\")"));
        // Joining the download worker first means the /proc/self/fd scan runs after it has
        // finished with the part file.
        Page.join("gewu-dl");
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(part().getCanonicalPath(), fd.getCanonicalPath());
    }

    @Test public void chatTurnReachesThePage() throws Exception {
        Files.copy(new File(LocalChatTest.TINY).toPath(), store.file().toPath());
        page.bridge.warmUp();
        assertEquals("App.onWarm(\"false\")", page.await(Page.END, log));
        assertTrue(new JSONObject(page.bridge.status()).getBoolean("engine"));
        page.bridge.send(LocalChatTest.req(5).toString());
        assertNotNull(page.await("onDelta.*", log));
        String done = page.await(Page.END, log);
        // The meta JSON arrives inside a JSON-quoted argument, so its quotes appear escaped.
        assertTrue(log.toString(), done.contains("\\\"local\\\":true"));
        // Called on the test's main thread, runOnUiThread evaluates at once, so the error script
        // is already there without await.
        page.bridge.send("not json");
        assertEquals("App.onError(\"请求格式不对\")",
                org.robolectric.Shadows.shadowOf(page.web).getLastEvaluatedJavascript());
    }
}
