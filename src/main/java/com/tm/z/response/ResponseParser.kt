/*
 * Turns raw server response text into a JSONObject, then checks it for success, reads the server
 * time through ResponseMapper and reads tasks through TaskParser.
 */
package com.tm.z.response

import com.tm.server.tasks.ResponseMapper
import com.tm.server.tasks.TaskModel
import com.tm.server.tasks.TaskParser
import com.tm.server.tasks.TaskSource
import org.json.JSONException
import org.json.JSONObject

class ResponseParser {

    fun isSuccessfulResponse(ioError: String, serverResponse: JSONObject): Boolean {
        return isValidResponse(ioError, serverResponse.getStatus(), serverResponse.getLength())
    }

    fun parseServerTime(serverResponse: JSONObject): Long {
        return ResponseMapper.map(serverResponse).serverTime
    }

    fun parseTasks(serverResponse: JSONObject): List<TaskModel> {
        // When the "tasks" key is missing, an empty list comes back and TaskParser is never
        // called.
        return if (serverResponse.has("tasks")) {
            TaskParser.parse(serverResponse, TaskSource.LANDING_ZONE)
        } else {
            emptyList()
        }
    }

    fun isValidResponse(ioError: String, status: Int, length: Int): Boolean {
        // All three conditions must hold. For example, status 200 with ioError "" but length 0
        // gives false. A missing status reads as -1 and fails.
        return status == 200 && ioError.isEmpty() && length > 0
    }

    fun parseJson(serverResponse: String): JSONObject {
        // Empty or malformed text yields an empty JSONObject instead of throwing. Its status then
        // reads -1 and its length 0, so isSuccessfulResponse returns false.
        return try {
            if (serverResponse.isNotEmpty()) JSONObject(serverResponse) else JSONObject()
        } catch (exception: JSONException) {
            JSONObject()
        }
    }

    private fun JSONObject.getStatus(): Int = optInt("status", -1)

    private fun JSONObject.getLength(): Int = optInt("length")

}
