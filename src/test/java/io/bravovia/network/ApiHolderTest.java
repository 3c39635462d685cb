package io.bravovia.network;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;
import kotlin.jvm.JvmClassMappingKt;
import okhttp3.Request;
import okio.Buffer;
import org.junit.Test;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ApiHolderTest {

    interface Probe {
        @POST("probe")
        Call<Map<String, Object>> send(@Body Map<String, Object> body);
    }

    @Test
    public void serviceSharesRetrofitWithBaseUrlAndMoshi() throws Exception {
        assertSame(ApiHolder.getService(), ApiHolder.getService());
        // Builds the request without sending it.
        Probe probe = ApiFactory.INSTANCE.createService(JvmClassMappingKt.getKotlinClass(Probe.class));
        Request request = probe.send(Collections.singletonMap("a", 1)).request();
        assertEquals("https://api.sdk.example/probe", request.url().toString());
        Buffer body = new Buffer();
        request.body().writeTo(body);
        assertEquals("{\"a\":1}", body.readUtf8());
        assertEquals("application/json; charset=UTF-8", request.body().contentType().toString());
    }
}
