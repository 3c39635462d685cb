/*
 * Runs one automated call test: it either dials a configured number (outgoing) or answers a
 * ringing call from one of the configured numbers (incoming), then hangs up after the configured
 * duration. The constructor builds broadcast PendingIntents for start and stop and subscribes to
 * phone-state events. start() checks permission and battery, registers CallActionReceiver, sets
 * stream volumes, and schedules a start alarm for now and a stop alarm one duration later. The
 * receiver dispatches each broadcast to its handler; the stop broadcast hangs up and reports
 * completion. Results go to the TaskCallback and the task's RCallRecord, and stop() unregisters
 * the receiver and the listener.
 */
package com.tm.autotest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.tm.c.events.LogcatReporter;
import com.tm.autotest.events.RCallRecord;
import com.tm.device2.DeviceInfo;
import com.tm.events.PhoneEventListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.SimServiceStates;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.network.NetworkInfo2;
import com.tm.storage.Logger;
import com.tm.time.Clock;

public class CallGenerator implements TaskLifecycle, PhoneEventListener
{
	
	public final CallActionReceiver receiver = new CallActionReceiver();
	
	/**
	 * Last state delivered by onStateChanged; handleStartRequest falls back to it when the
	 * telephony call state reads idle (0).
	 */
	public int callState = TelephonyManager.CALL_STATE_IDLE;
	
	public CallTask task;
	
	public TaskCallback callback;
	
	/**
	 * Static, so all instances share the most recent outgoing call's ticket; endCall's telemetry
	 * event and getLastTicket read it.
	 */
	public static CallTicket lastTicket;
	
	public CallConfig config;
	
	public PendingIntent startIntent;
	
	public Context context;
	
	public PendingIntent stopIntent;
	
	public String outgoingNumber;
	
	public IntentFilter intentFilter;
	
	/**
	 * Call length in milliseconds for the active direction, e.g. a configured 30 s gives 30000.
	 */
	public long delayMs;
	
	public String[] incomingNumbers;
	
	public LogcatReporter eventSink;
	
	public SimServiceStates phoneState;
	
	/**
	 * Constructor
	 *
	 * @param callback   listener
	 * @param task       application call task
	 * @param eventSink  optional sink for logcat events
	 * @param phoneState current telephony state
	 */
	public CallGenerator(TaskCallback callback, CallTask task, LogcatReporter eventSink, SimServiceStates phoneState)
	{
		this.context = Monitor.getContext();
		this.task = task;
		this.callback = callback;
		this.eventSink = eventSink;
		this.phoneState = phoneState;
		this.config = task.config;
		CallConfig.CallType callType = config.getCallType();
		delayMs = callType == CallConfig.CallType.MO_CALL ? config.getMoDuration() * 1000 : config.getMtDuration() * 1000;
		incomingNumbers = config.getMtNumbers();
		outgoingNumber = config.getMoNumber();
		if (this.task.record instanceof RCallRecord)
		{
			RCallRecord rec = (RCallRecord) this.task.record;
			// The record logs the active direction's numbers: the single outgoing number or the
			// whole incoming list.
			rec.setNumbers(callType == CallConfig.CallType.MO_CALL ? new String[] { outgoingNumber } : incomingNumbers);
		}
		// One receiver handles the system phone-state broadcast plus the four private actions.
		intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(CALL_INTENT_RINGING);
		intentFilter.addAction(CALL_INTENT_START_FORCE);
		intentFilter.addAction(CALL_INTENT_START);
		intentFilter.addAction(CALL_INTENT_STOP);
		
		Intent startIntentRequest = new Intent(CALL_INTENT_START);
		putTaskExtras(startIntentRequest);
		// Start and stop share request code 1 but differ in action, so they are separate
		// PendingIntents. FLAG_UPDATE_CURRENT lets a newer generator overwrite the start extras.
		startIntent = PendingIntent.getBroadcast(context, 1, startIntentRequest, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Intent stopIntentRequest = new Intent(CALL_INTENT_STOP);
		// The stop intent carries no task extras.
		stopIntent = PendingIntent.getBroadcast(context, 1, stopIntentRequest, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Registered in the constructor rather than in start(), so callState is tracked from
		// construction; stop() removes the listener.
		Monitor.getInstance().getPhoneEvents().addListener(this);
		
		Logger.info(TAG, "CallGenerator(Context _ctx) called ");
	}
	
	/**
	 * Handles TelephonyManager.PHONE_STATE intents
	 *
	 * @param intent received
	 */
	public final void onPhoneState(Intent intent)
	{
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Only the ringing state is acted on; idle and off-hook broadcasts are ignored here.
		if ((state != null) && state.equals(TelephonyManager.EXTRA_STATE_RINGING))
		{
			answerIncomingCall(intent);
		}
	}
	
	/**
	 * Handles incoming calls
	 *
	 * @param intent received
	 */
	public final void answerIncomingCall(Intent intent)
	{
		String callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Without the caller's number nothing can be matched, so the call is left alone.
		if (callerNumber == null)
		{
			Log.d(TAG, "processIncomingCall: Intent extra 'number' missing");
			return;
		}
		
		// Each matching entry answers by broadcasting a headset-hook key-up and schedules the stop
		// alarm delayMs from now. A duplicate entry in the list repeats both steps.
		for (String incomingNumber : incomingNumbers)
		{
			if (callerNumber.equals(incomingNumber))
			{
				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				context.sendOrderedBroadcast(buttonUp, null);
				
				DeviceInfo.getAlarms().set(AlarmManager.RTC_WAKEUP, Clock.now() + delayMs, stopIntent);
				
				Logger.info(TAG, "Accepted incoming call");
			}
		}
	}
	
	/**
	 * Expecting to send an intent to this receiver. This starts an outgoing call.
	 *
	 * @param intent received
	 */
	public final void handleStartRequest(Intent intent)
	{
		NetworkInfo2 backUpState = phoneState.getBackupServiceState();
		// -1 when no backup state is known; it never equals STATE_IN_SERVICE, so the attempt
		// fails.
		int backupServiceState = backUpState != null && backUpState.serviceState != null ? backUpState.serviceState.getState() : -1;
		int telephonyCallState = DeviceInfo.getSimInfo().getCallState();
		// A nonzero telephony state (ringing or off-hook) wins; idle defers to the
		// listener-tracked callState.
		int callStartCallState = telephonyCallState > 0 ? telephonyCallState : callState;
		
		// do not dial while a call is still active
		if (callStartCallState != TelephonyManager.CALL_STATE_IDLE)
		{
			// A busy line is hung up and the task fails instead of dialing.
			endCall();
			onCallFailed();
		}
		else if (backupServiceState == ServiceState.STATE_IN_SERVICE)
		{
			startOutgoingCall(outgoingNumber, intent);
		}
		else
		{
			onCallFailed();
		}
	}
	
	@Override
	public void start()
	{
		// Failed conditions are reported through the callback without registering anything.
		AutoTestResult.ConditionResult conditionResult = checkRunConditions();
		if (conditionResult != AutoTestResult.ConditionResult.PASSED)
		{
			if (task != null)
			{
				task.state = AutoTestResult.ResultState.RUN_CONDITION_FAILED;
				task.conditionResult = conditionResult;
				if (callback != null)
				{
					callback.onTaskFailed(task);
				}
			}
			return;
		}
		
		try
		{
			// API 33 and later can mark the receiver not exported directly; older versions guard
			// it with a permission instead.
			if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU)
			{
				context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				// Only senders that hold the app's own signature permission reach the receiver.
				context.registerReceiver(receiver, intentFilter, context.getPackageName() + RECEIVER_PERMISSION_SUFFIX, null);
			}
		}
		catch (IllegalArgumentException e) {}
		if (startIntent != null)
		{
			try
			{
				// Volumes are set before the alarms, so they already apply when the call starts.
				configureCallSettings();
				// Start fires 1 ms from now and stop fires delayMs + 1 ms from now, e.g. 30000 ms
				// gives stop at now + 30001. For outgoing calls the stop timer therefore also
				// covers dialing and ringing time.
				DeviceInfo.getAlarms().set(AlarmManager.RTC_WAKEUP, Clock.now() + 1L, startIntent);
				DeviceInfo.getAlarms().set(AlarmManager.RTC_WAKEUP, Clock.now() + delayMs + 1L, stopIntent);
				if (callback != null)
				{
					callback.onTaskStarted(task);
				}
			}
			catch (Exception e)
			{
				Monitor.logException(e);
				// Any scheduling failure marks the task INNER_EXCEPTION, reports it and
				// unregisters.
				task.state = AutoTestResult.ResultState.INNER_EXCEPTION;
				if (callback != null)
				{
					callback.onTaskFailed(task);
				}
				stop();
			}
		}
	}
	
	@Override
	public void stop()
	{
		try
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored, so stop() can run more than once; cancel, onCallEnded and
			// onCallFailed all call it.
			context.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException e) {}
		Monitor.getInstance().getPhoneEvents().removeListener(this);
	}
	
	public final AutoTestResult.ConditionResult checkRunConditions()
	{
		// Permission is checked first, then battery. A level below the limit passes only while
		// plugged into AC, USB or wireless; e.g. with limit 20, level 15 unplugged fails, while
		// level 20 passes.
		if (!Monitor.getPermissionChecker().hasCallPhone())
		{
			return AutoTestResult.ConditionResult.FAILED_PERMISSION_REQUIRED;
		}
		int batteryLimit = config != null ? config.getBatteryLimit() : -1;
		if (batteryLimit == -1)
		{
			return AutoTestResult.ConditionResult.PASSED;
		}
		
		BatteryInfo batteryInfo = Monitor.getInstance().getBatteryInfo();
		
		final int plugType = batteryInfo.getPlugged();
		
		if (batteryInfo.getLevel() < batteryLimit)
		{
			switch (plugType)
			{
				case BatteryManager.BATTERY_PLUGGED_AC:
				case BatteryManager.BATTERY_PLUGGED_USB:
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					return AutoTestResult.ConditionResult.PASSED;
			}
			return AutoTestResult.ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}
		
		return AutoTestResult.ConditionResult.PASSED;
	}
	
	public final void configureCallSettings()
	{
		AudioManager audioManager = DeviceInfo.getAudioManager();
		int[] streamTypes = { AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
				AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL };
		// 0 when the call is configured as muted, 5 otherwise
		int volume = (config != null && config.isMute()) ? 0 : 5;
		for (int streamType : streamTypes)
		{
			// All seven streams get the same absolute index, and flags 0 show no volume UI. How
			// loud 5 is depends on each stream's maximum.
			audioManager.setStreamVolume(streamType, volume, 0);
		}
	}
	
	/**
	 * Dial call and register as running
	 *
	 * @param num    outgoing number
	 * @param intent optional intent carrying the task extras
	 */
	public final void startOutgoingCall(String num, Intent intent)
	{
		// Calls are placed here only up to API level 26 (O); on newer versions the task fails
		// instead.
		if (DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O)
		{
			// The ticket is persisted and kept in lastTicket before dialing, so loadTicket,
			// getLastTicket and the end-call event can link the call to this task.
			CallTicket ticket = createCallTicket(intent);
			
			CallTicket.saveTicket(ticket);
			lastTicket = ticket;
			
			if (task != null && task.record instanceof RCallRecord)
			{
				RCallRecord rec = (RCallRecord) task.record;
				rec.setStartTime(Clock.now());
				// The call state just before dialing is recorded as the start state.
				rec.setCallStart(DeviceInfo.getSimInfo().getCallState());
			}
			
			if (eventSink != null)
			{
				eventSink.logDebug(new TelemetryEvent(TelemetryEvent.EventType.APC_INVOKE_CALL_START, Clock.now(), lastTicket));
			}
			
			if (callback != null && task != null)
			{
				callback.onTaskUpdated(task);
			}
			
			DeviceInfo.getSimInfo().placeCall(num);
			
			Logger.info(TAG, "Started outgoing call, end in: " + (delayMs / 1000) + " sec");
		}
		else
		{
			onCallFailed();
			Logger.info(TAG, "Not able to start the call due to required SDK version");
		}
	}
	
	public final void endCall()
	{
		if (DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O)
		{
			
			if (task != null && task.record instanceof RCallRecord)
			{
				RCallRecord rec = (RCallRecord) task.record;
				rec.setEndTime(Clock.now());
				// The call state is recorded before hanging up.
				rec.setCallEnd(DeviceInfo.getSimInfo().getCallState());
			}
			
			if (callback != null && task != null)
			{
				callback.onTaskUpdated(task);
			}
			
			if (eventSink != null)
			{
				eventSink.logDebug(new TelemetryEvent(TelemetryEvent.EventType.APC_INVOKE_CALL_END, Clock.now(), lastTicket));
			}
			
			DeviceInfo.getSimInfo().endCall();
		}
		else
		{
			onCallFailed();
			Logger.info(TAG, "Not able to end the call due to required SDK version");
		}
	}
	
	@Override
	public void onStateChanged(int state, String phoneNumber, int subId)
	{
		// Every subscription's state overwrites this one field; the number and subId are not used.
		callState = state;
	}
	
	@Override
	public void onSignalEvent(int subId, int timeUs, int percent)
	{
	
	}
	
	/**
	 * Adds extras to given call intent, based on the task
	 *
	 * @param out intent
	 */
	public final void putTaskExtras(Intent out)
	{
		// These extras travel in the start PendingIntent, so createCallTicket can identify the
		// task when the alarm fires. task.record must be non-null here.
		out.putExtra(CALL_INTENT_EXTRA_TASK_ID, task.taskId);
		out.putExtra(CALL_INTENT_EXTRA_TASK_START_TS, task.record.getInitTime());
	}
	
	/**
	 * Creates a ticket from the task extras of the given intent.
	 *
	 * @param in Intent to take some details from or null
	 * @return new ticket
	 */
	public final CallTicket createCallTicket(Intent in)
	{
		CallTicket ticket = new CallTicket();
		if (in != null)
		{
			// A null intent yields a MANUAL ticket with zero id and start. Any intent makes it
			// AUTOMATIC, and missing extras read as 0.
			ticket.ticketType = CallTicket.TicketType.AUTOMATIC;
			ticket.taskId = in.hasExtra(CALL_INTENT_EXTRA_TASK_ID) ? in.getLongExtra(CALL_INTENT_EXTRA_TASK_ID, 0) : 0;
			ticket.taskStart = in.hasExtra(CALL_INTENT_EXTRA_TASK_START_TS) ? in.getLongExtra(CALL_INTENT_EXTRA_TASK_START_TS, 0) : 0;
		}
		return ticket;
	}
	
	public static CallTicket getLastTicket()
	{
		return lastTicket;
	}
	
	@Override
	public void onImsFailure(ImsReasonInfo reasonInfo, int subId)
	{
	
	}
	
	@Override
	public void cancel()
	{
		// Alarms are cancelled first so neither fires after teardown; endCall then hangs up and
		// stop() unregisters.
		DeviceInfo.getAlarms().cancel(startIntent);
		DeviceInfo.getAlarms().cancel(stopIntent);
		endCall();
		stop();
	}
	
	public final void onCallEnded()
	{
		// Reached from the stop broadcast, so reaching the scheduled end counts as success.
		task.state = AutoTestResult.ResultState.SUCCESS;
		if (callback != null)
		{
			callback.onTaskCompleted(task);
		}
		stop();
	}
	
	public final void onCallFailed()
	{
		if(task != null)
		{
			if (callback != null)
			{
				// The state is only changed when a callback exists to report it, and stop() runs
				// either way. Every failure path uses RUN_CONDITION_FAILED.
				task.state = AutoTestResult.ResultState.RUN_CONDITION_FAILED;
				callback.onTaskFailed(task);
			}
		}
		stop();
	}
	
	public final class CallActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent in) {
            try {
                // A null action maps to "" and falls to the default branch. Exceptions from any
                // handler are logged and swallowed, so onReceive never throws.
                switch (in.getAction() != null ? in.getAction() : "") {
                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        onPhoneState(in);
                        break;
                    case CALL_INTENT_RINGING:
                        answerIncomingCall(in);
                        break;
                    case CallGenerator.CALL_INTENT_START_FORCE:
                        // The force action skips the busy-line and service checks that
                        // handleStartRequest applies.
                        startOutgoingCall(outgoingNumber, in);
                        break;
                    case CallGenerator.CALL_INTENT_START:
                        handleStartRequest(in);
                        break;
                    case CallGenerator.CALL_INTENT_STOP:
                        endCall();
                        onCallEnded();
                        Logger.info(TAG, "Ended call");
                        break;
                    default: {
                    }
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
    }
	
	private static final String TAG = "RO.CallGenerator";
	
	/**
	 * Below API 33 the receiver is guarded by the signature permission {@code <package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION}.
	 */
	private static final String RECEIVER_PERMISSION_SUFFIX = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	
	/**
	 * Extra keys shared by putTaskExtras and createCallTicket.
	 */
	private static final String CALL_INTENT_EXTRA_TASK_ID = "CALL_INTENT_EXTRA_TASK_ID";
	
	private static final String CALL_INTENT_EXTRA_TASK_START_TS = "CALL_INTENT_EXTRA_TASK_START_TS";
	
	/**
	 * Starts an outgoing call without checking the current call state.
	 */
	private static final String CALL_INTENT_START_FORCE = "com.tm.qos.Callgenerator.start.force";
	
	/**
	 * Requests an outgoing call. Starts the outgoing call if no call is active at the time the intent is received.
	 */
	private static final String CALL_INTENT_START = "com.tm.qos.Callgenerator.start";
	
	/**
	 * Sent by the scheduled alarm to stop the call. Can be sent manually.
	 */
	private static final String CALL_INTENT_STOP = "com.tm.qos.Callgenerator.stop";
	
	/**
	 * Handled like a ringing phone state: the call is answered if its number matches one of the configured incoming numbers.
	 */
	private static final String CALL_INTENT_RINGING = "com.tm.qos.Callgenerator.ringing";
}
