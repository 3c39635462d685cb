/*
 * Names each thread with the prefix and a counter that starts at zero, so a prefix "worker" gives
 * "worker #0", then "worker #1".
 */
package com.tm.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory(private val namePrefix: String) : ThreadFactory {
    private val threadCounter: AtomicInteger = AtomicInteger()

    override fun newThread(r: Runnable): Thread {
        return Thread(r, namePrefix + " #" + threadCounter.getAndIncrement())
    }
}
