/*
 * Receives a SIM's data-connection state with that SIM's subscription id.
 */
package com.tm.events;

public interface DataConnectionListener {
    void onDataConnectionStateChanged(int state, int subId);
}
