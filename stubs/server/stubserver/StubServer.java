// Stand-in for the app's backend, which cannot be had here: a small HTTP server on loopback, on a
// port chosen at start, with just the endpoints the app calls. It keeps its own data (loaded from
// stubs/server/data.json, then changed by the requests it gets) and answers from it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    public static final int INVALID_ACCESS_TOKEN = 101;

    /** Answers one request. */
    public interface Endpoint {
        JsonObject answer(Request request) throws Exception;
    }

    /** A request's fields (query, form, multipart text or JSON body), files and JSON body. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public JsonObject json;

        Request(String path) {
            this.path = path;
        }

        public String get(String name) {
            return fields.get(name);
        }
    }

    /** The server's data; endpoints read and change it. */
    public final JsonObject data;
    public final Map<String, byte[]> storedFiles = new HashMap<>();
    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    public StubServer() throws IOException {
        this(new File("stubs/server/data.json"));
    }

    public StubServer(File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        LocationEndpoints.register(this);
        TaskEndpoints.register(this);
        OfflineEndpoints.register(this);
        EarningsEndpoints.register(this);
        ScheduleEndpoints.register(this);
        ProfileEndpoints.register(this);
        JobReportEndpoints.register(this);
        server.start();
    }

    /** The address the app's "server_url" setting is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void add(String path, Endpoint endpoint) {
        endpoints.put("/" + path, endpoint);
    }

    /** The agent holding this access token, or null. */
    public JsonObject agent(String accessToken) {
        for (JsonElement agent : data.getAsJsonArray("agents")) {
            JsonObject agentObject = agent.getAsJsonObject();
            if (accessToken != null && accessToken.equals(agentObject.get("access_token").getAsString())) {
                return agentObject;
            }
        }
        return null;
    }

    public static JsonObject answer(int status, String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        answer.add("data", data);
        return answer;
    }

    public static JsonObject ok(JsonElement data) {
        return answer(200, "Success", data);
    }

    public static JsonObject invalidToken() {
        return answer(INVALID_ACCESS_TOKEN, "Invalid access token", null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        try {
            if (path.startsWith("/files/") && storedFiles.containsKey(path.substring(7))) {
                body = storedFiles.get(path.substring(7));
            } else {
                Endpoint endpoint = endpoints.get(path);
                if (endpoint == null) {
                    code = 404;
                    body = new Gson().toJson(answer(404, "No such endpoint: " + path, null)).getBytes(StandardCharsets.UTF_8);
                } else {
                    JsonObject answer;
                    synchronized (this) {
                        answer = endpoint.answer(parse(exchange, path));
                    }
                    body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                }
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Request parse(HttpExchange exchange, String path) throws IOException {
        Request request = new Request(path);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.fields);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.fields);
        } else if (type.startsWith("application/json")) {
            request.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : request.json.entrySet()) {
                JsonElement value = entry.getValue();
                request.fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> fields) {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            String fileName = between(headers, "filename=\"", "\"");
            if (fileName != null) {
                request.files.put(name, content);
                request.fileNames.put(name, fileName);
            } else if (name != null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String between(String text, String before, String after) {
        int from = text.indexOf(before);
        if (from < 0) {
            return null;
        }
        from += before.length();
        return text.substring(from, text.indexOf(after, from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
