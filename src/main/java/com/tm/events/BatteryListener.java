/*
 * Receives data-activity changes with the subscription id they came from.
 */
package com.tm.events;

/**
 * The radio's data activity of a SIM: DORMANT is the radio's power-saving state.
 */
public interface BatteryListener {
    void onDataActivity(int direction, int subId);
}
