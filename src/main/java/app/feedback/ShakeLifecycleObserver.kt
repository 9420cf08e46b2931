/*
 * Ties shake detection to the activity lifecycle: the shake sensor is registered on each start
 * event and unregistered on each stop event, and all other events are ignored.
 */
package app.feedback

import android.app.Activity
import app.lifecycle.ActivityEventListener
import app.lifecycle.ActivityLifecycleEvent

class ShakeLifecycleObserver(
    private val shakeFeedbackManager: ShakeSensorRegistrar
) : ActivityEventListener {

    override fun onLifecycleEvent(event: ActivityLifecycleEvent, activity: Activity) {
        when (event) {
            ActivityLifecycleEvent.ON_START -> shakeFeedbackManager.register()
            ActivityLifecycleEvent.ON_STOP -> shakeFeedbackManager.unregister()
            else -> Unit
        }
    }
}
