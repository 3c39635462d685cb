/*
 * WebViewClient that measures page load time and reports it to the SpeedTestRunner that owns it.
 * start and onPageStarted both reset the start time, so whichever comes later counts, and
 * onPageFinished sends the elapsed ms to onWebsiteLoaded.
 */
package com.tm.speedtest.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.speedtest.SpeedTestRunner;
import com.tm.time.Clock;

/**
 * Times the website test: from the start of the page load to its end, which it tells the runner.
 */
public class WebTestClient extends WebViewClient {

    private final SpeedTestRunner runner;
    private long startMs;

    public WebTestClient(SpeedTestRunner runner) {
        this.runner = runner;
    }

    public void start() {
        startMs = Clock.elapsedRealtime();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Restarting here leaves out the time between start and the moment the WebView begins to
        // load.
        startMs = Clock.elapsedRealtime();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Each call reports, so every finished page load in the WebView yields a 400 event and
        // overwrites record.website.
        runner.onWebsiteLoaded(Clock.elapsedRealtime() - startMs);
    }
}
