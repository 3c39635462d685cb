/*
 * Speed test settings kept in the key-value map of BaseConfig, filled from a JSON object by
 * loadFromJson and written back by toJson. JSON arrays become String arrays on the way in and
 * JSONArrays on the way out, so the getStringArray readers can use them. Each getter reads one
 * "core.st" key with its own default: tests off, networks allowed, URLs empty, minimums -1. The
 * blocked-class and blocked-type lists are rebuilt from the stored strings on every call.
 */
package com.tm.speedtest;

import com.tm.network.NetworkType.NetworkClass;
import com.tm.speedtest.trigger.TestTrigger;
import com.tm.storage.BaseConfig;
import com.tm.storage.ByteEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Speed test settings, from the config's "core.st.config" block: the server, the types to run,
 * the website and video, and the networks a test may run on.
 */
public class BaseTestConfig extends BaseConfig {

    /**
     * Always USER_INITIATED here; SpeedTestRunner passes it on to its SpeedTestRecord.
     */
    public TestTrigger getType() {
        return TestTrigger.USER_INITIATED;
    }

    /**
     * JSON arrays are kept as string arrays.
     */
    public void loadFromJson(JSONObject json) {
        // Keys are copied as they are, so the getters find values only when the JSON uses full
        // names such as "core.st.dl".
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // ByteEncoder.getStringArray converts arrays, with null as its default. All other
            // values, nested objects and JSONObject.NULL included, are stored exactly as opt
            // returns them.
            setValue(key, json.opt(key) instanceof JSONArray ? ByteEncoder.getStringArray(json, key, null) : json.opt(key));
        }
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                // String arrays go back as JSONArrays, the reverse of loadFromJson, and all other
                // values are put unchanged.
                json.put(entry.getKey(), entry.getValue() instanceof String[]
                        ? new JSONArray(Arrays.asList((String[]) entry.getValue())) : entry.getValue());
            } catch (JSONException e) {
                // only plain values are stored
            }
        }
        return json;
    }

    /**
     * The base URL of the speed test server.
     */
    public String getServerUrl() {
        return getString("core.st.server", "");
    }

    public boolean isDownloadEnabled() {
        return getBoolean("core.st.dl", false);
    }

    public boolean isUploadEnabled() {
        return getBoolean("core.st.ul", false);
    }

    public boolean isPingEnabled() {
        return getBoolean("core.st.ping", false);
    }

    public boolean isPingHttpEnabled() {
        return getBoolean("core.st.ping.http", false);
    }

    public boolean isWebsiteEnabled() {
        return getBoolean("core.st.web", false);
    }

    public boolean isVideoEnabled() {
        return getBoolean("core.st.video", false);
    }

    public String getWebsiteUrl() {
        return getString("core.st.web.url", "");
    }

    public boolean isJavaScriptEnabled() {
        return getBoolean("core.st.web.js", false);
    }

    public String getVideoUrl() {
        return getString("core.st.video.url", "");
    }

    public int getUploadMin() {
        return getInt("core.st.ul.min", -1);
    }

    public int getPingMin() {
        return getInt("core.st.ping.min", -1);
    }

    public int getWebMin() {
        return getInt("core.st.web.min", -1);
    }

    public int getVideoMin() {
        return getInt("core.st.video.min", -1);
    }

    public boolean isWifiAllowed() {
        // The network permissions default to true, unlike the test switches, so a config without
        // them allows every network.
        return getBoolean("core.st.wifi", true);
    }

    public boolean isMobileAllowed() {
        return getBoolean("core.st.mobile", true);
    }

    public boolean isRoamingAllowed() {
        return getBoolean("core.st.roaming", true);
    }

    /**
     * The network classes a test may not run on, by name (e.g. "CLASS_2G").
     */
    public List<NetworkClass> getBlockedNetworkClasses() {
        final List<NetworkClass> classes = new ArrayList<>();
        // An empty default gives an empty list when the key is missing. valueOf needs exact enum
        // names and throws IllegalArgumentException for any other name.
        for (String name : getStringArray("core.st.block.class", new String[0])) {
            classes.add(NetworkClass.valueOf(name));
        }
        return classes;
    }

    /**
     * The network type codes a test may not run on.
     */
    public List<Integer> getBlockedNetworkTypes() {
        final List<Integer> types = new ArrayList<>();
        for (String code : getStringArray("core.st.block.type", new String[0])) {
            // Integer.valueOf throws NumberFormatException for a code that isn't a decimal
            // integer.
            types.add(Integer.valueOf(code));
        }
        return types;
    }
}
