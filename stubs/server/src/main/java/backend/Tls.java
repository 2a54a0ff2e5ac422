package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The https side of the backend (the app posts some calls to https://mapi.app.example): a
 * self-signed certificate made at start with the JDK's keytool, served on port 443 of the
 * backend's address, and put in a trust store that this JVM is pointed at
 * (javax.net.ssl.trustStore), so the app's HttpsURLConnection accepts it like a real one.
 */
final class Tls {

    /** Host names the certificate is for: those the app calls over https. */
    static final String[] HOSTS = { "mapi.app.example" };
    private static final char[] PASS = "backend".toCharArray();

    private Tls() {
    }

    static HttpsServer start(Backend b, String host, int port) throws IOException {
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "backend-tls-" + host);
            dir.mkdirs();
            File keys = new File(dir, "server.p12");
            File trust = new File(dir, "trust.p12");
            if (!keys.exists() || !trust.exists()) {
                makeKeys(keys, trust);
            }
            KeyStore ks = load(keys);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", ex -> new Exchange(b, ex).serve());
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return https;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("tls setup failed", e);
        }
    }

    private static void makeKeys(File keys, File trust) throws Exception {
        keys.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < HOSTS.length; i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(HOSTS[i]);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keys.getAbsolutePath(), "-storepass", new String(PASS),
                "-keypass", new String(PASS)).redirectErrorStream(true).start();
        byte[] out = Exchange.readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + new String(out, "UTF-8"));
        }
        Certificate cert = load(keys).getCertificate("backend");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, PASS);
        ts.setCertificateEntry("backend", cert);
        OutputStream os = new FileOutputStream(trust);
        try {
            ts.store(os, PASS);
        } finally {
            os.close();
        }
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(f);
        try {
            ks.load(in, PASS);
        } finally {
            in.close();
        }
        return ks;
    }
}
