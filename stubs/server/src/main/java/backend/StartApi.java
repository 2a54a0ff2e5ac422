package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Start and frame endpoints: /init, /stat/install, the login page (/login) and its form's submit
 * (/login/check), the signed-in user's menus and settings (/menu/index) and the same-city check
 * (/sync/lbs/). Seed: seed-start.json (menus, filters, upload settings). The counters and the
 * socket settings come from the chat area (ChatApi), the unread notices from the tabs area.
 */
final class StartApi {

    /** Where the login form posts. */
    static final String LOGIN_CHECK = "/login/check";

    /** Signs the upload settings handed out with the menu (see uploadKey). */
    private static final String UPLOAD_SECRET = Long.toHexString(new java.security.SecureRandom().nextLong());

    private StartApi() {
    }

    static void register(final Backend b) {
        b.store.add(Backend.seed("seed-start.json"));
        // Login screen's start-up: which sign-in buttons show.
        b.route("/init", ex -> {
            JsonObject types = new JsonObject();
            types.addProperty("login", 1);
            types.addProperty("reg", 1);
            types.addProperty("qq", 1);
            types.addProperty("weibo", 0);
            JsonObject r = ok();
            r.add("show_login_type", types);
            r.addProperty("only_weixin_login", 0);
            return r;
        });
        // Install statistics: each install's previous version (0 for a new install) is kept, and
        // the reply names the socket server.
        b.route("/stat/install", ex -> {
            b.store.list("installs").add(ex.param("prev_version") == null ? "" : ex.param("prev_version"));
            JsonObject config = new JsonObject();
            config.add("socket", ChatApi.socketConfig(b.store, ex));
            JsonObject r = ok();
            r.add("config", config);
            return r;
        });
        b.route("/login", ex -> loginPage(ex, null));
        b.route(LOGIN_CHECK, ex -> loginCheck(b, ex));
        b.route("/weixin/sso_callback", ex -> weixinCallback(ex));
        b.route("/setting/index", ex -> settingPage(ex));
        b.route("/menu/index", ex -> menuIndex(b, ex));
        b.route("/sync/lbs/", ex -> syncLbs(b, ex));
    }

    // ------------------------------------------------------------------ login page

    /** The phone/mail sign-in page: a plain form posting account and password to LOGIN_CHECK. */
    private static String loginPage(Exchange ex, String error) {
        ex.contentType("text/html; charset=utf-8");
        String account = ex.param("account") == null ? "" : html(ex.param("account"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>手机/邮箱登录</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + LOGIN_CHECK + "\">"
                + "<input type=\"text\" name=\"account\" placeholder=\"手机号或邮箱\" value=\"" + account + "\">"
                + "<input type=\"password\" name=\"password\" placeholder=\"密码\">"
                + "<button type=\"submit\">登录</button></form></body></html>";
    }

    /**
     * The form's submit: a matching account opens a session (cookie sid) and the reply page hands
     * the sign-in to the app through the bridge (android.open of the user's first page, in the
     * client's frame, which makes the app fetch the menus and go Home); otherwise the form again
     * with the reason, and no session.
     */
    private static String loginCheck(Backend b, Exchange ex) {
        String account = ex.param("account");
        if (account == null || account.trim().isEmpty() || ex.param("password") == null || ex.param("password").isEmpty()) {
            return loginPage(ex, "请输入帐号和密码");
        }
        Store.User u = b.store.login(account, ex.param("password"));
        if (u == null) {
            return loginPage(ex, "帐号或密码错误");
        }
        ex.setCookie(Store.SESSION_COOKIE, b.store.openSession(u));
        ex.contentType("text/html; charset=utf-8");
        JsonObject open = new JsonObject();
        open.addProperty("pageName", firstPage(b));
        open.addProperty("currentFrame", 1);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录成功</title></head><body>"
                + "<p>" + html(u.nickname) + "，欢迎回来</p>"
                + "<script>android.open('" + open.toString().replace("'", "\\'") + "');</script></body></html>";
    }

    /**
     * Where WeChat sign-in lands with the code WeChat gave (none when refused). This server cannot
     * exchange a code with WeChat, so no code signs anyone in: the page says why.
     */
    private static String weixinCallback(Exchange ex) {
        ex.contentType("text/html; charset=utf-8");
        String code = ex.param("code");
        String why = code == null || code.isEmpty() ? "未获得微信授权" : "微信授权码无效";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>微信登录</title></head><body>"
                + "<p class=\"error\">" + why + "，请使用其它方式登录</p></body></html>";
    }

    /**
     * The account settings page (linked from the More page): who is signed in, and the logout
     * link, which hands the logout to the app through the bridge.
     */
    private static String settingPage(Exchange ex) {
        ex.contentType("text/html; charset=utf-8");
        Store.User u = ex.user();
        if (u == null) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>设置</title></head><body>"
                    + "<p class=\"error\">请先登录</p></body></html>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>设置</title></head><body>"
                + "<p>当前帐号：" + html(u.nickname) + "（" + html(u.account) + "）</p>"
                + "<button onclick=\"android.logout('{}')\">退出登录</button></body></html>";
    }

    /** The page the menu opens first (its default_open item's action). */
    private static String firstPage(Backend b) {
        JsonArray menu = b.store.list("start_menu");
        for (JsonElement e : menu) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("default_open") && o.get("default_open").getAsInt() == 1) {
                return o.get("action").getAsString();
            }
        }
        return menu.size() > 0 ? menu.get(0).getAsJsonObject().get("action").getAsString() : "";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ menu/index

    /**
     * The signed-in user's start data (ParamBack): own info, menus with their new-dots, filters,
     * socket and upload settings, and the counters of the areas.
     */
    private static JsonObject menuIndex(Backend b, Exchange ex) {
        Store.User u = ex.user();
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject r = ok();
        JsonObject info = new JsonObject();
        info.addProperty("uid", u.uid);
        info.addProperty("nickname", u.nickname);
        info.addProperty("face_url", u.face_url);
        info.addProperty("big_face_url", u.face_url);
        info.addProperty("sex", u.sex);
        info.addProperty("location_prov", u.location_prov);
        info.addProperty("location_city", u.location_city);
        info.addProperty("is_vip", u.is_vip);
        info.addProperty("is_videoauth", u.is_videoauth);
        r.add("myinfo", info);

        int notices = TabsApi.unreadNotices(u.uid);
        r.addProperty("notification_unread", notices);
        // open_type: 1 new install, 2 new version, both while the dining page is unvisited.
        int openType = ex.intParam("open_type", 0);
        r.add("menu", menu(b.store.list("start_menu"), openType, notices));
        r.add("tool_bar", menu(b.store.list("start_tool_bar"), openType, notices));
        r.add("event_group", b.store.list("start_event_group"));
        r.add("event_order_group", b.store.list("start_event_order_group"));

        JsonObject config = new JsonObject();
        config.add("socket", ChatApi.socketConfig(b.store, ex));
        JsonObject upload = b.store.list("start_upload").size() > 0
                ? b.store.list("start_upload").get(0).getAsJsonObject().deepCopy() : new JsonObject();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        upload.addProperty("uid", u.uid);
        upload.addProperty("time", time);
        upload.addProperty("key", uploadKey(u.uid, time));
        config.add("upload", upload);
        r.add("config", config);

        // The chat area's counters: msg_unread, fans_new, friend_new, visit_new.
        for (java.util.Map.Entry<String, JsonElement> c : ChatApi.counters(b.store, u.uid).entrySet()) {
            r.add(c.getKey(), c.getValue());
        }
        return r;
    }

    /** Copies of the seeded items; dining shows its new-dot on open_type 1/2, notices on unread ones. */
    private static JsonArray menu(JsonArray seeded, int openType, int notices) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seeded) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String id = item.get("id").getAsString();
            int dot = 0;
            if (id.equals("food")) {
                dot = openType != 0 ? 1 : 0;
            } else if (id.equals("notice")) {
                dot = notices > 0 ? 1 : 0;
            }
            item.addProperty("show_new_ico", dot);
            out.add(item);
        }
        return out;
    }

    /** The key that goes with uid and time in upload requests: lets upload endpoints check them. */
    static String uploadKey(String uid, String time) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest((uid + "|" + time + "|" + UPLOAD_SECRET).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) {
                s.append(String.format("%02x", x & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ same city

    /** Distance within which another user counts as in the same city. */
    private static final double SAME_CITY_METRES = 50000;

    /**
     * /sync/lbs/: long_lat "lng,lat" of the signed-in user. same_city_new is 1 when someone is now
     * in the same city who was not at the user's previous sync.
     */
    private static JsonObject syncLbs(Backend b, Exchange ex) {
        Store.User u = ex.user();
        if (u == null) {
            return fail("请先登录");
        }
        String[] p = ex.param("long_lat") == null ? new String[0] : ex.param("long_lat").split(",");
        double lng;
        double lat;
        try {
            lng = Double.parseDouble(p[0].trim());
            lat = Double.parseDouble(p[1].trim());
        } catch (RuntimeException e) {
            return fail("位置无效");
        }
        synchronized (u) {
            u.lat = lat;
            u.lng = lng;
        }
        JsonObject r = ok();
        r.addProperty("same_city_new", sameCityNew(b, u, lat, lng));
        return r;
    }

    /** 1 when a user near (lat, lng) was not near at the user's previous sync, which this one replaces. */
    private static int sameCityNew(Backend b, Store.User u, double lat, double lng) {
        Set<String> near = new HashSet<String>();
        for (Store.User o : new ArrayList<Store.User>(b.store.users)) {
            if (!o.uid.equals(u.uid) && Store.distance(lat, lng, o.lat, o.lng) <= SAME_CITY_METRES) {
                near.add(o.uid);
            }
        }
        JsonArray syncs = b.store.list("lbs_syncs");
        synchronized (syncs) {
            JsonObject mine = null;
            for (JsonElement e : syncs) {
                if (u.uid.equals(e.getAsJsonObject().get("uid").getAsString())) {
                    mine = e.getAsJsonObject();
                }
            }
            Set<String> seen = new HashSet<String>();
            if (mine != null) {
                for (JsonElement e : mine.getAsJsonArray("near")) {
                    seen.add(e.getAsString());
                }
            }
            boolean news = !seen.containsAll(near);
            if (mine == null) {
                mine = new JsonObject();
                mine.addProperty("uid", u.uid);
                syncs.add(mine);
            }
            JsonArray list = new JsonArray();
            for (String s : near) {
                list.add(s);
            }
            mine.add("near", list);
            return news ? 1 : 0;
        }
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

    /** The server-driven callback a reply carries (BaseEntity.callback): HttpFunctionHelper's funcName run on funcData. */
    static JsonObject callback(JsonObject r, String funcName, JsonObject funcData) {
        JsonObject cb = new JsonObject();
        cb.addProperty("funcName", funcName);
        cb.add("funcData", funcData);
        r.add("callback", cb);
        return r;
    }

    /** A refusal whose callback shows its message, for screens that ignore ok 0. */
    static JsonObject refused(String msg) {
        JsonObject tips = new JsonObject();
        tips.addProperty("msg", msg);
        return callback(fail(msg), "showTips", tips);
    }
}
