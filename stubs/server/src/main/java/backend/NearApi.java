package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Nearby people and places: the online and nearby lists (/search/online, /search/nearby), the place
 * searches of the map screens (/locations/search, and the map provider's /place/v2/search that
 * api.map.baidu.com is mapped to), checking in at a date's place (/event/sign), the video check's
 * frames (/video/frame) and the pictures these hand out (/face/, /photo/, /ad/, /frame/ on
 * img1.photos.example). State: per-user nearby profiles (intro line, tags, when last active),
 * places, photos and the ad, seeded from seed-near.json; places are in GCJ-02, as the app's server
 * speaks.
 */
final class NearApi {

    private NearApi() {
    }

    /** Users per page of the lists: three rows of three. */
    static final int PAGE_SIZE = 9;
    /** A user active this recently counts as online. */
    static final long ONLINE_SECONDS = 30 * 60;
    /** /locations/search without a keyword: places this close to the point. */
    static final double NEARBY_PLACE_METRES = 5000;
    /** Checking in at a date counts within this distance of its place. */
    static final double SIGN_METRES = 500;
    static final String IMG_HOST = "http://img1.photos.example";
    static final String VIP_URL = "http://mapi.app.example/vip/index";

    private static Backend b;
    /** uid to the time (epoch seconds) the user was last active. */
    private static final Map<String, Long> active = new HashMap<String, Long>();

    static void register(final Backend backend) {
        b = backend;
        b.store.add(Backend.seed("seed-near.json"));
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : b.store.list("near_profiles")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("minutes_ago")) {
                active.put(str(p, "uid"), now - p.get("minutes_ago").getAsLong() * 60);
            }
        }
        b.route("/search/online", ex -> { synchronized (b) { return online(ex); } });
        b.route("/search/nearby", ex -> { synchronized (b) { return nearby(ex); } });
        b.route("/search/filter_user", ex -> { synchronized (b) { return filterPage(ex); } });
        b.route("/locations/search", ex -> { synchronized (b) { return locations(ex); } });
        b.route("/place/v2/search", ex -> { synchronized (b) { return placeSearch(ex); } });
        b.route("/event/sign", ex -> { synchronized (b) { return sign(ex); } });
        b.route("/video/frame", ex -> { synchronized (b) { return frame(ex); } });
        b.route("/face/", ex -> { synchronized (b) { return face(ex); } });
        b.route("/photo/", ex -> { synchronized (b) { return photo(ex); } });
        b.route("/ad/", ex -> { synchronized (b) { return ad(ex); } });
        b.route("/frame/", ex -> { synchronized (b) { return frameImage(ex); } });
    }

    // ------------------------------------------------------------------ people

    /**
     * Users active in the last half hour, the most recent first, without the asker: filtered by
     * sex (1 man, 2 woman; 0 or none all), videoauth=1 (video-checked only), loc_city (same city)
     * and part (a tag of theirs; a VIP's filter: others get need_vip and no list). A next page
     * starts after last_id, the last user of the page before.
     */
    static JsonObject online(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        long now = System.currentTimeMillis() / 1000;
        active.put(me.uid, now);
        JsonObject r = listHead(ex, me);
        if (r.get("need_vip").getAsInt() == 1) {
            return r;
        }
        List<Store.User> found = new ArrayList<Store.User>();
        String city = ex.param("loc_city");
        for (Store.User u : b.store.users) {
            Long seen = active.get(u.uid);
            if (u.uid.equals(me.uid) || seen == null || now - seen > ONLINE_SECONDS || !matches(ex, u)) {
                continue;
            }
            if (!empty(city) && !sameCity(city, u.location_city)) {
                continue;
            }
            found.add(u);
        }
        Collections.sort(found, new Comparator<Store.User>() {
            public int compare(Store.User x, Store.User y) {
                return Long.compare(active.get(y.uid), active.get(x.uid));
            }
        });
        int start = 0;
        String lastId = ex.param("last_id");
        if (!empty(lastId)) {
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).uid.equals(lastId)) {
                    start = i + 1;
                }
            }
        }
        JsonArray list = new JsonArray();
        int end = Math.min(found.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            list.add(entry(found.get(i), now));
        }
        r.add("list", list);
        r.addProperty("has_more", end < found.size() ? 1 : 0);
        r.addProperty("last_id", end > start ? found.get(end - 1).uid : (lastId == null ? "" : lastId));
        return r;
    }

    /**
     * Users ranked by their distance from long_lat ("lng,lat", GCJ-02; the asker's own place when
     * not posted), nearest first, without the asker, with the same filters as the online list
     * (loc_city is where the asker is, not a filter here). A next page starts at last_index and
     * leaves out the users already sent (last_uid_str, comma-separated).
     */
    static JsonObject nearby(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        long now = System.currentTimeMillis() / 1000;
        active.put(me.uid, now);
        JsonObject r = listHead(ex, me);
        if (r.get("need_vip").getAsInt() == 1) {
            return r;
        }
        final double[] from = lngLat(ex.param("long_lat"), me);
        Set<String> sent = new LinkedHashSet<String>();
        String lastUids = ex.param("last_uid_str");
        if (!empty(lastUids)) {
            for (String s : lastUids.split(",")) {
                if (s.trim().length() > 0) {
                    sent.add(s.trim());
                }
            }
        }
        List<Store.User> ranked = rank(me, from, ex);
        int start = Math.max(0, ex.intParam("last_index", 0));
        JsonArray list = new JsonArray();
        int i = start;
        for (; i < ranked.size() && list.size() < PAGE_SIZE; i++) {
            Store.User u = ranked.get(i);
            if (sent.contains(u.uid)) {
                continue;
            }
            JsonObject o = entry(u, now);
            o.addProperty("distance", distanceText(Store.distance(from[1], from[0], u.lat, u.lng)));
            list.add(o);
            sent.add(u.uid);
        }
        r.add("list", list);
        r.addProperty("has_more", i < ranked.size() ? 1 : 0);
        r.addProperty("last_index", String.valueOf(i));
        r.addProperty("last_uid_str", join(sent));
        return r;
    }

    /**
     * The lists' filter page (a web page the app opens with type, loc_prov and loc_city posted):
     * a form for the list (online or nearby), sex, video-checked only and a tag (the tags users
     * have). Posted back with apply=1, its page hands the app the choice through the bridge's
     * searchUser: the list and the filter to post ({"type", "postData"}); the online list's filter
     * keeps the city, since the app posts that filter instead of its own fields.
     */
    static Object filterPage(Exchange ex) {
        ex.contentType("text/html; charset=utf-8");
        String type = "nearby".equals(ex.param("type")) ? "nearby" : "online";
        if ("1".equals(ex.param("apply"))) {
            List<String> post = new ArrayList<String>();
            post.add("sex=" + Math.max(0, Math.min(2, ex.intParam("sex", 0))));
            if (ex.intParam("videoauth", 0) == 1) {
                post.add("videoauth=1");
            }
            if (!empty(ex.param("part"))) {
                post.add("part=" + enc(ex.param("part")));
            }
            if (type.equals("online")) {
                for (String k : new String[] { "loc_prov", "loc_city" }) {
                    if (!empty(ex.param(k))) {
                        post.add(k + "=" + enc(ex.param(k)));
                    }
                }
            }
            JsonObject choice = new JsonObject();
            choice.addProperty("type", type);
            choice.addProperty("postData", String.join("&", post));
            return "<html><head><meta charset=\"utf-8\"></head><body><script>android.searchUser('"
                    + choice.toString().replace("'", "\\'") + "');</script></body></html>";
        }
        Set<String> tags = new LinkedHashSet<String>();
        for (JsonElement e : b.store.list("near_profiles")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("parts")) {
                for (JsonElement t : p.getAsJsonArray("parts")) {
                    tags.add(t.getAsString());
                }
            }
        }
        StringBuilder h = new StringBuilder();
        h.append("<html><head><meta charset=\"utf-8\"><title>筛选</title></head><body>");
        h.append("<form action=\"/search/filter_user\" method=\"post\">");
        h.append("<input type=\"hidden\" name=\"apply\" value=\"1\"/>");
        for (String k : new String[] { "loc_prov", "loc_city" }) {
            h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                    .append(html(ex.param(k))).append("\"/>");
        }
        h.append("<p>看谁：<select name=\"type\">");
        h.append(option("online", "在线的人", type)).append(option("nearby", "附近的人", type));
        h.append("</select></p><p>性别：<select name=\"sex\">");
        String sex = String.valueOf(ex.intParam("sex", 0));
        h.append(option("0", "全部", sex)).append(option("1", "男生", sex)).append(option("2", "女生", sex));
        h.append("</select></p><p><label><input type=\"checkbox\" name=\"videoauth\" value=\"1\"/>只看视频认证</label></p>");
        h.append("<p>标签（VIP）：<select name=\"part\">").append(option("", "不限", ""));
        for (String t : tags) {
            h.append(option(t, t, ""));
        }
        h.append("</select></p><p><input type=\"submit\" value=\"确定\"/></p></form></body></html>");
        return h.toString();
    }

    static String option(String value, String text, String selected) {
        return "<option value=\"" + html(value) + "\"" + (value.equals(selected) ? " selected" : "") + ">"
                + html(text) + "</option>";
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The users other than me that pass the filters, nearest to from ({lng, lat}) first. */
    static List<Store.User> rank(Store.User me, final double[] from, Exchange ex) {
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : b.store.users) {
            if (!u.uid.equals(me.uid) && (u.lat != 0 || u.lng != 0) && matches(ex, u)) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<Store.User>() {
            public int compare(Store.User x, Store.User y) {
                return Double.compare(Store.distance(from[1], from[0], x.lat, x.lng),
                        Store.distance(from[1], from[0], y.lat, y.lng));
            }
        });
        return found;
    }

    /**
     * What both lists start with: the VIP lock (a part filter without VIP), the filter line and
     * its reset button, the top strip and the ad.
     */
    static JsonObject listHead(Exchange ex, Store.User me) {
        JsonObject r = ok();
        boolean locked = !empty(ex.param("part")) && me.is_vip != 1;
        r.addProperty("need_vip", locked ? 1 : 0);
        if (locked) {
            r.addProperty("vip_code", "<b>按标签筛选是VIP功能</b><br/>升级VIP后即可使用");
            r.addProperty("vip_url", VIP_URL);
            r.add("list", new JsonArray());
            r.addProperty("has_more", 0);
        }
        r.addProperty("filter_str", filterText(ex));
        r.addProperty("filter_button", filtered(ex) ? "查看全部" : "");
        JsonArray top = new JsonArray();
        for (JsonElement e : b.store.list("near_top")) {
            Store.User u = b.store.user(e.getAsString());
            if (u != null) {
                JsonObject t = new JsonObject();
                t.addProperty("uid", u.uid);
                t.addProperty("face_url", u.face_url);
                t.addProperty("is_vip", u.is_vip);
                top.add(t);
            }
        }
        r.add("top_user_list", top);
        r.addProperty("top_user_url", VIP_URL);
        JsonArray ads = b.store.list("near_ad");
        if (ads.size() > 0) {
            r.add("bottom_ad", ads.get(0));
        }
        return r;
    }

    static boolean matches(Exchange ex, Store.User u) {
        int sex = ex.intParam("sex", 0);
        if ((sex == 1 || sex == 2) && u.sex != sex) {
            return false;
        }
        if (ex.intParam("videoauth", 0) == 1 && u.is_videoauth != 1) {
            return false;
        }
        String part = ex.param("part");
        if (!empty(part)) {
            JsonObject p = profile(u.uid);
            if (p == null || !p.has("parts") || !contains(p.getAsJsonArray("parts"), part)) {
                return false;
            }
        }
        return true;
    }

    static boolean filtered(Exchange ex) {
        int sex = ex.intParam("sex", 0);
        return sex == 1 || sex == 2 || ex.intParam("videoauth", 0) == 1 || !empty(ex.param("part"));
    }

    /** e.g. "女生 · 视频认证 · 北京", or "全部的人 · 北京". */
    static String filterText(Exchange ex) {
        List<String> words = new ArrayList<String>();
        int sex = ex.intParam("sex", 0);
        words.add(sex == 1 ? "男生" : sex == 2 ? "女生" : "全部的人");
        if (ex.intParam("videoauth", 0) == 1) {
            words.add("视频认证");
        }
        if (!empty(ex.param("part"))) {
            words.add(ex.param("part"));
        }
        if (!empty(ex.param("loc_city"))) {
            words.add(ex.param("loc_city"));
        }
        return String.join(" · ", words);
    }

    /** A user as the lists show one: NearEntity's fields. */
    static JsonObject entry(Store.User u, long now) {
        JsonObject p = profile(u.uid);
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("sex", u.sex);
        o.addProperty("age", u.age);
        o.addProperty("face_url", u.face_url);
        o.addProperty("is_vip", u.is_vip);
        o.addProperty("is_videoauth", u.is_videoauth);
        o.addProperty("want_title", p != null && p.has("want_title") ? str(p, "want_title") : u.intro);
        o.addProperty("is_hot", p != null && p.has("is_hot") ? p.get("is_hot").getAsInt() : 0);
        o.addProperty("photo_count", countPhotos(u.uid));
        if (p != null && p.has("voice_url")) {
            o.addProperty("voice_url", str(p, "voice_url"));
            o.addProperty("voice_length", str(p, "voice_length"));
        }
        Long seen = active.get(u.uid);
        o.addProperty("login_time", seen == null ? "" : sinceText(now - seen));
        return o;
    }

    // ------------------------------------------------------------------ places

    /**
     * Places for the place chooser: with a keyword, those in the city (if given) whose name or
     * address holds it; without, those within 5 km; nearest to latitude/longitude first, each with
     * its distance.
     */
    static JsonObject locations(Exchange ex) {
        double lat = num(ex.param("latitude"));
        double lng = num(ex.param("longitude"));
        String key = ex.param("keyword");
        String city = ex.param("city");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : b.store.list("near_places")) {
            JsonObject p = e.getAsJsonObject();
            double d = Store.distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (empty(key) ? d > NEARBY_PLACE_METRES : !holds(p, key)
                    || (!empty(city) && !sameCity(city, str(p, "city")))) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("shop_id", str(p, "id"));
            s.addProperty("name", str(p, "name"));
            s.addProperty("address", str(p, "address"));
            s.addProperty("latitude", String.valueOf(p.get("lat").getAsDouble()));
            s.addProperty("longitude", String.valueOf(p.get("lng").getAsDouble()));
            s.addProperty("distance", distanceText(d));
            s.addProperty("metres", d);
            found.add(s);
        }
        sortByMetres(found);
        JsonArray list = new JsonArray();
        for (JsonObject s : found) {
            s.remove("metres");
            list.add(s);
        }
        JsonObject r = ok();
        r.add("list", list);
        return r;
    }

    /**
     * The map provider's place search as the place screen asks it: query in region, page_num
     * (from 0) of page_size; replies in the provider's shape (status 0 and message "ok", total,
     * results with BD09LL locations), status 2 without a query.
     */
    static JsonObject placeSearch(Exchange ex) {
        JsonObject r = new JsonObject();
        String query = ex.param("query");
        if (empty(query)) {
            r.addProperty("status", 2);
            r.addProperty("message", "Parameter Invalid");
            return r;
        }
        String region = ex.param("region");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : b.store.list("near_places")) {
            JsonObject p = e.getAsJsonObject();
            boolean inRegion = empty(region) || sameCity(region, str(p, "city")) || sameCity(region, str(p, "prov"));
            // a query that names the region itself asks for every place there
            if (inRegion && (holds(p, query) || sameCity(query, str(p, "city")))) {
                found.add(p);
            }
        }
        int size = Math.max(1, ex.intParam("page_size", 10));
        int page = Math.max(0, ex.intParam("page_num", 0));
        JsonArray results = new JsonArray();
        for (int i = page * size; i < found.size() && i < (page + 1) * size; i++) {
            JsonObject p = found.get(i);
            double[] bd = gcj02ToBd09(p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            JsonObject o = new JsonObject();
            o.addProperty("name", str(p, "name"));
            o.addProperty("address", str(p, "address"));
            o.addProperty("uid", str(p, "id"));
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", String.format(Locale.US, "%.6f", bd[0]));
            loc.addProperty("lng", String.format(Locale.US, "%.6f", bd[1]));
            o.add("location", loc);
            results.add(o);
        }
        r.addProperty("status", 0);
        r.addProperty("message", "ok");
        r.addProperty("total", found.size());
        r.add("results", results);
        return r;
    }

    /**
     * Checking in at a date's place: the date is event_id's (its place from the dates list, else
     * the lng and lat posted with it); long_lat is where the user stands. Within 500 m the check-in
     * is kept and the date's state comes back; farther, ok 0 with the distance.
     */
    static JsonObject sign(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        String eventId = ex.param("event_id");
        JsonObject date = null;
        for (JsonElement e : b.store.list("dates")) {
            if (eventId != null && eventId.equals(str(e.getAsJsonObject(), "event_id"))) {
                date = e.getAsJsonObject();
            }
        }
        double placeLat = date != null && date.has("lat") ? date.get("lat").getAsDouble() : num(ex.param("lat"));
        double placeLng = date != null && date.has("lng") ? date.get("lng").getAsDouble() : num(ex.param("lng"));
        double[] at = lngLat(ex.param("long_lat"), null);
        if (at == null || (placeLat == 0 && placeLng == 0)) {
            return fail("位置信息不完整");
        }
        double d = Store.distance(at[1], at[0], placeLat, placeLng);
        if (d > SIGN_METRES) {
            return fail("距离约会地点还有" + distanceText(d) + "，到了再签到吧");
        }
        JsonObject s = new JsonObject();
        s.addProperty("event_id", eventId);
        s.addProperty("uid", me.uid);
        s.addProperty("time", System.currentTimeMillis() / 1000);
        b.store.list("event_signs").add(s);
        JsonObject info = new JsonObject();
        info.addProperty("event_title", date != null ? str(date, "event_title") : "");
        info.addProperty("step", "signed");
        info.addProperty("step_color", "#4CAF50");
        info.addProperty("step_desc", "已签到");
        info.add("button", new JsonArray());
        JsonObject r = ok();
        r.add("event_info", info);
        return r;
    }

    // ------------------------------------------------------------------ video check frames

    /**
     * One frame of the video check (multipart, any file field), kept for the signed-in user; the
     * reply names where it is served.
     */
    static Object frame(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        if (ex.files.isEmpty()) {
            return fail("没有收到图片");
        }
        byte[] data = ex.files.values().iterator().next();
        JsonArray frames = b.store.list("video_frames");
        String id = String.valueOf(frames.size() + 1);
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("uid", me.uid);
        f.addProperty("type", ex.param("type"));
        f.addProperty("data", java.util.Base64.getEncoder().encodeToString(data));
        frames.add(f);
        JsonObject r = ok();
        r.addProperty("img_url", IMG_HOST + "/frame/" + id + ".jpg");
        return r.toString();
    }

    static Object frameImage(Exchange ex) {
        String id = fileId(ex.path(), "/frame/");
        for (JsonElement e : b.store.list("video_frames")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                ex.contentType("image/jpeg");
                return java.util.Base64.getDecoder().decode(str(e.getAsJsonObject(), "data"));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ pictures

    /** /face/<uid>.png: a user's face, a square in the user's own colour. */
    static Object face(Exchange ex) {
        Store.User u = b.store.user(fileId(ex.path(), "/face/"));
        if (u == null) {
            return null;
        }
        ex.contentType("image/png");
        return png(64, 64, colour(u.uid));
    }

    /** /photo/<uid>/<id>.png: a seeded photo, at its size and colour. */
    static Object photo(Exchange ex) {
        String rest = ex.path().substring("/photo/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String uid = rest.substring(0, slash);
        String id = fileId(rest.substring(slash), "/");
        for (JsonElement e : b.store.list("near_photos")) {
            JsonObject p = e.getAsJsonObject();
            if (uid.equals(str(p, "uid")) && id.equals(str(p, "id"))) {
                ex.contentType("image/png");
                return png(p.get("w").getAsInt(), p.get("h").getAsInt(), Integer.parseInt(str(p, "color").substring(1), 16));
            }
        }
        return null;
    }

    /** /ad/<id>.png: the seeded ad's picture. */
    static Object ad(Exchange ex) {
        String id = fileId(ex.path(), "/ad/");
        for (JsonElement e : b.store.list("near_ad")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                ex.contentType("image/png");
                return png(320, 50, 0xF2B632);
            }
        }
        return null;
    }

    static int countPhotos(String uid) {
        int n = 0;
        for (JsonElement e : b.store.list("near_photos")) {
            if (uid.equals(str(e.getAsJsonObject(), "uid"))) {
                n++;
            }
        }
        return n;
    }

    /** A colour of the uid's own, mid-bright so a face is seen on white and dark alike. */
    static int colour(String uid) {
        int h = uid.hashCode() * 0x9E3779B1;
        int r = 0x40 + ((h >>> 16) & 0x7F);
        int g = 0x40 + ((h >>> 8) & 0x7F);
        int bl = 0x40 + (h & 0x7F);
        return (r << 16) | (g << 8) | bl;
    }

    /** A PNG of one colour (RGB), w by h. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, k = 0; y < h; y++) {
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // truecolour
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putInt(byte[] a, int at, int v) {
        a[at] = (byte) (v >>> 24);
        a[at + 1] = (byte) (v >>> 16);
        a[at + 2] = (byte) (v >>> 8);
        a[at + 3] = (byte) v;
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject profile(String uid) {
        for (JsonElement e : b.store.list("near_profiles")) {
            if (uid.equals(str(e.getAsJsonObject(), "uid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** "lng,lat" to {lng, lat}; else the user's own place; null when neither is known. */
    static double[] lngLat(String value, Store.User me) {
        if (!empty(value)) {
            String[] p = value.split(",");
            if (p.length == 2) {
                double lng = num(p[0]);
                double lat = num(p[1]);
                if (lng != 0 || lat != 0) {
                    return new double[] { lng, lat };
                }
            }
        }
        return me == null ? null : new double[] { me.lng, me.lat };
    }

    /** City names as the app sends them (Chinese) or as seeded (either). */
    static final String[][] CITY_NAMES = { { "北京", "Beijing" }, { "上海", "Shanghai" }, { "深圳", "Shenzhen" },
            { "广东", "Guangdong" } };

    static boolean sameCity(String a, String c) {
        if (a == null || c == null) {
            return false;
        }
        String x = cityKey(a);
        String y = cityKey(c);
        return x.equalsIgnoreCase(y);
    }

    private static String cityKey(String name) {
        String n = name.trim();
        for (String suffix : new String[] { "市", "省" }) {
            if (n.length() > 1 && n.endsWith(suffix)) {
                n = n.substring(0, n.length() - 1);
            }
        }
        for (String[] pair : CITY_NAMES) {
            if (pair[1].equalsIgnoreCase(n)) {
                return pair[0];
            }
        }
        return n;
    }

    static boolean holds(JsonObject place, String key) {
        return str(place, "name").contains(key) || str(place, "address").contains(key);
    }

    static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(v)) {
                return true;
            }
        }
        return false;
    }

    static void sortByMetres(List<JsonObject> list) {
        Collections.sort(list, new Comparator<JsonObject>() {
            public int compare(JsonObject x, JsonObject y) {
                return Double.compare(x.get("metres").getAsDouble(), y.get("metres").getAsDouble());
            }
        });
    }

    /** "850m", "3.2km". */
    static String distanceText(double metres) {
        if (metres < 1000) {
            return Math.round(metres) + "m";
        }
        return String.format(Locale.US, "%.1fkm", metres / 1000);
    }

    /** "刚刚", "5分钟前", "2小时前", "3天前". */
    static String sinceText(long seconds) {
        if (seconds < 60) {
            return "刚刚";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "分钟前";
        }
        if (seconds < 86400) {
            return (seconds / 3600) + "小时前";
        }
        return (seconds / 86400) + "天前";
    }

    /** GCJ-02 to BD09LL, as the map provider converts; {lat, lng}. */
    static double[] gcj02ToBd09(double lat, double lng) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
    }

    /** The last path part without its extension: "/face/1001.png" gives "1001". */
    static String fileId(String path, String prefix) {
        String s = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        int dot = s.lastIndexOf('.');
        return dot > 0 ? s.substring(0, dot) : s;
    }

    static String join(Set<String> values) {
        return String.join(",", values);
    }

    static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 1);
        return r;
    }

    static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 0);
        r.addProperty("msg", msg);
        return r;
    }
}
