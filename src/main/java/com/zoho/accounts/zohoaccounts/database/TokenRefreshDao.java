package com.zoho.accounts.zohoaccounts.database;

/**
 * Data access for the TokenRefreshInfo table. Nothing in this library reads or writes it yet.
 */
public interface TokenRefreshDao {
}
