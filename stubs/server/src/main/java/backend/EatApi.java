package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Dining ("food" tab) and shop endpoints: /eat/*, with the pages the dining screens open
 * (/eat/filter and the others, /sincerity/index). State: shops, wish-gift catalogue, banners,
 * shop follows, sincerity accounts and the dinings (each with its joins, the publisher's wish
 * gifts and each joiner's gifts), seeded from seed-eat.json. Numbers the app parses from strings
 * (latitude, longitude, avg_rating, avg_price, event_time in epoch seconds, charm_point) are sent
 * as numeric strings.
 */
final class EatApi {

    private EatApi() {
    }

    private static Backend b;

    static void register(final Backend backend) {
        b = backend;
        b.store.add(Backend.seed("seed-eat.json"));
        long now = now();
        for (JsonElement e : list("eat_dinings")) {
            JsonObject d = e.getAsJsonObject();
            // seeds give times relative to the start, so they stay in the future
            d.addProperty("event_time", now + d.get("hours_ahead").getAsLong() * 3600);
            d.addProperty("add_time", now - 3600);
            JsonObject shop = shop(str(d, "shop_id"));
            d.addProperty("prov", str(shop, "prov"));
            d.addProperty("city", str(shop, "city"));
            if (!d.has("joins")) {
                d.add("joins", new JsonArray());
            }
            if (!d.has("wish_gifts")) {
                d.add("wish_gifts", new JsonArray());
            }
        }

        b.route("/eat/prepare_publish", ex -> { synchronized (b) { return preparePublish(ex); } });
        b.route("/eat/index", ex -> { synchronized (b) { return index(ex); } });
        b.route("/eat/detail", ex -> { synchronized (b) { return detail(ex); } });
        b.route("/eat/prepare_join_with_gift", ex -> { synchronized (b) { return prepareJoinWithGift(ex); } });
        b.route("/eat/is_impression", ex -> { synchronized (b) { return impression(ex); } });
        b.route("/eat/del_confirm", ex -> { synchronized (b) { return delete(ex); } });
        b.route("/eat/share_eat", ex -> { synchronized (b) { return share(ex); } });
        b.route("/eat/step_confirm", ex -> { synchronized (b) { return signUp(ex); } });
        b.route("/eat/step", ex -> { synchronized (b) { return join(ex); } });
        b.route("/eat/modify", ex -> { synchronized (b) { return modify(ex); } });
        b.route("/eat/add_eat", ex -> { synchronized (b) { return addEat(ex); } });
        b.route("/eat/get_gift_list", ex -> { synchronized (b) { return giftList(ex, false); } });
        b.route("/eat/get_join_gift_list", ex -> { synchronized (b) { return giftList(ex, true); } });
        b.route("/eat/add_eat_gift", ex -> { synchronized (b) { return addGift(ex, false); } });
        b.route("/eat/add_join_gift", ex -> { synchronized (b) { return addGift(ex, true); } });
        b.route("/eat/hide_cancel", ex -> { synchronized (b) { return hideCancel(ex); } });
        b.route("/eat/join_list", ex -> { synchronized (b) { return joinList(ex); } });
        b.route("/eat/my_publish", ex -> { synchronized (b) { return myPublish(ex); } });
        b.route("/eat/get_hot_business_district", ex -> { synchronized (b) { return hotDistricts(ex); } });
        b.route("/eat/search", ex -> { synchronized (b) { return search(ex); } });
        b.route("/eat/get_hot_shop", ex -> { synchronized (b) { return hotShops(ex); } });
        b.route("/eat/get_my_follow_shop", ex -> { synchronized (b) { return followedShops(ex); } });
        b.route("/eat/shop", ex -> { synchronized (b) { return shopDetail(ex); } });
        b.route("/eat/follow_shop", ex -> { synchronized (b) { return follow(ex); } });
        b.route("/eat/get_shop_fans_list", ex -> { synchronized (b) { return shopFans(ex); } });
        b.route("/eat/get_shop_dating_list", ex -> { synchronized (b) { return shopDinings(ex); } });
        b.route("/eat/filter", ex -> { synchronized (b) { return filterPage(ex); } });
        b.route("/eat/topic", ex -> { synchronized (b) { return topicPage(ex); } });
        b.route("/sincerity/index", ex -> { synchronized (b) { return sincerityPage(ex); } });
        b.route("/eat/hide_intro", ex -> { synchronized (b) { return hideIntroPage(ex); } });
        b.route("/eat/improve_rank_intro", ex -> { synchronized (b) { return rankIntroPage(ex); } });
        b.route("/eat/show_gift", ex -> { synchronized (b) { return showGiftPage(ex); } });
        b.route("/eat/shop_review", ex -> { synchronized (b) { return shopReviewPage(ex); } });
        b.route("/eat/shop_photo", ex -> { synchronized (b) { return shopPhotoPage(ex); } });
        b.route("/eat/impression", ex -> { synchronized (b) { return impressionPage(ex); } });
    }

    // ------------------------------------------------------------------ publishing

    /**
     * The publish gate with the figures step 2 needs: ok 2 while the user has a running dining
     * (adding sincerity to it needs the same figures), else 1.
     */
    static JsonObject preparePublish(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        JsonObject r = new JsonObject();
        JsonObject cfg = cfg();
        long balance = balance(me.uid);
        r.addProperty("ok", 1);
        r.addProperty("prov", ex.param("prov"));
        r.addProperty("city", ex.param("city"));
        r.addProperty("sincerity_balance", String.valueOf(balance));
        r.addProperty("min_sincerity", String.valueOf(cfg.get("min_sincerity").getAsInt()));
        r.addProperty("hide_need_sincerity", String.valueOf(cfg.get("hide_need_sincerity").getAsInt()));
        r.addProperty("is_can_hide", balance >= cfg.get("hide_need_sincerity").getAsInt() ? 1 : 0);
        r.addProperty("coefficient", cfg.get("coefficient").getAsDouble());
        // the near-shop list when the city has no business districts to choose from
        r.addProperty("is_jump_near", districts(ex.param("city")).isEmpty() ? 1 : 0);
        r.addProperty("intro_tips", str(cfg, "intro_tips"));
        JsonArray factors = new JsonArray();
        for (JsonObject d : running(ex.param("city"))) {
            if (me.uid.equals(str(d, "publish_uid"))) {
                continue; // ranked against the others
            }
            JsonObject f = new JsonObject();
            f.addProperty("sincerity", d.get("sincerity").getAsInt());
            f.addProperty("event_time", d.get("event_time").getAsLong());
            factors.add(f);
        }
        r.add("order_factor", factors);
        if (activeOf(me.uid) != null) {
            r.addProperty("ok", 2);
            r.addProperty("msg", "你已有一个进行中的饭局");
        }
        return r;
    }

    static JsonObject addEat(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        if (activeOf(me.uid) != null) {
            return fail("你已有一个进行中的饭局");
        }
        JsonObject shop = shop(ex.param("shop_id"));
        if (shop == null) {
            return fail("请选择餐厅");
        }
        long time = longParam(ex, "event_time");
        long now = now();
        if (time <= now) {
            return fail("所选时间是已过去时间");
        }
        if (time - now > cfg().get("max_days").getAsLong() * 86400) {
            return fail("所选时间超出规则限制");
        }
        int sincerity = ex.intParam("sincerity", 0);
        int hide = ex.intParam("is_hide_identity", 0);
        JsonObject acc = account(me.uid);
        if (sincerity < 0 || sincerity > acc.get("sincerity").getAsLong()) {
            return fail("诚意值不足");
        }
        if (hide == 1 && sincerity < cfg().get("hide_need_sincerity").getAsInt()) {
            return fail("匿名发布至少需要" + cfg().get("hide_need_sincerity").getAsInt() + "诚意值");
        }
        acc.addProperty("sincerity", acc.get("sincerity").getAsLong() - sincerity);
        JsonObject d = new JsonObject();
        d.addProperty("event_id", String.valueOf(nextEventId()));
        d.addProperty("publish_uid", me.uid);
        d.addProperty("shop_id", str(shop, "shop_id"));
        d.addProperty("event_time", time);
        d.addProperty("add_time", now);
        d.addProperty("intro", ex.param("intro") == null ? "" : ex.param("intro"));
        d.addProperty("sincerity", sincerity);
        d.addProperty("who_pay", ex.intParam("who_pay", 0));
        d.addProperty("want_sex", ex.intParam("want_sex", 0));
        d.addProperty("how_go", ex.intParam("how_go", 0));
        d.addProperty("allow_take_friend", ex.intParam("allow_take_friend", 0));
        d.addProperty("is_hide_identity", hide);
        d.addProperty("visits", 0);
        d.addProperty("prov", ex.param("prov") != null ? ex.param("prov") : str(shop, "prov"));
        d.addProperty("city", ex.param("city") != null ? ex.param("city") : str(shop, "city"));
        d.add("joins", new JsonArray());
        d.add("wish_gifts", new JsonArray());
        list("eat_dinings").add(d);

        JsonObject r = ok();
        r.addProperty("event_id", str(d, "event_id"));
        r.addProperty("publish_uid", me.uid);
        JsonArray gifts = new JsonArray();
        for (JsonElement e : list("eat_gifts")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("gift_ico", str(g, "gift_ico"));
            o.addProperty("gift_name", str(g, "gift_name"));
            o.addProperty("gift_num", 0);
            o.addProperty("like_percent", likePercent(str(g, "gift_name")) + "%");
            gifts.add(o);
        }
        r.add("gift_info", gifts);
        r.addProperty("gift_tips", str(cfg(), "gift_tips"));
        r.addProperty("success_tips", str(cfg(), "success_tips"));
        r.add("share_info", shareInfo(d));
        r.addProperty("rank", String.valueOf(rank(d)));
        r.addProperty("is_hide_identity", hide);
        // wish gifts are what men bring to women's dinings (EatDetail offers them to men only)
        r.addProperty("is_jump_gift", me.sex == 2 ? 1 : 0);
        return r;
    }

    /** Adds sincerity to one's own dining and changes its intro; replies the new rank. */
    static JsonObject modify(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null || !me.uid.equals(str(d, "publish_uid"))) {
            return fail("不能修改这个饭局");
        }
        if (!active(d)) {
            return fail("该活动已过期");
        }
        int add = ex.intParam("sincerity", 0);
        JsonObject acc = account(me.uid);
        if (add < 0 || add > acc.get("sincerity").getAsLong()) {
            return fail("诚意值不足");
        }
        acc.addProperty("sincerity", acc.get("sincerity").getAsLong() - add);
        d.addProperty("sincerity", d.get("sincerity").getAsInt() + add);
        if (ex.param("intro") != null) {
            d.addProperty("intro", ex.param("intro"));
        }
        JsonObject r = ok();
        JsonObject share = new JsonObject();
        JsonObject w = shareInfo(d);
        share.addProperty("img_url", str(w, "img_url"));
        share.addProperty("title", str(w, "title"));
        share.addProperty("jump_url", str(w, "jump_url"));
        r.add("share_info", share);
        r.addProperty("rank", rank(d));
        return r;
    }

    /** Cancels an anonymous publish (step 3's back): the dining goes and the sincerity comes back. */
    static JsonObject hideCancel(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null || !me.uid.equals(str(d, "publish_uid"))) {
            return fail("不能取消这个饭局");
        }
        if (!d.has("deleted")) {
            d.addProperty("deleted", 1);
            JsonObject acc = account(me.uid);
            acc.addProperty("sincerity", acc.get("sincerity").getAsLong() + d.get("sincerity").getAsInt());
        }
        return ok();
    }

    // ------------------------------------------------------------------ the list

    static JsonObject index(Exchange ex) {
        Store.User me = ex.user();
        String prov = first(ex.param("loc_prov"), ex.param("prov"));
        String city = first(ex.param("loc_city"), ex.param("city"));
        int wantSex = ex.intParam("want_sex", -1);
        double[] at = lngLat(ex.param("long_lat"));
        // the nearest scope that has dinings: the city, else its province, else everywhere
        int showNear = 0, showProv = 0, showAll = 0;
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonObject d : running(null)) {
            if (wantSex < 0 || d.get("want_sex").getAsInt() == wantSex) {
                all.add(d);
            }
        }
        List<JsonObject> found = filter(all, null, city);
        if (found.isEmpty() && prov != null) {
            found = filter(all, prov, null);
            showProv = found.isEmpty() ? 0 : 1;
        }
        if (found.isEmpty() && (city != null || prov != null)) {
            found = all;
            showAll = 1;
        }
        if (!found.isEmpty() && city != null && showProv == 0 && showAll == 0 && at != null) {
            showNear = 1;
        }
        sortByRank(found);
        String lastId = ex.param("last_id");
        int start = 0;
        if (lastId != null && !lastId.isEmpty()) {
            for (int i = 0; i < found.size(); i++) {
                if (str(found.get(i), "event_id").equals(lastId)) {
                    start = i + 1;
                }
            }
        }
        int size = cfg().get("page_size").getAsInt();
        int end = Math.min(found.size(), start + size);
        JsonObject r = ok();
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject item = listItem(found.get(i), me);
            item.addProperty("order_num", String.valueOf(i + 1));
            items.add(item);
        }
        r.add("list", items);
        r.addProperty("last_id", end > start ? str(found.get(end - 1), "event_id") : "");
        r.addProperty("has_more", end < found.size() ? 1 : 0);
        r.addProperty("show_near", showNear);
        r.addProperty("show_prov", showProv);
        r.addProperty("show_all", showAll);
        r.addProperty("highlight_sincerity", 1);
        String scope = showAll == 1 ? "全国" : showProv == 1 ? prov : city == null ? "全国" : city;
        String who = wantSex == 1 ? "邀请男士的" : wantSex == 2 ? "邀请女士的" : "";
        r.addProperty("filter_str", scope + who + "饭局 " + found.size() + "个");
        r.addProperty("filter_button", wantSex >= 0 ? "全部" : "筛选");
        JsonObject arg = new JsonObject();
        arg.addProperty("prov", prov);
        arg.addProperty("city", city);
        r.add("filter_arg", arg);
        // on every page: the list drops its banner when a reply has none
        JsonArray banners = new JsonArray();
        for (JsonElement e : list("eat_banners")) {
            JsonObject bn = e.getAsJsonObject();
            if (city == null || city.equals(str(bn, "city"))) {
                banners.add(bn);
            }
        }
        r.add("banner_list", banners);
        return r;
    }

    static JsonObject myPublish(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return fail("请先登录");
        }
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonElement e : list("eat_dinings")) {
            JsonObject d = e.getAsJsonObject();
            if (me.uid.equals(str(d, "publish_uid")) && !d.has("deleted")) {
                mine.add(d);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject c) {
                return Long.compare(c.get("add_time").getAsLong(), a.get("add_time").getAsLong());
            }
        });
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        JsonObject r = ok();
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            JsonObject d = mine.get(i);
            JsonObject o = new JsonObject();
            JsonObject shop = shop(str(d, "shop_id"));
            o.addProperty("event_id", str(d, "event_id"));
            o.addProperty("publish_uid", me.uid);
            o.addProperty("event_time", String.valueOf(d.get("event_time").getAsLong()));
            o.addProperty("add_time", String.valueOf(d.get("add_time").getAsLong()));
            o.addProperty("intro", str(d, "intro"));
            o.addProperty("join_total", d.getAsJsonArray("joins").size());
            o.addProperty("img_path", str(shop, "s_photo_url"));
            o.addProperty("shop_name", str(shop, "shop_name"));
            o.addProperty("visit_count", d.get("visits").getAsInt());
            o.addProperty("is_agree", agreed(d) != null ? 1 : 0);
            o.addProperty("who_pay", d.get("who_pay").getAsInt());
            o.addProperty("is_hide_identity", d.get("is_hide_identity").getAsInt());
            o.addProperty("is_overdue", active(d) ? 0 : 1);
            o.addProperty("curr_page", page);
            items.add(o);
        }
        r.add("list", items);
        r.addProperty("curr_page", page);
        r.addProperty("has_more", page * size < mine.size() ? 1 : 0);
        return r;
    }

    // ------------------------------------------------------------------ one dining

    static JsonObject detail(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null || d.has("deleted")) {
            return fail(me == null ? "请先登录" : "饭局已下线");
        }
        if (ex.intParam("is_add_visit", 0) == 1 && !me.uid.equals(str(d, "publish_uid"))) {
            d.addProperty("visits", d.get("visits").getAsInt() + 1);
        }
        boolean self = me.uid.equals(str(d, "publish_uid"));
        JsonObject myJoin = joinOf(d, me.uid);
        JsonObject agreed = agreed(d);
        Store.User pub = b.store.user(str(d, "publish_uid"));
        JsonObject shop = shop(str(d, "shop_id"));
        JsonObject e = new JsonObject();
        copyDining(e, d, pub, shop);
        e.addProperty("is_self", self ? 1 : 0);
        e.addProperty("is_join", myJoin != null ? 1 : 0);
        e.addProperty("is_agree_me", myJoin != null && myJoin.has("agreed") ? 1 : 0);
        e.addProperty("is_overdue", active(d) ? 0 : 1);
        e.addProperty("is_finish", agreed != null ? 1 : 0);
        e.addProperty("extra_sincerity", 0);
        e.addProperty("join_new", 0);
        boolean seesPhone = self || (myJoin != null && myJoin.has("agreed"));
        e.addProperty("phone_number", phone(str(d, "publish_uid"), !seesPhone));
        e.addProperty("phone_text", seesPhone ? "" : "对方同意后可看到电话");
        e.addProperty("normal_text", "");
        e.addProperty("distance", distanceText(me, shop));
        e.addProperty("is_show_add_gift_button", self && active(d) ? 1 : 0);
        JsonArray wish = giftsOut(d.getAsJsonArray("wish_gifts"));
        e.add("gift_info", wish);
        int charm = charm(d.getAsJsonArray("wish_gifts"));
        e.addProperty("total_charm_point", charm);
        e.addProperty("gift_tips", str(cfg(), "gift_tips"));
        if (!self && charm > 0) {
            e.addProperty("charm_point_text", "带上TA的愿望礼物报名，魅力值可加" + charm + "点 去看看");
            e.addProperty("charm_point_url", "http://mapi.app.example/eat/show_gift?event_id=" + str(d, "event_id"));
        }
        e.addProperty("is_have_gift", myJoin != null && myJoin.getAsJsonArray("gifts").size() > 0 ? 1 : 0);
        JsonObject rated = self ? agreed : myJoin; // the publisher's rating is kept on the agreed sign-up
        e.addProperty("is_impress", rated != null && rated.has(self ? "publisher_impressed" : "impressed") ? 1 : 0);
        e.addProperty("is_can_impress", agreed != null && (self || myJoin == agreed) ? 1 : 0);
        e.addProperty("is_have_onclick_event", myJoin != null ? 1 : 0);

        JsonArray joins = d.getAsJsonArray("joins");
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        JsonArray rows = new JsonArray();
        int cancelled = 0;
        List<JsonObject> live = new ArrayList<JsonObject>();
        for (JsonElement j : joins) {
            if (j.getAsJsonObject().has("cancelled")) {
                cancelled++;
            } else {
                live.add(j.getAsJsonObject());
            }
        }
        for (int i = (page - 1) * size; i < Math.min(live.size(), page * size); i++) {
            rows.add(joinRow(d, live.get(i), self));
        }
        JsonObject r = ok();
        r.add("event_info", e);
        r.add("join_list", rows);
        r.addProperty("has_more", page * size < live.size() ? 1 : 0);
        r.addProperty("page", page);
        r.addProperty("cancel_count", cancelled);
        if (self && agreed != null) {
            r.add("agree_userinfo", joinRow(d, agreed, true));
        }
        r.addProperty("show_gift_url", "http://mapi.app.example/eat/show_gift?event_id=" + str(d, "event_id"));
        return r;
    }

    /** Whether the viewer may join this dining with gifts (the gift sign-up screen opens on ok 1). */
    static JsonObject prepareJoinWithGift(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        String why = joinRefusal(me, d);
        return why == null ? ok() : fail(why);
    }

    /** step=join_want: the viewer signs up (with the gifts chosen so far, if any). */
    static JsonObject join(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (!"join_want".equals(ex.param("step"))) {
            return fail("未知操作");
        }
        if (me != null && d != null && joinOf(d, me.uid) != null && joinOf(d, me.uid).has("pending")) {
            joinOf(d, me.uid).remove("pending"); // gifts were chosen first, the sign-up completes it
            tellPublisher(me, d);
            return ok();
        }
        String why = joinRefusal(me, d);
        if (why != null) {
            return fail(why);
        }
        JsonObject j = newJoin(me, ex);
        d.getAsJsonArray("joins").add(j);
        tellPublisher(me, d);
        return ok();
    }

    /**
     * The detail's own sign-up (no gift): the reply's callback opens the chat with the publisher,
     * whose bar tells the sign-up; back from it the detail reloads (request code 1, as after a gift
     * sign-up). A refusal is shown.
     */
    static JsonObject signUp(Exchange ex) {
        JsonObject r = join(ex);
        if (r.get("ok").getAsInt() != 1) {
            return StartApi.refused(str(r, "msg"));
        }
        String pub = str(dining(ex.param("event_id")), "publish_uid");
        JsonObject chat = new JsonObject();
        chat.addProperty("postData", "chat_uid=" + pub + "&event_id=" + ex.param("event_id") + "&publish_uid=" + pub + "&event_type=1");
        return StartApi.callback(r, "open", page("open_chat", chat));
    }

    /** A sign-up is a notice for the publisher and an event pushed to them, if connected. */
    private static void tellPublisher(Store.User me, JsonObject d) {
        String publisher = str(d, "publish_uid");
        String text = me.nickname + " 报名了你在" + str(shop(str(d, "shop_id")), "shop_name") + "的饭局";
        TabsApi.addNotice(publisher, "你的饭局有人报名了", text);
        ChatApi.notifyEvent(publisher, me.uid, text, str(d, "event_id"), publisher);
    }

    /** The rating check: the reply's callback opens the impression page, or tells why not. */
    static JsonObject impression(Exchange ex) {
        String why = impressionRefusal(ex.user(), dining(ex.param("event_id")));
        if (why != null) {
            return StartApi.refused(why);
        }
        JsonObject web = new JsonObject();
        web.addProperty("url", "http://mapi.app.example/eat/impression?event_id=" + ex.param("event_id"));
        return StartApi.callback(ok(), "open", page("web", web));
    }

    /** Rating the partner: only between the publisher and the agreed joiner, once each; null when allowed. */
    private static String impressionRefusal(Store.User me, JsonObject d) {
        JsonObject agreed = d == null ? null : agreed(d);
        if (me == null || agreed == null
                || !(me.uid.equals(str(d, "publish_uid")) || me.uid.equals(str(agreed, "uid")))) {
            return "约会达成后才能评价";
        }
        return agreed.has(impressedBy(me, d)) ? "已评价" : null;
    }

    /** Where the rating is kept: the publisher's and the joiner's, both on the agreed sign-up. */
    private static String impressedBy(Store.User me, JsonObject d) {
        return me.uid.equals(str(d, "publish_uid")) ? "publisher_impressed" : "impressed";
    }

    /** The publisher's agreement to a live sign-up (ChatApi's /event/agree); false for no such dining. */
    static boolean agree(String eventId, String joiner) {
        synchronized (b) {
            JsonObject d = dining(eventId);
            if (d == null) {
                return false;
            }
            joinOf(d, joiner).addProperty("agreed", 1);
            return true;
        }
    }

    /** A dining as "my events" and a chat's header read an event (ChatApi.event), or null. */
    static JsonObject event(String eventId) {
        synchronized (b) {
            JsonObject d = dining(eventId);
            return d == null || d.has("deleted") ? null : asEvent(d);
        }
    }

    /** Every dining as an event. */
    static List<JsonObject> events() {
        synchronized (b) {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonElement e : list("eat_dinings")) {
                if (!e.getAsJsonObject().has("deleted")) {
                    out.add(asEvent(e.getAsJsonObject()));
                }
            }
            return out;
        }
    }

    /** The fields of an event (chat_events): joins are the live sign-ups, agreed the one agreed to. */
    private static JsonObject asEvent(JsonObject d) {
        JsonObject shop = shop(str(d, "shop_id"));
        JsonObject e = new JsonObject();
        e.addProperty("event_id", str(d, "event_id"));
        e.addProperty("uid", str(d, "publish_uid"));
        e.addProperty("event_title", str(d, "intro").isEmpty() ? str(shop, "shop_name") : str(d, "intro"));
        e.addProperty("type_title", "饭局");
        e.addProperty("money", d.get("who_pay").getAsInt() == 1 ? "AA" : d.get("who_pay").getAsInt() == 2 ? "你请客" : "我请客");
        e.addProperty("event_addr", str(shop, "shop_name"));
        e.addProperty("event_date", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(d.get("event_time").getAsLong() * 1000)));
        e.addProperty("add_time", ago(d.get("add_time").getAsLong()));
        e.addProperty("status", active(d) ? 1 : 0);
        JsonArray joins = new JsonArray();
        for (JsonElement j : d.getAsJsonArray("joins")) {
            if (!j.getAsJsonObject().has("cancelled") && !j.getAsJsonObject().has("pending")) {
                joins.add(str(j.getAsJsonObject(), "uid"));
            }
        }
        e.add("joins", joins);
        if (agreed(d) != null) {
            e.addProperty("agreed", str(agreed(d), "uid"));
        }
        return e;
    }

    /** The publisher takes a dining offline; the reply's callback tells it, and its button leaves the detail (delEat). */
    static JsonObject delete(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null || !me.uid.equals(str(d, "publish_uid"))) {
            return fail("不能下线这个饭局");
        }
        d.addProperty("deleted", 1);
        JsonObject told = new JsonObject();
        told.addProperty("msg", "饭局已下线");
        told.addProperty("enterFunc", "delEat");
        return StartApi.callback(ok(), "showAlertDialog", told);
    }

    static JsonObject share(Exchange ex) {
        JsonObject d = dining(ex.param("event_id"));
        if (d == null || d.has("deleted")) {
            return fail("饭局已下线");
        }
        JsonObject r = ok();
        r.add("share_info", shareInfo(d));
        return r;
    }

    static JsonObject joinList(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null || !me.uid.equals(str(d, "publish_uid"))) {
            return fail("只有发起人可以管理报名");
        }
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        List<JsonObject> live = new ArrayList<JsonObject>();
        for (JsonElement j : d.getAsJsonArray("joins")) {
            if (!j.getAsJsonObject().has("cancelled") && !j.getAsJsonObject().has("pending")) {
                live.add(j.getAsJsonObject());
            }
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(live.size(), page * size); i++) {
            rows.add(joinRow(d, live.get(i), true));
        }
        JsonObject r = ok();
        r.add("list", rows);
        r.addProperty("join_count", live.size());
        r.addProperty("is_completed", agreed(d) != null ? 1 : 0);
        r.addProperty("is_overdue", active(d) ? 0 : 1);
        return r;
    }

    // ------------------------------------------------------------------ gifts

    /** Wish gifts of a dining, or (join) the gifts the viewer brings to it. */
    static JsonObject giftList(Exchange ex, boolean join) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (me == null || d == null) {
            return fail("饭局不存在");
        }
        JsonArray gifts;
        if (join) {
            JsonObject j = joinOf(d, first(ex.param("join_uid"), me.uid));
            gifts = j == null ? new JsonArray() : j.getAsJsonArray("gifts");
        } else {
            gifts = d.getAsJsonArray("wish_gifts");
        }
        JsonObject r = ok();
        r.add("gift_info", giftsOut(gifts));
        r.addProperty("total_charm_point", String.valueOf(charm(gifts)));
        return r;
    }

    /**
     * The gift page the app opens in its web view: without a gift chosen, the catalogue as a form;
     * posting gift (and num) adds it to the dining's wish list or, for a joiner, to the gifts
     * they bring (their sign-up waits as pending until the step call).
     */
    static Object addGift(Exchange ex, boolean join) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        String gift = ex.param("gift");
        if (gift == null) {
            ex.contentType("text/html; charset=utf-8");
            StringBuilder h = new StringBuilder("<html><body><h3>选择礼物</h3>");
            for (JsonElement e : list("eat_gifts")) {
                JsonObject g = e.getAsJsonObject();
                h.append("<form method='post'><input type='hidden' name='event_id' value='")
                        .append(ex.param("event_id")).append("'/><input type='hidden' name='gift' value='")
                        .append(str(g, "gift_name")).append("'/><img src='").append(str(g, "gift_ico"))
                        .append("'/>").append(str(g, "gift_name")).append(" 魅力+").append(str(g, "charm_point"))
                        .append(" <input name='num' value='1'/><button>送出</button></form>");
            }
            return h.append("</body></html>").toString();
        }
        if (me == null || d == null || gift(gift) == null) {
            return fail("礼物不可用");
        }
        int num = Math.max(1, ex.intParam("num", 1));
        JsonArray gifts;
        if (join) {
            JsonObject j = joinOf(d, me.uid);
            if (j == null) {
                String why = joinRefusal(me, d);
                if (why != null) {
                    return fail(why);
                }
                j = newJoin(me, ex);
                j.addProperty("pending", 1);
                d.getAsJsonArray("joins").add(j);
            }
            gifts = j.getAsJsonArray("gifts");
        } else {
            if (!me.uid.equals(str(d, "publish_uid"))) {
                return fail("只有发起人可以许愿");
            }
            gifts = d.getAsJsonArray("wish_gifts");
        }
        JsonObject have = null;
        for (JsonElement e : gifts) {
            if (gift.equals(str(e.getAsJsonObject(), "gift_name"))) {
                have = e.getAsJsonObject();
            }
        }
        if (have == null) {
            have = new JsonObject();
            have.addProperty("gift_name", gift);
            have.addProperty("gift_num", 0);
            gifts.add(have);
        }
        have.addProperty("gift_num", have.get("gift_num").getAsInt() + num);
        JsonObject r = ok();
        r.addProperty("total_charm_point", String.valueOf(charm(gifts)));
        return r;
    }

    // ------------------------------------------------------------------ shops

    static JsonObject hotDistricts(Exchange ex) {
        String city = ex.param("city");
        JsonObject r = ok();
        JsonArray names = new JsonArray();
        for (String dn : districts(city).keySet()) {
            names.add(dn);
        }
        r.add("hot_business_district_list", names);
        JsonArray words = new JsonArray();
        for (JsonElement w : list("eat_hot_keywords")) {
            words.add(w);
        }
        r.add("hot_keyword_list", words);
        JsonArray cats = new JsonArray();
        for (String c : categories(city)) {
            cats.add(c);
        }
        r.add("categories_of_food_list", cats);
        r.addProperty("hot_shop_sort", 2);
        return r;
    }

    /** Shop search: keyword, region or radius around latitude/longitude, category, sort; paged. */
    static JsonObject search(Exchange ex) {
        Store.User me = ex.user();
        String city = ex.param("city");
        String keyword = ex.param("keyword");
        String region = ex.param("region");
        String category = ex.param("category");
        double lat = doubleParam(ex, "latitude"), lng = doubleParam(ex, "longitude");
        int radius = ex.intParam("radius", 0);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : list("eat_shops")) {
            JsonObject s = e.getAsJsonObject();
            if (city != null && !city.isEmpty() && !"null".equals(city) && !city.equals(str(s, "city"))) {
                continue;
            }
            if (keyword != null && !keyword.isEmpty() && !(str(s, "shop_name").contains(keyword)
                    || str(s, "categories").contains(keyword) || str(s, "regions").contains(keyword))) {
                continue;
            }
            if (region != null && !region.isEmpty() && !region.startsWith("全部")
                    && !region.equals(str(s, "district")) && !region.equals(str(s, "regions"))) {
                continue;
            }
            if (category != null && !category.isEmpty() && !category.startsWith("全部")
                    && !category.equals(str(s, "categories"))) {
                continue;
            }
            if (radius > 0 && (lat <= 0 || lng <= 0 || metres(s, lat, lng) > radius)) {
                continue;
            }
            found.add(s);
        }
        sortShops(found, ex.param("sort"), lat, lng);
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        JsonObject r = ok();
        r.add("poi_list", shopsOut(found, page, size, me, lat, lng));
        r.addProperty("has_more", page * size < found.size() ? 1 : 0);
        JsonArray dl = new JsonArray();
        for (Map.Entry<String, List<String>> e : districts(city).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("district_name", e.getKey());
            JsonArray n = new JsonArray();
            for (String s : e.getValue()) {
                n.add(s);
            }
            o.add("neighborhoods", n);
            dl.add(o);
        }
        r.add("district_list", dl);
        JsonArray cats = new JsonArray();
        cats.add("全部菜系");
        for (String c : categories(city)) {
            cats.add(c);
        }
        r.add("categories_list", cats);
        r.add("sort_list", list("eat_sorts"));
        return r;
    }

    static JsonObject hotShops(Exchange ex) {
        Store.User me = ex.user();
        String city = ex.param("city");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : list("eat_shops")) {
            JsonObject s = e.getAsJsonObject();
            if (city == null || city.isEmpty() || city.equals(str(s, "city"))) {
                found.add(s);
            }
        }
        sortShops(found, ex.param("sort"), 0, 0);
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        JsonObject r = ok();
        r.add("list", shopsOut(found, page, size, me, 0, 0));
        r.addProperty("has_more", page * size < found.size() ? 1 : 0);
        return r;
    }

    static JsonObject followedShops(Exchange ex) {
        Store.User me = ex.user();
        String uid = first(ex.param("uid"), me == null ? null : me.uid);
        if (uid == null) {
            return fail("请先登录");
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : list("eat_follows")) {
            if (uid.equals(str(e.getAsJsonObject(), "uid"))) {
                found.add(shop(str(e.getAsJsonObject(), "shop_id")));
            }
        }
        int page = Math.max(1, ex.intParam("page", 1));
        int size = cfg().get("page_size").getAsInt();
        JsonObject r = ok();
        r.add("list", shopsOut(found, page, size, me, 0, 0));
        r.addProperty("has_more", page * size < found.size() ? 1 : 0);
        return r;
    }

    static JsonObject shopDetail(Exchange ex) {
        Store.User me = ex.user();
        JsonObject s = shop(ex.param("shop_id"));
        if (s == null) {
            return fail("餐厅不存在");
        }
        JsonObject r = ok();
        r.add("shop_info", shopOut(s, me, 0, 0));
        List<String> fans = fans(str(s, "shop_id"));
        JsonArray fansOut = new JsonArray();
        for (int i = 0; i < Math.min(5, fans.size()); i++) {
            Store.User u = b.store.user(fans.get(i));
            JsonObject f = new JsonObject();
            f.addProperty("uid", u.uid);
            f.addProperty("nickname", u.nickname);
            f.addProperty("face_url", u.face_url);
            fansOut.add(f);
        }
        r.add("shop_fans", fansOut);
        r.addProperty("shop_fans_count", fans.size());
        r.addProperty("is_show_fans", fans.isEmpty() ? 0 : 1);
        List<JsonObject> dinings = shopDiningsOf(str(s, "shop_id"));
        r.addProperty("shop_dating_count", dinings.size());
        r.addProperty("is_show_dating", dinings.isEmpty() ? 0 : 1);
        if (!dinings.isEmpty()) {
            JsonObject d = dinings.get(0);
            Store.User pub = b.store.user(str(d, "publish_uid"));
            JsonObject o = new JsonObject();
            o.addProperty("event_id", str(d, "event_id"));
            o.addProperty("uid", pub.uid);
            o.addProperty("shop_id", str(s, "shop_id"));
            o.addProperty("intro", str(d, "intro"));
            o.addProperty("face_url", d.get("is_hide_identity").getAsInt() == 1 ? "" : pub.face_url);
            o.addProperty("sex", pub.sex);
            o.addProperty("event_time", String.valueOf(d.get("event_time").getAsLong()));
            o.addProperty("sincerity", String.valueOf(d.get("sincerity").getAsInt()));
            o.addProperty("want_sex", d.get("want_sex").getAsInt());
            o.addProperty("join_total", d.getAsJsonArray("joins").size());
            r.add("shop_dating", o);
        }
        r.addProperty("has_photo_url", s.get("photo_count").getAsInt() > 0 ? 1 : 0);
        r.addProperty("has_review_list_url", Integer.parseInt(str(s, "review_count")) > 0 ? 1 : 0);
        return r;
    }

    /** Follows the shop, or unfollows it when already followed (one call toggles). */
    static JsonObject follow(Exchange ex) {
        Store.User me = ex.user();
        JsonObject s = shop(ex.param("shop_id"));
        if (me == null || s == null) {
            return fail(me == null ? "请先登录" : "餐厅不存在");
        }
        JsonArray follows = list("eat_follows");
        for (int i = 0; i < follows.size(); i++) {
            JsonObject f = follows.get(i).getAsJsonObject();
            if (me.uid.equals(str(f, "uid")) && str(s, "shop_id").equals(str(f, "shop_id"))) {
                follows.remove(i);
                JsonObject r = ok();
                r.addProperty("msg", "已取消关注");
                return r;
            }
        }
        JsonObject f = new JsonObject();
        f.addProperty("uid", me.uid);
        f.addProperty("shop_id", str(s, "shop_id"));
        follows.add(f);
        JsonObject r = ok();
        r.addProperty("msg", "已关注");
        return r;
    }

    static JsonObject shopFans(Exchange ex) {
        JsonObject s = shop(ex.param("shop_id"));
        if (s == null) {
            return fail("餐厅不存在");
        }
        List<String> fans = fans(str(s, "shop_id"));
        // "page" carries the last uid of the previous page
        String after = ex.param("page");
        int start = 0;
        for (int i = 0; after != null && i < fans.size(); i++) {
            if (fans.get(i).equals(after)) {
                start = i + 1;
            }
        }
        int end = Math.min(fans.size(), start + cfg().get("page_size").getAsInt());
        JsonArray out = new JsonArray();
        for (int i = start; i < end; i++) {
            Store.User u = b.store.user(fans.get(i));
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("nickname", u.nickname);
            o.addProperty("face_url", u.face_url);
            o.addProperty("age", String.valueOf(u.age));
            o.addProperty("sex", u.sex);
            o.addProperty("intro", u.intro);
            out.add(o);
        }
        JsonObject r = ok();
        r.add("list", out);
        r.addProperty("last_id", end > start && end < fans.size() ? fans.get(end - 1) : "");
        return r;
    }

    static JsonObject shopDinings(Exchange ex) {
        Store.User me = ex.user();
        JsonObject r = ok();
        JsonArray out = new JsonArray();
        for (JsonObject d : shopDiningsOf(ex.param("shop_id"))) {
            out.add(listItem(d, me));
        }
        r.add("list", out);
        r.addProperty("has_more", 0);
        return r;
    }

    // ------------------------------------------------------------------ pages

    /**
     * The list's filter page, posted the list's own postData (loc_prov, loc_city, ...): whom a
     * dining invites; the choice goes back to the list as its postData through android.searchEat.
     */
    static Object filterPage(Exchange ex) {
        ex.contentType("text/html; charset=utf-8");
        if ("1".equals(ex.param("apply"))) {
            List<String> post = new ArrayList<String>();
            for (String k : new String[] { "loc_prov", "loc_city", "want_sex" }) {
                if (first(ex.param(k), null) != null) {
                    post.add(k + "=" + ex.param(k));
                }
            }
            JsonObject choice = new JsonObject();
            choice.addProperty("postData", String.join("&", post));
            return "<html><head><meta charset=\"utf-8\"></head><body><script>android.searchEat('"
                    + choice.toString().replace("'", "\\'") + "');</script></body></html>";
        }
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>筛选</title></head><body>");
        h.append("<form action=\"/eat/filter\" method=\"post\"><input type=\"hidden\" name=\"apply\" value=\"1\"/>");
        for (String k : new String[] { "loc_prov", "loc_city" }) {
            h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(NearApi.html(ex.param(k))).append("\"/>");
        }
        String sex = ex.param("want_sex") == null ? "" : ex.param("want_sex");
        h.append("<p>邀请：<select name=\"want_sex\">").append(NearApi.option("", "不限", sex))
                .append(NearApi.option("1", "邀请男士的", sex)).append(NearApi.option("2", "邀请女士的", sex));
        return h.append("</select></p><p><input type=\"submit\" value=\"确定\"/></p></form></body></html>").toString();
    }

    /** A banner's topic (id, as its link_url names it): its city's running dinings, best ranked first. */
    static String topicPage(Exchange ex) {
        for (JsonElement e : list("eat_banners")) {
            JsonObject bn = e.getAsJsonObject();
            if (str(bn, "link_url").endsWith("?id=" + ex.param("id"))) {
                List<JsonObject> found = running(str(bn, "city"));
                sortByRank(found);
                StringBuilder h = new StringBuilder("<ul>");
                for (JsonObject d : found) {
                    h.append("<li>").append(TabsApi.esc(str(shop(str(d, "shop_id")), "shop_name"))).append("：")
                            .append(TabsApi.esc(str(d, "intro"))).append(" 诚意 ").append(d.get("sincerity").getAsInt()).append("</li>");
                }
                return TabsApi.page(ex, str(bn, "intro"), h.append("</ul>").toString());
            }
        }
        return TabsApi.page(ex, "专题", "<p>专题不存在</p>");
    }

    /** My sincerity: the balance and what my running dining holds. */
    static String sincerityPage(Exchange ex) {
        Store.User me = ex.user();
        if (me == null) {
            return TabsApi.page(ex, "诚意值", "<p>请先登录</p>");
        }
        StringBuilder h = new StringBuilder("<p>剩余诚意值：").append(balance(me.uid)).append("</p>");
        JsonObject mine = activeOf(me.uid);
        if (mine != null) {
            h.append("<p>").append(TabsApi.esc(str(shop(str(mine, "shop_id")), "shop_name"))).append("的饭局：诚意 ")
                    .append(mine.get("sincerity").getAsInt()).append("，今日排名 ").append(rank(mine)).append("</p>");
        }
        return TabsApi.page(ex, "诚意值", h.toString());
    }

    static String hideIntroPage(Exchange ex) {
        Store.User me = ex.user();
        int need = cfg().get("hide_need_sincerity").getAsInt();
        return TabsApi.page(ex, "匿名发布", "<p>诚意值至少" + need + "时可以匿名发布，对方看不到你的昵称和头像。</p>"
                + (me == null ? "" : "<p>你现有诚意值" + balance(me.uid) + "。</p>"));
    }

    static String rankIntroPage(Exchange ex) {
        return TabsApi.page(ex, "提高排名", "<p>排名按诚意值计算，离饭局开始每多半小时减" + cfg().get("coefficient").getAsDouble()
                + "；诚意值越高、时间越近，排名越靠前。</p>");
    }

    /** A dining's wish gifts and, for its publisher, the gifts each joiner brings. */
    static String showGiftPage(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        if (d == null) {
            return TabsApi.page(ex, "礼物", "<p>饭局不存在</p>");
        }
        StringBuilder h = new StringBuilder("<h3>愿望礼物</h3>").append(giftsHtml(d.getAsJsonArray("wish_gifts")));
        for (JsonElement e : d.getAsJsonArray("joins")) {
            JsonObject j = e.getAsJsonObject();
            if (me != null && me.uid.equals(str(d, "publish_uid")) && !j.has("cancelled") && j.getAsJsonArray("gifts").size() > 0) {
                h.append("<h3>").append(TabsApi.esc(b.store.user(str(j, "uid")).nickname)).append("带来</h3>")
                        .append(giftsHtml(j.getAsJsonArray("gifts")));
            }
        }
        return TabsApi.page(ex, "礼物", h.toString());
    }

    private static String giftsHtml(JsonArray gifts) {
        StringBuilder h = new StringBuilder("<ul>");
        for (JsonElement e : giftsOut(gifts)) {
            JsonObject g = e.getAsJsonObject();
            h.append("<li>").append(TabsApi.esc(str(g, "gift_name"))).append("x").append(str(g, "gift_num")).append("</li>");
        }
        return h.append("</ul><p>魅力值 ").append(charm(gifts)).append("</p>").toString();
    }

    static String shopReviewPage(Exchange ex) {
        JsonObject s = shop(ex.param("shop_id"));
        return TabsApi.page(ex, "网友点评", s == null ? "<p>餐厅不存在</p>" : "<h3>" + TabsApi.esc(str(s, "shop_name")) + "</h3><p>评分 "
                + str(s, "avg_rating") + " · 人均 " + str(s, "avg_price") + "元 · " + str(s, "review_count") + "条点评</p>");
    }

    static String shopPhotoPage(Exchange ex) {
        JsonObject s = shop(ex.param("shop_id"));
        return TabsApi.page(ex, "餐厅图片", s == null ? "<p>餐厅不存在</p>" : "<h3>" + TabsApi.esc(str(s, "shop_name")) + "</h3><img src=\""
                + str(s, "photo_url") + "\"/><p>共" + s.get("photo_count").getAsInt() + "张</p>");
    }

    /** The impression page (event_id): a form of impressions of the partner; the one posted is recorded. */
    static String impressionPage(Exchange ex) {
        Store.User me = ex.user();
        JsonObject d = dining(ex.param("event_id"));
        String why = impressionRefusal(me, d);
        if (why != null) {
            return TabsApi.page(ex, "评价", "<p>" + why + "</p>");
        }
        if (!TabsApi.empty(ex.param("impression"))) {
            agreed(d).addProperty(impressedBy(me, d), ex.param("impression"));
            return TabsApi.page(ex, "评价", "<p>已评价</p>");
        }
        StringBuilder h = new StringBuilder("<form action=\"/eat/impression\" method=\"post\">");
        for (String k : new String[] { "event_id", "_ua" }) {
            h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(NearApi.html(ex.param(k))).append("\"/>");
        }
        h.append("<p>对TA的印象：<select name=\"impression\">");
        for (String word : new String[] { "靠谱", "准时", "健谈" }) {
            h.append(NearApi.option(word, word, ""));
        }
        return TabsApi.page(ex, "评价", h.append("</select></p><p><input type=\"submit\" value=\"提交\"/></p></form>").toString());
    }

    // ------------------------------------------------------------------ building replies

    /** One row of the dining list (EatListEntity). */
    private static JsonObject listItem(JsonObject d, Store.User viewer) {
        Store.User pub = b.store.user(str(d, "publish_uid"));
        JsonObject shop = shop(str(d, "shop_id"));
        JsonObject o = new JsonObject();
        copyDining(o, d, pub, shop);
        o.addProperty("avg_price", str(shop, "avg_price"));
        o.addProperty("categories", str(shop, "categories"));
        o.addProperty("is_vip", pub.is_vip);
        o.addProperty("is_top", 0);
        o.addProperty("is_hot", d.get("visits").getAsInt() >= 20 ? 1 : 0);
        o.addProperty("is_have_gift", d.getAsJsonArray("wish_gifts").size() > 0 ? 1 : 0);
        o.addProperty("eat_tag", d.get("who_pay").getAsInt() == 1 ? "AA" : "");
        o.addProperty("order_num", String.valueOf(rank(d)));
        return o;
    }

    /** The fields EatListEntity and EatEventEntity share. */
    private static void copyDining(JsonObject o, JsonObject d, Store.User pub, JsonObject shop) {
        boolean hide = d.get("is_hide_identity").getAsInt() == 1;
        o.addProperty("event_id", str(d, "event_id"));
        o.addProperty("publish_uid", pub.uid);
        o.addProperty("nickname", hide ? "匿名用户" : pub.nickname);
        o.addProperty("face_url", hide ? "" : pub.face_url);
        o.addProperty("age", String.valueOf(pub.age));
        o.addProperty("sex", pub.sex);
        o.addProperty("event_time", String.valueOf(d.get("event_time").getAsLong()));
        o.addProperty("add_time", String.valueOf(d.get("add_time").getAsLong()));
        o.addProperty("intro", str(d, "intro"));
        o.addProperty("img_url", str(shop, "photo_url"));
        o.addProperty("visit_count", d.get("visits").getAsInt());
        o.addProperty("allow_take_friend", d.get("allow_take_friend").getAsInt());
        o.addProperty("who_pay", d.get("who_pay").getAsInt());
        o.addProperty("want_sex", d.get("want_sex").getAsInt());
        o.addProperty("how_go", d.get("how_go").getAsInt());
        o.addProperty("sincerity", d.get("sincerity").getAsInt());
        o.addProperty("is_hide_identity", hide ? 1 : 0);
        o.addProperty("bgcolor", "F8F8F8");
        int joins = 0;
        for (JsonElement j : d.getAsJsonArray("joins")) {
            if (!j.getAsJsonObject().has("cancelled") && !j.getAsJsonObject().has("pending")) {
                joins++;
            }
        }
        o.addProperty("join_total", joins);
        o.add("shop_info", shopOut(shop, null, 0, 0));
    }

    /** A shop as ShopDetailEntity, with the viewer's follow flag and the distance from lat/lng. */
    private static JsonObject shopOut(JsonObject s, Store.User viewer, double lat, double lng) {
        JsonObject o = s.deepCopy();
        o.remove("district");
        o.remove("prov");
        o.addProperty("fans_count", String.valueOf(fans(str(s, "shop_id")).size()));
        o.addProperty("dating_count", String.valueOf(shopDiningsOf(str(s, "shop_id")).size()));
        o.addProperty("img_path", str(s, "s_photo_url"));
        o.addProperty("review_list_url", "http://api.example/eat/shop_review?shop_id=" + str(s, "shop_id"));
        o.addProperty("is_follow", viewer != null && fans(str(s, "shop_id")).contains(viewer.uid) ? 1 : 0);
        o.addProperty("distance", lat > 0 && lng > 0 ? km(metres(s, lat, lng)) : "");
        return o;
    }

    private static JsonArray shopsOut(List<JsonObject> shops, int page, int size, Store.User me, double lat, double lng) {
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(shops.size(), page * size); i++) {
            out.add(shopOut(shops.get(i), me, lat, lng));
        }
        return out;
    }

    private static JsonObject joinRow(JsonObject d, JsonObject j, boolean forPublisher) {
        Store.User u = b.store.user(str(j, "uid"));
        JsonObject o = new JsonObject();
        o.addProperty("join_uid", u.uid);
        o.addProperty("uid", u.uid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("face_url", u.face_url);
        o.addProperty("age", String.valueOf(u.age));
        o.addProperty("sex", u.sex);
        o.addProperty("event_id", str(d, "event_id"));
        o.addProperty("publish_uid", str(d, "publish_uid"));
        o.addProperty("is_agree", j.has("agreed") ? 1 : 0);
        o.addProperty("is_hide_identity", 0);
        o.addProperty("show_time", ago(j.get("time").getAsLong()));
        o.addProperty("phone_number", phone(u.uid, !(forPublisher && j.has("agreed"))));
        o.addProperty("long_lat", u.lng + "," + u.lat);
        return o;
    }

    private static JsonObject newJoin(Store.User me, Exchange ex) {
        JsonObject j = new JsonObject();
        j.addProperty("uid", me.uid);
        j.addProperty("time", now());
        if (ex.param("using_city") != null) {
            j.addProperty("city", ex.param("using_city"));
        }
        j.add("gifts", new JsonArray());
        return j;
    }

    private static String joinRefusal(Store.User me, JsonObject d) {
        if (me == null) {
            return "请先登录";
        }
        if (d == null || !active(d)) {
            return "饭局已结束";
        }
        if (me.uid.equals(str(d, "publish_uid"))) {
            return "不能报名自己的饭局";
        }
        JsonObject j = joinOf(d, me.uid);
        if (j != null && !j.has("pending")) {
            return "你已报名";
        }
        int want = d.get("want_sex").getAsInt();
        if (want != 0 && want != me.sex) {
            return want == 1 ? "TA想约一位男士" : "TA想约一位女士";
        }
        return null;
    }

    private static JsonArray giftsOut(JsonArray gifts) {
        JsonArray out = new JsonArray();
        for (JsonElement e : gifts) {
            JsonObject have = e.getAsJsonObject();
            JsonObject g = gift(str(have, "gift_name"));
            JsonObject o = new JsonObject();
            o.addProperty("gift_name", str(g, "gift_name"));
            o.addProperty("gift_ico", str(g, "gift_ico"));
            o.addProperty("charm_point", str(g, "charm_point"));
            o.addProperty("gift_num", have.get("gift_num").getAsInt());
            o.addProperty("type", 0);
            out.add(o);
        }
        return out;
    }

    private static int charm(JsonArray gifts) {
        int sum = 0;
        for (JsonElement e : gifts) {
            JsonObject have = e.getAsJsonObject();
            sum += have.get("gift_num").getAsInt() * Integer.parseInt(str(gift(str(have, "gift_name")), "charm_point"));
        }
        return sum;
    }

    /** Share of wish lists naming this gift, in percent. */
    private static int likePercent(String gift) {
        int lists = 0, with = 0;
        for (JsonElement e : list("eat_dinings")) {
            JsonArray w = e.getAsJsonObject().getAsJsonArray("wish_gifts");
            if (w != null && w.size() > 0) {
                lists++;
                for (JsonElement g : w) {
                    if (gift.equals(str(g.getAsJsonObject(), "gift_name"))) {
                        with++;
                        break;
                    }
                }
            }
        }
        return lists == 0 ? 0 : with * 100 / lists;
    }

    private static JsonObject shareInfo(JsonObject d) {
        Store.User pub = b.store.user(str(d, "publish_uid"));
        JsonObject shop = shop(str(d, "shop_id"));
        JsonObject w = new JsonObject();
        boolean hide = d.get("is_hide_identity").getAsInt() == 1;
        w.addProperty("title", (hide ? "有人" : pub.nickname) + "约你在" + str(shop, "shop_name") + "吃饭");
        w.addProperty("content", str(d, "intro"));
        w.addProperty("img_url", str(shop, "s_photo_url"));
        w.addProperty("share_id", str(d, "event_id"));
        w.addProperty("jump_url", "http://mapi.app.example/eat/share?event_id=" + str(d, "event_id"));
        return w;
    }

    // ------------------------------------------------------------------ state

    private static JsonArray list(String name) {
        return b.store.list(name);
    }

    private static JsonObject cfg() {
        return list("eat_config").get(0).getAsJsonObject();
    }

    private static JsonObject shop(String id) {
        return find("eat_shops", "shop_id", id);
    }

    private static JsonObject gift(String name) {
        return find("eat_gifts", "gift_name", name);
    }

    private static JsonObject dining(String id) {
        return find("eat_dinings", "event_id", id);
    }

    private static JsonObject find(String list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : list(list)) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject account(String uid) {
        JsonObject a = find("eat_accounts", "uid", uid);
        if (a == null) {
            a = new JsonObject();
            a.addProperty("uid", uid);
            a.addProperty("sincerity", 0);
            a.addProperty("phone", "");
            list("eat_accounts").add(a);
        }
        return a;
    }

    private static long balance(String uid) {
        return account(uid).get("sincerity").getAsLong();
    }

    private static String phone(String uid, boolean masked) {
        String p = str(account(uid), "phone");
        if (!masked || p.length() < 7) {
            return p;
        }
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    private static long nextEventId() {
        long max = 0;
        for (JsonElement e : list("eat_dinings")) {
            max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), "event_id")));
        }
        return max + 1;
    }

    private static boolean active(JsonObject d) {
        return !d.has("deleted") && d.get("event_time").getAsLong() > now();
    }

    /** Running dinings, of one city or (null) all. */
    private static List<JsonObject> running(String city) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : list("eat_dinings")) {
            JsonObject d = e.getAsJsonObject();
            if (active(d) && (city == null || city.equals(str(d, "city")))) {
                out.add(d);
            }
        }
        return out;
    }

    private static JsonObject activeOf(String uid) {
        for (JsonObject d : running(null)) {
            if (uid.equals(str(d, "publish_uid"))) {
                return d;
            }
        }
        return null;
    }

    private static List<JsonObject> filter(List<JsonObject> in, String prov, String city) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject d : in) {
            if ((city == null || city.equals(str(d, "city"))) && (prov == null || prov.equals(str(d, "prov")))) {
                out.add(d);
            }
        }
        return out;
    }

    private static JsonObject joinOf(JsonObject d, String uid) {
        for (JsonElement j : d.getAsJsonArray("joins")) {
            if (uid != null && uid.equals(str(j.getAsJsonObject(), "uid")) && !j.getAsJsonObject().has("cancelled")) {
                return j.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject agreed(JsonObject d) {
        for (JsonElement j : d.getAsJsonArray("joins")) {
            if (j.getAsJsonObject().has("agreed")) {
                return j.getAsJsonObject();
            }
        }
        return null;
    }

    /** The app's own ranking: sincerity less the coefficient for each half hour still to wait. */
    private static double score(JsonObject d, long now) {
        long offset = d.get("event_time").getAsLong() - now;
        return d.get("sincerity").getAsInt() - (offset / 1800) * cfg().get("coefficient").getAsDouble();
    }

    private static void sortByRank(List<JsonObject> list) {
        final long now = now();
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject c) {
                int byScore = Double.compare(score(c, now), score(a, now));
                return byScore != 0 ? byScore : str(a, "event_id").compareTo(str(c, "event_id"));
            }
        });
    }

    private static int rank(JsonObject d) {
        List<JsonObject> same = running(str(d, "city"));
        sortByRank(same);
        return same.indexOf(d) + 1;
    }

    /** Business districts of a city's shops, each with its neighbourhoods, most shops first. */
    private static Map<String, List<String>> districts(String city) {
        final Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
        for (JsonElement e : list("eat_shops")) {
            JsonObject s = e.getAsJsonObject();
            if (city != null && !city.equals(str(s, "city"))) {
                continue;
            }
            String dn = str(s, "district");
            if (!out.containsKey(dn)) {
                out.put(dn, new ArrayList<String>());
                count.put(dn, 0);
            }
            count.put(dn, count.get(dn) + 1);
            if (!out.get(dn).contains(str(s, "regions"))) {
                out.get(dn).add(str(s, "regions"));
            }
        }
        List<String> keys = new ArrayList<String>(out.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String c) {
                return count.get(c) - count.get(a);
            }
        });
        Map<String, List<String>> sorted = new LinkedHashMap<String, List<String>>();
        for (String k : keys) {
            sorted.put(k, out.get(k));
        }
        return sorted;
    }

    private static List<String> categories(String city) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : list("eat_shops")) {
            JsonObject s = e.getAsJsonObject();
            if ((city == null || city.equals(str(s, "city"))) && !out.contains(str(s, "categories"))) {
                out.add(str(s, "categories"));
            }
        }
        return out;
    }

    private static List<String> fans(String shopId) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : list("eat_follows")) {
            if (str(e.getAsJsonObject(), "shop_id").equals(shopId)) {
                out.add(str(e.getAsJsonObject(), "uid"));
            }
        }
        return out;
    }

    private static List<JsonObject> shopDiningsOf(String shopId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject d : running(null)) {
            if (str(d, "shop_id").equals(shopId)) {
                out.add(d);
            }
        }
        sortByRank(out);
        return out;
    }

    /** Sort keys of eat_sorts: 7 nearest, 2 best rated, 3 cheapest, else most dinings. */
    private static void sortShops(List<JsonObject> shops, String sort, final double lat, final double lng) {
        final String key = sort == null ? "1" : sort;
        Collections.sort(shops, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject c) {
                if ("7".equals(key) && lat > 0 && lng > 0) {
                    return Double.compare(metres(a, lat, lng), metres(c, lat, lng));
                }
                if ("2".equals(key)) {
                    return Double.compare(Double.parseDouble(str(c, "avg_rating")), Double.parseDouble(str(a, "avg_rating")));
                }
                if ("3".equals(key)) {
                    return Integer.parseInt(str(a, "avg_price")) - Integer.parseInt(str(c, "avg_price"));
                }
                return shopDiningsOf(str(c, "shop_id")).size() - shopDiningsOf(str(a, "shop_id")).size();
            }
        });
    }

    private static double metres(JsonObject shop, double lat, double lng) {
        return Store.distance(lat, lng, Double.parseDouble(str(shop, "latitude")), Double.parseDouble(str(shop, "longitude")));
    }

    private static String distanceText(Store.User u, JsonObject shop) {
        return u.lat == 0 && u.lng == 0 ? "" : km(metres(shop, u.lat, u.lng));
    }

    private static String km(double m) {
        return m < 1000 ? Math.round(m) + "m" : String.format(Locale.US, "%.1fkm", m / 1000);
    }

    private static String ago(long seconds) {
        long m = Math.max(0, now() - seconds) / 60;
        return m < 1 ? "刚刚" : m < 60 ? m + "分钟前" : m < 1440 ? (m / 60) + "小时前" : (m / 1440) + "天前";
    }

    // ------------------------------------------------------------------ small helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String first(String a, String c) {
        return a != null && !a.isEmpty() ? a : c != null && !c.isEmpty() ? c : null;
    }

    private static long longParam(Exchange ex, String name) {
        try {
            return Long.parseLong(ex.param(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double doubleParam(Exchange ex, String name) {
        try {
            return Double.parseDouble(ex.param(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double[] lngLat(String s) {
        if (s == null || !s.contains(",")) {
            return null;
        }
        try {
            String[] p = s.split(",");
            return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** What HttpFunctionHelper.open takes: a page name and its data. */
    private static JsonObject page(String pageName, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("pageName", pageName);
        o.add("data", data);
        return o;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 1);
        return r;
    }

    private static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 0);
        r.addProperty("msg", msg);
        return r;
    }
}
