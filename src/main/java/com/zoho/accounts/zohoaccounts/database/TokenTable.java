/*
 * Mutable row holder: callers set and read its public fields directly, with no check of type or
 * expiry.
 */
package com.zoho.accounts.zohoaccounts.database;

/**
 * One row of the IAMOAuthTokens table. type is "AT" (access token), "RT" (refresh token) or "CS"
 * (client secret); expiry is epoch milliseconds, -1 for tokens that do not expire.
 */
public class TokenTable {
    public String ZUID;
    public String token;
    public String scopes;
    public long expiry;
    public String type;
}
