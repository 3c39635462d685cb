/*
 * Drives the monitoring core through Robolectric shadows of the telephony, power, Wi-Fi, battery,
 * activity and connectivity services, and checks that each kind of system event reaches the right
 * monitor or listener. Each test starts the core with TestPhone.start(), then feeds an event by
 * changing a shadow or sending a broadcast. It then either idles the main looper or polls with
 * await until the delivery shows up. Listeners write what they hear into the shared heard list,
 * and its string form is compared, so the order of delivery is part of every expectation.
 */
package com.tm.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.cell.TestPhone;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeMode;
import com.tm.monitoring.battery.PowerSaveMode;
import com.tm.permissions.PermissionChecker;
import com.tm.radio.RadioState;
import com.tm.v.signal.WcdmaSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs under Robolectric so the Android framework classes and their shadows work in a plain JVM,
 * with a fresh application for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    Application app;
    /**
     * Synchronized so listener callbacks and the polling test thread can use it together;
     * assertions compare its toString, so insertion order matters.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Polls up to 800 times, 10 ms apart (about 8 seconds), idling the main looper each round so
     * callbacks posted to it run. The final assertTrue checks once more, so a condition that turns
     * true in the last round still passes, and a timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        // Robolectric's application for this test; its shadow lets permissions be granted without
        // any prompt.
        app = RuntimeEnvironment.getApplication();
        // Grants every permission in PermissionChecker.REQUIRED_PERMISSIONS up front, so no test
        // depends on one being absent.
        shadowOf(app).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @Test
    public void feedsServiceStatesSignalsCellInfoAndDisplayInfo() throws Exception {
        // Monitor.getInstance is read only after TestPhone.start, so it refers to the core that
        // start brought up on the returned shadow phone.
        ShadowTelephonyManager phone = TestPhone.start();
        Monitor monitor = Monitor.getInstance();
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_UMTS);
        // Service states arrive asynchronously, so the test waits for the default state before
        // reading the backup one, which must carry the same UMTS network type.
        await(() -> monitor.getSimServiceStates().getDefaultServiceState() != null);
        assertEquals(TelephonyManager.NETWORK_TYPE_UMTS, monitor.getSimServiceStates().getBackupServiceState().getNetworkType());

        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(TestPhone.strengths()).build());
        // A current WCDMA signal shows the signal strength reached the tracker; cicHistory must
        // still be empty because no cell info has been set yet.
        await(() -> monitor.getSignalTracker().getCurrent() instanceof WcdmaSignal);
        assertEquals(0, monitor.getSignalTracker().cicHistory.levels.size());

        phone.setAllCellInfo(TestPhone.cells(0));
        // Only after all cell info is set does cicHistory get its first level.
        await(() -> monitor.getSignalTracker().cicHistory.levels.size() > 0);

        // An LTE base type with the NR non-standalone override; the phone has no real
        // subscription, so the info is looked up under INVALID_SUBSCRIPTION_ID, and the default
        // display info must give the same override.
        phone.setTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, false));
        await(() -> monitor.getDisplayInfoMap().getDisplayInfo(SubscriptionManager.INVALID_SUBSCRIPTION_ID) != null);
        assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA,
                monitor.getDisplayInfoMap().getDefaultDisplayInfo().getDisplayInfo().getOverrideNetworkType());
        // The CellRec entry holds subscription -1 and network type 3, the value of
        // NETWORK_TYPE_UMTS, from the registration at the start.
        assertTrue(monitor.getEntries("CellRec").toString().contains("subId{-1}st{1}nt{3}"));
    }

    @Test
    public void recordsTheCellFromTheLocationBelowApi30() throws Exception {
        // SDK_INT is a static field read at run time, so it is forced to Q (API 29) and put back
        // in finally; leaving it changed would carry into later tests in the same JVM.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            ShadowTelephonyManager phone = TestPhone.start();
            phone.setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
            phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
            // LAC 7 and CID 99; the awaited CellRec entry must hold network type 16
            // (NETWORK_TYPE_GSM), a cell with a timestamp, and these two identifiers.
            android.telephony.gsm.GsmCellLocation location = new android.telephony.gsm.GsmCellLocation();
            location.setLacAndCid(7, 99);
            phone.setServiceState(new android.telephony.ServiceState());
            phone.setCellLocation(location);
            await(() -> Monitor.getInstance().getEntries("CellRec").toString().contains("nt{16}cell{ts{")
                    && Monitor.getInstance().getEntries("CellRec").toString().contains("lc{7}ci{99}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void relaysCallStates() throws Exception {
        ShadowTelephonyManager phone = TestPhone.start();
        Monitor.getInstance().getPhoneEvents().addListener(new PhoneEventListener() {
            // The string is state, number and subscription id joined by spaces; for example,
            // ringing gives "1 +4912345 -1", since CALL_STATE_RINGING is 1 and the single test
            // phone has subscription id -1.
            public void onStateChanged(int state, String number, int subId) { heard.add(state + " " + number + " " + subId); }
            public void onSignalEvent(int subId, int timeUs, int percent) { }
            public void onImsFailure(android.telephony.ims.ImsReasonInfo info, int subId) { }
        });
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+4912345");
        await(() -> heard.contains("1 +4912345 -1"));
    }

    @Test
    public void rebuildsThePerSimMonitorsWhenSubscriptionsChange() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Two modems but only subscription 1 active at first; subscription ids 1 and 2 are mapped
        // to tm and sim2.
        shadowOf(tm).setActiveModemCount(2);
        SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
        SubscriptionInfo first = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo();
        SubscriptionInfo second = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo();
        shadowOf(sm).setActiveSubscriptionInfos(first);
        // The second TelephonyManager is built by reflection because its constructor taking a
        // Context is hidden from apps.
        TelephonyManager sim2 = ReflectionHelpers.callConstructor(TelephonyManager.class,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app));
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, sim2);
        // The core starts while only subscription 1 is active, so adding the second afterwards is
        // what makes it rebuild the per-SIM monitors.
        TestPhone.start();
        shadowOf(sm).setActiveSubscriptionInfos(first, second);
        // Idling delivers the subscription change before sim2 reports its registration, so the
        // rebuilt monitor for subscription 2 can catch it.
        ShadowLooper.idleMainLooper();
        TestPhone.registerOn(shadowOf(sim2), TelephonyManager.NETWORK_TYPE_NR);
        await(() -> Monitor.getInstance().getSimServiceStates().getServiceState(2) != null);
        // NR in subscription 2's service state shows the monitor for the added SIM is listening to
        // sim2.
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, Monitor.getInstance().getSimServiceStates().getServiceState(2).getNetworkType());

        // the signal tracker follows the default SIM only
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        TestPhone.registerOn(shadowOf(tm), TelephonyManager.NETWORK_TYPE_UMTS);
        // This listener hears signal strengths from both SIMs, tagged with the subscription id, so
        // heard shows when each delivery has happened.
        Monitor.getInstance().getRoObserver().getSignalStrengths().addListener((signal, subId) -> heard.add("signal " + subId));
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(TestPhone.strengths()).build());
        await(() -> heard.contains("signal 1"));
        // Keeps the tracker's signal after SIM 1's update as text; SIM 2 then reports only
        // TestPhone's fifth strength, and the tracker must still show SIM 1's signal after that
        // delivery.
        String current = Monitor.getInstance().getSignalTracker().getCurrent().toString();
        shadowOf(sim2).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(TestPhone.strengths().get(4))).build());
        await(() -> heard.contains("signal 2"));
        assertEquals(current, Monitor.getInstance().getSignalTracker().getCurrent().toString());
    }

    @Test
    public void relaysPowerWifiChargingAndScreenBroadcasts() throws Exception {
        TestPhone.start();
        Monitor monitor = Monitor.getInstance();
        monitor.getPowerStateDispatcher().addListener(new PowerStateListener() {
            public void onIdleStateChanged(DozeMode idleState) { heard.add("idle " + idleState); }
            public void onPowerSaveStateChanged(PowerSaveMode powerSaveState) { heard.add("save " + powerSaveState); }
        });
        // Power-save mode is set in the shadow before its broadcast, and idle mode is left off, so
        // the two broadcasts give "save ACTIVE" then "idle INACTIVE" in that order.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("[save ACTIVE, idle INACTIVE]", heard.toString());

        // Built and started directly rather than through the core; scan results are set to an
        // empty list before start so the scan broadcast yields "scan []".
        WifiStateReceiver wifi = new WifiStateReceiver(app);
        wifi.addListener(new WifiStateListener() {
            public void onNetworkStateChanged(android.net.NetworkInfo info) { }
            public void onScanResultsAvailable(List<android.net.wifi.ScanResult> results) { heard.add("scan " + results); }
            public void onRssiChanged(int rssi) { heard.add("rssi " + rssi); }
            public void onWifiStateChanged(int state) { heard.add("wifi " + state); }
        });
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        wifi.start();
        // The extras use the framework's keys, "newRssi" and "wifi_state"; WIFI_STATE_ENABLED is
        // 3, hence "wifi 3".
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -60));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("[save ACTIVE, idle INACTIVE, rssi -60, wifi 3, scan []]", heard.toString());

        // Cleared so the battery assertions see only charging events.
        heard.clear();
        // The supplier always answers ACTIVE for the configuration state.
        BatteryMonitor battery = new BatteryMonitor(app, () -> com.tm.config.ConfigValues.State.ACTIVE);
        battery.addListener(new ChargingListener() {
            public void onCharging() { heard.add("charging"); }
            public void onDischarging() { heard.add("discharging"); }
        });
        // Sent sticky, as the system sends ACTION_BATTERY_CHANGED.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        // Resetting lastCheckTime lets the second battery broadcast be handled right after the
        // first, so both "charging" and "discharging" are heard.
        battery.batteryReceiver.lastCheckTime = 0;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowLooper.idleMainLooper();
        assertEquals("[charging, discharging]", heard.toString());

        // Screen off must reach the core's device state, whose log form is then "ds{1}".
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(monitor.getDeviceState().isScreenOn());
        assertEquals("ds{1}", monitor.getDeviceState().toLogString());
    }

    @Test
    public void reportsForegroundAndNetworkTypeChanges() throws Exception {
        TestPhone.start();
        Robolectric.buildService(NetPerformService.class).create();
        ForegroundMonitor foreground = new ForegroundMonitor();
        foreground.start();
        foreground.addListener(new ForegroundListener() {
            public void onForeground() { heard.add("fg"); }
            public void onBackground() { heard.add("bg"); }
        });
        // One activity created, started and stopped yields "fg" twice, then a single "bg", in that
        // order.
        Robolectric.buildActivity(Activity.class).create().start().stop();
        assertEquals("[fg, fg, bg]", heard.toString());
        // a rotated activity, then left
        heard.clear();
        // setup runs the activity up to resumed, and recreate destroys and rebuilds it as a
        // rotation does. After pause and stop the last event must be "bg", and no started activity
        // may remain tracked.
        Robolectric.buildActivity(Activity.class).setup().recreate().pause().stop();
        assertEquals("bg", heard.get(heard.size() - 1));
        assertTrue(foreground.startedActivities.isEmpty());

        heard.clear();
        // Fed through RoObserver service intents; with no active network info both intents resolve
        // to NONE, and the listener hears it only once, so an unchanged type is not reported
        // again.
        NetworkTypeMonitor types = new NetworkTypeMonitor();
        types.addListener(type -> heard.add(type.name()));
        types.start();
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        Monitor.getInstance().getRoObserver().onServiceIntent(new Intent());
        assertEquals(Collections.singletonList(RadioState.NetworkType.NONE.name()), heard);
    }
}
