/*
 * Starts the app under Robolectric and moves between screens as a user would. pointAtServer must
 * run first: it clears static state left by an earlier start in this JVM, reads the configuration
 * again and initialises the sign-in library at the given domain. signIn and openApplication are
 * built from launch and follow, which take the intent an activity started and build the next
 * activity from it. waitFor advances the main looper between checks, and visibleTexts and findText
 * walk the window's view tree to read or tap what is shown.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.bookings.a.R
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.framework.LocalServerRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Drives the app under Robolectric as a user would: the launcher activity the manifest names, its
 * sign-in button, and the screens that follow; reads what the screen shows.
 */
object AppStarter {

    /**
     * The settings the start reads: ZCAppConfiguration again, now that urlRequirements.txt names the
     * local server, and the sign-in library's accounts URL (as iam_server_url names it) at the same
     * server. The sign-in library's singletons of an earlier start in this JVM are dropped first.
     */
    fun pointAtServer(app: Application, domain: String) {
        // and with them the access token the handler cached of that start's server, and its database
        val singletons = mapOf("IAMOAuth2SDKImpl" to listOf("instance", "currentUserData"),
            "AccountsHandler" to listOf("accountsHandler", "dbHelper", "oauthAccessTokenCache"), "DBHelper" to listOf("instance"))
        // The fields are private statics, opened by reflection and set to null through a null
        // receiver.
        for ((name, fields) in singletons) for (field in fields) {
            Class.forName("com.zoho.accounts.zohoaccounts.$name").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // and the view model factory that hands that start's application to view models (whose files they would use)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // and the analytics user that start's consent dialog registered, and its binding to the offline download service
        CreatorJAnalyticsUtil::class.java.getDeclaredField("jAnalyticsUserInstanceEmailID").apply { isAccessible = true }.set(null, null)
        (OfflineComponentSyncingServiceApplicationBindingHelper::class.java.getDeclaredField("mConnection").apply { isAccessible = true }.get(null) as OfflineServiceConnection).destroy()
        ZCAppConfiguration.initializeAppConfigurationSettings(app)
        LocalServerRule.goOnline()
        // The accounts base URL is the same domain the configuration points at, with scope "all".
        IAMOAuth2SDK.getInstance(app).init(app.getString(R.string.c_id), "http://$domain",
            app.getString(R.string.redir_url), "all", false)
    }

    /** The launcher activity of the manifest, started as Android starts it. */
    fun launch(app: Application): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent's component, the launcher activity the manifest
        // names.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup runs the activity through create, start and resume, so its views exist and are
        // shown.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Launches the app, taps its sign-in button and opens the screen the sign-in leads to; the
     * analytics consent dialog over it is answered with the button [consent]. [refreshed]: the app
     * list's background refresh has ended, whose last fetch needs the user and shows its loader.
     */
    fun signIn(app: Application, consent: Int = DialogInterface.BUTTON_POSITIVE, refreshed: Boolean = true): Activity {
        val splash = launch(app)
        val button = splash.findViewById<View>(R.id.signin_zoho_btn)
        // The button may be hidden or disabled until the splash screen is ready.
        waitFor { button.isShown && button.isEnabled }
        button.performClick()
        // A device that looks rooted (this machine has su) is warned once; go on as a user does.
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // A null class accepts whatever screen the sign-in starts.
        val next = follow(splash, null)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(consent)?.performClick()
        // Waits for the static flag that marks the background refresh of the list as running.
        if (refreshed) waitFor { !CreatorDashboardFragment.isBackgroundAppRefreshRunning }
        return next
    }

    /** Signs in and opens the application named [name] from the app list: its sections' screen. */
    fun openApplication(app: Application, domain: String, name: String): Activity {
        pointAtServer(app, domain)
        val dashboard = signIn(app)
        waitFor { visibleTexts(dashboard).contains(name) }
        findText(dashboard, name)!!.performClick()
        val appSplash = follow(dashboard, ApplicationSplashScreen::class.java)
        return follow(appSplash, ApplicationDashboardActivityKt::class.java)
    }

    /** Taps the component named [name] in an application's [sections]: the screen it opens. */
    fun openComponent(sections: Activity, name: String): Activity {
        waitFor { findText(sections, name) != null }
        findText(sections, name)!!.performClick()
        // The component's screen type varies, so any started activity is accepted.
        return follow(sections, null)
    }

    /** A tap's end on [view], which the form's buttons act on. */
    fun tapUp(view: View) {
        val time = SystemClock.uptimeMillis()
        // Only an up event is sent, with the same down and event time, at (1, 1) inside the view.
        val up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0)
        view.dispatchTouchEvent(up)
        // Returns the event to the MotionEvent pool once it has been dispatched.
        up.recycle()
    }

    /** The activity that [from] started (of class [expected] when given), created and shown. */
    fun follow(from: Activity, expected: Class<out Activity>?): Activity {
        var intent: Intent? = null
        waitFor {
            // Screens may start activities from the application context as well as from their own,
            // so both queues are read. Reading removes the intent, so one of the wrong class is
            // dropped while waiting.
            intent = shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity
            intent != null && (expected == null || intent!!.component?.className == expected.name)
        }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        // The started intent goes to the new activity, so its extras reach it.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        // The default timeout is 20 s. Running out throws AssertionError rather than returning.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves on with the wall clock, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The check comes after idling, so work posted during the last step is counted.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The texts of the shown text views of the activity's window, in layout order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            // isShown is false when any ancestor is hidden, so a hidden subtree is skipped whole.
            if (!view.isShown) return
            // Blank texts are left out, so empty labels do not shift positions in the list.
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** The shown view whose text is [text], or the nearest clickable parent of it. */
    fun findText(activity: Activity, text: String): View? {
        var found: View? = null
        fun walk(view: View) {
            // Stops at the first exact match in depth-first order.
            if (found != null || !view.isShown) return
            if (view is TextView && view.text.toString() == text) found = view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        var view = found
        // Climbs from a label to a clickable ancestor, such as the row that holds it. If none is
        // clickable, the climb ends at the top view, whose parent is not a View.
        while (view != null && !view.isClickable && view.parent is View) view = view.parent as View
        return view ?: found
    }
}
