/*
 * Connects the app's analytics calls to the ZAnalytics SDK, and keeps every entry point on the
 * companion object so callers need no instance. Event logging goes through one lookup that turns
 * an integer id into a ZAEventProtocol constant. Ids it cannot map are dropped without an error.
 * The user-binding methods share one in-memory email field that records the account last bound to
 * the SDK, so a repeat call for that same account does nothing. When the SDK has no details for an
 * account, a consent dialog is shown, and the button pressed decides how the account is tracked.
 * Feedback, crash, usage-stat and remote-config calls pass straight through to the SDK, turning
 * its callbacks into the app's own callback types. The per-email preference queries dereference
 * the SDK's stored details with !!, so they must only be called for an email the SDK already
 * knows.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import com.zoho.bookings.a.R
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.ui.base.CommonInterfaceForJAnalyticsUtil
import com.zoho.creator.ui.base.RemoteConfigFetchStatusCallback
import com.zoho.zanalytics.AttachmentStatus
import com.zoho.zanalytics.ShakeForFeedback
import com.zoho.zanalytics.SupportSDK
import com.zoho.zanalytics.SupportStatus
import com.zoho.zanalytics.ZAEventProtocol
import com.zoho.zanalytics.ZAEvents
import com.zoho.zanalytics.ZAnalytics
import com.zoho.zanalytics.ZAnalyticsEvents
import com.zoho.zanalytics.ZAnalyticsNonFatal
import com.zoho.zanalytics.ZRemoteConfig
import org.json.JSONObject

class CreatorJAnalyticsUtil : CommonInterfaceForJAnalyticsUtil {
    companion object {

        /**
         * Log tag, used only when SDK initialisation throws.
         */
        private val TAG = "CreatorJAnalyticsUtil"

        /**
         * Email of the account last bound to the SDK in this process. It is null at start and
         * reset to null by removeUserInstanceFromAnalytics. It is set only after the user presses
         * a consent button, or at once when the SDK already holds details for the user. So while a
         * consent dialog is still open it keeps its previous value, and setUserInstance compares
         * against it to skip repeat work.
         */
        private var jAnalyticsUserInstanceEmailID: String? = null

        /**
         * Turns an app-wide event id into the SDK event constant with one when expression. For
         * example, 3006 yields ZAEvents.CalendarReport.Filter_Clicked, 1006 yields
         * ZAEvents.MapReport.MyLocation_Clicked and 15000 yields ZAEvents.ListReport.Accessed. Any
         * id not listed here goes to ProductFlavorInterfaceImpl.getEnumForProductSpecificEventId,
         * and its result, null included, is returned unchanged.
         */
        private fun getEnumForEventId(eventId: Int): ZAEventProtocol? {
            var event: ZAEventProtocol? = null

            // Kotlin's when takes the first branch whose constant equals eventId, and ids are
            // listed in no numeric order. To find an id, search for it rather than relying on
            // where it sits.
            when (eventId) {
                3006 -> event = ZAEvents.CalendarReport.Filter_Clicked
                3007 -> event = ZAEvents.CalendarReport.Filter_Modified
                3008 -> event = ZAEvents.CalendarReport.Filter_Performed
                3009 -> event = ZAEvents.CalendarReport.Filter_Removed
                3005 -> event = ZAEvents.CalendarReport.CustomFilter_Clicked
                3010 -> event = ZAEvents.CalendarReport.Search_Clicked
                3011 -> event = ZAEvents.CalendarReport.Search_Performed
                3013 -> event = ZAEvents.CalendarReport.Search_Removed
                3012 -> event = ZAEvents.CalendarReport.Search_Modified
                3003 -> event = ZAEvents.CalendarReport.Load_Failed
                3000 -> event = ZAEvents.CalendarReport.Accessed
                3002 -> event = ZAEvents.CalendarReport.Refreshed
                3004 -> event = ZAEvents.CalendarReport.GroupedReport_Failed
                3001 ->event = ZAEvents.CalendarReport.GroupedReport_Accessed
                3014 -> event = ZAEvents.CalendarReport.Header_ArrowClicked
                3015 -> event = ZAEvents.CalendarReport.Header_DateClicked
                3016 -> event = ZAEvents.CalendarReport.Swiped
                3017 -> event = ZAEvents.CalendarReport.Month_Date_Clicked
                3018 -> event = ZAEvents.CalendarReport.Month_LongPressed
                3019 -> event = ZAEvents.CalendarReport.Week_LongPressed
                3020 -> event = ZAEvents.CalendarReport.Day_LongPressed
                3021 -> event = ZAEvents.CalendarReport.Group_Day_Expanded
                3022 -> event = ZAEvents.CalendarReport.Group_Day_Collapsed
                3023 -> event = ZAEvents.CalendarReport.PrintRecord
                3024 -> event = ZAEvents.CalendarReport.CustomAction_Executed
                3025 -> event = ZAEvents.CalendarReport.CustomAction_SubformRecord_Executed

                // Composite-field search and search-history ids for the calendar report. The
                // kanban and list-report groups below have matching entries under their own ids.
                3026 -> event = ZAEvents.CalendarReport.CompositeField_RegularSearch
                3027 -> event = ZAEvents.CalendarReport.CompositeField_SubFieldSearch
                3028 -> event = ZAEvents.CalendarReport.SearchHistory_Applied
                // Kanban report ids start here and run through the 13000s.
                13000 -> event = ZAEvents.KanbanReport.Accessed
                13014 -> event = ZAEvents.KanbanReport.Filter_Performed
                13013 -> event = ZAEvents.KanbanReport.Filter_Modified
                13015 -> event = ZAEvents.KanbanReport.Filter_Removed
                13020 -> event = ZAEvents.CalendarReport.PrintRecord
                13021 -> event = ZAEvents.KanbanReport.CustomAction_Executed
                13022 -> event = ZAEvents.KanbanReport.CustomAction_SubformRecord_Executed

                13023 -> event = ZAEvents.KanbanReport.CompositeField_RegularSearch
                13024 -> event = ZAEvents.KanbanReport.CompositeField_SubFieldSearch

                13025 -> event = ZAEvents.KanbanReport.SearchHistory_Applied

                13012 -> event = ZAEvents.KanbanReport.Filter_Clicked
                13008 -> event = ZAEvents.KanbanReport.Group_Clicked
                13010 -> event = ZAEvents.KanbanReport.Group_Modified
                13009 -> event = ZAEvents.KanbanReport.Group_Performed
                13011 -> event = ZAEvents.KanbanReport.Group_Removed
                13016 -> event = ZAEvents.KanbanReport.Sort_Clicked
                13018 -> event = ZAEvents.KanbanReport.Sort_Modified
                13019 -> event = ZAEvents.KanbanReport.Sort_Removed
                13017 -> event = ZAEvents.KanbanReport.Sort_Performed
                13004 -> event = ZAEvents.KanbanReport.Search_Clicked
                13005 -> event = ZAEvents.KanbanReport.Search_Performed
                13006 -> event = ZAEvents.KanbanReport.Search_Modified
                13007 -> event = ZAEvents.KanbanReport.Search_Removed
                13001 -> event = ZAEvents.KanbanReport.Record_Dropped_iPad
                13002 -> event = ZAEvents.KanbanReport.Record_Dropped_iPhone
                13003 -> event = ZAEvents.KanbanReport.AddRecord
                // Form ids run from 4000 to 4023, and several entries are out of numeric order,
                // such as 4022 and 4023 before 4020.
                4000 -> event = ZAEvents.Form.Accessed_Alone
                4001 -> event = ZAEvents.Form.Accessed_ViewAddForm
                4002 -> event = ZAEvents.Form.Accessed_EditForm
                4003 -> event = ZAEvents.Form.Accessed_BuilkEditForm
                4005 -> event = ZAEvents.Form.Accessed_Subform
                4004 -> event = ZAEvents.Form.Accessed_LookupForm
                4006 -> event = ZAEvents.Form.Geo_Fencing_Form_Accessed
                4007 -> event = ZAEvents.Form.Opened_Camera_Before_Form
                4008 -> event = ZAEvents.Form.Opened_Scanner_Before_Form
                4009 -> event = ZAEvents.Form.Submit_Triggered_After_Scan
                4010 -> event = ZAEvents.Form.StateLess_Form_Button_Clicked
                4011 -> event = ZAEvents.Form.SubmitButton_Clicked
                4012 -> event = ZAEvents.Form.ResetButton_Clicked
                4013 -> event = ZAEvents.Form.CancelButton_Clicked
                4014 -> event = ZAEvents.Form.Unknown_Button_Type

                4015 -> event = ZAEvents.Form.Image_Capture_Timer_Triggered

                4016 -> event = ZAEvents.Form.Image_Cropping_Aspect_Ratio


                4017 -> event = ZAEvents.Form.Image_Picked_From_Gallery


                4018 -> event = ZAEvents.Form.Image_Picked_From_Camera

                4019 -> event = ZAEvents.Form.PhoneField_OpenContacts
                4022 -> event = ZAEvents.Form.FormLayout_RightLeft
                4023 -> event = ZAEvents.Form.Form_NewSubformEntry

                4020 -> event = ZAEvents.Form.FileUpload_SizeExceeded
                4021 -> event = ZAEvents.Form.ImageAnnotationActivityCalled
                // The only Dashboard id in the table.
                6018 -> event = ZAEvents.Dashboard.Notifications_ItemClicked
                // App-shortcut ids 2000 to 2002, one per component list a shortcut was added from.
                2000 -> event = ZAEvents.AppShortcuts_Android.Shortcut_Added_AppList_Component
                2001 -> event = ZAEvents.AppShortcuts_Android.Shortcut_Added_Favorites_Component
                2002 -> event = ZAEvents.AppShortcuts_Android.Shortcut_Added_Recent_Component
                // List-report ids start here and continue through 15053. 15048 appears further
                // down, after the offline-report block.
                15044 -> event = ZAEvents.ListReport.PushNotification_Enabled
                15045 -> event = ZAEvents.ListReport.PushNotification_Disabled
                15014 -> event = ZAEvents.ListReport.Filter_Clicked
                15015 -> event = ZAEvents.ListReport.Filter_Modified
                15016 -> event = ZAEvents.ListReport.Filter_Performed
                15017 -> event = ZAEvents.ListReport.Filter_Removed
                15035 -> event = ZAEvents.ListReport.CopyLink
                15013 -> event = ZAEvents.ListReport.Group_Removed
                15022 -> event = ZAEvents.ListReport.Show_Clicked
                15023 -> event = ZAEvents.ListReport.Hide_Clicked
                15010 -> event = ZAEvents.ListReport.Group_Clicked
                15012 -> event = ZAEvents.ListReport.Grouping_Modified
                15011 -> event = ZAEvents.ListReport.Grouping_Performed
                15024 -> event = ZAEvents.ListReport.Query_Summary_Clicked
                15026 -> event = ZAEvents.ListReport.EditRecord
                15027 -> event = ZAEvents.ListReport.EditRecord_Bulk
                15029 -> event = ZAEvents.ListReport.DuplicateRecords
                15018 -> event = ZAEvents.ListReport.Sort_Clicked
                15020 -> event = ZAEvents.ListReport.Sort_Modified
                15019 -> event = ZAEvents.ListReport.Sort_Performed
                15021 -> event = ZAEvents.ListReport.Sort_Removed
                15002 -> event = ZAEvents.ListReport.Pull_To_Refresh
                15006 -> event = ZAEvents.ListReport.Search_Clicked
                15007 -> event = ZAEvents.ListReport.Search_Performed
                15008 -> event = ZAEvents.ListReport.Search_Modified
                15009 -> event = ZAEvents.ListReport.Search_Removed
                15028 -> event = ZAEvents.ListReport.DeleteRecords
                15025 -> event = ZAEvents.ListReport.AddRecord
                15003 -> event = ZAEvents.ListReport.Load_More_Records
                15005 -> event = ZAEvents.ListReport.CustomFilter_Applied
                15004 -> event = ZAEvents.ListReport.Load_Failed
                15001 -> event = ZAEvents.ListReport.GroupedReport_Accessed
                15000 -> event = ZAEvents.ListReport.Accessed
                15030 -> event = ZAEvents.ListReport.PrintRecord_Bulk
                15031 -> event = ZAEvents.ListReport.PrintRecord
                15032 -> event = ZAEvents.ListReport.CustomAction_Executed
                15033 -> event = ZAEvents.ListReport.CustomAction_SubformRecord_Executed
                15034 -> event = ZAEvents.ListReport.ExportRecord

                15047 -> event = ZAEvents.ListReport.CompositeField_RegularSearch
                15046 -> event = ZAEvents.ListReport.CompositeField_SubFieldSearch
                15036 -> event = ZAEvents.ListReport.SearchHistory_Applied
                15037 -> event = ZAEvents.ListReport.Search_Condition_Removed
                15038 -> event = ZAEvents.ListReport.Search_Value_Removed
                15039 -> event = ZAEvents.ListReport.Search_Cleared
                15053 -> event = ZAEvents.ListReport.Cleared_All_Queries
                15040 -> event = ZAEvents.ListReport.GoOffline
                15041 -> event = ZAEvents.ListReport.GoOnline
                15042 -> event = ZAEvents.ListReport.RemoveOffline
                15043 -> event = ZAEvents.ListReport.AccessedInOffline
                15049 -> event = ZAEvents.ListReport.SaveOffline
                15050 -> event = ZAEvents.ListReport.SaveOffline_Cancelled
                15051 -> event = ZAEvents.ListReport.Onboarding_Shown
                15052 -> event = ZAEvents.ListReport.Accessed_Aggregrate_Summary
                // Offline-report ids 16000 to 16023, many matching list-report actions under their
                // own group.
                16002 -> event = ZAEvents.OfflineReport.PrintRecord_Bulk
                16001 -> event = ZAEvents.OfflineReport.PrintRecord
                16003 -> event = ZAEvents.OfflineReport.CopyLink
                16000 -> event = ZAEvents.OfflineReport.Offline_Report_Accessed_From_SectionList
                16004 -> event = ZAEvents.OfflineReport.Search_Clicked
                16005 -> event = ZAEvents.OfflineReport.Search_Performed
                16006 -> event = ZAEvents.OfflineReport.Search_Modified
                16007 -> event = ZAEvents.OfflineReport.Search_Removed
                16008 -> event = ZAEvents.OfflineReport.Group_Clicked
                16009 -> event = ZAEvents.OfflineReport.Grouping_Performed
                16010 -> event = ZAEvents.OfflineReport.Grouping_Modified
                16011 -> event = ZAEvents.OfflineReport.Group_Removed
                16012 -> event = ZAEvents.OfflineReport.Filter_Clicked
                16013 -> event = ZAEvents.OfflineReport.Filter_Modified
                16014 -> event = ZAEvents.OfflineReport.Filter_Performed
                16015 -> event = ZAEvents.OfflineReport.Filter_Removed
                16016 -> event = ZAEvents.OfflineReport.Sort_Clicked
                16017 -> event = ZAEvents.OfflineReport.Sort_Performed
                16018 -> event = ZAEvents.OfflineReport.Sort_Modified
                16019 -> event = ZAEvents.OfflineReport.Sort_Removed
                16020 -> event = ZAEvents.OfflineReport.Show_Clicked
                16021 -> event = ZAEvents.OfflineReport.Hide_Clicked
                16022 -> event = ZAEvents.OfflineReport.Query_Summary_Clicked
                16023 -> event = ZAEvents.OfflineReport.Cleared_All_Queries
                15048 -> event = ZAEvents.ListReport.SyncWithAppleWatch
                // Settings ids 17000 to 17016, with 17015 and 17016 listed before 17013 and 17014.
                17000 -> event = ZAEvents.Settings.Passcode_SetPasscode
                17001 -> event = ZAEvents.Settings.Passcode_RemovePasscode
                17002 -> event = ZAEvents.Settings.RateUs_Clicked
                17003 -> event = ZAEvents.Settings.About_Clicked
                17004 -> event = ZAEvents.Settings.Feedback_Clicked
                17005 -> event = ZAEvents.Settings.PrivacyPolicy_Clicked
                17006 -> event = ZAEvents.Settings.Shake2Feedback_Enabled
                17007 -> event = ZAEvents.Settings.Shake2Feedback_Disabled
                17008 -> event = ZAEvents.Settings.Analytics_Screen_Accessed
                17009 -> event = ZAEvents.Settings.FeedBack_Before_SignIn
                17010 -> event = ZAEvents.Settings.StateRestoration_Clicked
                17011 -> event = ZAEvents.Settings.StateRestoration_Enabled
                17012 -> event = ZAEvents.Settings.StateRestoration_Disabled
                17015 -> event = ZAEvents.Settings.Enabled_StateRestoration_At_AppLaunch
                17016 -> event = ZAEvents.Settings.Disabled_StateRestoration_At_AppLaunch
                17013 -> event = ZAEvents.Settings.Passcode_Enabled
                17014 -> event = ZAEvents.Settings.Passcode_Disabled
                // Login ids 11000 to 11005.
                11000 -> event = ZAEvents.Login.Login_GoogleUser
                11001 -> event = ZAEvents.Login.Login_ChinaUser
                11002 -> event = ZAEvents.Login.Login_ChinaUser_GCM_Unavailable
                11003 -> event = ZAEvents.Login.LoginError_OAuth
                11004 -> event = ZAEvents.Login.AppInvite_InstallRefererApi
                11005 -> event = ZAEvents.Login.AppInvite_BroadcastReceiver
                // Common ids 12001 to 12008. 12000 is listed separately further down.
                12001 -> event = ZAEvents.Common.MultiWindowMode_UsageCount
                12002 -> event = ZAEvents.Common.FeedbackForm_PositiveButton_clicked
                12003 -> event = ZAEvents.Common.FeedbackForm_NegativeButton_clicked
                    12008 -> event = ZAEvents.Common.FeedbackForm_Submit
                12006 -> event = ZAEvents.Common.ErrorReporting
                12004 -> event = ZAEvents.Common.OutOfMemoryError
                12005 -> event = ZAEvents.Common.AppMemoryInfo
                12007 -> event = ZAEvents.Common.PlayServices_CheckFailed_Android
                // Open-URL ids 5000 to 5012, covering both the URL type and whether it opens in
                // the same or a new window.
                5000 -> event = ZAEvents.OpenURL.UrlType_Application
                5001 -> event = ZAEvents.OpenURL.UrlType_Component
                5002 -> event = ZAEvents.OpenURL.UrlType_RecordEdit
                5004 -> event = ZAEvents.OpenURL.UrlType_RecordPrint
                5003 -> event = ZAEvents.OpenURL.UrlType_RecordPdf
                5005 -> event = ZAEvents.OpenURL.UrlType_RecordSummary
                5006 -> event = ZAEvents.OpenURL.UrlType_Script
                5007 -> event = ZAEvents.OpenURL.UrlType_PrintOrPdf
                5008 -> event = ZAEvents.OpenURL.UrlType_FileUpload
                5009 -> event = ZAEvents.OpenURL.UrlType_FileOrImageDownload
                5010 -> event = ZAEvents.OpenURL.DeepLink_FromOtherApp
                5011 -> event = ZAEvents.OpenURL.Type_SameWindow
                5012 -> event = ZAEvents.OpenURL.Type_NewWindow
                // Approval ids 7000 to 7007.
                7002 -> event = ZAEvents.Approvals.ApprovalAccessed_inIpad
                7004 -> event = ZAEvents.Approvals.OpenSummary_iPhone
                7005 -> event = ZAEvents.Approvals.OpenSummary_iPad
                7006 -> event = ZAEvents.Approvals.ApproverActionPerformed_iPhone
                7007 -> event = ZAEvents.Approvals.ApproverActionPerformed_iPad
                7000 -> event = ZAEvents.Approvals.ApprovalsPending_Accessed
                7001 -> event = ZAEvents.Approvals.ApprovalsCompleted_Accessed
                7003 -> event = ZAEvents.Approvals.FilteredByForm
                // Section-list ids 8000 to 8009.
                8000 -> event = ZAEvents.SectionList.Accessed_OneColumnLayout
                8001 -> event = ZAEvents.SectionList.Accessed_OneColumnCardLayout
                8002 -> event = ZAEvents.SectionList.Accessed_SlidingPaneLayout
                8003 -> event = ZAEvents.SectionList.Accessed_BottomBarLayout
                8004 -> event = ZAEvents.SectionList.Accessed_SingleComponentLayout
                8005 -> event = ZAEvents.SectionList.SectionList_SearchBar_Clicked
                8006 -> event = ZAEvents.SectionList.SectionList_WithIcon_Accessed
                8007 -> event = ZAEvents.SectionList.SectionList_WithoutIcon_Accessed
                8008 -> event = ZAEvents.SectionList.AppSettings_Accessed
                8009 -> event = ZAEvents.SectionList.Translation_Performed
                9000 -> event = ZAEvents.OfflineForm.OfflineForm_WithLookup_Accessed
                9001 -> event = ZAEvents.OfflineForm.Syncing
                // Page ids 10000 to 10008.
                10000 -> event = ZAEvents.Page.ExternalDataUse
                10001 -> event = ZAEvents.Page.PageEmbed
                10002 -> event = ZAEvents.Page.ReportEmbed
                10003 -> event = ZAEvents.Page.SummaryEmbed
                10004 -> event = ZAEvents.Page.FormEmbed
                10005 -> event = ZAEvents.Page.Print_Clicked
                10006 -> event = ZAEvents.Page.Pdf_Clicked
                10007 -> event = ZAEvents.Page.Print_OpenUrl
                10008 -> event = ZAEvents.Page.Pdf_OpenUrl
                // Map-report ids 1000 to 1015.
                1000 -> event = ZAEvents.MapReport.Accessed
                1001 -> event = ZAEvents.MapReport.Load_Failed
                1002 -> event = ZAEvents.MapReport.Search_Clicked
                1003 -> event = ZAEvents.MapReport.Footer_Search_Clicked
                1004 -> event = ZAEvents.MapReport.SearchLocation_Clicked
                1005 -> event = ZAEvents.MapReport.Recent_Search_Location_Clicked
                1006 -> event = ZAEvents.MapReport.MyLocation_Clicked
                1007 -> event = ZAEvents.MapReport.MyLocation_Clicked_In_Search_Page
                1008 -> event = ZAEvents.MapReport.SingleRecordMarker_Clicked
                1009 -> event = ZAEvents.MapReport.MultiRecordMarker_Clicked
                1010 -> event = ZAEvents.MapReport.Get_Direction_Clicked_For_Apple_Map
                1011 -> event = ZAEvents.MapReport.Get_Direction_Clicked_For_GoogleMaps
                1012 -> event = ZAEvents.MapReport.GoogleMap_CannotBeLoaded
                1013 -> event = ZAEvents.MapReport.PrintRecord
                1014 -> event = ZAEvents.MapReport.CustomAction_Executed
                1015 -> event = ZAEvents.MapReport.CustomAction_SubformRecord_Executed
                12000 -> event = ZAEvents.Common.NightTimeUsage

                // Record-summary ids 14000 and 14001.
                14000 -> event = ZAEvents.RecordSummary.RelatedBlock_ViewAll_Clicked
                14001 -> event = ZAEvents.RecordSummary.RelatedBlock_LoadMore_Clicked
                else -> event = ProductFlavorInterfaceImpl.getEnumForProductSpecificEventId(eventId)
            }

            // Null here means neither this table nor the product-specific lookup knew the id. Both
            // addEvent overloads treat that as "log nothing".
            return event

        }

        /**
         * Logs an event without properties. An id that maps to null causes no SDK call and no
         * error. For example, addEvent(2001) sends
         * ZAEvents.AppShortcuts_Android.Shortcut_Added_Favorites_Component.
         */
        @JvmStatic
        fun addEvent(eventId: Int) {
            val eventType = getEnumForEventId(eventId)
            if (eventType != null)
                ZAnalyticsEvents.addEvent(eventType)
        }

        @JvmStatic
        fun addEvent(eventId: Int, customValues: HashMap<String, String>) {
            val eventType = getEnumForEventId(eventId)
            if (eventType != null)
                ZAnalyticsEvents.addEvent(eventType,customValues)
        }

        /**
         * Files a BUG-type support ticket through SupportSDK and relays only the ticket's success
         * or failure to successCallback. The explicit attachment list passed to the SDK is always
         * a new empty list. Any log file reaches the SDK only through the ShakeForFeedback call
         * below.
         */
        @JvmStatic
        fun reportError(context: Context, feedbackMessage: String, isDebugMode: Boolean, logsUriList: MutableList<Uri>, successCallback: TaskStatusCallback) {

            // Only the first Uri is registered as the log file, and any further entries are
            // ignored. An empty list registers nothing, and the ticket is still sent.
            if (!logsUriList.isEmpty()) {
                ShakeForFeedback.setAcceptableFileForLogs(logsUriList[0])
            }

            // isDebugMode fills two SDK arguments. The literal false sits where submitFeedback
            // passes followUpRequired.
            SupportSDK.sendSupportTicket(SupportSDK.Type.BUG, feedbackMessage, isDebugMode, isDebugMode, false, ArrayList<Uri>(), object : SupportStatus() {
                override fun onSuccess() {
                    successCallback.onSuccess()
                }

                override fun onFailure() {

                    successCallback.onFailure()
                }
            }, object : AttachmentStatus {
                // Attachment outcomes are not forwarded, so the caller's callback hears only about
                // the ticket itself.
                override fun onSuccess(message: String?) {
                }

                override fun onFailure(message: String?) {
                }
            })
        }

        @JvmStatic
        fun submitFeedback(context: Context, feedbackMessage: String, isDebugMode: Boolean, followUpRequired: Boolean, logsUriList: MutableList<Uri>, successCallback: TaskStatusCallback) {
            if (!logsUriList.isEmpty()) {
                ShakeForFeedback.setAcceptableFileForLogs(logsUriList[0])
            }

            SupportSDK.sendSupportTicket(SupportSDK.Type.FEEDBACK, feedbackMessage, isDebugMode, isDebugMode, followUpRequired, ArrayList<Uri>(), object : SupportStatus() {
                override fun onSuccess() {
                    successCallback.onSuccess()
                }

                override fun onFailure() {
                    successCallback.onFailure()
                }

            }, object : AttachmentStatus {
                override fun onSuccess(message: String?) {
                }

                override fun onFailure(message: String?) {
                }

            })
        }

        /**
         * Starts the SDK for the application. Any exception is logged under TAG and swallowed, so
         * a failed init does not stop the caller. A message that is null is logged as an empty
         * string.
         */
        fun initZAnalytics(application: Application) {
            try {
                ZAnalytics.init(application)
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
            }
        }

        /**
         * Binds the user to the SDK only when the SDK already holds details for the first email.
         * An unknown user is left unbound, no dialog appears and no callback is involved.
         */
        fun setUserInstanceOnlyIfAlreadySet(activity: Activity, currentZOHOUser: ZOHOUser?) {
            setUserInstance(activity, currentZOHOUser, null, true)
        }

        /**
         * Binds the user and asks for consent when the SDK has no details for the email. It
         * returns true only when the dialog was shown, and then callback.OnDismiss fires later
         * from a dialog button. In every other case OnDismiss fires before this returns.
         */
        fun setUserInstanceAndShowConsentDialog(activity: Activity, currentZOHOUser: ZOHOUser?, callback: CommonInterfaceForJAnalyticsUtil.AnalyticsUserConsentDialog?): Boolean {
            return setUserInstance(activity, currentZOHOUser, callback, false);
        }

        /**
         * Four outcomes. (1) No usable email, or the email is already bound: dismiss and return
         * false. (2) Unknown user with onlyIfAlreadySet true: do nothing, dismiss and return
         * false. (3) Unknown user with onlyIfAlreadySet false: show the consent dialog and return
         * true. (4) Known user: bind at once, run the one-time tracking check, dismiss and return
         * false.
         */
        private fun setUserInstance(activity: Activity, currentZOHOUser: ZOHOUser?, callback: CommonInterfaceForJAnalyticsUtil.AnalyticsUserConsentDialog?, onlyIfAlreadySet: Boolean): Boolean {
            val emailIDList = currentZOHOUser?.emailAddresses
            // Only the first address counts. A null user, an empty list or an empty first address
            // is treated as no account, and the callback is still dismissed so a caller waiting on
            // it can go on.
            if (emailIDList == null || emailIDList.size <= 0 || emailIDList[0].length <= 0) {
                callback?.OnDismiss()
                return false
            }

            val currentUserInstanceEmailID = emailIDList[0]
            // Stops work for an account that is already bound. For example, calling again after
            // the user chose a consent option returns false with no new dialog.
            if (currentUserInstanceEmailID == jAnalyticsUserInstanceEmailID) {
                callback?.OnDismiss()
                return false
            }

            // Set to true only on the branch that shows the dialog. It is both the return value
            // and the switch that keeps the final OnDismiss from firing early.
            var shouldShowConsentDialog = false
            // A null result means the SDK has no stored details for this email, which is what
            // sends control into the consent path.
            val zAnalyticsUser = ZAnalytics.getUserDetails(currentUserInstanceEmailID)
            if (zAnalyticsUser == null) {
                if (!onlyIfAlreadySet) {
                    shouldShowConsentDialog = true
                    val zAnalyticsUserInstance = ZAnalytics.getUserInstance()
                    // The email is set on the shared SDK user instance before the dialog opens, so
                    // whichever button is pressed applies its consent type to this account.
                    zAnalyticsUserInstance.setEmailId(currentUserInstanceEmailID)
                    val builder = AlertDialog.Builder(activity, 0)
                    builder.setTitle(activity.getString(R.string.zanalytics_user_permission_title))
                    builder.setMessage(activity.getString(R.string.zanalytics_user_permission_desc))
                    // Not cancelable, so the dialog can only be closed through one of its three
                    // buttons. Each button records a consent type, caches the email and dismisses
                    // the callback.
                    builder.setCancelable(false)
                    // Negative button: ANONYMOUS. Neutral button: DONT_TRACK. Positive button:
                    // WITH_ID. All three go through setUserWithNoConsent on the instance captured
                    // above.
                    builder.setNegativeButton(activity.getString(R.string.zanalytics_user_permission_opt2), DialogInterface.OnClickListener { _, _ ->
                        zAnalyticsUserInstance.setUserWithNoConsent(ZAnalytics.User.DefaultType.ANONYMOUS)
                        jAnalyticsUserInstanceEmailID = currentUserInstanceEmailID
                        callback?.OnDismiss()
                    })
                    builder.setNeutralButton(activity.getString(R.string.zanalytics_user_permission_opt3), DialogInterface.OnClickListener { _, _ ->
                        zAnalyticsUserInstance.setUserWithNoConsent(ZAnalytics.User.DefaultType.DONT_TRACK)
                        jAnalyticsUserInstanceEmailID = currentUserInstanceEmailID
                        callback?.OnDismiss()
                    })
                    builder.setPositiveButton(activity.getString(R.string.zanalytics_user_permission_opt1), DialogInterface.OnClickListener { _, _ ->
                        zAnalyticsUserInstance.setUserWithNoConsent(ZAnalytics.User.DefaultType.WITH_ID)
                        jAnalyticsUserInstanceEmailID = currentUserInstanceEmailID
                        callback?.OnDismiss()
                    })

                    val dialog = builder.create()
                    // AlertDialog.getButton returns the buttons only once the dialog has been
                    // shown, so the gravity changes that follow must come after show.
                    dialog.show()
                    (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).gravity = Gravity.RIGHT
                    (dialog.getButton(DialogInterface.BUTTON_POSITIVE)).gravity = Gravity.RIGHT
                    (dialog.getButton(DialogInterface.BUTTON_NEUTRAL)).gravity = Gravity.RIGHT

                    // Both Login preference flags are written as true when the consent dialog is
                    // shown. commit writes them synchronously, so the known-user branch finds the
                    // first flag already set and skips its one-time tracking check.
                    val prefListner = activity.getSharedPreferences("Login", Context.MODE_PRIVATE)
                    val editor = prefListner.edit()
                    editor.putBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_4_4_UPDATE", true)
                    editor.putBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_5_0_UPDATE", true)
                    editor.commit()
                }
            } else {
                // Known user: bind the shared instance to this email and cache the email at once,
                // since no choice is pending.
                val zAnalyticsUserInstance = ZAnalytics.getUserInstance()
                zAnalyticsUserInstance.setEmailId(currentUserInstanceEmailID)
                zAnalyticsUserInstance.setUser(activity, 0, null)

                jAnalyticsUserInstanceEmailID = currentUserInstanceEmailID
                val prefListner = activity.getSharedPreferences("Login", Context.MODE_PRIVATE)

                // Runs once per install, because the flag is set to true as soon as the check
                // passes. Only when usage stats and crash reporting are both enabled for this
                // email does it change the tracking mode. If isTrackingAnonymously is true it
                // calls trackWithEmailId; otherwise it calls trackAnonymously.
                if (!prefListner.getBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_4_4_UPDATE", false)) {
                    prefListner.edit().putBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_4_4_UPDATE", true).commit()
                    // The !! lookups inside these helpers rely on the non-null getUserDetails
                    // result that led into this branch for the same email.
                    if (isUsageStatsEnabled(currentUserInstanceEmailID) && isCrashReportingEnabled(currentUserInstanceEmailID)) {
                        if (isTrackingAnonymously(currentUserInstanceEmailID))
                            zAnalyticsUserInstance.trackWithEmailId()
                        else
                            zAnalyticsUserInstance.trackAnonymously()
                    }
                }
            }

            // While the consent dialog is shown, the buttons dismiss the callback instead
            if (!shouldShowConsentDialog)
                callback?.OnDismiss()
            // True tells the caller that OnDismiss is still to come from the dialog.
            return shouldShowConsentDialog
        }

        /**
         * Unbinds the user's first email from the SDK and clears the cached email, so the next
         * setUserInstance call for any account runs in full. A null user or an empty list does
         * nothing. Unlike setUserInstance, an empty first address is still passed to the SDK.
         */
        fun removeUserInstanceFromAnalytics(currentZOHOUser: ZOHOUser?) {
            val emailIDList = currentZOHOUser?.emailAddresses
            if (emailIDList != null && emailIDList.size > 0) {
                val zAnalyticsUserInstance = ZAnalytics.getUserInstance()
                zAnalyticsUserInstance.setEmailId(emailIDList[0])
                zAnalyticsUserInstance.removeUser()
                jAnalyticsUserInstanceEmailID = null
            }
        }

        /**
         * Hands the activity to the SDK's crash dialog, passing 0 and null for its remaining
         * parameters.
         */
        fun showLastSessionCrashedDialog(mActivity: Activity) {
            ZAnalytics.showLastSessionCrashedDialog(mActivity, 0, null)
        }

        /**
         * Records a caught throwable as a non-fatal report with extra JSON properties. The
         * overload below sends the throwable on its own.
         */
        fun setNonFatalException(throwable: Throwable, customProps: JSONObject) {
            ZAnalyticsNonFatal.setNonFatalException(throwable, customProps)
        }

        fun setNonFatalException(throwable: Throwable) {
            ZAnalyticsNonFatal.setNonFatalException(throwable)
        }

        /**
         * Enabling only turns the SDK on. Disabling first calls
         * MobileUtil.checkAndNotifyMultiWindowModePref with true, then turns the SDK off.
         */
        fun sendUsageStats(application: Application, isUsageStatsEnabled: Boolean) {
            if (isUsageStatsEnabled) {
                ZAnalytics.enable(application)
            } else {
                MobileUtil.checkAndNotifyMultiWindowModePref(application, true)
                ZAnalytics.disable(application)
            }
        }

        /**
         * Works through the SDK's current-user calls and takes no email, unlike the is... queries
         * below, which look up a given address.
         */
        fun enableCrashReporting(isEnabled: Boolean) {
            if (isEnabled)
                ZAnalytics.reportCrashForCurrentUser()
            else
                ZAnalytics.dontReportCrashForCurrentUser()
        }

        /**
         * Acts on the shared SDK user instance. true switches it to anonymous tracking, and false
         * switches it back to tracking with the email id.
         */
        fun trackAnonymously(isEnabled: Boolean) {
            if (isEnabled)
                ZAnalytics.getUserInstance().trackAnonymously()
            else
                ZAnalytics.getUserInstance().trackWithEmailId()
        }

        /**
         * Reads the SDK's stored details for the email. The !! throws NullPointerException when
         * the SDK holds none, so callers must pass an email the SDK already knows. The two queries
         * below have the same precondition.
         */
        fun isUsageStatsEnabled(emailAddress: String): Boolean {
            return ZAnalytics.getUserDetails(emailAddress)!!.isUsageStatsEnabled
        }

        fun isCrashReportingEnabled(emailAddress: String): Boolean {
            return ZAnalytics.getUserDetails(emailAddress)!!.isCrashReportingEnabled
        }

        fun isTrackingAnonymously(emailAddress: String): Boolean {
            return ZAnalytics.getUserDetails(emailAddress)!!.isTrackingAnonymously
        }

        /**
         * Fetches one remote-config key, passing fetchFromNetwork straight to the SDK. A
         * successful fetch that returns a null map is reported as onFailure, so the caller's
         * onSuccess always receives a non-null map.
         */
        fun fetchRemoteConfigValue(key: String, fetchFromNetwork: Boolean, callback: RemoteConfigFetchStatusCallback) {
            ZRemoteConfig.fetchValue(key, fetchFromNetwork, object : ZRemoteConfig.ConfigFetchStatus {
                override fun onSuccess(map: LinkedHashMap<String, String>?) {
                    if(map != null){
                        callback.onSuccess(map)
                    } else {
                        callback.onFailure()
                    }
                }

                override fun onFailure() {
                    callback.onFailure()
                }
            })
        }

        /**
         * Returns true unconditionally.
         */
        fun isJAnalyticsExists(): Boolean {
            return true
        }
    }
}
