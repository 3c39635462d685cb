/*
 * Exposes IMS MMTEL settings and callback registration for one subscription through
 * ImsRegistrationApi, backed by a lazily held ImsMmTelManager. A manager is only fetched on
 * Android R or later for a valid subscription id, so instances built through the subscription
 * constructor or copyForSubscription are the ones that can reach it. Every query and callback call
 * goes through withMmTelManager, which also requires canQueryIms and otherwise returns a fixed
 * fallback.
 */
package com.tm.device2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.ims.ImsManager
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import com.tm.device.network.ImsRegistrationApi
import com.tm.monitoring.Monitor
import java.util.concurrent.Executor

@SuppressLint("MissingPermission")
internal class ImsMmTelWrapper(@JvmField val context: Context) : ImsRegistrationApi {

    /**
     * Cached manager; it is null until a load succeeds and stays null when a load is skipped or
     * throws.
     */
    @JvmField
    var mmTelManager: ImsMmTelManager? = null

    constructor(context: Context, subId: Int) : this(context) {
        mmTelManager = loadMmTelManager(subId)
    }

    override fun createForSubscription(context: Context, subId: Int) = copyForSubscription(context, subId)

    /*
     * Exceptions thrown while obtaining the ImsMmTelManager are reported
     * and result in no manager being available.
     */

    fun getMmTelManager(): ImsMmTelManager? {
        if (mmTelManager == null) {
            // INVALID_SUBSCRIPTION_ID fails the validity check in loadMmTelManager, so this call
            // leaves the field unchanged and returns null.
            mmTelManager = loadMmTelManager(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        }

        return mmTelManager
    }

    @SuppressLint("SystemServiceDetected")
    fun loadMmTelManager(subId: Int): ImsMmTelManager? {
        // When either check fails, the field is left untouched and its current value is returned.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R && SubscriptionManager.isValidSubscriptionId(subId)) {
            // A null system service fails the non-null cast to ImsManager and ends in the catch
            // below, like any other thrown exception.
            mmTelManager = try {
                (context.getSystemService("telephony_ims") as ImsManager).getImsMmTelManager(subId)
            } catch (e: Exception) {
                Monitor.logException(e)
                null
            }
        }

        return mmTelManager
    }

    fun copyForSubscription(context: Context, subId: Int) = ImsMmTelWrapper(context, subId)

    /**
     * Returns -1 when no manager can be used; otherwise returns the mode the manager reports.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun getVoWiFiMode(): Int = withMmTelManager(-1) { voWiFiModeSetting }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isVoWiFiEnabled(): Boolean = withMmTelManager(false) { isVoWiFiSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isVtEnabled(): Boolean = withMmTelManager(false) { isVtSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isAdvancedCallingEnabled(): Boolean = withMmTelManager(false) { isAdvancedCallingSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isTtyOverVolteEnabled(): Boolean = withMmTelManager(false) { isTtyOverVolteEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isVoWiFiRoamingEnabled(): Boolean = withMmTelManager(false) { isVoWiFiRoamingSettingEnabled }

    /**
     * Callback calls pass null as the fallback and discard the result, so without a usable manager
     * registration does nothing.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun registerRegistrationCallback(executor: Executor, callback: RegistrationManager.RegistrationCallback) {
        withMmTelManager(null) { registerImsRegistrationCallback(executor, callback) }
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback) {
        withMmTelManager(null) { unregisterImsRegistrationCallback(callback) }
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun registerCapabilityCallback(executor: Executor, callback: ImsMmTelManager.CapabilityCallback) {
        withMmTelManager(null) { registerMmTelCapabilityCallback(executor, callback) }
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback) {
        withMmTelManager(null) { unregisterMmTelCapabilityCallback(callback) }
    }

    @TargetApi(Build.VERSION_CODES.R)
    fun <T> withMmTelManager(default: T, function: ImsMmTelManager.() -> T): T {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R && DeviceInfo.getInstance().canQueryIms()) {
            // The return inside run leaves withMmTelManager directly with the function's result; a
            // null manager falls through to the default.
            getMmTelManager()?.run { return function() }
        }

        return default
    }
}
