package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * The backend replacement: the app's own server can't be had, so this small server answers the
 * endpoints the app calls, on 127.0.0.1 (the hosts file in stubs/ points every host the app names
 * here). Its state lives in memory, seeded from seed.json; each reply is computed from that state
 * and the request. Areas register their endpoints in {@link #routes}.
 */
public class Backend {

    public interface Handler {
        /** Answers one request; what it returns is sent as the body (a String, byte[] or object as JSON). */
        Object handle(Exchange ex) throws IOException;
    }

    final Map<String, Handler> routes = new TreeMap<String, Handler>();
    public final Store store;
    private HttpServer http;
    private RawFront front;
    private final String host;
    private final int port;

    public Backend(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        store = new Store(seed("seed.json"));
        StartApi.register(this);
        HybridApi.register(this);
        BridgeApi.register(this);
        EatApi.register(this);
        TabsApi.register(this);
        NearApi.register(this);
        ChatApi.register(this);
    }

    /** A seed file of this package: collections by name, each a JSON array. */
    public static JsonObject seed(String resource) {
        InputStream in = Backend.class.getResourceAsStream(resource);
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
    }

    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** The handler of the longest registered path that the request path starts with. */
    Handler find(String path) {
        Handler h = routes.get(path);
        if (h != null) {
            return h;
        }
        String best = null;
        for (String p : routes.keySet()) {
            if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        return best == null ? null : routes.get(best);
    }

    public Backend start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, 0), 50);
        http.createContext("/", ex -> new Exchange(this, ex).serve());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        try {
            front = RawFront.open(host, port, http.getAddress()); // takes the app's raw "|" in URLs
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        if (port == 80) {
            Tls.start(this, host, 443); // https calls (EatPubStep2's /eat/add_eat)
        }
        ChatApi.startSocket(this, host); // the push socket (/config/socket names it)
        return this;
    }

    public void stop() {
        if (front != null) {
            front.close();
        }
        if (http != null) {
            http.stop(0);
        }
        ChatApi.stopSocket();
    }

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("backend.host", "127.0.0.1");
        int port = Integer.getInteger("backend.port", 80);
        new Backend(host, port).start();
        System.out.println("backend replacement listening on " + host + ":" + port);
    }
}
