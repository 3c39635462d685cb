/*
 * Holds the host's SDK client key in one process-wide instance; the field is volatile, so a key
 * set on one thread is seen at once by the others.
 */
package com.obrazo.sdk.utils;

/**
 * The SDK client key that the host was given. It is sent with every authentication request.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    private volatile String sdkClientKey = "";

    public static AppSettings getInstance() {
        return instance;
    }

    public String getSdkClientKey() {
        return sdkClientKey;
    }

    public void setSdkClientKey(String sdkClientKey) {
        this.sdkClientKey = sdkClientKey;
    }
}
