/*
 * Shows a non-draggable, fully expanded bottom sheet for editing a tag annotation's label (at most
 * 2 characters) and description (at most 50), with live letter counters under each field.
 * getInstance must set the annotation, action type and helper before the sheet is shown, and
 * onCreate must set the activity before any view or keyboard code runs. Done checks that the label
 * is not empty, writes both fields into the same annotation object and passes it to the helper.
 * Cancel passes the unchanged annotation back. The sheet's height goes to the helper on every
 * layout change, and 0 is sent on dismiss.
 */
package com.zoho.creator.ui.base.ar

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.CustomBottomSheetDialogFragment
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.SoftKeyboardVisibilityHelper
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ar.interfaces.TagAnnotationInputFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

/**
 * Bottom sheet for editing a tag annotation's title and description. Instances come from
 * getInstance, because the lateinit fields are set there rather than from arguments, so a
 * re-created fragment does not have them and closes.
 */
class TagAnnotationInputBottomSheet : CustomBottomSheetDialogFragment() {

    /**
     * Set in onCreate by casting the host activity, so a host that is not a ZCBaseActivity throws
     * ClassCastException there.
     */
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var actionType: AnnotationActionType
    private lateinit var tagAnnotation: ARModelAnnotation
    private lateinit var tagLabelEditText: EditText
    private lateinit var tagDescriptionEditText: EditText
    private lateinit var labelCountTextView: TextView
    private lateinit var descriptionCountTextView: TextView
    /**
     * Nullable, and every call on it uses ?., so with no helper Done still changes the
     * annotation's title and description but nobody is told.
     */
    private var containerHelper: TagAnnotationInputFragmentContainerHelper? = null

    /**
     * Lazy because mActivity is only assigned in onCreate; the first access is in the post
     * runnable at the end of onViewCreated, well after that.
     */
    private val inputMethodManager: InputMethodManager by lazy {
        mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    companion object{
        /**
         * Assigns the fields directly instead of using fragment arguments, so this must run before
         * the sheet is shown.
         */
        fun getInstance(
            actionType: AnnotationActionType,
            tagAnnotation: ARModelAnnotation,
            helper: TagAnnotationInputFragmentContainerHelper?
        ): TagAnnotationInputBottomSheet{
            val bottomSheet = TagAnnotationInputBottomSheet()
            bottomSheet.actionType = actionType
            bottomSheet.tagAnnotation = tagAnnotation
            bottomSheet.containerHelper = helper

            return bottomSheet
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its tag: closes, and the tag's Edit opens it again.
        if (!::tagAnnotation.isInitialized) {
            dismissAllowingStateLoss()
        }
        // setStyle has to be called before onCreateDialog builds the dialog, which is why it is in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.ARViewerBottomSheetDialogStyle)
        mActivity = activity as ZCBaseActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ar_viewer_tag_annotation_input_layout, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inputDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Opens fully expanded and cannot be dragged, so the sheet never sits half-collapsed above
        // the keyboard.
        inputDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        inputDialog.behavior.isDraggable = false
        return inputDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inputLayout = view as SoftKeyboardHandledLinearLayout
        val titleView = view.findViewById(R.id.title_textview) as ZCCustomTextView
        val cancelBtn = view.findViewById(R.id.cancel_btn) as TextView
        val doneBtn = view.findViewById(R.id.done_btn) as TextView
        val keyboardSpacer = view.findViewById(R.id.keyboard_space) as View
        tagLabelEditText = view.findViewById(R.id.tag_label_edittext) as EditText
        tagDescriptionEditText = view.findViewById(R.id.tag_description_edittext) as EditText
        labelCountTextView = view.findViewById(R.id.tag_label_lettercount_textview) as TextView
        descriptionCountTextView = view.findViewById(R.id.tag_description_lettercount_textview) as TextView

        // In dark mode both buttons use a fixed color resource; otherwise they use the theme's
        // text color.
        val actionIconColor = if (ARUtil.isDarkModeApplied(mActivity)){
            mActivity.getColor(R.color.ar_viewer_tag_input_bottomsheet_action_iconcolor)
        }else{
            ZCBaseUtilKt.getThemeTextColor(mActivity)
        }
        doneBtn.setTextColor(actionIconColor)
        cancelBtn.setTextColor(actionIconColor)

        // Reports the root view's height on each layout pass, for example top 0 and bottom 640
        // gives 640. Together with the 0 sent from onDismiss, this lets the container track the
        // space the sheet takes.
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            containerHelper?.onHeightUpdated(bottom - top)
        }

        TypefaceManager.getInstance().applyTypeface(titleView, ZCCustomTextStyle.NORMAL)
        titleView.text = mActivity.getString(R.string.ui_label_notes)

        tagLabelEditText.setText(tagAnnotation.title)

        val softKeyboardVisibilityHelper = SoftKeyboardVisibilityHelper(mActivity, inputLayout, keyboardSpacer)
        // Forwards keyboard visibility changes of the layout to the helper
        inputLayout.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {
                softKeyboardVisibilityHelper.onSoftKeyboardShow()
            }

            override fun onSoftKeyboardHide() {
                softKeyboardVisibilityHelper.onSoftKeyboardHide()
            }
        })

        // The filter cuts typed or pasted text at 2 characters, and the watcher refreshes the
        // counter after every edit, for example typing "A" shows "1/2".
        tagLabelEditText.filters = arrayOf(InputFilter.LengthFilter(2))
        tagLabelEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLabelLetterCount()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // Same scheme as the label, with a cap of 50 characters.
        tagDescriptionEditText.filters = arrayOf(InputFilter.LengthFilter(50))
        tagDescriptionEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateDescriptionLetterCount()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        cancelBtn.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(mActivity, R.color.ar_viewer_default_ripple_color),
            mActivity.resources.getDimension(R.dimen.ar_viewer_default_bg_radius).toInt(),
            null
        )
        cancelBtn.setOnClickListener {
            onUserCancelledAction()
        }

        doneBtn.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(mActivity, R.color.ar_viewer_default_ripple_color),
            mActivity.resources.getDimension(R.dimen.ar_viewer_default_bg_radius).toInt(),
            null)
        doneBtn.setOnClickListener {
            onUserCompletesAction()
        }
        tagDescriptionEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // GO, NEXT and DONE from the keyboard all act like the Done button. Returning true
                // consumes the action; any other action returns false and gets the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
                    onUserCompletesAction()
                    return true
                }
                return false
            }
        })

        // The title is set a second time here, after the length filter is installed, so the filter
        // and the letter count watchers apply to the initial values too: a title longer than 2
        // characters is cut to 2 by this call.
        tagLabelEditText.setText(tagAnnotation.title)
        tagDescriptionEditText.setText(tagAnnotation.description)
        // Called directly as well, so the counters are correct even when setText leaves the text
        // unchanged and the watchers do not fire.
        updateLabelLetterCount()
        updateDescriptionLetterCount()

        tagDescriptionEditText.requestFocus()
        // Posted so the keyboard is requested after the current layout pass, once the focused
        // field is attached; a request made before that can be ignored.
        tagDescriptionEditText.post {
            inputMethodManager.showSoftInput(tagDescriptionEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The "/2" is written separately from the LengthFilter(2) above, so the two must be changed
     * together.
     */
    private fun updateLabelLetterCount(){
        labelCountTextView.text = "${tagLabelEditText.text.length}/2"
    }

    /**
     * The "/50" must likewise match LengthFilter(50).
     */
    private fun updateDescriptionLetterCount(){
        descriptionCountTextView.text = "${tagDescriptionEditText.text.length}/50"
    }

    private fun onUserCompletesAction(){
        //validate data
        val labelString = tagLabelEditText.text.toString()

        // Only an empty label is rejected, so a label of just a space passes; an empty description
        // is allowed.
        if (labelString.isEmpty()){
            ZCToast.makeText(mActivity, R.string.ar_annotation_titlecannotbeempty, Toast.LENGTH_SHORT).show()
            return
        }

        // Changes the caller's annotation object in place before notifying the helper, so the
        // helper receives the same object with its updated fields.
        tagAnnotation.title = labelString
        tagAnnotation.description = tagDescriptionEditText.text.toString()
        containerHelper?.onDataInputSuccess(actionType, tagAnnotation)

        dismiss()
    }

    private fun onUserCancelledAction(){
        // The annotation is handed back untouched, since edits only reach it through
        // onUserCompletesAction.
        containerHelper?.onDataInputCancelled(actionType, tagAnnotation)
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal path (Done, Cancel or a system dismiss), so the container always
        // gets a final height of 0.
        containerHelper?.onHeightUpdated(0)
    }

    override fun onStop() {
        super.onStop()
        // Only on Android M and later is the dialog window's animation changed when the fragment
        // stops; the safe calls skip this when there is no dialog or window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            dialog?.window?.setWindowAnimations(R.style.ExitOnlyWindowAnimationStyle);
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
