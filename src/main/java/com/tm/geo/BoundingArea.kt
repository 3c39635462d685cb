/*
 * Describes a rectangle by a center and separate latitude and longitude radii, with -1.0 marking
 * an unset field.
 */
package com.tm.geo

import com.tm.json.JsonMessage

data class BoundingArea(val centerLat: Double = -1.0, val centerLon: Double = -1.0, val radiusLat: Double = -1.0, val radiusLon: Double = -1.0) {

    fun isValid(): Boolean {
        // A real coordinate of exactly -1.0 also makes the area invalid.
        return centerLat != -1.0 && centerLon != -1.0 && radiusLat != -1.0 && radiusLon != -1.0
    }

    fun writeTo(message: JsonMessage) {
        val ba = JsonMessage()
        ba.put("clat", centerLat)
        ba.put("clon", centerLon)
        ba.put("rlat", radiusLat)
        ba.put("rlon", radiusLon)
        // Nests the four fields under "ba".
        message.put("ba", ba)
    }
}
