package com.tm.device.network

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import java.util.concurrent.Executor

/**
 * Wrapper around ImsMmTelManager
 * All functionality guarded with TargetApi(30)
 */
interface ImsRegistrationApi {
    /**
     * Every member is annotated for API 30, the level at which ImsMmTelManager's settings and
     * callbacks used here are available.
     */
    @TargetApi(Build.VERSION_CODES.R)
    fun getVoWiFiMode(): Int

    @TargetApi(Build.VERSION_CODES.R)
    fun isVoWiFiEnabled(): Boolean

    @TargetApi(Build.VERSION_CODES.R)
    fun isVtEnabled(): Boolean

    @TargetApi(Build.VERSION_CODES.R)
    fun isAdvancedCallingEnabled(): Boolean

    @TargetApi(Build.VERSION_CODES.R)
    fun isTtyOverVolteEnabled(): Boolean

    @TargetApi(Build.VERSION_CODES.R)
    fun isVoWiFiRoamingEnabled(): Boolean

    /**
     * The callback is invoked on the given Executor.
     */
    @TargetApi(Build.VERSION_CODES.R)
    fun registerCapabilityCallback(
        executor: Executor,
        callback: ImsMmTelManager.CapabilityCallback
    )

    @TargetApi(Build.VERSION_CODES.R)
    fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)

    @TargetApi(Build.VERSION_CODES.R)
    fun registerRegistrationCallback(
        executor: Executor,
        callback: RegistrationManager.RegistrationCallback
    )

    @TargetApi(Build.VERSION_CODES.R)
    fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback)

    /**
     * Returns an ImsRegistrationApi bound to the given subscription id.
     */
    @TargetApi(Build.VERSION_CODES.R)
    fun createForSubscription(context: Context, subId: Int): ImsRegistrationApi
}
