/*
 * Robolectric tests of the auto-test sequence and its tasks: a stored sequence run by Monitor
 * against a local StubServer, stopping and restarting that sequence, the condition checks of the
 * speed test, data test and call generator, and the report blocks their configs write. setUp
 * grants the required permissions and starts the server on a free port; start loads a minimal
 * config aimed at that server, opts in, stores the sequence and starts the core. Work lands on the
 * main looper and other threads, so await polls while idling the looper.
 */
package com.tm.autotest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tm.autotest.AutoTestResult.ConditionResult;
import com.tm.autotest.AutoTestResult.ResultState;
import com.tm.cell.TestPhone;
import com.tm.config.ConfigLoader;
import com.tm.device.DeviceStateMonitor;
import com.tm.events.DeviceState.DisplayState;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.o.prefs.AppSettings;
import com.tm.o.prefs.PreferencesProvider;
import com.tm.o.prefs.SpeedTestStore;
import com.tm.permissions.PermissionChecker;
import com.tm.time.Clock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoTestsTest {

    /** A WebView that plays the page load: its client hears the page start and finish. */
    @Implements(WebView.class)
    public static class PlayedWebView extends ShadowWebView {
        /**
         * Last URL loaded through any shadowed WebView; static so the test can read it after the
         * run.
         */
        static String loaded;

        @Implementation
        protected void loadUrl(String url) {
            loaded = url;
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    Application app;
    HttpServer server;
    String st;
    /**
     * Synchronized because task callbacks can come from other threads while the test reads the
     * list.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    final TaskCallback recorder = new TaskCallback() {
        public void onTaskStarted(CallTask task) { heard.add("started"); }
        public void onSubTaskStarted(CallTask task) { heard.add("sub" + task.typeIndex); }
        public void onTaskUpdated(CallTask task) { heard.add("updated"); }
        public void onTaskFinished(CallTask task) { heard.add("finished"); }
        public void onTaskCompleted(CallTask task) { heard.add("completed"); }
        public void onTaskAborted(CallTask task) { heard.add("aborted"); }
        public void onTaskFailed(CallTask task) { heard.add("failed"); }
    };

    /**
     * Each of up to 1000 rounds sleeps 10 ms and runs main-looper work due in the next 10 ms,
     * about ten seconds of real time at most; the final assert turns a timeout into a failure.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        server = StubServer.start(0);
        // The speed-test server is this server's st path; the web and video URLs used below hang
        // off it.
        st = "http://127.0.0.1:" + server.getAddress().getPort() + "/st";
    }

    @After
    public void tearDown() {
        server.stop(0);
        StubServer.messages.clear();
    }

    Monitor start(String tasks) throws Exception {
        // The config has only the header fields, SDK compat 7 and a landing zone at the server's
        // lz path, which is where the core's reports arrive as StubServer.messages.
        Monitor.initialize(app, ConfigLoader.parseConfig(new JSONObject("{\"header.version\":3,\"header.os\":\"android\","
                + "\"core.config.sdk.compat\":\"7\",\"core.lz.01\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/lz\"}")));
        // commit writes synchronously, so the opt-in is stored before the core starts.
        PreferencesProvider.INSTANCE.getPreferences().edit().putBoolean("KEY_AUTOTEST_OPT_IN", true).commit();
        // A null tasks string stores an empty config and an inactive sequence, so the core starts
        // without one and single tasks can be driven by hand.
        com.tm.o.prefs.AutoTestConfig.INSTANCE.setAutoTestConfig(tasks != null ? tasks : "");
        com.tm.o.prefs.AutoTestConfig.INSTANCE.setAutoTestSequenceActive(tasks != null);
        Monitor.getInstance().startCore();
        return Monitor.getInstance();
    }

    void battery(int level, int plugged) {
        // Scale 100 makes level a percentage, plugged 0 means on battery, and the broadcast is
        // sticky so later readers of ACTION_BATTERY_CHANGED see it; idling delivers it to
        // registered receivers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = PlayedWebView.class)
    public void runsTheStoredSequenceAgainstTheSpeedTestServer() throws Exception {
        // The sequence is a 300 ms wait, then a speed step with download, upload, ping, HTTP ping,
        // web and video on, all aimed at the local server, and display-on required.
        Monitor monitor = start("{\"tasks\":[{\"type\":\"wait\",\"dur\":300},{\"type\":\"speed\",\"core.st.server\":\"" + st
                + "\",\"core.st.dl\":1,\"core.st.ul\":1,\"core.st.ping\":1,\"core.st.ping.http\":1,\"core.st.web\":1,"
                + "\"core.st.web.url\":\"" + st + "/web\",\"core.st.video\":1,\"core.st.video.url\":\"" + st + "/video\","
                + "\"core.st.auto.display.on\":1}]}");
        SpeedTestStore store = SpeedTestStore.INSTANCE;
        // The daily counters are summed before the run; the speed step must raise the mobile plus
        // Wi-Fi total by exactly one.
        int count = store.getDailySpeedTestCounterMobile() + store.getDailySpeedTestCounterWifi();
        await(() -> monitor.getEntries("AutoTest").size() == 2);

        // The wait step's entry has id 0 and null result and condition; the speed entry with id 1
        // must succeed and hold a value for each type, none left at -1.
        assertEquals("t{id{0}res{null}cond{null}}", monitor.getEntries("AutoTest").get(0));
        String speed = monitor.getEntries("AutoTest").get(1);
        assertTrue(speed, speed.startsWith("t{id{1}res{SUCCESS}cond{null}stCfg{bl{-1}"));
        assertTrue(speed, speed.contains("SpeedTestLog{v{1}e{id{") && speed.contains("trg{automatic}") && speed.contains("skip{0}"));
        for (String type : new String[]{"dl", "ul", "ping", "pingHttp", "web", "video"}) {
            assertTrue(speed, speed.contains(type + "{") && !speed.contains(type + "{-1}"));
        }
        assertEquals(st + "/web", PlayedWebView.loaded);
        assertEquals(count + 1, store.getDailySpeedTestCounterMobile() + store.getDailySpeedTestCounterWifi());
        assertTrue(store.getLastMeasuredDownlinkSpeed() > 0);
        await(() -> !com.tm.o.prefs.AutoTestConfig.INSTANCE.isAutoTestSequenceActive());
    }

    @Test
    public void stoppingTheCoreStopsTheSequenceAndTheNextStartRunsItAgain() throws Exception {
        Monitor monitor = start("{\"tasks\":[{\"type\":\"wait\",\"dur\":300},{\"type\":\"data\"}]}");
        // Stopping right after start and idling one simulated second, more than the 300 ms wait,
        // must yield no entry and leave the sequence active for the next start.
        monitor.stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(monitor.getEntries("AutoTest").isEmpty());
        assertTrue(com.tm.o.prefs.AutoTestConfig.INSTANCE.isAutoTestSequenceActive());
        monitor.startCore();
        // the data step's report takes the wait step's entry with it
        await(() -> monitor.getEntries("AutoTest").toString().contains("t{id{1}res{null}cond{null}dataCfg{"));
        // Only one message may reach the server, with the wait step's entry inside an AutoTest
        // block.
        assertEquals(1, StubServer.messages.size());
        assertTrue(StubServer.messages.get(0).contains("AutoTest{v{1}t{id{0}res{null}cond{null}}}"));
    }

    @Test
    public void aSkippedSpeedTestReportsItsReason() throws Exception {
        // A speed step with only download and display-on set is expected to be skipped: its entry
        // must hold skip{1} and dl{-1}.
        Monitor monitor = start("{\"tasks\":[{\"type\":\"speed\",\"core.st.dl\":1,\"core.st.auto.display.on\":1}]}");
        await(() -> monitor.getEntries("AutoTest").size() == 1);
        String entry = monitor.getEntries("AutoTest").get(0);
        assertTrue(entry, entry.contains("skip{1}") && entry.contains("dl{-1}"));
    }

    @Test
    public void theSpeedTestRefusesOnRadioBatteryAndDisplay() throws Exception {
        start(null);
        CallTask task = new CallTask();
        task.speedTestConfig = new AutoSpeedTestConfig(new JSONObject("{\"core.st.auto.battlimit\":20,\"core.st.dl\":1}"));
        AutoSpeedTest test = new AutoSpeedTest(recorder, task, Looper.getMainLooper());
        // Trace: limit 20 against level 10 on battery with airplane mode on reports the radio
        // first; with airplane mode off the battery level fails.
        battery(10, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(ConditionResult.FAILED_REASON_RADIO_OFF, test.checkConditions());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(ConditionResult.FAILED_REASON_BATTERY_LEVEL, test.checkConditions());
        // Plugged in at the same level and with the display on, start must fail on the display
        // evaluation, set RUN_CONDITION_FAILED and report only aborted.
        battery(10, BatteryManager.BATTERY_PLUGGED_USB);
        DeviceStateMonitor.INSTANCE.setState(DisplayState.STATE_ON);
        test.start();
        assertEquals(ConditionResult.FAILED_DISPLAY_STATE_EVALUATION, task.conditionResult);
        assertEquals(ResultState.RUN_CONDITION_FAILED, task.state);
        assertEquals(Arrays.asList("aborted"), heard);
    }

    @Test
    public void theDataTestSendsItsReportAndStoresTheTransferTime() throws Exception {
        start(null);
        CallTask task = new CallTask();
        // With a default data config the task must run through started, updated and finished, post
        // a report with rep, data and op blocks, and store a transfer time no earlier than before.
        task.autoTestConfig = new AutoTestConfig();
        long before = Clock.now();
        new AutoTestTask(recorder, task).start();
        await(() -> heard.contains("finished"));
        assertEquals(Arrays.asList("started", "updated", "finished"), heard);
        String message = StubServer.messages.get(0);
        assertTrue(message, message.contains("rep{ts{") && message.contains("data{ts#$b1$#") && message.contains("op#$b1$#"));
        assertTrue(AppSettings.getAutoTestMsgTrans() >= before);
    }

    @Test
    public void theDataTestRefusesOnDelayFamilySubtypeAndExcludedRat() throws Exception {
        ShadowTelephonyManager phone = TestPhone.start();
        // The phone is registered on LTE, so the family, subtype and excluded-type checks below
        // are judged against LTE.
        TestPhone.registerOn(phone, TelephonyManager.NETWORK_TYPE_LTE);
        CallTask task = new CallTask();
        AutoTestConfig config = task.autoTestConfig = new AutoTestConfig();
        AutoTestTask test = new AutoTestTask(recorder, task);
        // without the core a battery limit is not read: the task returns untold
        config.setBattLimit(20);
        // Monitor's static instance is nulled by reflection and put back in finally, so the rest
        // of the test and later tests get the core again.
        Field core = Monitor.class.getDeclaredField("instance");
        core.setAccessible(true);
        Object kept = core.get(null);
        core.set(null, null);
        try {
            test.start();
        } finally {
            core.set(null, kept);
        }
        assertTrue(heard.isEmpty());
        config.setBattLimit(-1);
        config.setTransDelay(60000);
        // Trace: a transfer 1000 ms ago against a 60000 ms delay is too recent, so the delay check
        // fails.
        AppSettings.setAutoTestMsgTrans(Clock.now() - 1000);
        assertEquals(ConditionResult.FAILED_DATA_TRANS_DELAY, test.checkTransferDelay());
        // Family 2 must fail for the LTE phone while family 3 passes; a UMTS subtype does not
        // match LTE and fails.
        config.setRatFamily(2);
        assertEquals(ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE, test.checkNetworkFamily());
        config.setRatFamily(3);
        assertEquals(ConditionResult.PASSED, test.checkNetworkFamily());
        config.setRatSubtype(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE, test.checkRatSubtype());
        // Excluded types are pipe separated; 13 is LTE's network type number, so the current
        // network is excluded.
        config.parseExcludedRats("3|13");
        assertEquals(ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE, test.checkNetworkTypes());
    }

    /**
     * Builds a call task whose CallConfig is parsed from the given JSON and which starts with a
     * fresh RCallRecord.
     */
    CallTask callTask(String json) throws Exception {
        CallTask task = new CallTask();
        task.config = new CallConfig();
        task.config.fromJson(new JSONObject(json));
        task.record = new com.tm.autotest.events.RCallRecord();
        return task;
    }

    @Test
    public void theCallGeneratorRefusesWithoutPermissionAndOnLowBattery() throws Exception {
        Monitor monitor = start(null);
        // Trace: the first run fails on the denied CALL_PHONE; once it is granted, level 10 on
        // battery is under the limit 50 and fails on battery, each heard as failed.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        CallTask task = callTask("{\"core.call.battlimit\":50}");
        new CallGenerator(recorder, task, null, monitor.getSimServiceStates()).start();
        assertEquals(ConditionResult.FAILED_PERMISSION_REQUIRED, task.conditionResult);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        battery(10, 0);
        task = callTask("{\"core.call.battlimit\":50}");
        new CallGenerator(recorder, task, null, monitor.getSimServiceStates()).start();
        assertEquals(ConditionResult.FAILED_REASON_BATTERY_LEVEL, task.conditionResult);
        assertEquals(Arrays.asList("failed", "failed"), heard);
    }

    @Test
    public void theCallGeneratorAnswersACallFromAConfiguredNumber() throws Exception {
        Monitor monitor = start(null);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallTask task = callTask("{\"core.call.gen\":1,\"core.call.mt.dur\":30,\"core.call.mt.num\":[\"+4911\",\"+4922\"]}");
        CallGenerator generator = new CallGenerator(recorder, task, null, monitor.getSimServiceStates());
        generator.start();
        // A ring from the second listed number, +4922, must make the generator broadcast a
        // media-button intent with the headset-hook key, and only started is heard.
        app.sendBroadcast(ringing("+4922"));
        ShadowLooper.idleMainLooper();
        Intent button = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).findFirst().get();
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) button.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        assertEquals(Arrays.asList("started"), heard);

        // a cancelled call leaves no start or stop alarm behind
        generator.cancel();
        // Each scheduled alarm is compared with both of the generator's pending intents, start and
        // stop.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .noneMatch(alarm -> generator.startIntent.equals(alarm.operation) || generator.stopIntent.equals(alarm.operation)));
    }

    /**
     * Builds the phone-state broadcast a ringing call sends, with the caller's number as an extra.
     */
    static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    @Test
    public void belowApi33OnlyTheAppsOwnPermissionReachesTheCallGenerator() throws Exception {
        Monitor monitor = start(null);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallTask task = callTask("{\"core.call.gen\":1,\"core.call.mt.dur\":30,\"core.call.mt.num\":[\"+4922\"]}");
        // The generator starts with SDK_INT at S_V2, below 33, and the level is set to
        // VANILLA_ICE_CREAM in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            new CallGenerator(recorder, task, null, monitor.getSimServiceStates()).start();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // another app, without the permission
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // A ring sent from the other package's context must not press the media button, while the
        // same ring from this app must.
        app.createPackageContext(other.packageName, 0).sendBroadcast(ringing("+4922"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
        app.sendBroadcast(ringing("+4922"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
    }

    @Test
    public void configsKeepTheirJsonAndWriteTheirReportBlocks() throws Exception {
        // The speed config is parsed, written back through toJson and parsed again, so the round
        // trip must keep the battery limit, display-on, video URL and the blocked type strings
        // read as integers, 13 here.
        AutoSpeedTestConfig speed = new AutoSpeedTestConfig(new JSONObject(new AutoSpeedTestConfig(new JSONObject(
                "{\"core.st.auto.battlimit\":30,\"core.st.auto.display.on\":1,\"core.st.video.url\":\"v\",\"core.st.block.type\":[\"13\"]}"))
                .toJson().toString()));
        assertEquals(Arrays.asList(13), speed.getBlockedNetworkTypes());
        JsonMessage message = new JsonMessage();
        speed.writeTo(message);
        // Minimum fields not given in the JSON are written as -1.
        assertEquals("stCfg{bl{30}vUrl{v}ulMin{-1}pingMin{-1}webMin{-1}videoMin{-1}displayOn{1}}", message.toString());

        AutoTestConfig data = new AutoTestConfig();
        // Every data field is set, the family under the key core.auto.data.conn.rat.familiy, and
        // round-tripped through toJson into a second config before writing.
        data.loadFromJson(new JSONObject("{\"core.auto.data.conn.type\":1,\"core.auto.data.timeout\":5000,\"core.auto.data.conn.rat.subtype\":13,"
                + "\"core.auto.data.conn.rat.familiy\":3,\"core.auto.data.conn.trans.delay\":600000,\"core.data.battlimit\":15,"
                + "\"core.auto.data.rat.excl\":\"3|13\"}"));
        AutoTestConfig data2 = new AutoTestConfig();
        data2.loadFromJson(new JSONObject(data.toJson().toString()));
        message = new JsonMessage();
        data2.writeTo(message);
        assertEquals("dataCfg{ct{1}cto{5000}sub{13}fam{3}del{600000}bl{15}excl{3|13}}", message.toString());

        CallConfig call = new CallConfig();
        // The call JSON goes through callTask, toJson and a fresh CallConfig; bl is -1 as no
        // battery limit was given, and the numbers are joined with a pipe.
        call.fromJson(new JSONObject(callTask("{\"core.call.gen\":1,\"core.call.mute\":1,\"core.call.mt.dur\":20,"
                + "\"core.call.mt.num\":[\"+4911\",\"+4922\"]}").config.toJson().toString()));
        message = new JsonMessage();
        call.addToReport(message);
        assertEquals("callCfg{ct{1}mute{1}bl{-1}dur{20}msisdn{+4911|+4922}}", message.toString());
    }
}
