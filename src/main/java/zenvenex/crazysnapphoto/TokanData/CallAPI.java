/*
 * Sends one HTTP GET per call and hands the status and body to a ResultCallBack on the calling
 * thread. Every completed call reaches exactly one of onSuccess or onFailure, and onCancelled is
 * never called here.
 */
package zenvenex.crazysnapphoto.TokanData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Blocking calls to the apps server; callers run them off the main thread. */
public class CallAPI {

    /** The apps server's base address, a setting: tests and the start point it at 127.0.0.1. */
    public static String baseUrl = "http://apps.example/";

    /**
     * Callbacks run on the thread that called callGet, so UI work has to be posted back to the
     * main thread.
     */
    public interface ResultCallBack {
        void onSuccess(int code, String response);

        void onFailure(int code, String response);

        void onCancelled();
    }

    /**
     * GETs path under baseUrl: a 2xx answer goes to onSuccess with its body, any other status to
     * onFailure with its body, and an I/O error to onFailure with code -1. The one caller sends no
     * token, so token and withToken are not used.
     */
    public static void callGet(String token, String path, boolean withToken, ResultCallBack callBack) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Each wait is limited to 15 seconds; a timeout arrives as an IOException and so as
            // onFailure with -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Bodies of error statuses come from getErrorStream, because getInputStream throws for
            // codes of 400 and up.
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) {
                callBack.onSuccess(code, body);
            } else {
                callBack.onFailure(code, body);
            }
        } catch (IOException e) {
            callBack.onFailure(-1, e.toString());
        } finally {
            // Runs on success, on failure and when a callback throws, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, such as an error status with no body, reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
