/*
 * A TextWatcher placed on the server domain field that rewrites the accounts field after each
 * change.
 */
package com.zoho.creator.a

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the accounts domain of the domain switcher in step with the typed server domain: the
 * server's service name (the part before the first dot) becomes "accounts".
 */
class CreatorUrlWatcher(private val accountsURL: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (!accountsURL.isEnabled || s == null) return
        val text = s.toString()
        val dot = text.indexOf('.')
        // No dot, or a dot at the start, leaves the accounts field alone; for example, x.y.z gives
        // accounts.y.z.
        if (dot > 0) {
            val accounts = "accounts" + text.substring(dot)
            // Skipping equal text avoids resetting the accounts field on every keystroke.
            if (accountsURL.text.toString() != accounts) accountsURL.setText(accounts)
        }
    }
}
