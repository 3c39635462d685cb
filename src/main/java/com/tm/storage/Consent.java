/*
 * Decides whether collection is allowed; a stored false wins even when the config opts in
 * automatically.
 */
package com.tm.storage;

import com.tm.monitoring.Monitor;
import com.tm.o.prefs.AppSettings;

public class Consent {

    /**
     * The user's stored choice; without one, the config's automatic opt-in.
     */
    public static boolean isOptedIn() {
        final Boolean optIn = AppSettings.getOptInOut();
        return optIn != null ? optIn : Monitor.getConfig().isOptinAuto();
    }
}
