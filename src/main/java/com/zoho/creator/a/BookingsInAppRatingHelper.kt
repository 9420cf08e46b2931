/*
 * Decides when to ask the user to rate the app, using usage counters and timestamps kept in one
 * private SharedPreferences file. initialize registers this object for form and page events,
 * records when usage tracking started, caches whether prompting is allowed, and requests a remote
 * config value whose onSuccess or onFailure callback stores the value and recomputes that cache.
 * Form submits and summary-page visits raise counters until the review flow starts. Loading the
 * dashboard after 14 days then shows either the first two-button prompt, or a three-button
 * reprompt at least 7 days after a Later click. Button handlers save the user's choice and update
 * the cached flag, and sign-out reports the saved choice and clears the file.
 */
package com.zoho.creator.a

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.RemoteConfigFetchStatusCallback
import com.zoho.creator.ui.base.TaskListener
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.form.ZCFormDelegate
import com.zoho.creator.ui.page.ZCPageDelegate
import java.util.concurrent.TimeUnit

object BookingsInAppRatingHelper: InAppRatingHelper,RemoteConfigFetchStatusCallback{

    /**
     * Once true, the usage counters stop growing and dashboard loads take the reprompt path. On
     * start it is true if Rate was clicked or Later was clicked at least once.
     */
    private var isAnalysisDoneAndReviewFlowStarted=false
    /**
     * Cached result of isBookingsInAppRatingEnabledInternal; page and form events do nothing while
     * it is false.
     */
    private var isInAppRatingEnabled=false
    private var isTabletUser=false
    /**
     * Lazy, so the version is read on the first eligibility check; the application context must be
     * non-null by then or the !! throws.
     */
    private val appVersionCode by lazy{
        MobileUtilNew.getAppVersionCode(ZCBaseUtil.getApplicationContext()!!)
    }

    /**
     * Every key below is stored in this one file, so clearing it on sign-out resets all counters,
     * timestamps and choices.
     */
    private const val INAPP_RATING_PREF="BOOKINGS_IN_APP_RATING"
    private const val IS_RATE_US_BTN_CLICKED_PREF="IS_RATE_US_BTN_CLICKED"
    private const val IS_DONOTASK_BTN_CLICKED_PREF="IS_DONOTASK_BTN_CLICKED"
    private const val LATER_BTN_LAST_CLICKED_PREF="LATER_BTN_LAST_CLICKED"
    private const val APPTS_SUMMARY_ACCESS_PREF="KEY_APPOINTMENT_SUMMARY_ACCESS_COUNT"

    private const val ANALYSIS_START_TIME_PREF="ANALYSIS_START_TIME"
    private const val APPOINTMENT_FORM_ENTRY_COUNT_PREF="APPOINTMENT_FORM_ENTRY_COUNT"
    private const val TIMEOFF_FORM_ENTRY_COUNT_PREF="TIMEOFF_FORM_ENTRY_COUNT"
    private const val LATER_BTN_CLICK_COUNT_PREF="LATER_BTN_CLICK_COUNT"
    private const val IS_IN_APP_RATING_ENABLED="IS_IN_APP_RATING_ENABLED"

    private val IN_APP_RATING_MIN_DAYS=14

    /**
     * initializeValues runs before the fetch so the cached flag uses the value stored in the
     * previous session; the fetch may then change it asynchronously through onSuccess or
     * onFailure.
     */
    override fun initialize() {
        ZCFormDelegate.registerFormEventListener(this)
        ZCPageDelegate.registerPageEventListener(this)
        initializeValues()
        CreatorJAnalyticsUtil.fetchRemoteConfigValue(IS_IN_APP_RATING_ENABLED, false, this)
    }

    /**
     * The flags are read before the file is cleared. Rate takes precedence over Do not ask again
     * because of the else-if. After clearing, the next initializeValues starts a fresh 14-day
     * window.
     */
    override fun onSignOutSuccess() {
        val preference=ZCBaseUtil.getApplicationContext()!!.getSharedPreferences(
            INAPP_RATING_PREF, Context.MODE_PRIVATE)
        if(preference.getBoolean(IS_IN_APP_RATING_ENABLED,false)){
            ZOHOCreator.addJAnalyticsEvent(20009)
        }
        if (preference.getBoolean(
                IS_RATE_US_BTN_CLICKED_PREF,
                false)){
            ZOHOCreator.addJAnalyticsEvent(20010)
        }else if(preference.getBoolean(
                IS_DONOTASK_BTN_CLICKED_PREF,
                false)){
            ZOHOCreator.addJAnalyticsEvent(20011)
        }
        preference.edit().clear().commit()
    }

    private fun initializeValues() {
        val preference=ZCBaseUtil.getApplicationContext()!!.getSharedPreferences(
            INAPP_RATING_PREF, Context.MODE_PRIVATE)
        // Written only when absent, so the start time survives restarts and is reset only by the
        // clear on sign-out.
        if(!preference.contains(ANALYSIS_START_TIME_PREF))
            preference.edit().putLong(ANALYSIS_START_TIME_PREF,System.currentTimeMillis()).commit()
        isInAppRatingEnabled=isBookingsInAppRatingEnabledInternal()
        isTabletUser=ZOHOCreator.isTablet(ZCBaseUtil.getApplicationContext()!!)
        // A saved Rate click or any Later click means the first prompt was already answered in an
        // earlier session.
        isAnalysisDoneAndReviewFlowStarted=preference.getBoolean(IS_RATE_US_BTN_CLICKED_PREF, false)
                || preference.getInt(LATER_BTN_CLICK_COUNT_PREF,0)>0
    }

    override fun onPageLoaded(activity: AppCompatActivity, zcComponent: ZCComponent) {
        if(!isInAppRatingEnabled)
            return

        // Phone users match only "dashboard" and tablet users only "dashboard_for_ipad". A
        // dashboard load before 14 days falls through to the else-if, which ignores it because the
        // name is not a summary page.
        if(
            (!isTabletUser && zcComponent.componentLinkName=="dashboard" || isTabletUser && zcComponent.componentLinkName=="dashboard_for_ipad")
            && isAppUsedForRequiredMinimumDays(activity)
        ){
            if(isAnalysisDoneAndReviewFlowStarted){
                val laterBtnClickedCount= ZCBaseUtilKt.getIntFromPreferences(activity, INAPP_RATING_PREF,
                    LATER_BTN_CLICK_COUNT_PREF, 0)
                val laterBtnLastClickedTime= ZCBaseUtilKt.getLongFromPreferences(activity,
                    INAPP_RATING_PREF, LATER_BTN_LAST_CLICKED_PREF, -1)
                // Example: one Later click made 8 days ago gives count 1 and 8 days >= 7, so the
                // reprompt shows and the count goes into the event data.
                if(canShowRatingDialogAfterLaterClicked(laterBtnLastClickedTime,laterBtnClickedCount)) {
                    startRateUsFlow(activity,false)
                    val analyticsAdditinalData=HashMap<String,String>()
                    analyticsAdditinalData["LaterClickCount"]=laterBtnClickedCount.toString()
                    ZOHOCreator.addJAnalyticsEvent(20004, analyticsAdditinalData)
                }
            }else if(isComponentAccessCriteriaSatisfied(activity)) {
                // Set before the asynchronous flow starts, so another dashboard load in this
                // session cannot start a second first prompt.
                isAnalysisDoneAndReviewFlowStarted=true
                startRateUsFlow(activity,true)
                ZOHOCreator.addJAnalyticsEvent(20000)
            }
        }else if(!isAnalysisDoneAndReviewFlowStarted &&             //No component access count increment after review flow started
                (!isTabletUser && zcComponent.componentLinkName=="Appointment_Summary" || isTabletUser && zcComponent.componentLinkName=="Appointment_summary_for_ipad")){
            updateAccessCountByOneInPref(activity, APPTS_SUMMARY_ACCESS_PREF)
        }
    }

    /**
     * If the start time is missing, the default 0 makes the duration the whole epoch time, so the
     * check passes.
     */
    private fun isAppUsedForRequiredMinimumDays(context: Context): Boolean {
        val analysisStartTime= ZCBaseUtilKt.getLongFromPreferences(context, INAPP_RATING_PREF,
            ANALYSIS_START_TIME_PREF, 0)
        val timeDuration=System.currentTimeMillis()-analysisStartTime
        return (TimeUnit.MILLISECONDS.toDays(timeDuration) >= IN_APP_RATING_MIN_DAYS)
    }

    /**
     * Example: 1 appointment submit plus 1 time-off submit gives 2, which is true. Time-off
     * submits are added only when appointments are below 2. Otherwise at least 5 summary visits
     * are needed.
     */
    private fun isComponentAccessCriteriaSatisfied(context: Context): Boolean {
        var apptFormCount= ZCBaseUtilKt.getIntFromPreferences(context, INAPP_RATING_PREF,
            APPOINTMENT_FORM_ENTRY_COUNT_PREF, 0)
        if(apptFormCount<2){
            val timeoffFormCount= ZCBaseUtilKt.getIntFromPreferences(context, INAPP_RATING_PREF,
                TIMEOFF_FORM_ENTRY_COUNT_PREF, 0)
            apptFormCount += timeoffFormCount
        }
        if(apptFormCount>=2)
            return true
        val apptSummaryAccessCount= ZCBaseUtilKt.getIntFromPreferences(context, INAPP_RATING_PREF,
            APPTS_SUMMARY_ACCESS_PREF, 0)
        return (apptSummaryAccessCount>=5)
    }

    override fun onStatelessFormButtonActionExecuted(
        activity: AppCompatActivity?,
        zcComponent: ZCComponent,
        zcButton: ZCButton
    ) {
        // Only Submit on the Add_Appointment or Add_Time_Off forms is counted, and only before the
        // review flow starts.
        if(activity == null) return
        if(isInAppRatingEnabled && !isAnalysisDoneAndReviewFlowStarted) {
            if(zcComponent.getComponentLinkName().equals("Add_Appointment")){
                if(zcButton.getLinkName().equals("Submit")){
                    updateAccessCountByOneInPref(activity, APPOINTMENT_FORM_ENTRY_COUNT_PREF)
                }
            } else if(zcComponent.getComponentLinkName().equals("Add_Time_Off")){
                if(zcButton.getLinkName().equals("Submit")){
                    updateAccessCountByOneInPref(activity, TIMEOFF_FORM_ENTRY_COUNT_PREF)
                }
            }
        }
    }

    /**
     * Read-then-write with no upper bound; the result is stored with the value read plus one.
     */
    private fun updateAccessCountByOneInPref(context: Context, preferenceKey: String) {
        val accessCountTillNow= ZCBaseUtilKt.getIntFromPreferences(context, INAPP_RATING_PREF,
            preferenceKey, 0)
        ZCBaseUtilKt.putIntToPreferences(context, INAPP_RATING_PREF, preferenceKey,
            accessCountTillNow + 1)
    }

    /**
     * The dialog is shown only after requestReviewFlow reports back through TaskListener. The
     * object it returns is kept and later passed to launchPlayCoreInAppRatingFlow on Rate.
     */
    private fun startRateUsFlow(activity: AppCompatActivity, isFirstPrompt: Boolean) {
        val rateusHandler = PlayCoreInAppRatingHandler(activity, true)
        rateusHandler.requestReviewFlow(object: TaskListener {
            override fun <T> onTaskFinished(voidObject: T) {
                showRateUsDialog(activity, isFirstPrompt, rateusHandler, voidObject)
            }
        })
    }

    private fun <T> showRateUsDialog(activity: AppCompatActivity, isFirstPrompt: Boolean, rateusHandler: PlayCoreInAppRatingHandler, voidObject: T) {
        // isFirstPrompt is true only for the first prompt from onPageLoaded; reprompts add the Do
        // not ask again choice.
        if(isFirstPrompt){  //2 Button Dialog: Rate (+) <> Later
            val rateusOrLaterDialog=ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                activity, activity.getString(R.string.bookings_inapprating_title),
                activity.getString(R.string.bookings_inapprating_message),
                activity.getString(R.string.creatordashboard_settings_label_rateus),
                activity.getString(R.string.ui_label_later))
            ZCBaseUtil.getAlertDialogButton(rateusOrLaterDialog, AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    //Rate Button Clicked Action
                    onRateUsBtnClicked(rateusOrLaterDialog, activity, rateusHandler, voidObject)
                }
            ZCBaseUtil.getAlertDialogButton(rateusOrLaterDialog, AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener {
                    onLaterButtonClicked(rateusOrLaterDialog, activity)
                }
        }else{                  //3 Button Dialog: Rate (+) <> Do not Ask Again <> Later
            val rateusXLaterDialog=ZCBaseUtilKt.showAlertDialogWithThreeButtons(
                activity, activity.getString(R.string.bookings_inapprating_title),
                activity.getString(R.string.bookings_inapprating_message),
                activity.getString(R.string.creatordashboard_settings_label_rateus),
                activity.getString(R.string.ui_label_donotaskagain),
                activity.getString(R.string.ui_label_later), true)
            rateusXLaterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                //Rate Button Clicked Action
                onRateUsBtnClicked(rateusXLaterDialog, activity, rateusHandler, voidObject)
            }
            rateusXLaterDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                onDoNotAskAgainBtnClicked(rateusXLaterDialog, activity)
            }
            rateusXLaterDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                onLaterButtonClicked(rateusXLaterDialog, activity)
            }
        }
    }

    private fun <T> onRateUsBtnClicked(
        rateusOrXLaterDialog: AlertDialog,
        activity: AppCompatActivity,
        rateusHandler: PlayCoreInAppRatingHandler,
        voidObject: T
    ) {
        //Rate Button Clicked Action
        ZOHOCreator.addJAnalyticsEvent(20001)
        // The saved flag makes isBookingsInAppRatingEnabledInternal return false from now on, and
        // the in-memory flag is cleared below so this session also stops.
        ZCBaseUtilKt.putBooleanToPreferences(activity, INAPP_RATING_PREF,
            IS_RATE_US_BTN_CLICKED_PREF, true)
        rateusOrXLaterDialog.dismiss()
        isInAppRatingEnabled=false
        rateusHandler.launchPlayCoreInAppRatingFlow(voidObject)
    }

    private fun onLaterButtonClicked(rateusOrXLaterDialog: AlertDialog, activity: AppCompatActivity) {
        //Later Button Clicked Action
        ZOHOCreator.addJAnalyticsEvent(20002)
        // Count and timestamp feed canShowRatingDialogAfterLaterClicked. The third Later click
        // makes the count 3, which fails the < 3 check in the recompute below and disables
        // prompting.
        updateAccessCountByOneInPref(activity, LATER_BTN_CLICK_COUNT_PREF)
        activity.getSharedPreferences(INAPP_RATING_PREF, Context.MODE_PRIVATE).edit()
            .putLong(LATER_BTN_LAST_CLICKED_PREF,System.currentTimeMillis()).commit()
        isInAppRatingEnabled=isBookingsInAppRatingEnabledInternal()
        rateusOrXLaterDialog.dismiss()
    }

    private fun onDoNotAskAgainBtnClicked(
        rateusOrXLaterDialog: AlertDialog,
        activity: AppCompatActivity
    ) {
        //Do not Ask Again Button Clicked Action
        ZOHOCreator.addJAnalyticsEvent(20003)
        ZCBaseUtilKt.putBooleanToPreferences(activity, INAPP_RATING_PREF,
            IS_DONOTASK_BTN_CLICKED_PREF, true)
        // Like Rate, this clears isInAppRatingEnabled in memory at once. The saved flag keeps it
        // off after a restart.
        isInAppRatingEnabled=false
        rateusOrXLaterDialog.dismiss()
    }

    override fun onSuccess(result: LinkedHashMap<String, String>) {
        // A missing key or any string other than "true" (case ignored) yields false. The value is
        // stored so the next session's initializeValues can use it before its own fetch returns.
        val isEnabledString=result[IS_IN_APP_RATING_ENABLED]
        val isInAppRatingEnabledValue=isEnabledString?.toBoolean() ?: false
        ZCBaseUtilKt.putBooleanToPreferences(ZCBaseUtil.getApplicationContext()!!,
            INAPP_RATING_PREF, IS_IN_APP_RATING_ENABLED, isInAppRatingEnabledValue)
        isInAppRatingEnabled = isBookingsInAppRatingEnabledInternal()
    }

    override fun onFailure() {
        // Keeps the last stored remote value by recomputing from preferences instead of changing
        // the stored value.
        ZOHOCreator.addJAnalyticsEvent(20012)
        isInAppRatingEnabled=isBookingsInAppRatingEnabledInternal()
    }

    private fun isBookingsInAppRatingEnabledInternal(): Boolean {
        val preference=ZCBaseUtil.getApplicationContext()!!.getSharedPreferences(INAPP_RATING_PREF,
            Context.MODE_PRIVATE)
        // Every condition must hold. Example: version 17, remote value true, no Rate or Do not ask
        // click, and 2 Later clicks gives true; a third Later click or version 18 gives false.
        return (appVersionCode<=17 && preference.getBoolean(IS_IN_APP_RATING_ENABLED,
            false) && !preference.getBoolean(IS_RATE_US_BTN_CLICKED_PREF, false)
                && !preference.getBoolean(IS_DONOTASK_BTN_CLICKED_PREF, false)
                && preference.getInt(LATER_BTN_CLICK_COUNT_PREF, 0)<3)
    }

    private fun canShowRatingDialogAfterLaterClicked(
        laterBtnLastClickedTime: Long,
        timesClickedCount: Int
    ): Boolean {
        // The default -1 for a missing timestamp only comes with a count of 0, which is rejected
        // anyway. A timestamp in the future gives a non-positive difference, which also returns
        // false.
        val sinceLastClicked=System.currentTimeMillis()-laterBtnLastClickedTime
        // Counts 0 and 3 or more return false. Example: count 2 with the last click 6 days ago
        // gives 6 < 7, so false.
        if(timesClickedCount in 1..2 && sinceLastClicked>0){
            return (TimeUnit.MILLISECONDS.toDays(sinceLastClicked)>=7)
        }
        return false
    }

    override fun checkAndShowRatingDialog(activity: AppCompatActivity) {
    }
}
