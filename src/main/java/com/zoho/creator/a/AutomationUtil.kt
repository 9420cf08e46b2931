/*
 * Builds and shows a dialog where the user picks or types the creator and accounts domains and a
 * URL prefix, plus either an automation server or a service name, scope and manual token,
 * depending on MobileUtil.IS_COMPLETE_OAUTH_FLOW. The spinner listener, both checkbox listeners
 * and CreatorUrlWatcher all write into the same EditText views, so whichever fires last decides
 * what the Submit handler reads. On Submit the values go into ZOHOCreator's static fields and are
 * persisted through MobileUtil.saveURLRequirements. The caller hears the result through Callback,
 * as onConfiguredSuccessfully with a map of string flags or as onCancel.
 */
package com.zoho.creator.a

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator

object AutomationUtil {

    /**
     * Only wraps the activity and callback in a DomainSwitchViewClickListener, so a view can open
     * the switcher on click.
     */
    fun getDomainSwitchViewClickListener(activity: AppCompatActivity, callback: Callback) : View.OnClickListener{
        return DomainSwitchViewClickListener(activity, callback)
    }

    /**
     * Must run on the UI thread, because it inflates views and shows the dialog before returning.
     */
    fun showSwitcherDialogForCreatorApp(activity: AppCompatActivity, callback:Callback) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertLayout = inflater.inflate(R.layout.layout_alert_startup, null)
        builder.setView(alertLayout)

        val spinner = alertLayout.findViewById<Spinner>(R.id.spinnerStartUp)
        val spinnerArray = ArrayList<String>()

        // Every host has its service label before the first dot, which the spinner listener below
        // replaces with the service name.
        if (MobileUtil.isBookingsService()){
            spinnerArray.add("bookings.prod.example")
            spinnerArray.add("bookings.local.example")
            spinnerArray.add("bookings.csez.corp.example")
        }else{
            spinnerArray.add("creator.prod.example")
            spinnerArray.add("creator.local.example")
            spinnerArray.add("creator.csez.corp.example")
        }


        val creatorURL = alertLayout.findViewById<EditText>(R.id.editTextCreatorURL)
        val accountsURL = alertLayout.findViewById<EditText>(R.id.editTextAccountsURL)
        val prefix = alertLayout.findViewById<EditText>(R.id.editTextPrefix)
        val tokenCheckBox = alertLayout.findViewById<CheckBox>(R.id.checkBoxToken)
        val tokenLayout = alertLayout.findViewById<LinearLayout>(R.id.tokenLayout)

        // The manual token row is shown only while this box is ticked, and the OAuth branch
        // further down hides both the row and the box.
        tokenCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                tokenLayout.visibility = View.VISIBLE
            } else {
                tokenLayout.visibility = View.GONE
            }
        }

        var automationCheckBox = alertLayout.findViewById<CheckBox>(R.id.checkBoxAutomation)
        val creatorAutomationLayout = alertLayout.findViewById<LinearLayout>(R.id.creatorAutomationLayout)
        val editTextAutomationUrl = creatorAutomationLayout.findViewById<EditText>(R.id.editTextAutomationUrl)
        val editTextAutomationParam = creatorAutomationLayout.findViewById<EditText>(R.id.editTextAutomationParam)
        // Ticking automation sets both domain fields to the local hosts and locks the accounts
        // field and the spinner, while the creator field stays editable. Unticking re-enables them
        // but does not restore the earlier text.
        automationCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                creatorAutomationLayout.visibility = View.VISIBLE
                accountsURL.setText("accounts.local.example")
                creatorURL.setText("creator.local.example")
                accountsURL.isEnabled = false
                spinner.isEnabled = false
            } else {
                creatorAutomationLayout.visibility = View.GONE
                accountsURL.isEnabled = true
                creatorURL.isEnabled = true
                spinner.isEnabled = true
            }
        }

        val adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Derives the creator and accounts domains from the selected host
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {

                // Android typically reports position 0 once the adapter is laid out, so the fields
                // start filled from the first host. Example: "creator.local.example" gives ind 7
                // and prefix "creator.", so with serviceName unset the creator field becomes
                // "creator.applicationbuilder" and the accounts field
                // "applicationbuilder-accounts.local.example".
                val selectedItem = adapter.getItem(position).toString()

                val ind = selectedItem.indexOf(".", 0)
                var serviceName = ZOHOCreator.serviceName
                if (serviceName == null) {
                    serviceName = "applicationbuilder"
                }
                // If the host has no dot, ind is -1 and the substring is empty, so the creator
                // field holds just the service name.
                val creatorURLPrefix = selectedItem.substring(0, ind.plus(1))
                creatorURL.setText(creatorURLPrefix + serviceName)
                // The accounts field is disabled while automation is ticked, so then the domains
                // it pinned are not overwritten here.
                if (accountsURL.isEnabled) {
                    var suffix = ""
                    // Both searches start after the first dot, so a match can never be at index 0
                    // and "> 0" means found. "csez" is tested first, so a host containing both
                    // words gets the corp suffix.
                    if (selectedItem.indexOf("csez", ind + 1) > 0) {
                        suffix = ".corp.example"
                    } else if (selectedItem.indexOf("local", ind + 1) > 0) {
                        suffix = ".local.example"
                    } else {
                        suffix = ".prod.example"
                    }
                    accountsURL.setText(serviceName + "-accounts" + suffix)


                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        // setText calls made elsewhere in this method also reach this watcher, which is given the
        // accounts field.
        creatorURL.addTextChangedListener(CreatorUrlWatcher(accountsURL))

        val onClickListener: DialogInterface.OnClickListener
        // The OAuth flow hides the service name, scope and token inputs and takes its settings
        // only from the domains and, optionally, automation.
        if (MobileUtil.IS_COMPLETE_OAUTH_FLOW) {
            val nameTextLayout = alertLayout.findViewById<View>(R.id.serviceNameLayout)
            nameTextLayout.setVisibility(View.GONE)
            val scopeTextLayout = alertLayout.findViewById<View>(R.id.creatorScopeLayout)
            scopeTextLayout.setVisibility(View.GONE)

            tokenLayout.visibility = View.GONE
            tokenCheckBox.visibility = View.GONE

            // The handler hides the keyboard, saves the domains, re-initialises the OAuth
            // provider, and only then applies or clears the automation settings before reporting
            // back.
            onClickListener = DialogInterface.OnClickListener { dialog, which ->
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(prefix.getRootView().getWindowToken(), 0)

                val urlPrefix = prefix.text.toString()
                val urlVal = creatorURL.text.toString()
                val accounts = accountsURL.text.toString()
                // Argument order matches the four-string overload: prefix, then accounts domain,
                // then creator domain.
                setCreatorDomainPref(activity, urlPrefix, accounts, urlVal)
                CreatorOAuthUtil.getOAuthProvider().initWithBaseURL(activity, null)
                val appActionInfo = HashMap<String, String>()

                // When ticked, the automation URL and parameter are stored, the default provider
                // is switched to 3 and initialised, and the map carries Is_Automation. Otherwise
                // stored automation settings are cleared through MobileUtilNew.
                if (automationCheckBox.isChecked){
                    setAutomationPref(activity, editTextAutomationUrl.text.toString(),editTextAutomationParam.text.toString())
                    CreatorOAuthUtil.setDefaultOAuthProvider(3)
                    CreatorOAuthUtil.getOAuthProvider().init(activity)
                    appActionInfo["Is_Automation"] = "true"
                }else{
                    MobileUtilNew.clearAutomationPreference(activity)
                }
                callback.onConfiguredSuccessfully(appActionInfo)
                dialog.dismiss()
            }
        } else {
            val nameText = alertLayout.findViewById<EditText>(R.id.editTextServiceName)
            val token = alertLayout.findViewById<EditText>(R.id.editTextToken)
            val scope = alertLayout.findViewById<EditText>(R.id.editTextScope)

            // Outside the OAuth flow, all five ZOHOCreator fields are set straight from the inputs
            // and then persisted, with the four trailing arguments passed as null.
            onClickListener = DialogInterface.OnClickListener { dialog, which ->
                var urlPrefix = prefix.text.toString()
                var urlVal = creatorURL.text.toString()
                var accounts = accountsURL.text.toString()
                var service = nameText.text.toString()
                var creatorSchope = scope.text.toString()
                ZOHOCreator.defaultCreatorDomain=urlVal
                ZOHOCreator.defaultAccountsDomain=accounts
                ZOHOCreator.serviceName=service
                ZOHOCreator.prefix = urlPrefix
                ZOHOCreator.scope=creatorSchope

                var authToken: String? = null
                if (tokenCheckBox.isChecked()) {
                    // The predicate trims spaces and control characters from both ends. Only a
                    // non-empty result is stored in the "Login" preferences, flagged as manually
                    // entered, and login is then marked complete.
                    authToken = token.text.toString().trim({ it <= ' ' })
                    if (authToken!!.length > 0) {
                        val preferences = activity.getSharedPreferences("Login", 0)
                        val editor = preferences.edit()
                        editor.putString("zohoAuthToken", authToken)
                        editor.putBoolean("isAuthTokenEnteredManually", true)
                        editor.apply()
                        setDefaultAppPrefValues(activity)
                    }

                }
                MobileUtil.saveURLRequirements(activity,urlPrefix,urlVal,accounts,service,creatorSchope,null,null,null,null)
                val appActionInfo = HashMap<String, String>()
                // The map gets Is_AuthToken_Available only for a non-empty token, and only in that
                // case is the explicit dismiss skipped.
                if (tokenCheckBox.isChecked()
                    && authToken != null && authToken.length > 0
                ) {
                    appActionInfo["Is_AuthToken_Available"] = "true"
                } else {
                    dialog.dismiss()
                }
                callback.onConfiguredSuccessfully(appActionInfo)
            }
        }

        builder.setPositiveButton(activity.resources.getString(R.string.ui_label_submit), onClickListener)

        // Cancel hides the keyboard and dismisses the dialog before notifying the caller.
        builder.setNegativeButton(activity.resources.getString(R.string.ui_label_cancel)) { dialog, which ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(prefix.getRootView().getWindowToken(), 0)
            dialog.dismiss()
            callback.onCancel()
        }
        val alertDialog = builder.show()
        // Set after show so that taps outside the dialog do not close it, leaving the buttons as
        // the way out.
        alertDialog.setCanceledOnTouchOutside(false)
    }


    /**
     * Defaults the URL prefix to "https".
     */
    fun setCreatorDomainPref(context: Context, accountsDomain:String, creatorDomain:String){

        setCreatorDomainPref(context, "https",accountsDomain, creatorDomain)
    }

    /**
     * Updates the three ZOHOCreator fields in memory, then persists them with the current
     * serviceName and scope, passing null for the remaining four values.
     */
    fun setCreatorDomainPref(context: Context, urlPrefix:String, accountsDomain:String, creatorDomain:String){
        ZOHOCreator.prefix = urlPrefix
        ZOHOCreator.defaultCreatorDomain = creatorDomain
        ZOHOCreator.defaultAccountsDomain = accountsDomain
        MobileUtil.saveURLRequirements(context,urlPrefix,creatorDomain,accountsDomain,
            ZOHOCreator.serviceName,ZOHOCreator.scope,null,null,null,null)

    }

    private fun setDefaultAppPrefValues(context:Context) {
        CreatorOAuthUtil.setLoginComplete(context)
    }

    /**
     * Writes to the same "Login" preference file the manual token uses. The dialog passes its
     * automation parameter field as userName, stored under Automation_UserName, and login is then
     * marked complete.
     */
    fun setAutomationPref(context: Context,serverUrl: String,userName:String){
        val preferences = context.getSharedPreferences("Login", 0)
        val editor = preferences.edit()
        editor.putBoolean("Is_Automation", true)
        editor.putString("Automation_URL", serverUrl)
        editor.putString("Automation_UserName",userName)
        editor.apply()
        setDefaultAppPrefValues(context)
    }


    /**
     * Implemented by whoever opens the switcher dialog; the map may be empty when no flag applies.
     */
    interface Callback {
        fun onConfiguredSuccessfully(hashMap:HashMap<String,String>)
        fun onCancel()
    }
}
