/*
 * Maps package names to production and pre-production config entries; build returns a new, empty
 * map that keeps insertion order, on every call.
 */
package com.tm.config;

import java.util.LinkedHashMap;

/**
 * The built-in configs per package. This build ships none, so initialization by environment is
 * refused.
 */
public class DefaultConfigs {

    public interface ConfigEntry {
        String getProduction();

        String getPreProduction();
    }

    public LinkedHashMap<String, ConfigEntry> build() {
        return new LinkedHashMap<>();
    }
}
