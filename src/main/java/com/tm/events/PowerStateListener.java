/*
 * Receives doze and power-save mode changes as ACTIVE or INACTIVE values.
 */
package com.tm.events;

import com.tm.monitoring.battery.DozeMode;
import com.tm.monitoring.battery.PowerSaveMode;

public interface PowerStateListener {
    void onIdleStateChanged(DozeMode idleState);

    void onPowerSaveStateChanged(PowerSaveMode powerSaveState);
}
