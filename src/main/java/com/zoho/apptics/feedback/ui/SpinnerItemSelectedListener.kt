/*
 * Handles choices in the account spinner of IZAFeedbackActivity. The last entry opens the system
 * account chooser, and every other entry is stored as the view model's selected index. Choosing
 * entry 0 after the first selection can also show the anonymous alert.
 */
package com.zoho.apptics.feedback.ui

import android.accounts.AccountManager
import android.view.View
import android.widget.AdapterView
import app.feedback.R
import app.feedback.FeedbackController

class SpinnerItemSelectedListener(private  val activity: IZAFeedbackActivity) : AdapterView.OnItemSelectedListener {
    // the spinner's initial selection is not treated as a user choice
    private var firstSelectionDone = false
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The alert needs all of these: position 0, an earlier selection already seen, the
        // controller's popup flag, and an anonymous entry in the account list.
        if (position == 0 && firstSelectionDone && FeedbackController.isAnonymousAlertPopup()) {
            if (activity.viewModel.getAccounts()
                    .contains(activity.getString(R.string.zennonix_anonymous))
            ) {
                activity.showAnonymousAlert()
            }
        }
        firstSelectionDone = true
        // The last position acts as the picker entry. With three accounts, position 2 opens the
        // chooser and leaves the stored index unchanged, while 0 or 1 is stored.
        if (position == activity.viewModel.getAccounts().size - 1) { //trigger account picker
            // The chooser lists only accounts of type "com.google".
            val intent = AccountManager.newChooseAccountIntent(
                null,
                null,
                arrayOf("com.google"),
                null,
                null,
                null,
                null
            ) //NO I18N
            // 502 is the request code of the account picker result
            activity.startActivityForResult(intent, 502)
        } else {
            activity.viewModel.setSelectedIndex(position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
