package com.tm.storage.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of attributes. Created as map intentionally
 */
public class Attributes {

    /**
     * LinkedHashMap keeps attributes in insertion order.
     */
    public Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Puts the {@code name} attribute into the map
     *
     * @param name  The name of the attribute
     * @param value The value of the attribute
     */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Get the value of the attribute with the {@code name}
     *
     * @param name The name of the attribute
     * @return The value of the attribute
     */
    public Object get(String name) {
        // A null name returns null without a map lookup.
        if (name != null) {
            return values.get(name);
        }

        return null;
    }

}
