/*
 * Exposes one fixed domain name through a companion property.
 */
package com.zoho.accounts.zohoaccounts

class AccountsDomain {
    companion object {
        /**
         * The default accounts domain, the one AccountsConfig always lists.
         */
        val comDomain = "accounts.example"
    }
}
