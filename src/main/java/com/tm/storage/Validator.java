/*
 * Throws IllegalArgumentException naming the argument, e.g. "config must not be null", when the
 * value is null.
 */
package com.tm.storage;

public class Validator {

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
