/*
 * Callback that receives the upload outcome and, on the main thread, dismisses the dialog held in
 * dialogRef. It then either thanks the user and closes the activity or reports a failure.
 */
package com.zoho.apptics.feedback.ui

import androidx.appcompat.app.b_2
import androidx.lifecycle.lifecycleScope
import app.feedback.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadResultLambda (private val activity: IZAFeedbackActivity, private val dialogRef: Ref.ObjectRef<b_2>):Function1<Boolean, Unit>{

    override fun invoke(p1: Boolean) {
        onResult(p1)
    }

    private fun onResult(uploaded : Boolean){
        activity.lifecycleScope.launch(Dispatchers.Main){
            // The dialog is read from the ref only when this coroutine runs, so it can be stored
            // in the ref after this object is created.
            dialogRef.element.dismiss()
            if (uploaded) {
                val message = activity.getString(R.string.zennonix_thank_you)
                activity.showMessage(message)
                activity.finish()
            } else {
                // On failure the activity is left open.
                val message = activity.getString(R.string.zennonix_something_went_wrong)
                activity.showMessage(message)
            }
        }
    }

}
