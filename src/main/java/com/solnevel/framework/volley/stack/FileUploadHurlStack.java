package com.solnevel.framework.volley.stack;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.HurlStack;
import com.solnevel.framework.volley.IUploadMulti;
import com.solnevel.framework.volley.request.BaseRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HurlStack that can send big uploads: for a request implementing IUploadMulti the text parts of
 * getBody() are followed by the file parts that writeMutiBody streams straight to the connection
 * (chunked, so files are never held in memory). Every response's headers go to
 * BaseRequest.gRequestBuilderInit.handlerHeader when it is set.
 */
public class FileUploadHurlStack extends HurlStack {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final int CHUNK_LENGTH = 16 * 1024;

    public FileUploadHurlStack() {
        super();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        HashMap<String, String> map = new HashMap<String, String>();
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            map.putAll(requestHeaders);
        }
        if (additionalHeaders != null) {
            map.putAll(additionalHeaders);
        }
        HttpURLConnection connection = createConnection(new URL(url));
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        for (Map.Entry<String, String> header : map.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        setConnectionParameters(connection, request);

        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            // -1 means no valid response code could be read.
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (BaseRequest.gRequestBuilderInit != null) {
            // Without the status line, whose key is null.
            Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            BaseRequest.gRequestBuilderInit.handlerHeader(headers, url);
        }

        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        StatusLine responseStatus = new BasicStatusLine(protocolVersion, responseCode,
                connection.getResponseMessage());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        if (hasResponseBody(request.getMethod(), responseCode)) {
            response.setEntity(entityFromConnection(connection));
        }
        for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(new BasicHeader(header.getKey(), value));
                }
            }
        }
        return response;
    }

    /** HEAD requests and 1xx, 204 and 304 answers carry no body. */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Method.HEAD
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /** The body stream (the error stream for error codes) with its length, type and encoding. */
    private static HttpEntity entityFromConnection(HttpURLConnection connection) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        entity.setContent(inputStream);
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }

    @SuppressWarnings("deprecation")
    private static void setConnectionParameters(HttpURLConnection connection, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            case Method.DEPRECATED_GET_OR_POST:
                // Old requests: a post body makes it a POST, otherwise a GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getPostBodyContentType());
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(postBody);
                    out.close();
                }
                break;
            case Method.GET:
                connection.setRequestMethod("GET");
                break;
            case Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Method.POST:
                connection.setRequestMethod("POST");
                addBody(connection, request);
                break;
            case Method.PUT:
                connection.setRequestMethod("PUT");
                addBody(connection, request);
                break;
            case Method.HEAD:
                connection.setRequestMethod("HEAD");
                break;
            case Method.OPTIONS:
                connection.setRequestMethod("OPTIONS");
                break;
            case Method.TRACE:
                connection.setRequestMethod("TRACE");
                break;
            case Method.PATCH:
                connection.setRequestMethod("PATCH");
                addBody(connection, request);
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Writes getBody() and, for an IUploadMulti request, the streamed file parts after it.
     */
    private static void addBody(HttpURLConnection connection, Request<?> request)
            throws IOException, AuthFailureError {
        byte[] body = request.getBody();
        boolean multi = request instanceof IUploadMulti;
        if (body == null && !multi) {
            return;
        }
        connection.setDoOutput(true);
        connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getBodyContentType());
        if (multi) {
            connection.setChunkedStreamingMode(CHUNK_LENGTH);
        } else {
            connection.setFixedLengthStreamingMode(body.length);
        }
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        try {
            if (body != null) {
                out.write(body);
            }
            if (multi) {
                ((IUploadMulti) request).writeMutiBody(out);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
