/*
 * Groups the telephony sources, the device state and a subscription monitor behind one start and
 * one stop. The typed addListener and removeListener overloads only forward to the matching
 * source, and the getters hand out the other sources so callers register on them directly. Intent
 * listeners are the only listeners kept here, and onServiceIntent calls them in the order they
 * were added.
 */
package com.tm.events;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core's radio observer: owns the telephony sources, built per SIM by MonitorFactory, the
 * screen and subscription sources, and hands the intents that reach the SDK's service to its
 * listeners. Built and started on the main looper.
 */
public class RoObserver {

    /**
     * Copy-on-write, so a listener can be added or removed during onServiceIntent without breaking
     * the loop; a listener added twice is called twice.
     */
    private final List<IntentListener> intentListeners = new CopyOnWriteArrayList<>();
    /**
     * Field initializers run before the constructor body, so this monitor already exists when the
     * factory calls below receive this observer.
     */
    private final SubscriptionMonitor subscriptions = new SubscriptionMonitor();
    private final DeviceState deviceState;
    private final EventSource<CellEventListener> cellEvents;
    private final EventSource<SignalStrengthListener> signalStrengths;
    private final EventSource<CellInfoListener> cellInfos;
    private final EventSource<DataConnectionListener> dataConnections;
    private final EventSource<WifiListener> wifiConnections;
    private final EventSource<RoObserverListener> serviceStates;
    private final EventSource<PhoneEventListener> phoneEvents;
    private final EventSource<BatteryListener> dataActivity;
    private final EventSource<DisplayInfoListener> displayInfos;

    /**
     * Each factory call receives this observer. A SubscriptionEventSource built with it registers
     * through addListener(SubscriptionListener) when started, so it follows the SIM changes the
     * subscriptions monitor reports.
     */
    public RoObserver(Context context) {
        deviceState = new DeviceState(context);
        cellEvents = MonitorFactory.createNetworkTypeMonitor(this);
        signalStrengths = MonitorFactory.createSignalStrengthMonitor(this);
        cellInfos = MonitorFactory.createCellInfoMonitor(this);
        dataConnections = MonitorFactory.createDataConnectionMonitor(this);
        wifiConnections = MonitorFactory.createWifiMonitor(this);
        serviceStates = MonitorFactory.createServiceStateMonitor(this);
        phoneEvents = MonitorFactory.createCallStateMonitor(this);
        dataActivity = MonitorFactory.createBatteryMonitor(this);
        displayInfos = MonitorFactory.createSubscriptionMonitor(this);
    }

    /**
     * Builds a fresh array on each call; start and stop walk it in the same order, so the
     * subscription monitor is the first started and the first stopped.
     */
    private EventSource<?>[] sources() {
        return new EventSource<?>[]{subscriptions, deviceState, cellEvents, signalStrengths, cellInfos, dataConnections,
                wifiConnections, serviceStates, phoneEvents, dataActivity, displayInfos};
    }

    public void start() {
        for (EventSource<?> source : sources()) {
            source.start();
        }
    }

    public void stop() {
        for (EventSource<?> source : sources()) {
            source.stop();
        }
    }

    public void addListener(IntentListener listener) {
        intentListeners.add(listener);
    }

    public void removeListener(IntentListener listener) {
        intentListeners.remove(listener);
    }

    /**
     * Delivers synchronously on the caller's thread in registration order, and an exception from
     * one listener stops delivery to the rest.
     */
    public void onServiceIntent(Intent intent) {
        for (IntentListener listener : intentListeners) {
            listener.onServiceIntent(intent);
        }
    }

    public void addListener(CellEventListener listener) {
        cellEvents.addListener(listener);
    }

    public void removeListener(CellEventListener listener) {
        cellEvents.removeListener(listener);
    }

    public void addListener(DisplayStateListener listener) {
        deviceState.addListener(listener);
    }

    public void removeListener(DisplayStateListener listener) {
        deviceState.removeListener(listener);
    }

    public void addListener(RoObserverListener listener) {
        serviceStates.addListener(listener);
    }

    public void addListener(SubscriptionListener listener) {
        subscriptions.addListener(listener);
    }

    public void removeListener(SubscriptionListener listener) {
        subscriptions.removeListener(listener);
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public EventSource<SignalStrengthListener> getSignalStrengths() {
        return signalStrengths;
    }

    public EventSource<CellInfoListener> getCellInfos() {
        return cellInfos;
    }

    public EventSource<PhoneEventListener> getPhoneEvents() {
        return phoneEvents;
    }

    public EventSource<DisplayInfoListener> getDisplayInfos() {
        return displayInfos;
    }
}
