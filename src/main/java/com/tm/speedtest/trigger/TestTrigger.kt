package com.tm.speedtest.trigger

/**
 * Trigger means the option that starts the speed test. It can be:
 * - automatic - test was triggered by the framework.
 * - manual - test was triggered manually.
 * */
internal enum class TestTrigger(val code: Int, val value: String) {

    /**
     * Marker for manual test triggering.
     * */
    USER_INITIATED(0, "manual"),

    /**
     * Marker for automatic test triggering, in case if it was triggered by the framework.
     * */
    AUTOMATIC(1, "automatic");

    companion object {

        /**
         * Returns the trigger with the given config value, or [USER_INITIATED] if none matches.
         */
        @JvmStatic
        operator fun get(configValue: String): TestTrigger {
            // Matches on the string value, not on code, and is case-sensitive; unknown or empty
            // values fall back to USER_INITIATED.
            for (trigger in TestTrigger.values()) {
                if (trigger.value == configValue) {
                    return trigger
                }
            }
            return USER_INITIATED
        }
    }
}
