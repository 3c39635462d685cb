/*
 * Relays the platform's subscriptions-changed callback to SubscriptionListener observers. On API
 * levels below LOLLIPOP_MR1 the constructor leaves subscriptionsListener null. start and stop add
 * and remove it through the SubscriptionManager2 wrapper only above LOLLIPOP, which on integer API
 * levels is the same bound.
 */
package com.tm.events;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.tm.device2.DeviceInfo;
import com.tm.device.network.SubscriptionManager2;

public class SubscriptionMonitor extends BaseEventSource<SubscriptionListener> {

    public SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public SubscriptionMonitor() {
        // Returning early leaves the listener null; registration is gated on the same level, so
        // null is never passed in.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
                notifySubscriptionsChanged();
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public final void registerListener() {
        if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            final SubscriptionManager2 manager = DeviceInfo.getSubscriptionManager();
            // Without a manager nothing is registered, and no callbacks arrive.
            if (null != manager) {
                manager.addSubscriptionsChangedListener(subscriptionsListener);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public final void unregisterListener() {
        if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            final SubscriptionManager2 manager = DeviceInfo.getSubscriptionManager();
            if (null != manager) {
                // Removes the same instance that registerListener added.
                manager.removeSubscriptionsChangedListener(subscriptionsListener);
            }
        }
    }

    @Override
    public void start() {
        registerListener();
    }

    @Override
    public void stop() {
        unregisterListener();
    }

    public void notifySubscriptionsChanged() {
        for (SubscriptionListener listener : getListeners()) {
            listener.onSubscriptionsChanged();
        }
    }
}
