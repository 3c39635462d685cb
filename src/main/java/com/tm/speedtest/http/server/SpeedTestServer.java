/*
 * Holds the base URL a runner builds its endpoints from. hasUrl is false for null and empty alike,
 * and getUrl returns the value as given, so "/download" is simply appended to it.
 */
package com.tm.speedtest.http.server;

/**
 * The server a speed test runs against: its base URL, empty when the config names none.
 */
public class SpeedTestServer {

    private final String url;

    public SpeedTestServer(String url) {
        this.url = url;
    }

    public boolean hasUrl() {
        return url != null && !url.isEmpty();
    }

    public String getUrl() {
        return url;
    }
}
