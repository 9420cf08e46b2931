/*
 * Checks whether a location falls inside a radius around a center point, converting the radius to
 * meters by unit code and comparing it with the distanceTo result.
 */
package com.zoho.creator.framework.model.components.form

import android.location.Location

class ZCGeoFence(private val centerLocation: Location?, private val radius: Double, private val unit: String, val errorMessageToDisplayWhenOutsideGeofencingArea: String) {
    /**
     * Unit codes match exactly, so radius 2 with "K" gives 2000.0 meters, while an unknown code
     * gives 0.0.
     */
    private fun getGeoFenceRadiusInMeters(): Double {
        if (unit == "K") {
            return radius * 1000.0
        }
        if (unit == "N") {
            return radius * 1852.0
        }
        return if (unit == "M") {
            radius * 1609.344
        } else 0.0
    }

    fun isLocationWithinTheGeoRange(currentLocation: Location): Boolean {
        // A null center throws RuntimeException instead of returning false.
        return (centerLocation?: throw java.lang.RuntimeException("Center Location Object is null")).distanceTo(currentLocation) <= getGeoFenceRadiusInMeters()
    }
}
