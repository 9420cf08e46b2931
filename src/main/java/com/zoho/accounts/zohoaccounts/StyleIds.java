/*
 * Holds one fixed integer constant, themeStyle, as a public static field.
 */
package com.zoho.accounts.zohoaccounts;

public abstract class StyleIds {
    public static final int themeStyle = 2131951625;
}
