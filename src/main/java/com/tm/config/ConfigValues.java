/*
 * Holds the ACTIVE and INACTIVE states that Config implementations report.
 */
package com.tm.config;

public class ConfigValues {

    public enum State {
        ACTIVE,
        INACTIVE
    }
}
