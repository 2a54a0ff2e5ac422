package com.caltatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The host's browser engine for a WebView under Robolectric (whose WebView loads nothing): an
 * http(s) page given to loadUrl or postUrl is fetched from the backend replacement as a browser
 * would (the CookieManager's cookies sent, Set-Cookie kept, postUrl's body sent as a form), on the
 * main looper after the call, with the client callbacks a page load makes (onPageStarted, the
 * title, progress 100, onPageFinished, or onReceivedError); a reply that is not a page goes to the
 * DownloadListener, the page staying as it was. It runs no JavaScript: a page's script
 * is played by calling the bridge method it would call. Use with
 * {@code @Config(shadows = HostWebView.class)}; {@link #of(WebView)} gives what was loaded.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView real;

    /** The last page asked for, its post body (null for a GET), and what came back. */
    public String pageUrl;
    public byte[] postData;
    public int status;
    public String html;
    public String title;
    public int loads;

    public static HostWebView of(WebView view) {
        return (HostWebView) Shadow.extract(view);
    }

    @Implementation
    protected void postUrl(String url, byte[] data) {
        load(url, data == null ? new byte[0] : data);
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            load(url, null);
        }
    }

    @Override
    @Implementation
    protected String getTitle() {
        return title;
    }

    /** The page's text without its markup. */
    public String text() {
        return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The post body as text. */
    public String postText() {
        return postData == null ? null : new String(postData, StandardCharsets.UTF_8);
    }

    private void load(final String url, final byte[] data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetch(url, data);
            }
        });
    }

    private void fetch(String url, byte[] data) {
        WebViewClient client = getWebViewClient();
        String body;
        int code;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (data != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(data);
                out.close();
            }
            code = c.getResponseCode();
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            if (set != null) {
                for (String s : set) {
                    CookieManager.getInstance().setCookie(url, s);
                }
            }
            String type = c.getContentType();
            if (code < 400 && type != null && !type.startsWith("text/")) {
                // not a page: the browser leaves the page shown and hands the link to the app
                c.disconnect();
                if (getDownloadListener() != null) {
                    getDownloadListener().onDownloadStart(url, getSettings().getUserAgentString(),
                            c.getHeaderField("Content-Disposition"), type, c.getContentLengthLong());
                }
                return;
            }
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            code = -1;
            body = String.valueOf(e);
        }
        pageUrl = url;
        postData = data;
        status = code;
        html = body;
        title = null;
        loads++;
        if (client != null) {
            client.onPageStarted(real, url, null);
        }
        if (code < 0 || code >= 400) {
            if (client != null) {
                client.onReceivedError(real, code < 0 ? WebViewClient.ERROR_CONNECT : WebViewClient.ERROR_FILE_NOT_FOUND,
                        code < 0 ? body : "HTTP " + code, url);
            }
            return;
        }
        Matcher m = TITLE.matcher(html);
        title = m.find() ? m.group(1).trim() : null;
        if (getWebChromeClient() != null) {
            if (title != null) {
                getWebChromeClient().onReceivedTitle(real, title);
            }
            getWebChromeClient().onProgressChanged(real, 100);
        }
        if (client != null) {
            client.onPageFinished(real, url);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
