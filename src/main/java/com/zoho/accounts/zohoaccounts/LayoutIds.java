/*
 * Holds two layout resource ids under short constant names.
 */
package com.zoho.accounts.zohoaccounts;

abstract class LayoutIds {
    static final int CHROME_TAB_LAYOUT = R.layout.activity_chrome_tab;
    static final int FEEDBACK_BUBBLE_LAYOUT = R.layout.feedback_bubble;
}
