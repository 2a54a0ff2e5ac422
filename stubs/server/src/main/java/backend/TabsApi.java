package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Home's tabs: the dates list (/event/list, its detail and publish pages), my home's visitors strip
 * (/home/home_visit) and video upload (/home/upload_video), the More page (/more/index, /more/help)
 * and the web pages the tabs post to (/home/index, /vip/index, /notice/index, /other/report). State:
 * dates, visits, notices, reports, the More menu and banners, seeded from seed-tabs.json; times are given there in
 * minutes before the server's start.
 */
final class TabsApi {

    private TabsApi() {
    }

    /** Dates per page of /event/list. */
    static final int PAGE_SIZE = 10;
    /** Visitors in my home's strip. */
    static final int VISITORS_SHOWN = 5;

    private static Backend b;

    static void register(final Backend backend) {
        b = backend;
        JsonObject seed = Backend.seed("seed-tabs.json");
        // visits are shared with the visitors page: appended to whatever another area seeded
        JsonArray visits = seed.remove("visits").getAsJsonArray();
        b.store.add(seed);
        b.store.list("visits").addAll(visits);
        long now = System.currentTimeMillis() / 1000;
        for (String name : new String[] { "dates", "visits" }) {
            for (JsonElement e : b.store.list(name)) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("minutes_ago") && !o.has("time")) {
                    o.addProperty("time", now - o.get("minutes_ago").getAsLong() * 60);
                }
            }
        }

        b.route("/event/list", ex -> { synchronized (b) { return dates(ex); } });
        b.route("/event/detail", ex -> { synchronized (b) { return dateDetail(ex); } });
        b.route("/event/show_publish_type", ex -> { synchronized (b) { return publishPage(ex); } });
        b.route("/home/home_visit", ex -> { synchronized (b) { return homeVisit(ex); } });
        b.route("/home/upload_video", ex -> { synchronized (b) { return uploadVideo(ex); } });
        b.route("/home/index", ex -> { synchronized (b) { return homePage(ex); } });
        b.route("/vip/index", ex -> { synchronized (b) { return vipPage(ex); } });
        b.route("/notice/index", ex -> { synchronized (b) { return noticePage(ex); } });
        b.route("/more/index", ex -> { synchronized (b) { return more(ex); } });
        b.route("/more/help", ex -> { synchronized (b) { return helpPage(ex); } });
        b.route("/other/report", ex -> { synchronized (b) { return reportPage(ex); } });
    }

    // ------------------------------------------------------------------ dates list

    /**
     * One page of dates, newest first or (order=distance) nearest to long_lat first, filtered by
     * same_city (loc_city, else the user's city), title (a category or its group), sex and
     * videoauth of the publisher, prov and city. A page after the first starts after begin_id
     * when that is given, else at its page number; the reply's begin_id is the last date sent, "0"
     * when no more follow. A list whose URL names its kind (type=1 or 2, last in the URL, where
     * the app reads it back) offers publishing a date of that kind; others offer none.
     */
    static JsonObject dates(Exchange ex) {
        Store.User me = ex.user();
        List<JsonObject> found = new ArrayList<JsonObject>();
        String locCity = ex.param("loc_city");
        if (empty(locCity) && me != null) {
            locCity = me.location_city;
        }
        String title = ex.param("title");
        int sex = ex.intParam("sex", 0);
        String prov = ex.param("prov");
        String city = ex.param("city");
        int kind = ex.intParam("type", 0);
        for (JsonElement e : b.store.list("dates")) {
            JsonObject d = e.getAsJsonObject();
            Store.User p = b.store.user(str(d, "publish_uid"));
            if (p == null) {
                continue;
            }
            if ("1".equals(ex.param("same_city")) && !str(d, "city").equals(locCity)) {
                continue;
            }
            if (!empty(title) && !inCategory(str(d, "category"), title)) {
                continue;
            }
            if ((sex == 1 || sex == 2) && p.sex != sex) {
                continue;
            }
            if (ex.intParam("videoauth", 0) == 1 && p.is_videoauth != 1) {
                continue;
            }
            if (!empty(prov) && !str(d, "prov").equals(prov)) {
                continue;
            }
            if (!empty(city) && !str(d, "city").equals(city)) {
                continue;
            }
            found.add(d);
        }
        final double[] from = lngLat(ex.param("long_lat"));
        if ("distance".equals(ex.param("order")) && from != null) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    return Double.compare(metres(x, from), metres(y, from));
                }
            });
        } else {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    int c = Long.compare(y.get("time").getAsLong(), x.get("time").getAsLong());
                    return c != 0 ? c : str(y, "event_id").compareTo(str(x, "event_id"));
                }
            });
        }

        int page = Math.max(1, ex.intParam("page", 1));
        int start = (page - 1) * PAGE_SIZE;
        String beginId = ex.param("begin_id");
        if (page > 1 && !empty(beginId) && !"0".equals(beginId)) {
            start = found.size();
            for (int i = 0; i < found.size(); i++) {
                if (str(found.get(i), "event_id").equals(beginId)) {
                    start = i + 1;
                    break;
                }
            }
        }
        int end = Math.min(found.size(), start + PAGE_SIZE);
        JsonArray list = new JsonArray();
        for (int i = start; i < end; i++) {
            list.add(dateItem(found.get(i), from));
        }
        boolean more = end < found.size();

        JsonObject r = StartApi.ok();
        r.add("list", list);
        r.addProperty("has_more", more ? 1 : 0);
        r.addProperty("begin_id", more && end > 0 ? str(found.get(end - 1), "event_id") : "0");
        r.add("top_user_list", topUsers(found));
        r.addProperty("top_user_url", "http://mapi.app.example/vip/index");
        boolean publish = kind == 1 || kind == 2;
        r.addProperty("publish_title", publish ? "发布邀约" : "");
        r.addProperty("publish_url", publish ? "http://api.service.example/event/show_publish_type?type=" + kind : "");
        JsonObject banner = banner(locCity);
        if (banner != null) {
            r.add("ad_banner", banner);
        }
        JsonObject filter = new JsonObject();
        filter.addProperty("sex", sex == 1 || sex == 2 ? sex : 0);
        filter.addProperty("prov", empty(prov) ? "" : prov);
        r.add("filter_arg", filter);
        JsonObject colors = new JsonObject();
        colors.addProperty("type_1", "#3FB0F0");
        colors.addProperty("type_2", "#E5403A");
        JsonObject titles = new JsonObject();
        titles.addProperty("no_jump_info", "TA还没有通过视频认证，暂不开放主页");
        titles.add("money_color", colors);
        r.add("title_config", titles);
        return r;
    }

    /** A date as the list shows it: the date's own fields plus its publisher's. */
    static JsonObject dateItem(JsonObject d, double[] from) {
        Store.User p = b.store.user(str(d, "publish_uid"));
        JsonObject o = new JsonObject();
        for (String k : new String[] { "event_id", "publish_uid", "type", "event_title", "content_first",
                "content_second", "intro", "money", "img_url", "allow_take_friend" }) {
            if (d.has(k)) {
                o.addProperty(k, str(d, k));
            }
        }
        o.addProperty("type_title", str(d, "category"));
        o.addProperty("event_addr", str(d, "content_second"));
        o.addProperty("add_time", String.valueOf(d.get("time").getAsLong()));
        for (String k : new String[] { "is_hot", "is_top", "event_group" }) {
            o.addProperty(k, d.has(k) ? d.get(k).getAsInt() : 0);
        }
        o.addProperty("nickname", p.nickname);
        o.addProperty("face_url", p.face_url);
        o.addProperty("age", String.valueOf(p.age));
        o.addProperty("sex", p.sex);
        o.addProperty("is_vip", p.is_vip);
        // a publisher's home page is open once they passed the video check
        o.addProperty("is_jump_home", p.is_videoauth);
        if (from != null) {
            double m = metres(d, from);
            o.addProperty("distance", m < 1000 ? Math.round(m) + "m" : String.format(Locale.US, "%.1fkm", m / 1000));
        }
        return o;
    }

    /** The VIP publishers among the dates found, most dates first. */
    static JsonArray topUsers(List<JsonObject> found) {
        final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
        for (JsonObject d : found) {
            Store.User p = b.store.user(str(d, "publish_uid"));
            if (p.is_vip == 1) {
                Integer c = count.get(p.uid);
                count.put(p.uid, c == null ? 1 : c + 1);
            }
        }
        List<String> uids = new ArrayList<String>(count.keySet());
        Collections.sort(uids, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return count.get(y) - count.get(x);
            }
        });
        JsonArray a = new JsonArray();
        for (String uid : uids) {
            Store.User u = b.store.user(uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("face_url", u.face_url);
            o.addProperty("is_vip", u.is_vip);
            a.add(o);
        }
        return a;
    }

    /** The banner for the city, else one for every city; null when there is none. */
    static JsonObject banner(String city) {
        JsonObject any = null;
        for (JsonElement e : b.store.list("date_banners")) {
            JsonObject o = e.getAsJsonObject();
            if (!empty(city) && city.equals(str(o, "city"))) {
                return pick(o, "img_url", "link_url");
            }
            if (empty(str(o, "city")) && any == null) {
                any = pick(o, "img_url", "link_url");
            }
        }
        return any;
    }

    /** Whether a date of this category matches the sort title: the category or its group. */
    static boolean inCategory(String category, String title) {
        if (title.equals(category)) {
            return true;
        }
        for (JsonElement e : b.store.list("date_categories")) {
            JsonObject g = e.getAsJsonObject();
            if (title.equals(str(g, "desc"))) {
                for (JsonElement c : g.getAsJsonArray("child_lib")) {
                    if (c.getAsString().equals(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** "lng,lat" as {lat, lng}, or null. */
    static double[] lngLat(String s) {
        if (empty(s) || s.indexOf(',') < 0) {
            return null;
        }
        try {
            String[] p = s.split(",");
            return new double[] { Double.parseDouble(p[1].trim()), Double.parseDouble(p[0].trim()) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double metres(JsonObject d, double[] from) {
        return Store.distance(from[0], from[1], d.get("lat").getAsDouble(), d.get("lng").getAsDouble());
    }

    static JsonObject findDate(String id) {
        for (JsonElement e : b.store.list("dates")) {
            if (str(e.getAsJsonObject(), "event_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A date's page (WebCommon, from a tap on the list). */
    static String dateDetail(Exchange ex) {
        JsonObject d = findDate(String.valueOf(ex.param("event_id")));
        if (d == null) {
            return page(ex, "约会不存在", "<p>这个约会已经删除了</p>");
        }
        Store.User p = b.store.user(str(d, "publish_uid"));
        return page(ex, str(d, "event_title"), "<p>" + esc(p.nickname) + " · " + p.age + "岁</p><p>"
                + esc(str(d, "content_first")) + "</p><p>" + esc(str(d, "content_second")) + "</p><p>"
                + esc(str(d, "intro")) + "</p>");
    }

    /** The publishing page of a kind of date (the list's publish button). */
    static String publishPage(Exchange ex) {
        StringBuilder s = new StringBuilder("<ul>");
        for (JsonElement e : b.store.list("date_categories")) {
            s.append("<li>").append(esc(str(e.getAsJsonObject(), "desc"))).append("</li>");
        }
        return page(ex, ex.intParam("type", 1) == 2 ? "发布请客" : "发布邀约", s.append("</ul>").toString());
    }

    // ------------------------------------------------------------------ my home

    /** The signed-in user's latest visitors (one entry each), newest first. */
    static JsonObject homeVisit(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        List<JsonObject> mine = visitsOf(me.uid);
        JsonArray list = new JsonArray();
        List<String> seen = new ArrayList<String>();
        for (JsonObject v : mine) {
            Store.User who = b.store.user(str(v, "visitor"));
            if (who == null || seen.contains(who.uid)) {
                continue;
            }
            seen.add(who.uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", who.uid);
            o.addProperty("face", who.face_url);
            o.addProperty("is_new", v.has("is_new") ? v.get("is_new").getAsInt() : 0);
            list.add(o);
            if (list.size() == VISITORS_SHOWN) {
                break;
            }
        }
        JsonObject r = StartApi.ok();
        r.add("list", list);
        return r;
    }

    static List<JsonObject> visitsOf(String uid) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonElement e : b.store.list("visits")) {
            JsonObject v = e.getAsJsonObject();
            if (uid.equals(str(v, "uid"))) {
                mine.add(v);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return Long.compare(time(y), time(x));
            }
        });
        return mine;
    }

    /**
     * My home's video (FragmentHome.refreshVideo): the fields my home page names for it are
     * "video", "cover" and "blur" (the blurred cover), plus video_seconds; it replaces the user's
     * earlier video.
     */
    static JsonObject uploadVideo(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        byte[] video = ex.files.get("video");
        if (video == null || video.length == 0) {
            return fail("没有收到视频");
        }
        JsonArray videos = b.store.list("home_videos");
        for (int i = videos.size() - 1; i >= 0; i--) {
            if (me.uid.equals(str(videos.get(i).getAsJsonObject(), "uid"))) {
                videos.remove(i);
            }
        }
        JsonObject v = new JsonObject();
        v.addProperty("uid", me.uid);
        v.addProperty("name", ex.fileNames.get("video"));
        v.addProperty("bytes", video.length);
        v.addProperty("seconds", (int) Math.ceil(parseDouble(ex.param("video_seconds"))));
        v.addProperty("cover", ex.files.containsKey("cover") && ex.files.containsKey("blur"));
        videos.add(v);
        JsonObject r = StartApi.ok();
        r.addProperty("seconds", v.get("seconds").getAsInt());
        return r;
    }

    /** A user's home page (uid, else the signed-in user's own). */
    static String homePage(Exchange ex) {
        Store.User me = ex.user();
        String uid = ex.param("uid");
        Store.User u = empty(uid) ? me : b.store.user(uid);
        if (u == null) {
            return page(ex, "主页", me == null ? "<p>请先登录</p>" : "<p>用户不存在</p>");
        }
        boolean own = me != null && me.uid.equals(u.uid);
        StringBuilder s = new StringBuilder();
        s.append("<p>").append(u.sex == 1 ? "男" : "女").append(" · ").append(u.age).append("岁 · ")
                .append(esc(u.location_city)).append("</p><p>").append(esc(u.intro)).append("</p>");
        for (JsonElement e : b.store.list("home_videos")) {
            JsonObject v = e.getAsJsonObject();
            if (u.uid.equals(str(v, "uid"))) {
                s.append("<p>视频 ").append(v.get("seconds").getAsInt()).append(" 秒")
                        .append(v.get("cover").getAsBoolean() ? "（有封面）" : "").append("</p>");
            }
        }
        if (own) {
            s.append("<p>最近访客 ").append(visitsOf(u.uid).size()).append(" 人</p>");
        } else if (me != null) {
            // a look at someone's home is a visit
            JsonObject v = new JsonObject();
            v.addProperty("uid", u.uid);
            v.addProperty("visitor", me.uid);
            v.addProperty("time", System.currentTimeMillis() / 1000);
            v.addProperty("is_new", 1);
            b.store.list("visits").add(v);
            ChatApi.notifyVisit(b.store, me.uid, u.uid); // the owner, if connected, is told
        }
        return page(ex, own ? "我的主页" : u.nickname + "的主页", s.toString());
    }

    static String vipPage(Exchange ex) {
        Store.User me = ex.user();
        String body = me == null ? "<p>请先登录</p>"
                : me.is_vip == 1 ? "<p>" + esc(me.nickname) + "，你已是会员</p>"
                        : "<p>" + esc(me.nickname) + "，开通会员可以查看联系方式</p>";
        return page(ex, "会员中心", body);
    }

    /** The signed-in user's notices; showing them marks them read. */
    static String noticePage(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return page(ex, "通知", "<p>请先登录</p>");
        }
        StringBuilder s = new StringBuilder("<ul>");
        int n = 0;
        for (JsonElement e : b.store.list("notices")) {
            JsonObject o = e.getAsJsonObject();
            if (me.uid.equals(str(o, "uid"))) {
                s.append("<li>").append(esc(str(o, "title"))).append("：").append(esc(str(o, "content"))).append("</li>");
                o.addProperty("read", 1);
                n++;
            }
        }
        s.append("</ul>");
        return page(ex, "通知", n == 0 ? "<p>暂无通知</p>" : s.toString());
    }

    /**
     * Reporting a user (to_uid, with the event_id and event_type reported about): a form of
     * reasons; a posted reason is kept in reports.
     */
    static String reportPage(Exchange ex) {
        Store.User me = ex.user();
        Store.User to = b.store.user(ex.param("to_uid"));
        if (me == null || to == null) {
            return page(ex, "举报", me == null ? "<p>请先登录</p>" : "<p>用户不存在</p>");
        }
        if (!empty(ex.param("reason"))) {
            JsonObject r = new JsonObject();
            r.addProperty("uid", me.uid);
            r.addProperty("to_uid", to.uid);
            r.addProperty("event_id", ex.param("event_id"));
            r.addProperty("event_type", ex.param("event_type"));
            r.addProperty("reason", ex.param("reason"));
            b.store.list("reports").add(r);
            return page(ex, "举报", "<p>已收到你对" + esc(to.nickname) + "的举报</p>");
        }
        StringBuilder s = new StringBuilder("<form action=\"/other/report\" method=\"post\">");
        for (String k : new String[] { "to_uid", "event_id", "event_type", "_ua" }) {
            s.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(NearApi.html(ex.param(k))).append("\"/>");
        }
        s.append("<p>举报").append(esc(to.nickname)).append("：<select name=\"reason\">");
        for (String reason : new String[] { "虚假信息", "骚扰", "其他" }) {
            s.append(NearApi.option(reason, reason, ""));
        }
        return page(ex, "举报", s.append("</select></p><p><input type=\"submit\" value=\"提交\"/></p></form>").toString());
    }

    /** Stores a notice for a user, who is told over the socket if connected. */
    static void addNotice(String uid, String title, String content) {
        JsonObject n = new JsonObject();
        n.addProperty("uid", uid);
        n.addProperty("title", title);
        n.addProperty("content", content);
        synchronized (b) {
            b.store.list("notices").add(n);
        }
        ChatApi.notifyNotice(uid, title);
    }

    // ------------------------------------------------------------------ more

    /** The More page's groups; an entry that follows notices has news while some are unread. */
    static JsonObject more(Exchange ex) {
        Store.User me = ex.user();
        JsonArray menu = new JsonArray();
        for (JsonElement e : b.store.list("more_menu")) {
            JsonObject g = e.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement c : g.getAsJsonArray("child_lib")) {
                JsonObject src = c.getAsJsonObject();
                JsonObject item = pick(src, "desc", "action");
                item.addProperty("mId", src.get("mId").getAsInt());
                item.addProperty("type", 0);
                item.addProperty("has_child", 0);
                item.addProperty("has_new", "notices".equals(str(src, "new_of")) && me != null && unreadNotices(me.uid) > 0 ? 1 : 0);
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("has_child", items.size() > 0 ? 1 : 0);
            group.add("child_lib", items);
            menu.add(group);
        }
        JsonObject r = StartApi.ok();
        r.add("menu", menu);
        return r;
    }

    static int unreadNotices(String uid) {
        int n = 0;
        for (JsonElement e : b.store.list("notices")) {
            JsonObject o = e.getAsJsonObject();
            if (uid.equals(str(o, "uid")) && !o.has("read")) {
                n++;
            }
        }
        return n;
    }

    static String helpPage(Exchange ex) {
        StringBuilder s = new StringBuilder();
        for (JsonElement e : b.store.list("help")) {
            JsonObject o = e.getAsJsonObject();
            s.append("<h3>").append(esc(str(o, "q"))).append("</h3><p>").append(esc(str(o, "a"))).append("</p>");
        }
        // the client's newest package (BridgeApi serves it)
        s.append("<p><a href=\"http://mapi.app.example/web/apk/client.apk\">下载最新版客户端</a></p>");
        return page(ex, "帮助", s.toString());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * An HTML page. The app posts its pages with _ua ("a|os|type|version|..."); without it the
     * page only asks to be opened in the app.
     */
    static String page(Exchange ex, String title, String body) {
        ex.contentType("text/html; charset=utf-8");
        String ua = ex.param("_ua");
        if (empty(ua) || !ua.startsWith("a|")) {
            body = "<p>请在客户端中打开</p>";
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body
                + "</body></html>";
    }

    static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 0);
        r.addProperty("msg", msg);
        return r;
    }

    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) {
            r.addProperty(k, str(o, k));
        }
        return r;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static long time(JsonObject o) {
        return o.has("time") ? o.get("time").getAsLong() : 0;
    }

    static double parseDouble(String s) {
        try {
            return empty(s) ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
