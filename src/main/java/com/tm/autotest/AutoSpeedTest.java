/*
 * Runs one automatic speed test session as a chain of sub-tests driven by events from a
 * SpeedTestRunner. start checks the radio, battery and display conditions, then posts message 9999
 * to the handler. The handler's handleMessage calls runNextType. Each completion event that
 * reaches onMeasurement calls runNextType again, which runs the next enabled type until none
 * remain and then completes the runner. Event 1 ends the session through finish, while cancel
 * marks the session finished so that no success is reported; both paths end in release, which
 * destroys the runner and drops queued messages. The website sub-test is built on the UI thread
 * through uiHandler.
 */
package com.tm.autotest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.autotest.AutoTestResult.ConditionResult;
import com.tm.autotest.AutoTestResult.ResultState;
import com.tm.c.events.SpeedTestRecord;
import com.tm.concurrent.TaskExecutor2;
import com.tm.core.CellInfoProvider;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.speedtest.SpeedTestRunner;
import com.tm.speedtest.TestCallback;
import com.tm.speedtest.web.WebTestClient;
import com.tm.storage.Logger;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public class AutoSpeedTest implements Handler.Callback, TaskLifecycle, TestCallback {

	public enum SpeedTestType {
		ROSTTypeDownload,
		ROSTTypeUpload,
		ROSTTypePingHttp,
		ROSTTypePing,
		ROSTTypeWebsite,
		ROSTTypeVideo
	}

	public boolean finished;
	public final Handler 	handler;
	public final Handler 	uiHandler;
	public SpeedTestRunner speedTest;
	public Context 		context;
	/**
	 * Indexed by SpeedTestType ordinal. A value above 0 is the code passed to runTest for that
	 * type, and 0 means the type is disabled or has already run. Types therefore run in enum
	 * order: download, upload, HTTP ping, ping, website, video.
	 */
	public int[] 			typeCodes					= new int[]{0,0,0,0,0,0};	
	public AutoSpeedTestConfig 	config;
	public int 			battLimit;
	public CallTask 		result;
	public TaskCallback 	listener;
	/**
	 * Event 24 fills these two slots alternately. Both are reset to Integer.MIN_VALUE before each
	 * sub-test, so MIN_VALUE marks a slot that has not been filled yet.
	 */
	public int[] 			instantMeasures				= new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
	public int 			measureIndex 				= 0;
	/**
	 * Code to run before any type: 0 makes runTest(0) run once, and -1 means it has already run.
	 */
	public int 			pendingCheckCode;
	/**
	 * Reset to 0 before each page load, so startOnce advances the sequence only once per load.
	 */
	public int 			startCount;
	
	/**
	 * Requires result_in with a non-null speedTestConfig, because the enable checks below
	 * dereference config without a null check.
	 */
	public AutoSpeedTest(TaskCallback listener_in, CallTask result_in,  Looper handlerLooper_in) {
		
		this.result	= result_in;
		this.context  = Monitor.getContext();
		this.listener = listener_in;
		this.handler  = new Handler(handlerLooper_in, this);
		this.uiHandler= TaskExecutor2.getInstance().getUiHandler();
		this.config   = this.result != null ? this.result.speedTestConfig : null;
		this.battLimit= this.config != null ? this.config.getBattLimit() : -1;
		this.speedTest = SpeedTestRunner.create(this.context, this.config);

		this.speedTest.setCallback(this); // this listener will get the events		
		
		// assign a test code to each enabled test type; the index (the type's ordinal) gives the run order
		if (this.config.isDownloadEnabled()) {
			typeCodes[SpeedTestType.ROSTTypeDownload.ordinal()] = 2;
		}
						
		if (this.config.isUploadEnabled()) {
			typeCodes[SpeedTestType.ROSTTypeUpload.ordinal()] = 3;
		}			
				
		if (this.config.isPingHttpEnabled()) {
			typeCodes[SpeedTestType.ROSTTypePingHttp.ordinal()] = 6;
		}			
					
		if (this.config.isPingEnabled()) {
			typeCodes[SpeedTestType.ROSTTypePing.ordinal()] = 4;
		}
						
		if (this.config.isWebsiteEnabled()) {
			typeCodes[SpeedTestType.ROSTTypeWebsite.ordinal()] = 5;
		}		
				
		if (this.config.isVideoEnabled()) {
					typeCodes[SpeedTestType.ROSTTypeVideo.ordinal()] = 8;				
		}				
		
		// With pendingCheckCode 0, the first runNextType call runs runTest(0) before any type. The code
		// is then set to -1.
		this.pendingCheckCode = 0;		
	}
	
	/**
	 * Checks run in the order radio, battery, display, and the first failure is returned.
	 */
	public final ConditionResult checkConditions() {
		if ( !CellInfoProvider.isRadioOn()) {
			return ConditionResult.FAILED_REASON_RADIO_OFF;
		}

		// check for battery level			
		final int	batteryStatus;
		final int currentBatteryLevel;

		BatteryInfo batteryInfo 	= Monitor.getInstance().getBatteryInfo();
		batteryStatus		= batteryInfo.getPlugged();
		currentBatteryLevel = batteryInfo.getLevel();
		
		// Example: battLimit 20 with level 15 and unplugged fails, while the same level on USB
		// power passes. A battLimit of -1 lets every level pass.
		if (!isBatteryOk(currentBatteryLevel, battLimit, batteryStatus)) {
			return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}
		
		
		// check display state		 
		final boolean displayIsOn;			

		displayIsOn		= Monitor.getInstance().getDeviceState().isScreenOn();


		// if display state set in config does not match the current, don't run test
		if (!isDisplayOk(displayIsOn, config.isDisplayOn())) {
			return ConditionResult.FAILED_DISPLAY_STATE_EVALUATION;
		}

		return ConditionResult.PASSED;
	}
	
	@Override
	public void start() {
		Logger.debug("RO.AutoTest.SpeedTest", "start speedtest");		
		
		ConditionResult	resultCheck	= checkConditions();

		// The failure is reported and the runner torn down only when result exists; with a null
		// result the method just returns.
		if ( resultCheck != ConditionResult.PASSED ) {			
			if ( result != null ) {
				result.state = ResultState.RUN_CONDITION_FAILED;
				result.conditionResult = resultCheck;
				if (listener != null) {
					listener.onTaskAborted(result);
				}
				cancel();
			}
						
			return;
		}
				
		// Cleared here because cancel sets it, and runNextType does nothing while it is true.
		finished = false;				
		
		speedTest.begin();
		
		// The first step goes through the handler rather than a direct call, so runNextType runs
		// on the looper given to the constructor.
		handler.sendEmptyMessage(9999);
		if (listener != null) {
			listener.onTaskStarted(result);
		}
		Logger.debug("RO.AutoTest.SpeedTest", "speedtest started");		
	}
	
	/**
	 * Reports success only when the session was not cancelled; release runs in either case.
	 */
	public final void finish() {
		if (!finished) {			
			result.state = ResultState.SUCCESS;
			if (listener != null) {
				listener.onTaskFinished(result);
			}
		}		
		release();
	}
	
	@Override
	public void cancel() {
		// Set first so that runNextType and finish stop acting even if abort or complete throws.
		finished = true;
		try {
			if (speedTest != null) {
				speedTest.abort();				
				speedTest.complete();
			}
			this.release();
		} catch(Exception e) {
			Monitor.logException(e);
		}
	}	
	
	@Override
	public void release() {
		if (speedTest != null) {
			speedTest.detach();
			speedTest.stopMonitoring();
			speedTest.destroy();
			speedTest = null;
		}
		// Drops any queued 9999 message, so a released session cannot start a sub-test.
		this.handler.removeCallbacksAndMessages(null);
	}
	
	public final void runNextType() {
		if (finished) {
			return;
		}						
		
		// Example: on the first call pendingCheckCode is 0, so runTest(0) runs and the method
		// returns; the next completion event then reaches the loop below.
		if (pendingCheckCode >= 0) {
			speedTest.runTest(pendingCheckCode);
			pendingCheckCode = -1;
			return;
		}

		instantMeasures[0] = Integer.MIN_VALUE;
		instantMeasures[1] = Integer.MIN_VALUE;		
		measureIndex = 0;

		// Takes the first type with a non-zero code and zeroes it so that it runs once. When every
		// code is zero, completing the runner ends the sequence.
		for (int index = 0; index < typeCodes.length; index++) {
			if (typeCodes[index] > 0) {

				final int typeCode = typeCodes[index];
				typeCodes[index] = 0;

				// If the radio went off between sub-tests, the session is cancelled instead of
				// running this type.
				if (CellInfoProvider.isRadioOn()) {
					result.typeIndex = index;					
					if (listener != null) {
						listener.onSubTaskStarted(result);
					}												
					// Code 5 needs a WebView, which Android requires to be created and loaded on
					// the UI thread.
					if (typeCode == 5) {//website															
						runWebViewOnUi();
					} else {
						speedTest.runTest(typeCode);
					}
				} else {
					cancel();
				}
				return;
			}
		}
		speedTest.complete();
	}	

	@SuppressLint("SetJavaScriptEnabled")
	public final void runWebViewOnUi() {
		uiHandler.post(() -> loadWebView());
	}
	
	/**
	 * Runs on the UI thread. runTest(5) is called before JavaScript is set and before the page
	 * loads. JavaScript is turned on only when the runner has a web test and the config allows it,
	 * and any Throwable is logged.
	 */
	private void loadWebView() {
		try {			
			RelativeLayout layout 	= new RelativeLayout(context);
			WebView view 			= new WebView(context);			

			layout.addView(view);

			WebTestClient	webViewClient	= speedTest.getWebTestClient(); 
			
			view.setOnTouchListener(null);					
			view.setWebViewClient(webViewClient);
			view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			view.clearCache(true);

			speedTest.runTest( 5 );

			if ( speedTest.getWebTest() != null ) {
				if (config.isJavaScriptEnabled()) {
					view.getSettings().setJavaScriptEnabled(true);
				}
			}
			
			startCount = 0;
			view.loadUrl(speedTest.getWebsiteUrl());			
			
		} catch( Throwable e ) {
			Monitor.logException(e);
		}
	}
	
	/**
	 * Called on event 400. The counter lets only the first such event after a page load advance to
	 * the next type, so later ones are ignored.
	 */
	public final void startOnce() {
		if (startCount == 0) {
			startCount++;
			runNextType();
		}
	}
	
	/**
	 * Bounds are exclusive except 403, so the range edges map to null. For example, 150 gives
	 * download, 300, 312 and 400 give null, and 401 to 403 give website. No range maps to video.
	 */
	public static SpeedTestType typeFromCode(final int number) {
		if (100 < number && number < 200) return SpeedTestType.ROSTTypeDownload;
		if (200 < number && number < 300) return SpeedTestType.ROSTTypeUpload;
		if (300 < number && number < 312) return SpeedTestType.ROSTTypePing;
		if (312 < number && number < 400) return SpeedTestType.ROSTTypePingHttp;
		if (400 < number && number <= 403) return SpeedTestType.ROSTTypeWebsite;
		return null;
	}

	public static boolean isBatteryOk(int currentBatteryLevel, int configuredMinBatteryLevel, int batteryStatus) {
		return currentBatteryLevel >= configuredMinBatteryLevel
				|| batteryStatus == BatteryManager.BATTERY_PLUGGED_AC
				|| batteryStatus == BatteryManager.BATTERY_PLUGGED_USB
				|| batteryStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}

	/**
	 * True when the display is off, or when the config allows running with it on; only a lit
	 * screen combined with isDisplayOn false fails.
	 */
	public static boolean isDisplayOk(boolean displayIsOn, boolean configuredDisplayIsOn) {
		return !displayIsOn || configuredDisplayIsOn;
	}

	/**
	 * Measurement callback of the speed test runner.
	 * @param event_in - event code
	 * @param value_in - measured value of the event
	 * @param bundle_in - extra information for the event
	 */
	@Override
	public void onMeasurement(int event_in, int value_in, Bundle bundle_in) {

		switch (event_in) {
		// measureIndex alternates 0, 1, 0, so a third event 24 overwrites the first value.
		case 24 	: instantMeasures[measureIndex] = bundle_in.getInt("INSTANT_MEASURE", 0); measureIndex = (measureIndex + 1)%2; break;
		case 102 	: onDownloadDone(); break;
		case 202 	: onUploadDone(); break;
		case 300 	: onPingDone(); break;
		case 312 	: onPingHttpDone(); break;
		case 400 	: startOnce(); break;
		case 709 	: onSkipToNext(); break;
		// Events 102, 202, 300, 312, 709 and 1000 all advance to the next type.
		case 1000 	: runNextType(); break;
		case 1002 	: reportSkipReason(bundle_in); break;
		default:break;
		}		
		
		// events 501 to 507 need no further handling
		if (event_in >= 501 && event_in <= 507) {
			return;
		}

		// Event 1 ends the session: monitoring stops, and finish reports success unless the
		// session was cancelled.
		if (event_in == 1) {		
			speedTest.stopMonitoring();
			finish();
			return;
		}				

		typeFromCode(event_in);
	}

	/**
	 * The reason is stored only when the bundle has skippedReason and result exists; the record
	 * must be a SpeedTestRecord for the cast.
	 */
	public final void reportSkipReason( Bundle bundle_in )
	{
		if (bundle_in.containsKey("skippedReason")) {
			if ( result != null ) {
				((SpeedTestRecord) result.getRecord()).setSkipReason(SpeedTestListener.SkipReason.fromInteger(bundle_in.getInt("skippedReason")));
			}
		}
	}

	/**
	 * Message 9999 is the only one acted on, and exceptions are logged instead of reaching the
	 * looper.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch(msg.what) {
			case 9999: runNextType(); break;
			}
		} catch ( Exception e ) {
			Monitor.logException(e);
		}
		return false;
	}

	public final void onDownloadDone() {
		runNextType();
	}

	public final void onUploadDone() {
		runNextType();
	}

	public final void onPingHttpDone() {		
		runNextType();
	}

	public final void onPingDone() {
		runNextType();
	}

	public final void onSkipToNext() {
		runNextType();
	}
}
