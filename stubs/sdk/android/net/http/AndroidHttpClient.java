// Replacement for android.net.http.AndroidHttpClient, which the Android 15 platform jar no longer
// has: the same settings (the given User-Agent, 60 s connect and read timeouts, redirects not
// followed) over Apache HttpClient 4.5. The TLS socket factory is only made when an https URL is
// first requested, so plain-http use never loads Apache's SSL classes (which clash with the
// platform jar's older org.apache.http classes under Robolectric).
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

	private static final int TIMEOUT_MS = 60 * 1000;

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
				.setConnectionRequestTimeout(TIMEOUT_MS).setRedirectsEnabled(false).build();
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new LazyTlsFactory()).build());
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent)
				.setConnectionManager(connections).setDefaultRequestConfig(config).disableRedirectHandling().build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	/** Releases the connections; the client cannot be used afterwards. */
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Hands https connections to Apache's default TLS factory, made on first use. */
	private static final class LazyTlsFactory implements LayeredConnectionSocketFactory {
		private LayeredConnectionSocketFactory mTls;

		private synchronized LayeredConnectionSocketFactory tls() {
			if (mTls == null) {
				mTls = SSLConnectionSocketFactory.getSocketFactory();
			}
			return mTls;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return tls().createSocket(context);
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			return tls().connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			return tls().createLayeredSocket(socket, target, port, context);
		}
	}
}
