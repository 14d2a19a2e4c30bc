/*
 * One GGUF model opened through llama.cpp (the de.kherud:llama binding). generate streams each
 * piece of text to a Sink and returns how many pieces it produced, or below 0 on an error: -1 when
 * no model is open, -2 when llama.cpp reports an error, -3 when the prompt does not fit the
 * context. open, generate and close hold the lock, so close waits for a running generate; cancel
 * does not, and a generate that sees it stops after the piece at hand.
 */
package app.lorlero.chat;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;

public class LlmEngine {

    public interface Sink { void onToken(String piece); }

    private static Boolean loads;
    private volatile LlamaModel model;
    private volatile boolean cancelled;
    private int nCtx;

    /** Whether llama.cpp's native library loads on this device. */
    public static synchronized boolean available() {
        if (loads == null) {
            try {
                Class.forName(LlamaModel.class.getName(), true, LlmEngine.class.getClassLoader());
                loads = true;
            } catch (Throwable e) {
                loads = false;
            }
        }
        return loads;
    }

    public boolean isOpen() { return model != null; }

    public synchronized void open(String path, int nCtx, int threads) {
        close();
        model = new LlamaModel(new ModelParameters().setModel(path).setCtxSize(nCtx)
                .setThreads(threads).setThreadsBatch(threads));
        this.nCtx = nCtx;
    }

    public void cancel() { cancelled = true; }

    public synchronized void close() {
        if (model != null) { model.close(); model = null; }
    }

    public synchronized int generate(String prompt, int maxTokens, float temperature, int topK,
                                     float topP, Sink sink) {
        cancelled = false;
        LlamaModel m = model;
        if (m == null) return -1;
        try {
            if (m.encode(prompt).length >= nCtx) return -3;
            LlamaIterator it = m.generate(new InferenceParameters(prompt).setNPredict(maxTokens)
                    .setTemperature(temperature).setTopK(topK).setTopP(topP)).iterator();
            int n = 0;
            while (it.hasNext()) {
                if (cancelled) { it.cancel(); break; }
                String piece = it.next().text;
                if (piece.isEmpty()) continue;
                n++;
                sink.onToken(piece);
            }
            return n;
        } catch (RuntimeException e) {
            return -2;
        }
    }
}
