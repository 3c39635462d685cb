/*
 * Checks how the cell layer turns platform telephony objects into its own location, identity,
 * operator-role and snapshot values. Before each test the core is started on the shared test
 * phone, READ_PHONE_STATE is granted, the network operator is set to 26201 and data is registered
 * on LTE. A value that carries no radio or operator of its own falls back on these settings. The
 * tests index TestPhone.cells by position, so they depend on its order: GSM, WCDMA, LTE, CDMA, NR,
 * TD-SCDMA. tearDown stops the Monitor so that no started core carries over into the next test.
 */
package com.tm.cell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.identity.CdmaIdentityInfo;
import com.tm.cell.identity.CellIdentityInfo;
import com.tm.cell.identity.GsmIdentityInfo;
import com.tm.cell.identity.LteIdentityInfo;
import com.tm.cell.identity.NrIdentityInfo;
import com.tm.cell.identity.TdscdmaIdentityInfo;
import com.tm.cell.identity.WcdmaIdentityInfo;
import com.tm.device.OperatorInfo;
import com.tm.device.config.CellConfigFactory;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.time.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellModelTest {

    /**
     * Shadow of the application's TelephonyManager returned by TestPhone.start; a test may change
     * its registration halfway through, as the GSM re-registration below does.
     */
    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        phone = TestPhone.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.setNetworkOperator("26201");
        // The LTE data registration gives a bare GsmCellLocation the LTE network type code, and
        // makes CellIdentityInfo.fromCellLocation build an LteIdentityInfo.
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() {
        Monitor.getInstance().stop();
    }

    /**
     * Builds a GSM location whose toString is lac and cid joined by '#', so 7 and 99 give "7#99".
     */
    static GsmCellLocation gsmLocation(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    @Test
    public void locationComesFromACellLocationOrACellInfo() {
        OperatorInfo operator = new OperatorInfo(OperatorInfo.Source.NETWORK);
        operator.setOperator("23415");
        // A cell location takes its operator from the OperatorInfo argument: mcc is 234 from
        // "23415", not 262 from the phone. Its network type still comes from the LTE registration.
        GsmLocationInfo gsm = (GsmLocationInfo) CellLocationInfo.fromCellLocation(gsmLocation(7, 99), operator);
        assertEquals("7#99", gsm.toString());
        assertEquals(234, gsm.mcc);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, gsm.getNetworkTypeCode());
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The platform order of the arguments is base station 102, latitude 20, longitude 10,
        // system 8, network 7. The expected string below therefore reads system#network#base
        // station#longitude#latitude.
        cdma.setCellLocationData(102, 20, 10, 8, 7);
        assertEquals("8#7#102#10#20", CellLocationInfo.fromCellLocation(cdma, operator).toString());
        // A null location still yields an object, and its toString is the text "null".
        assertEquals("null", CellLocationInfo.fromCellLocation(null, operator).toString());

        // The timestamp is in elapsed-realtime nanoseconds, five seconds before now. Index 2 is
        // the LTE cell with tac 7 and ci 101.
        List<CellInfo> cells = TestPhone.cells(SystemClock.elapsedRealtimeNanos() - 5_000_000_000L);
        CellLocationInfo lte = CellLocationInfo.fromCellInfo(cells.get(2));
        assertEquals("7#101", lte.toString());
        // A CellInfo carries its own 262/01 identity, so the operator comes from the cell and no
        // argument is needed.
        assertEquals(262, lte.getOperatorInfo().getMcc());
        // measured five seconds ago
        assertEquals(Clock.now() - 5000, lte.getTimestamp(), 1000);
        // Index 3 is the CDMA cell, built with the same ids as the CdmaCellLocation above, so the
        // strings match. Its type is CDMA from the cell itself, even though the phone is
        // registered on LTE.
        CellLocationInfo cdmaCell = CellLocationInfo.fromCellInfo(cells.get(3));
        assertEquals("8#7#102#10#20", cdmaCell.toString());
        assertEquals(TelephonyManager.NETWORK_TYPE_CDMA, cdmaCell.getNetworkTypeCode());
    }

    @Test
    public void identityComesFromEachCellInfoAndReportsItsIds() {
        // Both arrays run parallel to TestPhone.cells, so entry i of each must describe cell i.
        Class<?>[] types = {GsmIdentityInfo.class, WcdmaIdentityInfo.class, LteIdentityInfo.class,
                CdmaIdentityInfo.class, NrIdentityInfo.class, TdscdmaIdentityInfo.class};
        // Each string is the expected tail of one report. The CDMA entry has its own fields, and
        // the TD-SCDMA entry ends with the 10 that TestPhone passes to CellIdentityTdscdma after
        // the cell parameter id.
        String[] ids = {"t{2}lc{7}ci{99}cc{262}nc{1}", "t{3}lc{7}ci{100}cc{262}nc{1}", "t{4}lc{7}ci{101}cc{262}nc{1}",
                "t{1}bi{102}ni{7}si{8}la{20}lo{10}", "t{5}lc{7}ci{103}cc{262}nc{1}", "t{6}lc{7}ci{104}cc{262}nc{1}f{10}"};
        List<CellInfo> cells = TestPhone.cells(0L);
        for (int i = 0; i < cells.size(); i++) {
            CellIdentityInfo identity = CellIdentityInfo.fromCellInfo(cells.get(i));
            assertSame(types[i], identity.getClass());
            // Two identities built separately from one cell must be equal, so equals compares
            // content rather than reference.
            assertEquals(identity, CellIdentityInfo.fromCellInfo(cells.get(i)));
            JsonMessage report = new JsonMessage();
            identity.writeTo(report);
            // The common block is the same for every radio, with 13
            // (TelephonyManager.NETWORK_TYPE_LTE) in three fields. It therefore follows the
            // registration, not the cell's radio. The report is passed as the failure message.
            assertTrue(report.toString(), report.toString().contains("}ntt{13}ntraw{13}ntc{13}mc{1}tostring{"));
            assertTrue(report.toString(), report.toString().contains("}" + ids[i]));
        }
        // A null CellInfo gives an identity with an empty description rather than null.
        assertEquals("", CellIdentityInfo.fromCellInfo(null).description);
    }

    @Test
    public void identityOfALocationTakesTheRadioOfTheNetworkAndEqualsOnlyTheSameCell() {
        CellIdentityInfo lte = CellIdentityInfo.fromCellLocation(gsmLocation(7, 99));
        assertSame(LteIdentityInfo.class, lte.getClass());
        assertEquals(lte, CellIdentityInfo.fromCellLocation(gsmLocation(7, 99)));
        // Only the cid differs (99 against 98), and that is enough to make the identities unequal.
        assertNotEquals(lte, CellIdentityInfo.fromCellLocation(gsmLocation(7, 98)));
        // Re-registering on GSM changes which identity class the same location produces.
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_GSM);
        CellIdentityInfo gsm = CellIdentityInfo.fromCellLocation(gsmLocation(7, 99));
        assertSame(GsmIdentityInfo.class, gsm.getClass());
        // The location carries no operator, so the mcc 262 comes from the phone's network
        // operator.
        assertEquals(262, gsm.getMcc());
        // Same lac and cid as the LTE identity, but a different class, so the two are not equal.
        assertNotEquals(lte, gsm);
    }

    @Test
    public void anOperatorServesTheRolesOfTheDefaultSubscriptionsRegisteredOnIt() {
        // Subscriptions 1 and 2 each get their own TelephonyManager, with operators 26201 and
        // 26202.
        TelephonyManager voice = Shadow.newInstanceOf(TelephonyManager.class);
        TelephonyManager data = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(voice).setNetworkOperator("26201");
        shadowOf(data).setNetworkOperator("26202");
        phone.setTelephonyManagerForSubscriptionId(1, voice);
        phone.setTelephonyManagerForSubscriptionId(2, data);
        // Subscription 1 is the default for voice and subscription 2 the default for data. An
        // operator that matches neither gets [UNKNOWN].
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        OperatorInfo operator = new OperatorInfo(OperatorInfo.Source.NETWORK);
        for (String[] roles : new String[][]{{"26201", "[VOICE]"}, {"26202", "[DATA]"}, {"23415", "[UNKNOWN]"}}) {
            operator.setOperator(roles[0]);
            assertEquals(roles[1], CellConfigFactory.createConnectionTypes(operator).toString());
        }
    }

    @Test
    public void snapshotsOfOneCellWithinASecondAreEqual() {
        List<CellInfo> cells = TestPhone.cells(0L);
        // Equality tolerates a small time difference on the same cell: 5000 against 5900 is equal,
        // 5000 against 6001 is not, and the GSM cell at the same time is not equal either.
        CellSnapshot snapshot = new CellSnapshot(5000, cells.get(2), CellSnapshot.Source.CELL_INFO);
        assertEquals(snapshot, new CellSnapshot(5900, cells.get(2), CellSnapshot.Source.CELL_INFO));
        assertNotEquals(snapshot, new CellSnapshot(6001, cells.get(2), CellSnapshot.Source.CELL_INFO));
        assertNotEquals(snapshot, new CellSnapshot(5000, cells.get(0), CellSnapshot.Source.CELL_INFO));
        // The snapshot's signal strength carries the operator of the cell it was built from.
        assertEquals(262, snapshot.getSignalStrength().getOperatorInfo().getMcc());
    }
}
