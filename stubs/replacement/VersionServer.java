/*
 * Replacement for the version server behind https://version.example/app/version_check/app_version_check.php
 * (a server that can't be had here): answers the JSON that VersionCheckManager reads, from its own
 * table of packages that the run or test fills; an unknown package gets result 0. It speaks HTTPS on
 * the address that the JVM's hosts file (stubs/hosts) gives version.example, on this machine, with
 * the replacements' certificate that Maven makes at build time.
 */
package replacement;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionServer {
    private final Map<String, JsonObject> apps = new ConcurrentHashMap<>();
    private HttpsServer server;

    public void putApp(String packageName, String name, int versionCode, String versionName, String marketUrl, String marketDeveloperUrl) {
        JsonObject app = new JsonObject();
        app.addProperty("idx", apps.size() + 1);
        app.addProperty("package", packageName);
        app.addProperty("name", name);
        app.addProperty("version_code", versionCode);
        app.addProperty("version_name", versionName);
        app.addProperty("market_url", marketUrl);
        app.addProperty("market_developer_url", marketDeveloperUrl);
        apps.put(packageName, app);
    }

    public void start(int port, String keyStorePath, String password) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("version.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(DriveServer.sslContext(keyStorePath, password)));
        server.createContext("/app/version_check/app_version_check.php", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        JsonObject app = apps.get(String.valueOf(query(exchange.getRequestURI().getRawQuery()).get("package")));
        reply.addProperty("result", app == null ? 0 : 1);
        if (app != null) {
            reply.add("data", app);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
