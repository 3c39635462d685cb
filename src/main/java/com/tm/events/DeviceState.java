package com.tm.events;

import android.view.Display;

public class DeviceState {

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
}
