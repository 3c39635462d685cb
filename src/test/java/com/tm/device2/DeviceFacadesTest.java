/*
 * Checks the DeviceInfo facades over telephony, subscriptions, Wi-Fi, power, usage stats and
 * storage stats, each reading a system service that Robolectric shadows. The telephony and
 * subscription reads that need READ_PHONE_STATE are first tried without it and then with it
 * granted. Once the Monitor is stopped, the telephony and Wi-Fi facades answer with empty values.
 * Each test starts the core in setUp, and tearDown stops it again even where the test stopped it
 * already.
 */
package com.tm.device2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.usage.IStorageStatsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.cell.CellLocationInfo;
import com.tm.cell.CellSnapshot.ConnectionType;
import com.tm.cell.TestPhone;
import com.tm.core.CellInfoProvider;
import com.tm.device.OperatorInfo;
import com.tm.device.model.SimInfo;
import com.tm.device.network.SubscriptionManager2;
import com.tm.monitoring.Monitor;
import com.tm.network.NetworkType.NetworkClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceFacadesTest {

    Application app;
    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = TestPhone.start();
    }

    @After
    public void tearDown() {
        Monitor.getInstance().stop();
    }

    @Test
    public void telephonyAnswersFromTheSystemWithinItsPermissions() {
        // The data network type is set to LTE while the service state registers on NR, so the
        // assertions below can tell the two sources apart.
        phone.setNetworkOperator("26201");
        phone.setNetworkOperatorName("Net");
        phone.setSimOperator("26202");
        phone.setIsNetworkRoaming(true);
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setDeviceSoftwareVersion("01");
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_NR);
        // The neighbour cell is unregistered and on 262/02. The serving cell is registered on
        // 262/01 with tac 7 and ci 99, so only the serving cell should become the location.
        CellInfo neighbour = CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("262").setMnc("02").setTac(5).setCi(55).build()).build();
        CellInfo serving = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("262").setMnc("01").setTac(7).setCi(99).build()).build();
        phone.setAllCellInfo(Arrays.asList(neighbour, serving));
        // Fully qualified because com.tm.device.model.SimInfo is imported under the same simple
        // name.
        com.tm.device.network.SimInfo sim = DeviceInfo.getSimInfo();

        // without READ_PHONE_STATE the gated reads refuse
        assertEquals(0, sim.getNetworkType());
        assertEquals("", sim.getDeviceSoftwareVersion());
        assertEquals(NetworkClass.CLASS_UNKNOWN, sim.getServiceStateInfo().getNetworkClass());
        // from Q a subscription's subscriber id takes carrier privileges, not the runtime permission
        phone.setTelephonyManagerForSubscriptionId(1, app.getSystemService(TelephonyManager.class));
        // Subscription 1 maps to the application's own TelephonyManager, so the subscriber id set
        // on this shadow is what it answers.
        phone.setSubscriberId("262011234");
        phone.setHasCarrierPrivileges(true);
        assertEquals("262011234", sim.getSubscriberIdForSubscription(1));
        // Carrier privileges are dropped again, so the reads below rely on the permission alone.
        phone.setHasCarrierPrivileges(false);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The network type comes from the data network type (LTE), not from the NR registration.
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, sim.getNetworkType());
        assertEquals("01", sim.getDeviceSoftwareVersion());
        // The network class comes from the NR registration in the service state, which gives
        // CLASS_5G.
        assertEquals(NetworkClass.CLASS_5G, CellInfoProvider.getNetworkState().getNetworkClass());
        assertEquals("26202", sim.getSimOperator());
        assertTrue(sim.isNetworkRoaming());
        OperatorInfo operator = CellInfoProvider.getOperatorInfo();
        // 26201 splits into mcc 262 and mnc 1, and the name comes from the network operator name.
        assertEquals(262, operator.getMcc());
        assertEquals(1, operator.getMnc());
        assertEquals("Net", operator.getName());

        // The location comes from the registered serving cell, so the neighbour's tac 5 and ci 55
        // are ignored.
        CellLocationInfo location = sim.getCellLocationInfo();
        assertEquals("7#99", location.toString());
        // the default SIM, registered on this operator, carries voice and data
        assertTrue(location.hasConnectionType(ConnectionType.VOICE) && location.hasConnectionType(ConnectionType.DATA));

        Monitor.getInstance().stop();
        // After the stop the location is the object whose toString is "null", and no registered
        // cell remains.
        assertEquals("null", sim.getCellLocationInfo().toString());
        assertTrue(sim.getRegisteredCellInfo().isEmpty());
    }

    /**
     * Builds an active subscription from just an id and a SIM slot index.
     */
    static SubscriptionInfo subscription(int id, int slot) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    /**
     * Collects the subscription ids in list order, so they can be compared with a plain list.
     */
    static List<Integer> ids(List<SimInfo> subscriptions) {
        List<Integer> ids = new ArrayList<>();
        for (SimInfo info : subscriptions) {
            ids.add(info.getSubscriptionId());
        }
        return ids;
    }

    @Test
    public void subscriptionsGiveTheActiveListAndTheDefaultAndBackupIds() {
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(subscription(1, 0), subscription(2, 1), subscription(3, 2));
        ShadowSubscriptionManager.setDefaultSubscriptionId(2);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(2);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        SubscriptionManager2 subscriptions = DeviceInfo.getSubscriptionManager();

        // without phone-state access only the default voice and data subscriptions are known
        assertEquals(Collections.singletonList(2), ids(subscriptions.getActiveSubscriptions()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted, all three are listed in the order they were set.
        assertEquals(Arrays.asList(1, 2, 3), ids(subscriptions.getActiveSubscriptions()));
        assertEquals(2, subscriptions.getDefaultSubscriptionId());
        // The backup is 1, an active subscription other than the default 2.
        assertEquals(1, subscriptions.getBackupSubscriptionId());
    }

    @Test
    public void wifiPowerUsageAndStorageFacadesReadTheirServices() throws Exception {
        android.net.wifi.WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setRssi(-61);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connection);
        // Read through the facade. After the Monitor stops, the same call gives null.
        assertEquals(-61, DeviceInfo.getWifiInfo().getConnectionInfo().rssi);
        Monitor.getInstance().stop();
        assertNull(DeviceInfo.getWifiInfo().getConnectionInfo());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsLightDeviceIdleMode(true);
        assertTrue(DeviceInfo.getPowerManager().isInteractive());
        // a hidden method, found by reflection
        assertTrue(DeviceInfo.getPowerManager().isLightDeviceIdleMode());

        // The event at 1000 falls inside the queried window 0 to 2000.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example", 1000L, UsageEvents.Event.ACTIVITY_RESUMED);
        assertEquals("com.example", new UsageStatsWrapper(app).queryUsageEvents(0L, 2000L).get(0).packageName);

        // Robolectric has no storage stats per uid: the platform's service is replaced
        StorageStats stats = new StorageStats();
        stats.codeBytes = 42;
        // The manager's mService field is replaced with a proxy. It returns the stats only when
        // the second argument, the uid, is 7, and null for any other call.
        ReflectionHelpers.setField(app.getSystemService(StorageStatsManager.class), "mService",
                Proxy.newProxyInstance(IStorageStatsManager.class.getClassLoader(), new Class[]{IStorageStatsManager.class},
                        (proxy, method, args) -> args[1].equals(7) ? stats : null));
        // The 42 set on the stats reaches the caller, so StorageStatsProvider returns what the
        // service returns.
        assertEquals(42, new StorageStatsProvider(app).queryStatsForUid(StorageManager.UUID_DEFAULT, 7).codeBytes);
    }
}
