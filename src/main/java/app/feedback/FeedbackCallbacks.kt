/*
 * Type aliases for the feedback callbacks, plus the orientation the feedback screens start in.
 */
package app.feedback

import java.io.File

/**
 * A callback that receives one value: the activity a shake happened on, or whether feedback was
 * sent.
 */
typealias DrawCallback = (Any?) -> Unit

/**
 * A callback that may supply the screenshot file for the shake prompt (null: take one).
 */
typealias ErrorCallback = () -> File?

/**
 * The starting values of the feedback screens.
 */
object FeedbackDefaults {
    // PORTRAIT's report number, which is 0.
    val orientation: Int = app.session2.Orientation.PORTRAIT.value
}
