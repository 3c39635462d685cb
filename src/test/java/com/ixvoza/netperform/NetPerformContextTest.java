/*
 * Exercises NetPerformContext under Robolectric: construction from a config asset or an
 * environment, what init checks and starts, usage-access answers per API level, and the consent,
 * personalisation and remote-state queries. The listener writes every callback into calls as a
 * word, so each test compares the whole ordered sequence as one list string. Much of what is
 * asserted lives in static state such as Monitor and AppSettings, so each test builds its context
 * first and later steps read what earlier ones changed.
 */
package com.ixvoza.netperform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.ixvoza.netperform.NetPerformContext.Permissions.UsageAccessState;
import com.tm.monitoring.Monitor;
import com.tm.o.prefs.AppSettings;
import com.tm.permissions.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetPerformContextTest {

    Application app;
    final List<String> calls = new ArrayList<>();
    final NetPerformStateListener listener = new NetPerformStateListener() {
        public void onPersonalizedStarted() { calls.add("personalizedStarted"); }
        public void onPersonalizedStopped() { calls.add("personalizedStopped"); }
        public void onStarted() { calls.add("started"); }
        public void onStopped() { calls.add("stopped"); }
        // Errors are recorded by enum name, such as MISSING_PERMISSIONS, so they sit in the same
        // list as the lifecycle words.
        public void onError(Error error) { calls.add(error.name()); }
        public void onPersonalizationUpdated() { calls.add("personalizationUpdated"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsTheCoreFromTheConfigAsset() throws Exception {
        NetPerformContext ctx = new NetPerformContext(app, "Config.json");
        assertEquals(4242, Monitor.getConfig().getId());
        assertEquals("7.0.4", com.ixvoza.netperform.data.NetPerformComponent.getVersion());
        NetPerformContext.start(listener);
        ctx.init();
        // No permissions are granted here, so init is expected to report MISSING_PERMISSIONS and
        // still start, in that order, after start registered the listener.
        assertEquals("[MISSING_PERMISSIONS, started]", calls.toString());
        // Init must leave a first TMS entry beginning with code 17 and must have started a
        // service.
        assertTrue(Monitor.getInstance().getEntries("TMS").get(0).startsWith("e{t{17}"));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Trace: a second start adds started, stop adds stopped, then once Monitor has stopped the
        // last stop adds nothing, leaving four entries.
        NetPerformContext.start(listener);
        NetPerformContext.stop(listener);
        Monitor.getInstance().stop();
        NetPerformContext.stop(listener);
        assertEquals("[MISSING_PERMISSIONS, started, started, stopped]", calls.toString());
    }

    @Test
    public void refusesBadArgumentsAndEnvironments() throws Exception {
        // Each row nulls one argument, the context or the asset name, and both must be refused
        // with IllegalArgumentException.
        for (Object[] args : new Object[][]{{null, "Config.json"}, {app, null}}) {
            try {
                new NetPerformContext((Context) args[0], (String) args[1]);
                fail();
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        try {
            // PRODUCTION must fail with a message naming that environment.
            new NetPerformContext(app, NetPerformContext.NetPerformEnvironment.PRODUCTION);
            fail();
        } catch (NetPerformException expected) {
            assertTrue(expected.getMessage().contains("PRODUCTION environment"));
        }
        try {
            new NetPerformContext(app, NetPerformContext.NetPerformEnvironment.PRE_PRODUCTION);
            fail();
        } catch (Exception expected) {
            // no built-in config applies to this package
        }
    }

    @Test
    public void initNeedsTheServicesDeclared() throws Exception {
        NetPerformContext ctx = new NetPerformContext(app, "Config.json");
        // Clearing the package's declared services makes init throw, and the failed init must
        // leave the remote state inactive.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services = null;
        try {
            ctx.init();
            fail();
        } catch (NetPerformException expected) {
            assertTrue(expected.getMessage().startsWith("Missing service declaration"));
        }
        assertFalse(Monitor.getRemoteState().isActive());
    }

    /**
     * Sets the usage-stats app-op mode for this app's uid and package on the shadow AppOpsManager.
     */
    void setUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void reportsUsageAccessPerApiLevel() throws Exception {
        new NetPerformContext(app, "Config.json");
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // SDK_INT is a static field, so the real level is saved and put back in finally even when
        // an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At LOLLIPOP the state is GRANTED although the op is ignored; at M the permission
            // counts as required until AppSettings turns that off.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
            assertEquals(UsageAccessState.GRANTED, NetPerformContext.Permissions.getUsageAccessState());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            assertTrue(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
            AppSettings.setUsageAccessRequired(false);
            assertFalse(NetPerformContext.Permissions.isUsageAccessPermissionRequired());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Back at the real level: ignored gives PERMISSION_NOT_GRANTED, allowed gives GRANTED, and
        // ignored with the requested permissions cut to INTERNET gives
        // MISSING_MANIFEST_DECLARATION.
        assertEquals(UsageAccessState.PERMISSION_NOT_GRANTED, NetPerformContext.Permissions.getUsageAccessState());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(UsageAccessState.GRANTED, NetPerformContext.Permissions.getUsageAccessState());
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET};
        assertEquals(UsageAccessState.MISSING_MANIFEST_DECLARATION, NetPerformContext.Permissions.getUsageAccessState());
    }

    @Test
    public void answersConsentPersonalisationAndRemoteState() throws Exception {
        NetPerformContext ctx = new NetPerformContext(app, "Config.json");
        // Opt-in starts off; setOptInOut(1) turns it on, which reads as personalised until the
        // anonymous modes include loc.
        assertFalse(NetPerformContext.isOptedIn());
        AppSettings.setOptInOut(1);
        assertTrue(NetPerformContext.isOptedIn());
        assertTrue(NetPerformContext.isPersonalized());
        AppSettings.setAnonModes("loc");
        assertFalse(NetPerformContext.isPersonalized());
        // With every required permission granted and the heartbeat state on, the context counts as
        // disabled remotely.
        shadowOf(app).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        AppSettings.setHeartBeatState(true);
        assertTrue(NetPerformContext.isDisabledRemotely());
        Monitor.getInstance().addStateListener(listener);
        ctx.init();
        // Init then reports only DEACTIVATED_REMOTELY to the listener added on Monitor and starts
        // neither a service nor a job.
        assertEquals("[DEACTIVATED_REMOTELY]", calls.toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        // Turning the heartbeat state off lets a direct startCore report started.
        AppSettings.setHeartBeatState(false);
        Monitor.getInstance().startCore();
        assertEquals("[DEACTIVATED_REMOTELY, started]", calls.toString());
    }
}
