/*
 * Runs submitted work and returns a cancel handle for it; it can also be restarted and shut down.
 */
package com.tm.concurrent

interface TaskExecutor {
    fun submit(runnable: Runnable): ScheduledTask
    fun restart()
    fun shutdown()
}
