/*
 * Records a timestamped MmTel capability set and writes it as a date plus the capabilities' string
 * form.
 */
package com.tm.monitoring.ims.event

import android.annotation.TargetApi
import android.os.Build
import android.telephony.ims.feature.MmTelFeature
import com.tm.json.JsonMessage
import com.tm.json.Reportable

/**
 * MmTelCapabilities needs API 30. Data-class equality lets ImsCapabilityCallback skip identical
 * snapshots.
 */
@TargetApi(Build.VERSION_CODES.R)
data class ImsCapabilitiesEvent(
    val timestamp: Long,
    val capabilities: MmTelFeature.MmTelCapabilities
) : Reportable {

    override fun writeTo(message: JsonMessage) {
        message.putDate("ts", timestamp)
        message.put("caps", capabilities.toString())
    }

    override fun toString(): String {
        return "ImsCapabilitiesStatus(ts=$timestamp, capabilities=$capabilities)"
    }
}
