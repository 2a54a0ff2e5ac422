package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What the in-app web pages reach through the "android" bridge: the pages themselves, their ajax
 * targets (whose replies may carry a server-driven "callback"), photo, voice and video uploads,
 * stored voices, and the client's APK.
 */
final class BridgeApi {

    private BridgeApi() {
    }

    static void register(final Backend b) {
        b.store.add(Backend.seed("seed-bridge.json"));

        // A page of the signed-in user (WebCommon's url); its title names the user.
        b.route("/web/page", ex -> {
            Store.User u = ex.user();
            ex.contentType("text/html; charset=utf-8");
            String who = u == null ? "guest" : u.nickname;
            return "<html><head><title>" + who + "</title></head><body>"
                    + b.store.list("web_uploads").size() + " uploads</body></html>";
        });

        // Contact of another user: members get it; others get ok=0 and a server-driven confirm
        // that offers the membership page.
        b.route("/web/unlock", ex -> {
            Store.User u = ex.user();
            Store.User other = b.store.user(String.valueOf(ex.param("uid")));
            if (u == null) {
                return fail("请先登录");
            }
            if (other == null) {
                return fail("用户不存在");
            }
            if (u.is_vip != 1) {
                JsonObject r = fail("开通会员后可查看" + other.nickname + "的联系方式");
                JsonObject data = new JsonObject();
                data.addProperty("url", "http://mapi.app.example/web/page?vip=" + u.uid);
                JsonObject enter = new JsonObject();
                enter.addProperty("pageName", "web");
                enter.addProperty("data", data.toString());
                JsonObject funcData = new JsonObject();
                funcData.addProperty("msg", r.get("msg").getAsString());
                funcData.addProperty("enterLabel", "开通会员");
                funcData.addProperty("enterFunc", "open");
                funcData.addProperty("enterData", enter.toString());
                JsonObject cb = new JsonObject();
                cb.addProperty("funcName", "showConfirm");
                cb.addProperty("funcData", funcData.toString());
                r.addProperty("callback", cb.toString());
                return r;
            }
            JsonObject unlocked = new JsonObject();
            unlocked.addProperty("from", u.uid);
            unlocked.addProperty("to", other.uid);
            b.store.list("web_unlocks").add(unlocked);
            JsonObject r = StartApi.ok();
            r.addProperty("uid", other.uid);
            r.addProperty("nickname", other.nickname);
            r.addProperty("account", other.account);
            r.addProperty("unlocked", count(b.store.list("web_unlocks"), "from", u.uid));
            return r;
        });

        // A reminder about a date, sent from its page: the reply's event_info refreshes the chat's
        // event bar, whose button (a server callback) offers to remind once more.
        b.route("/web/event/remind", ex -> {
            Store.User u = ex.user();
            Store.User other = b.store.user(String.valueOf(ex.param("to_uid")));
            String eventId = ex.param("event_id");
            if (u == null) {
                return fail("请先登录");
            }
            if (other == null || eventId == null) {
                return fail("参数错误");
            }
            JsonObject remind = new JsonObject();
            remind.addProperty("from", u.uid);
            remind.addProperty("to", other.uid);
            remind.addProperty("event_id", eventId);
            b.store.list("web_reminds").add(remind);
            int n = count(b.store.list("web_reminds"), "event_id", eventId);
            JsonObject enter = new JsonObject();
            enter.addProperty("url", "http://mapi.app.example/web/event/remind");
            enter.addProperty("postData", "event_id=" + eventId + "&to_uid=" + other.uid);
            JsonObject funcData = new JsonObject();
            funcData.addProperty("msg", "再提醒" + other.nickname + "一次？");
            funcData.addProperty("enterLabel", "提醒");
            funcData.addProperty("enterFunc", "ajaxRequest");
            funcData.add("enterData", enter);
            JsonObject cb = new JsonObject();
            cb.addProperty("funcName", "showConfirm");
            cb.add("funcData", funcData);
            JsonObject button = new JsonObject();
            button.addProperty("type", "4");
            button.addProperty("desc", "再提醒");
            button.addProperty("ico", 0);
            button.add("callback", cb);
            JsonArray buttons = new JsonArray();
            buttons.add(button);
            JsonObject event = new JsonObject();
            event.addProperty("event_title", "约会提醒");
            event.addProperty("step", "remind");
            event.addProperty("step_desc", "已提醒" + other.nickname + " " + n + " 次");
            event.add("button", buttons);
            JsonObject r = StartApi.ok();
            r.addProperty("reminded", n);
            r.add("event_info", event);
            return r;
        });

        // Photo and video uploads: the file is kept, the reply names where it is.
        b.route("/web/upload", ex -> {
            Store.User u = ex.user();
            if (u == null) {
                return fail("请先登录");
            }
            if (ex.files.isEmpty()) {
                return fail("没有文件");
            }
            String field = ex.files.keySet().iterator().next();
            byte[] data = ex.files.get(field);
            JsonArray ups = b.store.list("web_uploads");
            String kind = ex.param("kind") == null ? "photo" : ex.param("kind");
            JsonObject up = new JsonObject();
            up.addProperty("id", ups.size() + 1);
            up.addProperty("uid", u.uid);
            up.addProperty("kind", kind);
            up.addProperty("size", data.length);
            up.addProperty("name", ex.fileNames.get(field));
            ups.add(up);
            JsonObject r = StartApi.ok();
            r.addProperty("id", ups.size());
            r.addProperty("kind", kind);
            r.addProperty("size", data.length);
            r.addProperty("url", "http://img1.photos.example/web/" + u.uid + "/" + ups.size());
            return r;
        });

        // Voice upload: kept with its length, to be played back from /web/voice/<id>.mp3.
        b.route("/web/voice/upload", ex -> {
            Store.User u = ex.user();
            if (u == null) {
                return fail("请先登录");
            }
            if (ex.files.isEmpty()) {
                return fail("没有录音");
            }
            byte[] data = ex.files.values().iterator().next();
            JsonArray voices = b.store.list("web_voices");
            int id = voices.size() + 1;
            JsonObject v = new JsonObject();
            v.addProperty("id", id);
            v.addProperty("uid", u.uid);
            v.addProperty("seconds", ex.intParam("voice_seconds", 0));
            v.addProperty("size", data.length);
            v.addProperty("data", Base64.getEncoder().encodeToString(data));
            voices.add(v);
            JsonObject r = StartApi.ok();
            r.addProperty("id", id);
            r.addProperty("seconds", ex.intParam("voice_seconds", 0));
            r.addProperty("url", "http://mapi.app.example/web/voice/" + id + ".mp3");
            return r;
        });
        b.route("/web/voice/", ex -> {
            String name = ex.path().substring("/web/voice/".length());
            for (JsonElement e : b.store.list("web_voices")) {
                JsonObject v = e.getAsJsonObject();
                if (name.equals(v.get("id").getAsInt() + ".mp3")) {
                    ex.contentType("audio/mpeg");
                    return Base64.getDecoder().decode(v.get("data").getAsString());
                }
            }
            return null;
        });

        // The client's newest package, built from the release list: an APK (zip) whose manifest
        // entry names the version.
        b.route("/web/apk/", ex -> {
            JsonArray releases = b.store.list("releases");
            JsonObject newest = null;
            for (JsonElement e : releases) {
                JsonObject o = e.getAsJsonObject();
                if (newest == null || o.get("version").getAsInt() > newest.get("version").getAsInt()) {
                    newest = o;
                }
            }
            if (newest == null) {
                return null;
            }
            ex.contentType("application/vnd.android.package-archive");
            return apk(newest);
        });
    }

    static byte[] apk(JsonObject release) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"com.caltatec\" versionCode=\"" + release.get("version").getAsInt()
                + "\" versionName=\"" + release.get("name").getAsString() + "\"/>").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("notes.txt"));
        zip.write(release.get("notes").getAsString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    static int count(JsonArray a, String key, String value) {
        int n = 0;
        for (JsonElement e : a) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                n++;
            }
        }
        return n;
    }

    static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", 0);
        r.addProperty("msg", msg);
        return r;
    }
}
