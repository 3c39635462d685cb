/*
 * Tracks the latest cell identity per subscription from cell-location events and attaches it to
 * cell records. Each record is rechecked five seconds after creation, so a location update that
 * arrives shortly after the service-state change is still picked up before handleRecord runs.
 */
package com.tm.q.cell

import com.tm.cell.CellLocationInfo
import com.tm.cell.identity.CellIdentityInfo
import com.tm.monitoring.Monitor
import com.tm.events.CellEventListener
import com.tm.events.RoObserverListener
import com.tm.v.signal.CellSignal
import com.tm.network.NetworkInfo2
import com.tm.concurrent.TaskExecutor2
import com.tm.time.Clock
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

internal class CellIdentityTracker : CellTrackerBase(), CellEventListener {

    /**
     * Keyed by subscription id; each location change overwrites the entry for that id.
     */
    @JvmField
    var cellIdentities: MutableMap<Int, CellIdentityInfo> = LinkedHashMap()

    init {
        Monitor.getInstance().roObserver.let {
            it.addListener(this as CellEventListener)
            it.addListener(this as RoObserverListener)
        }
    }

    override fun onCellLocationChanged(cellLocation: CellLocationInfo, subId: Int) = cellIdentities.set(subId, CellIdentityInfo.fromCellLocation(cellLocation.cellLocation))

    override fun createRecord(serviceState: NetworkInfo2, subId: Int) = CellRecord(Clock.now(), subId, serviceState, getCellIdentity(subId))

    override fun scheduleRecord(record: CellRecord) {
        TaskExecutor2.getInstance().schedule(Runnable { updateRecord(record) }, 5L, TimeUnit.SECONDS)
    }

    override fun onCellSignalChanged(cellSignal: CellSignal, subId: Int) {
        // nothing to do here
    }

    /**
     * Runs on the TaskExecutor2 thread after the delay; the record's identity is replaced only
     * when the current map value differs from the one captured in createRecord.
     */
    fun updateRecord(record: CellRecord) {
        with(getCellIdentity(record.subId())) {
            if (this != record.cellIdentity()) {
                record.updateCellIdentity(this)
            }
        }

        handleRecord(record)
    }

    /**
     * Subscriptions with no location event yet yield unknownIdentity.
     */
    fun getCellIdentity(subId: Int): CellIdentityInfo = when {
        cellIdentities.containsKey(subId) -> cellIdentities[subId]!!
        else -> CellIdentityInfo.unknownIdentity()
    }
}
