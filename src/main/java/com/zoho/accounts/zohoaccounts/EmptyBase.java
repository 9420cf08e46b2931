/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package com.zoho.accounts.zohoaccounts;

public abstract class EmptyBase {}
