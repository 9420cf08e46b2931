/*
 * Delivers an auth token string to a caller through a callback. When OAuth is enabled and the call
 * is on the main thread, this AsyncTask runs on a serial executor: onTokenFetchStart fires first,
 * then the token arrives on the main thread in onPostExecute. Off the main thread, the token is
 * fetched synchronously and delivered at once. Without OAuth, the stored user's token is passed
 * only if a portal ID is set and a user exists. If neither holds, or a ZCException is thrown, no
 * callback fires.
 */
package com.zoho.creator.ui.base;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.utils.ZOHOCreator;

public class AccessTokenFetchTask extends AsyncTask<Object, Object, String> {
   private AccessTokenFetchCallback accessTokenFetchCallback;

   public static void getAccessToken(final AccessTokenFetchCallback callback) {
      if (callback == null) {
         return;
      }

      try {
         if (ZOHOCreator.INSTANCE.getOAuthImplementationEnabled()) {
            // getAccessTokenSync blocks, so on the main thread the fetch moves to the background
            // task instead of running inline.
            if (isMainThread()) {
               new AccessTokenFetchTask(callback).executeOnExecutor(ZCAsyncTask.ZC_SERIAL_ASYNC_EXECUTOR);
            } else {
               callback.onTokenFetchCompleted("Zoho-oauthtoken " + ZOHOCreator.INSTANCE.getZCOAuthHelper().getAccessTokenSync());
            }
         } else if (ZOHOCreator.getPortalID() != 0L && ZOHOCreator.getZohoUser(true) != null) {
            callback.onTokenFetchCompleted(ZOHOCreator.getZohoUser(true).getAuthToken());
         }
      } catch (ZCException e) {
      }

   }

   public static boolean isMainThread() {
      boolean isMain;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         isMain = Looper.getMainLooper().isCurrentThread();
      } else if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
         isMain = true;
      } else {
         isMain = false;
      }

      return isMain;
   }

   private AccessTokenFetchTask(AccessTokenFetchCallback accessTokenFetchCallback) {
      this.accessTokenFetchCallback = accessTokenFetchCallback;
   }

   protected String doInBackground(Object... params) {
      if (ZOHOCreator.INSTANCE.getOAuthImplementationEnabled()) {
         String token;
         try {
            // This runs on the executor's worker thread, so the blocking call does not stall the
            // UI.
            token = "Zoho-oauthtoken " + ZOHOCreator.INSTANCE.getZCOAuthHelper().getAccessTokenSync();
         } catch (Exception e) {
            // Any failure yields an empty string rather than null, so the callback still receives
            // onTokenFetchCompleted.
            token = "";
         }

         return token;
      } else {
         return "";
      }
   }

   protected void onPostExecute(String token) {
      AccessTokenFetchCallback callback = this.accessTokenFetchCallback;
      if (callback != null) {
         callback.onTokenFetchCompleted(token);
      }

   }

   protected void onPreExecute() {
      AccessTokenFetchCallback callback = this.accessTokenFetchCallback;
      if (callback != null) {
         callback.onTokenFetchStart();
      }

   }

   public interface AccessTokenFetchCallback {
      void onTokenFetchCompleted(String token);

      void onTokenFetchStart();
   }
}
