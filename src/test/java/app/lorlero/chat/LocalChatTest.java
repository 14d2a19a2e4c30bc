/*
 * Tests run LocalChat directly on a real model file, turning every Emit callback into a tagged
 * string on a queue. Each test copies the model into the store, sends requests, then reads the
 * queue with a 60-second limit per callback. tearDown closes the chat so its engine is released
 * between tests.
 */
package app.lorlero.chat;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalChatTest {
    /**
     * A path relative to the working directory, shared with ModelServer and BridgeTest.
     */
    static final String TINY = "../shared/models/tiny.gguf";
    ModelStore store;
    LocalChat chat;
    /** Every callback as "delta:…", "done:…" or "error:…". */
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    final LocalChat.Emit emit = new LocalChat.Emit() {
        public void onDelta(String p) { got.add("delta:" + p); }
        public void onDone(String j) { got.add("done:" + j); }
        public void onError(String m) { got.add("error:" + m); }
    };

    @Before public void setUp() {
        store = new ModelStore(RuntimeEnvironment.getApplication());
        chat = new LocalChat(store);
    }

    @After public void tearDown() { chat.close(); }

    void putModel() throws Exception {
        Files.copy(Paths.get(TINY), store.file().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static JSONObject req(int maxTokens) throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings; the history holds one user
        // and one assistant turn, and only maxTokens varies.
        return new JSONObject("{system:'be brief',temperature:0.5,messages:["
                + "{role:'user',content:'hi'},{role:'assistant',content:'hello'}]}")
                .put("maxTokens", maxTokens);
    }

    String next() throws InterruptedException {
        String s = got.poll(60, TimeUnit.SECONDS);
        // A null poll means nothing arrived within 60 seconds, which fails the test here instead
        // of hanging.
        assertNotNull("no callback", s);
        return s;
    }

    /**
     * Skips the deltas and gives the callback that ends the turn, once the worker that sent it
     * has also cleared busy.
     */
    String end() throws InterruptedException {
        String s;
        while ((s = next()).startsWith("delta:")) { }
        Page.join("gewu-local");
        return s;
    }

    @Test public void warmUpThenSendStreamsAndEndsWithMeta() throws Exception {
        putModel();
        assertTrue(LlmEngine.available());
        CountDownLatch warm = new CountDownLatch(1);
        chat.warmUp(warm::countDown);
        assertTrue(warm.await(60, TimeUnit.SECONDS));
        assertFalse("tiny.gguf is under ModelStore's 50 MB", chat.ready());
        chat.send(req(12), emit);
        int deltas = 0;
        String s;
        while ((s = next()).startsWith("delta:")) deltas++;
        assertTrue(s, s.startsWith("done:"));
        JSONObject meta = new JSONObject(s.substring(5));
        assertTrue(meta.getBoolean("local"));
        assertEquals(deltas, meta.getInt("tokens"));
        assertTrue(deltas > 0 && deltas <= 12);
        assertTrue(meta.getLong("ms") >= 1);
        assertTrue(meta.has("tps"));
    }

    @Test public void secondSendIsBusyAndStopEndsTheTurn() throws Exception {
        putModel();
        // 4000 tokens keeps the first turn running long enough for the second send to arrive while
        // it is busy.
        chat.send(req(4000), emit);
        assertTrue(next().startsWith("delta:"));
        chat.send(req(5), emit);
        String busy;
        // Deltas from the still-running first turn can come before the busy error, so they are
        // skipped.
        while ((busy = next()).startsWith("delta:")) { }
        assertEquals("error:本地模型正在生成，等它说完", busy);
        // Stopping ends the running turn with done rather than an error.
        chat.stop();
        assertTrue(end().startsWith("done:"));
        // A third send that completes shows the stop also cleared the busy state.
        chat.send(req(3), emit);
        assertTrue("not busy after stop", end().startsWith("done:"));
    }

    @Test public void closeClosesTheEngineAndSendWithoutModelFails() throws Exception {
        putModel();
        chat.send(req(2), emit);
        end();
        chat.close();
        CountDownLatch warm = new CountDownLatch(1);
        // The file is deleted after close, so warm-up has no model to open and the next send must
        // report the missing file.
        store.delete();
        chat.warmUp(warm::countDown);
        assertTrue(warm.await(60, TimeUnit.SECONDS));
        chat.send(req(2), emit);
        assertEquals("closed engine was reopened without a model", "error:模型文件不存在", end());
    }

    @Test public void promptOverTheContextIsReported() throws Exception {
        putModel();
        StringBuilder big = new StringBuilder();
        // 1700 repetitions of "ab " make a 5100-character system prompt meant to overflow the 2048
        // context; the request also has no messages key.
        for (int i = 0; i < 1700; i++) big.append("ab ");
        chat.send(new JSONObject().put("system", big.toString()), emit);
        assertEquals("error:对话太长，超出模型上下文（2048），新开一个会话试试", end());
    }
}
