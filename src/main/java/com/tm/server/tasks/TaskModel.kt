package com.tm.server.tasks

/**
 * A task the server gave: a connection test schedule for one network ("wifi" or "mobile"), with
 * its interval in ms, valid from start until end (wall time, 0 for open).
 */
data class TaskModel(
    val name: String,
    val network: String,
    val interval: Long,
    val start: Long,
    val end: Long,
    val source: TaskSource
)
