/*
 * Builds each telephony event source in one of two forms, chosen through isSupported. On API level
 * 23 or above with more than one SIM, it returns a SubscriptionEventSource that is given the
 * monitor's SimInfo constructor and the RoObserver. Otherwise it returns a single monitor bound to
 * DeviceInfo's SimInfo and leaves the observer unused. Every factory method makes this same
 * choice.
 */
package com.tm.events;

import android.annotation.SuppressLint;
import android.os.Build;

import com.tm.device2.DeviceInfo;

@SuppressLint("NewApi")
public class MonitorFactory {
    /**
     * Both conditions are required: for example, API 23 with one SIM returns false. The SIM info
     * is fetched again on each call, so the answer can differ from one call to the next.
     */
    public static boolean isSupported() {
        return DeviceInfo.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP_MR1 && DeviceInfo.getSimInfo().hasMultipleSims();
    }

    public static EventSource<CellEventListener> createNetworkTypeMonitor(RoObserver observer) {
        if (isSupported()) {
            // The constructor reference serves as a factory that takes a SimInfo, the same
            // argument the single-SIM branch passes directly.
            return new SubscriptionEventSource<>(CellEventMonitor::new, observer);
        }
        else {
            // Single-SIM path: the observer argument is ignored.
            return new CellEventMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<SignalStrengthListener> createSignalStrengthMonitor(RoObserver observer) {
        if (isSupported()) {
            return new SubscriptionEventSource<>(SignalStrengthMonitor::new, observer);
        }
        else {
            return new SignalStrengthMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<CellInfoListener> createCellInfoMonitor(RoObserver observer) {
        if (isSupported()) {
            return new SubscriptionEventSource<>(CellInfoMonitor::new, observer);
        }
        else {
            return new CellInfoMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<DataConnectionListener> createDataConnectionMonitor(RoObserver observer) {
        if(isSupported()) {
            return new SubscriptionEventSource<>(DataConnectionMonitor::new, observer);
        }
        else {
            return new DataConnectionMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<WifiListener> createWifiMonitor(RoObserver observer) {
            if(isSupported()) {
                return new SubscriptionEventSource<>(WifiMonitor::new, observer);
            } else {
                return new WifiMonitor(DeviceInfo.getSimInfo());
            }
        }

    public static EventSource<RoObserverListener> createServiceStateMonitor(RoObserver observer) {
        if (isSupported()) {
            return new SubscriptionEventSource<>(ServiceStateMonitor::new, observer);
        }
        else {
            return new ServiceStateMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<PhoneEventListener> createCallStateMonitor(RoObserver observer) {
        if(isSupported()) {
            return new SubscriptionEventSource<>(CallStateMonitor::new, observer);
        } else {
            return new CallStateMonitor(DeviceInfo.getSimInfo());
        }
    }

    public static EventSource<BatteryListener> createBatteryMonitor(RoObserver observer) {
        if(isSupported()) {
            return new SubscriptionEventSource<>(BatteryStateMonitor::new, observer);
        } else {
            return new BatteryStateMonitor(DeviceInfo.getSimInfo());
        }
    }

    /**
     * Builds DisplayInfoMonitor sources for DisplayInfoListener observers.
     */
    public static EventSource<DisplayInfoListener> createSubscriptionMonitor(RoObserver observer) {
        if(isSupported()) {
            return new SubscriptionEventSource<>(DisplayInfoMonitor::new, observer);
        } else {
            return new DisplayInfoMonitor(DeviceInfo.getSimInfo());
        }
    }
}
