/*
 * Drives the SDK end to end inside a Robolectric test. A stub HTTP server stands in for the
 * backend, and a NetPerformContext is built from the bundled config, initialized and started with
 * a listener that prints each state callback. Robolectric starts no services on its own, so the
 * test takes the service intent the SDK queued and runs NetPerformService by hand. It then polls
 * the stub server for the landing-zone message and the monitor for its "TMS" entries, prints both
 * and stops the server.
 */
package com.example.host;

import android.app.Application;
import android.content.Intent;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.config.ConfigLoader;
import com.tm.monitoring.Monitor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small host app that starts the SDK the way its Javadoc shows, with Robolectric playing the
 * phone, and prints what the SDK did. Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The stand-in servers the example config points at (landing zone, connection-test target).
        final HttpServer server = StubServer.start(8765);

        NetPerformContext ctx = new NetPerformContext(app, "Config.json");
        System.out.println("Config id loaded: " + ConfigLoader.getConfigId());
        ctx.init();

        NetPerformContext.start(new NetPerformStateListener() {
            public void onPersonalizedStarted() { System.out.println("onPersonalizedStarted"); }
            public void onPersonalizedStopped() { System.out.println("onPersonalizedStopped"); }
            public void onStarted() { System.out.println("onStarted"); }
            public void onStopped() { System.out.println("onStopped"); }
            public void onError(Error error) { System.out.println("onError " + error); }
            public void onPersonalizationUpdated() { System.out.println("onPersonalizationUpdated"); }
        });

        // The system starts the service the SDK asked for.
        final Intent started = shadowOf(app).getNextStartedService();
        // create() runs the service's onCreate, then startCommand delivers the queued intent with
        // flags 0 and start id 1, as the system would.
        Robolectric.buildService(NetPerformService.class, started).create().startCommand(0, 1);

        // Its start intent makes the SDK send its first message to the landing zone.
        for (int i = 0; i < 100 && StubServer.messages.isEmpty(); i++) {
            // Waits at most 100 × 50 ms, about 5 s, then prints whatever has arrived, which may be
            // nothing.
            Thread.sleep(50);
        }
        for (String message : StubServer.messages) {
            // A line break after each "}}" prints a long message one section per line.
            System.out.println("Landing zone received: " + message.replace("}}", "}}\n  "));
        }
        // Once the landing zone's answer is in, the entries it took are gone.
        for (int i = 0; i < 100 && Monitor.getInstance().getEntries("TMS").get(0).startsWith("e{t{17}"); i++) {
            Thread.sleep(50);
        }
        for (String entry : Monitor.getInstance().getEntries("TMS")) {
            System.out.println("TMS entry kept for the next message: " + entry);
        }
        // stop(0) closes the stub server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
