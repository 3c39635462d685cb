/*
 * Tracks the last service state of each subscription id that is not in service. It is fed by
 * service-state callbacks and read either as a count or as JSON. Every access is synchronized on
 * the instance.
 */
package com.tm.netinfo;

import android.telephony.ServiceState;

import com.tm.events.RoObserverListener;
import com.tm.json.JsonMessage;
import com.tm.network.NetworkInfo2;

import java.util.Map;
import java.util.TreeMap;

/**
 * The "ross" info (RO service states) the connection-setup test logs: the SIMs whose service
 * state is not in service, each with its state, from the service states the RoObserver reports.
 */
public class OutOfServiceStates implements RoObserverListener {

    /**
     * Sorted by subscription id, so toJson writes the entries in ascending id order.
     */
    private final Map<Integer, Integer> states = new TreeMap<>();

    @Override
    public synchronized void onServiceStateChanged(NetworkInfo2 serviceState, int subId) {
        // A change that carries no ServiceState counts as out of service, so the default state
        // marks the SIM as out.
        final int state = serviceState.serviceState != null ? serviceState.serviceState.getState() : ServiceState.STATE_OUT_OF_SERVICE;
        if (state == ServiceState.STATE_IN_SERVICE) {
            // A return to service removes the entry, so only SIMs that are currently out of
            // service are counted.
            states.remove(subId);
        } else {
            states.put(subId, state);
        }
    }

    /**
     * The number of SIMs out of service.
     */
    public synchronized int getCount() {
        return states.size();
    }

    /**
     * Each SIM out of service as subscription id{state}.
     */
    public synchronized void toJson(JsonMessage json) {
        for (Map.Entry<Integer, Integer> entry : states.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }
}
