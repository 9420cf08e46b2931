/*
 * One callback carries every lifecycle event, so a listener switches on the event constant.
 */
package app.lifecycle

import android.app.Activity

/**
 * Receives every activity lifecycle event that LifeCycleDispatcher sees.
 */
interface ActivityEventListener {
    fun onLifecycleEvent(event: ActivityLifecycleEvent, activity: Activity)
}
