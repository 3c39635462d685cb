package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the SDK talks to, on 127.0.0.1. It is not the real service: each
 * handler answers what the SDK's calls need, from what they send.
 * Run: java stubs/standin/StubServer.java [port], default 8765.
 */
public class StubServer {

    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in servers on 127.0.0.1:" + port);
    }
}
