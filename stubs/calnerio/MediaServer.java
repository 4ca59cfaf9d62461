/*
 * Stand-in for the Calnerio media server, which is not part of this code. It serves only what the app
 * calls, on 127.0.0.1:
 *   GET /api/health     200 {"status":"ok"}
 *   GET /?platform=tv   a plain page standing in for the showcase: in a real WebView it announces
 *                       "ready" over the bridge that window.CalnerioShell names, and nothing more
 *   GET /<file>         a file from the media folder, for the URLs a page hands to player.load
 * Run: java stubs/calnerio/MediaServer.java PORT [MEDIA_FOLDER]
 */
package calnerio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MediaServer {
    static final String PAGE = "<!doctype html><html><head><title>Calnerio</title></head><body>"
            + "<script>window[CalnerioShell.bridge].postMessage(JSON.stringify({type: 'ready'}));</script>"
            + "</body></html>";

    private MediaServer() {}

    /** Starts the server on 127.0.0.1:[port] (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port, Path media) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("GET")) {
                    send(exchange, 405, "text/plain", new byte[0]);
                } else if (path.equals("/api/health")) {
                    send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/")) {
                    send(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
                } else {
                    Path file = media.resolve(path.substring(1)).normalize();
                    if (file.startsWith(media.normalize()) && Files.isRegularFile(file)) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path media = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath();
        HttpServer server = start(Integer.parseInt(args[0]), media);
        System.out.println("media server on http://127.0.0.1:" + server.getAddress().getPort() + ", files from " + media);
    }
}
