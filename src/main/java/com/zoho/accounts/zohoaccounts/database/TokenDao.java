/*
 * Declares storage operations for OAuth token rows, each looked up by a zuid and a token type.
 */
package com.zoho.accounts.zohoaccounts.database;

import java.util.List;

public interface TokenDao {
    void insert(TokenTable tokenTable);

    void update(String new_zuid, String new_scopes, String type, String new_token, long expiry);

    void deleteAllOf(String zuid);

    TokenTable get(String zuid,String type);

    List<TokenTable> getTokens(String zuid,String type);
}
