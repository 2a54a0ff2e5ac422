package backend;

import com.google.gson.JsonObject;

/** Start and frame endpoints: /init, /stat/install. */
final class StartApi {

    private StartApi() {
    }

    static void register(final Backend b) {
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
        // Install statistics: counted, and the reply names the socket server.
        b.route("/stat/install", ex -> {
            b.store.list("installs").add(ex.param("imei") == null ? "" : ex.param("imei"));
            JsonObject config = new JsonObject();
            config.add("socket", b.store.list("socket").size() > 0 ? b.store.list("socket").get(0) : new JsonObject());
            JsonObject r = ok();
            r.add("config", config);
            return r;
        });
    }

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 1);
        return r;
    }
}
