package com.tm.speedtest

import com.tm.core.CellInfoProvider
import com.tm.device2.DeviceInfo
import com.tm.speedtest.http.server.SpeedTestServer
import com.ixvoza.netperform.speedtest.SpeedTestListener

internal object SpeedTestSkipChecker {

    /**
     * Check all predefined skip conditions, in case if test should not be started.
     *
     * @param defaultTarget is the server the test would run against.
     * @param stConfiguration is the configuration that tells under which network conditions the test may run.
     *
     * @return [SpeedTestListener.SkipReason] value, that indicates what is the error.
     * */
    @JvmStatic
    fun getSkipReason(
        defaultTarget: SpeedTestServer,
        stConfiguration: BaseTestConfig
    ): SpeedTestListener.SkipReason {
        // Checks run in this order and the first match wins, so a missing server URL is reported
        // even if the network is also blocked.
        return when {
            isServerUnavailable(defaultTarget) -> SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE
            isWifiNotAllowed(stConfiguration) -> SpeedTestListener.SkipReason.CANNOT_RUN_IN_WIFI
            isMobileNotAllowed(stConfiguration) -> SpeedTestListener.SkipReason.CANNOT_RUN_IN_MOBILE
            isRoamingBlocked(stConfiguration) -> SpeedTestListener.SkipReason.IN_ROAMING
            isMobileNetworkClassBlocked(stConfiguration) -> SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_CLASS
            isMobileNetworkTypeBlocked(stConfiguration) -> SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_TYPE
            else -> SpeedTestListener.SkipReason.NONE
        }
    }

    private fun isServerUnavailable(server: SpeedTestServer) = !server.hasUrl()

    /**
     * The Wi-Fi setting is only enforced while Wi-Fi is connected.
     */
    private fun isWifiNotAllowed(config: BaseTestConfig) = if (CellInfoProvider.isWifiConnected()) {
        !config.isWifiAllowed()
    } else {
        false
    }

    private fun isMobileNotAllowed(config: BaseTestConfig) = if (CellInfoProvider.isMobileConnected(false)) {
        !config.isMobileAllowed()
    } else {
        false
    }

    /**
     * Roaming only counts while a mobile connection is active.
     */
    private fun isRoamingBlocked(config: BaseTestConfig) = if (CellInfoProvider.isMobileConnected(false) && CellInfoProvider.isRoaming(DeviceInfo.getSimInfo()) == true) {
        !config.isRoamingAllowed()
    } else {
        false
    }

    /**
     * The mobile network class and type only count while a mobile connection is active.
     */
    private fun isMobileNetworkClassBlocked(config: BaseTestConfig): Boolean {
        return CellInfoProvider.isMobileConnected(false) &&
            config.blockedNetworkClasses.contains(CellInfoProvider.getNetworkState().networkClass)
    }

    private fun isMobileNetworkTypeBlocked(config: BaseTestConfig): Boolean {
        return CellInfoProvider.isMobileConnected(false) &&
            config.blockedNetworkTypes.contains(CellInfoProvider.getNetworkState().networkType)
    }
}
