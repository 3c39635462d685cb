/*
 * Tracks the screen by registering for SCREEN_ON and SCREEN_OFF on start. Each new state is stored
 * in DeviceStateMonitor and then told to the listeners. isScreenOn asks DeviceStateMonitor rather
 * than this object.
 */
package com.tm.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;

import com.tm.device.DeviceStateMonitor;

/**
 * The screen: on and off broadcasts, kept in DeviceStateMonitor and told to the listeners.
 */
public class DeviceState extends BroadcastEventSource<DisplayStateListener> {

    /**
     * Screen states, with the codes of {@link Display}.
     */
    public enum DisplayState {
        STATE_UNKNOWN(Display.STATE_UNKNOWN),
        STATE_OFF(Display.STATE_OFF),
        STATE_ON(Display.STATE_ON);

        private final int value;

        DisplayState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public DeviceState(Context context) {
        super(context);
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
        // Any action other than SCREEN_ON is taken as off.
        final boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        final DisplayState state = on ? DisplayState.STATE_ON : DisplayState.STATE_OFF;
        // Stored before the listeners are called, so DeviceStateMonitor already holds the new
        // state by the time any listener runs.
        DeviceStateMonitor.INSTANCE.setState(state);
        for (DisplayStateListener listener : getListeners()) {
            if (on) {
                listener.onDisplayOn(state);
            } else {
                listener.onDisplayOff(state);
            }
        }
    }

    public boolean isScreenOn() {
        return DeviceStateMonitor.INSTANCE.isOn();
    }

    public String toLogString() {
        // UNKNOWN is never written: with the screen on this gives "ds{2}", and off gives "ds{1}",
        // using Display's codes.
        return "ds{" + (isScreenOn() ? DisplayState.STATE_ON : DisplayState.STATE_OFF).getValue() + "}";
    }

    @Override
    public void start() {
        // Screen on and off broadcasts reach only receivers registered at runtime, so the filter
        // is registered here rather than in a manifest.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(filter);
    }

    @Override
    public void stop() {
        unregisterReceiver();
    }
}
