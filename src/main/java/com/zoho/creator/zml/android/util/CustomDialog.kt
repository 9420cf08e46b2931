/*
 * Lets an owner hook into every onStart of a plain Dialog through one optional listener.
 */
package com.zoho.creator.zml.android.util

import android.app.Dialog
import android.content.Context

/**
 * A Dialog that tells a listener each time it starts, so its window can be sized then.
 */
class CustomDialog(context: Context) : Dialog(context) {

    /**
     * At most one listener; setting another replaces it, and null removes it.
     */
    private var onDialogStartListener: OnDialogStartListener? = null

    fun setOnDialogStartListener(listener: OnDialogStartListener?) {
        onDialogStartListener = listener
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart and on every start, so a dialog shown again is handled again.
        onDialogStartListener?.onDialogStart(this)
    }

    interface OnDialogStartListener {
        fun onDialogStart(dialog: Dialog)
    }
}
