/*
 * Drives a state machine for one call at a time from call-state, cell, signal, disconnect and IMS
 * callbacks, and posts each call's report under its section name. onStateChanged moves the single
 * current record through PRECALL, INCALL and POSTCALL. endCall posts the summary and a first
 * detail, then schedules close on a shared executor, and close posts the final detail. The cell,
 * signal and disconnect callbacks feed whichever record is open. Every method that touches the
 * record runs synchronized on this object, so the scheduled close never interleaves with a
 * telephony callback.
 */
package com.tm.monitoring.call;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;

import com.tm.cell.CellLocationInfo;
import com.tm.cell.identity.CellIdentityInfo;
import com.tm.concurrent.TaskExecutor2;
import com.tm.core.CellInfoProvider;
import com.tm.events.CellEventListener;
import com.tm.events.PhoneEventListener;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.monitoring.call.info.SegmentWriter.SegmentWriterItem;
import com.tm.o.prefs.AppSettings;
import com.tm.time.Clock;
import com.tm.v.signal.CellSignal;

import java.util.concurrent.TimeUnit;

/**
 * Follows the phone's calls through their phases and reports each one as a {@link CallRecord} in
 * the "CallRec" section. Ringing opens the pre-call segment, off-hook the in-call segment (an
 * outgoing call has no pre-call segment), idle the post-call segment; postCallPeriod later the
 * record is closed. At the call's end the summary and the detail of the POSTCALL phase are posted,
 * at its close the detail of the CLOSED phase with the IMS block.
 */
public class CallEvents implements PhoneEventListener, CellEventListener, MonitorListener
{
	public enum CallPhase
	{
		UNKNOWN,
		PRECALL,
		INCALL,
		POSTCALL,
		CLOSED
	}

	/**
	 * How long the post-call segment lasts, in milliseconds.
	 */
	public static long				postCallPeriod	= 10_000L;

	public final Monitor			monitor;
	/**
	 * Null below API 30.
	 */
	public final ImsMonitor			imsMonitor;
	/**
	 * The call in progress or in its post-call segment, null between calls.
	 */
	public CallRecord				record;
	/**
	 * Network type read when the latest call ended. It is passed into every detail this listener
	 * posts, both at the end of the call and at its close.
	 */
	public SegmentWriterItem		ratAtCallEnd;
	/**
	 * The last cell location reported, kept between calls so that a segment can name the serving
	 * cell even when no change arrives during the call. It is null until the first report.
	 */
	public CellLocationInfo			servingCell;

	public CallEvents(Monitor monitor, ImsMonitor imsMonitor)
	{
		this.monitor = monitor;
		this.imsMonitor = imsMonitor;
		monitor.addMonitorListener(this);
		monitor.getPhoneEvents().addListener(this);
		monitor.getRoObserver().addListener((CellEventListener) this);
	}

	@Override
	public synchronized void onStateChanged(int state, String phoneNumber, int subId)
	{
		// When there is no record the phase counts as CLOSED, so a RINGING or OFFHOOK with nothing
		// open starts a new call.
		final CallPhase phase = record != null ? record.getCallState() : CallPhase.CLOSED;
		// A repeated RINGING during an active call is ignored. RINGING while the previous call is
		// still in POSTCALL opens a new record and closes the old one early.
		if (state == TelephonyManager.CALL_STATE_RINGING && phase != CallPhase.PRECALL && phase != CallPhase.INCALL)
		{
			openRecord(state);
			record.setPreCall(new PreCallSegment(Clock.now(), Clock.elapsedRealtime(), cellEvent(record), phoneNumber,
					TelephonyManager.CALL_STATE_RINGING, CellInfoProvider.getNetworkTypeCode(), getAudioMode()));
			record.setCallState(CallPhase.PRECALL);
		}
		else if (state == TelephonyManager.CALL_STATE_OFFHOOK && phase != CallPhase.INCALL)
		{
			// This branch handles an incoming call being answered: the pre-call segment ends and
			// OFFHOOK is logged on the same record instead of opening a new one.
			if (phase == CallPhase.PRECALL)
			{
				endSegment(record, record.getPreCall());
				record.timedStates.put(Clock.now(), String.valueOf(state));
			}
			else
			{
				// OFFHOOK without ringing first means an outgoing call, or a call that arrives
				// while the previous one is in POSTCALL. Either way a new record starts, with no
				// pre-call segment.
				openRecord(state);
			}
			record.setInCall(new InCallSegment(Clock.now(), Clock.elapsedRealtime(), cellEvent(record),
					TelephonyManager.CALL_STATE_OFFHOOK, CellInfoProvider.getNetworkTypeCode(), getAudioMode()));
			record.setCallState(CallPhase.INCALL);
		}
		else if (state == TelephonyManager.CALL_STATE_IDLE && (phase == CallPhase.PRECALL || phase == CallPhase.INCALL))
		{
			endCall(state);
		}
	}

	/**
	 * A new record, which takes the pending call ticket; a record still in its post-call segment is
	 * closed first.
	 */
	private void openRecord(int state)
	{
		// Only a record still in POSTCALL can reach this point. Closing it now means the close
		// that endCall scheduled for it later finds it CLOSED and returns.
		if (record != null)
		{
			close(record);
		}
		record = new CallRecord();
		record.timedStates.put(Clock.now(), String.valueOf(state));
	}

	private void endCall(int state)
	{
		final CallRecord call = record;
		call.timedStates.put(Clock.now(), String.valueOf(state));
		// An incoming call that was never answered has no in-call segment, so its pre-call segment
		// is the one that ends.
		endSegment(call, call.getInCall() != null ? call.getInCall() : call.getPreCall());
		call.setPostCall(new PostCallSegment(Clock.now(), Clock.elapsedRealtime(), cellEvent(call),
				TelephonyManager.CALL_STATE_IDLE, CellInfoProvider.getNetworkTypeCode(), getAudioMode()));
		call.setCallState(CallPhase.POSTCALL);
		// Read after the hang-up, so details report the network type at the call's end rather than
		// at its start.
		ratAtCallEnd = new SegmentWriterItem(CellInfoProvider.getNetworkTypeCode());
		// the last call's number and time are still those of the call before this one
		call.checkRedial(AppSettings.getLastMsisdn(), AppSettings.getLastCallTs(-1));
		// The summary is posted at once, so IMS data is not in it; IMS data is attached only in
		// close.
		final StringBuilder summary = new StringBuilder();
		call.appendSummary(summary);
		monitor.postMessage(getName(), summary.toString());
		postDetail(call);
		// The task captures this call rather than the field, so a newer record opened in the
		// meantime is left alone. Because close checks for POSTCALL, closing a call a second time
		// does nothing.
		TaskExecutor2.getInstance().schedule(() -> close(call), postCallPeriod, TimeUnit.MILLISECONDS);
	}

	/**
	 * Ends the post-call segment of the call, takes the IMS state into it and posts its detail;
	 * a call already closed is left alone.
	 */
	public synchronized void close(CallRecord call)
	{
		if (call.getCallState() != CallPhase.POSTCALL)
		{
			return;
		}
		endSegment(call, call.getPostCall());
		call.setCallState(CallPhase.CLOSED);
		// The IMS failures gathered since the last reset go into this call, and then the monitor
		// is reset. Each closed call therefore carries only the failures that arrived since the
		// previous close.
		if (imsMonitor != null)
		{
			final JsonMessage ims = new JsonMessage();
			imsMonitor.writeTo(ims);
			call.setImsInfo(ims);
			imsMonitor.reset();
		}
		postDetail(call);
		// A delayed close of an older call must not clear the field once a newer record has taken
		// its place.
		if (record == call)
		{
			record = null;
		}
	}

	private void postDetail(CallRecord call)
	{
		final StringBuilder detail = new StringBuilder();
		call.appendDetail(detail, ratAtCallEnd);
		monitor.postMessage(getName(), detail.toString());
	}

	private void endSegment(CallRecord call, CallSegment segment)
	{
		if (segment != null)
		{
			segment.setEnd(Clock.now(), Clock.elapsedRealtime(), cellEvent(call));
		}
	}

	/**
	 * The serving cell, which is also counted as an observation of the call, with the current
	 * signal.
	 */
	private CellEvent cellEvent(CallRecord call)
	{
		// Before any location has been reported, the identity is built from null.
		final CellIdentityInfo cell = CellIdentityInfo.fromCellLocation(servingCell != null ? servingCell.getCellLocation() : null);
		call.addCellObservation(cell);
		return new CellEvent(Clock.now(), cell, monitor.getSignalTracker().getCurrent());
	}

	private int getAudioMode()
	{
		final AudioManager audioManager = (AudioManager) Monitor.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Returns -1 when the audio service is unavailable.
		return audioManager != null ? audioManager.getMode() : -1;
	}

	@Override
	public synchronized void onCellLocationChanged(CellLocationInfo cellLocation, int subId)
	{
		// The location is stored even between calls so that the next call's first segment can use
		// it. Observations go only to a record that is not closed.
		servingCell = cellLocation;
		if (record != null && record.getCallState() != CallPhase.CLOSED)
		{
			record.addCellObservation(CellIdentityInfo.fromCellLocation(cellLocation.getCellLocation()));
		}
	}

	/**
	 * Signals during the call go to its in-call segment, after the call to its post-call segment.
	 */
	@Override
	public synchronized void onCellSignalChanged(CellSignal cellSignal, int subId)
	{
		// Signals that arrive during PRECALL or between calls are not kept.
		if (record != null && record.getCallState() == CallPhase.INCALL)
		{
			record.getInCall().getSignalState().add(cellSignal);
		}
		else if (record != null && record.getCallState() == CallPhase.POSTCALL)
		{
			record.getPostCall().getSignalTiming().add(cellSignal);
		}
	}

	@Override
	public synchronized void onDisconnectCauseChanged(int disconnectCause, int preciseDisconnectCause, int subId)
	{
		// Causes that arrive during POSTCALL still update the record, so they are present when
		// close posts its detail.
		if (record != null && record.getCallState() != CallPhase.CLOSED)
		{
			record.setDisconnectCode(disconnectCause);
			record.setDisconnectSubCode(preciseDisconnectCause);
		}
	}

	@Override
	public synchronized void onImsFailure(ImsReasonInfo reasonInfo, int subId)
	{
		// Failures are collected whatever the call phase, and close attaches them to the next call
		// that closes.
		if (imsMonitor != null)
		{
			imsMonitor.onImsDisconnect(Clock.now(), reasonInfo, subId);
		}
	}

	@Override
	public void onSignalEvent(int subId, int timeUs, int percent)
	{
		// not produced by the call-state source
	}

	@Override
	public String getName()
	{
		return "CallRec";
	}

	@Override
	public String getVersion()
	{
		return "v{1}";
	}

	@Override
	public BuilderFactory getBuilderFactory()
	{
		return null;
	}
}
