/*
 * Keeps a weak reference to the most recent created or resumed activity, fed by lifecycle events
 * from the dispatcher it is registered with during setup. Callers receive the WeakReference itself
 * and must check get() for null, because the activity may already have been collected.
 */
package zennonix

import android.app.Activity
import app.lifecycle.ActivityEventListener
import app.lifecycle.ActivityLifecycleEvent
import java.lang.ref.WeakReference

/**
 * Remembers the activity in the foreground, weakly, so the library never keeps a finished screen
 * alive.
 */
class ActivityTracker : ActivityEventListener {
    private var activity: WeakReference<Activity>? = null

    fun getActivity(): WeakReference<Activity>? = activity

    fun setActivity(activity: Activity?) {
        this.activity = activity?.let { WeakReference(it) }
    }

    override fun onLifecycleEvent(event: ActivityLifecycleEvent, activity: Activity) {
        when (event) {
            // Create and resume both overwrite the slot, so the latest resumed screen wins; on
            // destroy the === identity check keeps an older screen's destruction from clearing a
            // newer one.
            ActivityLifecycleEvent.ON_CREATE, ActivityLifecycleEvent.ON_RESUME -> setActivity(activity)
            // Only the tracked activity clears the slot; a pause of another one leaves it as is.
            ActivityLifecycleEvent.ON_DESTROY -> if (this.activity?.get() === activity) setActivity(null)
            else -> Unit
        }
    }
}
