/*
 * Stand-in for the app's preset server (presets.example) and update server (updates.example):
 * a small HTTPS server on 127.0.0.1:443 that holds presets and app versions in memory, seeded from
 * stubs/seed.json, stores what the app uploads and answers from what it holds. Tests and the
 * README's start example run it in their own JVM, whose hosts file and trust store point the
 * code's host names at it (see pom.xml).
 */
package presetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PresetServer {

    private static HttpsServer server;
    /** Presets by id: {preset_id, preset_owner, name: {lang: text}, description: {lang: text}, items: [...]} */
    private static final Map<Integer, JSONObject> presets = new TreeMap<>();
    private static JSONObject versions;
    private static int nextId = 1;

    /** Starts the server with the seed data, unless it already runs. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed"))), StandardCharsets.UTF_8));
        versions = seed.getJSONObject("versions");
        presets.clear();
        nextId = 1;
        JSONArray seeded = seed.getJSONArray("presets");
        for (int i = 0; i < seeded.length(); i++) {
            store(seeded.getJSONObject(i));
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", PresetServer::handle);
        server.start();
    }

    /** Stops the server, as when it can't be reached. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Makes version the newest one held for app. */
    public static synchronized void setVersion(String app, String version) throws JSONException {
        versions.put(app, version);
    }

    private static int store(JSONObject preset) throws JSONException {
        int id = nextId++;
        presets.put(id, preset.put("preset_id", id));
        return id;
    }

    private static String text(JSONObject byLanguage, String language) {
        return byLanguage.optString(language, byLanguage.optString("en"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream body = exchange.getRequestBody()) {
                query.putAll(form(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query);
        } catch (Exception e) {
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String answer(String path, Map<String, String> q) throws JSONException {
        String language = q.getOrDefault("language", "en");
        JSONArray list = new JSONArray();
        switch (path) {
            case "/fetch_presets.php":
                for (JSONObject p : presets.values()) {
                    list.put(new JSONObject().put("preset_id", p.getInt("preset_id"))
                            .put("preset_owner", p.getString("preset_owner"))
                            .put("preset_name", text(p.getJSONObject("name"), language)));
                }
                return list.toString();
            case "/fetch_presetsmanager.php":
                for (JSONObject p : presets.values()) {
                    if (p.getString("preset_owner").equals(q.get("username"))) {
                        list.put(new JSONObject().put("preset_id", p.getInt("preset_id"))
                                .put("preset_name", text(p.getJSONObject("name"), language)));
                    }
                }
                return list.toString();
            case "/fetch_presetsdes.php": {
                JSONObject p = presets.get(Integer.parseInt(q.get("presetid")));
                if (p != null) {
                    list.put(new JSONObject().put("preset_description", text(p.getJSONObject("description"), language)));
                }
                return list.toString();
            }
            case "/fetch_presetitem.php": {
                JSONObject p = presets.get(Integer.parseInt(q.get("presetid")));
                return p == null ? list.toString() : p.getJSONArray("items").toString();
            }
            case "/addpreset.php": {
                JSONArray ids = new JSONArray(q.get("juppatid"));
                JSONArray colors = new JSONArray(q.get("juppatcolor"));
                JSONArray times = new JSONArray(q.get("juppattime"));
                JSONArray items = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    items.put(new JSONObject().put("item_sym", ids.getString(i))
                            .put("item_color", colors.getInt(i)).put("item_sec", times.getInt(i)));
                }
                int id = store(new JSONObject().put("preset_owner", q.get("usernamev"))
                        .put("name", new JSONObject().put("en", q.get("presetname")))
                        .put("description", new JSONObject().put("en", q.get("presetdes")))
                        .put("items", items));
                return new JSONObject().put("success", true).put("preset_id", id).toString();
            }
            case "/delpreset.php":
                return new JSONObject().put("success", presets.remove(Integer.parseInt(q.get("presetid"))) != null).toString();
            case "/androidappver.php": {
                String version = versions.optString(q.getOrDefault("app", ""), "");
                return version.isEmpty()
                        ? new JSONObject().put("success", false).put("message", "Unknown app").toString()
                        : new JSONObject().put("success", true).put("version", version).toString();
            }
            default:
                return null;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
