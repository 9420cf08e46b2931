/*
 * A host activity whose only content is a bottom sheet with a single tappable line, built in code
 * rather than from a layout.
 */
package com.zoho.accounts.zohoaccounts

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opened from the sign-in tab's menu: offers to sign in on another data centre, which closes the
 * tab with user_change_dc. Dismissing the sheet returns to the tab.
 */
class BottomSheetHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val option = TextView(this)
        option.setText(R.string.accounts_change_dc)
        val padding = NetworkChecker.dpToPx(this, 16f).toInt()
        option.setPadding(padding, padding, padding, padding)
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(option)
        // Relaunches the sign-in activity only when SessionManager currently holds one, then
        // closes the sheet.
        option.setOnClickListener {
            SessionManager.getInstance(this).activity?.relaunchWithReason(AuthError.user_change_dc)
            sheet.dismiss()
        }
        // Every way the sheet closes, by a tap or a dismissal, ends here, so the host activity
        // always finishes with it.
        sheet.setOnDismissListener { finish() }
        sheet.show()
    }
}
