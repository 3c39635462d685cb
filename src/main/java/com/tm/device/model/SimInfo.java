/*
 * Pairs a SIM slot with its subscription id, built either from the platform's SubscriptionInfo or
 * from the two numbers directly.
 */
package com.tm.device.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;

/**
 * One subscription of the device: its SIM slot and subscription id, -1 when unknown.
 */
public class SimInfo {
    public final int slot;
    public final int subscriptionId;

    public SimInfo(int slot, int subscriptionId) {
        this.slot = slot;
        this.subscriptionId = subscriptionId;
    }

    /**
     * SubscriptionInfo exists from API 22, so callers must check the API level before calling
     * this.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static SimInfo fromSubscriptionInfo(SubscriptionInfo info) {
        return new SimInfo(info.getSimSlotIndex(), info.getSubscriptionId());
    }

    public static SimInfo fromSlotAndSubscriptionId(int slot, int subscriptionId) {
        return new SimInfo(slot, subscriptionId);
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }
}
