/*
 * Builds on the lollipin AppLockActivity and adds its own layout, a pin row kept in step with the
 * hidden passcode field, a toast on each failure and sign-out for a forgotten passcode.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity
import com.zoho.bookings.a.R

/**
 * The app's passcode screen (app lock): the pin row shows a pin for each digit typed, a wrong
 * passcode is told, and a forgotten one is only reset by signing out.
 */
class CustomPinActivity : AppLockActivity() {

    override fun getContentView(): Int = R.layout.activity_custom_pin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pinRow = findViewById<CustomPasscodeEntryView>(R.id.passcode_entry_view)
        val passcodeField = findViewById<EditText>(android.R.id.edit)
        // the field's own text: the lock screen's watcher, called before this one, may have cleared it
        passcodeField.doAfterTextChanged {
            val digits = passcodeField.text.toString()
            // Example: four pins and the text 12 delete two pins; two pins and the text 1234 add
            // digits[2] and digits[3], each char minus '0' giving its digit.
            while (pinRow.children > digits.length) pinRow.deleteDigit()
            while (pinRow.children < digits.length) pinRow.addDigit(digits[pinRow.children] - '0')
        }
    }

    override fun showForgotDialog() {
        MobileUtil.signOut(this, false)
    }

    override fun onPinFailure(attempts: Int) {
        Toast.makeText(this, getString(R.string.passcode_message_wrongpasscode), Toast.LENGTH_SHORT).show()
    }

    /**
     * A correct passcode needs no step beyond the lock screen's own.
     */
    override fun onPinSuccess(attempts: Int) {
    }
}
