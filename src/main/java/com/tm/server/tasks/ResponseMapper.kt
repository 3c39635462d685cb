/*
 * Reads the server clock from a JSON answer into a ServerResponse; a missing or non-numeric field
 * gives 0.
 */
package com.tm.server.tasks

import org.json.JSONObject

object ResponseMapper {

    class ServerResponse(val serverTime: Long)

    /**
     * The server's clock at the answer ("serverTime", ms), 0 when it sent none.
     */
    @JvmStatic
    fun map(json: JSONObject): ServerResponse = ServerResponse(json.optLong("serverTime"))
}
