/*
 * Models the signed-in account and keeps one shared current user in the companion object that the
 * rest of the framework reads through currentUser. The stored token in userStorage decides whether
 * a user counts as current. getUserObject loads that token and builds a user whose profile fields
 * are filled by XMLParserKt. In OAuth mode, callers supply the user through setZOHOUser instead.
 * Parcel support carries only a subset of the profile, and the data-centre getters prefer the
 * current user's values before falling back to storage.
 */
package com.zoho.creator.framework.user

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.UserStorage
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.utils.XMLParserKt
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.runBlocking

class ZOHOUser : Parcelable {

  /**
   * The setter is private, but copyValues may replace this list with another user's list instance.
   */
  var emailAddresses: MutableList<String> = ArrayList()
    private set

  var displayName: String? = ""
  var fullName: String? = null
  var language: String? = null
  var country: String? = null
  var timeZone: String? = null

  var loginName: String? = null
  private var dataCenter: String? = null
  private var dclBd: String? = null
  private var isPfx: String? = null
  var zuId: String? = null
  var isUserHaveInstallGalleryAppPermission: Boolean = false
  var isC6Account: Boolean = false
  var gender: Int = 0
  var myWorkSpaceId: String? = null
  var defaultWorkSpaceId: String? = null
  var authToken: String? = null
    private set

  // Becomes the current user when a non-empty token is already stored
  constructor() {
    if (authToken != null) {
        userCredential = this
    } else {
        // The token is read twice; the second read supplies the value kept in authToken.
        val storagedToken = userStorage?.loadAuthToken()
        if (!storagedToken.isNullOrEmpty()) {
            userCredential = this
            authToken = userStorage?.loadAuthToken()
        } else if (!ZOHOCreator.oAuthImplementationEnabled) {
            userCredential = null
        }
    }
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, including both zuId reads. Fields
   * not in the parcel keep their defaults, and this constructor never changes the shared current
   * user.
   */
  constructor(`in`: Parcel) {
      displayName = `in`.readString()
      zuId = `in`.readString()
      `in`.readList(emailAddresses, String::class.java.classLoader)
      zuId = `in`.readString()
      fullName = `in`.readString()
      loginName = `in`.readString()
      isUserHaveInstallGalleryAppPermission = `in`.readByte().toInt() != 0
  }

  @Throws(ZCException::class)
  constructor(
    displayName: String, fullName: String, eMailAddresses: MutableList<String>, loginName: String,
    zuId: String
  ) {
      this.displayName = displayName
      this.fullName = fullName
      emailAddresses = eMailAddresses
      this.loginName = loginName
      this.zuId = zuId
  }

  @Throws(ZCException::class)
  private constructor(accessToken: String, isNetworkAvailable: Boolean) {
      // Both the token and the shared current user are set before the profile is fetched, so the
      // current user already points here during the blocking call.
      authToken = accessToken
      userCredential = this
      // runBlocking holds the calling thread until the suspend parser finishes.
      runBlocking {
          XMLParserKt.setZohoUserDetails(
              this@ZOHOUser, isNetworkAvailable, false, false
          )
      }
  }

  /**
   * Does not copy authToken, dataCenter, dclBd or isPfx. Assigning emailAddresses shares the same
   * list object, so later edits show in both users.
   */
  fun copyValues(toCopyZohoUser: ZOHOUser) {
      displayName = toCopyZohoUser.displayName
      zuId = toCopyZohoUser.zuId
      fullName = toCopyZohoUser.fullName
      emailAddresses = toCopyZohoUser.emailAddresses
      language = toCopyZohoUser.language
      country = toCopyZohoUser.country
      timeZone = toCopyZohoUser.timeZone
      loginName = toCopyZohoUser.loginName
      isUserHaveInstallGalleryAppPermission = toCopyZohoUser.isUserHaveInstallGalleryAppPermission
      gender = toCopyZohoUser.gender
      isC6Account = toCopyZohoUser.isC6Account
      defaultWorkSpaceId = toCopyZohoUser.defaultWorkSpaceId
      myWorkSpaceId = toCopyZohoUser.myWorkSpaceId
  }


  @Throws(ZCException::class)
  suspend fun setZohoUserDetailsForOAuth(isNetworkAvailable: Boolean) {
    XMLParserKt.setZohoUserDetails(
      this, isNetworkAvailable, true, false
    )
  }

  /**
   * Does nothing for a user without a token. Otherwise it deletes the stored token, which differs
   * from setUserCredentialNull.
   */
  fun logout() {
    if (authToken != null) {
      userStorage?.removeAuthToken()
      userCredential = null
      profilePicImage = null
    }
  }

  /**
   * Any change to the order here must be mirrored in the Parcel constructor.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(this!!.displayName)
    dest.writeString(zuId)
    dest.writeList(emailAddresses)
    dest.writeString(zuId)
    dest.writeString(fullName)
    dest.writeString(loginName)
    dest.writeByte((if (isUserHaveInstallGalleryAppPermission) 1 else 0).toByte())
  }

  override fun describeContents(): Int {
    return 0
  }


  companion object {

    @JvmField
    val CREATOR = object : Parcelable.Creator<ZOHOUser> {
      override fun createFromParcel(parcel: Parcel): ZOHOUser {
        return ZOHOUser(parcel)
      }

      override fun newArray(size: Int): Array<ZOHOUser?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Supplies the token and data-centre values used whenever no current user provides them.
     */
    var userStorage: UserStorage? = null
      @JvmStatic set
    var profilePicImage: Bitmap? = null
      @JvmStatic set
    /**
     * The single shared current user. Constructors, getUserObject, setZOHOUser, logout and the
     * clearing helpers all write it.
     */
    private var userCredential: ZOHOUser? = null

    internal val currentUser: ZOHOUser?
        get() = userCredential

    @JvmStatic
    @Throws(ZCException::class)
    fun getUserObject(isNetworkAvailable: Boolean): ZOHOUser? {
        // A user is built lazily only once: when none is current, storage exists and OAuth is off.
        // In all other cases the existing value, possibly null, is returned.
        if (userCredential == null && userStorage != null
            && !ZOHOCreator.oAuthImplementationEnabled
        ) {
        val storagedToken = userStorage?.loadAuthToken()
        storagedToken?.let {
          try {
            userCredential = ZOHOUser(storagedToken, isNetworkAvailable)
          } catch (e: ZCException) {
            throw e
          }
        }
      }
      return userCredential
    }

    @Throws(ZCException::class)
    fun setZOHOUser(zohoUser: ZOHOUser) {
      userCredential = zohoUser

    }

    @JvmStatic
    fun setUserCredentialNull() {
        userCredential = null
        profilePicImage = null
    }

    @JvmStatic
    fun isUserLoggedIn(): Boolean
    {
        val zcoAuthHelper: ZCOauthHelper? = ZOHOCreator.zcoAuthHelper
        // A signed-in OAuth helper is enough. Failing that, any non-null stored token counts,
        // including an empty one, whereas the no-arg constructor needs a non-empty one.
        val isAuthTokenAvailable = zcoAuthHelper != null && zcoAuthHelper.isUserSignedIn()
        if (isAuthTokenAvailable) {
            return true
        }
        var storagedToken:String? = null
        if(userStorage != null) {
            storagedToken = userStorage?.loadAuthToken()
        }

        return storagedToken != null
    }

    @JvmStatic
    fun getAuthTokenForOAuth():String?
    {
        var storagedToken:String? = null
        if(userStorage != null) {
            storagedToken = userStorage?.loadAuthToken()
        }
        return storagedToken
    }

    fun getZohoUserObjectForMigration() : ZOHOUser?
    {
        val tokenCheck = getAuthTokenForOAuth()
        if(tokenCheck == null)
        {
            return null;
        }
        // The no-arg constructor sees the token checked just above. If it is non-empty, the object
        // registers itself as current before its details are parsed.
        val zohoUserObject = ZOHOUser()
        try {
            runBlocking {
                // Details are parsed offline, since the network flag is false. Any ZCException is
                // only printed, so a partly filled user can still be returned.
                XMLParserKt.setZohoUserDetails(
                    zohoUserObject, false, false, false
                )
            }
        } catch (e: ZCException) {
            e.printStackTrace()
        }
        // Clearing afterwards detaches the returned object from the shared state, leaving no
        // current user.
        setUserCredentialNull()
        return zohoUserObject
    }

    fun getDclPfx(): String?{
        // The current user's dataCenter is used when present. Otherwise the stored prefix is
        // returned, or null without storage.
        if(userCredential != null && userCredential!!.dataCenter != null)
            return userCredential!!.dataCenter
        var storagedToken:String? = null
        if(userStorage != null) {
            storagedToken = userStorage?.loadDclPfx()
        }
        return storagedToken
    }

    fun getDclBd(): String?{
        // Same fallback order as getDclPfx: the current user's dclBd first, then storage, then
        // null.
        if(userCredential != null && userCredential!!.dclBd != null)
            return userCredential!!.dclBd
        if(userStorage != null) {
            return userStorage?.loadDclBd()
        }
        return null
    }

    fun isPfx(): String?{
        if(userCredential != null && userCredential!!.isPfx != null)
            return userCredential!!.isPfx
        if(userStorage != null) {
            return userStorage?.isPfx()
        }
        return null
    }

  }
}
