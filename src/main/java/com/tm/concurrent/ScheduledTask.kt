/*
 * A handle for submitted or scheduled work; cancel withdraws it.
 */
package com.tm.concurrent

interface ScheduledTask {
    fun cancel()
}
