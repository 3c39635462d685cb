/*
 * Receives every event a SpeedTestRunner emits, on the executor or WebView thread that produced
 * it. extras is null for all events except 24 and 1002.
 */
package com.tm.speedtest;

import android.os.Bundle;

/**
 * Hears a speed test run: each event code with its value (a rate in kbit/s or a time in ms) and extras.
 */
public interface TestCallback {

    void onMeasurement(int event, int value, Bundle extras);
}
