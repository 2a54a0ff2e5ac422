package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The server's state, in memory: seeded users and what the app stores through the endpoints. */
public class Store {

    public static final String SESSION_COOKIE = "sid";
    private static final Gson GSON = new Gson();

    /** A seeded or registered user. Field names are the JSON keys the app reads. */
    public static class User {
        public String uid;
        public String nickname;
        public String account; // phone number or mail address used to log in
        public String password;
        public int sex; // 1 man, 2 woman
        public int age;
        public String face_url;
        public String location_prov;
        public String location_city;
        public double lat;
        public double lng;
        public int is_vip;
        public int is_videoauth;
        public String intro;
    }

    public final List<User> users = new ArrayList<User>();
    /** Seeded collections by name (dates, menu, ...), each a list of JSON objects. */
    public final Map<String, JsonArray> seed = new ConcurrentHashMap<String, JsonArray>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    Store(JsonObject data) {
        add(data);
    }

    /** Adds a seed's collections (an area's own seed file adds its collections this way). */
    public void add(JsonObject data) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (e.getKey().equals("users")) {
                for (JsonElement u : e.getValue().getAsJsonArray()) {
                    users.add(GSON.fromJson(u, User.class));
                }
            } else {
                seed.put(e.getKey(), e.getValue().getAsJsonArray());
            }
        }
    }

    public User user(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    /** The user whose account and password match, or null. */
    public User login(String account, String password) {
        for (User u : users) {
            if (u.account.equalsIgnoreCase(account == null ? "" : account.trim()) && u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    /** Opens a session for the user and returns its cookie value. */
    public String openSession(User u) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, u.uid);
        return token;
    }

    public void closeSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    public User session(String token) {
        String uid = token == null ? null : sessions.get(token);
        return uid == null ? null : user(uid);
    }

    public JsonArray list(String name) {
        JsonArray a = seed.get(name);
        if (a == null) {
            a = new JsonArray();
            seed.put(name, a);
        }
        return a;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
