/*
 * Contract driven by RequestTask: execute reads and converts the response on the background
 * thread, then callback or onHasAnyException runs on the UI thread. A ConnectionHandler returning
 * true stops AbstractCallback from reading.
 */
package com.net.callback;

import com.net.exception.BindDataException;
import com.net.exception.GetOutputStreamException;
import com.net.request.Request;

import java.net.HttpURLConnection;

public interface ICallback<T> {

    public T execute(HttpURLConnection conn) throws GetOutputStreamException, BindDataException;

    public T execute(HttpURLConnection conn, Request mRequest) throws GetOutputStreamException, BindDataException;

    public void onHasAnyException(Throwable e);

    public void callback(T t);

    interface ConnectionHandler {

        public boolean handler(HttpURLConnection con);
    }

}
