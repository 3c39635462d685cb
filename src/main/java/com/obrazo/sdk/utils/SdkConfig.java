/*
 * Keeps the SDK origin, app key and base URL as plain statics that start as "". ApiClient reads
 * the base URL on every getService call, so a new one takes effect on the next call.
 */
package com.obrazo.sdk.utils;

/**
 * Settings the host sets before the SDK talks to its server. The base URL must end with a slash;
 * nothing is called until the host sets it.
 */
public class SdkConfig {

    private static String sdkOrigin = "";
    private static String appKey = "";
    private static String baseUrl = "";

    public static String getSdkOrigin() { return sdkOrigin; }

    public static void setSdkOrigin(String sdkOrigin) { SdkConfig.sdkOrigin = sdkOrigin; }

    public static String getAppKey() { return appKey; }

    public static void setAppKey(String appKey) { SdkConfig.appKey = appKey; }

    public static String getBaseUrl() { return baseUrl; }

    public static void setBaseUrl(String baseUrl) { SdkConfig.baseUrl = baseUrl; }
}
