/*
 * Holds three fixed integer constants as public static fields for other code to reference.
 */
package com.zoho.accounts.zohoaccounts;

public abstract class ThemeIds {
    public static final int primaryIconId = 2130903046;
    public static final int secondaryIconId = 2130903047;
    public static final int tintId = 2130903053;
}
