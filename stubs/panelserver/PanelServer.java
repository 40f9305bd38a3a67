/*
 * Stand-in for the panel server (not available here): a small working replacement on this
 * machine that answers only the requests the app sends. Users, pages and hotspots come from
 * panel-data.json; codes and tokens are issued and checked for real.
 * Run alone: PanelServer [port] [data file]  (defaults 18051, stubs/panelserver/panel-data.json).
 */
package panelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelServer {
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final JSONObject data;
    /** The lowest panelapp_version that may log in; below it panelappdata answers error 9. */
    public volatile int minVersion;
    /** code -> {login, redirect_uri} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> login, refresh token -> access token */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** login -> google_device_id sent with the last panelappdata */
    public final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    /** google_device_ids whose message receipt was reported */
    public final List<String> receipts = new CopyOnWriteArrayList<>();
    /** the geofence events accepted */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private PanelServer(int port, JSONObject data) throws IOException, JSONException {
        this.data = data;
        minVersion = data.getInt("min_version");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static PanelServer start(int port, File dataFile) throws IOException, JSONException {
        PanelServer panel = new PanelServer(port,
                new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        panel.server.start();
        return panel;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18051;
        start(port, new File(args.length > 1 ? args[1] : "stubs/panelserver/panel-data.json"));
        System.out.println("panel server on http://localhost:" + port + "/panel/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = params(exchange);
            String[] reply;
            synchronized (this) {
                reply = answer(p, exchange.getRequestURI().getPath());
            }
            if (reply[0].equals("302")) {
                exchange.getResponseHeaders().add("Location", reply[1]);
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", reply[1].startsWith("<") ? "text/html; charset=utf-8" : "application/json");
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The query and the form body together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private String[] answer(Map<String, String> p, String path) throws JSONException {
        if ("authorize".equals(p.get("oauth"))) {
            return authorize(p, path);
        } else if ("token".equals(p.get("oauth"))) {
            return token(p);
        } else if (p.containsKey("page")) {
            String title = data.getJSONObject("pages").optString(p.get("page"), null);
            return title == null ? reply(404, "<html><body>not found</body></html>")
                    : reply(200, "<html><body><h1>" + esc(title) + "</h1></body></html>");
        } else if ("6051".equals(p.get("m"))) {
            return action(p);
        }
        return reply(400, "{\"error\":\"unknown request\"}");
    }

    private String[] authorize(Map<String, String> p, String path) throws JSONException {
        if (!data.getString("client_id").equals(p.get("client_id")) || p.get("redirect_uri") == null) {
            return reply(400, "{\"error\":\"invalid_client\"}");
        }
        String message = "";
        if (p.containsKey("username")) {
            JSONObject user = userByLogin(p.get("username"));
            if (user != null && user.getString("password").equals(p.get("password"))) {
                String code = newSecret();
                codes.put(code, new String[]{user.getString("login"), p.get("redirect_uri")});
                String uri = p.get("redirect_uri");
                return new String[]{"302", uri + (uri.contains("?") ? "&" : "?") + "code=" + code};
            }
            message = "<p class=\"error\">Benutzername oder Passwort ist falsch.</p>";
        } else if ("101".equals(p.get("info"))) {
            message = "<p class=\"info\">Diese E-Mail-Adresse ist bereits angemeldet. Bitte melde dich mit deinem Passwort an.</p>";
        }
        return reply(200, "<html><body><h1>Anmelden</h1>" + message
                + "<form method=\"post\" action=\"" + esc(path) + "\">"
                + hidden("oauth", "authorize") + hidden("client_id", p.get("client_id"))
                + hidden("response_type", "code") + hidden("redirect_uri", p.get("redirect_uri"))
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Anmelden</button></form>"
                + "<button onclick=\"Android.continue_with_facebook()\">Weiter mit Facebook</button>"
                + "<button onclick=\"Android.register(" + data.getJSONObject("registration").getInt("page_register")
                + ")\">Registrieren</button></body></html>");
    }

    private String[] token(Map<String, String> p) throws JSONException {
        if (!data.getString("client_id").equals(p.get("client_id"))
                || !data.getString("client_secret").equals(p.get("client_secret"))) {
            return reply(401, "{\"error\":\"invalid_client\"}");
        }
        String login = null;
        if ("authorization_code".equals(p.get("grant_type"))) {
            String[] code = codes.remove(String.valueOf(p.get("code")));
            if (code != null && code[1].equals(p.get("redirect_uri"))) {
                login = code[0];
            }
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            String access = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
            if (access != null) {
                login = accessTokens.remove(access);
            }
        }
        if (login == null) {
            return reply(400, "{\"error\":\"invalid_grant\"}");
        }
        String[] pair = issueTokens(login);
        return reply(200, new JSONObject().put("access_token", pair[0]).put("refresh_token", pair[1]).toString());
    }

    private String[] action(Map<String, String> p) throws JSONException {
        String action = String.valueOf(p.get("action"));
        JSONObject user = userByLogin(accessTokens.get(String.valueOf(p.get("access_token"))));
        switch (action) {
            case "verify_token":
                return user == null ? reply(401, "{\"error\":\"invalid_token\"}") : reply(200, "{\"valid\":true}");
            case "panelappdata":
                return panelappdata(p, user);
            case "revoke_token":
                String access = String.valueOf(p.get("access_token"));
                accessTokens.remove(access);
                refreshTokens.values().remove(access);
                return reply(200, "{\"revoked\":true}");
            case "obtain_tokens_for_outdated_credentials":
                user = userByLogin(p.get("username"));
                if (!data.getString("client_id").equals(p.get("client_id")) || user == null
                        || !user.getString("password").equals(p.get("password"))) {
                    return reply(403, "{\"error\":\"invalid_credentials\"}");
                }
                String[] pair = issueTokens(user.getString("login"));
                return reply(200, new JSONObject().put("accessToken", pair[0]).put("refreshToken", pair[1]).toString());
            case "fb_check_user_is_assigned":
                return fbCheckUser(p);
            case "message_received_with_device_id":
                receipts.add(String.valueOf(p.get("google_device_id")));
                return reply(200, "{\"ok\":true}");
            case "obtain_hotspots":
                return hotspots(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
            case "store_triggered_events":
                return storeEvents(new JSONArray(String.valueOf(p.get("events"))));
            default:
                return reply(400, "{\"error\":\"unknown action\"}");
        }
    }

    private String[] panelappdata(Map<String, String> p, JSONObject user) throws JSONException {
        if (user == null) {
            return reply(401, "{\"error\":\"invalid_token\"}");
        }
        deviceIds.put(user.getString("login"), String.valueOf(p.get("google_device_id")));
        int version = Integer.parseInt(p.getOrDefault("currentVersionCodeGoogle", "0"));
        if (version < minVersion) {
            return reply(200, "{\"error\":9}");
        } else if (user.has("error")) {
            return reply(200, new JSONObject().put("error", user.getInt("error")).toString());
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"TID", "login", "pages", "use_geolocation", "hotspot_quantity", "PD_ID", "availableVersion"}) {
            if (user.has(key)) {
                answer.put(key, user.get(key));
            }
        }
        return reply(200, answer.toString());
    }

    private String[] fbCheckUser(Map<String, String> p) throws JSONException {
        if (!data.getString("client_id").equals(p.get("client_id")) || !data.getString("fb_app_id").equals(p.get("fb_app_id"))) {
            return reply(403, "{\"error\":\"invalid_client\"}");
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("fb_id").equals(p.get("user_id"))) {
                String[] pair = issueTokens(user.getString("login"));
                return reply(200, new JSONObject().put("accessToken", pair[0]).put("refreshToken", pair[1]).toString());
            }
        }
        if (p.get("email") != null && userByLogin(p.get("email")) != null) {
            return reply(200, "{\"info\":101}");
        }
        JSONObject registration = new JSONObject(data.getJSONObject("registration").toString());
        return reply(200, registration.put("rnd1", newSecret()).put("rnd2", "fb" + newSecret().substring(0, 8))
                .put("rnd3", newSecret()).put("user_id", p.get("user_id")).toString());
    }

    private String[] hotspots(double lat, double lon) throws JSONException {
        JSONArray all = data.getJSONArray("hotspots");
        JSONArray near = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            double dLat = Math.toRadians(h.getDouble("lat") - lat);
            double dLon = Math.toRadians(h.getDouble("lon") - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(h.getDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
            if (2 * 6371 * Math.asin(Math.sqrt(a)) <= data.getDouble("reach_km")) {
                near.put(h);
            }
        }
        return reply(200, new JSONObject().put("hotspots", near).toString());
    }

    /** Events of a known TID are stored and their ids accepted; the others are refused. */
    private String[] storeEvents(JSONArray sent) throws JSONException {
        JSONArray accepted = new JSONArray();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            for (int u = 0; u < users.length(); u++) {
                if (users.getJSONObject(u).getInt("TID") == event.getInt("TID")) {
                    events.add(event);
                    accepted.put(event.getLong("id"));
                }
            }
        }
        return reply(200, new JSONObject().put("accepted", accepted).toString());
    }

    private String[] issueTokens(String login) {
        String access = newSecret();
        String refresh = newSecret();
        accessTokens.put(access, login);
        refreshTokens.put(refresh, access);
        return new String[]{access, refresh};
    }

    private JSONObject userByLogin(String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; login != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login").equalsIgnoreCase(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String[] reply(int status, String body) {
        return new String[]{String.valueOf(status), body};
    }
}
