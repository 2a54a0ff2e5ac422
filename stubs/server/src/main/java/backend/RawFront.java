package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend's front door on its port. The app's com.net requests put the raw "_ua" value (with
 * "|") in the query string, as real web servers accept, while the JDK's HttpServer answers such a
 * request line with 400. So this takes each connection, percent-encodes the characters of the
 * request target that java.net.URI refuses, and passes the request on to the HttpServer listening
 * on a private port, one request per connection ("Connection: close" both ways).
 */
final class RawFront {

    private static final String URI_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            + "-._~:/?#[]@!$&'()*+,;=%";

    private final ServerSocket server;
    private final InetSocketAddress target;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-front");
        t.setDaemon(true);
        return t;
    });

    private RawFront(ServerSocket server, InetSocketAddress target) {
        this.server = server;
        this.target = target;
    }

    /** Listens on host:port and passes requests to target. */
    static RawFront open(String host, int port, InetSocketAddress target) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        final RawFront f = new RawFront(s, target);
        f.pool.execute(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    f.pool.execute(() -> f.serve(c));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return f;
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket up = new Socket(target.getAddress(), target.getPort())) {
            c.setSoTimeout(120000);
            up.setSoTimeout(120000);
            InputStream in = c.getInputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            OutputStream toUp = up.getOutputStream();
            toUp.write(closing(encodeTarget(head)).getBytes(StandardCharsets.ISO_8859_1));
            toUp.flush();
            pool.execute(() -> copy(in, toUp)); // the body, if any
            InputStream fromUp = up.getInputStream();
            String reply = readHead(fromUp);
            if (reply == null) {
                return;
            }
            OutputStream out = c.getOutputStream();
            out.write(closing(reply).getBytes(StandardCharsets.ISO_8859_1));
            copy(fromUp, out);
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    /** The head up to and with the blank line, as ISO-8859-1 text; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = 0;
        int ch;
        while ((ch = in.read()) >= 0) {
            b.write(ch);
            n = (ch == '\r' || ch == '\n') ? n + 1 : 0;
            if (n == 4) {
                return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** The request line's target with every character java.net.URI refuses percent-encoded. */
    static String encodeTarget(String head) {
        int eol = head.indexOf("\r\n");
        String line = head.substring(0, eol);
        int a = line.indexOf(' ');
        int z = line.lastIndexOf(' ');
        if (a < 0 || z <= a) {
            return head;
        }
        StringBuilder t = new StringBuilder();
        for (char ch : line.substring(a + 1, z).toCharArray()) {
            if (URI_CHARS.indexOf(ch) >= 0) {
                t.append(ch);
            } else {
                t.append('%').append(String.format("%02X", (int) ch & 0xff));
            }
        }
        return line.substring(0, a + 1) + t + line.substring(z) + head.substring(eol);
    }

    /** The head with "Connection: close" instead of any keep-alive headers. */
    private static String closing(String head) {
        StringBuilder out = new StringBuilder();
        for (String h : head.substring(0, head.length() - 4).split("\r\n")) {
            String l = h.toLowerCase();
            if (!l.startsWith("connection:") && !l.startsWith("keep-alive:")) {
                out.append(h).append("\r\n");
            }
        }
        return out.append("Connection: close\r\n\r\n").toString();
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }
}
