/*
 * Drives calls through the shadow telephony manager and checks the CallRec entries the core writes
 * for each one. state sets a call state and waits until the shared CallEvents record reaches the
 * expected phase. hangUp moves the clock, goes idle and waits for exactly three new entries. setUp
 * shortens the post-call period so the closing entry follows soon after the hang-up, and tearDown
 * stops the monitor before the next test starts the core again.
 */
package com.tm.monitoring.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.DisconnectCause;
import android.telephony.PreciseDisconnectCause;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.autotest.CallTicket;
import com.tm.cell.TestPhone;
import com.tm.cell.identity.GsmIdentityInfo;
import com.tm.cell.identity.LteIdentityInfo;
import com.tm.events.CallStateMonitor;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.monitoring.call.CallEvents.CallPhase;
import com.tm.o.prefs.AppSettings;
import com.tm.time.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Calls driven through the call-state source of the core, as the phone reports them; each call
 * gives its summary, its detail at the call's end and its detail at the close of the post-call
 * segment in the "CallRec" section.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    static final String NUMBER = "+4915112345678";

    ShadowTelephonyManager phone;
    CallEvents calls;

    @Before
    public void setUp() throws Exception {
        // Set before the core starts, so the post-call segment closes well inside hangUp's
        // five-second wait for the third entry.
        CallEvents.postCallPeriod = 50;
        phone = TestPhone.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_LTE);
        // The CallEvents listener the core registered, or null if there is none; the tests read
        // its current record.
        calls = calls();
    }

    @After
    public void tearDown() {
        Monitor.getInstance().stop();
    }

    static CallEvents calls() {
        for (MonitorListener listener : Monitor.getInstance().getMonitorListeners()) {
            if (listener instanceof CallEvents) {
                return (CallEvents) listener;
            }
        }
        return null;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms without idling the main looper, and fails with "timed out" after 5
        // seconds.
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static List<String> entries() {
        return Monitor.getInstance().getEntries("CallRec");
    }

    /** Sets the call state and waits until the recording is in the given phase. */
    void state(int state, String number, CallPhase phase) throws InterruptedException {
        Thread.sleep(2); // the record keeps one call state a millisecond
        phone.setCallState(state, number);
        await(() -> calls.record != null && calls.record.getCallState() == phase);
    }

    /** Ends the call after the given seconds and returns its summary, detail and closing detail. */
    List<String> hangUp(int seconds) throws InterruptedException {
        final int before = entries().size();
        // Moving the shadow clock sets the call's length, so hangUp(65) gives du{65}; the 2 ms
        // sleep keeps the idle state at least a millisecond after the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Thread.sleep(2);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Counts from the size taken before the hang-up, so earlier calls' entries are skipped and
        // only summary, detail and closing entry are returned.
        await(() -> entries().size() == before + 3);
        return entries().subList(before, before + 3);
    }

    @Test
    public void outgoingAndIncomingCallsGiveSummaryAndDetail() throws Exception {
        state(TelephonyManager.CALL_STATE_OFFHOOK, null, CallPhase.INCALL);
        ((CallStateMonitor) Monitor.getInstance().getPhoneEvents()).listener
                .onCallDisconnectCauseChanged(DisconnectCause.NORMAL, PreciseDisconnectCause.NORMAL);
        await(() -> calls.record.disconnectCode == DisconnectCause.NORMAL);
        List<String> outgoing = hangUp(65);
        // no pre-call segment: kind 2, connected
        assertTrue(outgoing.get(0), outgoing.get(0).matches("TCRL\\{Tabs\\{[^}]+}Tref\\{[^}]+}CT\\{200}}"));
        String detail = outgoing.get(1);
        assertTrue(detail, detail.startsWith("T{Tabs{"));
        // Two vost entries, with i{2} then i{0}, must come directly before In{start{.
        assertTrue(detail, detail.matches(".*vost\\{t\\{[^}]+}i\\{2}}vost\\{t\\{[^}]+}i\\{0}}In\\{start\\{.*"));
        assertFalse(detail.contains("Pre{"));
        assertFalse(detail.contains("Post{"));
        assertTrue(detail, detail.contains("du{65}"));
        assertTrue(detail, detail.contains("ra{" + TelephonyManager.NETWORK_TYPE_LTE + "}"));
        assertTrue(detail, detail.contains("cdc{" + DisconnectCause.NORMAL + "}cdpc{" + PreciseDisconnectCause.NORMAL + "}"));
        String closing = outgoing.get(2);
        assertTrue(closing, closing.contains("Post{start{"));
        assertTrue(closing, closing.contains("STt{n{0}}end{"));
        assertFalse(closing.contains("In{"));
        // The record is cleared once the closing entry is written, so the next call begins a new
        // record.
        assertNull(calls.record);

        // Ringing then off-hook makes an incoming call with a pre-call segment; no disconnect
        // cause is given, so the detail has cdc{-1}cdpc{-1}.
        state(TelephonyManager.CALL_STATE_RINGING, NUMBER, CallPhase.PRECALL);
        state(TelephonyManager.CALL_STATE_OFFHOOK, null, CallPhase.INCALL);
        List<String> incoming = hangUp(30);
        assertTrue(incoming.get(0), incoming.get(0).endsWith("CT{100}}"));
        detail = incoming.get(1);
        assertTrue(detail, detail.matches(".*i\\{1}}vost\\{t\\{[^}]+}i\\{2}}vost\\{t\\{[^}]+}i\\{0}}Pre\\{start\\{.*}In\\{start\\{.*SIt\\{n\\{0}}end\\{.*"));
        assertTrue(detail, detail.contains("du{30}"));
        assertTrue(detail, detail.contains("cdc{-1}cdpc{-1}"));
        // The ringing number is kept as the last MSISDN.
        assertEquals(NUMBER, AppSettings.getLastMsisdn());
    }

    @Test
    public void missedCallIsNotConnected() throws Exception {
        state(TelephonyManager.CALL_STATE_RINGING, NUMBER, CallPhase.PRECALL);
        List<String> missed = hangUp(20);
        // a pre-call segment without an in-call segment: kind 1, result 10
        assertTrue(missed.get(0), missed.get(0).endsWith("CT{110}}"));
        assertTrue(missed.get(1), missed.get(1).contains("Pre{start{"));
        assertFalse(missed.get(1).contains("In{"));
        // Without an in-call segment the duration is 0, although the clock moved 20 seconds.
        assertTrue(missed.get(1), missed.get(1).contains("du{0}"));
    }

    @Test
    public void redialOfTheLastNumber() throws Exception {
        state(TelephonyManager.CALL_STATE_RINGING, NUMBER, CallPhase.PRECALL);
        // The first call has no earlier number, so no TR{ field; the second writes the same number
        // with 0049 in place of +49 and is counted as a redial, so TR{ with a number appears
        // before CT{110}.
        assertFalse(hangUp(5).get(0).contains("TR{"));
        state(TelephonyManager.CALL_STATE_RINGING, "0049" + NUMBER.substring(3), CallPhase.PRECALL);
        assertTrue(hangUp(5).get(0).matches(".*TR\\{\\d+}CT\\{110}}"));

        // On a bare record, the same number written with 0049 gives redialMatch 1 and 90 seconds
        // elapsed for a call 90,000 ms before the start. A number differing in its last digit
        // gives 2, and "12" gives 0; both have elapsed -1.
        CallRecord record = new CallRecord();
        record.setPreCall(new PreCallSegment(Clock.now(), Clock.elapsedRealtime(), null, NUMBER, 1, 0, 0));
        record.checkRedial("0049" + NUMBER.substring(3), record.getStartTime() - 90_000);
        assertEquals(1, record.redialMatch);
        assertEquals(90, record.getRedialElapsed());
        record.checkRedial("+4915112345679", record.getStartTime() - 90_000);
        assertEquals(2, record.redialMatch);
        assertEquals(-1, record.getRedialElapsed());
        record.checkRedial("12", record.getStartTime() - 90_000);
        assertEquals(0, record.redialMatch);
        assertEquals(-1, record.getRedialElapsed());
    }

    /**
     * Streams the record's cell observations while holding the lock on calls, so the stream does
     * not overlap changes made under that lock.
     */
    boolean observed(Class<?> type) {
        synchronized (calls) {
            return calls.record.cellObservations.stream().anyMatch(type::isInstance);
        }
    }

    @Test
    public void cellNetworkTypeHistogram() throws Exception {
        // A serving cell must be known before the call, since the first observation is taken at
        // the call's start.
        await(() -> calls.servingCell != null);
        // observed: the unknown serving cell at the call's start
        state(TelephonyManager.CALL_STATE_OFFHOOK, null, CallPhase.INCALL);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(7, 99);
        // The location reported while on LTE is observed as an LTE identity; after registering on
        // GSM the same location yields a GSM identity.
        phone.setCellLocation(location);
        await(() -> observed(LteIdentityInfo.class));
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_GSM);
        phone.setCellLocation(location);
        await(() -> observed(GsmIdentityInfo.class));
        // the in-call end and the post-call start add two GSM cells
        String detail = hangUp(1).get(1);
        // Cuts the histogram out of the detail, from its name up to the disconnect cause that
        // follows it.
        String histogram = detail.substring(detail.indexOf("cellNetworkTypeHistogram{"), detail.indexOf("cdc{"));
        assertTrue(histogram, histogram.startsWith("cellNetworkTypeHistogram{type{cellNetworkType}cells{"));
        // one group per identity type and raw network type: unknown and LTE on LTE, GSM on GSM
        assertTrue(histogram, histogram.matches(".*ntraw\\{13}ntc\\{13}mc\\{1}tostring\\{}}cnt\\{\\d+}}.*"));
        // 13 is NETWORK_TYPE_LTE and 16 NETWORK_TYPE_GSM; the GSM group counts 3, the one observed
        // plus the two added at the in-call end and post-call start.
        assertTrue(histogram, histogram.contains("ntraw{13}ntc{13}mc{1}tostring{}t{4}lc{7}ci{99}cc{-1}nc{-1}}cnt{1}}"));
        assertTrue(histogram, histogram.contains("ntraw{16}ntc{16}mc{1}tostring{}t{2}lc{7}ci{99}cc{-1}nc{-1}}cnt{3}}"));
        // Three entries in all: unknown on LTE, the LTE identity, and the GSM identity.
        assertEquals(3, histogram.split("entry\\{").length - 1);
    }

    @Test
    public void ticketOfAGeneratedCallIsAttachedOnce() throws Exception {
        // The saved automatic ticket is taken when the call goes off-hook, so loadTicket then
        // returns null. It appears once in the detail, with the task start written as an ISO-8601
        // UTC time, and the next call has no ticket.
        CallTicket ticket = new CallTicket();
        ticket.ticketType = CallTicket.TicketType.AUTOMATIC;
        ticket.taskId = 42;
        ticket.taskStart = 1_700_000_000_000L;
        CallTicket.saveTicket(ticket);
        state(TelephonyManager.CALL_STATE_OFFHOOK, null, CallPhase.INCALL);
        assertNull(CallTicket.loadTicket());
        assertTrue(hangUp(1).get(1).contains("cTr{v{1}type{1}id{42}ts{2023-11-14T22:13:20.000Z}}"));
        state(TelephonyManager.CALL_STATE_OFFHOOK, null, CallPhase.INCALL);
        assertFalse(hangUp(1).get(1).contains("cTr{"));
    }
}
