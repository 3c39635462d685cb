/*
 * Checks two things in AppSettings. First, the config's core.reset.prefs lists are imported at
 * Monitor.initialize, one preference for each index across keys, values and value types. Second,
 * limits data is stored Base64-encoded.
 */
package com.tm.o.prefs;

import static org.junit.Assert.*;

import android.util.Base64;

import com.tm.config.ConfigLoader;
import com.tm.monitoring.Monitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void importsOverridesAndStoresEncodedStrings() throws Exception {
        // Four entries. KEY_LAST_RAT is an int 13 and s is a string; both are imported. big
        // (3000000000 is beyond int range) and x (type q) must both be skipped.
        Monitor.initialize(RuntimeEnvironment.getApplication(), ConfigLoader.parseConfig(new JSONObject(
                "{\"header.version\":3,\"header.os\":\"android\",\"core.config.sdk.compat\":\"7\","
                        + "\"core.reset.prefs.keys\":[\"KEY_LAST_RAT\",\"big\",\"s\",\"x\"],"
                        + "\"core.reset.prefs.values\":[\"13\",\"3000000000\",\"v\",\"1\"],"
                        + "\"core.reset.prefs.valuetypes\":[\"i\",\"i\",\"s\",\"q\"]}")));
        assertEquals(13, AppSettings.getLastRat());
        assertEquals("v", AppSettings.getString("s"));
        assertFalse(AppSettings.getPrefs().contains("big"));
        assertFalse(AppSettings.getPrefs().contains("x"));

        // The stored value under KEY_LIMITS_DATA is the Base64 of the text with no line wrap,
        // while getLimitsData returns it decoded.
        AppSettings.setLimitsData("{limit}");
        assertEquals("{limit}", AppSettings.getLimitsData());
        assertEquals(Base64.encodeToString("{limit}".getBytes(), Base64.NO_WRAP), AppSettings.getString("KEY_LIMITS_DATA"));
    }
}
