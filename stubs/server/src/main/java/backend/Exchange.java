package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

/** One request: its parameters (query, url-encoded or multipart body), files, cookies and reply. */
public class Exchange {

    private static final Gson GSON = new Gson();

    final Backend backend;
    final HttpExchange ex;
    public final Map<String, String> params = new HashMap<String, String>();
    /** Every value of a multipart text field, in order (params keeps the last). */
    public final Map<String, List<String>> partValues = new HashMap<String, List<String>>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final Map<String, String> fileNames = new HashMap<String, String>();
    private String contentType = "application/json; charset=utf-8";
    private final Map<String, String> setCookies = new HashMap<String, String>();

    Exchange(Backend backend, HttpExchange ex) {
        this.backend = backend;
        this.ex = ex;
    }

    public String path() {
        return ex.getRequestURI().getPath();
    }

    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int def) {
        String v = params.get(name);
        try {
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String cookie(String name) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) {
            return null;
        }
        for (String line : all) {
            for (String c : line.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                    return c.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    public void setCookie(String name, String value) {
        setCookies.put(name, value);
    }

    /** The logged-in user this request comes from (session cookie), or null. */
    public Store.User user() {
        return backend.store.session(cookie(Store.SESSION_COOKIE));
    }

    public void contentType(String type) {
        contentType = type;
    }

    void serve() throws IOException {
        try {
            parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, this);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
            Backend.Handler h = backend.find(path());
            Object reply = h == null ? null : h.handle(this);
            if (reply == null) {
                send(404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] out;
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
            send(200, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void send(int code, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        for (Map.Entry<String, String> c : setCookies.entrySet()) {
            ex.getResponseHeaders().add("Set-Cookie", c.getKey() + "=" + c.getValue() + "; Path=/");
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    /** Values may come URL-encoded or raw (the app appends some values unencoded). */
    void parseQuery(String q) {
        if (q == null) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
