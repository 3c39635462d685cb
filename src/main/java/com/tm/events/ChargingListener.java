/*
 * Told when the device starts charging and when it stops.
 */
package com.tm.events;

public interface ChargingListener {
    void onCharging();

    void onDischarging();
}
