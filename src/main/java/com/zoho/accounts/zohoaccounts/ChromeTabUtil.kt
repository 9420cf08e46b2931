package com.zoho.accounts.zohoaccounts

import android.content.Context
import android.content.Intent

class ChromeTabUtil {

    fun startActivityOfChromeTab(intent: Intent, context: Context) {
        context.startActivity(intent)
    }
}
