/*
 * Builds cell records from the registration entries in the service state and passes each one
 * straight to handleRecord, without the delay used by CellIdentityTracker.
 */
package com.tm.q.cell

import android.annotation.TargetApi
import android.os.Build
import android.telephony.ServiceState
import com.tm.cell.identity.CellIdentityInfo
import com.tm.monitoring.Monitor
import com.tm.network.NetworkInfo2
import com.tm.time.Clock

@TargetApi(Build.VERSION_CODES.R)
internal class RegisteredCellTracker : CellTrackerBase() {

    init {
        Monitor.getInstance().roObserver.addListener(this)
    }

    override fun createRecord(serviceState: NetworkInfo2, subId: Int): CellRecord {
        var cellIdentity: CellIdentityInfo = CellIdentityInfo.unknownIdentity()
        val state: ServiceState = serviceState.serviceState
        // the last registered entry determines the cell identity
        for (nri in state.networkRegistrationInfoList) {
          if (nri.isRegistered) {
            cellIdentity = CellIdentityInfo.fromCellIdentity(nri.cellIdentity)
          }
        }
        return CellRecord(Clock.now(), subId, serviceState, cellIdentity)
    }

    override fun scheduleRecord(record: CellRecord) {
        handleRecord(record)
    }
}
