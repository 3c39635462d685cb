/*
 * Lists the device's subscriptions and its default voice, data and active-data ids, and passes on
 * subscription-change listeners.
 */
package com.tm.device.network;

import android.telephony.SubscriptionManager;

import com.tm.device.model.SimInfo;

import java.util.List;

/**
 * The subscriptions of the device and their default ids; -1 when unknown.
 */
public interface SubscriptionManager2 {
    List<SimInfo> getActiveSubscriptions();

    /**
     * Read by DeviceInfo to build the IMS facade, and by CellConfigFactory, which hands it to
     * SimInfo.forSubscription.
     */
    int getDefaultVoiceSubscriptionId();

    /**
     * CellConfigFactory looks this up the same way as the voice id.
     */
    int getDefaultDataSubscriptionId();

    int getActiveDataSubscriptionId();

    /**
     * The device's default subscription.
     */
    int getDefaultSubscriptionId();

    /**
     * The active subscription other than the default one.
     */
    int getBackupSubscriptionId();

    void addSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener);

    void removeSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener);
}
