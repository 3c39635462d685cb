/*
 * Only one grouping exists. getName returns the report text "cellNetworkType", which differs from
 * the constant's enum name().
 */
package com.tm.storage.cache;

/**
 * What the keys of a {@link KeyedCache} group by; the name is written as the grouping's type.
 */
public enum KeySpec {
    CELL_NETWORK_TYPE("cellNetworkType");

    public final String name;

    KeySpec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
