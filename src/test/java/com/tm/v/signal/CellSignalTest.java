/*
 * Checks that CellSignal picks the signal class of the network the phone is registered on, whether
 * the input is a SignalStrength or a CellInfo. It also checks what each signal writes into its
 * report. The three arrays are parallel: index i pairs a network type with the expected class and
 * signal level. TestPhone's strengths and cells come in that same order. Each test starts the
 * phone and grants READ_PHONE_STATE first, and stops the Monitor afterwards.
 */
package com.tm.v.signal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.cell.TestPhone;
import com.tm.monitoring.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellSignalTest {

    static final int[] NETWORK_TYPES = {TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_NR,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA};
    static final Class<?>[] SIGNALS = {GsmSignal.class, WcdmaSignal.class, LteSignal.class, CdmaSignal.class,
            NrSignal.class, TdscdmaSignal.class};
    /**
     * The signal level each index must report, taken from TestPhone's values.
     */
    static final int[] LEVELS = {-73, -95, -100, -85, -90, -92};

    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        phone = TestPhone.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        Monitor.getInstance().stop();
    }

    @Test
    public void signalStrengthGivesTheSignalOfTheCurrentNetwork() {
        // One SignalStrength holds every radio's strength; only the network the phone is
        // registered on decides which one is read.
        SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(TestPhone.strengths()).build();
        for (int i = 0; i < NETWORK_TYPES.length; i++) {
            TestPhone.registerOn(phone, NETWORK_TYPES[i]);
            CellSignal signal = CellSignal.fromSignalStrength(strength);
            assertSame(SIGNALS[i], signal.getClass());
            assertEquals(LEVELS[i], signal.getSignalLevel());
        }
        // On an unknown network the signal is unavailable, its level is 99, and its text is the
        // SignalStrength's own.
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        CellSignal unknown = CellSignal.fromSignalStrength(strength);
        assertTrue(unknown.isUnavailable());
        assertEquals(99, unknown.getSignalLevel());
        assertEquals(strength.toString(), unknown.toString());

        // on NR without an NR strength, GSM's ASU is no NR dBm
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_NR);
        // subList(0, 1) keeps only the first strength, the GSM one given the order above.
        CellSignal nr = CellSignal.fromSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(TestPhone.strengths().subList(0, 1)).build());
        assertSame(NrSignal.class, nr.getClass());
        assertTrue(nr.isUnavailable());
    }

    @Test
    public void cellInfoGivesTheSignalOfItsRadio() {
        List<CellInfo> cells = TestPhone.cells(0L);
        // Registration changes for every cell as well, so each CellInfo is read under its own
        // network type.
        for (int i = 0; i < cells.size(); i++) {
            TestPhone.registerOn(phone, NETWORK_TYPES[i]);
            CellSignal signal = CellSignal.fromCellInfo(cells.get(i));
            assertSame(SIGNALS[i], signal.getClass());
            assertEquals(LEVELS[i], signal.getSignalLevel());
        }
        // A null CellInfo gives an unavailable signal rather than an exception.
        assertTrue(CellSignal.fromCellInfo(null).isUnavailable());
    }

    @Test
    public void eachSignalReportsItsKeys() {
        // keys[i] is the tail each report must end with, and texts[i] a piece it must contain; an
        // empty text matches any report.
        String[] keys = {"}sg{20}ta{3}}", "}sg{25}}", "Level=1}ta{5}}", "}s1{-80#-85}cdmaecio{-10}evdocio{-12}evdosnr{6}}",
                "}asu{50}dbm{-90}csiRsrp{2147483647}csiRsrq{2147483647}csiSinr{2147483647}ssRsrp{-90}ssRsrq{-11}ssSinr{12}level{2}}",
                "}asu{28}dbm{-92}rcsp{-92}level{2}}"};
        String[] texts = {"", "", "}LTEsig2{CellSignalStrengthLte:", "", "}NRsig{CellSignalStrengthNr:",
                "}TDSCDMAsig{CellSignalStrengthTdscdma:"};
        List<CellInfo> cells = TestPhone.cells(0L);
        for (int i = 0; i < cells.size(); i++) {
            TestPhone.registerOn(phone, NETWORK_TYPES[i]);
            String report = CellSignal.fromCellInfo(cells.get(i)).toSignalReport().toString();
            // Every report starts with rosig and a timestamp, gives tsOs{-1}, and names the
            // network type twice, as nwt and as ntraw.
            assertTrue(report, report.startsWith("rosig{ts{"));
            assertTrue(report, report.contains("}tsOs{-1}nwt{" + NETWORK_TYPES[i] + "}ntraw{" + NETWORK_TYPES[i] + "}tostring{"));
            assertTrue(report, report.endsWith(keys[i]) && report.contains(texts[i]));
        }
    }
}
