/*
 * Hosts a single FormFragment in a full-screen container and wraps it with a themed toolbar, NFC
 * foreground dispatch and forwarding of back, permission and configuration events. onCreate reads
 * intent extras to choose bulk-submission, feedback or subform mode, applies the current
 * application's theme, commits the fragment and then picks a toolbar title. NFC dispatch is built
 * in onCreate, switched on in onResume and on focus gain, and switched off in onPause and on focus
 * loss, with every failure swallowed. Back presses, the toolbar back button, the bulk submit
 * button and permission results all go to whichever FormFragment occupies fragment_place.
 */
package com.zoho.creator.ui.form

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.nfc.tech.NfcF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper

class FormActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {
    /**
     * True only when both the BULK_SUBMISSION and BULK_SUBMISSION_RECORD_EDIT extras are true; it
     * selects title-bar style 3 and wires an extra submit button in the toolbar.
     */
    private var isBulkSubmissionForm = false
    private var isFeedbackForm = false
    /**
     * Null when the device has no NFC adapter; the dispatch calls below then throw on the null
     * assertion and the exception is caught.
     */
    private var mNfcAdapter: NfcAdapter? = null
    private var mToolbar: Toolbar? = null
    /**
     * Built once in onCreate and reused on every enableForegroundDispatch call: a single-top
     * relaunch of this activity, an NDEF filter for any MIME type, and a tech list holding only
     * NfcF.
     */
    private var pendingIntent: PendingIntent? = null
    private var techListsArray: Array<Array<String>>? = null
    private var intentFiltersArray: Array<IntentFilter>? = null

    /**
     * Takes the helper interface's implementation rather than the one inherited through
     * ZCBaseActivity.
     */
    override fun getZCApplicationInstance(): ZCApplication? {
        return super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f)
        // When the app process was killed, the helper restarts from the splash screen and setup
        // stops here, so no fragment, theme or toolbar is set up.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) return
        // Sets the global offline-edit state only when the extra is present and true; a false or
        // missing extra leaves the previous state untouched.
        if (intent.hasExtra("IS_OFFLINE_ENTRIES_UNSYNCED")) if (intent.extras!!.getBoolean("IS_OFFLINE_ENTRIES_UNSYNCED", false)) {
            ZCBaseUtil.setinOfflineRecordEdit(true)
        }
        if (intent.getBooleanExtra("BULK_SUBMISSION", false) && intent.getBooleanExtra("BULK_SUBMISSION_RECORD_EDIT", false)) {
            isBulkSubmissionForm = true
        }
        isFeedbackForm = intent.getBooleanExtra("IS_FEEDBACK_FORM", false)
        try {
            // SINGLE_TOP makes a scanned tag come back to this instance through onNewIntent
            // instead of starting a second form activity.
            pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
            val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            ndef.addDataType("*/*")
            intentFiltersArray = arrayOf(ndef)
            techListsArray = arrayOf(arrayOf(NfcF::class.java.name))
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        } catch (e: Exception) {
        }
        // Without a current application the theme falls back to 1.
        val application = ZOHOCreator.currentApplication
        if (application != null) {
            ZCBaseUtil.setTheme(application.getThemeColor(), this)
        } else {
            ZCBaseUtil.setTheme(1, this)
        }
        setContentView(R.layout.layout_live_form_fragment_container)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val baseLiveFormFragment = FormFragment()

        // replace removes any fragment that super.onCreate restored into fragment_place, so the
        // container holds exactly one fresh FormFragment.
        transaction.replace(R.id.fragment_place, baseLiveFormFragment)
        transaction.commit()
        val isSubFormEntry = intent.getBooleanExtra("isSubFormEntry", false)
        val finalIsSubFormEntry = isSubFormEntry
        mToolbar = findViewById(R.id.toolBar_activity)
        val toolbar: Toolbar = mToolbar as Toolbar
        setSupportActionBar(toolbar)
        toolbar.setTitle("")
        // Bulk submission uses title-bar style 3; subform and regular entries both use style 1.
        if (isBulkSubmissionForm) {
            ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 3, "")
        } else if (finalIsSubFormEntry) {
            ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        } else {
            ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        }
        setListenerForToolbarButtons(toolbar)
        val intent = intent
        // Title priority is the feedback label, then the subform field's display name, then the
        // current view's name for entry types 2, 3 or 4, then the current component's name for any
        // type but 5. With no extra the type is 1, so a non-null current component supplies the
        // title; type 5 with no feedback or subform flag leaves the title empty.
        val formEntryType = intent.getIntExtra("FORM_ENTRY_TYPE", 1)
        if (isFeedbackForm) {
            val customTextView: TextView = toolbar.findViewById(R.id.actionBarTitle)
            customTextView.text = getResources().getString(R.string.feedback_label_title)
        } else if (finalIsSubFormEntry) {
            // Precondition for subform mode: the loaded form is stored under LOADEDFORM and its
            // subform field under BASESUBFORMFIELD plus the form's link name, otherwise these
            // casts throw.
            val baseForm = ZCBaseUtil.getUserObject("LOADEDFORM") as ZCForm
            val baseSubFormField = ZCBaseUtil.getUserObject("BASESUBFORMFIELD" + baseForm.getComponentLinkName()) as ZCField
            setTitle(baseSubFormField.getDisplayName())
        } else if (ZOHOCreator.currentView != null && (formEntryType == 3 || formEntryType == 2 || formEntryType == 4)) {
            val view = ZOHOCreator.currentView
            setTitle(view!!.componentName)
        } else if (ZOHOCreator.currentComponent != null && formEntryType != 5) {
            val component = ZOHOCreator.currentComponent
            setTitle(component!!.componentName)
        }
        // The built-in title stays hidden because setTitle writes into the custom actionBarTitle
        // view instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Foreground dispatch only delivers tags while this activity is in the foreground, so
            // it is enabled on every resume.
            mNfcAdapter!!.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onBackPressed() {
        // Back is handed entirely to the fragment and super is not called, so when no FormFragment
        // is present the press does nothing.
        if (supportFragmentManager.findFragmentById(R.id.fragment_place) is FormFragment) {
            val liveFormFragment: FormFragment = supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
            liveFormFragment.interceptBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it, for example a tag delivered
        // through the single-top relaunch, rather than the launch intent.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        try {
            // Dispatch is released before the activity leaves the foreground, matching the enable
            // in onResume.
            mNfcAdapter!!.disableForegroundDispatch(this)
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        try {
            // Repeats the resume and pause pair on focus changes, so a dialog or overlay taking
            // focus also stops tag dispatch until focus returns.
            if (hasFocus) {
                mNfcAdapter!!.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
            } else {
                mNfcAdapter!!.disableForegroundDispatch(this)
            }
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.form_menu, menu)
        ZOHOCreator.recordDBHelper
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button goes through the fragment's back handling, and the item is still passed
        // on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f)
        // The open field popup is dismissed at once; the posted block runs on a later main-thread
        // message, after the new configuration is applied, and clicks the field view kept as a tag
        // on the popup content, so it opens again.
        if (ZCFormUtil.currentPopupWindow != null && ZCFormUtil.currentPopupWindow!!.isShowing) {
            ZCFormUtil.currentPopupWindow!!.dismiss()
            // Reopen the popup once the new configuration is applied
            Handler().post {
                val view = ZCFormUtil.currentPopupWindow!!.contentView.getTag(R.id.fieldValueContainerLayout)
                if (view is View) {
                    // callOnClick is only available from API 15; older versions use performClick.
                    if (Build.VERSION.SDK_INT >= 15) {
                        view.callOnClick()
                    } else {
                        view.performClick()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val supportFragmentManager = supportFragmentManager
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_place)
        // Results go only to a hosted FormFragment; any other fragment in the container gets
        // nothing.
        if (fragment != null && (fragment is FormFragment)) {
            val liveFormFragment: FormFragment = fragment as FormFragment
            liveFormFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }



    /**
     * Does nothing until onCreate has assigned mToolbar; the text goes into the custom
     * actionBarTitle view, not the action bar title.
     */
    fun setTitle(title: String?) {
        if (mToolbar != null) {
            val customTextView: TextView = mToolbar!!.findViewById(R.id.actionBarTitle)
            customTextView.text = title
        }
    }

    fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if(toolbar != null) {
            val back = toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
            back.setOnClickListener { onBackPressed() }
            if (isBulkSubmissionForm) {
                val done = toolbar.findViewById<RelativeLayout>(R.id.doneActionLayout)
                val saveTxt: ZCCustomTextView = toolbar.findViewById(R.id.doneActionTextView)
                ZCBaseUtil.setTextAllCaps(
                    saveTxt,
                    getResources().getString(R.string.ui_label_submit),
                    ZCBaseUtil.isToolbarButtonTextCaps()
                )
                done.setOnClickListener(View.OnClickListener {
                    val supportFragmentManager = getSupportFragmentManager()
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_place)
                    // The submit is skipped while the fragment reports an async task running, so
                    // taps during a submission are dropped, and also when ZCFormUtil holds no bulk
                    // submit button view.
                    if (fragment != null && fragment is FormFragment && !(fragment as FormFragment).isAsyncTaskRunning) {
                        val view = ZCFormUtil.getBulkSubmitEntryEditSubmitBtn()
                        if (view != null) {
                            val liveFormFragment: FormFragment =
                                getSupportFragmentManager().findFragmentById(R.id.fragment_place) as FormFragment
                            liveFormFragment.doButtonClick(view, false)
                        }
                    }
                })
            }
        }
    }

    /**
     * Switching between offline and online mode changes nothing in this activity.
     */
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }



}
