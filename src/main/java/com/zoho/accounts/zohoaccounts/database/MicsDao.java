package com.zoho.accounts.zohoaccounts.database;

/**
 * Data access for the MICSCache table. Nothing in this library reads or writes it yet.
 */
public interface MicsDao {
}
