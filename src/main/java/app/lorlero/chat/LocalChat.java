/*
 * Runs chat requests against an on-device model on background threads and hands each generated
 * piece to an Emit callback. send builds a chat-template prompt from the request JSON, opens the
 * engine lazily through ensureOpen, streams pieces through onDelta, then ends with onDone carrying
 * timing metadata or with onError. warmUp can open the engine before the first send, and a
 * volatile busy flag turns away a second send while one is still running.
 */
package app.lorlero.chat;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地端侧对话：把模型的流式输出搬给前端 */
public class LocalChat {

    /**
     * Apart from the busy rejection, which is reported on the caller's thread, these callbacks run
     * on the worker thread that send starts.
     */
    public interface Emit {
        void onDelta(String piece);
        void onDone(String jsonResult);
        void onError(String message);
    }

    private final ModelStore store;
    private final LlmEngine engine = new LlmEngine();
    private volatile boolean busy = false;

    LocalChat(ModelStore store) { this.store = store; }

    public boolean engineAvailable() { return LlmEngine.available(); }
    /**
     * This needs the engine to be open already, so it stays false after the model file arrives
     * until warmUp or a send has opened it.
     */
    public boolean ready() { return LlmEngine.available() && store.ready() && engine.isOpen(); }

    /** 预热：后台加载模型，完成后回调 done */
    public void warmUp(final Runnable done) {
        new Thread(new Runnable() { public void run() {
            // Load failures are swallowed and done still runs, so the caller has to check ready()
            // to learn whether loading worked.
            try { ensureOpen(); } catch (Throwable ignored) {}
            if (done != null) done.run();
        }}, "gewu-warm").start();
    }

    /**
     * Synchronized so a send that starts while warmUp is still loading waits for it and then
     * returns at the isOpen check instead of opening the engine a second time.
     */
    private synchronized void ensureOpen() {
        if (engine.isOpen()) return;
        File m = store.file();
        if (!m.exists()) throw new IllegalStateException("模型文件不存在");
        // 线程数：按 CPU 核数，限制在 2 到 6 之间
        int n = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors()));
        // 2048 is the context size that the rc == -3 message in send refers to.
        engine.open(m.getAbsolutePath(), 2048, n);
    }

    public void close() {
        engine.cancel();
        engine.close();
    }

    public void stop() { engine.cancel(); }

    /** 异步对话。req: {system, messages:[{role,content}], maxTokens, temperature} */
    public void send(final JSONObject req, final Emit emit) {
        // This rejection is synchronous, and no worker thread is started for it.
        if (busy) { emit.onError("本地模型正在生成，等它说完"); return; }
        busy = true;
        new Thread(new Runnable() { public void run() {
            try {
                ensureOpen();
                String prompt = buildPrompt(req);
                int mt = req.optInt("maxTokens", 160);
                float temp = (float) req.optDouble("temperature", 0.7);
                long t0 = System.currentTimeMillis();
                // A one-element array lets the anonymous sink increment a counter that it captures
                // as a final variable.
                final int[] total = {0};
                final StringBuilder full = new StringBuilder();
                int rc = engine.generate(prompt, mt, temp, 40, 0.95f, new LlmEngine.Sink() {
                    public void onToken(String p) {
                        total[0]++;
                        full.append(p);
                        emit.onDelta(p);
                    }
                });
                // Clamped to at least 1 ms so that the tps division below can never divide by
                // zero.
                long ms = Math.max(1, System.currentTimeMillis() - t0);
                if (rc < 0) {
                    emit.onError(rc == -3 ? "对话太长，超出模型上下文（2048），新开一个会话试试"
                                          : "本地推理失败（" + rc + "）");
                } else if (full.length() == 0) {
                    emit.onError("模型没有输出，可能内容被截断");
                } else {
                    JSONObject meta = new JSONObject();
                    meta.put("local", true);
                    meta.put("tokens", total[0]);
                    meta.put("ms", ms);
                    // Rounds to one decimal, so 100 pieces in 3000 ms gives 33.33 and ends as
                    // 33.3.
                    meta.put("tps", Math.round(total[0] * 1000.0 / ms * 10) / 10.0);
                    emit.onDone(meta.toString());
                }
            } catch (Throwable e) {
                // Catching Throwable also turns an OutOfMemoryError during loading into an
                // onError, and the finally block clears busy on every path.
                emit.onError(friendly(e));
            } finally { busy = false; }
        }}, "gewu-local").start();
    }

    private String friendly(Throwable e) {
        String msg = e.getMessage();
        // A message that is null or empty falls back to the class name, so an exception without a
        // message reports something like "NullPointerException".
        if (msg == null || msg.length() == 0) msg = e.getClass().getSimpleName();
        if (msg.contains("OutOfMemory") || e instanceof OutOfMemoryError) return "内存不足，模型加载失败";
        return msg;
    }

    /** ChatML 模板（Qwen2.5 系列） */
    static String buildPrompt(JSONObject req) throws Exception {
        String sys = req.optString("system", "").trim();
        if (sys.length() == 0) sys = "你是一个简洁、诚实的中文助手。回答尽量短，不确定就说不确定。";
        JSONArray msgs = req.optJSONArray("messages");
        int n = msgs == null ? 0 : msgs.length();
        // 历史从最近往前取，总字数不超过 1800
        int budget = 1800, used = 0, start = n;
        // Walks from the newest message to the oldest and stops at the first one that would pass
        // the budget, so only a contiguous run of recent messages is kept. With lengths [500, 900,
        // 700], the loop keeps 700 and then 900 (1600 in total), and 500 would make 2100, so start
        // becomes 1. If the newest message alone is over 1800 characters, no history is sent. The
        // system text does not count against the budget.
        for (int i = n - 1; i >= 0; i--) {
            String c = msgs.getJSONObject(i).optString("content", "");
            if (used + c.length() > budget) break;
            used += c.length();
            start = i;
        }
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<|im_start|>system\n").append(sys).append("<|im_end|>\n");
        for (int i = start; i < n; i++) {
            JSONObject m = msgs.getJSONObject(i);
            String role = m.optString("role", "user");
            // Any role other than "assistant", including "system" or a missing role, is sent as a
            // user turn.
            if (!"assistant".equals(role)) role = "user";
            sb.append("<|im_start|>").append(role).append("\n")
              .append(m.optString("content", "")).append("<|im_end|>\n");
        }
        // The prompt ends with an open assistant turn so the model's output continues as the
        // assistant's reply.
        sb.append("<|im_start|>assistant\n");
        return sb.toString();
    }
}
