/*
 * Exposes three persisted auto-test settings as properties, each backed by a PreferenceDelegate
 * with a fixed preference key and default value.
 */
package com.tm.o.prefs

/**
 * AutoTest configuration details.
 */
object AutoTestConfig {
    private val autoTestConfigDelegate = PreferenceDelegate("KEY_AUTOTEST_CFG", "")
    private val autoTestSequenceActiveDelegate = PreferenceDelegate("KEY_AUTOTEST_SEQUENCE_ACTIVE", false)
    private val autoTestOptInDelegate = PreferenceDelegate("KEY_AUTOTEST_OPT_IN", false)

    var autoTestConfig by autoTestConfigDelegate
    var isAutoTestSequenceActive by autoTestSequenceActiveDelegate
    /**
     * Java callers see this getter as hasAutoTestOptIn, and the property cannot be set here.
     */
    @get:JvmName("hasAutoTestOptIn")
    val autoTestOptIn by autoTestOptInDelegate
}
