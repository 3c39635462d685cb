/*
 * Callback told the new radio network type whenever it changes.
 */
package com.tm.events;

import com.tm.radio.RadioState;

public interface NetworkTypeListener {
    void onNetworkTypeChanged(RadioState.NetworkType networkType);
}
