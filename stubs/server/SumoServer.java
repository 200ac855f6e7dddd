/*
 * Stand-in for the Sumo push server, which can't be had here. A small HTTPS server on
 * 127.0.0.1:443, in memory, run as its own process:
 *
 *   java -cp json.jar stubs/server/SumoServer.java <app's sumo.properties> <keystore.p12>
 *
 * It refuses (401) a request whose WMT-SVC-ConsumerId or WMT-SVC-Token is not the app's, or whose
 * WMT-SVC-Hash is not the HMAC of what BaseWebRequest signs, keyed with the app's hash. It stores
 * devices, profiles with their devices and tags, and the messages sent to each profile (the
 * portal's part), and answers 404 for an unknown device or profile. Errors carry WMT-SVC-ErrMsg.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SumoServer {
    private static final char[] KEYSTORE_PASSWORD = "sumostub".toCharArray();

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Profile {
        final String profileId;
        final Set<String> devices = new LinkedHashSet<>();
        final Set<String> tags = new LinkedHashSet<>();
        final List<JSONObject> messages = new ArrayList<>();

        Profile(String profileId) {
            this.profileId = profileId;
        }

        JSONObject json() {
            return new JSONObject().put("profileId", profileId).put("devices", devices).put("tags", tags);
        }
    }

    private final Properties app;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Profile> profiles = new HashMap<>();

    private SumoServer(Properties app) {
        this.app = app;
    }

    public static void main(String[] args) throws Exception {
        Properties app = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            app.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", new SumoServer(app)::handle);
        server.start();
        System.out.println("Sumo server stand-in listening on 127.0.0.1:443");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply;
        try {
            checkCredentials(exchange, body);
            String query = exchange.getRequestURI().getQuery();
            Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                    query, new String(body, StandardCharsets.UTF_8));
            reply = result.toString();
        } catch (Failure e) {
            status = e.status;
            reply = e.getMessage();
            exchange.getResponseHeaders().add("WMT-SVC-ErrMsg", reply);
        } catch (Exception e) {
            status = 400;
            reply = "Bad request: " + e.getMessage();
            exchange.getResponseHeaders().add("WMT-SVC-ErrMsg", reply);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void checkCredentials(HttpExchange exchange, byte[] body) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("WMT-SVC-ConsumerId");
        String token = exchange.getRequestHeaders().getFirst("WMT-SVC-Token");
        String date = exchange.getRequestHeaders().getFirst("WMT-SVC-Date");
        String hash = exchange.getRequestHeaders().getFirst("WMT-SVC-Hash");
        if (!app.getProperty("appKey").equals(key) || !app.getProperty("appToken").equals(token)) {
            throw new Failure(401, "Unknown consumer or token");
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String signed;
        if (method.equals("GET") || method.equals("DELETE")) {
            String query = exchange.getRequestURI().getRawQuery();
            signed = method + date + path + (query != null ? "?" + query : "");
        } else {
            String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
            signed = method + digest + "application/json" + date + path;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getProperty("hash").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(hash)) {
            throw new Failure(401, "Invalid signature");
        }
    }

    /** path is "", "v1", then the resource: devices[/id[/optIn|optOut]] or profiles[/id[/...]]. */
    private Object route(String method, String[] path, String query, String body) throws Exception {
        String call = method + " " + String.join("/", Arrays.copyOfRange(path, 2, path.length));
        String id = path.length > 3 ? path[3] : null;
        String action = path.length > 4 ? path[4] : "";
        if (call.equals("POST devices")) {
            return updateDevice(new JSONObject(body));
        }
        if (call.startsWith("GET devices/") && path.length == 4) {
            return device(id);
        }
        if (call.startsWith("POST devices/") && (action.equals("optIn") || action.equals("optOut"))) {
            return device(id).put("optedIn", action.equals("optIn"));
        }
        if (call.equals("POST profiles")) {
            return updateProfile(new JSONObject(body));
        }
        if (!call.startsWith(method + " profiles/")) {
            throw new Failure(404, "No such resource " + call);
        }
        Profile profile = profile(id);
        String rest = String.join("/", Arrays.copyOfRange(path, 4, path.length));
        switch (method + " " + rest) {
            case "GET ":
            case "GET tags":
                return profile.json();
            case "POST tags":
                profile.tags.clear();
                // falls through: setting is clearing, then adding
            case "POST tags/add":
                profile.tags.addAll(tags(body));
                return profile.json();
            case "POST tags/remove":
                profile.tags.removeAll(tags(body));
                return profile.json();
            case "GET messages":
                long since = query != null && query.startsWith("since=") ? Long.parseLong(query.substring(6)) : 0;
                JSONArray messages = new JSONArray();
                for (JSONObject message : profile.messages) {
                    if (message.getLong("sentAt") >= since) {
                        messages.put(message);
                    }
                }
                return messages;
            case "POST messages":
                JSONObject message = new JSONObject(body).put("messageId", UUID.randomUUID().toString())
                        .put("sentAt", System.currentTimeMillis());
                profile.messages.add(message);
                return message;
        }
        if (method.equals("DELETE") && path.length == 6 && path[4].equals("devices")) {
            profile.devices.remove(device(path[5]).getString("deviceId"));
            return profile.json();
        }
        throw new Failure(404, "No such resource " + call);
    }

    /** Only the fields sent change; a new device when no ID or an unknown one is sent. */
    private JSONObject updateDevice(JSONObject sent) {
        JSONObject device = devices.get(sent.optString("deviceId"));
        if (device == null) {
            device = new JSONObject().put("deviceId", UUID.randomUUID().toString());
            devices.put(device.getString("deviceId"), device);
        }
        for (String field : new String[] {"optedIn", "pushAddress", "deviceType"}) {
            if (sent.has(field)) {
                device.put(field, sent.get(field));
            }
        }
        return device;
    }

    /** A new profile under the ID sent (or a new ID); a device sent is associated with it. */
    private JSONObject updateProfile(JSONObject sent) throws Failure {
        String deviceId = sent.has("deviceId") ? device(sent.getString("deviceId")).getString("deviceId") : null;
        String profileId = sent.optString("profileId", UUID.randomUUID().toString());
        Profile profile = profiles.computeIfAbsent(profileId, Profile::new);
        if (deviceId != null) {
            for (Profile other : profiles.values()) {
                other.devices.remove(deviceId);
            }
            profile.devices.add(deviceId);
        }
        return profile.json();
    }

    private JSONObject device(String deviceId) throws Failure {
        JSONObject device = devices.get(deviceId);
        if (device == null) {
            throw new Failure(404, "Device not found {" + deviceId + "}");
        }
        return device;
    }

    private Profile profile(String profileId) throws Failure {
        Profile profile = profiles.get(profileId);
        if (profile == null) {
            throw new Failure(404, "Profile not found {" + profileId + "}");
        }
        return profile;
    }

    private static List<String> tags(String body) {
        List<String> tags = new ArrayList<>();
        for (Object tag : new JSONObject(body).getJSONArray("tags")) {
            tags.add(tag.toString());
        }
        return tags;
    }
}
