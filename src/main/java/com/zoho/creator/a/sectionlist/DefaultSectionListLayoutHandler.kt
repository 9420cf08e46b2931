/*
 * Drives the status views of the default section list screen: a text view for a no-components
 * message, a message ViewStub for errors, and a banner that counts pending or failed offline
 * entries. initUIObjects must run before handleError so the error views are found.
 * configureOfflineEntriesLayout stores the banner, asks the view model to refresh its offline data
 * and subscribes to that LiveData. Each emission is forwarded to the callback and then sets the
 * banner's visibility, color, text and click target. handleError picks which views to show from
 * the error's subtype.
 */
package com.zoho.creator.a.sectionlist

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewStub
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.a.DashboardOptionsActivity
import com.zoho.creator.a.dashboard.OfflineFormActivity
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class DefaultSectionListLayoutHandler(
    private val activity: ZCBaseActivity,
    private val viewModel: ApplicationDashboardViewModel,
    private val defaultUIHandlerCallback: SectionListLayoutConstructor.DefaultUIHandlerCallback
) {

    /**
     * All four stay null until initUIObjects or configureOfflineEntriesLayout sets them; every use
     * is a null-checked call, so an absent view just skips that update.
     */
    private var noComponentsAvailableTxtView: ZCCustomTextView? = null
    private var offlineEntriesLayout: RelativeLayout? = null
    private var offlineEntriesCountTextView: ZCCustomTextView? = null
    private var messageLayout: ViewStub? = null

    fun initUIObjects() {
        // findViewById yields null when the activity's layout lacks the id, which leaves the field
        // null.
        noComponentsAvailableTxtView = activity.findViewById(R.id.textview_to_display_no_components_available)
        messageLayout = activity.findViewById(R.id.message_layout_container)
    }

    /**
     * With a null layout no banner is stored and no refresh is requested, yet the observer is
     * still registered so the callback keeps receiving data. Each call registers one more
     * observer.
     */
    fun configureOfflineEntriesLayout(offlineEntriesLayout: RelativeLayout?) {
        offlineEntriesLayout?.let {
            this.offlineEntriesLayout = it
            // The cast throws if the id is missing from the banner or its view is not a
            // ZCCustomTextView.
            this.offlineEntriesCountTextView = it.findViewById<View>(R.id.OfflineEntriesCountLayout_TextView_ComponentsInBottomBar) as ZCCustomTextView

            this.offlineEntriesLayout?.bringToFront()
            this.offlineEntriesLayout?.requestFocus()
            viewModel.updateOfflineEntry()
        }

        setOfflineEntriesObserver()
    }

    private fun setOfflineEntriesObserver() {
        // Bound to the activity's lifecycle. The callback gets every emission, null included,
        // before the banner check, so callers are updated even when no banner exists.
        viewModel.offlineDataModelLiveData.observe(activity) { offlineEntryModel ->
            defaultUIHandlerCallback.sendOfflineEntryDataUpdateCallback(offlineEntryModel)
            if (offlineEntriesLayout == null) {
                return@observe
            }

            // A null model or a count of zero hides the banner. A count of 1 uses the singular
            // string; a count of 3 shows "3 " followed by the plural label.
            if (offlineEntryModel != null && offlineEntryModel.recordsCount > 0) {
                offlineEntriesLayout?.bringToFront()
                offlineEntriesLayout?.requestFocus()
                if (offlineEntriesLayout?.visibility != View.VISIBLE) {
                    offlineEntriesLayout?.visibility = View.VISIBLE
                }
                // The click listener is replaced on each emission, so a tap uses the latest count
                // and component reference.
                setOnClickListenerForOfflineEntriesLayout(offlineEntriesLayout, offlineEntryModel)
                // Failed entries use a fixed color and failed-entry strings; other entries use the
                // theme color and offline-entry strings.
                if (offlineEntryModel.isFailedEntries) {
                    offlineEntriesLayout?.setBackgroundColor(Color.parseColor("#F0492D"))
                    if (offlineEntryModel.recordsCount == 1) {
                        offlineEntriesCountTextView?.text = activity.resources.getString(R.string.one_failed_entry)
                    } else {
                        offlineEntriesCountTextView?.text = "${offlineEntryModel.recordsCount} ${activity.resources.getString(R.string.ui_label_failedentries)}"
                    }
                } else {
                    offlineEntriesLayout?.setBackgroundColor(ContextCompat.getColor(activity, R.color.theme_color_one))
                    if (offlineEntryModel.recordsCount == 1) {
                        offlineEntriesCountTextView?.text = activity.resources.getString(R.string.one_offline_entry)
                    } else {
                        offlineEntriesCountTextView?.text = "${offlineEntryModel.recordsCount} ${activity.resources.getString(R.string.applicationlist_label_offlineentries)}"
                    }
                }
            } else {
                offlineEntriesLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Routes by the captured recordsCount: exactly 1 opens the entry form, and any other count
     * opens the dashboard options screen.
     */
    private fun setOnClickListenerForOfflineEntriesLayout(offlineEntriesLayout: RelativeLayout?, offlineEntryModel: ApplicationDashboardViewModel.OfflineEntryDataModel) {
        offlineEntriesLayout?.setOnClickListener {
            // A single entry opens directly in the offline form
            if (offlineEntryModel.recordsCount == 1) {
                val singleEntryActivityIntent = Intent(activity, OfflineFormActivity::class.java)
                val componentReference = offlineEntryModel.singleComponentReference
                if (componentReference != null) {
                    singleEntryActivityIntent.putExtra("ZCCOMPONENT", componentReference)
                }

                // This flag carries network availability at tap time, not the model's
                // isFailedEntries value.
                singleEntryActivityIntent.putExtra("ISFAILEDENTRIES", ZCBaseUtil.isNetworkAvailable(activity))
                singleEntryActivityIntent.putExtra("FROM_COMPONENT_ACTIVITY", true)
                singleEntryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                singleEntryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                activity.startActivity(singleEntryActivityIntent)
            } else {
                // Several entries open the offline entries list in the dashboard options
                val offlineMultipleEntryIntent = Intent(activity, DashboardOptionsActivity::class.java)
                offlineMultipleEntryIntent.putExtra("POSITION", 2)
                offlineMultipleEntryIntent.putExtra("FROM_OFFLINE", false)
                offlineMultipleEntryIntent.putExtra("OFFLINE_ENTRY_EDIT", false)
                offlineMultipleEntryIntent.putExtra("FROM_COMPONENTS", true)
                offlineMultipleEntryIntent.putExtra("LOAD_SCREEN", 4)
                activity.startActivity(offlineMultipleEntryIntent)
            }
        }
    }


    /**
     * Only three ErrorData subtypes change the screen; any other subtype leaves it as it is.
     * GenericError shows its message in the text view and leaves the message layout untouched.
     */
    fun handleError(errorData: ErrorData) {
        errorData.let {
            if (it is GenericError) {
                noComponentsAvailableTxtView?.text = it.message
                noComponentsAvailableTxtView?.visibility = View.VISIBLE
            } else if (it is WorkAppSetupInCompleteError) {
                noComponentsAvailableTxtView?.visibility = View.GONE
                // Making a ViewStub visible inflates it, which is why the title and description
                // views are looked up only after this line.
                messageLayout?.visibility = View.VISIBLE
                val titleMessage = activity.findViewById<ZCCustomTextView>(R.id.title_msg_textview)
                titleMessage?.setText(R.string.sectionlist_workapp_incompletesetup_titlemsg)
                val errorMessage = activity.findViewById<ZCCustomTextView>(R.id.description_msg_textview)
                errorMessage?.setText(R.string.sectionlist_workapp_incompletesetup_errormsg)
            } else if (it is ZCExceptionError) {
                noComponentsAvailableTxtView?.visibility = View.GONE
                messageLayout?.visibility = View.VISIBLE
                // The exception type picks the container for the reload page: type 5 uses
                // relativelayoutformessagedisplay, and any other type uses networkerrorlayout.
                if (it.exception.type == 5) {
                    ZCBaseUtil.showReloadPageForKotlinCoroutine(activity, activity.findViewById(R.id.relativelayoutformessagedisplay), it.exception, it.asyncProperties)
                } else {
                    ZCBaseUtil.showReloadPageForKotlinCoroutine(activity, activity.findViewById(R.id.networkerrorlayout), it.exception, it.asyncProperties)
                }
            }
        }
    }
}
