/*
 * Builds the device status as JSON for the automatic data test, reading live values from the
 * Monitor singleton, the cell info provider and the signal tracker on each call.
 */
package com.tm.monitoring;

import com.tm.core.CellInfoProvider;
import com.tm.json.JsonMessage;
import com.tm.time.Clock;

/**
 * The device's status as the automatic data test sends it: time, network, screen and charging;
 * the extended status adds the operator and the serving signal.
 */
public class DeviceStatus {

    public void appendTo(StringBuilder builder) {
        final Monitor monitor = Monitor.getInstance();
        // Writes the JSON fields ts, rt, nt and chg, then appends the device state's log text
        // directly after them. This needs the core started, because the device state comes from
        // the RoObserver built then.
        builder.append(new JsonMessage().putDate("ts", Clock.now())
                .put("rt", monitor.getRadioState().getNetworkType().name())
                .put("nt", CellInfoProvider.getNetworkState().getNetworkType())
                .put("chg", Monitor.getBatteryState().isCharging()))
                .append(monitor.getDeviceState().toLogString());
    }

    public ExtendedStatus getExtendedStatus() {
        return new ExtendedStatus();
    }

    public static class ExtendedStatus {

        public void appendTo(StringBuilder builder) {
            builder.append(new JsonMessage().put("op", CellInfoProvider.getOperatorInfo().serialize().toString())
                    .put("sig", Monitor.getInstance().getSignalTracker().getCurrent().toSignalReport()));
        }
    }
}
