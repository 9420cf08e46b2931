/*
 * Declares storage operations on user records: listing, lookup, insert, update and delete by zuid,
 * plus queries on SSO users.
 */
package com.zoho.accounts.zohoaccounts.database;

import java.util.List;

public interface UserDao {
    List<UserTable> getAll();

    UserTable find(String zuid);

    void insert(UserTable user);

    void update(UserTable user);

    void delete(String zuid);

    void deleteSSOUser();

    UserTable getSSOUser();

    List<UserTable> getSsoUsersExceptInAccountManager(List<String> ammededZUIDS);
}
