/*
 * Turns one SIM's display-info callbacks into calls on every DisplayInfoListener. Each platform
 * value is wrapped once in a TelephonyDisplayInfo2, and that single wrapper goes to all listeners
 * with the subscription id read from the inherited telephony object.
 */
package com.tm.events;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import com.tm.device.network.SimInfo;
import com.tm.device2.DeviceInfo;
import com.tm.telephony.TelephonyDisplayInfo2;

/**
 * The network type shown to the user (5G NSA and the like), from API 30.
 */
public class DisplayInfoMonitor extends PhoneStateMonitor<DisplayInfoListener> {
    public DisplayInfoMonitor(SimInfo sim) {
        super(sim);
    }

    @Override
    public void onDisplayInfoChanged2(TelephonyDisplayInfo telephonyDisplayInfo) {
        final TelephonyDisplayInfo2 info = new TelephonyDisplayInfo2(telephonyDisplayInfo);
        for (DisplayInfoListener listener : getListeners()) {
            listener.onDisplayInfoChanged(info, telephony.getSubscriptionId());
        }
    }

    @Override
    public void start() {
        // The flag exists only from API 30, so below that start subscribes to nothing and no
        // callback arrives, while stop still removes the flag.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R) {
            addFlag(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        }
    }

    @Override
    public void stop() {
        removeFlag(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
    }
}
