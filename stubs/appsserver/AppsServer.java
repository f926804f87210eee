/*
 * Stand-in for the apps server that the exit screen asks for its more-apps list, which can't be
 * had here (see README). It answers GET /exit_1/<appID> on 127.0.0.1 with {"data":[...]}, the apps
 * that its JSON data file lists under that id, and 404 for an id the file does not hold. The file
 * is read on each request: {"<appID>": [{"application_name", "application_link", "icon"}, ...]}.
 */
package appsserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppsServer {

    private static final String PREFIX = "/exit_1/";

    /** Serves dataFile on 127.0.0.1 at port, or on a free port when port is 0. */
    public static HttpServer start(Path dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, exchange -> {
            String id = exchange.getRequestURI().getPath().substring(PREFIX.length());
            int code = 404;
            String body = "{\"error\":\"unknown id\"}";
            try {
                JSONArray apps = new JSONObject(Files.readString(dataFile)).optJSONArray(id);
                if (apps != null) {
                    code = 200;
                    body = new JSONObject().put("data", apps).toString();
                }
            } catch (JSONException e) {
                code = 500;
                body = "{\"error\":\"bad data file\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the data file (stubs/apps.json) and the port (8099). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/apps.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8099);
        System.out.println("Apps server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
