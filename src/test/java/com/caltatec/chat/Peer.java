package com.caltatec.chat;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.caltatec.AppHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.ChatApi;
import backend.Store;

/**
 * The other side of a conversation: another user's device, signed in with its own session, on
 * the push socket (frames as the app's SocketWorker writes them) and over HTTP.
 */
public final class Peer implements Closeable {

    final String uid;
    final String token;
    private final Socket socket;
    private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();

    private Peer(String uid) throws IOException {
        Store store = AppHost.backend().store;
        this.uid = uid;
        token = store.openSession(store.user(uid));
        JsonObject conf = store.list("socket").get(0).getAsJsonObject();
        socket = new Socket(System.getProperty("backend.host", "127.0.0.1"), conf.get("port").getAsInt());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                String f;
                while ((f = ChatApi.readFrame(in)) != null) {
                    frames.add(f);
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer-" + uid);
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects and sends the login string; the reply is left in the frames. */
    public static Peer login(String uid) throws IOException {
        Peer p = new Peer(uid);
        p.send("LOGIN:" + p.token);
        return p;
    }

    void send(String body) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(ChatApi.frame(body));
        out.flush();
    }

    /** The next frame that starts with prefix (others are dropped), or null after the wait. */
    String next(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String f = frames.poll(50, TimeUnit.MILLISECONDS);
            if (f != null && f.startsWith(prefix)) {
                return f;
            }
            if (f == null) {
                AppHost.idle(50);
            }
        }
        return null;
    }

    /** A form POST as this user (session cookie); the JSON reply. */
    public JsonObject post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", Store.SESSION_COOKIE + "=" + token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** A GET as this user (a page or a file); the body. */
    String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", Store.SESSION_COOKIE + "=" + token);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
