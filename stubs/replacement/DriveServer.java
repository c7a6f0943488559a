/*
 * Replacement for Google Drive v3 (a server that can't be had here), for the calls that
 * GoogleDriveManager makes through the real Drive client: files.list (paged by pageToken),
 * files.create of a folder, files.create with media (a resumable upload: the session, then the
 * bytes), files.delete, and files.get with alt=media. It keeps the files it is sent in memory and
 * answers only requests with a bearer token that the sign-in stand-in (GoogleAuthUtil) handed out.
 * It listens with HTTPS on this machine; the JVM's hosts file (stubs/hosts) maps www.googleapis.com
 * here, and its self-signed certificate is made at build time.
 */
package replacement;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DriveServer {
    private static final int PAGE_SIZE = 100;

    public static class DriveFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final List<String> parents;
        public final byte[] content;

        DriveFile(String id, String name, String mimeType, List<String> parents, byte[] content) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.parents = parents;
            this.content = content;
        }
    }

    private static class Upload {
        JsonObject metadata;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private HttpsServer server;

    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    public void start(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !GoogleAuthUtil.isValidToken(auth.substring(7))) {
            send(exchange, 401, error(401, "Invalid Credentials"));
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = VersionServer.query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(exchange, 200, json(add(parse(body), new byte[0])));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            String uploadId = UUID.randomUUID().toString();
            Upload upload = new Upload();
            upload.metadata = parse(body);
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            receive(exchange, query.get("upload_id"), body);
        } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
            DriveFile file = files.get(path.substring(16));
            if (method.equals("DELETE")) {
                files.remove(file.id);
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", file.mimeType == null ? "application/octet-stream" : file.mimeType);
                exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.content);
                }
            } else if (method.equals("GET")) {
                send(exchange, 200, json(file));
            } else {
                send(exchange, 400, error(400, "Bad Request"));
            }
        } else {
            send(exchange, 404, error(404, "File not found: " + path));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<DriveFile> shown = new ArrayList<>();
        for (DriveFile file : files.values()) {
            // The server keeps no trash, so "trashed=false" holds for every file.
            shown.add(file);
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PAGE_SIZE;
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "drive#fileList");
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(shown.size(), start + size); i++) {
            page.add(json(shown.get(i)));
        }
        if (start + size < shown.size()) {
            reply.addProperty("nextPageToken", String.valueOf(start + size));
        }
        reply.add("files", page);
        send(exchange, 200, reply);
    }

    /** Takes one chunk of a resumable upload; the file is made once all bytes of Content-Range's total are in. */
    private void receive(HttpExchange exchange, String uploadId, byte[] chunk) throws IOException {
        Upload upload = uploads.get(uploadId);
        upload.bytes.write(chunk);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(upload.bytes.size()) : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && upload.bytes.size() >= Long.parseLong(total)) {
            uploads.remove(uploadId);
            send(exchange, 200, json(add(upload.metadata, upload.bytes.toByteArray())));
        } else {
            if (upload.bytes.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
        }
    }

    private DriveFile add(JsonObject metadata, byte[] content) {
        List<String> parents = new ArrayList<>();
        if (metadata.has("parents")) {
            metadata.getAsJsonArray("parents").forEach(parent -> parents.add(parent.getAsString()));
        }
        DriveFile file = new DriveFile(UUID.randomUUID().toString().replace("-", ""),
                metadata.has("name") ? metadata.get("name").getAsString() : "Untitled",
                metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : null, parents, content);
        files.put(file.id, file);
        return file;
    }

    private static JsonObject parse(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject json(DriveFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        if (file.mimeType != null) {
            json.addProperty("mimeType", file.mimeType);
        }
        JsonArray parents = new JsonArray();
        file.parents.forEach(parents::add);
        json.add("parents", parents);
        return json;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
