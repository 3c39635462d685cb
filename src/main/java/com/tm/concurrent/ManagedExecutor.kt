/*
 * Runs submitted Runnables on a fixed pool of named threads and returns a cancel handle for each
 * one. submit wraps the pool's Future in SubmittedTask, or returns NoOpTask when the pool throws,
 * for instance when it rejects work after shutdown. restart builds a fresh pool only if the
 * current one is shut down, so any submit between shutdown and restart gets NoOpTask.
 */
package com.tm.concurrent

import com.tm.monitoring.Monitor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class ManagedExecutor @JvmOverloads constructor(
    private val threadName: String,
    private val poolSize: Int = Runtime.getRuntime().availableProcessors()
) : TaskExecutor {
    private var executor: ExecutorService = createNewExecutor()

    override fun submit(runnable: Runnable): ScheduledTask {
        try {
            return SubmittedTask(executor.submit(runnable))
        } catch (e: Exception) {
            Monitor.logException(e)
        }
        return NoOpTask
    }

    override fun restart() {
        if (executor.isShutdown) {
            executor = createNewExecutor()
        }
    }

    override fun shutdown() {
        shutdownExecutor()
    }

    private fun createNewExecutor(): ExecutorService {
        return Executors.newFixedThreadPool(poolSize, NamedThreadFactory(threadName))
    }

    private fun shutdownExecutor() {
        executor.shutdown()
        try {
            // This gives running tasks up to five seconds to finish, then interrupts them with
            // shutdownNow; an interrupt during the wait also forces shutdownNow.
            val terminated = executor.awaitTermination(5, TimeUnit.SECONDS)
            if (!terminated) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            Monitor.logException(e)
            executor.shutdownNow()
        }
    }

    private inner class SubmittedTask(private val future: Future<*>) : ScheduledTask {
        override fun cancel() {
            future.cancel(true)
        }
    }

    private object NoOpTask : ScheduledTask {
        override fun cancel() {}
    }
}
