/*
 * Builds the telephony fixture that the cell and device tests share: a started core, a data
 * registration on a chosen radio, and a fixed list of registered cells with their signal
 * strengths. start must run first, because it creates the context and core that the code under
 * test reads. registerOn replaces the whole service state, so each call undoes the registration
 * set by the one before. Tests pick entries from cells() and strengths() by position, so adding or
 * reordering entries changes what those tests check.
 */
package com.tm.cell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitoring.Monitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The phone of the tests: the core started on it, and a registered cell of each radio with its
 * signal (GSM, WCDMA, LTE, CDMA, NR, TD-SCDMA, in this order), all of operator 262/01.
 */
public class TestPhone {

    /**
     * Creates the NetPerformContext from "Config.json" on the Robolectric application, starts the
     * Monitor core, and returns the shadow of the application's TelephonyManager. Callers stop the
     * Monitor in their tearDown, since the core stays started otherwise.
     */
    public static ShadowTelephonyManager start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new NetPerformContext(app, "Config.json");
        Monitor.getInstance().startCore();
        return shadowOf(app.getSystemService(TelephonyManager.class));
    }

    /** The phone registered for data on the given radio technology. */
    public static void registerOn(ShadowTelephonyManager phone, int networkType) {
        // The new service state holds one NetworkRegistrationInfo in the packet-switched domain
        // over WWAN, whose access network technology is networkType. No voice-domain registration
        // is set.
        phone.setServiceState(ServiceStateBuilder.newBuilder().setNetworkRegistrationInfoList(Collections.singletonList(
                NetworkRegistrationInfoTestBuilder.newBuilder()
                        .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                        .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                        .setAccessNetworkTechnology(networkType).build())).build());
    }

    /**
     * One strength per radio, in the same order as cells(); the casts there rely on it. The CDMA
     * values follow the platform constructor order: cdma dBm, cdma Ec/Io, evdo dBm, evdo Ec/Io,
     * evdo SNR. The TD-SCDMA values are rssi, ber and rscp.
     */
    public static List<CellSignalStrength> strengths() {
        return Arrays.asList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).setBer(0).setTimingAdvance(3).build(),
                CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-80).setBer(0).setRscp(-95).setEcno(-10).build(),
                CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-100).setRsrq(-10).setTimingAdvance(5).build(),
                new CellSignalStrengthCdma(-80, -10, -85, -12, 6),
                CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11).setSsSinr(12).build(),
                new CellSignalStrengthTdscdma(-70, 0, -92));
    }

    /** Cells of lac/tac (or network id) 7 and cell id (or base station id) 99 + index. */
    public static List<CellInfo> cells(long timeStampNanos) {
        // strengths() builds a new list on every call, so each call to cells() gets its own
        // strength objects.
        List<CellSignalStrength> strengths = strengths();
        // The GSM, WCDMA, LTE and NR cells come from Robolectric builders, and the CDMA and
        // TD-SCDMA cells from platform constructors. For the constructors, the leading 0 is the
        // connection status and true marks the cell registered. The CDMA identity arguments are
        // network 7, system 8, base station 102, longitude 10 and latitude 20.
        return Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setTimeStampNanos(timeStampNanos)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(7).setCid(99).build())
                        .setCellSignalStrength((android.telephony.CellSignalStrengthGsm) strengths.get(0)).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setTimeStampNanos(timeStampNanos)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("01").setLac(7).setCid(100).build())
                        .setCellSignalStrength((android.telephony.CellSignalStrengthWcdma) strengths.get(1)).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(timeStampNanos)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(7).setCi(101).build())
                        .setCellSignalStrength((android.telephony.CellSignalStrengthLte) strengths.get(2)).build(),
                new CellInfoCdma(0, true, timeStampNanos, new CellIdentityCdma(7, 8, 102, 10, 20, "", ""),
                        (CellSignalStrengthCdma) strengths.get(3)),
                CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(timeStampNanos)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("262").setMnc("01").setTac(7).setNci(103).build())
                        .setCellSignalStrength((android.telephony.CellSignalStrengthNr) strengths.get(4)).build(),
                new CellInfoTdscdma(0, true, timeStampNanos, new CellIdentityTdscdma("262", "01", 7, 104, 1, 10, "", "",
                        Collections.emptyList(), null), (CellSignalStrengthTdscdma) strengths.get(5)));
    }
}
