/*
 * Lets the user set or clear a password for an export, keeping a shared ExportSettingsViewModel in
 * step with two input fields. onCreateView inflates the layout and binds the views.
 * onActivityCreated then gets the view model, fills both fields from exportConfig.password, and
 * attaches listeners that copy each edit into the model. Focus loss and editor actions post an int
 * to the model's updateErrors; the observer passes it to updateErrors, which restyles the fields.
 * The clear link resets the password state in the model and emits a clearPassword event.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.android.material.textfield.TextInputEditText
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

class ExportPasswordSettingsFragment() : Fragment() {

    /**
     * Set only by the secondary constructor, so onActivityCreated works only on an instance built
     * through it. ViewModelProvider returns one ExportSettingsViewModel per owner, so every screen
     * asking this owner shares the same model.
     */
    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    constructor(viewModelStoreOwner: ViewModelStoreOwner) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
    }

    private lateinit var viewModel: ExportSettingsViewModel
    private lateinit var passEditText: TextInputEditText
    private lateinit var confirmEditText: TextInputEditText
    private lateinit var passTitleTextView: TextView
    private lateinit var passConfirmTextView: TextView
    private lateinit var clearPasswordTextView: TextView
    private lateinit var confirmTopBorder: View
    private lateinit var confirmBottomBorder: View
    private lateinit var errorMismatchTextView: TextView
    private lateinit var errorMinLengthTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.printexport_passwordsettings_layout,
            container, false)
        contentView?.apply {
            passEditText = findViewById(R.id.password_edittext)
            confirmEditText = findViewById(R.id.confirmpassword_edittext)

            confirmTopBorder = findViewById(R.id.confirm_border_top)
            confirmBottomBorder = findViewById(R.id.confirm_border_bottom)

            errorMismatchTextView = findViewById(R.id.errortext_mismatch)
            errorMinLengthTextView = findViewById(R.id.errortext_minlength)
            passTitleTextView = findViewById(R.id.password_title)
            passConfirmTextView = findViewById(R.id.password_confirm_title)
            clearPasswordTextView = findViewById(R.id.clearpassword_textview)
        }
        return contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        // The !! throws if the activity yields no theme.
        val theme = requireActivity().getZCAndroidTheme()!!
        clearPasswordTextView.setTextColor(theme.colorPrimaryForText)
        clearPasswordTextView.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context, null)

        // The textCursorDrawable setter exists only from API 29 (Q), so older devices keep the
        // default cursor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            passEditText.textCursorDrawable = ZCCustomEditText.getCursorDrawable(context)
            confirmEditText.textCursorDrawable = ZCCustomEditText.getCursorDrawable(context)
        }

        // The watchers are added after these setText calls, so seeding fires none of them. That is
        // why password and confirmPassword are assigned by hand here, leaving both equal to
        // exportConfig.password before any edit.
        passEditText.setText(viewModel.exportConfig.password)
        confirmEditText.setText(viewModel.exportConfig.password)
        viewModel.password = viewModel.exportConfig.password
        viewModel.confirmPassword = viewModel.exportConfig.password

        passEditText.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Copies the whole current text on every change, so viewModel.password always matches
            // the field.
            override fun afterTextChanged(s: Editable?) {
                viewModel.password = s.toString()
            }
        })

        confirmEditText.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Keeps confirmPassword in step with the confirm field, in the same way as
                // password.
                viewModel.confirmPassword = s.toString()
            }
        })

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed. An event whose
        // getContentIfNotHandled returns null is skipped.
        viewModel.updateErrors.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { updateErrors(it) }
        }

        val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Posts -1 when either field loses focus. -1 is not -2, so this path never shows
                // the mismatch error; it shows either the length check or neutral styling.
                viewModel.updateErrors.value = ViewModelEvent(-1)
            }
        }

        // Returning false leaves the IME's default handling of the action in place.
        // IME_ACTION_DONE and IME_ACTION_NEXT are never -2, so this listener cannot trigger the
        // mismatch case either.
        val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                viewModel.updateErrors.value = ViewModelEvent(actionId)
            }
            false
        }

        passEditText.onFocusChangeListener = focusChangeListener
        confirmEditText.onFocusChangeListener = focusChangeListener
        // Only the password field gets the editor action listener; the confirm field reports only
        // through focus loss.
        passEditText.setOnEditorActionListener(editorActionListener)

        // Clears the password in both the working fields and exportConfig. It also posts
        // isPasswordProtected false and a clearPassword event so observers of the shared model can
        // react.
        clearPasswordTextView.setOnClickListener {
            viewModel.exportConfig.isPasswordProtected = false
            viewModel.password = ""
            viewModel.confirmPassword = ""
            viewModel.exportConfig.password = ""
            viewModel.isPasswordProtected.value = false
            viewModel.clearPassword.value = ViewModelEvent(Unit)
        }
    }

    /**
     * Hides both messages first, so at most one is visible afterward. Example: "abc"/"abc" with -1
     * shows the min-length error, with the top border red and the bottom border black.
     * "abcdef"/"abcdeg" with -1 gets neutral styling; with -2 it shows the mismatch error.
     */
    private fun updateErrors(actionId: Int) {
        errorMismatchTextView.visibility= View.GONE
        errorMinLengthTextView.visibility= View.GONE

        // Two empty fields count as no password, so they get neutral styling whatever the action
        // id.
        if(passEditText.text.toString().length == 0 && confirmEditText.text.toString().length == 0) {
            confirmTopBorder.setBackgroundColor(resources.getColor(R.color.report_divider))
            confirmBottomBorder.setBackgroundColor(resources.getColor(R.color.report_divider))

            passTitleTextView.setTextColor(resources.getColor(R.color.black))
            passConfirmTextView.setTextColor(resources.getColor(R.color.black))
        } else {
            // Mismatch is tested before length. So with -2, a short mismatched pair shows only the
            // mismatch message.
            if(passEditText.text.toString() != confirmEditText.text.toString() && actionId == -2) {
                confirmTopBorder.setBackgroundColor(resources.getColor(R.color.report_export_error))
                confirmBottomBorder.setBackgroundColor(resources.getColor(R.color.report_export_error))

                passTitleTextView.setTextColor(resources.getColor(R.color.report_export_error))
                passConfirmTextView.setTextColor(resources.getColor(R.color.report_export_error))

                errorMismatchTextView.visibility = View.VISIBLE
            } else if(passEditText.text.toString().length < 6) {
                confirmTopBorder.setBackgroundColor(resources.getColor(R.color.report_export_error))
                confirmBottomBorder.setBackgroundColor(resources.getColor(R.color.black))

                passTitleTextView.setTextColor(resources.getColor(R.color.report_export_error))
                passConfirmTextView.setTextColor(resources.getColor(R.color.black))

                errorMinLengthTextView.visibility = View.VISIBLE
            } else {
                confirmTopBorder.setBackgroundColor(resources.getColor(R.color.report_divider))
                confirmBottomBorder.setBackgroundColor(resources.getColor(R.color.report_divider))

                passTitleTextView.setTextColor(resources.getColor(R.color.black))
                passConfirmTextView.setTextColor(resources.getColor(R.color.black))
            }
        }
    }

    /**
     * Only calls super. The lateinit view references stay set after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
