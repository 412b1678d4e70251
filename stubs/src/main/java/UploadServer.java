/*
 * Stand-in for the author's upload server, FaceMatch/handleUploadImagePost.php, which can't be had.
 * An HTTP server on a loopback port: a POST with ext and e saves its body in a folder as <e><ext>
 * and replies with what it received. The MIDlet reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
 * Usage: java -cp stubs/target/facematch-stubs.jar UploadServer [port] [folder]
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("Upload stand-in on 127.0.0.1:" + port + ", saving to " + folder.getAbsolutePath());
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/FaceMatch/handleUploadImagePost.php", exchange -> handle(exchange, folder));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String email = query.get("e");
        int code = 400;
        String reply = "Bad upload: a POST with e and a body is needed";
        if ("POST".equals(exchange.getRequestMethod()) && email != null && !email.isEmpty() && body.length > 0) {
            File saved = new File(folder, email + query.getOrDefault("ext", ""));
            Files.write(saved.toPath(), body);
            code = 200;
            reply = "Received " + body.length + " bytes from " + email + ", saved as " + saved.getName();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
