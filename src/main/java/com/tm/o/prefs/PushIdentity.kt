/*
 * Holds push identity values as Base64-encoded preferences. clearIdentity blanks the channel id
 * and named user but leaves the instance id, which is read-only here.
 */
package com.tm.o.prefs

/**
 * Push identity specific preferences accessor.
 */
object PushIdentity {
    private val channelIdDelegate = EncodedStringPreference("KEY_UA_CHANNEL_ID", "")
    private val namedUserDelegate = EncodedStringPreference("KEY_UA_NAMED_USER", "")
    private val instanceIdDelegate = EncodedStringPreference("KEY_FCM_INSTANCE_ID", "")

    @JvmStatic
    var channelId by channelIdDelegate
    @JvmStatic
    var namedUser by namedUserDelegate
    @JvmStatic
    val instanceId by instanceIdDelegate

    /**
     * Clears the push identity.
     */
    fun clearIdentity() {
        channelId = ""
        namedUser = ""
    }
}
