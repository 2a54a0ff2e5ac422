/*
 * Multipart upload request: file streams go into a map shared with DefaultUploadMulti, which
 * builds the body and content type from it and the post fields. Streams this class opens from file
 * paths are tracked and closed after the body is written, on error delivery, or on cancel. Streams
 * from byte arrays or passed in by the caller are not tracked. The upload gets 120 seconds and no
 * retries.
 */
package com.solnevel.framework.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.solnevel.framework.volley.IUploadMulti;
import com.solnevel.framework.volley.util.DefaultUploadMulti;
import com.solnevel.framework.volley.util.FileUploadEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件上传封装类<BR> Gson提供了高效的解析模式
 */
public abstract class MultiGsonRequest<T> extends GsonRequest<T> implements IUploadMulti {
    private DefaultUploadMulti mUoloadMulti;
    private Map<FileUploadEntity, InputStream> mFileStreamMap;
    /**
     * Guarded by its own lock because cancel, body writing and error delivery can run on different
     * threads; closing twice is harmless since the list is cleared.
     */
    private final List<InputStream> mOpenedStreams = new ArrayList<>();

    public MultiGsonRequest(String url) {
        super(url);
        mUoloadMulti = new DefaultUploadMulti(this);
        // No retries because tracked streams are closed after one write and could not be read
        // again by a second attempt.
        setRetryPolicy(new DefaultRetryPolicy(120000, 0, 0));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mUoloadMulti.getBody(getParams());
    }

    @Override
    public void deliverError(VolleyError error) {
        // Closing before super frees the files even when the global handler returns BREAK or the
        // Context is gone.
        closeOpenedStreams();
        super.deliverError(error);
    }

    @Override
    public void cancel() {
        super.cancel();
        closeOpenedStreams();
    }

    private void closeOpenedStreams() {
        synchronized (mOpenedStreams) {
            for (InputStream in : mOpenedStreams) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            mOpenedStreams.clear();
        }
    }

    public String getBodyContentType() {
        return mUoloadMulti.getBodyContentType();
    }

    public void writeMutiBody(DataOutputStream dos) throws IOException {
        try {
            mUoloadMulti.writeMutiBody(dos);
        } finally {
            // In finally, so a failed write still releases the opened files.
            closeOpenedStreams();
        }
    }

    /**
     * @param fileAddr 文件上传的位置
     */
    public BaseRequest<T> addFileNameAddr(FileUploadEntity uploadEntity, String fileAddr) throws FileNotFoundException {
        // If the file is missing, FileNotFoundException is thrown before anything is tracked or
        // added.
        InputStream input = new BufferedInputStream(new FileInputStream(fileAddr));
        synchronized (mOpenedStreams) {
            mOpenedStreams.add(input);
        }
        addFileStream(uploadEntity, input);
        return this;
    }

    public BaseRequest<T> addFileByte(FileUploadEntity uploadEntity, byte[] filedata) {
        InputStream data = new ByteArrayInputStream(filedata);
        addFileStream(uploadEntity, data);
        return this;
    }

    /**
     * Lazy creation hands the same map to mUoloadMulti once, so later puts are seen by it. A
     * repeated uploadEntity replaces the earlier stream; a replaced tracked stream still closes
     * with the rest.
     */
    public BaseRequest<T> addFileStream(FileUploadEntity uploadEntity, InputStream filedata) {
        if (mFileStreamMap == null) {
            synchronized (this) {
                if (mFileStreamMap == null) {
                    mFileStreamMap = new HashMap<>();
                    mUoloadMulti.setFileStreamMap(mFileStreamMap);
                }
            }
        }
        mFileStreamMap.put(uploadEntity, filedata);
        return this;
    }
}
