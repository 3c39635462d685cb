/*
 * Tests whether a point lies inside a rectangle around a center by checking the latitude and
 * longitude differences separately, each against its own radius.
 */
package com.tm.geo

import kotlin.math.abs

object GeoMath {

    @JvmStatic
    fun isWithinArea(lat: Double, lon: Double, boundingArea: BoundingArea) = isWithinBounds(lat, lon, boundingArea.centerLat, boundingArea.centerLon,
            boundingArea.radiusLat, boundingArea.radiusLon)

    fun isWithinBounds(lat: Double, lon: Double, centerLat: Double, centerLon: Double, latRadius: Double, lonRadius: Double): Boolean {
        val latDiff = abs(lat - centerLat)
        val lonDiff = abs(lon - centerLon)
        // Bounds are inclusive: center (10, 20), radii (1, 2) and point (10.5, 22) give
        // differences 0.5 and 2, so the point is inside.
        return latDiff <= latRadius && lonDiff <= lonRadius
    }
}
