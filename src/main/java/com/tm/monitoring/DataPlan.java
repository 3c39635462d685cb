/*
 * Reports a data plan as active whenever stored data limits exist, checked on each call.
 */
package com.tm.monitoring;

import com.tm.o.prefs.AppSettings;

/**
 * The user's data plan: on once its data limits are stored.
 */
public class DataPlan {

    public boolean isEnabled() {
        return !AppSettings.getLimitsData().isEmpty();
    }
}
