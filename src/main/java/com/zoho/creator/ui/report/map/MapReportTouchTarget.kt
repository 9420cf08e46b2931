/*
 * Lets the map type options panel close when the user touches outside it.
 */
package com.zoho.creator.ui.report.map

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible

import com.zoho.creator.ui.base.OutsideTouchTarget

class MapReportTouchTarget(private val mapTypeOptionsContainer: ViewGroup, private val fragment: MapReportFragment) : OutsideTouchTarget {
    
    override fun getTargetView(): View = mapTypeOptionsContainer
        
    override fun interceptTouchEvent(event: MotionEvent): Boolean {
        // Intercepts only while the options container is visible and the mapTypeLayout transition
        // sits at its end state, with progress 1.
        return mapTypeOptionsContainer.isVisible && fragment.mapTypeLayout.progress == 1f
    }
    
    /**
     * Always reports the touch as handled. It animates mapTypeLayout back to its start only if the
     * container is visible.
     */
    override fun onOutsideTouchDetected(): Boolean {
        if(mapTypeOptionsContainer.isVisible) {
            fragment.mapTypeLayout.transitionToStart()
        }
        return true
    }
}
