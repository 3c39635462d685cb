package com.obrazo.sdk.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;

/**
 * Records per-call timings from OkHttp events. Offsets are kept in nanoseconds since callStart,
 * and durations are whole milliseconds, truncated.
 */
public final class TimingEventListener extends EventListener {

    public long callStartNanos;
    public long dnsStartNanos;
    public long connectStartNanos;
    public long secureConnectStartNanos;

    public int dnsDuration;
    public int connectionTime;
    public int connectDuration;
    public int secureConnectDuration;

    /**
     * Time since call start.
     */
    public final void recordEventTime(String eventName) {

        long now = System.nanoTime();

        if (eventName.equals("callStart")) {
            callStartNanos = now;
        }

        // Holds nanoseconds since callStart. Every later event depends on
        // callStart having set the base first.
        long elapsedNanos = now - callStartNanos;

        if (eventName.equals("dnsStart")) {
            dnsStartNanos = elapsedNanos;
        }
        if (eventName.equals("dnsEnd")) {
            // Example: dnsStart at 2,000,000 ns and dnsEnd at 14,500,000 ns gives 12 ms.
            dnsDuration = (int) ((elapsedNanos - dnsStartNanos) / 1000000.0);
        }
        if (eventName.equals("connectStart")) {
            connectStartNanos = elapsedNanos;
        }
        if (eventName.equals("secureConnectStart")) {
            secureConnectStartNanos = elapsedNanos;
            // Measures connectStart to secureConnectStart, so TLS time is excluded. Plain-HTTP
            // calls never reach this branch, so both fields keep their earlier values.
            connectDuration = (int) ((elapsedNanos - connectStartNanos) / 1000000.0);
            connectionTime = connectDuration;
        }
        if (eventName.equals("secureConnectEnd")) {
            secureConnectDuration = (int) ((elapsedNanos - secureConnectStartNanos) / 1000000.0);
        }
    }

    @Override
    public void callStart(Call call) {
        recordEventTime("callStart");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        recordEventTime("connectStart");
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        recordEventTime("dnsEnd");
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        recordEventTime("dnsStart");
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        recordEventTime("secureConnectEnd");
    }

    @Override
    public void secureConnectStart(Call call) {
        recordEventTime("secureConnectStart");
    }
}
