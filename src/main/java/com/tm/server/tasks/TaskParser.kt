/*
 * Maps the "tasks" array of a JSON answer to TaskModel values, each tagged with the given source;
 * without an array the result is an empty list.
 */
package com.tm.server.tasks

import org.json.JSONObject

object TaskParser {

    /**
     * The tasks of a server answer: "tasks" is an array of {name, network, interval, start, end}.
     */
    @JvmStatic
    fun parse(json: JSONObject, source: TaskSource): List<TaskModel> {
        val tasks = json.optJSONArray("tasks") ?: return emptyList()
        // Entries that aren't objects are dropped, and missing fields become "" or 0, so a task
        // without an interval gets 0.
        return (0 until tasks.length()).mapNotNull { tasks.optJSONObject(it) }.map {
            TaskModel(it.optString("name"), it.optString("network"), it.optLong("interval"),
                    it.optLong("start"), it.optLong("end"), source)
        }
    }
}
