package com.tm.speedtest;

import com.tm.storage.BaseConfig;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Speed test settings, from the config's "core.st.config" block.
 */
public class BaseTestConfig extends BaseConfig {

    public void loadFromJson(JSONObject json) {
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            setValue(key, json.opt(key));
        }
    }
}
