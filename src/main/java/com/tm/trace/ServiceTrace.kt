/*
 * Records the service's lifecycle trace events and posts them as JSON messages through the
 * Monitor. Construction registers this object with the monitor and its RO observer. It then traces
 * startup: it reports the timestamp saved by an earlier run, if that value is positive, emits an
 * initialize event, and saves the current time. Service intents refresh the saved timestamp, with
 * a throttle. Events are dropped while enabled is false.
 */
package com.tm.trace

import android.content.Intent
import com.tm.o.prefs.AppSettings
import com.tm.events.IntentListener
import com.tm.json.JsonMessage
import com.tm.monitoring.Monitor
import com.tm.monitoring.MonitorListener
import com.tm.time.Clock
import com.tm.storage.time.TimeFormatter
import kotlin.math.abs

class ServiceTrace(var enabled: Boolean, private val mediator: Monitor) : IntentListener, MonitorListener {

    /**
     * -1 means nothing has been saved yet. The init block overwrites it right away, so the
     * throttle in onServiceIntent always compares against a real time.
     */
    private var lastTraceTime: Long = -1

    init {
        mediator.addMonitorListener(this)
        mediator.getRoObserver().addListener(this)
        // Runs after both registrations. Enabled is a constructor property, so it is already set
        // and decides whether the startup events are posted.
        traceStartup(Clock.now())
    }

    private fun traceStartup(timestamp: Long) {
        // This is read before saveTraceTime overwrites it below, so it holds the last time saved
        // during a previous run. Zero or negative values are not reported.
        val lastKnownTime = AppSettings.getTmServiceOffTimestamp()
        if (lastKnownTime > 0) {
            traceEvent(EventType.LastKnownServiceTraceTime, TimeFormatter.format(lastKnownTime))
        }
        traceEvent(EventType.OnInitializeTMServiceTrace, TimeFormatter.format(timestamp))
        saveTraceTime(timestamp)
    }

    override fun onServiceIntent(intent: Intent) {
        val now = Clock.now()
        // refresh the stored trace time at most every five minutes
        if (abs(lastTraceTime - now) > 300_000L) {
            saveTraceTime(now)
        }
    }

    private fun saveTraceTime(timestamp: Long) {
        lastTraceTime = timestamp
        AppSettings.setTmServiceOffTimestamp(timestamp)
    }

    /**
     * JvmOverloads gives Java callers a one-argument form with an empty extra. TraceEventMessage
     * leaves a blank extra out of the JSON.
     */
    @JvmOverloads
    fun traceEvent(eventType: EventType, extra: String = "") {
        if (enabled) {
            sendEvent(eventType, extra)
        }
    }

    private fun sendEvent(eventType: EventType, extra: String) {
        // The wall-clock time, elapsed realtime and uptime are all read at send time, not when the
        // event occurred.
        val event = TraceEventMessage(eventType, Clock.now(), Clock.elapsedRealtime(), Monitor.getUptime(), extra)
        val json = JsonMessage()
        json.put("e", event)
        mediator.postMessage("TMS", json.toString())
    }

    override fun getName(): String = "TMS"

    override fun getVersion(): String = "v{2}"

    override fun getBuilderFactory(): MonitorListener.BuilderFactory = BuilderFactory

    enum class EventType(val code: Int) {
        OnStartFromRebootIntent(0),
        OnCreate(10),
        OnStartCommand(11),
        OnLowMemory(12),
        OnTrimMemory(13),
        OnTaskRemoved(14),
        OnDestroy(15),
        OnNewMessagePeriod(16),
        OnInitializeTMServiceTrace(17),
        OnStartFromScheduler(18),
        OnStartScheduledAfterReboot(19),
        LastKnownServiceTraceTime(20)
    }

    private object BuilderFactory : MonitorListener.BuilderFactory {
        override fun createBuilder(): StringBuilder = StringBuilder()
    }
}
