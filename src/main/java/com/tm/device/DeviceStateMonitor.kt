/*
 * Tracks whether the display is on by keeping the last reported state in memory and also
 * persisting its value through AppSettings. isOn prefers the in-memory state and asks the power
 * manager only when none has been set, while isStateOn reads the persisted value instead.
 */
package com.tm.device

import android.annotation.TargetApi
import android.os.Build
import com.tm.o.prefs.AppSettings
import com.tm.device2.DeviceInfo
import com.tm.device.network.PowerManagerWrapper
import com.tm.events.DeviceState.DisplayState
import com.tm.monitoring.Monitor

object DeviceStateMonitor {

    private var currentState: DisplayState? = null

    fun setState(newState: DisplayState) {
        currentState = newState
        AppSettings.setDisplayState(newState.value)
    }

    fun isStateOn(): Boolean = AppSettings.getDisplayState() == DisplayState.STATE_ON.value

    fun isOn(): Boolean {
        return currentState?.let {
            it == DisplayState.STATE_ON
        } ?: checkStateFromManager()
    }

    fun checkStateFromManager(): Boolean {
        return try {
            val pm = DeviceInfo.getPowerManager()
            // From this SDK level on, isInteractive is used; older versions fall back to
            // isScreenOn.
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH)
                isStateOnFromManager(pm)
            else
                pm.isScreenOn
        } catch (e: Exception) {
            Monitor.logException(e)
            // Any failure while reading the power manager counts as screen off.
            false
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private fun isStateOnFromManager(pm: PowerManagerWrapper) = pm.isInteractive

    /**
     * Formats the default display as width#height, e.g. "1080#1920", or returns an empty string
     * when no display comes back.
     */
    @JvmStatic
    fun getScreenResolution(): String = DeviceInfo.getWindowManager().getDefaultDisplay()?.run {
        "$width#$height"
    }.orEmpty()
}
