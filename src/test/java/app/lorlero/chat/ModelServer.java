/*
 * An HTTP fixture the download tests point at. Each request's Range header is logged to ranges,
 * and the body runs from the requested offset to the model's end.
 */
package app.lorlero.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves ../shared/models/tiny.gguf on 127.0.0.1 in place of the model's download host. Paths:
 * /ok answers Range requests with 206; /short sends a 206 whose Content-Range claims more bytes
 * than it sends; /fail answers 500; /slow sends 4 KB chunks every 200 ms.
 */
class ModelServer implements AutoCloseable {
    final byte[] model;
    /**
     * "null" is logged for a request with no Range header.
     */
    final List<String> ranges = new ArrayList<>();
    private final HttpServer http;

    ModelServer() throws Exception {
        model = Files.readAllBytes(Paths.get(LocalChatTest.TINY));
        // Port 0 picks a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        if (path.equals("/fail")) { ex.sendResponseHeaders(500, -1); ex.close(); return; }
        // Strips every non-digit, so "bytes=100000-" gives 100000; only open-ended ranges parse
        // this way.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        byte[] body = Arrays.copyOfRange(model, from, model.length);
        if (range != null) {
            int total = path.equals("/short") ? model.length * 2 : model.length;
            ex.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (model.length - 1) + "/" + total);
        }
        // Only /ok declares its length; 0 makes the others chunked, so the client must rely on
        // Content-Range or the end of the stream.
        ex.sendResponseHeaders(range == null ? 200 : 206, path.equals("/ok") ? body.length : 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 4096) {
                out.write(body, i, Math.min(4096, body.length - i));
                if (path.equals("/slow")) { out.flush(); Thread.sleep(200); }
            }
        } catch (InterruptedException | java.io.IOException ignored) {
        }
    }

    @Override public void close() { http.stop(0); }
}
