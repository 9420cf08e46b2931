/*
 * There is no constant for saving instance state, so that callback is never forwarded.
 */
package app.lifecycle

/**
 * The activity lifecycle callbacks, one constant each, as LifeCycleDispatcher hands them on.
 */
enum class ActivityLifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}
