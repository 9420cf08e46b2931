/*
 * Bridges the Flutter side to Android for push notifications over one MethodChannel. It answers
 * Dart calls for permission, settings screens, badge clearing, the device token, the key pair and
 * the timezone, and it pushes events back through sendEvent. State lives in this singleton's
 * fields, so setUpChannel must run first; until then no call is answered and sendEvent does
 * nothing. The device token and the Base64 private key are kept in SharedPreferences: the token
 * listener and getPublicKey write them, and getDeviceToken and decryptMessage read them. A
 * permission request parks its Result until the host forwards the outcome to onPermissionResult.
 */
package app.notification

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import badge.BadgeCounter
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.zoho.accounts.zohoaccounts.K_2
import crypto.PushCrypto
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone

object NotificationPlugin {

    private const val PREFS_NAME_FALLBACK = "NotificationPrefs"
    private const val PERMISSION_REQUEST_CODE = 1001

    /**
     * Null until setUpChannel runs; sendEvent drops events while it is null.
     */
    private var channel: MethodChannel? = null
    /**
     * Holds the Result of a permission request that is still waiting on the system dialog;
     * onPermissionResult answers it once and then clears it.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set by setInitialData and handed to Dart at most once through getInitialNotification.
     */
    private var pendingInitialData: Map<String, Any?>? = null

    /**
     * Returns the plain text, or null when no private key has been stored yet or when any step
     * throws, Errors included. getPublicKey is what stores the key.
     */
    fun decryptMessage(context: Context, cipherText: String, senderId: String?): String? {
        return try {
            val sdk = PushCrypto.getInstance(context.applicationContext)
            val priv = getPrivateKey(context)
            if (priv.isNullOrEmpty()) return null

            // A failure while reading this value does not stop decryption; null is passed to
            // decrypt instead.
            val currentUserId = try {
                K_2.a.a(context).h()?.C()
            } catch (_: Exception) { null }

            sdk.decrypt(cipherText, priv, currentUserId)
        } catch (_: Throwable) { null }
    }

    /**
     * Must be called before any Dart call or event. It also starts the token fetch, so the first
     * token reaches both the preferences and Dart.
     */
    fun setUpChannel(flutterEngine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.zoho.bookings/notification"
        ).apply {
            setMethodCallHandler { call, result ->
                handleMethodCall(activity, call, result)
            }
        }
        fetchDeviceToken(activity)
    }

    private fun handleMethodCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerNotification" -> registerNotification(activity, result)
            "openNotificationSettings" -> openNotificationSettings(activity, result)
            "getPublicKey" -> getPublicKey(activity, result)
            "getDeviceToken" -> getDeviceToken(activity, result)
            "openAppLanguageSettings" -> openAppLanguageSettings(activity, result)
            "deleteKeyPair" -> deleteKeyPair(activity, result)
            "isNotificationEnabled" -> isNotificationEnabled(activity, result)
            "clearBadge" -> clearBadge(activity, result)
            "getInitialNotification" -> {
                // The payload is read and then cleared, so a second call returns null and the same
                // launch payload is not handled twice.
                val data = pendingInitialData
                pendingInitialData = null
                result.success(data)
            }
            "saveTimezone" -> {
                // A missing argument arrives as null and is rejected in saveTimezone.
                val timezone = call.argument<String>("timezone")
                saveTimezone(activity, timezone, result)
            }
            else -> result.notImplemented()
        }
    }

    // PERMISSION

    private fun registerNotification(activity: Activity, result: MethodChannel.Result) {
        // Before Android 13 no runtime permission is needed to post notifications, so the answer
        // is true without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(true)
            return
        }

        val granted =
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            result.success(true)
        } else {
            // The Result is answered later in onPermissionResult, which the hosting activity must
            // call with the same request code.
            pendingResult = result
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        // Results for other request codes are ignored, and pendingResult is left untouched.
        if (requestCode != PERMISSION_REQUEST_CODE) return

        // An empty results array, as when the request is interrupted, counts as denied.
        val granted =
            grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
        pendingResult?.success(granted)
        pendingResult = null
    }

    // SETTINGS

    private fun openNotificationSettings(activity: Activity, result: MethodChannel.Result) {
        Intent().apply {
            // Android 8 and later have a per-app notification screen; older versions only offer
            // the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:${activity.packageName}")
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also(activity::startActivity)

        result.success(true)
    }

    private fun openAppLanguageSettings(activity: Activity, result: MethodChannel.Result) {
        try {
            // Per-app language settings exist from Android 13; earlier versions are sent to the
            // app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent(Settings.ACTION_APP_LOCALE_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also(activity::startActivity)
                result.success(true)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also(activity::startActivity)
                result.success(true)
            }
        } catch (_: ActivityNotFoundException) {
            // Reached when a device has no locale settings screen; the app details page is opened
            // instead.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also(activity::startActivity)
            result.success(true)
        }
    }

    private fun isNotificationEnabled(activity: Activity, result: MethodChannel.Result) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // areNotificationsEnabled needs Android 7, so older versions report true.
        val enabled =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.areNotificationsEnabled()
            } else {
                true
            }

        result.success(enabled)
    }

    /**
     * Removes every notification this app has posted and passes zero to BadgeCounter.applyCount
     * before reporting success.
     */
    private fun clearBadge(activity: Activity, result: MethodChannel.Result) {
        (activity.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager)
            .cancelAll()

        BadgeCounter.applyCount(activity, 0)

        result.success(true)
    }

    // TOKEN & KEY

    private fun fetchDeviceToken(activity: Activity) {
        // The fetch is asynchronous and the listener runs later, so getDeviceToken can still find
        // nothing if it is called before the fetch completes.
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                storeDeviceToken(activity, task)
            }
    }

    private fun storeDeviceToken(activity: Activity, task: Task<String>) {
        // A failed fetch is dropped: nothing is stored and Dart gets no event.
        if (!task.isSuccessful) return

        val token = task.result

        activity
            .getSharedPreferences(PREFS_NAME_FALLBACK, Context.MODE_PRIVATE)
            .edit()
            .putString("deviceToken", token)
            .apply()

        // Dart receives the token as a map with the single key value, and it can still read the
        // token later through getDeviceToken.
        sendEvent(
            "onTokenReceived",
            mapOf("value" to token)
        )
    }

    private fun getDeviceToken(activity: Activity, result: MethodChannel.Result) {
        val prefs =
            activity.getSharedPreferences(
                PREFS_NAME_FALLBACK,
                Context.MODE_PRIVATE
            )

        // Returns the last stored token, or the NO_TOKEN error until the first successful fetch
        // has been saved.
        prefs.getString("deviceToken", null)?.let(result::success)
            ?: result.error(
                "NO_TOKEN",
                "Device token not available",
                null
            )
    }

    private fun getPublicKey(activity: Activity, result: MethodChannel.Result) {
        try {
            val sdk =
                PushCrypto.getInstance(
                    activity.applicationContext
                )

            // This call swallows any Throwable, so a failure here shows up only through getKeyPair
            // below.
            initialize(activity.applicationContext)

            // A null pair or a null public key yields NO_KEY, and any Exception yields KEY_ERROR
            // with its message.
            val kp = sdk.getKeyPair()

            // The private key stays on the device; only the public key is handed to Dart.
            kp?.private?.let {
                savePrivateKey(
                    activity,
                    encodeBase64(it.encoded)
                )
            }

            // The return ends the method, so the NO_KEY error below is sent only when there is no
            // public key.
            kp?.public?.let {
                result.success(
                    encodeBase64(it.encoded)
                )
                return
            }

            result.error(
                "NO_KEY",
                "Public key not available",
                null
            )

        } catch (e: Exception) {
            result.error("KEY_ERROR", e.message, null)
        }
    }

    private fun deleteKeyPair(activity: Activity, result: MethodChannel.Result) {
        try {
            // Removes only the stored private key string, so decryptMessage returns null until
            // getPublicKey stores a key again.
            activity
                .getSharedPreferences(
                    "PNSKeyPrefs",
                    Context.MODE_PRIVATE
                )
                .edit()
                .remove("pns_private_key")
                .apply()

            result.success(true)
        } catch (e: Exception) {
            result.error("DELETE_KEY_ERROR", e.message, null)
        }
    }

    // INIT & CONFIG

    fun initialize(context: Context) {
        // Any Throwable is swallowed, so callers get no sign of whether a key pair exists.
        try {
            PushCrypto
                .getInstance(context.applicationContext)
                .getKeyPair()
        } catch (_: Throwable) {
        }
    }

    /**
     * Overwrites any payload that Dart has not yet collected.
     */
    fun setInitialData(data: Map<String, Any?>) {
        pendingInitialData = data
    }

    private fun savePrivateKey(context: Context, key: String) {
        context
            .getSharedPreferences(
                "PNSKeyPrefs",
                Context.MODE_PRIVATE
            )
            .edit()
            .putString("pns_private_key", key)
            .apply()
    }

    private fun getPrivateKey(context: Context): String? {
        return context
            .getSharedPreferences(
                "PNSKeyPrefs",
                Context.MODE_PRIVATE
            )
            .getString("pns_private_key", null)
    }

    private fun saveTimezone(
        activity: Activity,
        timezone: String?,
        result: MethodChannel.Result
    ) {
        // Only null is rejected. An empty or blank string is stored as it is, and getUserTimezone
        // later treats it as unset.
        if (timezone == null) {
            result.error("INVALID_TIMEZONE","Timezone cannot be null",null)
            return
        }

        // This file name and the flutter. key prefix are the ones used by Flutter's
        // shared_preferences plugin, so Dart can read the value as userTimezone.
        activity
            .getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
            .edit()
            .putString(
                "flutter.userTimezone",
                timezone
            )
            .apply()
        result.success(true)
    }

    /**
     * Returns the saved zone id, or the device default when it is missing or blank; for example, a
     * saved "  " gives TimeZone.getDefault().id.
     */
    fun getUserTimezone(context: Context): String {
        return context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE)
                .getString("flutter.userTimezone", null)
                ?.takeIf{it.isNotBlank()}?: TimeZone.getDefault().id
    }

    private fun encodeBase64(data: ByteArray): String {
        // Both branches give standard Base64 on a single line; java.util.Base64 needs Android 8,
        // and NO_WRAP keeps the older encoder from adding line breaks.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.util.Base64
                .getEncoder()
                .encodeToString(data)
        } else {
            android.util.Base64.encodeToString(
                data,
                android.util.Base64.NO_WRAP
            )
        }
    }

    // EVENT SENDING

    fun sendEvent(name: String, payload: Any?) {
        // No result callback is passed, so Dart's reply is not observed, and nothing is sent
        // before setUpChannel.
        channel?.invokeMethod(name, payload)
    }
}
