/*
 * Streams the response body into the file at mFilePath, obtained through UtilFile.getFile, so
 * setFilePath must be called before the request runs. Failure to open the file surfaces as
 * GetOutputStreamException, and setFilePath returns this for chaining.
 */
package com.net.callback;

import com.net.exception.GetOutputStreamException;
import com.util.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractFileCallback<T> extends AbstractCallback<T> {

    protected String mFilePath;

    @Override
    public OutputStream getOutputStream() throws GetOutputStreamException {
        try {
            File file = UtilFile.getFile(mFilePath);
            outputStream = new FileOutputStream(file);
        } catch (IOException e) {
            throw new GetOutputStreamException("the file can't be create ", e);
        }
        return outputStream;
    }

    private FileOutputStream outputStream;

    public ICallback setFilePath(String filePath) {
        mFilePath = filePath;
        return this;
    }

}
