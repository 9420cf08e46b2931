/*
 * Callback interface with one no-argument, no-result method, registered through
 * UserSyncService.addListener.
 */
package app.zennonix.user;

public interface UpdateListener {
    void onComplete();
}
