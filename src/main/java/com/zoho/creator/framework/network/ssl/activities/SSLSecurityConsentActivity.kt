/*
 * Shows a consent screen after a server's SSL certificate fails validation, letting the user trust
 * that certificate or back out. The companion builders put the certificate details in SSLUtil's
 * intent cache under a key, and only that key travels in the Intent. onCreate looks the details up
 * again and closes at once if none are found. Ticking the checkbox enables Continue, which allows
 * the certificate, marks the host as shown, notifies the mobile interface and returns RESULT_OK.
 * The secondary button signs out when a user is logged in and otherwise just closes the screen.
 */
package com.zoho.creator.framework.network.ssl.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.R
import com.zoho.creator.framework.network.ssl.SSLCertificateHolder
import com.zoho.creator.framework.network.ssl.SSLUtil
import com.zoho.creator.framework.network.ssl.ZCCertificateException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator

class SSLSecurityConsentActivity : AppCompatActivity() {
    companion object {
        private const val EXCEPTION_UNIQUE_KEY = "EXCEPTION_UNIQUE_KEY"
        internal fun getIntentForException(
            context: Context,
            certificateException: ZCCertificateException
        ): Intent {
            // The key is the current time in milliseconds as a string, and the same value is both
            // the cache key and the Intent extra.
            val uniqueKey = System.currentTimeMillis().toString()
            SSLUtil.addToIntentCache(uniqueKey, certificateException.certificateDetails)
            val intent = Intent(context, SSLSecurityConsentActivity::class.java)
            intent.putExtra(EXCEPTION_UNIQUE_KEY, uniqueKey)
            return intent
        }

        /**
         * Works like getIntentForException, but caches the holder object itself rather than an
         * exception's certificateDetails.
         */
        internal fun getIntentForCertificateHolder(
            context: Context,
            sslCertificateHolder: SSLCertificateHolder
        ): Intent {
            val uniqueKey = System.currentTimeMillis().toString()
            SSLUtil.addToIntentCache(uniqueKey, sslCertificateHolder)
            val intent = Intent(context, SSLSecurityConsentActivity::class.java)
            intent.putExtra(EXCEPTION_UNIQUE_KEY, uniqueKey)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so on older devices the status bar keeps
        // its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            getWindow().setStatusBarColor(Color.parseColor("#F7F9FA"))
        }
        setContentView(R.layout.activity_ssl_security_consent_layout)
        val exceptionUniqueKey = getIntent().getStringExtra(EXCEPTION_UNIQUE_KEY)
        // A missing extra is looked up as "-1" instead of null, and a null result closes the
        // screen before any view is bound.
        val details = SSLUtil.getIntentDataFromCache(exceptionUniqueKey ?: "-1")
        if (details == null) {
            finish()
            return
        }
        val messageTV =
            findViewById<TextView>(R.id.ssl_security_consent_layout_message)
        val learnMoreTV =
            findViewById<TextView>(R.id.ssl_security_consent_layout_learn_more_message)
        val confirmTrustCBox =
            findViewById<CheckBox>(R.id.ssl_security_consent_layout_confirm_checkbox)
        val continueActionBtn =
            findViewById<Button>(R.id.ssl_security_consent_layout_continue_action_btn)
        val secondaryActionBtn =
            findViewById<Button>(R.id.ssl_security_consent_layout_secondary_action_btn)
        // The click handler for this button checks the same login state, so the label and the
        // action stay in step.
        if (ZOHOUser.isUserLoggedIn()) {
            secondaryActionBtn.setText(getResources().getString(R.string.framework_ui_label_signout))
        }
        val urlDisplayText = "https://" + details.hostName
        val messageToDisplay = SpannableStringBuilder(
            getResources().getString(R.string.network_ssl_security_consent_message, urlDisplayText)
        )
        // Bold the "https://<host>" part of the message
        val urlHolderStartIndex = messageToDisplay.indexOf("https://", 0, false)
        val urlHolderEndIndex = messageToDisplay.indexOf(details.hostName, urlHolderStartIndex, false) +
            details.hostName.count()
        messageToDisplay.setSpan(
            StyleSpan(Typeface.BOLD),
            urlHolderStartIndex, urlHolderEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        messageTV.setText(messageToDisplay)
        learnMoreTV.setOnClickListener(View.OnClickListener {
            val linkToOpen =
                "https://docs.example/help/on-premise/mobile-app.html#security_alert"
            ZOHOCreator.mobileInterface?.openUrlInBrowser(this@SSLSecurityConsentActivity, linkToOpen)
        })
        // Continue can be pressed only while the box is checked, because unchecking disables it
        // again.
        confirmTrustCBox.setOnCheckedChangeListener(object :
            android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                continueActionBtn.setEnabled(isChecked)
            }
        })
        continueActionBtn.setOnClickListener(View.OnClickListener {
            // The certificate is allowed and the host recorded before the activity finishes, so
            // the caller sees RESULT_OK only after both are done.
            SSLUtil.allowThisCertificate(details)
            SSLUtil.isConsentScreenShown
                .put(details.hostName, true)
            ZOHOCreator.mobileInterface?.notifyConsentScreenShownToUserForSSLError(this@SSLSecurityConsentActivity)
            setResult(RESULT_OK)
            finish()
        })
        secondaryActionBtn.setOnClickListener(View.OnClickListener {
            // When a user is logged in, this activity is not finished here, and closing is left to
            // signOutFromApp.
            if (ZOHOUser.isUserLoggedIn()) {
                ZOHOCreator.mobileInterface?.signOutFromApp(this@SSLSecurityConsentActivity)
            } else {
                finish()
            }
        })
    }
}
