/*
 * Shows errors below a multi-value search box in response to MultiSearchInputEditText callbacks.
 * Reaching the maximum count or adding a duplicate sets a message and asks the search fragment to
 * animate it. The next user interaction hides the message again.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.view.View
import com.zoho.creator.ui.base.MultiSearchInputEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R

class SearchInputLimitListener(
    val maxCountErrorTextview: ZCCustomTextView,
    val searchFragment: SearchConditionSelectFragment,
    val searchEditText: MultiSearchInputEditText
) : MultiSearchInputEditText.OnLimitExceedListener {

    override fun onMaxCountLimitExceed(exceeded: Boolean) {
        // A false flag changes nothing; any message shown earlier stays until interaction starts.
        if (exceeded) {
            // displays the max count error message
            maxCountErrorTextview.text = searchFragment.getString(R.string.multisearch_maxcountreacherror)
            searchFragment.animateEditText(searchEditText, maxCountErrorTextview)
        }
    }

    override fun onValueAlreadyAdded() {
        maxCountErrorTextview.text = searchFragment.getString(R.string.multisearch_alreadyadded)
        searchFragment.animateEditText(searchEditText, maxCountErrorTextview)
    }

    override fun onUserInteractionStarted() {
        // Does nothing unless the error view is visible.
        if (maxCountErrorTextview.visibility == View.VISIBLE) {
            maxCountErrorTextview.visibility = View.GONE
        }
    }

    override fun isValidValue(value: String, valueList: List<String>): Boolean {
        // Every value is accepted here.
        return true
    }

}
