/*
 * Base class for telephony monitors bound to one SimInfo. A single PhoneStateListener receives the
 * platform callbacks, calls the superclass default and posts the matching overridable hook to the
 * shared event executor, so subclasses handle events off the callback thread. Subclasses choose
 * which events arrive by adding and removing PhoneStateListener LISTEN_ constants. These are kept
 * in flags and OR-ed into one mask that is passed to SimInfo.listenPhoneState. Every hook is empty
 * by default.
 */
package com.tm.events;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.ims.ImsReasonInfo;

import com.tm.concurrent.TaskExecutor2;
import com.tm.device.network.SimInfo;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.List;

public abstract class PhoneStateMonitor<Listener> extends BaseEventSource<Listener> {
    /**
     * The SimInfo used to register listening; subclasses also read the subscription ID from it.
     */
    public final SimInfo telephony;
    /**
     * The distinct listen bits currently requested; addFlag never stores a value twice.
     */
    public final List<Integer> flags = new ArrayList<>();

    /**
     * One listener instance per monitor, registered again with a new mask whenever the flags
     * change.
     */
    public PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            super.onCallForwardingIndicatorChanged(cfi);
            // Each callback's arguments are captured in a lambda and handed to the executor
            // unchanged; each private notify helper only forwards them to the outer hook.
            postTo(PhoneStateMonitor.this, () -> notifyCallForwarding(cfi));
        }

        private void notifyCallForwarding(boolean cfi) {
            onCallForwardingIndicatorChanged2(cfi);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // The incoming number is passed through to the subclass hook untouched.
            postTo(PhoneStateMonitor.this, () -> notifyCallState(state, incomingNumber));
        }

        private void notifyCallState(int state, String incomingNumber) {
            onCallStateChanged2(state, incomingNumber);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            postTo(PhoneStateMonitor.this, () -> notifyCellInfo(cellInfo));
        }

        private void notifyCellInfo(List<CellInfo> cellInfo) {
            onCellInfoChanged2(cellInfo);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            postTo(PhoneStateMonitor.this, () -> notifyCellLocation(location));
        }

        private void notifyCellLocation(CellLocation location) {
            onCellLocationChanged2(location);
        }

        @Override
        public void onDataActivity(int direction) {
            super.onDataActivity(direction);
            postTo(PhoneStateMonitor.this, () -> notifyDataActivity(direction));
        }

        private void notifyDataActivity(int direction) {
            onDataActivity2(direction);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            postTo(PhoneStateMonitor.this, () -> notifyDataConnectionState(state));
        }

        private void notifyDataConnectionState(int state) {
            onDataConnectionStateChanged2(state);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            postTo(PhoneStateMonitor.this, () -> notifyDataConnectionStateWithNetworkType(state, networkType));
        }

        private void notifyDataConnectionStateWithNetworkType(int state, int networkType) {
            onDataConnectionStateChangedWithNetworkType(state, networkType);
        }

        @Override
        @SuppressLint({"MissingPermission"})
        @TargetApi(Build.VERSION_CODES.R)
        public void onPreciseDataConnectionStateChanged(PreciseDataConnectionState preciseDataConnectionState) {
            super.onPreciseDataConnectionStateChanged(preciseDataConnectionState);
            postTo(PhoneStateMonitor.this, () -> notifyPreciseDataConnectionState(preciseDataConnectionState));
        }

        private void notifyPreciseDataConnectionState(PreciseDataConnectionState preciseDataConnectionState) {
            onPreciseDataConnectionStateChanged2(preciseDataConnectionState);
        }

        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
            super.onMessageWaitingIndicatorChanged(mwi);
            postTo(PhoneStateMonitor.this, () -> notifyMessageWaiting(mwi));
        }

        private void notifyMessageWaiting(boolean mwi) {
            onMessageWaitingIndicatorChanged2(mwi);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            postTo(PhoneStateMonitor.this, () -> notifyServiceState(serviceState));
        }

        private void notifyServiceState(ServiceState serviceState) {
            onServiceStateChanged2(serviceState);
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            super.onSignalStrengthChanged(asu);
            postTo(PhoneStateMonitor.this, () -> notifySignalStrength(asu));
        }

        private void notifySignalStrength(int asu) {
            onSignalStrengthChanged2(asu);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            postTo(PhoneStateMonitor.this, () -> notifySignalStrengths(signalStrength));
        }

        private void notifySignalStrengths(SignalStrength signalStrength) {
            onSignalStrengthsChanged2(signalStrength);
        }

        @Override
        public void onRegistrationFailed(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
            super.onRegistrationFailed(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode);
            postTo(PhoneStateMonitor.this, () -> notifyRegistrationFailed(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode));
        }

        private void notifyRegistrationFailed(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
            onRegistrationFailed2(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode);
        }

        @Override
        @SuppressLint("MissingPermission")
        @TargetApi(Build.VERSION_CODES.R)
        public void onDisplayInfoChanged(android.telephony.TelephonyDisplayInfo telephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo);
            postTo(PhoneStateMonitor.this, () -> notifyDisplayInfo(telephonyDisplayInfo));
        }

        private void notifyDisplayInfo(android.telephony.TelephonyDisplayInfo telephonyDisplayInfo) {
            onDisplayInfoChanged2(telephonyDisplayInfo);
        }

        @Override
        @SuppressLint("MissingPermission")
        @TargetApi(Build.VERSION_CODES.R)
        public void onCallDisconnectCauseChanged(int disconnectCause, int preciseDisconnectCause) {
            super.onCallDisconnectCauseChanged(disconnectCause, preciseDisconnectCause);
            postTo(PhoneStateMonitor.this, () -> notifyCallDisconnectCause(disconnectCause, preciseDisconnectCause));
        }

        private void notifyCallDisconnectCause(int disconnectCause, int preciseDisconnectCause) {
            onCallDisconnectCauseChanged2(disconnectCause, preciseDisconnectCause);
        }

        @Override
        @SuppressLint("MissingPermission")
        @TargetApi(Build.VERSION_CODES.R)
        public void onImsCallDisconnectCauseChanged(ImsReasonInfo imsReasonInfo) {
            super.onImsCallDisconnectCauseChanged(imsReasonInfo);
            postTo(PhoneStateMonitor.this, () -> notifyImsCallDisconnectCause(imsReasonInfo));
        }

        private void notifyImsCallDisconnectCause(ImsReasonInfo imsReasonInfo) {
            onImsCallDisconnectCauseChanged2(imsReasonInfo);
        }
    };

    /**
     * Static so the anonymous listener can post through the outer monitor; runAsync logs executor
     * failures instead of throwing into the telephony callback.
     */
    public static void postTo(PhoneStateMonitor monitor, Runnable task) {
        monitor.runAsync(task);
    }

    public PhoneStateMonitor(SimInfo sim) {
        telephony = sim;
    }

    /**
     * The hooks below run on the event executor and do nothing unless a subclass overrides those
     * whose flags it adds.
     */
    public void onCallForwardingIndicatorChanged2(boolean cfi) {
    }

    public void onCallDisconnectCauseChanged2(int disconnectCause, int preciseDisconnectCause) {
    }

    public void onCallStateChanged2(int state, String incomingNumber) {
    }

    public void onRegistrationFailed2(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
    }

    public void onCellLocationChanged2(CellLocation location) {
    }

    public void onPreciseDataConnectionStateChanged2(PreciseDataConnectionState preciseDataConnectionState) {
    }

    public void onServiceStateChanged2(ServiceState serviceState) {

    }

    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
    }

    public void onDisplayInfoChanged2(TelephonyDisplayInfo telephonyDisplayInfo) {
    }

    public void onImsCallDisconnectCauseChanged2(ImsReasonInfo imsReasonInfo) {
    }

    public void onCellInfoChanged2(List<CellInfo> cellInfo) {
    }

    public void onMessageWaitingIndicatorChanged2(boolean mwi) {
    }

    public void onDataConnectionStateChangedWithNetworkType(int state, int networkType) {
    }

    public void onDataConnectionStateChanged2(int state) {
    }

    public void onDataActivity2(int direction) {
    }

    public void onSignalStrengthChanged2(int asu) {
    }

    public final void addFlag(Integer flag) {
        // indexOf compares with equals, so a flag that is already present is ignored and causes no
        // re-registration.
        if (flags.indexOf(flag) <= -1) {
            flags.add(flag);
            applyFlags();
        }
    }

    public final void removeFlag(Integer flag) {
        if (flags.indexOf(flag) > -1) {
            // Because flag is an Integer, this is remove(Object), which removes the value, not the
            // element at that index. Listening is then reset with mask 0 and re-applied with the
            // remaining flags. Example: with two flags set, removing one leaves a mask holding
            // only the other; removing the last applies 0 again.
            flags.remove(flag);
            telephony.listenPhoneState(listener, 0);
            applyFlags();
        }
    }

    // Combines all requested listen flags into a single mask
    public final void applyFlags() {
        // Starts at 0, so an empty list yields mask 0. Example: bits 0x1 and 0x100 combine into
        // 0x101.
        Integer flagsToApply = 0;
        for (Integer flag : flags) {
            flagsToApply = flagsToApply | flag;
        }
        // With no SimInfo nothing is registered.
        if (null != listener && telephony != null) {
            telephony.listenPhoneState(listener, flagsToApply);
        }
    }

    public final void runAsync(Runnable task) {
        try {
            // If the executor throws, the event is logged and dropped.
            TaskExecutor2.getEventExecutor().execute(task);
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
