package com.tm.device.network

import android.annotation.TargetApi
import android.content.Context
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
    @TargetApi(30)
    fun getVoWiFiMode(): Int

    @TargetApi(30)
    fun isVoWiFiEnabled(): Boolean

    @TargetApi(30)
    fun isVtEnabled(): Boolean

    @TargetApi(30)
    fun isAdvancedCallingEnabled(): Boolean

    @TargetApi(30)
    fun isTtyOverVolteEnabled(): Boolean

    @TargetApi(30)
    fun isVoWiFiRoamingEnabled(): Boolean

    /**
     * The callback is invoked on the given Executor.
     */
    @TargetApi(30)
    fun registerCapabilityCallback(
        executor: Executor,
        callback: ImsMmTelManager.CapabilityCallback
    )

    @TargetApi(30)
    fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)

    @TargetApi(30)
    fun registerRegistrationCallback(
        executor: Executor,
        callback: RegistrationManager.RegistrationCallback
    )

    @TargetApi(30)
    fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback)

    /**
     * Returns an ImsRegistrationApi bound to the given subscription id.
     */
    @TargetApi(30)
    fun createForSubscription(context: Context, subId: Int): ImsRegistrationApi
}
