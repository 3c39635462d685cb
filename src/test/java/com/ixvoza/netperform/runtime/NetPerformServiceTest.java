/*
 * Tests the runtime side under Robolectric: the NetPerformService lifecycle as traced in Monitor's
 * TMS entries, the scheduled job that NetPerformJobService turns into a service start, and a
 * NetPerformEvent parcel round trip. The lifecycle tests init a context from Config.json first and
 * compare entries by their code sequence, read through codes.
 */
package com.ixvoza.netperform.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Parcel;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.tm.monitoring.Monitor;
import com.tm.ui.notification.NotificationAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetPerformServiceTest {

    /**
     * Takes the text between the first t{ and the first closing brace of each entry and joins the
     * pieces with spaces; an entry e{t{17}y{1}} gives 17.
     */
    static String codes(List<String> entries) {
        StringBuilder codes = new StringBuilder();
        for (String entry : entries) {
            codes.append(entry, entry.indexOf("t{") + 2, entry.indexOf('}')).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    public void tracesTheServiceLifecycle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new NetPerformContext(app, "Config.json").init();
        // A signal level is added before the service runs so the test can check that destroy
        // empties the history.
        Monitor.getInstance().getSignalTracker().sscHistory.addLevel(-80);
        org.robolectric.android.controller.ServiceController<NetPerformService> service =
                Robolectric.buildService(NetPerformService.class, new Intent("x")).create().startCommand(0, 1);
        // Level 15 is passed so its entry can be found: the fourth entry, after init's and two
        // lifecycle ones, must end with xtr{15}}.
        service.get().onTrimMemory(15);
        service.destroy();
        assertEquals("17 10 11 13 15", codes(Monitor.getInstance().getEntries("TMS")));
        assertTrue(Monitor.getInstance().getEntries("TMS").get(3).endsWith("xtr{15}}"));
        // After destroy the signal history must be empty, the remote state inactive and no job
        // left pending.
        assertTrue(Monitor.getInstance().getSignalTracker().sscHistory.levels.isEmpty());
        assertFalse(Monitor.getRemoteState().isActive());
        assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals(app.getPackageName(), NetPerformService.getApplicationFromService().getPackageName());
    }

    @Test
    public void relaysTheScheduledJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new NetPerformContext(app, "Config.json").init();
        assertEquals(Monitor.JOB_ID, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // Init must have scheduled a job with Monitor.JOB_ID; started services are cleared so only
        // the job's own start is seen.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(null);
        // Polls up to 100 times at 20 ms, about two seconds, for the service the job starts.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("17 18", codes(Monitor.getInstance().getEntries("TMS")));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void carriesAnEventThroughAParcel() {
        NetPerformEvent event = new NetPerformEvent();
        event.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        event.setNotificationTitle("t");
        event.setNotificationToneEnabled(true);
        event.setNotificationActionDescription(new NotificationAction());
        event.setTaskId("7");
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to 0 after writing, since reading starts at the current position,
        // which writing left at the end.
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NetPerformEvent copy = NetPerformEvent.CREATOR.createFromParcel(parcel);
        assertEquals(NetPerformEvent.Type.QUESTIONNAIRE, copy.getType());
        assertEquals("t", copy.notificationTitle);
        assertTrue(copy.notificationToneEnabled);
        assertNotNull(copy.notificationActionDescription);
        assertEquals("7", copy.taskId);
        // The unset content must come back null.
        assertNull(copy.eventContent);
    }
}
