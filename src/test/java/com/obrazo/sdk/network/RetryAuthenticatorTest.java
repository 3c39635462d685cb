/*
 * Tests RetryAuthenticator and the ApiClient setup against a StubServer HttpServer on a free local
 * port. Before each test the base URL points at that server, TrackingManager is set up, a client
 * id and key are stored and the token is cleared. The tests cover a 401 retried with a token, a
 * base URL that keeps being refused, an empty key that gives up after three retries, and device
 * info reaching the server.
 */
package com.obrazo.sdk.network;

import static org.junit.Assert.*;

import com.obrazo.sdk.utils.AppSettings;
import com.obrazo.sdk.utils.SdkConfig;
import com.obrazo.sdk.utils.SdkManager;
import com.obrazo.sdk.workers.TrackingManager;
import com.sun.net.httpserver.HttpServer;
import java.util.Collections;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RetryAuthenticatorTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is built from the port actually
        // bound.
        server = StubServer.start(0);
        // A new base URL gives ApiClient a new client, so no attempt count is left from another test.
        SdkConfig.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        TrackingManager.init(RuntimeEnvironment.getApplication());
        SdkManager.getInstance().setMobileClientId("client-1");
        SdkManager.getInstance().setAuthToken(null);
        AppSettings.getInstance().setSdkClientKey("key-1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void callGetting401IsRetriedWithNewToken() throws Exception {
        retrofit2.Response<?> response = ApiClient.getService()
                .sendDeviceInfo(null, Collections.singletonMap("installationId", "id-1")).execute();
        assertEquals(200, response.code());
        // The 200 must follow exactly one 401, and the retried request must carry an Authorization
        // header.
        assertEquals(401, response.raw().priorResponse().code());
        assertNotNull(response.raw().request().header("Authorization"));
    }

    @Test
    public void aRefusedBaseUrlKeepsThrowing() {
        ApiClient.getService();
        // Appending api leaves the URL without a trailing slash, which Retrofit refuses; a second
        // call must throw again rather than return an earlier service.
        SdkConfig.setBaseUrl(SdkConfig.getBaseUrl() + "api");
        assertThrows(IllegalArgumentException.class, ApiClient::getService);
        assertThrows(IllegalArgumentException.class, ApiClient::getService);
    }

    @Test
    public void threeFailedAttemptsEndWith401() throws Exception {
        AppSettings.getInstance().setSdkClientKey("");
        RetryAuthenticator authenticator = new RetryAuthenticator();
        OkHttpClient client = new OkHttpClient.Builder().authenticator(authenticator).build();
        Request request = new Request.Builder().url(SdkConfig.getBaseUrl() + "device-info")
                .post(RequestBody.create(new byte[0])).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(401, response.code());
            // Trace: three retries give four responses in the chain, all 401, and the earliest has
            // no prior response.
            assertEquals(3, authenticator.retryCount);
            assertEquals(401, response.priorResponse().priorResponse().priorResponse().code());
            assertNull(response.priorResponse().priorResponse().priorResponse().priorResponse());
        }
    }

    @Test
    public void deviceInfoReachesStandIn() {
        SdkManager.getInstance().sendDeviceInfo("model-1", "maker-1", "brand-1", "id-2");
        // StubServer.devices is looked up by installation id, and the stored JSON must carry the
        // model as deviceModel.
        assertTrue(StubServer.devices.get("id-2").contains("\"deviceModel\":\"model-1\""));
    }
}
