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
     * Every member is annotated for API 30, the level at which ImsMmTelManager's capability and
     * registration queries used here are available.
     */
    @TargetApi(30)
    fun isVoiceOverLteAvailable(): Boolean

    @TargetApi(30)
    fun isVoiceOverWifiAvailable(): Boolean

    @TargetApi(30)
    fun isSmsAvailable(): Boolean

    @TargetApi(30)
    fun isVideoCallAvailable(): Boolean

    @TargetApi(30)
    fun isUtAvailable(): Boolean

    @TargetApi(30)
    fun getRegistrationTech(): Int

    @TargetApi(30)
    fun addCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)

    /**
     * Overload that takes the Executor on which the callback is invoked.
     */
    @TargetApi(30)
    fun addCapabilityCallback(
        ex: Executor,
        callback: ImsMmTelManager.CapabilityCallback
    )

    @TargetApi(30)
    fun addRegistrationCallback(callback: RegistrationManager.RegistrationCallback)

    @TargetApi(30)
    fun addRegistrationCallback(
        ex: Executor,
        callback: RegistrationManager.RegistrationCallback
    )

    /**
     * Returns an ImsRegistrationApi bound to the given subscription id.
     */
    @TargetApi(30)
    fun forSubscription(context: Context, subId: Int): ImsRegistrationApi
}
