/*
 * Names the two environment choices, LIVE and LOCAL.
 */
package com.zoho.accounts.zohoaccounts;

public enum Environment2 {
    LIVE, LOCAL
}
