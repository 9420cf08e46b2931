/*
 * Token and account identity store. storeZUID writes the user id that getZuid reads back.
 */
package com.zoho.creator.framework.interfaces;

/**
 * Where the app keeps the signed-in user's stored token and identity between launches.
 */
public interface UserStorage {

    String loadAuthToken();

    void removeAuthToken();

    String loadDclPfx();

    String loadDclBd();

    String isPfx();

    String getZuid();

    void storeZUID(String zuid);
}
