/*
 * Checks that a call's IMS monitor writes two kinds of data into the call's closing entry and then
 * starts empty again. The first is the IMS settings of the voice subscription; the second is the
 * disconnect causes, registration events and capability states gathered during the call. The
 * ImsSettings shadow fixes the four settings Robolectric does not answer, so the expected block
 * has fixed values. The first test sets the permissions and subscription 1 before TestPhone.start,
 * then extracts the shadow manager of subscription 1 to raise events on it. The second test lowers
 * SDK_INT to Q and checks that no IMS monitor is built.
 */
package com.tm.monitoring.call;

import static com.tm.monitoring.call.CallRecordingTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.telephony.AccessNetworkConstants;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.feature.MmTelFeature.MmTelCapabilities;

import com.tm.cell.TestPhone;
import com.tm.events.CallStateMonitor;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImsMmTelManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImsMonitorTest.ImsSettings.class)
public class ImsMonitorTest {

    /** The IMS settings that Robolectric's shadow does not answer. */
    @Implements(ImsMmTelManager.class)
    public static class ImsSettings extends ShadowImsMmTelManager {
        /**
         * Reported as on, so the block carries vtSet{1}.
         */
        @Implementation
        protected boolean isVtSettingEnabled() {
            return true;
        }

        /**
         * Off, which gives advCallSet{0} in the block.
         */
        @Implementation
        protected boolean isAdvancedCallingSettingEnabled() {
            return false;
        }

        /**
         * Off, which gives tty{0} in the block.
         */
        @Implementation
        protected boolean isTtyOverVolteEnabled() {
            return false;
        }

        /**
         * On, which gives voWifiRoamingEnabled{1} in the block.
         */
        @Implementation
        protected boolean isVoWiFiRoamingSettingEnabled() {
            return true;
        }
    }

    /**
     * Serializes the monitor's current state into a JsonMessage as text. It reads without
     * clearing: the await below calls it three times, and the events are still there in the
     * closing entry.
     */
    static String block(ImsMonitor ims) {
        JsonMessage message = new JsonMessage();
        ims.writeTo(message);
        return message.toString();
    }

    @Test
    public void imsStateOfTheSubscriptionIsTheImsBlockOfACall() throws Exception {
        // Granted before TestPhone.start so the monitors are set up with these permissions already
        // in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRECISE_PHONE_STATE);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        // WIFI_PREFERRED and the enabled flag for subscription 1 show up as voWifiModeSet{2} and
        // voWifiEnabled{1} in every expected block.
        ShadowImsMmTelManager.setVoWiFiModeSetting(1, ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED);
        ShadowImsMmTelManager.setVoWiFiSettingEnabled(1, true);
        CallEvents.postCallPeriod = 50;
        ShadowTelephonyManager phone = TestPhone.start();
        ImsMonitor ims = CallRecordingTest.calls().imsMonitor;
        assertEquals("v{2}voWifiModeSet{2}vtSet{1}advCallSet{0}tty{0}voWifiEnabled{1}voWifiRoamingEnabled{1}", block(ims));

        // Three events follow: registration over WLAN, voice capability, and a user-terminated
        // disconnect passed straight to the call-state listener. The await polls until all three
        // tags appear in the block.
        ShadowImsMmTelManager manager = Shadow.extract(ImsMmTelManager.createForSubscriptionId(1));
        manager.setImsRegistered(AccessNetworkConstants.TRANSPORT_TYPE_WLAN);
        manager.setMmTelCapabilitiesAvailable(new MmTelCapabilities(MmTelCapabilities.CAPABILITY_TYPE_VOICE));
        ImsReasonInfo reason = new ImsReasonInfo(ImsReasonInfo.CODE_USER_TERMINATED, 0, "bye");
        ((CallStateMonitor) Monitor.getInstance().getPhoneEvents()).listener.onImsCallDisconnectCauseChanged(reason);
        await(() -> block(ims).contains("disconCauses") && block(ims).contains("regEvents") && block(ims).contains("capStates"));
        // a cause reported twice at one time is kept once
        ims.onImsDisconnect(1000L, reason, 1);
        ims.onImsDisconnect(1000L, reason, 1);

        // Going off-hook opens a call record, and going idle closes it. The await then waits for
        // three entries: the second ends with an empty ims block, and the third is the closing
        // entry that holds the events.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        await(() -> CallRecordingTest.calls().record != null);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        await(() -> CallRecordingTest.entries().size() == 3);
        List<String> call = CallRecordingTest.entries();
        assertTrue(call.get(1), call.get(1).endsWith("ims{}}"));
        String closing = call.get(2);
        String block = closing.substring(closing.indexOf("ims{"));
        assertTrue(block, block.startsWith("ims{v{2}voWifiModeSet{2}vtSet{1}advCallSet{0}tty{0}voWifiEnabled{1}voWifiRoamingEnabled{1}"
                + "disconCauses{event{ts{"));
        // There are exactly two disconnect events. The first is the listener's, and the second is
        // stamped 1000 ms, which prints as one second past the epoch. The second onImsDisconnect
        // at 1000 left no third event.
        assertTrue(block, block.contains("}code{" + ImsReasonInfo.CODE_USER_TERMINATED + "}extraCode{0}extraMsg{bye}}"
                + "event{ts{1970-01-01T00:00:01.000Z}subId{1}code{" + ImsReasonInfo.CODE_USER_TERMINATED + "}extraCode{0}extraMsg{bye}}}regEvents{event{ts{"));
        // type{0} and the WLAN transport come from setImsRegistered. The capability state is
        // written as text, which is where Voice: true appears.
        assertTrue(block, block.contains("}type{0}transportType{" + AccessNetworkConstants.TRANSPORT_TYPE_WLAN + "}}}capStates{event{ts{"));
        assertTrue(block, block.contains("Voice: true"));
        // the events went into this call: the monitor starts anew
        assertEquals("v{2}voWifiModeSet{2}vtSet{1}advCallSet{0}tty{0}voWifiEnabled{1}voWifiRoamingEnabled{1}", block(ims));

        // After stop, a registration change must no longer reach the monitor. The sleep gives any
        // listener time to run before the check.
        Monitor.getInstance().stop();
        manager.setImsRegistering(AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
        Thread.sleep(100);
        assertFalse(block(ims).contains("regEvents"));
    }

    @Test
    public void noImsMonitorBelowApi30() throws Exception {
        // The real level is saved here and restored in finally, so later tests see the true
        // SDK_INT even if an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            TestPhone.start();
            // The call monitoring itself still exists below API 30; only its IMS monitor is null.
            assertNotNull(CallRecordingTest.calls());
            assertNull(CallRecordingTest.calls().imsMonitor);
            Monitor.getInstance().stop();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
