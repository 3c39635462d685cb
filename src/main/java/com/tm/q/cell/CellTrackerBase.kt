/*
 * Turns each service-state callback into a CellRecord through the subclass and leaves the subclass
 * to decide when it is handled. Each handled record is posted wrapped as rec{...}. The init block
 * registers every instance with the monitor when it is built.
 */
package com.tm.q.cell

import com.tm.events.RoObserverListener
import com.tm.json.JsonMessage
import com.tm.monitoring.Monitor
import com.tm.monitoring.MonitorListener
import com.tm.network.NetworkInfo2

/**
 * Makes a record of the serving cell on each service-state change and hands it to the core, which
 * reports it in the "CellRec" section.
 */
internal abstract class CellTrackerBase : RoObserverListener, MonitorListener {

    init {
        Monitor.getInstance().addMonitorListener(this)
    }

    override fun onServiceStateChanged(serviceState: NetworkInfo2, subId: Int) = scheduleRecord(createRecord(serviceState, subId))

    abstract fun createRecord(serviceState: NetworkInfo2, subId: Int): CellRecord

    abstract fun scheduleRecord(record: CellRecord)

    /**
     * Nothing in this class calls handleRecord, so a record is posted only when the subclass calls
     * it.
     */
    fun handleRecord(record: CellRecord) {
        Monitor.getInstance().postMessage(name, JsonMessage().put("rec", record).toString())
    }

    override fun getName(): String = "CellRec"

    override fun getVersion(): String = "v{1}"

    override fun getBuilderFactory(): MonitorListener.BuilderFactory? = null
}
