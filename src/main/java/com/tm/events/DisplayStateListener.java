/*
 * Callback told when the screen turns on or off, with the resulting state.
 */
package com.tm.events;

public interface DisplayStateListener {
    void onDisplayOn(DeviceState.DisplayState state);

    void onDisplayOff(DeviceState.DisplayState state);
}
