/*
 * Manages one model file in app-private storage under "llm/". It treats the file as usable once it
 * is over 50 MB and downloads it on a background daemon thread. Downloads write to
 * model.gguf.part, resume with an HTTP Range request when that file already has bytes, report
 * progress through a Progress callback, and rename the file to model.gguf only when the body looks
 * complete. The volatile cancelled flag and dlThread are shared between the download thread and
 * callers of cancelDownload and delete.
 */
package app.lorlero.chat;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 本地模型文件：放哪、有没有、怎么下载 */
public class ModelStore {

    // 默认源：Qwen2.5-0.5B-Instruct Q2_K
    public static final String DEFAULT_URL =
        "https://hf-mirror.com/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q2_k.gguf";

    private final Context ctx;
    private volatile boolean cancelled = false;
    private volatile Thread dlThread;

    ModelStore(Context c) { this.ctx = c; }

    /**
     * Creates the directory on each call, so file() and part() can be used before any download has
     * run.
     */
    File dir() {
        File d = new File(ctx.getFilesDir(), "llm");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    public File file() { return new File(dir(), "model.gguf"); }
    private File part() { return new File(dir(), "model.gguf.part"); }

    public long size() {
        File f = file();
        return f.exists() ? f.length() : 0;
    }
    /** 判定可用：超过 50MB 视为模型文件 */
    public boolean ready() { return size() > 50L * 1024 * 1024; }

    /**
     * Removing the .part file as well means the next download starts from byte zero instead of
     * resuming.
     */
    public void delete() {
        cancelDownload();
        File f = file();
        if (f.exists()) f.delete();
        File p = part();
        if (p.exists()) p.delete();
    }

    public void cancelDownload() {
        // The read loop checks this flag after each chunk, and if the thread instead ends in an
        // exception, the catch block reports "cancelled" rather than an error.
        cancelled = true;
        Thread t = dlThread;
        if (t != null) t.interrupt();
    }

    public interface Progress {
        /** status: "downloading:速度KB/s" / "done" / "incomplete" / "error:信息" / "cancelled" */
        void onProgress(long got, long total, String status);
    }

    /** 边读边写 .part，完成后改名。断点续传：.part 已有则发 Range。下载进行中重复调用会被忽略 */
    public void download(final String url, final Progress cb) {
        // Only a thread that is still alive blocks a new call, and once it has finished, a later
        // call starts a fresh download.
        if (dlThread != null && dlThread.isAlive()) return;
        // Resets the flag so a cancel from an earlier run does not stop this one.
        cancelled = false;
        dlThread = new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // A missing .part file has length 0, so a first download sends no Range header.
                long have = part().length();
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                c.setRequestProperty("User-Agent", "Gewu/1.1 (Android)");
                c.setRequestProperty("Accept", "*/*");
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");

                int code = c.getResponseCode();
                boolean append = true;
                long total = 0;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String cr = c.getHeaderField("Content-Range"); // bytes a-b/total
                    // For a 206 response the .part file is appended to, and a header like "bytes
                    // 1000-9999/10000" gives a total of 10000.
                    total = parseTotal(cr);
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // 服务器不支持续传，从头来
                    have = 0;
                    append = false;
                    // This is -1 when the server sends no Content-Length.
                    total = c.getContentLength();
                } else {
                    // Any other status, such as 416, is reported as "error:416", and the .part
                    // file is kept.
                    cb.onProgress(have, 0, "error:" + code);
                    return;
                }
                in = c.getInputStream();
                out = new FileOutputStream(part(), append);
                byte[] buf = new byte[65536];
                int n;
                // Starts from the bytes already on disk, so progress covers earlier runs as well.
                long got = have;
                long t0 = System.currentTimeMillis(), lastT = 0;
                while ((n = in.read(buf)) > 0) {
                    // The .part file is kept on cancel so the next download can resume from it.
                    if (cancelled) { out.flush(); out.close(); cb.onProgress(got, total, "cancelled"); return; }
                    out.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    // Reports at most about once per 400 ms, and because lastT starts at 0, the
                    // first chunk reports at once.
                    if (now - lastT > 400) {
                        // 本次下载的全程均速
                        long dtMs = Math.max(1, now - t0);
                        // Counts only the bytes from this run: 5,242,880 new bytes in 2000 ms
                        // gives 2560 KB/s.
                        long kb = (got - have) * 1000 / dtMs / 1024;
                        cb.onProgress(got, total, "downloading:" + kb);
                        lastT = now;
                    }
                }
                out.flush();
                out.close();
                in.close();
                // When the total is unknown (0 or -1), the file is accepted whatever its size, and
                // ready() still requires it to be over 50 MB.
                if (total > 0 && got < total) {
                    cb.onProgress(got, total, "incomplete");
                    return;
                }
                File dest = file();
                // Removes an older model first so the rename can put the new file in its place.
                if (dest.exists()) dest.delete();
                if (!part().renameTo(dest)) {
                    cb.onProgress(got, total, "error:rename");
                    return;
                }
                cb.onProgress(got, total, "done");
            } catch (Throwable e) {
                // Reports the current length of the .part file so the UI can show how much a
                // resume would keep.
                if (cancelled) cb.onProgress(part().length(), 0, "cancelled");
                else cb.onProgress(part().length(), 0, "error:" + e.getClass().getSimpleName());
            } finally {
                // Runs on every path, including the early returns for a bad status, a cancel or an
                // incomplete body, and a read that fails.
                if (out != null) try { out.close(); } catch (Exception ignored) {}
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
            }
        }}, "gewu-dl");
        dlThread.setDaemon(true);
        dlThread.start();
    }

    /**
     * Takes the text after the last '/', and returns 0 when the header is missing, has no '/', or
     * gives a non-numeric total such as "*".
     */
    private long parseTotal(String cr) {
        if (cr == null) return 0;
        int i = cr.lastIndexOf('/');
        if (i < 0) return 0;
        try { return Long.parseLong(cr.substring(i + 1).trim()); }
        catch (Exception e) { return 0; }
    }
}
