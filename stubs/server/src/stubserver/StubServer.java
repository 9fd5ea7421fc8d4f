/*
 * Stand-in for the company's server (stubs/server), a program of its own that answers the app's
 * calls on this machine only (loopback): the sign-in page, sync sessions (sync / commit / abort),
 * attachments, work-order and quote PDFs, e-mails, location reports, timesheets, job history,
 * device tokens and auto-invoicing, all from the data that Store keeps. Not the company's code.
 *
 * Start: stubs/server/run [port (default 8080)] [data file] [page size]
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    private final HttpServer http;
    public final Store store;

    /** Port 0 takes a free port; dataFile may be null (memory only). */
    public StubServer(int port, Path dataFile, int pageSize) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store(dataFile, pageSize);
        store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The URL the app syncs with (and the sign-in page's address). */
    public String url() {
        return store.baseUrl;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = args.length > 1 ? Path.of(args[1]) : null;
        int pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 100;
        StubServer server = new StubServer(port, dataFile, pageSize).start();
        System.out.println("Stand-in server at " + server.url() + " (sign-in page " + server.url() + "auth)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = new HashMap<>();
            byte[][] file = new byte[2][];
            if (contentType.startsWith("multipart/")) {
                parseMultipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, file);
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                fields = parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String token = ex.getRequestHeaders().getFirst("auth_token");
            if (token == null || token.isEmpty()) token = fields.get("auth_token");
            String sessionId = query.get("Gb-Sync-Session-Id");
            String post = ex.getRequestMethod().equals("POST") ? path : "";

            if (path.startsWith("files/") && ex.getRequestMethod().equals("GET")) {
                Object[] stored = store.file(path.substring(6));
                if (stored == null) throw new Store.Refusal(404, "No such file");
                reply(ex, 200, (String) stored[1], (byte[]) stored[2]);
            } else if (path.isEmpty() || path.equals("auth")) {
                reply(ex, 200, "text/html; charset=utf-8", Store.utf8(SIGN_IN_PAGE));
            } else if (post.equals("auth/login")) {
                json(ex, 200, store.signIn(fields.get("email"), fields.get("password")));
            } else if (post.equals("sync") || post.equals("commit") || post.equals("abort")) {
                JsonObject result = post.equals("sync")
                        ? store.sync(token, sessionId, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())
                        : post.equals("commit") ? store.commit(token, sessionId) : store.abort(token, sessionId);
                ex.getResponseHeaders().set("Gb-Sync-Session-Type", String.valueOf(ex.getRequestHeaders().getFirst("Gb-Sync-Session-Type")));
                ex.getResponseHeaders().set("Gb-Sync-Session-Id", String.valueOf(sessionId));
                json(ex, 200, result);
            } else if (post.equals("send_attachment")) {
                json(ex, 200, store.attach(token, fields, fields.getOrDefault("attachment.filename", "attachment"), file[0]));
            } else if (post.startsWith("job/") || post.startsWith("quote/")) {
                String uuid = post.substring(post.indexOf('/') + 1);
                reply(ex, 200, "application/pdf", Pdf.render(store.workOrderLines(token, uuid, post.startsWith("quote/"), fields)));
            } else if (post.equals("email_activity") || post.equals("email_attachments")) {
                JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                json(ex, 200, store.email(token != null ? token : Store.str(json, "auth_token"), post, json));
            } else if (post.equals("notify")) {
                JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                json(ex, 200, store.notify(token != null ? token : Store.str(json, "auth_token"), json));
            } else if (post.equals("timesheet")) {
                json(ex, 200, store.timesheet(token, String.valueOf(fields.get("start_date")), String.valueOf(fields.get("end_date"))));
            } else if (post.equals("get_history")) {
                json(ex, 200, store.history(token, "location_ref", fields.get("location_uuid")));
            } else if (post.equals("asset_history")) {
                json(ex, 200, store.history(token, "asset_ref", fields.get("asset_uuid")));
            } else if (post.equals("device_token")) {
                store.registerDeviceToken(token, fields.get("device_token"));
                reply(ex, 200, "application/json", new byte[0]);
            } else if (post.equals("auto_invoice")) {
                json(ex, 200, store.autoInvoice(token, fields.get("job_uuid")));
            } else {
                throw new Store.Refusal(404, "No such call: " + ex.getRequestMethod() + " /" + path);
            }
        } catch (Store.Refusal r) {
            error(ex, r.status, r.getMessage());
        } catch (RuntimeException e) {
            error(ex, 400, "Bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        error.addProperty("error_code", status);
        json(ex, status, error);
    }

    private static void json(HttpExchange ex, int status, JsonObject json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", Store.utf8(json.toString()));
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Text parts go into fields; the part with a file name goes into file[0] (its name as "<part>.filename"). */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, byte[][] file) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            byte[] part = Arrays.copyOfRange(body, start + 2, next - 2);
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            String headers = new String(part, 0, split, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fields.put(name + ".filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                file[0] = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The sign-in page: the form posts to auth/login, whose JSON reply is the auth result. */
    private static final String SIGN_IN_PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>Sign in</title></head><body><h1>Sign in</h1>"
            + "<form method=\"post\" action=\"auth/login\">"
            + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
            + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
            + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
}
