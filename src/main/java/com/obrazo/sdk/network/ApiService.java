package com.obrazo.sdk.network;

import com.obrazo.sdk.network.model.AuthRequestModel;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The SDK server's calls. Paths are relative to SdkConfig.getBaseUrl().
 */
public interface ApiService {

    /**
     * Answers the token as the raw body.
     */
    @Multipart
    @POST("auth")
    Call<ResponseBody> authenticate(@Part("auth") AuthRequestModel authRequest, @Part("sdkClientKey") RequestBody sdkClientKey);

    /**
     * A null token sends no Authorization header.
     */
    @POST("device-info")
    Call<ResponseBody> sendDeviceInfo(@Header("Authorization") String token, @Body Map<String, String> deviceInfo);
}
