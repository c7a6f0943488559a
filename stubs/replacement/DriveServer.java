/*
 * Replacement for Google Drive v3 (a server that can't be had here), for the calls that
 * GoogleDriveManager makes through the real Drive client: files.list (paged by pageToken),
 * files.create of a folder, files.create with media (a resumable upload: the session, then the
 * bytes), files.delete, and files.get with alt=media. It keeps the files it is sent in memory, apart
 * for each Google account, and answers only requests with a bearer token that the sign-in stand-in
 * (GoogleAuthUtil) handed out; each request sees only the files of the token's account.
 * It speaks HTTPS (one request a connection) on the address that the JVM's hosts file (stubs/hosts)
 * gives www.googleapis.com, on this machine; its self-signed certificate is made at build time.
 */
package replacement;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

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

    private static class Reply {
        int status;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Reply(int status, JsonObject json) {
            this.status = status;
            if (json != null) {
                headers.put("Content-Type", "application/json; charset=UTF-8");
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
    }

    private final Map<String, Map<String, DriveFile>> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private ServerSocket serverSocket;

    public synchronized List<DriveFile> files(String account) {
        return new ArrayList<>(accounts.getOrDefault(account, Map.of()).values());
    }

    public void start(int port, String keyStorePath, String password) throws Exception {
        serverSocket = sslContext(keyStorePath, password).getServerSocketFactory().createServerSocket(port, 0, InetAddress.getByName("www.googleapis.com"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // stop() closed the socket.
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The TLS context of the replacements, with the certificate that Maven makes at build time. */
    static SSLContext sslContext(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /** Reads one HTTP/1.1 request, answers it and closes the connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                        size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    chunks.write(in.readNBytes(size));
                    readLine(in);
                }
                readLine(in);
                body = chunks.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            Reply reply = handle(requestLine[0], URI.create(requestLine[1]), headers, body);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 400 ? "OK" : "Error") + "\r\n");
            reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A broken request gets no answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private synchronized Reply handle(String method, URI uri, Map<String, String> headers, byte[] body) {
        String auth = headers.get("authorization");
        String account = auth == null || !auth.startsWith("Bearer ") ? null : GoogleAuthUtil.accountOf(auth.substring(7));
        if (account == null) {
            return new Reply(401, error(401, "Invalid Credentials"));
        }
        Map<String, DriveFile> files = accounts.computeIfAbsent(account, name -> new LinkedHashMap<>());
        String path = uri.getPath();
        Map<String, String> query = VersionServer.query(uri.getRawQuery());

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // The q and fields parameters are not read here: a page lists every file of the
            // account in the order added, while Drive v3 filters the list by q.
            return list(files, query);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            return new Reply(200, json(add(files, parse(body), new byte[0])));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            String uploadId = UUID.randomUUID().toString();
            Upload upload = new Upload();
            upload.metadata = parse(body);
            uploads.put(uploadId, upload);
            Reply reply = new Reply(200, null);
            reply.headers.put("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return reply;
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            return receive(files, query.get("upload_id"), headers.get("content-range"), body);
        } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
            DriveFile file = files.get(path.substring(16));
            if (method.equals("DELETE")) {
                // Only this file goes; Drive deleting a folder also deletes the descendants the
                // user owns, which stay listed here.
                files.remove(file.id);
                return new Reply(204, null);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                Reply reply = new Reply(200, null);
                // The whole content is always sent with 200, whereas Drive answers a Range header
                // with just that part of the bytes.
                reply.headers.put("Content-Type", file.mimeType == null ? "application/octet-stream" : file.mimeType);
                reply.body = file.content;
                return reply;
            } else if (method.equals("GET")) {
                return new Reply(200, json(file));
            }
            // Other methods on a file, such as PATCH for files.update, get 400 here, while Drive
            // v3 updates the file.
            return new Reply(400, error(400, "Bad Request"));
        }
        return new Reply(404, error(404, "File not found: " + path));
    }

    private Reply list(Map<String, DriveFile> files, Map<String, String> query) {
        // The server keeps no trash, so "trashed=false" holds for every file.
        List<DriveFile> shown = new ArrayList<>(files.values());
        // pageToken is a plain offset into the account's files, and pageSize has no upper bound
        // here; Drive's page tokens are opaque and its pageSize stops at 1000.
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
        return new Reply(200, reply);
    }

    /** Takes one chunk of a resumable upload; the file is made once all bytes of Content-Range's total are in. */
    private Reply receive(Map<String, DriveFile> files, String uploadId, String range, byte[] chunk) {
        Upload upload = uploads.get(uploadId);
        upload.bytes.write(chunk, 0, chunk.length);
        String total = range == null ? String.valueOf(upload.bytes.size()) : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && upload.bytes.size() >= Long.parseLong(total)) {
            uploads.remove(uploadId);
            return new Reply(200, json(add(files, upload.metadata, upload.bytes.toByteArray())));
        }
        Reply reply = new Reply(308, null);
        if (upload.bytes.size() > 0) {
            reply.headers.put("Range", "bytes=0-" + (upload.bytes.size() - 1));
        }
        return reply;
    }

    private static DriveFile add(Map<String, DriveFile> files, JsonObject metadata, byte[] content) {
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
}
