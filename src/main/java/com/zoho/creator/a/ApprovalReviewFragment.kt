/*
 * Fragment screen where the user approves, rejects or recalls an approval task, with an optional
 * comment. onCreateView reads the user from the host activity's intent and the flags from the
 * arguments. It then wires either one recall button or approve and reject buttons; each click
 * stores the chosen action in actionState and calls sendApprovalActionRequest. That method sets
 * the activity-scoped ApprovalDetailsViewModel's state to 1002 and hands it the action and
 * comment. The asyncStatus observer added in onActivityCreated calls onPostExecute once the status
 * is 2 with that state, and onPostExecute shows a success or error dialog whose OK button leaves
 * the screen.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvoker

class ApprovalReviewFragment : ZCFragment(), ZCTaskInvoker, CoroutineTaskInvoker {

    /**
     * Assigned in onActivityCreated from the host activity's provider, so it must not be read
     * before that callback.
     */
    private lateinit var viewModel: ApprovalDetailsViewModel
    /**
     * Host context kept from onAttach; later code casts it to Activity, so the host must be an
     * Activity.
     */
    private var mContext: Context? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    private var isShowCrouton = false
    private lateinit var contentView: View
    /**
     * Set by a button click to "recalled", "approved" or "rejected" before the request is sent;
     * onPostExecute reads it to pick the success message.
     */
    private lateinit var actionState: String
    private var comment: String? = null
    private var commentEditText: EditText? = null
    /**
     * Both ids are filled in onCreateView and returned by the getters below.
     */
    private var reloadPageId: Int = 0
    private var progressBarId: Int = 0
    override fun getReloadPageId(): Int = reloadPageId
    override fun getProgressBarId(): Int = progressBarId
    override fun getShowCrouton(): Boolean = isShowCrouton
    override fun getFragmentView(): View? = contentView
    private var zohoUser: ZOHOUser? = null
    private var toolbar: Toolbar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZOHOCreator.currentApplication
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView =
            inflater.inflate(R.layout.fragment_approval_review, container, false)
        reloadPageId = R.id.networkerrorlayout
        progressBarId = R.id.relativelayout_progressbar
        // The user is kept for executeActionsAfterSubmit.
        zohoUser = (mContext as Activity).intent.getParcelableExtra("ZOHOUSER")
        val component =
            (mContext as Activity).intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")
        val bundle = arguments
        // Arguments must be present or the !! throws; ISRECALL defaults to false, and null
        // approval or rejection strings fall back to the stock labels below.
        val isRecall = bundle!!.getBoolean("ISRECALL", false)
        val approvalString = bundle.getString("APPROVALSTRING")
        val rejectionString = bundle.getString("REJECTIONSTRING")
        toolbar = (mContext as Activity).findViewById(R.id.toolBarStartScreen)
        val actionBarTitle = toolbar!!.findViewById<TextView>(R.id.actionBarTitle)
        val rejectButton = contentView.findViewById<TextView>(R.id.action_reject)
        val approveButton = contentView.findViewById<TextView>(R.id.action_approve_recall)

        rejectButton.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null, 0.3f)
        approveButton.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null, 0.3f)
        val themeColor = ZCBaseUtil.getThemeColor(mContext as Activity?)

        // Recall mode hides the reject button and its divider and relabels the approve button as
        // recall, so only one action can be sent.
        if (isRecall) {
            actionBarTitle!!.text =getString(R.string.approval_message_review)
            val optionDivider = contentView.findViewById<View>(R.id.option_divider)
            rejectButton!!.visibility = View.GONE
            optionDivider!!.visibility = View.GONE
            approveButton!!.text = getString(R.string.approval_message_recall)
            approveButton.setTextColor(themeColor)
            approveButton.setOnClickListener {
                actionState = "recalled"
                sendApprovalActionRequest()
            }
        } else {
            actionBarTitle!!.text = getString(R.string.approval_message_review)
            rejectButton!!.text =
                rejectionString ?: getString(R.string.approval_message_reject)
            approveButton!!.text =

                    approvalString ?: getString(R.string.approval_message_approve)
            approveButton.setTextColor(themeColor)
            approveButton.setOnClickListener {
                actionState = "approved"
                sendApprovalActionRequest()
            }
            rejectButton.setOnClickListener {
                actionState = "rejected"
                sendApprovalActionRequest()
            }
        }

        commentEditText = contentView.findViewById(R.id.comment_edit_text)
        // Plain text input with sentence capitalisation for the optional comment.
        commentEditText!!.inputType =
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT

        return contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so any other fragment of this activity that asks the same
        // provider gets this instance with its state and response.
        viewModel = ViewModelProvider(activity!!).get(ApprovalDetailsViewModel::class.java)
        // Only status 2 together with state 1002, set in sendApprovalActionRequest, leads to
        // onPostExecute; null and other values are ignored.
        viewModel.asyncStatus.observe(viewLifecycleOwner, Observer { integer ->
            if (integer != null) {
                if (integer == 2) {
                    if (viewModel.state == 1002) {
                        onPostExecute()
                    }
                }
            }
        })
    }

    override fun reloadComponent() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun doInBackground() {
    }

    private fun sendApprovalActionRequest() {
        // Hides the soft keyboard for the focused view, if there is one, before the request
        // starts.
        val currentFocus = (mContext as Activity).currentFocus
        if (currentFocus != null) {
            val inputMethodManager =
                (mContext as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
        comment = null
        comment = commentEditText!!.text.toString()
        if (comment == null) {
            comment = ""
        }
        // Marks the request kind the observer waits for; without it a status-2 update would not
        // reach onPostExecute.
        viewModel.state = 1002
        val asyncProperties = AsyncProperties(this)
        asyncProperties.networkErrorId = R.id.networkerrorlayout
        asyncProperties.progressbarId = R.id.relativelayout_progressbar
        // The network-error and progress ids match those returned by getReloadPageId and
        // getProgressBarId.
        asyncProperties.loaderType = 999
        viewModel.executeApprovalAction(activity!!, asyncProperties, actionState!!, comment!!)
    }

    override fun onPostExecute() {
        // Resetting to 0 keeps a later observer, which LiveData hands the latest value, from
        // seeing 2 again and showing the dialog twice.
        viewModel.asyncStatus.setValue(0)
        // A non-null response counts as success: the activity result is set to RESULT_OK and the
        // bulk-submission flag is cleared.
        if (viewModel.response != null) {
            (mContext as Activity).setResult(Activity.RESULT_OK)
            ZOHOCreatorFormUtil.isBulkSubmissionRunning = false
            var message = ""
            // An actionState outside these three values leaves the message empty.
            when (actionState) {
                "recalled" -> message = getString(R.string.approval_message_taskrecalled)
                "approved" -> message = getString(R.string.approval_message_taskapproved)
                "rejected" -> message = getString(R.string.approval_message_taskrejected)
            }

            val alertdialog = ZCBaseUtil.showAlertDialog(mContext, message, "")
            // Not cancelable, so only the neutral OK button closes it; that runs the follow-up URL
            // actions, then goes back.
            alertdialog.setCancelable(false)
            val okBtn = ZCBaseUtil.getAlertDialogButton(alertdialog, 
                DialogInterface.BUTTON_NEUTRAL
            )
            okBtn.setOnClickListener {
                executeActionsAfterSubmit()
                (mContext as Activity).onBackPressed()
                alertdialog.dismiss()
            }
        } else {
            // On failure the bulk-submission flag is cleared only when OK is pressed, and the
            // screen then goes back.
            val message: String = getString(R.string.error_occured_try_again_later)
            val alertdialog = ZCBaseUtil.showAlertDialog(mContext, message, "")
            alertdialog.setCancelable(false)
            val okBtn = ZCBaseUtil.getAlertDialogButton(alertdialog, 
                DialogInterface.BUTTON_NEUTRAL
            )
            okBtn.setOnClickListener {
                ZOHOCreatorFormUtil.isBulkSubmissionRunning = false
                (mContext as Activity).onBackPressed()
                alertdialog.dismiss()
            }
        }
    }

    /**
     * Passes the response's openUrlList to ZCBaseUtil.openUrl with the stored user and code 2702;
     * it is only called after a non-null response, which the !! relies on.
     */
    private fun executeActionsAfterSubmit() {
        ZCBaseUtil.openUrl(
            "", (mContext as AppCompatActivity?), null, zohoUser, null, null, 2702,
            viewModel.response!!.openUrlList
        )
    }


}
