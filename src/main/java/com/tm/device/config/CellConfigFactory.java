/*
 * Works out an operator's roles by looking up the SIM facade of the default voice subscription and
 * of the default data subscription. For each one it reads the network operator and compares its
 * MCC and MNC with the given operator's.
 */
package com.tm.device.config;

import com.tm.cell.CellSnapshot.ConnectionType;
import com.tm.core.CellInfoProvider;
import com.tm.device.OperatorInfo;
import com.tm.device.network.SimInfo;
import com.tm.device.network.SubscriptionManager2;
import com.tm.device2.DeviceInfo;

import java.util.HashSet;

/**
 * The roles an operator's network plays on this device: VOICE when the default voice subscription
 * is registered on it, DATA when the default data subscription is; UNKNOWN when neither is, or
 * the operator has no MCC.
 */
public class CellConfigFactory {

    public static HashSet<ConnectionType> createConnectionTypes(OperatorInfo operatorInfo) {
        final HashSet<ConnectionType> types = new HashSet<>();
        // A null operator, or one whose MCC was never parsed (-1), skips the lookups and ends as
        // UNKNOWN.
        if (operatorInfo != null && operatorInfo.getMcc() > 0) {
            final SubscriptionManager2 subscriptions = DeviceInfo.getSubscriptionManager();
            if (isRegisteredOn(operatorInfo, subscriptions.getDefaultVoiceSubscriptionId())) {
                types.add(ConnectionType.VOICE);
            }
            if (isRegisteredOn(operatorInfo, subscriptions.getDefaultDataSubscriptionId())) {
                types.add(ConnectionType.DATA);
            }
        }
        // UNKNOWN is added only to an empty set, so it never sits beside VOICE or DATA; one
        // subscription that serves both roles gives {VOICE, DATA}.
        if (types.isEmpty()) {
            types.add(ConnectionType.UNKNOWN);
        }
        return types;
    }

    /**
     * A subscription id of -1 stands for the default SIM.
     */
    public static boolean isRegisteredOn(OperatorInfo operatorInfo, int subscriptionId) {
        final SimInfo simInfo = DeviceInfo.getSimInfo().forSubscription(subscriptionId);
        if (simInfo == null) {
            return false;
        }
        final OperatorInfo network = CellInfoProvider.getOperatorInfo(simInfo);
        // Names and countries are ignored; both codes must be equal.
        return network.getMcc() == operatorInfo.getMcc() && network.getMnc() == operatorInfo.getMnc();
    }
}
