/*
 * Labels the origin of each parsed TaskModel; LANDING_ZONE is its only value.
 */
package com.tm.server.tasks

/**
 * Where a task came from.
 */
enum class TaskSource {
    LANDING_ZONE
}
