package com.tm.events;

import com.tm.network.NetworkInfo2;

public interface RoObserverListener {
    void onServiceStateChanged(NetworkInfo2 serviceState, int subId);
}
