/*
 * Receives the data connection changes of one subscription, tagged with its id.
 */
package com.tm.events;

/**
 * Data connections of a SIM with their network type; IWLAN is the one over Wi-Fi.
 */
public interface WifiListener {
    void onDataConnectionChanged(int state, int networkType, int subId);
}
