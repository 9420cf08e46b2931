/*
 * The queries DBHelper runs on user rows; the List methods are raw, so callers cast their elements
 * to AppUser.
 */
package app.user.db;

import com.zoho.accounts.zohoaccounts.AppUser;

import java.util.List;

/**
 * Data access for the sign-in library's APPUSER table (implemented by AppUserDaoImpl).
 */
public interface AppUserDao {
    void deleteByZuid(String zuid);

    AppUser findSignedInById(String zuid);

    void update(AppUser appUser);

    void insert(AppUser appUser);

    void updateProfileTime(String zuid, String profileUpdatedTime);

    /**
     * DBHelper reads and updates a single user through this lookup and treats a null result as no
     * such user.
     */
    AppUser findListById(String zuid);

    List findLoggedInAndNotSignedIn(List list);

    List findLoggedIn();

    List getAll();
}
