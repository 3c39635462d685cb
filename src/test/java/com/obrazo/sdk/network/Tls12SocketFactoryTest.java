/*
 * Wraps the default SSL socket factory in Tls12SocketFactory and checks that both ways of getting
 * a socket, a direct connect and layering over an open plain socket, return TLSv1.2 as the only
 * enabled protocol. The local ServerSocket just gives both something to connect to; no handshake
 * runs.
 */
package com.obrazo.sdk.network;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.Test;

public class Tls12SocketFactoryTest {

    @Test
    public void limitsSslSocketsToTls12() throws Exception {
        Tls12SocketFactory factory = new Tls12SocketFactory(SSLContext.getDefault().getSocketFactory());
        try (ServerSocket server = new ServerSocket(0);
             Socket plain = new Socket("127.0.0.1", server.getLocalPort());
             SSLSocket direct = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort());
             SSLSocket layered = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            assertArrayEquals(new String[] {"TLSv1.2"}, direct.getEnabledProtocols());
            assertArrayEquals(new String[] {"TLSv1.2"}, layered.getEnabledProtocols());
        }
    }
}
