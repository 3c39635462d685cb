/*
 * Declares what each report section supplies to the monitor: its name, its version and an optional
 * factory for its text builders.
 */
package com.tm.monitoring;

/**
 * A section of the SDK's reports: the entries posted under its name are sent with its version.
 */
public interface MonitorListener {

    String getName();

    String getVersion();

    BuilderFactory getBuilderFactory();

    interface BuilderFactory {
        StringBuilder createBuilder();
    }
}
