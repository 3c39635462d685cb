/*
 * Tests ConfigLoader in two steps: parseJson unpacks a Base64 container into JSON, and parseConfig
 * checks the header and maps the known keys onto a NetPerformConfig. The cases cover typed values,
 * refusal of headers that do not fit, and the skipping of unknown or wrongly typed keys with a log
 * line.
 */
package com.tm.config;

import static org.junit.Assert.*;

import android.util.Base64;

import com.ixvoza.netperform.NetPerformException;
import com.tm.storage.Diagnostics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /** A config container: Base64 of a 4-byte header (4: stored as it is) and the JSON. */
    static byte[] pack(String json) {
        byte[] text = json.getBytes();
        // The buffer holds the int 4 as the header, then the JSON bytes; a two-character JSON
        // gives six bytes. NO_WRAP keeps the Base64 output on one line.
        return Base64.encode(ByteBuffer.allocate(4 + text.length).putInt(4).put(text).array(), Base64.NO_WRAP);
    }

    /**
     * The padded, capitalised os value " Android " is accepted in the tests below, so the os check
     * tolerates spaces and case.
     */
    static final String HEADER = "\"header.version\":3,\"header.os\":\" Android \",\"core.config.sdk.compat\":\"7.0\"";

    @Test
    public void unpacksAndTypesTheKeys() throws Exception {
        // The keys cover several JSON types: an int, a numeric flag, a double, an array of strings
        // and a nested object.
        JSONObject json = ConfigLoader.parseJson(pack("{" + HEADER + ",\"core.config.id\":77,\"core.flag.optin.auto\":2,"
                + "\"core.locations.crit.dist\":2.5,\"core.wifi.ssid.filter\":[\"a\",\"b\"],\"core.permissions\":{\"logging\":0}}"));
        NetPerformConfig config = ConfigLoader.parseConfig(json);
        assertEquals(77, config.getId());
        // The numeric flag 2 reads as true. The skip test below shows that a boolean true for the
        // same key is refused.
        assertTrue(config.isOptinAuto());
        assertEquals(2.5, config.getCritDist(), 0);
        assertArrayEquals(new String[]{"a", "b"}, config.getWifiSsidFilter());
        assertFalse(config.getSettings().isLoggingEnabled());
        // No key in the JSON sets the local prefs name, so "ro_core_prefs" is the value
        // parseConfig gives when it is absent.
        assertEquals("ro_core_prefs", config.getLocalPrefsName());
    }

    @Test
    public void refusesWrongOsVersionAndCompat() throws Exception {
        // Each header breaks one rule: os ios, version 2, compat 7.1, or no compat key at all.
        String[] bad = {
                "{\"header.version\":3,\"header.os\":\"ios\",\"core.config.sdk.compat\":\"7.0\"}",
                "{\"header.version\":2,\"header.os\":\"android\",\"core.config.sdk.compat\":\"7.0\"}",
                "{\"header.version\":3,\"header.os\":\"android\",\"core.config.sdk.compat\":\"7.1\"}",
                "{\"header.version\":3,\"header.os\":\"android\"}"};
        for (String json : bad) {
            try {
                ConfigLoader.parseConfig(new JSONObject(json));
                fail(json);
            } catch (NetPerformException expected) {
                // refused
            }
        }
    }

    @Test
    public void skipsUnknownAndWronglyTypedKeys() throws Exception {
        // Clearing the log first means only lines from this parse are searched.
        ShadowLog.clear();
        NetPerformConfig config = ConfigLoader.parseConfig(new JSONObject(
                "{" + HEADER + ",\"core.unknown\":1,\"core.flag.optin.auto\":true,\"core.config.id\":5}"));
        // The boolean is the wrong type for this key, so it is skipped and the flag stays false.
        // The id 5 is still read, so one bad key does not stop the rest.
        assertFalse(config.isOptinAuto());
        assertEquals(5, config.getId());
        // Diagnostics are buffered, so they only reach ShadowLog after the flush.
        Diagnostics.flush();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("Found unknown key: core.unknown.");
        }
        assertTrue(logged);
    }
}
