/*
 * Holds one service-state change of a subscription together with the cell it was on, and writes it
 * as ts, subId, st, nt and cell. Only the cell identity can be replaced after creation.
 */
package com.tm.q.cell

import com.tm.cell.identity.CellIdentityInfo
import com.tm.json.JsonMessage
import com.tm.json.Reportable
import com.tm.network.NetworkInfo2

/**
 * A service-state change of a subscription and the cell it was on.
 */
internal class CellRecord(private val timestamp: Long, private val subId: Int, private val serviceState: NetworkInfo2,
                          private var cellIdentity: CellIdentityInfo) : Reportable {

    fun subId() = subId

    fun cellIdentity() = cellIdentity

    fun updateCellIdentity(identity: CellIdentityInfo) {
        cellIdentity = identity
    }

    override fun writeTo(message: JsonMessage) {
        message.putDate("ts", timestamp)
        message.put("subId", subId)
        // -1 stands for a change that carried no ServiceState.
        message.put("st", serviceState.serviceState?.state ?: -1)
        message.put("nt", serviceState.getNetworkType())
        message.put("cell", cellIdentity)
    }
}
