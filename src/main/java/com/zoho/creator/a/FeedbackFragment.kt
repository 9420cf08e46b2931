/*
 * Collects a feedback title, message, optional email and sender choice, and hands them to a
 * FeedbackViewModel that is shared with the host activity. onCreateView binds the views and styles
 * the error-log background for dark or light mode. onActivityCreated gets the view model, attaches
 * observers to its LiveData fields, calls init, and copies each text edit into a view-model field.
 * The done action in the toolbar checks the inputs and then calls sendFeedback. The submitStatus
 * codes drive a loader dialog: 1 shows it, 2 shows a tick and leaves the screen through the two
 * helper functions, and 3 reports a failure and resets the status to 0.
 */
package com.zoho.creator.a

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.isDarkModeApplied
import com.zoho.creator.ui.base.ZCBaseUtilKt.getAppThemeColorFromContext
import com.zoho.creator.ui.base.ZCBaseUtilKt.getThemeColorForMenuIcon
import com.zoho.creator.ui.base.ZCBaseUtilKt.isDarkMode
import com.zoho.creator.ui.base.ZCBaseUtilKt.isDarkModeApplied
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.ui.ZCTheme

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The host must be a ZCBaseActivity, because onCreate casts the activity to that type.
 */
class FeedbackFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; the dashboard-theme flag is read from the activity intent instead.
         */
        fun newInstance(): FeedbackFragment {
            return FeedbackFragment()
        }
    }

    /**
     * Assigned in onCreate. If the host activity is not a ZCBaseActivity, the cast there throws
     * ClassCastException.
     */
    private lateinit var mActivity: ZCBaseActivity

    /**
     * Starts as true and keeps that value when the intent or its "IS_DASHBOARD_THEME" extra is
     * missing.
     */
    private var isDashboardTheme = true
    /**
     * Obtained with the activity as owner, so it outlives this fragment's view and is the same
     * instance for any fragment that requests it from that activity.
     */
    private lateinit var viewModel: FeedbackViewModel
    private lateinit var senderTextView: TextView
    private lateinit var senderTextLayout: ViewGroup
    private lateinit var sendFromLayout: ViewGroup
    private lateinit var senderInfoTextView: TextView
    private lateinit var errorLogsAndEditAccessLayout: ViewGroup
    private lateinit var includeErrorLogLayout: ViewGroup
    private lateinit var fileSelectLayout: ViewGroup
    private lateinit var allowEditAccessLayout: ViewGroup
    private lateinit var selectedAppTextView: TextView
    private lateinit var sendErrorLogsLayout: View
    private lateinit var emailLayout: ViewGroup
    private lateinit var includeErrorLogsSwitch: SwitchCompat
    private lateinit var allowEditAccessSwitch: SwitchCompat
    private lateinit var titleEditText: EditText
    private lateinit var messageEditText: EditText
    private lateinit var emailEditText: EditText
    /**
     * Internal so the top-level animateTickIcon and dismissAndGoBack can reach it. It stays null
     * until submitStatus first becomes 1 and is replaced on each later 1.
     */
    internal var feedbackDialog: AlertDialog? = null
    /**
     * Label inside the loader dialog; it stays blank and hidden until submitStatus reaches 2.
     */
    private var loaderText : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity throws if the fragment is not attached at this point.
        mActivity = requireActivity() as ZCBaseActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.feedback_fragment, container, false)
        // The Elvis fallback covers both a null activity and a null intent.
        isDashboardTheme =
            activity?.intent?.getBooleanExtra("IS_DASHBOARD_THEME", isDashboardTheme)
                ?: isDashboardTheme
        // Without this call onCreateOptionsMenu is never invoked, and the send icon would not
        // appear.
        setHasOptionsMenu(true)

        view.findViewById<TextView>(R.id.send_from_textview).visibility = View.VISIBLE

        senderTextView = view.findViewById(R.id.sender_textview)
        senderTextLayout = view.findViewById(R.id.feedback_email_select_layout)
        sendFromLayout = view.findViewById(R.id.send_feedback_from_layout)
        senderInfoTextView = view.findViewById(R.id.sender_comm_info_textview)
        errorLogsAndEditAccessLayout = view.findViewById(R.id.error_logs_and_edit_access_layout)
        includeErrorLogLayout = view.findViewById(R.id.include_errorlog_layout)
        fileSelectLayout = view.findViewById(R.id.file_container_layout)
        allowEditAccessLayout = view.findViewById(R.id.allow_editaccess_layout)
        selectedAppTextView = view.findViewById(R.id.app_selection_textview)
        // Uses the same view id as includeErrorLogLayout. This reference is hidden or shown by
        // hideErrorLogsField, while the other one receives the clicks.
        sendErrorLogsLayout = view.findViewById(R.id.include_errorlog_layout)
        emailLayout = view.findViewById(R.id.email_layout)
        val fileIcon = view.findViewById<ZCCustomTextView>(R.id.file_icon)
        val fileName = view.findViewById<ZCCustomTextView>(R.id.file_name)
        val fileDescription = view.findViewById<ZCCustomTextView>(R.id.file_description)
        includeErrorLogsSwitch = view.findViewById(R.id.include_errorlogs_switch)
        allowEditAccessSwitch = view.findViewById(R.id.allow_editaccess_switch)
        titleEditText = view.findViewById(R.id.title_edittext)
        messageEditText = view.findViewById(R.id.message_edittext)
        emailEditText = view.findViewById(R.id.email_edittext)

        // Both sections start hidden. The sendFrom observer shows the first one only for a
        // non-anonymous sender, and the includeErrorLog observer shows the file section.
        errorLogsAndEditAccessLayout.visibility = View.GONE
        fileSelectLayout.visibility = View.GONE
        senderInfoTextView.setText(R.string.feedback_emailaddressprompt)

        val titleMessageLayoutGroup =
            view.findViewById<ViewGroup>(R.id.title_message_layout_group)
        titleMessageLayoutGroup.visibility = View.VISIBLE

        val alloweditaccessTextView = view.findViewById<TextView>(R.id.allow_editaccess_textview)
        alloweditaccessTextView.setText(R.string.form_feedback_alloweditaccess)

        val alloweditaccessinfoTextView =
            view.findViewById<TextView>(R.id.allow_editaccess_info_textview)
        alloweditaccessinfoTextView.setText(R.string.feedback_alloweditaccess_info)

        // In light mode this color fills the error-log background and its stroke, and in every
        // mode it colors the file icon.
        val themeColor = ZCBaseUtilKt.getAppThemeColorFromContext(mActivity)
        fileIcon.setTextColor(themeColor)


        val errorLogsBg = view.findViewById<ImageView>(R.id.error_logs_bg)
        val unwrappedDrawable =
            ContextCompat.getDrawable(
                mActivity,
                R.drawable.round_corner_errorlogs
            )
        // Drawables from the same resource share their state, so mutate keeps the color changes
        // below from reaching other users of round_corner_errorlogs.
        val wrappedDrawable = unwrappedDrawable!!.mutate()

        // Apply the desired background and stroke color
        val gradientDrawable = wrappedDrawable as GradientDrawable
        // Set the new background color
        if (ZCBaseUtilKt.isDarkMode(requireContext())) {
            gradientDrawable.setColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.dark_mode_black_color_code
                )
            )
            // In dark mode the stroke has the same color as the fill, so the 0.5dp border blends
            // into the background.
            val strokeWidth = ZCBaseUtil.dp2px(0.5f, mActivity) // 0.5dp stroke
            gradientDrawable.setStroke(
                strokeWidth,
                ContextCompat.getColor(mActivity, R.color.dark_mode_black_color_code)
            )
            fileName.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.eightyseven_percent_white
                )
            )
            fileDescription.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.eightyseven_percent_white
                )
            )
        } else {
            gradientDrawable.setColor(themeColor)
            val strokeWidth = ZCBaseUtil.dp2px(0.5f, mActivity) // 0.5dp stroke
            gradientDrawable.setStroke(strokeWidth, themeColor)
        }
        // Runs after either branch, so any tint it applies sits on top of the colors set above.
        ZCBaseUtilKt.applyTintIfDarkMode(mActivity, gradientDrawable, R.color.sixteen_percent_white)

        errorLogsBg.background = gradientDrawable

        // Alpha tones the solid fill down to a faint wash: 20% under the applied dark mode, 8%
        // otherwise. This uses isDarkModeApplied, a separate check from the isDarkMode call above.
        if (requireContext().isDarkModeApplied()) {
            errorLogsBg.setAlpha(0.2f)
        } else {
            errorLogsBg.setAlpha(0.08f)
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(
            R.menu.done,
            menu
        )
        // Takes the first item of the done menu by position, while onPrepareOptionsMenu finds the
        // same action by R.id.action_done.
        val menuItem = menu.getItem(0)
        var menuColor: Int
        val menuTintColor = ZCTheme.getMenuIconColor(requireContext())
        // A theme value such as "#1A73E8" is parsed directly. Any value without a leading "#"
        // falls back to the activity's menu-icon color. Color.parseColor throws
        // IllegalArgumentException if the text after "#" is not valid hex.
        if (menuTintColor.startsWith("#")) {
            menuColor = Color.parseColor(menuTintColor)
        } else {
            menuColor = ZCBaseUtilKt.getThemeColorForMenuIcon(requireActivity())
        }

        // Draws the icon_send font glyph at size 22 in the chosen color as the done icon.
        menuItem.setIcon(
            FontIconDrawable(
                activity,
                getString(R.string.icon_send),
                22,
                menuColor
            )
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.action_done).isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // Hides the keyboard before any alert or send. When nothing has focus, a new View that
            // is not attached to a window gives the token instead.
            val inputManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                activity!!.currentFocus?.windowToken ?: View(activity!!).windowToken,
                0
            )
            // Checks run in this order. The email is checked only when isSignInError is set, then
            // title and message together, then which one is missing. Example: title "Crash" with a
            // blank message skips the first three branches and reaches enteravalidmessage.
            if (viewModel.isSignInError && !viewModel.isValidEmail()) {
                ZCBaseUtil.showAlertDialogWithOneButton(
                    activity,
                    getString(R.string.form_buttonclick_message_enteravalidemail),
                    ""
                )
            } else if (viewModel.title.isNotBlank() && viewModel.message.isNotBlank()) {
                viewModel.sendFeedback(activity!!)
            } else if (viewModel.message.isNotBlank()) {
                ZCBaseUtil.showAlertDialogWithOneButton(
                    activity,
                    getString(R.string.form_buttonclick_message_enteravalidtitle),
                    ""
                )
            } else {
                if (viewModel.title.isNotBlank()) {
                    ZCBaseUtil.showAlertDialogWithOneButton(
                        activity,
                        getString(R.string.form_buttonclick_message_enteravalidmessage),
                        ""
                    )
                } else {
                    ZCBaseUtil.showAlertDialogWithOneButton(
                        activity,
                        getString(R.string.form_buttonclick_message_enteravalidtitleandmessage),
                        ""
                    )
                }
            }
            // Returns true on every path, so the click is consumed even when a check fails and
            // only an alert is shown.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity, not to this fragment, so its state survives
        // when the app selection screen is pushed and popped.
        viewModel = ViewModelProviders.of(activity!!).get(FeedbackViewModel::class.java)

        // A new popup is built on every tap. Group 0 holds only the anonymous entry and group 1
        // holds the user's addresses. Every item has id 0, so only groupId tells them apart.
        senderTextLayout.setOnClickListener {
            val senderMenu = context?.let { context ->
                PopupMenu(
                    context,
                    it,
                    Gravity.NO_GRAVITY)
            }

            senderMenu?.menu?.add(0, 0, 0, R.string.feedback_label_anonymous)
            // When there is no current user or no address list, the popup offers only the
            // anonymous entry.
            for (email in ZOHOCreator.currentUser?.emailAddresses ?: ArrayList()) {
                senderMenu?.menu?.add(1, 0, 0, email)
            }
            senderMenu?.setOnMenuItemClickListener {
                // Passes whether the anonymous group was picked, along with the item's visible
                // text; for anonymous that is the localized label.
                viewModel.setSendFrom(
                    it.groupId == 0,
                    it.title.toString()
                )
                true
            }
            senderMenu?.show()
        }

        // The visibility of both views follows viewModel.isAnonymous as read when sendFrom
        // changes, not the emitted text.
        viewModel.sendFrom.observe(viewLifecycleOwner, Observer {
            senderTextView.text = it
            errorLogsAndEditAccessLayout.visibility =
                if (viewModel.isAnonymous) View.GONE else View.VISIBLE
            senderInfoTextView.visibility =
                if (viewModel.isAnonymous) View.GONE else View.VISIBLE
        })

        viewModel.hideSendFromLayout.observe(viewLifecycleOwner, Observer {
            sendFromLayout.visibility = if (it) View.GONE else View.VISIBLE
        })

        viewModel.showEmailField.observe(viewLifecycleOwner, Observer {
            emailLayout.visibility = if (it) View.VISIBLE else View.GONE
        })

        // Each delivered value also hides the keyboard. The switch only mirrors the flag, because
        // taps on the row call toggleIncludeErrorLog instead of toggling the switch.
        viewModel.includeErrorLog.observe(viewLifecycleOwner, Observer {
            val inputManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                activity!!.currentFocus?.windowToken ?: View(activity!!).windowToken,
                0
            )
            fileSelectLayout.visibility = if (it) View.VISIBLE else View.GONE
            includeErrorLogsSwitch.isChecked = it
        })

        // When the field is hidden, the edit-access state is cleared as well. Setting
        // editAccessApplication to null also makes its observer uncheck the switch and restore the
        // select-app label.
        viewModel.hideEditAccessField.observe(viewLifecycleOwner, Observer {
            if (it) {
                viewModel.allowEditAccess = false
                viewModel.editAccessApplication.value = null
            }
            allowEditAccessLayout.visibility = if (it) View.GONE else View.VISIBLE
        })

        // Forcing includeErrorLog to false makes its observer hide the file section and uncheck
        // the switch, so a hidden row never leaves error logs included.
        viewModel.hideErrorLogsField.observe(viewLifecycleOwner, Observer {
            if (it) {
                viewModel.includeErrorLog.value = false
            }
            sendErrorLogsLayout.visibility = if (it) View.GONE else View.VISIBLE
        })

        // The switch and allowEditAccess always follow whether an application is selected. With
        // null the label falls back to the select-app prompt.
        viewModel.editAccessApplication.observe(viewLifecycleOwner, Observer {
            if (it == null) {
                allowEditAccessSwitch.isChecked = false
                selectedAppTextView.text = getString(R.string.feedback_label_selectapp)
                viewModel.allowEditAccess = false
            } else {
                allowEditAccessSwitch.isChecked = true
                selectedAppTextView.text = it.appName
                viewModel.allowEditAccess = true
            }
        })

        includeErrorLogLayout.setOnClickListener {
            viewModel.toggleIncludeErrorLog()
        }

        // Tapping while access is on clears the selection. Tapping while it is off opens the app
        // picker instead of flipping the switch, which turns on only once an application is set on
        // editAccessApplication.
        allowEditAccessLayout.setOnClickListener {
            if (viewModel.allowEditAccess) {
                viewModel.allowEditAccess = false
                viewModel.editAccessApplication.value = null
            } else {
                val inputManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    activity!!.currentFocus?.windowToken ?: View(activity!!).windowToken,
                    0
                )

                val transaction = parentFragmentManager.beginTransaction()
                // The same slide pair serves both the forward transition and the back-stack pop.
                transaction.setCustomAnimations(
                    R.anim.fragment_slide_in_from_right,
                    R.anim.fragment_slide_out_to_right,
                    R.anim.fragment_slide_in_from_right,
                    R.anim.fragment_slide_out_to_right
                )
                // Uses add rather than replace, so this form and its views stay beneath the
                // picker, and Back pops the "appSelectionScreen" entry to return here.
                transaction.add(
                    R.id.fragment_container,
                    SelectFeedbackApplicationFragment.newInstance()
                )
                transaction.addToBackStack("appSelectionScreen")
                transaction.commit()
            }
        }

        viewModel.disableTitleField.observe(viewLifecycleOwner, Observer {
            titleEditText.isEnabled = !it
        })
        // Called after the observers are attached and before the title is copied into
        // titleEditText, so any title that init sets appears in the field.
        viewModel.init(activity!!)

        // The title is set before any watcher is added, so this setText does not write back into
        // the view model.
        titleEditText.setText(viewModel.title)

        titleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null or empty text is stored as "", which keeps the isNotBlank checks in
                // onOptionsItemSelected working on a non-null string.
                if (s == null || s.length == 0) {
                    viewModel.title = ""
                } else {
                    viewModel.title = s.toString()
                }
            }
        })

        messageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.length == 0) {
                    viewModel.message = ""
                } else {
                    viewModel.message = s.toString()
                }
            }
        })

        // The stored email is what isValidEmail checks when isSignInError is set.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.length == 0) {
                    viewModel.email = ""
                } else {
                    viewModel.email = s.toString()
                }
            }
        })

        // Status codes: 1 means submitting and shows the loader, 2 means success, and 3 means
        // failure. Null, 0 and any other value do nothing.
        viewModel.submitStatus.observe(viewLifecycleOwner, Observer {
            if (it != null && it == 1) {
                // builder.show both creates and displays the dialog. Its layout holds the progress
                // view and tick views that the success branch looks up later.
                val builder = AlertDialog.Builder(this.context)
                val layoutInflater =
                    this.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = layoutInflater.inflate(
                    R.layout.layout_feedback_loader,
                    null,
                    false
                ) as View
                view.background =
                    ContextCompat.getDrawable(
                        this.context!!,
                        R.drawable.bg_alertdialog_action_loader
                    )
                loaderText = view.findViewById(R.id.textViewLoadingProgressBar)
                loaderText?.text = ""
                loaderText?.visibility = View.GONE
                builder.setView(view)
                // Kept so the success and failure branches and the two helper functions can reach
                // the dialog.
                feedbackDialog = builder.show()
            } else if (it != null && it == 2) {

                // API 21 and above play the animated tick. Older versions show a static tick on a
                // tinted circle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Each block starts on the IO dispatcher and switches to the main thread,
                    // where dialog and view calls must run. The animation and the dismiss-and-back
                    // are launched separately.
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            animateTickIcon(this@FeedbackFragment)
                        }
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            dismissAndGoBack(this@FeedbackFragment)
                        }
                    }
                } else {
                    // Below API 21 a static tick is shown on a theme-coloured circle
                    feedbackDialog?.findViewById<View>(R.id.customdialog_progressbarview)?.visibility = View.GONE
                    val tickImage = feedbackDialog?.findViewById<View>(R.id.tickIconTextViewForBelowAPI21)
                    tickImage?.visibility = View.VISIBLE

                    // Retrieve the drawable and set the color filter
                    val drawable = ContextCompat.getDrawable(this.context!!, R.drawable.background_circle)!!

                    // mutate keeps the color filter off other users of background_circle. SRC_IN
                    // keeps the circle's shape but paints it in the theme color.
                    val drawableCompat = drawable.mutate()
                    drawableCompat.colorFilter = PorterDuffColorFilter(
                        ZCBaseUtil.getThemeColor(activity),
                        PorterDuff.Mode.SRC_IN
                    )

                    tickImage?.background = drawableCompat

                    CoroutineScope(Dispatchers.IO).launch {
                        // Waits 800 ms so the static tick stays visible before the dialog closes
                        // and the screen goes back.
                        delay(800)
                        withContext(Dispatchers.Main) {
                            feedbackDialog?.dismiss()
                            activity!!.onBackPressed()
                        }
                    }
                }
                // Runs for both API branches while the observer is still on the main thread,
                // before the main-thread blocks above are dispatched, so the thank-you text is set
                // while the dialog is open.
                loaderText?.text = getString(R.string.feedback_thankyoumessage)
                loaderText?.visibility = View.VISIBLE
            } else if (it != null && it == 3) {
                // Closes the loader and shows the failure alert. Resetting to 0 means that
                // re-observing the status, for example after the view is recreated, does not
                // repeat the failure.
                feedbackDialog?.dismiss()
                val errorText = getString(R.string.feedback_label_submitfailed)
                ZCBaseUtil.showAlertDialogWithOneButton(activity, errorText, "")
                viewModel.submitStatus.value = 0
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
