/*
 * Installs a window-insets listener that pads a view by its system bar, display cutout and
 * keyboard insets, added to the padding the view had when the listener was installed.
 */
package app.root

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetsPaddingHelper {
    // Keeps the view's initial padding and adds the window insets on top of it
    fun applyInsetsPadding(parentView: View) {
        // The padding is captured once, outside the listener, so each dispatch starts from the
        // original values: a top padding of 16 with a 24 status bar gives 40 every time, not 64 on
        // the next pass.
        val initialPadding = listOf(
            parentView.paddingLeft,
            parentView.paddingTop,
            parentView.paddingRight,
            parentView.paddingBottom
        )

        ViewCompat.setOnApplyWindowInsetsListener(parentView) { view, windowInsets ->
            applyWindowInsets(initialPadding, view, windowInsets)
        }
    }

    private fun applyWindowInsets(initialPadding: List<Int>, view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout() or
            WindowInsetsCompat.Type.ime()
        )
        view.setPadding(
            initialPadding[0] + insets.left,
            initialPadding[1] + insets.top,
            initialPadding[2] + insets.right,
            initialPadding[3] + insets.bottom
        )
        // Returning CONSUMED keeps these insets from being passed on to child views.
        return WindowInsetsCompat.CONSUMED
    }
}
