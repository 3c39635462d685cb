/*
 * Records one IMS disconnect with its time, subscription and reason. It is written as a date, the
 * subscription ID, and the reason's code, extra code and extra message.
 */
package com.tm.monitoring.ims.event

import android.annotation.TargetApi
import android.os.Build
import android.telephony.ims.ImsReasonInfo
import com.tm.json.JsonMessage
import com.tm.json.Reportable

/**
 * Data-class equality over all three fields is what ImsMonitor.onImsDisconnect uses to drop
 * repeated causes.
 */
@TargetApi(Build.VERSION_CODES.R)
data class ImsDisconnectEvent(
    val timestamp: Long,
    val imsReasonInfo: ImsReasonInfo,
    val subscriptionId: Int
) : Reportable {

    override fun writeTo(message: JsonMessage) {
        message.putDate("ts", timestamp)
        message.put("subId", subscriptionId)
        message.put("code", imsReasonInfo.code)
        message.put("extraCode", imsReasonInfo.extraCode)
        message.put("extraMsg", imsReasonInfo.extraMessage)
    }

    override fun toString(): String {
        return "ImsDisconnectCause(ts=$timestamp, imsReasonInfo=$imsReasonInfo, subscriptionId=$subscriptionId)"
    }

}
