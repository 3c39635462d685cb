/*
 * The singleton core of the SDK. initialize replaces the instance, startCore marks it running and
 * builds its monitoring parts once on the main looper, and stop halts those parts but keeps them
 * for the next start. startParts wires RoObserver's signal, display-info, service-state and screen
 * events into the tracker, maps and battery trace held here, and starts a list of extra sources
 * beside it. startServices starts the services and the periodic job that restarts them, and stop
 * undoes both. Report entries are buffered per section in insertion order until the sender removes
 * what it sent.
 */
package com.tm.monitoring;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.autotest.AutoTestSequence;
import com.tm.config.NetPerformConfig;
import com.tm.device.connection.ConnectionInfo;
import com.tm.device2.DeviceInfo;
import com.tm.config.ConfigValues;
import com.tm.events.BatteryMonitor;
import com.tm.events.BroadcastEventSource;
import com.tm.events.DeviceState;
import com.tm.events.DisplayStateListener;
import com.tm.events.EventSource;
import com.tm.events.ForegroundMonitor;
import com.tm.events.IntentListener;
import com.tm.events.NetworkTypeMonitor;
import com.tm.events.PhoneEventListener;
import com.tm.events.PowerSaveReceiver;
import com.tm.events.RoObserver;
import com.tm.events.WifiStateReceiver;
import com.tm.monitoring.call.CallEvents;
import com.tm.monitoring.call.ImsMonitor;
import com.tm.q.cell.CellIdentityTracker;
import com.tm.q.cell.RegisteredCellTracker;
import com.tm.radio.RadioState;
import com.tm.radio.SignalHistory;
import com.tm.v.signal.SignalTracker;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryTrace;
import com.tm.monitoring.connection.ConnectionTester;
import com.tm.netinfo.OutOfServiceStates;
import com.tm.o.prefs.AppSettings;
import com.tm.o.prefs.PreferenceStore;
import com.tm.permissions.PermissionChecker;
import com.tm.remote.RemoteState;
import com.tm.settings.ConfigSettings;
import com.tm.store.RecordStore;
import com.tm.storage.Consent;
import com.tm.storage.Database;
import com.tm.storage.Logger;
import com.tm.storage.log.LogPrefs;
import com.tm.time.Clock;
import com.tm.trace.ServiceTrace;
import com.tm.txflags.ReportDispatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core of the SDK. It exists once {@link #initialize} has run, starts and stops the
 * monitoring parts and keeps the trace entries they post until they are sent.
 */
public class Monitor {

    /**
     * The same id is used to schedule and to cancel; scheduling again with it replaces the pending
     * job instead of adding a second one.
     */
    public static final int JOB_ID = 0x4E50;
    /**
     * 15 × 60 × 1000 = 900000 ms between job runs.
     */
    private static final long JOB_PERIOD_MS = 15 * 60 * 1000L;

    /**
     * Volatile, so threads using the static getters see the instance that initialize last
     * published.
     */
    private static volatile Monitor instance;
    /**
     * Static, so it outlives re-initialization and keeps its running flag and status across
     * instances.
     */
    private static final RemoteState remoteState = new RemoteState();

    private final Context context;
    private final NetPerformConfig config;
    private final PermissionChecker permissionChecker;
    private final ConnectionInfo connectionInfo;
    private final MemoryMonitor memoryMonitor = new MemoryMonitor();
    private final BatteryState batteryState;
    private final RadioState radioState = new RadioState();
    private final SimServiceStates simServiceStates = new SimServiceStates();
    private final TelephonyDisplayInfoMap displayInfoMap = new TelephonyDisplayInfoMap();
    /**
     * Built in startParts and null before the core first starts.
     */
    private SignalTracker signalTracker;
    private RoObserver roObserver;
    private PowerSaveReceiver powerStateDispatcher;
    private ReportDispatcher reportDispatcher;
    private AutoTestSequence autoTestSequence;
    /**
     * Empty until startParts fills it, so stop's loop does nothing before the parts exist.
     */
    private EventSource<?>[] sources = {};
    private final RecordStore recordStore = new RecordStore();
    private final ReportMode reportMode = new ReportMode();
    private final DataPlan dataPlan = new DataPlan();
    private final OutOfServiceStates outOfServiceStates = new OutOfServiceStates();
    private Database database;
    private BatteryTrace batteryTrace;
    private final List<NetPerformStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<MonitorListener> monitorListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a section name to its pending entries. LinkedHashMap keeps sections in the order first
     * posted, and all access locks on this map rather than on the Monitor.
     */
    private final Map<String, List<String>> entries = new LinkedHashMap<>();
    private ServiceTrace serviceTrace;
    private ImsMonitor imsMonitor;
    /**
     * Guarded by the Monitor lock in startCore and stop. It is set before the parts are built, so
     * isEnabled can be true while startParts is still waiting on the main looper.
     */
    private boolean running;

    /**
     * Each scheduled run records OnStartFromScheduler in the service trace, which startParts must
     * have built, and then starts the service.
     */
    private final NetPerformJobService.JobServiceListener jobListener = new NetPerformJobService.JobServiceListener() {
        @Override
        public void onStartJob(JobParameters params) {
            serviceTrace.traceEvent(ServiceTrace.EventType.OnStartFromScheduler);
            NetPerformService.start(context);
        }

        @Override
        public void onStopJob(JobParameters params) {
            // the job only restarts the service
        }
    };

    private Monitor(Context context, NetPerformConfig config) {
        this.context = context;
        this.config = config;
        this.permissionChecker = new PermissionChecker(context);
        this.connectionInfo = new ConnectionInfo(context);
        this.batteryState = new BatteryState(context);
    }

    /**
     * Stops any running earlier instance first, so its sources, job and service are released
     * before the new instance replaces it. The application context is stored so the singleton does
     * not hold on to an activity or service.
     */
    public static synchronized void initialize(Context context, NetPerformConfig config) {
        if (instance != null) {
            instance.stop();
        }
        // a new config may name other preference files
        PreferenceStore.prefs = null;
        LogPrefs.prefs = null;
        instance = new Monitor(context.getApplicationContext(), config);
        DeviceInfo.init(instance.context);
        // Version values and settings are copied from the new config on every initialize.
        NetPerformComponent.version = config.getVersionName();
        NetPerformComponent.versionCode = config.getBuildNumber();
        AppSettings.importSettings(config);
    }

    public static Monitor getInstance() {
        return instance;
    }

    /**
     * This getter and the others that dereference instance require initialize to have run;
     * getConfigSettings, getMemoryMonitor and getDatabase return null instead.
     */
    public static Context getContext() {
        return instance.context;
    }

    public static NetPerformConfig getConfig() {
        return instance.config;
    }

    public static ConfigSettings getConfigSettings() {
        return instance != null ? instance.config.getSettings() : null;
    }

    /**
     * Returns the same checker as getPermissions.
     */
    public static PermissionChecker getPermissionChecker() {
        return instance.permissionChecker;
    }

    /**
     * The runtime permissions (phone state, calls) the device facades check.
     */
    public static PermissionChecker getPermissions() {
        return instance.permissionChecker;
    }

    /**
     * Whether monitoring runs: from startCore until stop.
     */
    public static boolean isEnabled() {
        return instance != null && instance.running;
    }

    /**
     * The package that places calls through the telephony facade: this app.
     */
    public static RemoteState getRemoteState() {
        return remoteState;
    }

    public static MemoryMonitor getMemoryMonitor() {
        return instance != null ? instance.memoryMonitor : null;
    }

    public static boolean isPersonalized() {
        // Personalized only when the user has opted in and no anonymization mode is stored.
        return Consent.isOptedIn() && AppSettings.getAnonModes().isEmpty();
    }

    public static long getUptime() {
        return Clock.uptime();
    }

    /**
     * The SDK's one exception sink; it never throws and works before initialization.
     */
    public static void logException(Throwable throwable) {
        Logger.error("NetPerform", throwable);
    }

    /**
     * Does nothing while already running. A HEARTBEAT remote status refuses the start and reports
     * DEACTIVATED_REMOTELY, leaving running false so startServices also does nothing.
     */
    public synchronized void startCore() {
        if (running) {
            return;
        }
        if (remoteState.getStatus() == RemoteState.RemoteStatus.HEARTBEAT) {
            notifyError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
            return;
        }
        running = true;
        remoteState.setRunning(true);
        // On the main thread the parts start before this method returns. From any other thread
        // they start later, possibly after onStarted has already been delivered.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startParts();
        } else {
            new Handler(Looper.getMainLooper()).post(this::startParts);
        }
        // Missing permissions are only reported: the core keeps running and onStarted still
        // follows.
        if (!permissionChecker.hasRequiredPermissions()) {
            notifyError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
        }
        for (NetPerformStateListener listener : stateListeners) {
            listener.onStarted();
        }
    }

    /**
     * Builds the parts once, on the main looper (telephony listeners need one), and starts them.
     */
    private synchronized void startParts() {
        // The null check makes the wiring below run once per instance. A start after stop reuses
        // the same parts and listeners instead of registering them twice.
        if (roObserver == null) {
            roObserver = new RoObserver(context);
            signalTracker = new SignalTracker();
            // the signal levels kept in memory are dropped when the system asks to trim memory
            for (SignalHistory history : new SignalHistory[]{signalTracker.sscHistory, signalTracker.cicHistory}) {
                memoryMonitor.addCache(() -> {
                    // Locking the history makes the clear wait for any code synchronized on the
                    // same object.
                    synchronized (history) {
                        history.levels.clear();
                    }
                });
            }
            serviceTrace = new ServiceTrace(config.isDebugTrace(), this);
            roObserver.addListener(simServiceStates);
            roObserver.getDisplayInfos().addListener(displayInfoMap);
            // the tracker follows the default SIM (or the single-SIM source)
            roObserver.getSignalStrengths().addListener((signal, subId) -> {
                // The default subscription is read at each event, so a change of default SIM takes
                // effect without a restart; readings from other SIMs are ignored.
                if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID
                        || subId == DeviceInfo.getSubscriptionManager().getDefaultSubscriptionId()) {
                    signalTracker.update(signal);
                }
            });
            // Unlike signal strengths, cell info from every subscription reaches the tracker.
            roObserver.getCellInfos().addListener(signalTracker::updateFromCellInfo);
            // Exactly one cell tracker is built, chosen by API level.
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R) {
                new RegisteredCellTracker();
            } else {
                new CellIdentityTracker();
            }
            // the messages to the landing zone
            reportDispatcher = new ReportDispatcher(this);
            powerStateDispatcher = new PowerSaveReceiver(context);
            // the database, the battery trace fed by battery broadcasts and screen changes, and
            // the connection-setup test, tried on each service intent and each network type change
            database = new Database(context, config.getDbName());
            batteryTrace = new BatteryTrace();
            addMonitorListener(batteryTrace);
            // Screen events reach the battery trace through the device state source inside
            // RoObserver.
            roObserver.addListener(new DisplayStateListener() {
                @Override
                public void onDisplayOn(DeviceState.DisplayState state) {
                    batteryTrace.onScreenOn();
                }

                @Override
                public void onDisplayOff(DeviceState.DisplayState state) {
                    batteryTrace.onScreenOff();
                }
            });
            // A source with no listeners of its own: start registers for battery-changed
            // broadcasts, and each broadcast goes straight to the battery trace.
            final BroadcastEventSource<Void> batteryIntents = new BroadcastEventSource<Void>(context) {
                @Override
                public void onIntentReceived(Context context, Intent intent) {
                    batteryTrace.handleBatteryIntent(intent);
                }

                @Override
                public void start() {
                    registerReceiver(new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                }

                @Override
                public void stop() {
                    unregisterReceiver();
                }
            };
            roObserver.addListener(outOfServiceStates);
            final ConnectionTester connectionTester = new ConnectionTester(this);
            // Each service intent triggers the test with the current elapsed realtime and the
            // label "service"; network type changes use the type's name as the label.
            roObserver.addListener((IntentListener) intent -> connectionTester.onTrigger(Clock.elapsedRealtime(), "service"));
            final NetworkTypeMonitor networkTypes = new NetworkTypeMonitor();
            networkTypes.addListener(type -> connectionTester.onTrigger(Clock.elapsedRealtime(), type.name()));
            // Started in this order after roObserver and stopped in the same order by stop.
            // BatteryMonitor gets a supplier, so the remote state is read whenever it asks rather
            // than fixed here.
            sources = new EventSource<?>[]{powerStateDispatcher, networkTypes, new ForegroundMonitor(),
                    new WifiStateReceiver(context), new BatteryMonitor(context, () -> remoteState.isActive()
                            ? ConfigValues.State.ACTIVE : ConfigValues.State.INACTIVE), batteryIntents};
            // call recording; IMS monitoring from API 30, its callbacks extend API 30 classes
            imsMonitor = DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R ? new ImsMonitor() : null;
            new CallEvents(this, imsMonitor);
            // the automatic test sequence
            autoTestSequence = new AutoTestSequence(this);
        }
        // Runs on every start, including restarts that skip the build above.
        roObserver.start();
        for (EventSource<?> source : sources) {
            source.start();
        }
        if (imsMonitor != null) {
            imsMonitor.start();
        }
        autoTestSequence.start();
    }

    /**
     * Starts, binds and schedules the services while the core runs; a refused core starts none.
     */
    public void startServices() {
        if (!running) {
            return;
        }
        NetPerformService.start(context);
        NetPerformService.bind(context);
        // JobScheduler exists from API 21; below that the service is started and bound, but no
        // periodic restart is scheduled.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener is registered before scheduling, so the first job run already reaches
            // it.
            NetPerformJobService.registerListener(jobListener);
            final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NetPerformJobService.class))
                    .setPeriodic(JOB_PERIOD_MS)
                    .build());
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first, so isEnabled returns false and startServices does nothing while the
        // teardown below runs.
        running = false;
        remoteState.setRunning(false);
        // The parts exist only after startParts has run; they are stopped but kept, so the next
        // startCore restarts the same objects.
        if (roObserver != null) {
            roObserver.stop();
            for (EventSource<?> source : sources) {
                source.stop();
            }
            if (imsMonitor != null) {
                imsMonitor.stop();
            }
            autoTestSequence.stop();
        }
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            NetPerformJobService.unregisterListener(jobListener);
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        }
        try {
            context.unbindService(NetPerformService.serviceConnection);
        } catch (IllegalArgumentException e) {
            // the service was not bound
        }
        // stopService returns false when the service is not running, so no check comes before it.
        context.stopService(new Intent(context, NetPerformService.class));
        for (NetPerformStateListener listener : stateListeners) {
            listener.onStopped();
        }
    }

    /**
     * Errors go to the same copy-on-write list as onStarted and onStopped, synchronously on the
     * calling thread.
     */
    private void notifyError(NetPerformStateListener.Error error) {
        for (NetPerformStateListener listener : stateListeners) {
            listener.onError(error);
        }
    }

    /**
     * Duplicates are ignored, so each listener hears each state change once; monitor listeners are
     * not deduplicated.
     */
    public void addStateListener(NetPerformStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(NetPerformStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addMonitorListener(MonitorListener listener) {
        monitorListeners.add(listener);
    }

    /**
     * Returns the live list, so callers can add or remove listeners through it.
     */
    public List<MonitorListener> getMonitorListeners() {
        return monitorListeners;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public RoObserver getRoObserver() {
        return roObserver;
    }

    /**
     * This method and getDeviceState go through roObserver, so they need startParts to have run;
     * before that roObserver is null.
     */
    public EventSource<PhoneEventListener> getPhoneEvents() {
        return roObserver.getPhoneEvents();
    }

    public PowerSaveReceiver getPowerStateDispatcher() {
        return powerStateDispatcher;
    }

    public DeviceState getDeviceState() {
        return roObserver.getDeviceState();
    }

    public RadioState getRadioState() {
        return radioState;
    }

    public static BatteryState getBatteryState() {
        return instance.batteryState;
    }

    public SimServiceStates getSimServiceStates() {
        return simServiceStates;
    }

    public TelephonyDisplayInfoMap getDisplayInfoMap() {
        return displayInfoMap;
    }

    public SignalTracker getSignalTracker() {
        return signalTracker;
    }

    public static String getPackageName() {
        return instance.context.getPackageName();
    }

    public ServiceTrace getServiceTrace() {
        return serviceTrace;
    }

    /**
     * The device's status now, as the automatic data test sends it.
     */
    public static DeviceStatus getDeviceStatus() {
        return new DeviceStatus();
    }

    public ReportDispatcher getReportDispatcher() {
        return reportDispatcher;
    }

    public RecordStore getRecordStore() {
        return recordStore;
    }

    // the battery trace, the database and what the connection-setup test reads
    public BatteryInfo getBatteryInfo() {
        // Needs batteryTrace, which startParts builds.
        return batteryTrace.getCurrentBatteryInfo();
    }

    /**
     * Null until the core has started.
     */
    public static Database getDatabase() {
        return instance != null ? instance.database : null;
    }

    public static ReportMode getReportMode() {
        return instance.reportMode;
    }

    public void setReportMode(int mode) {
        // Writes the mode of the shared ReportMode object in place, so holders of getReportMode
        // see the change.
        reportMode.mode = mode;
    }

    public DataPlan getDataPlan() {
        return dataPlan;
    }

    public OutOfServiceStates getOutOfServiceStates() {
        return outOfServiceStates;
    }

    /**
     * The last position any provider found; null without one or without the location permission.
     */
    public static Location getLastLocation() {
        try {
            // The passive provider returns the last fix any provider produced without requesting a
            // new one.
            return ((LocationManager) instance.context.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Keeps an entry of the named report section until it is sent.
     */
    public void postMessage(String name, String entry) {
        // Example: posting a and then b to section x, then c to y, leaves x:[a, b] and y:[c], with
        // x iterated first.
        synchronized (entries) {
            List<String> list = entries.get(name);
            if (list == null) {
                list = new ArrayList<>();
                entries.put(name, list);
            }
            list.add(entry);
        }
    }

    /**
     * Drops the entries that were sent: the given count of each section's oldest ones.
     */
    public void removeEntries(Map<String, Integer> sent) {
        synchronized (entries) {
            for (Map.Entry<String, Integer> section : sent.entrySet()) {
                final List<String> list = entries.get(section.getKey());
                if (list != null) {
                    // Only the oldest entries are removed, so entries posted after a send began
                    // stay. A list [a, b, c, d] with count 2 keeps [c, d]; count 7 empties it but
                    // keeps the section; unknown sections are skipped.
                    list.subList(0, Math.min(section.getValue(), list.size())).clear();
                }
            }
        }
    }

    public List<String> getEntries(String name) {
        synchronized (entries) {
            final List<String> list = entries.get(name);
            // The copy is taken under the lock, so the caller can read it while other threads post
            // or remove; an unknown section yields a new empty list.
            return list != null ? new ArrayList<>(list) : new ArrayList<>();
        }
    }
}
