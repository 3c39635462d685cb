/*
 * Adapts the telephony SubscriptionManager to SubscriptionManager2, returning SIM descriptions and
 * subscription ids. The manager is fetched lazily on API 22 and higher and then cached. Below API
 * 24 the constructor also builds a ReflectionHelper, so default voice and data ids can be read
 * through hidden methods. Listing and listener calls need phone-state permission, as reported by
 * Monitor or DeviceInfo. On API 24+ without that permission, listing falls back to the default
 * voice and data subscriptions. Failures are logged to Monitor, and id queries report -1 when
 * nothing can be read.
 */
package com.tm.device2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.tm.device.model.SimInfo;
import com.tm.device.network.SubscriptionManager2;
import com.tm.monitoring.Monitor;
import com.tm.storage.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriptionProvider implements SubscriptionManager2 {
    public Context context;
    public SubscriptionManager subscriptionManager;
    public ReflectionHelper reflector;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public SubscriptionProvider(Context context) {
        this.context = context;
        // Because of the short circuit, the reflector exists only if the manager was obtained;
        // otherwise the default id getters below API 24 return -1.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N && getSubscriptionManager() != null) {
            // before API 24 the default voice/data ids are read through reflection
            reflector = new ReflectionHelper(new Object(), subscriptionManager.getClass());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public final SubscriptionManager getSubscriptionManager() {
        try {
            // Below API 22 the field stays null, and every caller takes its unavailable branch.
            if (subscriptionManager == null && (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1)) {
                subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }
            return subscriptionManager;
        } catch (Exception e) {
            Monitor.logException(e);
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public List<SimInfo> getActiveSubscriptions() {
        try {
            if (getSubscriptionManager() != null) {
                // Either permission source is enough. With neither, the list comes from the
                // default ids on API 24+ and is empty on older releases.
                if (Monitor.getPermissions().hasReadPhoneState() || DeviceInfo.getInstance().canReadPhoneState()) {
                    List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfos != null) {
                        List<SimInfo> simInfos = new ArrayList<>();
                        for (SubscriptionInfo info : subscriptionInfos) {
                            simInfos.add(SimInfo.fromSubscriptionInfo(info));
                        }
                        return simInfos;
                    } else {
                        // A null list from the platform is reported as empty, not as an error.
                        return Collections.emptyList();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return getDefaultSubscriptions();
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return Collections.emptyList();
    }

    public final List<SimInfo> getDefaultSubscriptions() {
        List<SimInfo> defaultSubscriptions = new ArrayList<>();
        // The set merges the voice and data ids when they are equal, so that SIM is reported once.
        // For example, voice 3 and data 3 give one entry, while voice 3 and data 5 give two
        // entries in HashSet order.
        Set<Integer> subscriptions = new HashSet<>();
        subscriptions.add(android.telephony.SubscriptionManager.getDefaultVoiceSubscriptionId());
        subscriptions.add(android.telephony.SubscriptionManager.getDefaultDataSubscriptionId());
        for (Integer subscription : subscriptions) {
            int slot = -1;
            // The slot index is looked up only above API 29; otherwise each entry carries slot -1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                slot = android.telephony.SubscriptionManager.getSlotIndex(subscription);
            }
            defaultSubscriptions.add(SimInfo.fromSlotAndSubscriptionId(slot, subscription));
        }
        return defaultSubscriptions;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public int getDefaultVoiceSubscriptionId() {
        try {
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N && getSubscriptionManager() != null) {
                return android.telephony.SubscriptionManager.getDefaultVoiceSubscriptionId();
            } else if (reflector != null && getSubscriptionManager() != null) {
                // On old releases the hidden method is invoked reflectively and its result
                // unboxed; a null result or a failing call is caught and gives -1.
                return (Integer) reflector.invoke("getDefaultVoiceSubId", subscriptionManager);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

        return -1;
    }


    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public int getDefaultDataSubscriptionId() {
        try {
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N && getSubscriptionManager() != null) {
                return android.telephony.SubscriptionManager.getDefaultDataSubscriptionId();
            } else if (reflector != null && getSubscriptionManager() != null) {
                return (Integer) reflector.invoke("getDefaultDataSubId", subscriptionManager);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

        return -1;
    }

    @Override
    public int getActiveDataSubscriptionId() {
        // Only API 30 and higher expose the active data id; older releases get -1.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R) {
            return android.telephony.SubscriptionManager.getActiveDataSubscriptionId();
        }

        return -1;
    }

    /**
     * The device's default subscription; -1 below API 24.
     */
    @Override
    public int getDefaultSubscriptionId() {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            return android.telephony.SubscriptionManager.getDefaultSubscriptionId();
        }
        return -1;
    }

    /**
     * The first active subscription other than the default one; -1 when there is none.
     */
    @Override
    public int getBackupSubscriptionId() {
        // Example: with default id 2 and active ids [2, 4] this returns 4, and with only [2] it
        // returns -1. Below API 24 the default is -1, so the first active id other than -1 is
        // returned.
        final int defaultId = getDefaultSubscriptionId();
        for (SimInfo info : getActiveSubscriptions()) {
            if (info.getSubscriptionId() != defaultId) {
                return info.getSubscriptionId();
            }
        }
        return -1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void addSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        try {
            // Without phone-state permission, registration is skipped silently, and the listener
            // then receives no callbacks.
            if (getSubscriptionManager() != null && (Monitor.getPermissions().hasReadPhoneState() || DeviceInfo.getInstance().canReadPhoneState())) {
                subscriptionManager.addOnSubscriptionsChangedListener(onSubscriptionsChangedListener);
            }

        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void removeSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener onSubscriptionsChangedListener) {
        try {
            // Removing uses the same permission gate as adding, so a listener added while
            // permitted stays registered if permission is later lost.
            if (getSubscriptionManager() != null && (Monitor.getPermissions().hasReadPhoneState() || DeviceInfo.getInstance().canReadPhoneState())) {
                subscriptionManager.removeOnSubscriptionsChangedListener(onSubscriptionsChangedListener);
            }

        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
