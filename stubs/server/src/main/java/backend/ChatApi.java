package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Chat, live socket, kiss, visitors and "my events": messages between users (history, sending
 * text, emoji, places, gifts, pictures and voice notes, read marks, deletes), the conversation
 * list and unread counters, the push socket the app keeps open (2-byte length + UTF-8 frames),
 * likes, visits and the events a user published or joined (the dinings EatApi keeps among them),
 * with the publisher's agreement to a sign-up. State lives in the Store's
 * collections (chat_*, kiss_*, visit_*), seeded from seed-chat.json; message times are
 * microseconds since the epoch, as the app's ctime/mtime.
 */
public final class ChatApi {

    static final String MAPI = "http://mapi.app.example";
    static final String UP = "http://up.chatapp.example";
    /** Rows per page of the conversation list, a history page, the kiss lists and visits. */
    static final int PAGE = 20;
    static final int LIST_PAGE = 10;
    /** Conversations waiting for a reply from which the list shows its "all read" header. */
    static final int WAIT_REPLY_LIMIT = 3;

    private static final AtomicLong LAST_TIME = new AtomicLong();
    private static final AtomicLong IDS = new AtomicLong(1);
    private static Push push;

    private ChatApi() {
    }

    static void register(final Backend b) {
        b.store.add(Backend.seed("seed-chat.json"));
        final Store s = b.store;
        prepareSeed(s);

        b.route("/config/socket", ex -> {
            JsonObject config = socketConfig(s, ex);
            JsonObject r = config.deepCopy();
            r.addProperty("ok", 1);
            // Read as a bare ParamSocket (SocketWorker) and as ParamSocketEntity{socket|config}.
            r.add("socket", config);
            r.add("config", config);
            return r;
        });
        // The device's Xiaomi push id, kept for the signed-in user (the latest one counts).
        b.route("/android/set_mi_push/", ex -> withUser(ex, u -> {
            String regid = ex.param("regid");
            if (regid == null || regid.isEmpty()) {
                return fail("regid missing");
            }
            synchronized (s) {
                JsonObject row = new JsonObject();
                row.addProperty("uid", u.uid);
                row.addProperty("regid", regid);
                s.list("chat_mi_push").add(row);
            }
            return ok();
        }));

        b.route("/msg/index", ex -> withUser(ex, u -> chatList(s, u, ex.param("mtime"), ex.param("last_sync_mtime"))));
        b.route("/msg/detail", ex -> withUser(ex, u -> detail(s, u, ex)));
        b.route("/msg/read", ex -> withUser(ex, u -> read(s, u, ex)));
        b.route("/msg/del", ex -> withUser(ex, u -> delete(s, u, ex)));
        b.route("/msg/del_index", ex -> withUser(ex, u -> deleteConversation(s, u, ex)));
        b.route("/msg/clear_unread", ex -> withUser(ex, u -> clearUnread(s, u)));
        b.route("/msg/send", ex -> withUser(ex, u -> send(s, u, ex)));
        b.route("/msg/img", ex -> withUser(ex, u -> upload(s, u, ex, 1)));
        b.route("/msg/voice", ex -> withUser(ex, u -> upload(s, u, ex, 3)));
        b.route("/msg/file/", ex -> file(s, ex));
        b.route("/msg/gifts", ex -> withUser(ex, u -> gifts(s, u)));
        b.route("/msg/send_gift_confirm", ex -> withUser(ex, u -> giftConfirm(s, u, ex)));

        b.route("/kiss", ex -> withUser(ex, u -> kiss(s, u, ex)));
        b.route("/kiss/last_nokiss", ex -> withUser(ex, u -> lastNoKiss(s, u)));
        b.route("/kiss/kiss_data", ex -> withUser(ex, u -> kissData(s, u, ex.param("type"), ex.intParam("page", 1))));
        b.route("/kiss/client_unlock", ex -> withUser(ex, u -> unlock(s, u, ex.param("unlock_uid"))));

        b.route("/home/visit", ex -> withUser(ex, u -> visits(s, u, ex.intParam("page", 1), false)));
        b.route("/home/visit_out", ex -> withUser(ex, u -> visits(s, u, ex.intParam("page", 1), true)));

        b.route("/event/my_publish", ex -> withUser(ex, u -> myEvents(s, u, ex.intParam("page", 1), false)));
        b.route("/event/my_join", ex -> withUser(ex, u -> myEvents(s, u, ex.intParam("page", 1), true)));
        b.route("/event/agree", ex -> withUser(ex, u -> agree(s, u, ex)));
    }

    // ------------------------------------------------------------------ for the other areas

    /**
     * The socket settings the app stores as "mSocket" (ParamSocket): the seeded server, and for a
     * signed-in request the loginString that names its session. /stat/install and /menu/index
     * put it under config.socket.
     */
    public static JsonObject socketConfig(Store s, Exchange ex) {
        JsonObject config = s.list("socket").size() > 0 ? s.list("socket").get(0).getAsJsonObject().deepCopy() : new JsonObject();
        String token = ex.cookie(Store.SESSION_COOKIE);
        if (s.session(token) != null) {
            config.addProperty("loginString", "LOGIN:" + token);
        }
        return config;
    }

    /** Messages to the user not read yet (menu/index's msg_unread). */
    public static int unread(Store s, String uid) {
        int n = 0;
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (uid.equals(str(m, "to")) && m.get("read").getAsInt() == 0 && !hidden(m, uid)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The badge counters menu/index carries: msg_unread, fans_new (new likes), friend_new (new
     * mutual likes) and visit_new (unseen visitors), with the push settings push_visit and
     * push_detail_hidden.
     */
    public static JsonObject counters(Store s, String uid) {
        JsonObject r = new JsonObject();
        r.addProperty("msg_unread", unread(s, uid));
        int fans = 0, friends = 0, visits = 0;
        synchronized (s) {
            for (JsonObject k : objects(s.list("kiss_marks"))) {
                if (uid.equals(str(k, "to")) && k.get("kiss").getAsInt() == 1 && k.get("seen").getAsInt() == 0) {
                    if (liked(s, uid, str(k, "from"))) {
                        friends++;
                    } else {
                        fans++;
                    }
                }
            }
            for (JsonObject v : objects(s.list("visits"))) {
                if (uid.equals(str(v, "uid")) && v.has("is_new") && v.get("is_new").getAsInt() == 1) {
                    visits++;
                }
            }
        }
        r.addProperty("fans_new", fans);
        r.addProperty("friend_new", friends);
        r.addProperty("visit_new", visits > 0 ? 1 : 0);
        // The user's push settings (visits notified, message text shown), on unless set otherwise.
        JsonObject settings = null;
        synchronized (s) {
            for (JsonObject p : objects(s.list("chat_push_settings"))) {
                if (uid.equals(str(p, "uid"))) {
                    settings = p;
                }
            }
        }
        r.addProperty("push_visit", settings != null && settings.has("push_visit") ? settings.get("push_visit").getAsInt() : 1);
        r.addProperty("push_detail_hidden", settings != null && settings.has("push_detail_hidden")
                ? settings.get("push_detail_hidden").getAsInt() : 0);
        return r;
    }

    /**
     * A profile was opened: the visit is recorded (the newest per visitor counts) and the owner,
     * if connected, is told.
     */
    public static void recordVisit(Store s, String viewerUid, String ownerUid) {
        Store.User viewer = s.user(viewerUid);
        if (viewer == null || ownerUid == null || viewerUid.equals(ownerUid) || s.user(ownerUid) == null) {
            return;
        }
        synchronized (s) {
            JsonObject v = new JsonObject();
            v.addProperty("uid", ownerUid);
            v.addProperty("visitor", viewerUid);
            v.addProperty("time", System.currentTimeMillis() / 1000);
            v.addProperty("is_new", 1);
            s.list("visits").add(v);
        }
        notifyVisit(s, viewerUid, ownerUid);
    }

    /** Tells the owner of a profile, if connected, who just looked at it. */
    public static void notifyVisit(Store s, String viewerUid, String ownerUid) {
        Store.User viewer = s.user(viewerUid);
        if (viewer == null) {
            return;
        }
        JsonObject content = new JsonObject();
        content.addProperty("push_content", viewer.nickname + "看过了你的主页");
        content.addProperty("callback_open", "visit");
        content.addProperty("mi_notify", 1);
        notify(ownerUid, "visit", viewerUid, content.toString());
    }

    /** Whether the user has a signed-in push connection. */
    public static boolean online(String uid) {
        Push p = push;
        List<Conn> l = p == null ? null : p.byUser.get(uid);
        return l != null && !l.isEmpty();
    }

    /** When the user's connection last sent HEART (ms), 0 if never. */
    public static long lastHeart(String uid) {
        Push p = push;
        long t = 0;
        List<Conn> l = p == null ? null : p.byUser.get(uid);
        if (l != null) {
            for (Conn c : l) {
                t = Math.max(t, c.lastHeart);
            }
        }
        return t;
    }

    /**
     * Tells a connected user about one of their events (someone joined, a step changed): the
     * chat of that event refreshes, elsewhere the text shows and a tap opens "my events".
     */
    public static boolean notifyEvent(String toUid, String fromUid, String text, String eventId, String publishUid) {
        JsonObject c = new JsonObject();
        c.addProperty("push_content", text);
        c.addProperty("callback_open", "my_event");
        c.addProperty("mi_notify", 1);
        c.addProperty("event_id", eventId);
        c.addProperty("publish_uid", publishUid);
        c.addProperty("chat_uid", fromUid);
        return notify(toUid, "event", fromUid, c.toString());
    }

    /** Tells a connected user a notice was stored for them; a tap opens the notices page. */
    public static boolean notifyNotice(String toUid, String text) {
        JsonObject c = new JsonObject();
        c.addProperty("push_content", text);
        c.addProperty("callback_open", "notice");
        c.addProperty("mi_notify", 1);
        return notify(toUid, "notice", "10000", c.toString());
    }

    /** Tells a connected user something (NOTIFY:type,uid,content); false when not connected. */
    public static boolean notify(String toUid, String type, String fromUid, String content) {
        return push != null && push.send(toUid, "NOTIFY:" + type + "," + fromUid + "," + content);
    }

    // ------------------------------------------------------------------ socket

    /** Starts the push socket on the backend's address, at the seeded port (once per process). */
    static synchronized void startSocket(Backend b, String host) {
        if (push != null) {
            return;
        }
        JsonArray conf = b.store.list("socket");
        int port = conf.size() > 0 ? conf.get(0).getAsJsonObject().get("port").getAsInt() : 8000;
        try {
            push = new Push(b.store, host, port);
            push.start();
        } catch (IOException e) {
            push = null;
            System.err.println("push socket not started on " + host + ":" + port + ": " + e);
        }
    }

    static synchronized void stopSocket() {
        if (push != null) {
            push.close();
            push = null;
        }
    }

    /** Writes one frame: 2-byte big-endian body length, then the UTF-8 body. */
    public static byte[] frame(String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (b.length >= 0x10000) {
            throw new IllegalArgumentException("frame body too long: " + b.length);
        }
        byte[] f = new byte[b.length + 2];
        f[0] = (byte) (b.length >> 8);
        f[1] = (byte) b.length;
        System.arraycopy(b, 0, f, 2, b.length);
        return f;
    }

    /** Reads one frame's body; null at the end of the stream. */
    public static String readFrame(DataInputStream in) throws IOException {
        int hi = in.read();
        if (hi < 0) {
            return null;
        }
        int len = (hi << 8) | in.readUnsignedByte();
        byte[] body = new byte[len];
        in.readFully(body);
        int n = len;
        while (n > 0 && body[n - 1] == 0) {
            n--;
        }
        return new String(body, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * The push server. A connection logs in with its loginString ("LOGIN:<session>"): LOGIN_OK,
     * or AUTH_ERROR for an unknown session. When the same user is connected with another
     * session, the new connection is asked KICKOUT_REPLY; its KICKOUT signs the other one out
     * (NOTIFY:kickout and the end of its session). HEART is answered with HEART, BACKGROUND,n
     * records whether the app is in the background.
     */
    static final class Push {
        final Store store;
        final ServerSocket server;
        final Map<String, List<Conn>> byUser = new ConcurrentHashMap<String, List<Conn>>();

        Push(Store store, String host, int port) throws IOException {
            this.store = store;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
        }

        void start() {
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket c = server.accept();
                        Conn conn = new Conn(this, c);
                        Thread r = new Thread(conn::run, "push-conn");
                        r.setDaemon(true);
                        r.start();
                    } catch (IOException e) {
                        if (server.isClosed()) {
                            return;
                        }
                    }
                }
            }, "push-accept");
            t.setDaemon(true);
            t.start();
        }

        void close() {
            try {
                server.close();
            } catch (IOException e) {
                // closing anyway
            }
            for (List<Conn> l : byUser.values()) {
                for (Conn c : l) {
                    c.close();
                }
            }
            byUser.clear();
        }

        boolean send(String uid, String body) {
            List<Conn> l = byUser.get(uid);
            boolean sent = false;
            if (l != null) {
                for (Conn c : l) {
                    sent |= c.write(body);
                }
            }
            return sent;
        }

        void online(Conn c) {
            byUser.computeIfAbsent(c.uid, k -> new CopyOnWriteArrayList<Conn>()).add(c);
        }

        void offline(Conn c) {
            if (c.uid != null) {
                List<Conn> l = byUser.get(c.uid);
                if (l != null) {
                    l.remove(c);
                }
            }
        }

        /** Connections of the user under other sessions that are still open. */
        List<Conn> others(String uid, String token) {
            List<Conn> out = new ArrayList<Conn>();
            List<Conn> l = byUser.get(uid);
            if (l != null) {
                for (Conn c : l) {
                    if (!token.equals(c.token) && store.session(c.token) != null) {
                        out.add(c);
                    }
                }
            }
            return out;
        }
    }

    static final class Conn {
        final Push push;
        final Socket socket;
        String uid;
        String token;
        String pendingUid;
        String pendingToken;
        volatile boolean background;
        volatile long lastHeart;

        Conn(Push push, Socket socket) {
            this.push = push;
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String msg;
                while ((msg = readFrame(in)) != null) {
                    handle(msg.trim());
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                push.offline(this);
                close();
            }
        }

        void handle(String msg) {
            if (msg.startsWith("LOGIN:")) {
                login(msg.substring(6));
            } else if (msg.equals("KICKOUT") && pendingUid != null) {
                for (Conn old : push.others(pendingUid, pendingToken)) {
                    JsonObject c = new JsonObject();
                    c.addProperty("content", "您的帐号已在其他设备登录，请重新登录");
                    old.write("NOTIFY:kickout," + pendingUid + "," + c);
                    push.store.closeSession(old.token);
                    push.offline(old);
                }
                accept(pendingUid, pendingToken);
            } else if (msg.equals("HEART") && uid != null) {
                lastHeart = System.currentTimeMillis();
                write("HEART");
            } else if (msg.startsWith("BACKGROUND,")) {
                background = msg.endsWith("1");
            }
        }

        void login(String session) {
            Store.User u = push.store.session(session);
            if (u == null) {
                write("AUTH_ERROR");
                return;
            }
            if (!push.others(u.uid, session).isEmpty()) {
                pendingUid = u.uid;
                pendingToken = session;
                write("KICKOUT_REPLY");
                return;
            }
            // The same session again (a reconnect) replaces its older connection.
            List<Conn> l = push.byUser.get(u.uid);
            if (l != null) {
                for (Conn c : l) {
                    if (c != this && session.equals(c.token)) {
                        push.offline(c);
                        c.close();
                    }
                }
            }
            accept(u.uid, session);
        }

        void accept(String user, String session) {
            push.offline(this);
            uid = user;
            token = session;
            pendingUid = null;
            pendingToken = null;
            push.online(this);
            write("LOGIN_OK");
        }

        synchronized boolean write(String body) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame(body));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    // ------------------------------------------------------------------ messages

    interface UserCall {
        Object call(Store.User u) throws IOException;
    }

    static Object withUser(Exchange ex, UserCall c) throws IOException {
        Store.User u = ex.user();
        if (u == null) {
            return fail("请先登录");
        }
        return c.call(u);
    }

    /** A new message time: microseconds, strictly increasing. */
    static long now() {
        long t = System.currentTimeMillis() * 1000L;
        while (true) {
            long last = LAST_TIME.get();
            long next = Math.max(t, last + 1);
            if (LAST_TIME.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /** Seeded messages carry minutes_ago; they get ids and microsecond times. */
    static void prepareSeed(Store s) {
        synchronized (s) {
            long base = System.currentTimeMillis() * 1000L;
            List<JsonObject> msgs = objects(s.list("chat_messages"));
            for (JsonObject m : msgs) {
                if (!m.has("mtime")) {
                    long t = base - (m.has("minutes_ago") ? m.get("minutes_ago").getAsLong() : 0) * 60000000L;
                    m.addProperty("mtime", String.valueOf(t));
                    m.addProperty("ctime", String.valueOf(t));
                }
                m.addProperty("id", IDS.getAndIncrement());
                defaults(m);
            }
            long now = System.currentTimeMillis() / 1000;
            for (JsonObject k : objects(s.list("kiss_marks"))) {
                if (!k.has("time")) {
                    k.addProperty("time", now - (k.has("minutes_ago") ? k.get("minutes_ago").getAsLong() * 60 : 0));
                }
                if (!k.has("seen")) {
                    k.addProperty("seen", 0);
                }
            }
        }
    }

    static void defaults(JsonObject m) {
        if (!m.has("event_id")) {
            m.addProperty("event_id", "0");
        }
        if (!m.has("publish_uid")) {
            m.addProperty("publish_uid", "0");
        }
        if (!m.has("event_type")) {
            m.addProperty("event_type", 0);
        }
        if (!m.has("read")) {
            m.addProperty("read", 0);
        }
        if (!m.has("hidden")) {
            m.add("hidden", new JsonArray());
        }
    }

    static boolean hidden(JsonObject m, String uid) {
        for (JsonElement e : m.getAsJsonArray("hidden")) {
            if (uid.equals(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    static String other(JsonObject m, String uid) {
        return uid.equals(str(m, "from")) ? str(m, "to") : str(m, "from");
    }

    static boolean inConversation(JsonObject m, String uid, String chatUid, String eventId, String publishUid) {
        return ((uid.equals(str(m, "from")) && chatUid.equals(str(m, "to")))
                || (uid.equals(str(m, "to")) && chatUid.equals(str(m, "from"))))
                && eq(eventId, str(m, "event_id")) && eq(publishUid, str(m, "publish_uid"))
                && !hidden(m, uid);
    }

    private static boolean eq(String param, String value) {
        return param == null || param.isEmpty() ? "0".equals(value) : param.equals(value);
    }

    /** A message as the viewer's ChatEntity: chat_uid is the other side. */
    static JsonObject entity(Store s, JsonObject m, String viewer) {
        Store.User from = s.user(str(m, "from"));
        JsonObject e = new JsonObject();
        e.addProperty("chat_uid", other(m, viewer));
        e.addProperty("publish_uid", str(m, "publish_uid"));
        e.addProperty("event_id", str(m, "event_id"));
        e.addProperty("event_type", m.get("event_type").getAsInt());
        e.addProperty("send_uid", str(m, "from"));
        e.addProperty("mtime", str(m, "mtime"));
        e.addProperty("ctime", str(m, "ctime"));
        e.addProperty("type", m.get("type").getAsInt());
        e.addProperty("content", str(m, "content"));
        e.addProperty("is_read", 0);
        if (from != null) {
            e.addProperty("nickname", from.nickname);
            e.addProperty("face_url", from.face_url);
            e.addProperty("is_vip", from.is_vip);
        }
        for (String k : new String[] {"big_url", "small_url", "voice_url", "voice_length"}) {
            if (m.has(k)) {
                e.addProperty(k, str(m, k));
            }
        }
        if (m.has("gift")) {
            JsonObject g = m.getAsJsonObject("gift");
            e.addProperty("gift_id", g.get("gift_id").getAsInt());
            e.addProperty("gift_name", str(g, "gift_name"));
            e.addProperty("gift_name_en", str(g, "gift_name_en"));
            e.addProperty("gift_img", str(g, "gift_img"));
            e.addProperty("gift_num", g.get("gift_num").getAsInt());
            e.addProperty("charm", str(g, "charm"));
        }
        String title = eventTitle(s, str(m, "event_id"));
        if (title != null) {
            e.addProperty("event_title", title);
        }
        e.addProperty("is_jump_home", 1);
        return e;
    }

    /** The viewer's conversations, newest first, one row each. */
    static Object chatList(Store s, Store.User u, String mtime, String lastSync) {
        JsonObject r = ok();
        synchronized (s) {
            Map<String, List<JsonObject>> convs = conversations(s, u.uid);
            List<JsonObject> rows = new ArrayList<JsonObject>();
            int waiting = 0;
            for (List<JsonObject> msgs : convs.values()) {
                JsonObject row = listRow(s, u, msgs);
                waiting += row.get("wait_reply").getAsInt();
                rows.add(row);
            }
            rows.sort(Comparator.comparing((JsonObject o) -> Long.parseLong(str(o, "mtime"))).reversed());
            long before = parseLong(mtime, 0);
            JsonArray list = new JsonArray();
            int more = 0;
            for (JsonObject row : rows) {
                if (before > 0 && Long.parseLong(str(row, "mtime")) >= before) {
                    continue;
                }
                if (list.size() == PAGE) {
                    more = 1;
                    break;
                }
                list.add(row);
            }
            r.add("list", list);
            r.addProperty("has_more", more);
            r.addProperty("msg_unread", unread(s, u.uid));
            r.addProperty("wait_reply_limit", WAIT_REPLY_LIMIT);
            r.addProperty("wait_reply_total", waiting);
            r.addProperty("wait_reply_txt", "等待回复");
            r.addProperty("top_content", waiting + "位有缘人在等你回复");
            r.addProperty("top_btn_txt", "全部已读");
            r.addProperty("top_btn_url", MAPI + "/msg/clear_unread");
            // Messages to the viewer since the last sync, and the new sync mark.
            long since = parseLong(lastSync, 0);
            JsonArray sync = new JsonArray();
            if (since > 0) {
                for (JsonObject m : objects(s.list("chat_messages"))) {
                    if (u.uid.equals(str(m, "to")) && !hidden(m, u.uid) && Long.parseLong(str(m, "mtime")) > since) {
                        sync.add(entity(s, m, u.uid));
                    }
                }
            }
            r.add("sync_msg_data", sync);
            r.addProperty("last_sync_mtime", String.valueOf(now()));
        }
        return r;
    }

    /** Visible messages of the viewer by conversation, each list oldest first. */
    static Map<String, List<JsonObject>> conversations(Store s, String uid) {
        Map<String, List<JsonObject>> convs = new LinkedHashMap<String, List<JsonObject>>();
        for (JsonObject m : objects(s.list("chat_messages"))) {
            if ((uid.equals(str(m, "from")) || uid.equals(str(m, "to"))) && !hidden(m, uid)) {
                String key = other(m, uid) + "|" + str(m, "event_id") + "|" + str(m, "publish_uid") + "|" + m.get("event_type").getAsInt();
                convs.computeIfAbsent(key, k -> new ArrayList<JsonObject>()).add(m);
            }
        }
        for (List<JsonObject> l : convs.values()) {
            l.sort(Comparator.comparing((JsonObject o) -> Long.parseLong(str(o, "mtime"))));
        }
        return convs;
    }

    static JsonObject listRow(Store s, Store.User u, List<JsonObject> msgs) {
        JsonObject last = msgs.get(msgs.size() - 1);
        Store.User other = s.user(other(last, u.uid));
        int unread = 0;
        for (JsonObject m : msgs) {
            if (u.uid.equals(str(m, "to")) && m.get("read").getAsInt() == 0) {
                unread++;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("chat_uid", other(last, u.uid));
        row.addProperty("publish_uid", str(last, "publish_uid"));
        row.addProperty("event_id", str(last, "event_id"));
        row.addProperty("event_type", last.get("event_type").getAsInt());
        row.addProperty("send_uid", str(last, "from"));
        row.addProperty("type", last.get("type").getAsInt());
        row.addProperty("content", last.get("type").getAsInt() == 0 ? str(last, "content") : "");
        row.addProperty("mtime", str(last, "mtime"));
        row.addProperty("unread", unread);
        int wait = u.uid.equals(str(last, "to")) ? 1 : 0;
        row.addProperty("wait_reply", wait);
        row.addProperty("wait_reply_txt", wait == 1 ? "等待回复" : "");
        row.addProperty("index_show_gift", last.get("type").getAsInt() == 4 ? 1 : 0);
        row.addProperty("face_url_me", u.face_url);
        row.addProperty("is_jump_home_me", 1);
        row.addProperty("is_jump_home_ta", 1);
        if (other != null) {
            row.addProperty("nickname", other.nickname);
            row.addProperty("face_url", other.face_url);
            row.addProperty("is_vip", other.is_vip);
        }
        String title = eventTitle(s, str(last, "event_id"));
        if (title != null) {
            row.addProperty("event_title", title);
        }
        return row;
    }

    /**
     * One conversation, newest first. sync=1: what is newer than mtime (the latest page when
     * empty), and the messages to the viewer are read; sync=0: a page older than mtime.
     */
    static Object detail(Store s, Store.User u, Exchange ex) {
        String chatUid = ex.param("chat_uid");
        Store.User other = chatUid == null ? null : s.user(chatUid);
        if (other == null) {
            return fail("用户不存在");
        }
        boolean sync = ex.intParam("sync", 1) == 1;
        long mark = parseLong(ex.param("mtime"), 0);
        JsonObject r = ok();
        int wait;
        synchronized (s) {
            List<JsonObject> msgs = new ArrayList<JsonObject>();
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (inConversation(m, u.uid, chatUid, ex.param("event_id"), ex.param("publish_uid"))) {
                    msgs.add(m);
                }
            }
            msgs.sort(Comparator.comparing((JsonObject o) -> Long.parseLong(str(o, "mtime"))).reversed());
            JsonArray list = new JsonArray();
            long newest = mark;
            for (JsonObject m : msgs) {
                long t = Long.parseLong(str(m, "mtime"));
                newest = Math.max(newest, t);
                boolean wanted = sync ? (mark == 0 || t > mark) : (mark == 0 || t < mark);
                if (wanted && list.size() < PAGE) {
                    list.add(entity(s, m, u.uid));
                }
                if (sync && u.uid.equals(str(m, "to"))) {
                    m.addProperty("read", 1);
                }
            }
            r.add("list", list);
            r.addProperty("mtime", String.valueOf(sync ? newest : mark));
            // as the list has it: waiting for my reply while the last word is the other's
            wait = !msgs.isEmpty() && u.uid.equals(str(msgs.get(0), "to")) ? 1 : 0;
        }
        r.add("chat_userinfo", userInfo(other));
        r.add("my_userinfo", userInfo(u));
        // Men see the gift button on the left, women the voice button.
        r.addProperty("left_button", u.sex == 1 ? 1 : 0);
        r.addProperty("wait_reply", wait);
        if (wait == 1) {
            // what Back asks before leaving; either choice posts /msg/read, whose reply ends the wait
            String read = MAPI + "/msg/read?chat_uid=" + chatUid + "&event_id=" + blankTo(ex.param("event_id"), "0")
                    + "&publish_uid=" + blankTo(ex.param("publish_uid"), "0");
            JsonObject w = new JsonObject();
            w.addProperty("content", "<p>" + other.nickname + "在等你回复</p>");
            w.addProperty("option_txt", "以后不再提示");
            w.addProperty("option_url", read);
            w.addProperty("btn1_desc", "现在回复");
            w.addProperty("btn1_url", read);
            w.addProperty("btn2_desc", "稍后再说");
            w.addProperty("btn2_url", read);
            r.add("wait_reply_data", w);
        }
        r.addProperty("detail_show_gift", 0);
        r.addProperty("show_call", 0);
        JsonObject event = eventInfo(s, ex.param("event_id"), u.uid, chatUid);
        if (event != null) {
            r.add("event_info", event);
        }
        return r;
    }

    static JsonObject userInfo(Store.User u) {
        JsonObject i = new JsonObject();
        i.addProperty("uid", u.uid);
        i.addProperty("nickname", u.nickname);
        i.addProperty("face_url", u.face_url);
        i.addProperty("big_face_url", u.face_url);
        i.addProperty("sex", u.sex);
        i.addProperty("location_prov", u.location_prov);
        i.addProperty("location_city", u.location_city);
        i.addProperty("is_vip", u.is_vip);
        i.addProperty("is_videoauth", u.is_videoauth);
        i.addProperty("is_jump_home", 1);
        return i;
    }

    static Object read(Store s, Store.User u, Exchange ex) {
        String chatUid = ex.param("chat_uid");
        long upTo = parseLong(ex.param("mtime"), Long.MAX_VALUE);
        int n = 0;
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (u.uid.equals(str(m, "to")) && chatUid != null && chatUid.equals(str(m, "from"))
                        && eq(ex.param("event_id"), str(m, "event_id")) && eq(ex.param("publish_uid"), str(m, "publish_uid"))
                        && Long.parseLong(str(m, "mtime")) <= upTo && m.get("read").getAsInt() == 0) {
                    m.addProperty("read", 1);
                    n++;
                }
            }
        }
        JsonObject r = ok();
        r.addProperty("count", n);
        return r;
    }

    /** Deletes one message (by its mtime) from the viewer's side. */
    static Object delete(Store s, Store.User u, Exchange ex) {
        String chatUid = ex.param("chat_uid");
        String mtime = ex.param("mtime");
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (chatUid != null && inConversation(m, u.uid, chatUid, ex.param("event_id"), ex.param("publish_uid"))
                        && str(m, "mtime").equals(mtime)) {
                    m.getAsJsonArray("hidden").add(u.uid);
                    return ok();
                }
            }
        }
        return fail("消息不存在");
    }

    /** Deletes a whole conversation from the viewer's side. */
    static Object deleteConversation(Store s, Store.User u, Exchange ex) {
        String chatUid = ex.param("chat_uid");
        int n = 0;
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (chatUid != null && inConversation(m, u.uid, chatUid, ex.param("event_id"), ex.param("publish_uid"))) {
                    m.getAsJsonArray("hidden").add(u.uid);
                    n++;
                }
            }
        }
        if (n == 0) {
            return fail("会话不存在");
        }
        return ok();
    }

    /** Marks every message to the viewer read; the reply carries the list again. */
    static Object clearUnread(Store s, Store.User u) {
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (u.uid.equals(str(m, "to"))) {
                    m.addProperty("read", 1);
                }
            }
        }
        return chatList(s, u, "0", null);
    }

    /** A new message from the viewer; the receiver is pushed it when connected. */
    static JsonObject store(Store s, Store.User u, Exchange ex, int type) {
        JsonObject m = new JsonObject();
        m.addProperty("id", IDS.getAndIncrement());
        m.addProperty("from", u.uid);
        m.addProperty("to", ex.param("chat_uid"));
        m.addProperty("event_id", blankTo(ex.param("event_id"), "0"));
        m.addProperty("publish_uid", blankTo(ex.param("publish_uid"), "0"));
        m.addProperty("event_type", ex.intParam("event_type", 0));
        m.addProperty("type", type);
        m.addProperty("ctime", blankTo(ex.param("ctime"), String.valueOf(now())));
        m.addProperty("mtime", String.valueOf(now()));
        m.addProperty("read", 0);
        m.add("hidden", new JsonArray());
        return m;
    }

    static void deliver(Store s, Store.User u, JsonObject m) {
        JsonObject e;
        synchronized (s) {
            s.list("chat_messages").add(m);
            e = entity(s, m, str(m, "to"));
        }
        e.addProperty("push_content", u.nickname + "：" + summary(m));
        e.addProperty("callback_open", "chat_list");
        e.addProperty("mi_notify", 1);
        notify(str(m, "to"), "msg", u.uid, e.toString());
    }

    static String summary(JsonObject m) {
        switch (m.get("type").getAsInt()) {
        case 1:
            return "[图片]";
        case 2:
            return "[地图]";
        case 3:
            return "[音频]";
        case 4:
            return "[礼物]";
        default:
            return str(m, "content");
        }
    }

    /**
     * The message this sender already sent with this ctime (a retry of the same one, as the app's
     * send queue makes after a lost reply or on reconnect), or null.
     */
    static JsonObject sentBefore(Store s, Store.User u, Exchange ex) {
        String ctime = ex.param("ctime");
        if (ctime == null || ctime.trim().isEmpty()) {
            return null;
        }
        synchronized (s) {
            for (JsonObject m : objects(s.list("chat_messages"))) {
                if (u.uid.equals(str(m, "from")) && str(m, "to").equals(ex.param("chat_uid")) && ctime.trim().equals(str(m, "ctime"))) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The reply to a send: the stored message's times (and a gift's or file's details). */
    static JsonObject sentReply(JsonObject m) {
        JsonObject r = ok();
        r.addProperty("ctime", str(m, "ctime"));
        r.addProperty("mtime", str(m, "mtime"));
        for (String k : new String[] {"big_url", "small_url", "voice_url", "voice_length"}) {
            if (m.has(k)) {
                r.addProperty(k, str(m, k));
            }
        }
        if (m.has("gift")) {
            r.addProperty("content", m.getAsJsonObject("gift").toString());
        }
        return r;
    }

    static Object send(Store s, Store.User u, Exchange ex) throws IOException {
        String to = ex.param("chat_uid");
        if (to == null || s.user(to) == null || to.equals(u.uid)) {
            return fail("用户不存在");
        }
        JsonObject before = sentBefore(s, u, ex);
        if (before != null) {
            return sentReply(before);
        }
        int type = ex.intParam("type", 0);
        String content = ex.param("content");
        if (content == null || content.trim().isEmpty()) {
            return fail("内容不能为空");
        }
        JsonObject m = store(s, u, ex, type);
        if (type == 0) {
            // The app URL-encodes the text itself before the form carries it.
            m.addProperty("content", URLDecoder.decode(content, "UTF-8"));
        } else if (type == 2) {
            String[] p = content.split(",");
            try {
                Double.parseDouble(p[0]);
                Double.parseDouble(p[1]);
            } catch (RuntimeException e) {
                return fail("位置无效");
            }
            m.addProperty("content", p[0].trim() + "," + p[1].trim());
        } else if (type == 4) {
            JsonObject gift = gift(s, content);
            if (gift == null) {
                return fail("礼物不存在");
            }
            int num = Math.max(1, (int) parseLong(content.split(",").length > 1 ? content.split(",")[1].trim() : "1", 1));
            int price = gift.get("gift_price").getAsInt() * num;
            synchronized (s) {
                int gold = gold(s, u.uid);
                if (gold < price) {
                    return fail("金币不足");
                }
                setGold(s, u.uid, gold - price);
            }
            JsonObject g = new JsonObject();
            g.addProperty("gift_id", gift.get("gift_id").getAsInt());
            g.addProperty("gift_name", str(gift, "gift_name"));
            g.addProperty("gift_name_en", str(gift, "gift_name_en"));
            g.addProperty("gift_img", str(gift, "gift_img"));
            g.addProperty("gift_num", num);
            g.addProperty("charm", String.valueOf(gift.get("charm_point").getAsInt() * num));
            g.addProperty("sys_msg", u.nickname + "送出了" + str(gift, "gift_name") + " x" + num);
            m.add("gift", g);
            m.addProperty("content", g.toString());
        } else {
            return fail("消息类型无效");
        }
        deliver(s, u, m);
        return sentReply(m);
    }

    /** A picture (type 1) or voice note (type 3) upload: multipart field "file". */
    static Object upload(Store s, Store.User u, Exchange ex, int type) {
        String to = ex.param("chat_uid");
        if (to == null || s.user(to) == null) {
            return fail("用户不存在");
        }
        byte[] data = ex.files.get("file");
        if (data == null || data.length == 0) {
            return fail("文件为空");
        }
        JsonObject before = sentBefore(s, u, ex);
        if (before != null) {
            return sentReply(before);
        }
        JsonObject m = store(s, u, ex, type);
        String name = "f" + str(m, "id") + (type == 1 ? ".jpg" : ".mp3");
        synchronized (s) {
            JsonObject f = new JsonObject();
            f.addProperty("name", name);
            f.addProperty("data", java.util.Base64.getEncoder().encodeToString(data));
            s.list("chat_files").add(f);
        }
        if (type == 1) {
            m.addProperty("big_url", UP + "/msg/file/" + name);
            m.addProperty("small_url", UP + "/msg/file/" + name + "?small=1");
        } else {
            m.addProperty("voice_url", UP + "/msg/file/" + name);
            m.addProperty("voice_length", String.valueOf(ex.intParam("voice_length", 1)));
        }
        m.addProperty("content", "");
        deliver(s, u, m);
        return sentReply(m);
    }

    static Object file(Store s, Exchange ex) {
        String name = ex.path().substring("/msg/file/".length());
        synchronized (s) {
            for (JsonObject f : objects(s.list("chat_files"))) {
                if (name.equals(str(f, "name"))) {
                    ex.contentType(name.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg");
                    return java.util.Base64.getDecoder().decode(str(f, "data"));
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ gifts

    static JsonObject gift(Store s, String content) {
        String id = content == null ? "" : content.split(",")[0].trim();
        for (JsonObject g : objects(s.list("chat_gifts"))) {
            if (id.equals(g.get("gift_id").getAsString())) {
                return g;
            }
        }
        return null;
    }

    static int gold(Store s, String uid) {
        for (JsonObject a : objects(s.list("chat_gold"))) {
            if (uid.equals(str(a, "uid"))) {
                return a.get("gold").getAsInt();
            }
        }
        return 0;
    }

    static void setGold(Store s, String uid, int gold) {
        for (JsonObject a : objects(s.list("chat_gold"))) {
            if (uid.equals(str(a, "uid"))) {
                a.addProperty("gold", gold);
                return;
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("uid", uid);
        a.addProperty("gold", gold);
        s.list("chat_gold").add(a);
    }

    static Object gifts(Store s, Store.User u) {
        JsonObject r = ok();
        JsonObject account = new JsonObject();
        synchronized (s) {
            account.addProperty("gold", String.valueOf(gold(s, u.uid)));
        }
        account.addProperty("middle_text", "送礼物给TA，增加TA的魅力");
        account.addProperty("right_text", "充值");
        account.addProperty("right_text_url", MAPI + "/vip/index");
        r.add("account", account);
        JsonArray list = new JsonArray();
        for (JsonObject g : objects(s.list("chat_gifts"))) {
            JsonObject e = new JsonObject();
            e.addProperty("gift_id", g.get("gift_id").getAsInt());
            e.addProperty("gift_name", str(g, "gift_name"));
            e.addProperty("gift_name_en", str(g, "gift_name_en"));
            e.addProperty("gift_img", str(g, "gift_img"));
            e.addProperty("charm_point", String.valueOf(g.get("charm_point").getAsInt()));
            e.addProperty("gift_price", String.valueOf(g.get("gift_price").getAsInt()));
            list.add(e);
        }
        r.add("gift_list", list);
        return r;
    }

    /** Before a gift goes out: a paid gift asks the sender to confirm the price; a refusal is shown. */
    static Object giftConfirm(Store s, Store.User u, Exchange ex) {
        JsonObject gift = gift(s, ex.param("content"));
        if (gift == null) {
            return StartApi.refused("礼物不存在");
        }
        int price = gift.get("gift_price").getAsInt();
        int gold;
        synchronized (s) {
            gold = gold(s, u.uid);
        }
        if (gold < price) {
            return StartApi.refused("金币不足，请先充值");
        }
        JsonObject r = ok();
        r.addProperty("confirm", price > 0 ? 1 : 0);
        r.addProperty("content", price > 0 ? "赠送" + str(gift, "gift_name") + "需要" + price + "金币，确定赠送吗？" : "");
        return r;
    }

    // ------------------------------------------------------------------ kiss

    static boolean liked(Store s, String from, String to) {
        for (JsonObject k : objects(s.list("kiss_marks"))) {
            if (from.equals(str(k, "from")) && to.equals(str(k, "to")) && k.get("kiss").getAsInt() == 1) {
                return true;
            }
        }
        return false;
    }

    static JsonObject mark(Store s, String from, String to) {
        for (JsonObject k : objects(s.list("kiss_marks"))) {
            if (from.equals(str(k, "from")) && to.equals(str(k, "to"))) {
                return k;
            }
        }
        return null;
    }

    static JsonObject kissUser(Store.User o) {
        JsonObject k = new JsonObject();
        k.addProperty("uid", o.uid);
        k.addProperty("nickname", o.nickname);
        k.addProperty("age", String.valueOf(o.age));
        k.addProperty("sex", o.sex);
        k.addProperty("img_url", o.face_url);
        k.addProperty("img_width", 480);
        k.addProperty("img_height", 640);
        k.addProperty("is_vip", o.is_vip);
        k.addProperty("is_videoauth", o.is_videoauth);
        k.addProperty("want_title", o.intro);
        return k;
    }

    /**
     * Records a like (is_kiss=1) or skip (0) of kiss_uid, then offers the next people the user has
     * not marked, same city first: ok=1 with up to two, ok=2 when none is left.
     */
    static Object kiss(Store s, Store.User u, Exchange ex) {
        String target = ex.param("kiss_uid");
        int isKiss = ex.intParam("is_kiss", -1);
        String city = ex.param("loc_city");
        String prov = ex.param("loc_prov");
        boolean mutual = false;
        synchronized (s) {
            if (target != null && !target.isEmpty() && isKiss >= 0 && s.user(target) != null && !target.equals(u.uid)) {
                JsonObject k = mark(s, u.uid, target);
                if (k == null) {
                    k = new JsonObject();
                    k.addProperty("from", u.uid);
                    k.addProperty("to", target);
                    s.list("kiss_marks").add(k);
                }
                k.addProperty("kiss", isKiss);
                k.addProperty("time", System.currentTimeMillis() / 1000);
                k.addProperty("seen", 0);
                mutual = isKiss == 1 && liked(s, target, u.uid);
            }
        }
        if (isKiss == 1 && target != null && s.user(target) != null) {
            JsonObject c = new JsonObject();
            c.addProperty("push_content", mutual ? u.nickname + "和你互相喜欢了" : "有人喜欢了你");
            c.addProperty("callback_open", "kiss_my");
            c.addProperty("kiss_type", mutual ? "friend" : "fans_all");
            c.addProperty("mi_notify", 1);
            notify(target, "kiss", u.uid, c.toString());
        }
        List<Store.User> next = new ArrayList<Store.User>();
        boolean hasSkip = false;
        synchronized (s) {
            for (Store.User o : s.users) {
                if (!o.uid.equals(u.uid) && mark(s, u.uid, o.uid) == null) {
                    next.add(o);
                }
            }
            for (JsonObject k : objects(s.list("kiss_marks"))) {
                hasSkip |= u.uid.equals(str(k, "from")) && k.get("kiss").getAsInt() == 0;
            }
        }
        final String c = city == null || city.isEmpty() ? u.location_city : city;
        final String p = prov == null || prov.isEmpty() ? u.location_prov : prov;
        next.sort(Comparator.comparingInt((Store.User o) -> (c != null && c.equals(o.location_city) ? 0 : 2)
                + (p != null && p.equals(o.location_prov) ? 0 : 1)));
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        for (int i = 0; i < next.size() && i < 2; i++) {
            list.add(kissUser(next.get(i)));
        }
        r.addProperty("ok", list.size() > 0 ? 1 : 2);
        r.add("list", list);
        r.addProperty("has_more", next.size() > 2 ? 1 : 0);
        r.addProperty("has_last_nokiss", hasSkip ? 1 : 0);
        r.addProperty("bottom_content", list.size() > 0 ? "喜欢TA就亲一下" : "附近的人都看过了");
        r.addProperty("bottom_link_str", "");
        return r;
    }

    /** The person skipped last comes back (the skip is forgotten). */
    static Object lastNoKiss(Store s, Store.User u) {
        JsonObject last = null;
        synchronized (s) {
            for (JsonObject k : objects(s.list("kiss_marks"))) {
                if (u.uid.equals(str(k, "from")) && k.get("kiss").getAsInt() == 0
                        && (last == null || k.get("time").getAsLong() >= last.get("time").getAsLong())) {
                    last = k;
                }
            }
            if (last == null) {
                return fail("没有跳过的人");
            }
            s.list("kiss_marks").remove(last);
        }
        JsonObject r = ok();
        r.add("nokiss_userinfo", kissUser(s.user(str(last, "to"))));
        return r;
    }

    static boolean unlocked(Store s, String uid, String other) {
        for (JsonObject k : objects(s.list("kiss_unlocks"))) {
            if (uid.equals(str(k, "uid")) && other.equals(str(k, "unlock_uid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The like lists, 10 a page: follow_all (whom I like), fans_all (who like me; locked until
     * unlocked with a key, unless I like them too) and friend (both like). Seen after listing.
     */
    static Object kissData(Store s, Store.User u, String type, int page) {
        if (!"follow_all".equals(type) && !"fans_all".equals(type) && !"friend".equals(type)) {
            return fail("类型无效");
        }
        List<JsonObject> marks = new ArrayList<JsonObject>();
        int fans = 0;
        synchronized (s) {
            for (JsonObject k : objects(s.list("kiss_marks"))) {
                if (k.get("kiss").getAsInt() != 1) {
                    continue;
                }
                boolean toMe = u.uid.equals(str(k, "to"));
                if (toMe) {
                    fans++;
                }
                if ("follow_all".equals(type) && u.uid.equals(str(k, "from"))) {
                    marks.add(k);
                } else if ("fans_all".equals(type) && toMe) {
                    marks.add(k);
                } else if ("friend".equals(type) && toMe && liked(s, u.uid, str(k, "from"))) {
                    marks.add(k);
                }
            }
        }
        marks.sort(Comparator.comparingLong((JsonObject k) -> k.get("time").getAsLong()).reversed());
        JsonArray ret = new JsonArray();
        int from = Math.max(0, page - 1) * LIST_PAGE;
        synchronized (s) {
            for (int i = from; i < marks.size() && i < from + LIST_PAGE; i++) {
                JsonObject k = marks.get(i);
                boolean mine = "follow_all".equals(type);
                Store.User o = s.user(mine ? str(k, "to") : str(k, "from"));
                if (o == null) {
                    continue;
                }
                JsonObject e = new JsonObject();
                e.addProperty("uid", o.uid);
                e.addProperty("nickname", o.nickname);
                e.addProperty("sex", o.sex);
                e.addProperty("age", o.age);
                e.addProperty("face_url", o.face_url);
                e.addProperty("location", o.location_city);
                e.addProperty("intro", o.intro);
                e.addProperty("job", "");
                e.addProperty("birthday_hidden", 1);
                e.addProperty("birthday", o.age + "岁");
                e.addProperty("is_new", mine ? 0 : 1 - k.get("seen").getAsInt());
                // 0 is locked (KissMeAdapter shows the lock over it), 1 open.
                e.addProperty("lock_status", "fans_all".equals(type) && !liked(s, u.uid, o.uid) && !unlocked(s, u.uid, o.uid) ? 0 : 1);
                ret.add(e);
                if (!mine) {
                    k.addProperty("seen", 1);
                }
            }
        }
        JsonObject r = ok();
        r.add("ret", ret);
        r.addProperty("has_more", marks.size() > from + LIST_PAGE ? 1 : 0);
        r.addProperty("fans_count", fans);
        return r;
    }

    /** Unlocks one who likes me, for a key; a refusal is shown. */
    static Object unlock(Store s, Store.User u, String other) {
        if (other == null || s.user(other) == null) {
            return StartApi.refused("用户不存在");
        }
        synchronized (s) {
            JsonObject keys = null;
            for (JsonObject k : objects(s.list("kiss_keys"))) {
                if (u.uid.equals(str(k, "uid"))) {
                    keys = k;
                }
            }
            int left = keys == null ? 0 : keys.get("keys").getAsInt();
            if (!unlocked(s, u.uid, other)) {
                if (left <= 0) {
                    return StartApi.refused("钥匙不足");
                }
                left--;
                keys.addProperty("keys", left);
                JsonObject un = new JsonObject();
                un.addProperty("uid", u.uid);
                un.addProperty("unlock_uid", other);
                s.list("kiss_unlocks").add(un);
            }
            JsonObject r = ok();
            r.addProperty("unlock_uid", other);
            r.addProperty("key_num", left);
            return r;
        }
    }

    // ------------------------------------------------------------------ visits

    /**
     * Who visited me (or, out, whom I visited), from the visits shared with my home's strip
     * ({uid: owner, visitor, time, is_new}): the newest visit per person, 10 a page. Listing my
     * visitors marks them seen.
     */
    static Object visits(Store s, Store.User u, int page, boolean out) {
        Map<String, JsonObject> newest = new LinkedHashMap<String, JsonObject>();
        synchronized (s) {
            for (JsonObject v : objects(s.list("visits"))) {
                String me = out ? str(v, "visitor") : str(v, "uid");
                String who = out ? str(v, "uid") : str(v, "visitor");
                if (u.uid.equals(me) && v.has("time")) {
                    JsonObject prev = newest.get(who);
                    if (prev == null || v.get("time").getAsLong() >= prev.get("time").getAsLong()) {
                        newest.put(who, v);
                    }
                }
            }
        }
        List<JsonObject> rows = new ArrayList<JsonObject>(newest.values());
        rows.sort(Comparator.comparingLong((JsonObject v) -> v.get("time").getAsLong()).reversed());
        int from = Math.max(0, page - 1) * LIST_PAGE;
        JsonArray list = new JsonArray();
        synchronized (s) {
            for (int i = from; i < rows.size() && i < from + LIST_PAGE; i++) {
                JsonObject v = rows.get(i);
                Store.User o = s.user(out ? str(v, "uid") : str(v, "visitor"));
                if (o == null) {
                    continue;
                }
                JsonObject e = new JsonObject();
                e.addProperty("uid", o.uid);
                e.addProperty("nickname", o.nickname);
                e.addProperty("age", o.age);
                e.addProperty("sex", o.sex);
                e.addProperty("face", o.face_url);
                e.addProperty("want_title", o.intro);
                e.addProperty("is_vip", o.is_vip);
                e.addProperty("is_videoauth", o.is_videoauth);
                e.addProperty("visit_time", v.get("time").getAsString());
                e.addProperty("distance", String.format("%.1fkm", Store.distance(u.lat, u.lng, o.lat, o.lng) / 1000));
                e.addProperty("is_new", out || !v.has("is_new") ? 0 : v.get("is_new").getAsInt());
                list.add(e);
            }
            if (!out) {
                for (JsonObject v : objects(s.list("visits"))) {
                    if (u.uid.equals(str(v, "uid"))) {
                        v.addProperty("is_new", 0);
                    }
                }
            }
        }
        JsonObject r = ok();
        r.add("list", list);
        boolean more = rows.size() > from + LIST_PAGE;
        r.addProperty("has_more", more ? 1 : 0);
        r.addProperty("next_page", more ? page + 1 : page);
        r.addProperty("prov", u.location_prov);
        r.addProperty("sex", u.sex);
        r.add("top_user_list", new JsonArray());
        return r;
    }

    // ------------------------------------------------------------------ my events

    static JsonObject event(Store s, String eventId) {
        if (eventId == null || eventId.isEmpty() || "0".equals(eventId)) {
            return null;
        }
        for (JsonObject e : objects(s.list("chat_events"))) {
            if (eventId.equals(str(e, "event_id"))) {
                return e;
            }
        }
        return EatApi.event(eventId);
    }

    static String eventTitle(Store s, String eventId) {
        JsonObject e = event(s, eventId);
        return e == null ? null : str(e, "event_title");
    }

    /**
     * The event header a conversation about an event shows the viewer (ChatEventInfo): its step
     * from the sign-up of the viewer or, for the publisher, of the other side; a sign-up waiting
     * for the publisher carries the button that agrees to it (/event/agree).
     */
    static JsonObject eventInfo(Store s, String eventId, String viewer, String other) {
        JsonObject e = event(s, eventId);
        if (e == null) {
            return null;
        }
        boolean self = viewer.equals(str(e, "uid"));
        String joiner = self ? other : viewer;
        boolean joined = false;
        for (JsonElement j : e.getAsJsonArray("joins")) {
            joined |= joiner.equals(j.getAsString());
        }
        String agreed = str(e, "agreed");
        String step, desc;
        JsonArray buttons = new JsonArray();
        if (!joined) {
            step = "none";
            desc = self ? "TA还没有报名" : "报名后等对方同意";
        } else if (joiner.equals(agreed)) {
            step = "agreed";
            desc = "约会已达成，结束后可以互相评价";
        } else if (!agreed.isEmpty() || e.get("status").getAsInt() != 1) {
            step = "closed";
            desc = "约会已结束";
        } else if (self) {
            step = "publish_agree";
            desc = "TA报名了，同意后约会达成";
            JsonObject b = new JsonObject();
            b.addProperty("type", "3");
            b.addProperty("action", MAPI + "/event/agree");
            b.addProperty("desc", "同意");
            b.addProperty("ico", 0);
            b.addProperty("post_data", "event_id=" + eventId + "&join_uid=" + joiner);
            buttons.add(b);
        } else {
            step = "join_wait";
            desc = "已报名，等对方同意";
        }
        JsonObject i = new JsonObject();
        i.addProperty("event_title", str(e, "event_title"));
        i.addProperty("step", step);
        i.addProperty("step_color", "#ff6600");
        i.addProperty("step_desc", str(e, "event_date") + " " + str(e, "event_addr") + " " + desc);
        i.addProperty("pay_title", str(e, "money"));
        i.addProperty("pay_color", "#33aa33");
        i.add("button", buttons);
        return i;
    }

    /** The publisher agrees to a sign-up (the header's button); the joiner is told. */
    static Object agree(Store s, Store.User u, Exchange ex) {
        String eventId = ex.param("event_id");
        String joiner = ex.param("join_uid");
        JsonObject before = joiner == null ? null : eventInfo(s, eventId, u.uid, joiner);
        if (before == null || !"publish_agree".equals(str(before, "step"))) {
            return fail("不能同意这个报名");
        }
        if (!EatApi.agree(eventId, joiner)) {
            synchronized (s) {
                event(s, eventId).addProperty("agreed", joiner);
            }
        }
        notifyEvent(joiner, u.uid, u.nickname + "同意了你的报名", eventId, u.uid);
        JsonObject r = ok();
        r.addProperty("publish_uid", u.uid);
        r.addProperty("event_id", eventId);
        r.addProperty("chat_uid", joiner);
        r.add("event_info", eventInfo(s, eventId, u.uid, joiner));
        return r;
    }

    /** Events I published or (join) joined, the dinings /eat/* keeps among them, 10 a page, newest first. */
    static Object myEvents(Store s, Store.User u, int page, boolean join) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        List<JsonObject> all = objects(s.list("chat_events"));
        all.addAll(EatApi.events());
        for (JsonObject e : all) {
            boolean joined = false;
            for (JsonElement j : e.getAsJsonArray("joins")) {
                joined |= u.uid.equals(j.getAsString());
            }
            if (join ? joined : u.uid.equals(str(e, "uid"))) {
                mine.add(e);
            }
        }
        Collections.reverse(mine);
        int from = Math.max(0, page - 1) * LIST_PAGE;
        JsonArray list = new JsonArray();
        for (int i = from; i < mine.size() && i < from + LIST_PAGE; i++) {
            JsonObject e = mine.get(i);
            Store.User host = s.user(str(e, "uid"));
            int joins = e.getAsJsonArray("joins").size();
            JsonObject row = new JsonObject();
            for (String k : new String[] {"event_id", "uid", "event_title", "type_title", "money", "event_addr", "event_date", "add_time"}) {
                row.addProperty(k, str(e, k));
            }
            row.addProperty("status", e.get("status").getAsInt());
            row.addProperty("nickname", host.nickname);
            row.addProperty("face_url", host.face_url);
            row.addProperty("age", String.valueOf(host.age));
            row.addProperty("sex", host.sex);
            row.addProperty("jump_url", MAPI + "/event/detail?event_id=" + str(e, "event_id") + "&publish_uid=" + str(e, "uid"));
            row.addProperty("bottom_title", join ? "和" + host.nickname + "聊聊" : joins + "人报名");
            row.addProperty("bottom_color", join ? "#3399ff" : "#ff6600");
            row.addProperty("button_title", join ? "聊天" : "");
            list.add(row);
        }
        JsonObject r = ok();
        r.add("list", list);
        r.addProperty("curr_page", page);
        r.addProperty("has_more", mine.size() > from + LIST_PAGE ? 1 : 0);
        JsonObject title = new JsonObject();
        title.addProperty("intro", "主题：");
        title.addProperty("event_date", "时间：");
        title.addProperty("addr", "地点：");
        title.addProperty("no_jump_info", "");
        JsonObject colors = new JsonObject();
        colors.addProperty("type_1", "#ff6600");
        colors.addProperty("type_2", "#33aa33");
        title.add("money_color", colors);
        r.add("title_config", title);
        return r;
    }

    // ------------------------------------------------------------------ small helpers

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<JsonObject>(a.size());
        for (JsonElement e : a) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long parseLong(String v, long def) {
        try {
            return v == null || v.trim().isEmpty() ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String blankTo(String v, String def) {
        return v == null || v.trim().isEmpty() ? def : v.trim();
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
