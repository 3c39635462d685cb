/*
 * Keeps the mobile client id and the server's token in one process-wide instance, reads the client
 * key from AppSettings, and sends the device info through the shared ApiClient service. Both
 * fields are volatile, so values set on one thread are seen by the thread that sends.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.obrazo.sdk.network.ApiClient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's credentials and the token the server issued for them.
 */
public class SdkManager {

    private static final String TAG = "SdkManager";

    private static final SdkManager instance = new SdkManager();

    private volatile String mobileClientId = "";
    private volatile String authToken;

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * The client id the host was given; the context is not needed to read it.
     */
    public String getMobileClientId(Context context) {
        return mobileClientId;
    }

    public void setMobileClientId(String mobileClientId) {
        this.mobileClientId = mobileClientId;
    }

    /**
     * The same key as AppSettings.getSdkClientKey(): the host sets it there.
     */
    public String getClientKey() {
        return AppSettings.getInstance().getSdkClientKey();
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Sends the device info with the kept token, and waits for the answer. A 401 makes the
     * client's RetryAuthenticator obtain a new token and send it again.
     */
    public void sendDeviceInfo(String deviceModel, String os, String deviceBrand, String installationId) {
        // A LinkedHashMap keeps the keys in the order they were put, so the JSON body lists them
        // in that order.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("deviceModel", deviceModel);
        info.put("os", os);
        info.put("deviceBrand", deviceBrand);
        info.put("installationId", installationId);
        try {
            // execute() blocks the calling thread until the answer arrives; only I/O failures are
            // caught and logged, after which the method simply returns.
            ApiClient.getService().sendDeviceInfo(authToken, info).execute();
        } catch (IOException e) {
            Log.w(TAG, "Device info not sent", e);
        }
    }
}
