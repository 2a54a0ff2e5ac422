package com.net;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.caltatec.AppHost;
import com.entity.BaseEntity;
import com.net.callback.JsonCallback;
import com.net.exception.TryReconnectionException;
import com.net.request.Request;

/** The request task's retry rule. */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    /** A reply without a status code is tried again; once the retries are spent the caller hears it failed. */
    @Test
    public void aRequestThatKeepsFailingIsReportedOnceTheRetriesAreSpent() throws Exception {
        try (final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final AtomicInteger answered = new AtomicInteger();
            Thread site = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        s.getOutputStream().write("HTTP/1.1 OK\r\nConnection: close\r\n\r\n{}".getBytes("UTF-8"));
                        answered.incrementAndGet();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            site.setDaemon(true);
            site.start();
            final Throwable[] failed = new Throwable[1];
            Request request = new Request();
            request.setUrl("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/x");
            request.setHttpType("GET");
            request.setCallback(new JsonCallback<BaseEntity>() {
                @Override
                public void callback(BaseEntity back) {
                }

                @Override
                public void onHasAnyException(Throwable e) {
                    failed[0] = e;
                }
            }.setBackType(BaseEntity.class));
            request.execute(AppHost.app());
            for (int i = 0; i < 100 && failed[0] == null; i++) {
                AppHost.idle(100);
            }
            assertTrue(String.valueOf(failed[0]), failed[0] instanceof TryReconnectionException);
            assertTrue(answered.get() >= 3); // the first try and two more
        }
    }
}
