/*
 * A two-value orientation, with a companion that derives it from a Configuration.
 */
package app.session2

import android.content.res.Configuration

/**
 * Screen orientation as the feedback report sends it: value is the number written to the report.
 */
enum class Orientation(val value: Int) {
    PORTRAIT(0),
    LANDSCAPE(1);

    companion object {
        /**
         * Anything other than landscape, including an undefined or square orientation, maps to
         * PORTRAIT.
         */
        fun from(configuration: Configuration): Orientation =
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) LANDSCAPE else PORTRAIT
    }
}
