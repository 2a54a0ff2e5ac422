package com.solnevel.framework.volley.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.solnevel.framework.volley.IProgress;
import com.solnevel.framework.volley.ProgressDelivery;
import com.solnevel.framework.volley.request.IFileRequest;
import com.solnevel.framework.volley.strateg.IProgressStrateg;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * BasicNetwork that writes the body of an IFileRequest straight to its getFilePath() instead of
 * holding it in memory, reporting download progress to a request watching IProgress.DOWNLOAD.
 * Other requests go through BasicNetwork unchanged.
 */
public class BigFileNetwork extends BasicNetwork {

    private static final int BUFFER_SIZE = 8 * 1024;

    public BigFileNetwork(HttpStack httpStack) {
        super(httpStack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        if (request instanceof IFileRequest) {
            String path = ((IFileRequest) request).getFilePath();
            if (!TextUtils.isEmpty(path)) {
                return performDownload(request, path);
            }
        }
        return super.performRequest(request);
    }

    private NetworkResponse performDownload(Request<?> request, String filePath) throws VolleyError {
        while (true) {
            HttpResponse httpResponse = null;
            try {
                httpResponse = mHttpStack.performRequest(request, new HashMap<String, String>());
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                Map<String, String> headers = convertHeaders(httpResponse.getAllHeaders());
                HttpEntity entity = httpResponse.getEntity();
                if (statusCode < 200 || statusCode > 299) {
                    NetworkResponse error = new NetworkResponse(statusCode, readSmall(entity), headers, false);
                    if (statusCode == 401 || statusCode == 403) {
                        attemptRetryOnException(request, new AuthFailureError(error));
                        continue;
                    }
                    throw new ServerError(error);
                }
                writeToFile(request, entity, filePath);
                // The body is on disk; the response carries the path.
                return new NetworkResponse(statusCode, filePath.getBytes("UTF-8"), headers, false);
            } catch (SocketTimeoutException e) {
                attemptRetryOnException(request, new TimeoutError());
            } catch (MalformedURLException e) {
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                if (httpResponse == null) {
                    throw new NoConnectionError(e);
                }
                throw new NetworkError(e);
            }
        }
    }

    /** Gives up (throws) unless the request's retry policy allows another try. */
    private static void attemptRetryOnException(Request<?> request, VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        retryPolicy.retry(exception);
        request.addMarker("download-retry [timeout=" + retryPolicy.getCurrentTimeout() + "]");
    }

    private static byte[] readSmall(HttpEntity entity) throws IOException {
        InputStream in = entity == null ? null : entity.getContent();
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Streams the body into filePath through a ".tmp" file renamed at the end, so a cancelled or
     * broken download never leaves a partial file under the real name.
     */
    private static void writeToFile(Request<?> request, HttpEntity entity, String filePath) throws IOException {
        File target = new File(filePath);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        File temp = new File(filePath + ".tmp");
        IProgress watcher = null;
        IProgressStrateg strateg = null;
        if (request instanceof IProgress) {
            IProgress progress = (IProgress) request;
            int type = progress.getWatchProgressType();
            if ((type & IProgress.DOWNLOAD) == IProgress.DOWNLOAD) {
                watcher = progress;
                strateg = progress.getProgressStrateg(IProgress.DOWNLOAD);
            }
        }
        long total = entity == null ? 0 : entity.getContentLength();
        long current = 0;
        InputStream in = entity == null ? null : entity.getContent();
        OutputStream out;
        try {
            out = new FileOutputStream(temp);
        } catch (IOException e) {
            if (in != null) {
                in.close();
            }
            throw e;
        }
        boolean complete = false;
        try {
            if (in != null) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (request.isCanceled()) {
                        throw new IOException("download cancelled: " + request.getUrl());
                    }
                    out.write(buffer, 0, len);
                    current += len;
                    if (watcher != null && (strateg == null || strateg.isPost2Ui())) {
                        ProgressDelivery.getInstance().postProgress(current, total, watcher);
                    }
                }
            }
            out.flush();
            complete = true;
        } finally {
            out.close();
            if (in != null) {
                in.close();
            }
            if (!complete) {
                temp.delete();
            }
        }
        if (watcher != null) {
            // The last chunk may have been held back by the strategy.
            ProgressDelivery.getInstance().postProgress(current, total < 0 ? current : total, watcher);
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("can't replace " + filePath);
        }
        if (!temp.renameTo(target)) {
            throw new IOException("can't move download to " + filePath);
        }
    }
}
