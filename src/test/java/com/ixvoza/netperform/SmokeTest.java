package com.ixvoza.netperform;

import static org.junit.Assert.*;

import android.app.Application;
import com.tm.monitoring.Monitor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void initializes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new NetPerformContext(app, "Config.json").init();
        assertEquals(4242, Monitor.getConfig().getId());
        System.out.println(Monitor.getInstance().getEntries("TMS"));
    }
}
