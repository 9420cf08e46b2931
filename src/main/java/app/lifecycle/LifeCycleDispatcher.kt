/*
 * Fans the application's activity lifecycle callbacks out to registered listeners as
 * ActivityLifecycleEvent values. Listeners are added with addListener and hear nothing until start
 * registers the dispatcher with the application. After that, each callback goes through dispatch
 * to every listener in turn.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registers once with the application and hands each activity lifecycle callback to the listeners,
 * in the order they were added.
 */
class LifeCycleDispatcher(private val application: Application) : Application.ActivityLifecycleCallbacks {

    private val listeners = mutableListOf<ActivityEventListener>()
    private var started = false

    fun addListener(listener: ActivityEventListener) {
        // Listeners are compared with equals, so adding an equal listener again changes nothing
        // and each listener hears an event once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * A second call does nothing, so the callbacks are never registered twice.
     */
    fun start() {
        if (started) return
        started = true
        application.registerActivityLifecycleCallbacks(this)
    }

    private fun dispatch(event: ActivityLifecycleEvent, activity: Activity) {
        // Iterates over a copy, so a listener that adds another listener during a callback does
        // not disturb the loop; the new listener hears only later events.
        listeners.toList().forEach { it.onLifecycleEvent(event, activity) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        dispatch(ActivityLifecycleEvent.ON_CREATE, activity)

    override fun onActivityStarted(activity: Activity) = dispatch(ActivityLifecycleEvent.ON_START, activity)

    override fun onActivityResumed(activity: Activity) = dispatch(ActivityLifecycleEvent.ON_RESUME, activity)

    override fun onActivityPaused(activity: Activity) = dispatch(ActivityLifecycleEvent.ON_PAUSE, activity)

    override fun onActivityStopped(activity: Activity) = dispatch(ActivityLifecycleEvent.ON_STOP, activity)

    /**
     * No event exists for this callback, so nothing is dispatched.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) = dispatch(ActivityLifecycleEvent.ON_DESTROY, activity)
}
