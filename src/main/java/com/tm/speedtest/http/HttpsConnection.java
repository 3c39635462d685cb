/*
 * Adds TLS to HttpConnection by overriding secure, which connect calls after the TCP handshake, so
 * the request and the response then pass through the TLS socket.
 */
package com.tm.speedtest.http;

import com.tm.time.Clock;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS: the TCP connection is wrapped in TLS as part of connect, its handshake timed on its own.
 */
public class HttpsConnection extends HttpConnection {

    public HttpsConnection(URL url) {
        super(url);
    }

    @Override
    protected void secure() throws IOException {
        durations.setSslHandshakeStartTs(Clock.elapsedRealtime());
        // Layers TLS over the connected socket with the default factory and passes the URL host
        // for the handshake. autoClose true makes closing the TLS socket close the plain one too.
        final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, url.getHost(), socket.getPort(), true);
        socket = ssl;
        ssl.startHandshake();
        // Skipped when the handshake throws, though connect's own finally still stamps its end.
        durations.setSslHandshakeStopTs(Clock.elapsedRealtime());
    }
}
