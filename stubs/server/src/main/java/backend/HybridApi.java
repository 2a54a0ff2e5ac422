package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The older web client's site (JJDDClient, its bridges and panels, its push service). Its pages and
 * endpoints live under /jjdd (the client's HOST_URL is http://mapi.app.example/jjdd, or the same
 * path on a test host); the voice upload (/up_voice.php), the voice files (/jjdd_voice/) and the
 * crash report (/other/log) sit on the hosts the client names for them.
 * <p>
 * Pages are built from the templates under hybrid/pages and the asker's state; the JS/CSS and image
 * packages from the files under hybrid/jscss and hybrid/img, with the version files the client
 * checks (g/gv.jjdd, i/iv.jjdd) written from the current versions, which every page announces in
 * its Content-Description header. The push service polls /jjdd/msg/api_push and keeps a socket to
 * the push port (hybrid_push in seed-hybrid.json): 2-byte big-endian length, then UTF-8 text.
 * <p>
 * Requests are logged in the store's hybrid_log (path, uid, ua, p.&lt;param&gt;; socket texts as
 * path "socket"). State (in memory): chat messages, grading scores and favourites, photo comments, push tokens, red beans,
 * queued socket notices, control orders for the push service, crash logs, page visits.
 */
final class HybridApi {

    static final String ROOT = "/jjdd";
    /** The reply header that announces the package versions: "[jsCssVersion x imgVersion]". */
    static final String VERSION_HEADER = "Content-Description";
    /** Chat messages per page of /msg/api_get_chat. */
    static final int CHAT_PAGE = 10;
    /** Users per page of /nearby/lbs. */
    static final int NEARBY_PAGE = 10;
    /** Faces per reply of /score/api_get_queue. */
    static final int QUEUE_SIZE = 8;
    /** Favourites one user may keep. */
    static final int MAX_FAVS = 50;
    /** A user active this recently shows as "online" in the nearby list. */
    static final long ONLINE_SECONDS = 30 * 60;
    static final String VOICE_HOST = "http://up.service.example";

    private final Backend b;
    private final Object lock = new Object();
    private long nextId = 1000;

    /** uid to the push token its pages handed out (the HTTP poll and the socket login check it). */
    private final Map<String, String> pushTokens = new HashMap<String, String>();
    /** Chat messages, oldest first: id, send, to, type, cont, seconds_num, time, status (1 new, 2 read). */
    private final List<JsonObject> chats = new ArrayList<JsonObject>();
    /** rater uid to (target uid to score). */
    private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();
    /** rater uid to the uids already handed out in its grading queue. */
    private final Map<String, Set<String>> handedOut = new HashMap<String, Set<String>>();
    /** uid to the uids it keeps as favourites. */
    private final Map<String, Set<String>> favs = new HashMap<String, Set<String>>();
    /** uid to socket texts kept until it asks for them (GET_OFFLINE_MSG). */
    private final Map<String, List<String>> offline = new HashMap<String, List<String>>();
    /** uid to its open push socket. */
    private final Map<String, Socket> sockets = new HashMap<String, Socket>();
    /** uid to the time (epoch seconds) it was last seen. */
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();
    /** uid to its red beans (hybrid_beans in seed-hybrid.json; the others have none). */
    private final Map<String, Integer> beans = new HashMap<String, Integer>();

    private HybridApi(Backend b) {
        this.b = b;
    }

    static void register(final Backend b) {
        b.store.add(Backend.seed("seed-hybrid.json"));
        HybridApi api = new HybridApi(b);
        for (JsonElement e : b.store.list("hybrid_beans")) {
            api.beans.put(str(e.getAsJsonObject(), "uid"), e.getAsJsonObject().get("beans").getAsInt());
        }
        api.routes();
        api.startSocket();
    }

    private void routes() {
        route(ROOT, this::page);
        route(ROOT + "/", this::page);
        route(ROOT + "/v2/", ex -> {
            for (JsonElement e : b.store.list("hybrid_packages")) {
                if (ex.path().equals(ROOT + "/v2/jjdd_android_" + str(e.getAsJsonObject(), "name") + ".zip")) {
                    ex.contentType("application/zip");
                    return zip(e.getAsJsonObject());
                }
            }
            return null;
        });
        route(ROOT + "/user/login", this::login);
        route(ROOT + "/msg/api_push", this::push);
        route(ROOT + "/msg/api_get_chat", this::chatPage);
        route(ROOT + "/msg/api_chat", this::chatSend);
        route(ROOT + "/msg/minus", this::chatRead);
        route(ROOT + "/msg/api_set_voice_read", this::voiceRead);
        route(ROOT + "/msg/send/", this::photoComment);
        route("/up_voice.php", this::voiceUpload);
        route("/jjdd_voice/", this::voiceFile);
        route(ROOT + "/api/android_lbs_config", ex -> b.store.list("hybrid_lbs_config").get(0));
        route(ROOT + "/api/loc", this::networkLocation);
        route(ROOT + "/api/set_location", this::setLocation);
        route(ROOT + "/nearby/lbs", this::nearby);
        route(ROOT + "/score/api_get_queue", this::gradeQueue);
        route(ROOT + "/score/api_user_ping", this::grade);
        route(ROOT + "/fav/add", this::favourite);
        route(ROOT + "/photo/api_get_photo", this::photos);
        route(ROOT + "/photo/u_p", this::photoCaption);
        route(ROOT + "/photo/img/", this::photoImage);
        route(ROOT + "/home/perfect", this::askForPhotos);
        route(ROOT + "/video/upload", this::videoUpload);
        route(ROOT + "/logo/", this::logo);
        route("/other/log", this::crashLog);
        route("/tsina/callback", this::oauthCallback);
        route("/tqq/callback", this::oauthCallback);
    }

    /** Routes with the state locked and each request logged. */
    private void route(String path, final Backend.Handler h) {
        b.route(path, ex -> {
            synchronized (lock) {
                Store.User u = ex.user();
                JsonObject entry = new JsonObject();
                entry.addProperty("path", ex.path());
                entry.addProperty("uid", u == null ? "" : u.uid);
                String ua = ex.ex.getRequestHeaders().getFirst("User-Agent");
                entry.addProperty("ua", ua == null ? "" : ua);
                for (Map.Entry<String, String> p : ex.params.entrySet()) {
                    entry.addProperty("p." + p.getKey(), p.getValue());
                }
                b.store.list("hybrid_log").add(entry);
                if (u != null) {
                    lastSeen.put(u.uid, now());
                }
                return h.handle(ex);
            }
        });
    }

    // ------------------------------------------------------------------ pages

    /**
     * A body page: the start page (the user's home, or the login form without a session), a
     * user's profile (/jjdd/&lt;uid&gt;), the messages (/jjdd/msg/) or the nearby page
     * (/jjdd/nearby/). Each reply announces the package versions.
     */
    private Object page(Exchange ex) throws IOException {
        String path = ex.path().substring(ROOT.length());
        Store.User me = ex.user();
        String html;
        if (path.isEmpty() || path.equals("/")) {
            html = me == null ? template("login", new JsonObject()) : template("home", home(me, ex));
        } else if (me == null) {
            html = template("login", new JsonObject());
        } else if (path.matches("/\\d+/?")) {
            Store.User u = b.store.user(path.replaceAll("\\D", ""));
            if (u == null) {
                return null;
            }
            JsonObject v = userValues(u);
            v.addProperty("chat", chatInit(me, u).toString());
            html = template("profile", v);
        } else if (path.startsWith("/msg")) {
            html = template("list", conversations(me));
        } else if (path.startsWith("/nearby")) {
            JsonObject v = new JsonObject();
            v.addProperty("title", "附近");
            v.addProperty("items", "");
            v.addProperty("filters", b.store.list("hybrid_nearby_filters").toString());
            html = template("nearby", v);
        } else if (path.startsWith("/pay/update_member")) {
            html = template("list", upgrade(me, "1".equals(ex.param("confirm"))));
        } else if (path.startsWith("/other/invite")) {
            JsonObject v = new JsonObject();
            v.addProperty("title", "邀请好友");
            v.addProperty("items:raw", "<p>推荐" + html(str(membersOnlyFilter(), "invite_num")) + "好友正式加入即为正式会员</p><p>你的邀请链接：http://mapi.app.example"
                    + ROOT + "/?invite=" + me.uid + "</p>");
            html = template("list", v);
        } else {
            return null;
        }
        int[] ver = versions();
        ex.ex.getResponseHeaders().set(VERSION_HEADER, "[" + ver[0] + "x" + ver[1] + "]");
        ex.contentType("text/html; charset=utf-8");
        return html;
    }

    /**
     * The member upgrade page (the member dialog's first way): the user's red beans and what the
     * members-only filter costs (its card_num); confirmed, the beans are spent and the user becomes
     * a member, which the next home page's token tells the client.
     */
    private JsonObject upgrade(Store.User me, boolean confirm) {
        int cost = Integer.parseInt(str(membersOnlyFilter(), "card_num").replaceAll("\\D", ""));
        String text;
        synchronized (lock) {
            int have = beans.containsKey(me.uid) ? beans.get(me.uid) : 0;
            if (me.is_vip == 1) {
                text = "<p>你已是正式会员</p>";
            } else if (have < cost) {
                text = "<p>你有" + have + "颗红豆，升级需要" + cost + "颗，红豆不足</p>";
            } else if (confirm) {
                beans.put(me.uid, have - cost);
                me.is_vip = 1;
                text = "<p>已升级为正式会员，剩余" + (have - cost) + "颗红豆</p>";
            } else {
                text = "<p>你有" + have + "颗红豆</p><a href=\"javascript:view.loadUrl('bodyView', '/pay/update_member?confirm=1')\">用"
                        + cost + "颗红豆升级为正式会员</a>";
            }
        }
        JsonObject v = new JsonObject();
        v.addProperty("title", "升级正式会员");
        v.addProperty("items:raw", text);
        return v;
    }

    /** The nearby filter only members may use (its card_num and invite_num are the member dialog's). */
    private JsonObject membersOnlyFilter() {
        for (JsonElement e : b.store.list("hybrid_nearby_filters")) {
            if (e.getAsJsonObject().get("is_member").getAsInt() == 1) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no members-only filter");
    }

    /** The home page's values: the user, the token for the bridges and the push settings. */
    private JsonObject home(Store.User me, Exchange ex) {
        JsonObject v = userValues(me);
        v.addProperty("cookie", Store.SESSION_COOKIE + "=" + ex.cookie(Store.SESSION_COOKIE));
        v.addProperty("push_lbs_version", str(b.store.list("hybrid_lbs_config").get(0).getAsJsonObject(), "version"));
        v.addProperty("unread", unread(me.uid));
        v.addProperty("token", token(me).toString());
        JsonObject push = b.store.list("hybrid_push").get(0).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : push.entrySet()) {
            v.add("push_" + e.getKey(), e.getValue());
        }
        v.addProperty("push_token", pushToken(me.uid));
        v.addProperty("push_login", "LOGIN:" + me.uid + ":" + pushToken(me.uid));
        JsonObject video = new JsonObject();
        video.addProperty("duration", 2000);
        video.addProperty("frameRate", 15);
        video.addProperty("width", 320);
        video.addProperty("height", 240);
        video.addProperty("videoUrl", "http://mapi.app.example" + ROOT + "/video/upload?uid=" + me.uid + "&token=" + videoToken(me.uid));
        video.addProperty("exp", "$gJjdd.videoAuthDone");
        v.addProperty("video", video.toString());
        return v;
    }

    /** The list of the user's conversations, the newest first, with their new messages. */
    private JsonObject conversations(Store.User me) {
        LinkedHashMap<String, int[]> by = new LinkedHashMap<String, int[]>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            JsonObject m = chats.get(i);
            String other = str(m, "send").equals(me.uid) ? str(m, "to") : str(m, "to").equals(me.uid) ? str(m, "send") : null;
            if (other == null) {
                continue;
            }
            int[] n = by.get(other);
            if (n == null) {
                n = new int[1];
                by.put(other, n);
            }
            if (str(m, "to").equals(me.uid) && m.get("status").getAsInt() == 1) {
                n[0]++;
            }
        }
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, int[]> e : by.entrySet()) {
            Store.User u = b.store.user(e.getKey());
            items.append("<div class=\"user\">").append(html(u == null ? e.getKey() : u.nickname))
                    .append(e.getValue()[0] > 0 ? " (" + e.getValue()[0] + ")" : "").append("</div>");
        }
        JsonObject v = new JsonObject();
        v.addProperty("title", "消息");
        v.addProperty("items:raw", items.length() == 0 ? "<p>暂时没有消息</p>" : items.toString());
        return v;
    }

    /** What the page hands to client.configHttpToken: who is logged in and how lists show. */
    private JsonObject token(Store.User me) {
        JsonObject t = new JsonObject();
        t.addProperty("uid", me.uid);
        t.addProperty("sex", me.sex);
        t.addProperty("vip", me.is_vip);
        t.addProperty("vip_page", 2);
        t.addProperty("isShowVideoauth", 1);
        t.addProperty("isShowSexIcon", 1);
        t.addProperty("sort_type", 2);
        return t;
    }

    private static JsonObject userValues(Store.User u) {
        JsonObject v = new JsonObject();
        v.addProperty("uid", u.uid);
        v.addProperty("nickname", u.nickname);
        v.addProperty("sex", u.sex);
        v.addProperty("age", u.age);
        v.addProperty("face_url", u.face_url);
        v.addProperty("location_prov", u.location_prov);
        v.addProperty("location_city", u.location_city);
        v.addProperty("intro", u.intro);
        return v;
    }

    /** What the profile's chat link hands to view.showChatPage (read by MsgChatView.showChatView). */
    private JsonObject chatInit(Store.User me, Store.User u) {
        String time = String.valueOf(now());
        boolean linked = linked(me.uid, u.uid);
        JsonObject o = new JsonObject();
        o.addProperty("uid", me.uid);
        o.addProperty("fid", u.uid);
        o.addProperty("time", time);
        o.addProperty("key", md5(me.uid + ":" + u.uid + ":" + time));
        o.addProperty("pay_card", 0);
        o.addProperty("is_linked", linked);
        o.addProperty("show_type", "chat");
        o.addProperty("token", chatToken(me.uid, u.uid));
        o.addProperty("friendName", u.nickname);
        o.addProperty("face", u.face_url);
        o.addProperty("my_face", me.face_url);
        o.addProperty("is_hot", 0);
        o.addProperty("link_pay_txt", "");
        o.addProperty("chat_tip1", u.nickname + "在" + u.location_city);
        o.addProperty("chat_tip2", u.intro);
        o.addProperty("chat_tip3", "为什么要完善资料？");
        o.addProperty("chat_tip4", "资料完整的人更容易得到回复。");
        o.addProperty("profile_completed", me.intro == null || me.intro.isEmpty() ? 0.4 : 0.8);
        o.addProperty("sex", me.sex);
        return o;
    }

    /** The template hybrid/pages/&lt;name&gt;.html: {{key}} HTML-escaped, {{js:key}} as a JS string, {{key:raw}} as is. */
    static String template(String name, JsonObject values) throws IOException {
        String t = new String(resource("pages/" + name + ".html"), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            String v = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            if (e.getKey().endsWith(":raw")) {
                t = t.replace("{{" + e.getKey() + "}}", v);
                t = t.replace("{{" + e.getKey().substring(0, e.getKey().length() - 4) + "}}", v);
            } else {
                t = t.replace("{{js:" + e.getKey() + "}}", js(v));
                t = t.replace("{{" + e.getKey() + "}}", html(v));
            }
        }
        return t;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("</", "<\\/");
    }

    static byte[] resource(String name) throws IOException {
        InputStream in = HybridApi.class.getResourceAsStream("hybrid/" + name);
        if (in == null) {
            throw new IOException("no resource hybrid/" + name);
        }
        try {
            return Exchange.readAll(in);
        } finally {
            in.close();
        }
    }

    // ------------------------------------------------------------------ packages

    /** {jsCssVersion, imgVersion}: the versions the pages announce and the packages carry. */
    int[] versions() {
        int[] v = new int[2];
        for (JsonElement e : b.store.list("hybrid_packages")) {
            JsonObject p = e.getAsJsonObject();
            v[str(p, "name").equals("js_css") ? 0 : 1] = p.get("version").getAsInt();
        }
        return v;
    }

    /** The package's files (from its folder) plus its version file, zipped now. */
    static byte[] zip(JsonObject p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        String folder = str(p, "folder");
        for (JsonElement f : p.getAsJsonArray("files")) {
            zip.putNextEntry(new ZipEntry(f.getAsString()));
            zip.write(resource(folder + "/" + f.getAsString()));
            zip.closeEntry();
        }
        // A mirror that has not caught up yet (mirror_version) still serves the older package.
        int version = p.has("mirror_version") ? p.get("mirror_version").getAsInt() : p.get("version").getAsInt();
        zip.putNextEntry(new ZipEntry(str(p, "version_file")));
        zip.write(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ login

    /** The login form's ajax call: account and password; opens a session (cookie sid). */
    private Object login(Exchange ex) {
        Store.User u = b.store.login(ex.param("account"), ex.param("password"));
        JsonObject r = new JsonObject();
        if (u == null) {
            r.addProperty("ok", 0);
            r.addProperty("msg", "账号或密码不对");
            return r;
        }
        ex.setCookie(Store.SESSION_COOKIE, b.store.openSession(u));
        r.addProperty("ok", 1);
        r.add("token", token(u));
        return r;
    }

    // ------------------------------------------------------------------ push

    private String pushToken(String uid) {
        String t = pushTokens.get(uid);
        if (t == null) {
            t = UUID.randomUUID().toString().replace("-", "");
            pushTokens.put(uid, t);
        }
        return t;
    }

    /**
     * The push service's poll (uid, sex, token): one entry per count the user has, type 11 new chat
     * messages and 20 the newest notice, then the control orders waiting for this user (types 31
     * close the socket, 32 stop polling, 33 stop the service, 34 poll interval in seconds, 35
     * heartbeat delay, 36 push sound on or off), which are handed out once. A wrong token gets
     * an empty list.
     */
    private Object push(Exchange ex) {
        String uid = ex.param("uid");
        JsonArray r = new JsonArray();
        String token = uid == null ? null : pushTokens.get(uid);
        if (token == null || !token.equals(ex.param("token"))) {
            return r;
        }
        int unread = unread(uid);
        JsonObject chat = new JsonObject();
        chat.addProperty("uid", uid);
        chat.addProperty("type", 11);
        chat.addProperty("value", unread);
        chat.addProperty("title", "新消息");
        chat.addProperty("pre_text", "您有");
        chat.addProperty("post_text", "条新消息");
        chat.addProperty("url", "/msg/");
        r.add(chat);
        JsonArray notices = b.store.list("hybrid_notices");
        int n = 0;
        JsonObject last = null;
        for (JsonElement e : notices) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                n++;
                last = e.getAsJsonObject();
            }
        }
        if (last != null) {
            JsonObject notice = new JsonObject();
            notice.addProperty("uid", uid);
            notice.addProperty("type", 20);
            notice.addProperty("value", n);
            notice.addProperty("title", "通知");
            notice.addProperty("pre_text", str(last, "text"));
            notice.addProperty("post_text", "");
            notice.addProperty("url", str(last, "url"));
            r.add(notice);
        }
        JsonArray orders = b.store.list("hybrid_push_orders");
        for (int i = 0; i < orders.size(); i++) {
            JsonObject o = orders.get(i).getAsJsonObject();
            if (str(o, "uid").equals(uid)) {
                r.add(o);
                orders.remove(i--);
            }
        }
        return r;
    }

    /** Starts the push socket (hybrid_push: port) on the backend's address. */
    private void startSocket() {
        JsonObject cfg = b.store.list("hybrid_push").get(0).getAsJsonObject();
        final ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(System.getProperty("backend.host", "127.0.0.1"), cfg.get("port").getAsInt()));
        } catch (BindException alreadyOpen) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    Thread c = new Thread(() -> serveSocket(s), "hybrid-push-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "hybrid-push");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One push connection: LOGIN:&lt;uid&gt;:&lt;push token&gt; is answered LOGIN_OK (or KICKOUT),
     * HEART with HEART, GET_OFFLINE_MSG with the texts kept for the user; while it is open the
     * user's new notices come straight down it.
     */
    private void serveSocket(Socket s) {
        String uid = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int len = in.readUnsignedShort();
                byte[] body = new byte[len];
                in.readFully(body);
                String msg = new String(body, StandardCharsets.UTF_8);
                synchronized (lock) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("path", "socket");
                    entry.addProperty("uid", uid == null ? "" : uid);
                    entry.addProperty("msg", msg);
                    b.store.list("hybrid_log").add(entry);
                    if (msg.startsWith("LOGIN:")) {
                        String[] p = msg.split(":");
                        if (p.length == 3 && p[2].equals(pushTokens.get(p[1]))) {
                            uid = p[1];
                            sockets.put(uid, s);
                            lastSeen.put(uid, now());
                            send(s, "LOGIN_OK");
                        } else {
                            send(s, "KICKOUT");
                        }
                    } else if (msg.equals("HEART")) {
                        send(s, "HEART");
                    } else if (msg.equals("GET_OFFLINE_MSG") && uid != null) {
                        List<String> kept = offline.remove(uid);
                        if (kept != null) {
                            for (String k : kept) {
                                send(s, k);
                            }
                        }
                    }
                }
            }
        } catch (IOException closed) {
            synchronized (lock) {
                if (uid != null && sockets.get(uid) == s) {
                    sockets.remove(uid);
                }
            }
        }
    }

    private static void send(Socket s, String msg) throws IOException {
        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(new byte[] { (byte) (body.length >> 8), (byte) body.length });
        out.write(body);
        out.flush();
    }

    /** Sends a notice to the user's open push socket, or keeps it for GET_OFFLINE_MSG. */
    private void notifyUser(String uid, String msg) {
        Socket s = sockets.get(uid);
        if (s != null) {
            try {
                send(s, msg);
                return;
            } catch (IOException e) {
                sockets.remove(uid);
            }
        }
        List<String> kept = offline.get(uid);
        if (kept == null) {
            kept = new ArrayList<String>();
            offline.put(uid, kept);
        }
        kept.add(msg);
    }

    // ------------------------------------------------------------------ chat

    private String chatToken(String uid, String fid) {
        return md5("chat:" + uid + ":" + fid + ":" + pushToken(uid));
    }

    private boolean linked(String a, String c) {
        boolean ab = false;
        boolean ba = false;
        for (JsonObject m : chats) {
            ab |= str(m, "send").equals(a) && str(m, "to").equals(c);
            ba |= str(m, "send").equals(c) && str(m, "to").equals(a);
        }
        return ab && ba;
    }

    private int unread(String uid) {
        int n = 0;
        for (JsonObject m : chats) {
            if (str(m, "to").equals(uid) && m.get("status").getAsInt() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * The conversation with fid (token from the chat page): the CHAT_PAGE messages before
     * last_msg_id (0: the newest), oldest first.
     */
    private Object chatPage(Exchange ex) {
        Store.User me = ex.user();
        String fid = ex.param("fid");
        JsonObject r = new JsonObject();
        if (me == null || fid == null || !chatToken(me.uid, fid).equals(ex.param("token"))) {
            r.addProperty("status", 1);
            r.add("data", new JsonArray());
            return r;
        }
        long before = Long.parseLong(ex.param("last_msg_id") == null || ex.param("last_msg_id").isEmpty() ? "0" : ex.param("last_msg_id"));
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject m : chats) {
            boolean between = (str(m, "send").equals(me.uid) && str(m, "to").equals(fid))
                    || (str(m, "send").equals(fid) && str(m, "to").equals(me.uid));
            if (between && (before == 0 || m.get("id").getAsLong() < before)) {
                mine.add(m);
            }
        }
        JsonArray data = new JsonArray();
        for (JsonObject m : mine.subList(Math.max(0, mine.size() - CHAT_PAGE), mine.size())) {
            data.add(m);
        }
        r.addProperty("status", 0);
        r.add("data", data);
        return r;
    }

    private JsonObject addChat(String from, String to, int type, String cont, int seconds) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(++nextId));
        m.addProperty("send", from);
        m.addProperty("to", to);
        m.addProperty("type", type);
        m.addProperty("cont", cont);
        m.addProperty("seconds_num", seconds);
        m.addProperty("time", String.valueOf(now()));
        m.addProperty("status", 1);
        chats.add(m);
        JsonObject note = new JsonObject();
        note.addProperty("fid", from);
        note.addProperty("type", type);
        note.addProperty("cont", cont);
        note.addProperty("time", str(m, "time"));
        note.addProperty("msg_id", str(m, "id"));
        note.addProperty("seconds_num", seconds);
        notifyUser(to, "NOTIFY:11," + note);
        return m;
    }

    private static JsonObject sent(JsonObject m) {
        JsonObject r = new JsonObject();
        r.addProperty("status", 0);
        r.addProperty("msg_id", str(m, "id"));
        r.addProperty("time", str(m, "time"));
        r.addProperty("callback", false);
        r.addProperty("callback_function", "");
        r.addProperty("callback_args", "");
        return r;
    }

    /** A text message (fid, msg) from the session's user. */
    private Object chatSend(Exchange ex) {
        Store.User me = ex.user();
        String fid = ex.param("fid");
        String msg = ex.param("msg");
        if (me == null || fid == null || b.store.user(fid) == null || msg == null || msg.trim().isEmpty()) {
            JsonObject r = new JsonObject();
            r.addProperty("status", 1);
            r.addProperty("msg", "发送失败");
            return r;
        }
        return sent(addChat(me.uid, fid, 0, msg, 0));
    }

    /** The messages from friend to the session's user are read (not voice, which is read when played). */
    private Object chatRead(Exchange ex) {
        Store.User me = ex.user();
        int n = 0;
        for (JsonObject m : chats) {
            if (me != null && str(m, "send").equals(ex.param("friend")) && str(m, "to").equals(me.uid)
                    && m.get("type").getAsInt() != 17 && m.get("status").getAsInt() == 1) {
                m.addProperty("status", 2);
                n++;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", me == null ? 1 : 0);
        r.addProperty("count", n);
        return r;
    }

    /** A voice message (msg_id) to the session's user was played. */
    private Object voiceRead(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = new JsonObject();
        for (JsonObject m : chats) {
            if (me != null && str(m, "id").equals(ex.param("msg_id")) && str(m, "to").equals(me.uid)) {
                m.addProperty("status", 2);
                r.addProperty("status", 0);
                r.addProperty("msg", "");
                return r;
            }
        }
        r.addProperty("status", 1);
        r.addProperty("msg", "没有这条语音");
        return r;
    }

    /**
     * The voice upload (multipart: file, uid, to_uid, time, key from the chat page, seconds_num):
     * the key must be the page's; the file is kept and served from /jjdd_voice/. "3" when the
     * upload is refused.
     */
    private Object voiceUpload(Exchange ex) {
        String uid = ex.param("uid");
        String to = ex.param("to_uid");
        byte[] file = ex.files.get("file");
        if (uid == null || to == null || file == null || file.length == 0
                || !md5(uid + ":" + to + ":" + ex.param("time")).equals(ex.param("key"))) {
            return "3";
        }
        String name = (nextId + 1) + "_" + ex.fileNames.get("file");
        b.store.list("hybrid_voices").add(voiceEntry(name, file));
        JsonObject r = sent(addChat(uid, to, 17, VOICE_HOST + "/jjdd_voice/" + name, ex.intParam("seconds_num", 0)));
        r.addProperty("voice_url", VOICE_HOST + "/jjdd_voice/" + name);
        return r;
    }

    private static JsonObject voiceEntry(String name, byte[] data) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("data", java.util.Base64.getEncoder().encodeToString(data));
        return o;
    }

    private Object voiceFile(Exchange ex) {
        String name = ex.path().substring("/jjdd_voice/".length());
        for (JsonElement e : b.store.list("hybrid_voices")) {
            if (str(e.getAsJsonObject(), "name").equals(name)) {
                ex.contentType("audio/ogg");
                return java.util.Base64.getDecoder().decode(str(e.getAsJsonObject(), "data"));
            }
        }
        return null;
    }

    /** A comment on someone's photo (receiver_uid, related = photo id, content), sent as a chat message of type 5. */
    private Object photoComment(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = new JsonObject();
        JsonObject photo = photo(ex.param("related"));
        if (me == null || photo == null || !str(photo, "uid").equals(ex.param("receiver_uid"))) {
            r.addProperty("stat", 1);
            r.addProperty("error", "评论失败");
            return r;
        }
        String text = ex.param("content");
        if ("1".equals(ex.param("quick_comment"))) {
            JsonArray quick = b.store.list("hybrid_quick_comments");
            int i = Integer.parseInt(text) - 1;
            text = i >= 0 && i < quick.size() ? quick.get(i).getAsString() : text;
        }
        JsonObject cont = new JsonObject();
        cont.addProperty("mTitle", str(photo, "content"));
        cont.addProperty("mUrl", imgUrl(photo));
        cont.addProperty("mLink", "/" + str(photo, "uid"));
        cont.addProperty("mComment", text);
        JsonObject m = addChat(me.uid, str(photo, "uid"), 5, cont.toString(), 0);
        r.addProperty("stat", 0);
        r.addProperty("error", "评论成功");
        r.addProperty("msg_id", str(m, "id"));
        return r;
    }

    // ------------------------------------------------------------------ location

    /**
     * The network location service (wifi_towers[].mac_address or cell_towers[].cell_id, as JSON in
     * the body): the seeded place of that tower.
     */
    private Object networkLocation(Exchange ex) {
        String body = ex.params.keySet().isEmpty() ? "" : ex.params.keySet().iterator().next();
        JsonObject q;
        try {
            q = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        for (JsonElement e : b.store.list("hybrid_towers")) {
            JsonObject t = e.getAsJsonObject();
            boolean hit = false;
            if (q.has("wifi_towers") && t.has("mac")) {
                for (JsonElement w : q.getAsJsonArray("wifi_towers")) {
                    hit |= str(t, "mac").equalsIgnoreCase(str(w.getAsJsonObject(), "mac_address"));
                }
            }
            if (q.has("cell_towers") && t.has("cell_id")) {
                for (JsonElement c : q.getAsJsonArray("cell_towers")) {
                    hit |= t.get("cell_id").getAsInt() == c.getAsJsonObject().get("cell_id").getAsInt();
                }
            }
            if (hit) {
                JsonObject loc = new JsonObject();
                loc.addProperty("latitude", t.get("lat").getAsDouble());
                loc.addProperty("longitude", t.get("lng").getAsDouble());
                loc.addProperty("accuracy", t.get("accuracy").getAsDouble());
                JsonObject r = new JsonObject();
                r.add("location", loc);
                return r;
            }
        }
        return new JsonObject();
    }

    /** The session's user is at lat, lng now (hybrid_locations: where the site's lists place it). */
    private Object setLocation(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = new JsonObject();
        try {
            double lat = Double.parseDouble(ex.param("lat"));
            double lng = Double.parseDouble(ex.param("lng"));
            if (me != null) {
                JsonObject at = new JsonObject();
                at.addProperty("uid", me.uid);
                at.addProperty("lat", lat);
                at.addProperty("lng", lng);
                at.addProperty("time", now());
                b.store.list("hybrid_locations").add(at);
            }
        } catch (RuntimeException e) {
            me = null;
        }
        r.addProperty("ok", me == null ? 0 : 1);
        return r;
    }

    /** {lat, lng}: where the user last said it was, else its profile's place. */
    private double[] at(Store.User u) {
        JsonArray all = b.store.list("hybrid_locations");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject o = all.get(i).getAsJsonObject();
            if (str(o, "uid").equals(u.uid)) {
                return new double[] { o.get("lat").getAsDouble(), o.get("lng").getAsDouble() };
            }
        }
        return new double[] { u.lat, u.lng };
    }

    /**
     * The nearby list: page, prov (index in the client's list, 0 all), filter (1 video-checked
     * only), the page's filters (age=a-b, sex=n), sort_type=1 by last seen, otherwise by distance
     * from lat/lng (or the user's own place). "all" past the last page.
     */
    private Object nearby(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return "";
        }
        JsonArray provinces = b.store.list("hybrid_provinces");
        int prov = ex.intParam("prov", 0);
        final double lat = ex.param("lat") != null ? Double.parseDouble(ex.param("lat")) : at(me)[0];
        final double lng = ex.param("lng") != null ? Double.parseDouble(ex.param("lng")) : at(me)[1];
        List<Store.User> hits = new ArrayList<Store.User>();
        for (Store.User u : b.store.users) {
            if (u == me || (prov > 0 && prov < provinces.size() && !provinces.get(prov).getAsString().equals(u.location_prov))) {
                continue;
            }
            if (ex.intParam("filter", 0) == 1 && u.is_videoauth != 1) {
                continue;
            }
            if (ex.param("sex") != null && ex.intParam("sex", 0) != 0 && ex.intParam("sex", 0) != u.sex) {
                continue;
            }
            if (ex.param("age") != null && ex.param("age").matches("\\d+-\\d+")) {
                String[] a = ex.param("age").split("-");
                if (u.age < Integer.parseInt(a[0]) || u.age > Integer.parseInt(a[1])) {
                    continue;
                }
            }
            hits.add(u);
        }
        if ("1".equals(ex.param("sort_type"))) {
            hits.sort((x, y) -> Long.compare(seen(y.uid), seen(x.uid)));
        } else {
            hits.sort((x, y) -> Double.compare(Store.distance(lat, lng, at(x)[0], at(x)[1]), Store.distance(lat, lng, at(y)[0], at(y)[1])));
        }
        int page = Math.max(1, ex.intParam("page", 1));
        int from = (page - 1) * NEARBY_PAGE;
        if (from >= hits.size()) {
            return "all";
        }
        JsonArray r = new JsonArray();
        for (Store.User u : hits.subList(from, Math.min(hits.size(), from + NEARBY_PAGE))) {
            JsonObject extra = profile(u.uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("nickname", u.nickname);
            o.addProperty("vip", u.is_vip);
            o.addProperty("age", u.age);
            o.addProperty("sex", u.sex);
            o.addProperty("face", u.face_url);
            o.addProperty("photo_count", photosOf(u.uid).size());
            o.addProperty("makefriend_do_things", str(extra, "wanna"));
            o.addProperty("introduce", u.intro);
            o.addProperty("hot_code", Math.min(4, 1 + favsOf(u.uid)));
            o.addProperty("distance", distanceText(Store.distance(lat, lng, at(u)[0], at(u)[1])));
            long ago = now() - seen(u.uid);
            o.addProperty("login_time", ago < ONLINE_SECONDS ? "online" : (ago / 3600) + "小时前");
            o.addProperty("login_channel", str(extra, "channel"));
            r.add(o);
        }
        return r;
    }

    private long seen(String uid) {
        Long t = lastSeen.get(uid);
        if (t != null) {
            return t;
        }
        JsonObject p = profile(uid);
        return p.has("hours_ago") ? now() - p.get("hours_ago").getAsLong() * 3600 : 0;
    }

    private static String distanceText(double m) {
        return m < 1000 ? Math.round(m) + "米" : String.format("%.1f公里", m / 1000);
    }

    private JsonObject profile(String uid) {
        for (JsonElement e : b.store.list("hybrid_profiles")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private int favsOf(String uid) {
        int n = 0;
        for (Set<String> s : favs.values()) {
            n += s.contains(uid) ? 1 : 0;
        }
        return n;
    }

    // ------------------------------------------------------------------ grading

    /**
     * The next faces to grade (prov: a province name, 全国 or none for all): users not yet
     * graded by the session's user nor handed out to it before.
     */
    private Object gradeQueue(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = new JsonObject();
        if (me == null) {
            r.addProperty("stat", 1);
            r.add("data", new JsonArray());
            return r;
        }
        String prov = ex.param("prov");
        Set<String> out = handedOut.get(me.uid);
        if (out == null) {
            out = new HashSet<String>();
            handedOut.put(me.uid, out);
        }
        Map<String, Integer> mine = scores.get(me.uid);
        JsonArray data = new JsonArray();
        for (Store.User u : b.store.users) {
            if (data.size() >= QUEUE_SIZE) {
                break;
            }
            if (u == me || out.contains(u.uid) || (mine != null && mine.containsKey(u.uid))
                    || (prov != null && !prov.isEmpty() && !prov.equals("全国") && !prov.equals(u.location_prov))) {
                continue;
            }
            out.add(u.uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("face_url", u.face_url);
            o.addProperty("ping_face_url", u.face_url);
            o.addProperty("nickname", u.nickname);
            o.addProperty("age", u.age);
            o.addProperty("location_prov", u.location_prov);
            o.addProperty("is_fav", favs.containsKey(me.uid) && favs.get(me.uid).contains(u.uid));
            data.add(o);
        }
        r.addProperty("stat", 0);
        r.add("data", data);
        return r;
    }

    /**
     * A grade (uid, score 5-10, key = MD5(uid + grader's uid)). Only video-checked users may
     * grade (stat 2 otherwise); the reply carries the graded user's average.
     */
    private Object grade(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = new JsonObject();
        String uid = ex.param("uid");
        int score = ex.intParam("score", 0);
        if (me == null || uid == null || b.store.user(uid) == null || !md5(uid + me.uid).equals(ex.param("key"))) {
            r.addProperty("stat", 1);
            r.addProperty("msg", "评分失败");
            return r;
        }
        if (!videoChecked(me)) {
            r.addProperty("stat", 2);
            r.addProperty("msg", "通过视频认证后才能打分");
            return r;
        }
        if (score < 5 || score > 10) {
            r.addProperty("stat", 1);
            r.addProperty("msg", "分数不对");
            return r;
        }
        Map<String, Integer> mine = scores.get(me.uid);
        if (mine == null) {
            mine = new HashMap<String, Integer>();
            scores.put(me.uid, mine);
        }
        mine.put(uid, score);
        int sum = 0;
        int n = 0;
        for (Map<String, Integer> s : scores.values()) {
            if (s.containsKey(uid)) {
                sum += s.get(uid);
                n++;
            }
        }
        JsonObject last = new JsonObject();
        last.addProperty("uid", uid);
        last.addProperty("score", String.format("%.1f", (double) sum / n));
        r.addProperty("stat", 0);
        r.addProperty("msg", "");
        r.add("last_ping_user", last);
        return r;
    }

    /**
     * Keeps uid as a favourite of the session's user: 1 added, 2 already kept, -1 too many,
     * 0 failed (status=2, from the grading panel, adds quietly: 3 when added).
     */
    private Object favourite(Exchange ex) {
        Store.User me = ex.user();
        String uid = ex.param("uid");
        if (me == null || uid == null || b.store.user(uid) == null || uid.equals(me.uid)) {
            return "0";
        }
        Set<String> mine = favs.get(me.uid);
        if (mine == null) {
            mine = new HashSet<String>();
            favs.put(me.uid, mine);
        }
        if (mine.contains(uid)) {
            return "2";
        }
        if (mine.size() >= MAX_FAVS) {
            return "-1";
        }
        mine.add(uid);
        return "2".equals(ex.param("status")) ? "3" : "1";
    }

    private boolean videoChecked(Store.User u) {
        if (u.is_videoauth == 1) {
            return true;
        }
        for (JsonElement e : b.store.list("hybrid_videoauth")) {
            if (str(e.getAsJsonObject(), "uid").equals(u.uid)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ photos

    private List<JsonObject> photosOf(String uid) {
        List<JsonObject> r = new ArrayList<JsonObject>();
        for (JsonElement e : b.store.list("hybrid_photos")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                r.add(e.getAsJsonObject());
            }
        }
        return r;
    }

    private JsonObject photo(String id) {
        for (JsonElement e : b.store.list("hybrid_photos")) {
            if (str(e.getAsJsonObject(), "photo_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String imgUrl(JsonObject p) {
        return "http://mapi.app.example" + ROOT + "/photo/img/" + str(p, "photo_id") + ".png";
    }

    /**
     * A page of a user's album (uid, group: 0 all, page from 1, count): datas.group_list,
     * datas.userdata, datas.photo_list.
     */
    private Object photos(Exchange ex) {
        String uid = ex.param("uid");
        Store.User u = uid == null ? null : b.store.user(uid);
        if (u == null || ex.user() == null) {
            return "";
        }
        int group = ex.intParam("group", 0);
        int page = Math.max(1, ex.intParam("page", 1));
        int count = Math.max(1, ex.intParam("count", 10));
        List<JsonObject> all = photosOf(uid);
        JsonArray groups = new JsonArray();
        LinkedHashMap<Integer, JsonObject> byGroup = new LinkedHashMap<Integer, JsonObject>();
        for (JsonObject p : all) {
            int g = p.get("group_id").getAsInt();
            JsonObject o = byGroup.get(g);
            if (o == null) {
                o = new JsonObject();
                o.addProperty("group_id", g);
                o.addProperty("group_name", str(p, "group_name"));
                o.addProperty("isShowQuickCommint", !uid.equals(ex.user().uid));
                o.addProperty("photo_count", 0);
                byGroup.put(g, o);
                groups.add(o);
            }
            o.addProperty("photo_count", o.get("photo_count").getAsInt() + 1);
        }
        List<JsonObject> shown = new ArrayList<JsonObject>();
        for (JsonObject p : all) {
            if (group == 0 || p.get("group_id").getAsInt() == group) {
                shown.add(p);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : shown.subList(Math.min(shown.size(), (page - 1) * count), Math.min(shown.size(), page * count))) {
            JsonObject o = new JsonObject();
            o.addProperty("photo_id", p.get("photo_id").getAsInt());
            o.addProperty("uid", Integer.parseInt(uid));
            o.addProperty("img_path", imgUrl(p));
            o.addProperty("content", str(p, "content"));
            o.addProperty("width", p.get("width").getAsInt());
            o.addProperty("height", p.get("height").getAsInt());
            list.add(o);
        }
        JsonObject user = new JsonObject();
        user.addProperty("uid", Integer.parseInt(uid));
        user.addProperty("nickname", u.nickname);
        user.addProperty("sex", u.sex);
        user.addProperty("photo_count", shown.size());
        JsonObject datas = new JsonObject();
        datas.add("group_list", groups);
        datas.add("userdata", user);
        datas.add("photo_list", list);
        JsonObject r = new JsonObject();
        r.add("datas", datas);
        return r;
    }

    /** The owner gives one of its photos (id) a new caption (content). */
    private Object photoCaption(Exchange ex) {
        Store.User me = ex.user();
        JsonObject p = photo(ex.param("id"));
        JsonObject r = new JsonObject();
        if (me == null || p == null || !str(p, "uid").equals(me.uid) || ex.param("content") == null) {
            r.addProperty("stat", 1);
            r.addProperty("error", "修改失败");
            return r;
        }
        p.addProperty("content", ex.param("content"));
        r.addProperty("stat", 0);
        r.addProperty("error", "修改成功");
        return r;
    }

    /** The session's user asks uid (type 1) to show more photos; kept as a notice for uid. */
    private Object askForPhotos(Exchange ex) {
        Store.User me = ex.user();
        Store.User u = ex.param("uid") == null ? null : b.store.user(ex.param("uid"));
        JsonObject r = new JsonObject();
        if (me == null || u == null) {
            r.addProperty("stat", 1);
            r.addProperty("msg", "邀请失败");
            return r;
        }
        JsonObject n = new JsonObject();
        n.addProperty("uid", u.uid);
        n.addProperty("text", me.nickname + "邀请你上传更多照片");
        n.addProperty("url", "/" + me.uid);
        b.store.list("hybrid_notices").add(n);
        notifyUser(u.uid, "NOTIFY:20," + n.get("text").getAsString());
        r.addProperty("stat", 0);
        r.addProperty("msg", "已邀请");
        return r;
    }

    private Object photoImage(Exchange ex) {
        String id = ex.path().substring((ROOT + "/photo/img/").length()).replace(".png", "");
        JsonObject p = photo(id);
        if (p == null) {
            return null;
        }
        ex.contentType("image/png");
        return png(p.get("width").getAsInt(), p.get("height").getAsInt(), Integer.parseInt(str(p, "colour"), 16));
    }

    // ------------------------------------------------------------------ video, logo, crash

    /** The token the home page puts in its video check's upload address (the upload sends no cookie). */
    private String videoToken(String uid) {
        return md5("video:" + uid + ":" + pushToken(uid));
    }

    /**
     * The video check's upload (multipart: video, json = the page's request; the address carries
     * uid and token from the home page, or the session's cookie is used): the user counts as
     * video-checked on this site from now (hybrid_videoauth). The reply is handed to the page as is: 0 received, 1 refused.
     */
    private Object videoUpload(Exchange ex) {
        Store.User me = ex.user();
        String uid = ex.param("uid");
        if (me == null && uid != null && videoToken(uid).equals(ex.param("token"))) {
            me = b.store.user(uid);
        }
        byte[] video = ex.files.get("video");
        if (me == null || video == null || video.length == 0) {
            return "1";
        }
        JsonObject o = new JsonObject();
        o.addProperty("uid", me.uid);
        o.addProperty("bytes", video.length);
        o.addProperty("request", ex.param("json"));
        b.store.list("hybrid_videoauth").add(o);
        return "0";
    }

    /** The start-up logo, android_&lt;size&gt;.png, in the site's colour. */
    private Object logo(Exchange ex) {
        String name = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        int size = name.contains("xlarge") ? 128 : name.contains("large") ? 96 : name.contains("middle") ? 72 : 48;
        ex.contentType("image/png");
        return png(size, size, 0x4492ff);
    }

    /**
     * Where Sina or QQ sends the browser after the user allowed the site (oauth_token,
     * oauth_verifier): the grant is kept and the page sends the in-app browser to the client's
     * closing marker (_jjdd_action=colseNativeWebView).
     */
    private Object oauthCallback(Exchange ex) {
        String token = ex.param("oauth_token");
        if (token == null || ex.param("oauth_verifier") == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("provider", ex.path().startsWith("/tsina") ? "tsina" : "tqq");
        o.addProperty("token", token);
        o.addProperty("verifier", ex.param("oauth_verifier"));
        b.store.list("hybrid_oauth").add(o);
        ex.contentType("text/html; charset=utf-8");
        String next = "http://mapi.app.example" + ROOT + "/?_jjdd_action=colseNativeWebView";
        return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + next
                + "\"></head><body>授权成功</body></html>";
    }

    /** A crash report (mLogType, mLogDes, mLogPhone): kept; "10" tells the client it is stored. */
    private Object crashLog(Exchange ex) {
        if (ex.param("mLogDes") == null) {
            return "0";
        }
        List<String> des = ex.partValues.get("mLogDes");
        for (int i = 0; i < des.size(); i++) { // one report may carry several logs
            JsonObject o = new JsonObject();
            o.addProperty("type", ex.partValues.get("mLogType").get(i));
            o.addProperty("des", des.get(i));
            o.addProperty("phone", ex.partValues.get("mLogPhone").get(i));
            b.store.list("hybrid_crash_logs").add(o);
        }
        return "10";
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour (RGB), w by h. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            byte[] ihdr = new byte[13];
            int[] v = { w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, 2, 0, 0, 0 };
            for (int i = 0; i < 13; i++) {
                ihdr[i] = (byte) v[i];
            }
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
    }
}
