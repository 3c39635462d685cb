/*
 * Checks that TimingEventListener times the DNS, connect and TLS phases of a real HTTPS call to a
 * local HttpsServer. Each phase is slowed by pause at a hook inside it: the client's Dns lookup,
 * the connect of the client's socket, and the server's configure step in the handshake. The
 * durations must then lie between 50 and 5000, which holds only if they are in milliseconds, and
 * connectionTime must equal connectDuration.
 */
package com.obrazo.sdk.network;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import javax.net.SocketFactory;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class TimingEventListenerTest {

    /**
     * Sleeps 50 ms; an interrupt is rethrown unchecked so the overrides and lambdas calling it
     * need no throws clause.
     */
    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void measuresDnsConnectAndTlsOfRealCall() throws Exception {
        // The certificate names localhost, so the URL uses localhost to pass hostname
        // verification.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server waits before its part of each handshake.
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()) {
            @Override
            public void configure(HttpsParameters params) {
                pause();
            }
        });
        server.createContext("/", exchange -> {
            // A length of -1 means no body, so the 204 is complete once its headers are sent.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        TimingEventListener listener = new TimingEventListener();
        // The client trusts only the held certificate, which lets the handshake with the
        // self-signed server succeed.
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        OkHttpClient okHttp = new OkHttpClient.Builder()
                .eventListener(listener)
                .sslSocketFactory(client.sslSocketFactory(), client.trustManager())
                .dns(host -> {
                    pause();
                    return Dns.SYSTEM.lookup(host);
                })
                .socketFactory(new SocketFactory() {
                    // OkHttp asks for an unconnected socket and connects it itself, so the
                    // no-argument overload is the one that carries the pause; the other overloads
                    // throw if reached.
                    @Override
                    public Socket createSocket() {
                        return new Socket() {
                            @Override
                            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                                pause();
                                super.connect(endpoint, timeout);
                            }
                        };
                    }

                    @Override
                    public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }

                    @Override
                    public Socket createSocket(String host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }

                    @Override
                    public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }

                    @Override
                    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
                })
                .build();
        String url = "https://localhost:" + server.getAddress().getPort() + "/";
        // The server is stopped in finally, so it goes down even if the call or its assertion
        // fails.
        try (Response response = okHttp.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(204, response.code());
        } finally {
            server.stop(0);
        }
        assertTrue(listener.dnsDuration >= 50 && listener.dnsDuration < 5000);
        assertTrue(listener.connectDuration >= 50 && listener.connectDuration < 5000);
        assertEquals(listener.connectDuration, listener.connectionTime);
        assertTrue(listener.secureConnectDuration >= 50 && listener.secureConnectDuration < 5000);
    }
}
