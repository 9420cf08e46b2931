package com.zoho.creator.a

import android.widget.Toast
import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity
import com.zoho.bookings.a.R

/**
 * The app's passcode screen (app lock): a wrong passcode is told, and a forgotten one is only
 * reset by signing out.
 */
class CustomPinActivity : AppLockActivity() {

    override fun showForgotDialog() {
        MobileUtil.signOut(this, false)
    }

    override fun onPinFailure(attempts: Int) {
        Toast.makeText(this, getString(R.string.passcode_message_wrongpasscode), Toast.LENGTH_SHORT).show()
    }

    override fun onPinSuccess(attempts: Int) {
    }
}
