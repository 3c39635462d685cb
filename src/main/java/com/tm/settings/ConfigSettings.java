/*
 * Holds the JSON object last passed to load and answers permission questions from it; before any
 * load, every answer takes its default.
 */
package com.tm.settings;

import org.json.JSONObject;

/**
 * The "core.permissions" block of the config: what the SDK is allowed to do.
 */
public class ConfigSettings {

    private JSONObject settings = new JSONObject();

    public void load(JSONObject json) {
        // Kept by reference, replacing the whole earlier object rather than merging with it.
        settings = json;
    }

    /**
     * API logging, on unless "logging" is 0.
     */
    public boolean isLoggingEnabled() {
        // A missing or non-numeric value falls back to 1, so logging stays on.
        return settings.optInt("logging", 1) != 0;
    }
}
