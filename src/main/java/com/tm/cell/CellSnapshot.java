/*
 * Captures one reading of the serving cell at a point in time: a CellLocationInfo, a CellSignal
 * and the Source that produced it. Built from a CellInfo, it derives both location and signal
 * through their factories. Built the other way, it takes both ready-made. In both cases the
 * location's operator info is copied onto the signal. Two snapshots count as duplicates when their
 * locations are equal and their timestamps are at most 1000 ms apart.
 */
package com.tm.cell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;

import com.tm.cell.identity.CellIdentityInfo;
import com.tm.device2.DeviceInfo;
import com.tm.v.signal.CellSignal;
import com.tm.storage.time.TimeFormatter;

public class CellSnapshot {


    public enum Source {
        CELL_INFO(0),
        CELL_LOCATION(1),
        SIGNAL_STRENGTH(2);

        Source(int code) {
        }
    }

    public enum ConnectionType {
        VOICE(0),
        DATA(1),
        UNKNOWN(3),
        NOT_IN_SERVICE(4);

        public final int code;

        ConnectionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public long timeStamp;
    public CellLocationInfo location;
    public CellSignal signalStrength;
    public CellSnapshot.Source source;
    /**
     * Stays -1 unless the snapshot is built from a CellInfo on Android P or later, where it takes
     * the platform's connection status.
     */
    public int connectionStatus = -1;

    public CellSnapshot(long timeStamp, CellInfo cellInfo, Source source) {
        this.timeStamp = timeStamp;
        CellIdentityInfo.fromCellInfo(cellInfo);
        location = CellLocationInfo.fromCellInfo(cellInfo);
        signalStrength = CellSignal.fromCellInfo(cellInfo);
        this.source = source;
        // Both the signal and the location must be non-null here; the signal is given the same
        // operator info the location carries.
        this.signalStrength.setOperatorInfo(location.getOperatorInfo());
        readConnectionStatus(cellInfo);
    }

    /**
     * connectionStatus is never read on this path, so it keeps -1.
     */
    public CellSnapshot(long timeStamp, CellSignal signalStrength, CellLocationInfo location, Source source) {
        this.timeStamp = timeStamp;
        CellIdentityInfo.unknownIdentity();
        this.location = location;
        this.signalStrength = signalStrength;
        this.source = source;
        this.signalStrength.setOperatorInfo(location.getOperatorInfo());
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.P)
    public final void readConnectionStatus(CellInfo cellInfo) {
        // getCellConnectionStatus exists only from API 28, so older devices skip the call.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.P) {
            connectionStatus = cellInfo.getCellConnectionStatus();
        }
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || CellSnapshot.class != other.getClass()) {
            return false;
        }

        CellSnapshot that = (CellSnapshot)other;

        // Two objects could have the same content but different timestamps
        long timeDifference = Math.abs(this.getTimeStamp() - that.getTimeStamp());

        // Example: snapshots at 5000 ms and 5900 ms with equal locations are equal; at 5000 ms and
        // 6001 ms they are not, whatever the location.
        if (timeDifference > 1000) {
            return false;
        } else if (!this.getLocation().equals(that.getLocation())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The location alone: equals also matches snapshots up to 1000 ms apart.
        return this.getLocation().hashCode();
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public CellLocationInfo getLocation() {
        return this.location;
    }

    public boolean matchesSource(CellSnapshot.Source source) {
        return this.source == source;
    }

    public CellSignal getSignalStrength() {
        return this.signalStrength;
    }

    @Override
    public String toString() {
        // Location and signal are printed only when set; the connection status is always appended,
        // showing -1 if it was never read.
        StringBuilder builder = new StringBuilder(1024);
        builder.append("Time stamp: ").append(TimeFormatter.format(this.timeStamp));
        if (this.location != null) {
            builder.append(" ROCellLocation: ").append(this.location.toString());
        }
        if (this.signalStrength != null) {
            builder.append(" ROSignalStrength: ").append(this.signalStrength.toString());
        }
        builder.append(" ConnectionStatus: ").append(connectionStatus);
        return builder.toString();

    }

}
