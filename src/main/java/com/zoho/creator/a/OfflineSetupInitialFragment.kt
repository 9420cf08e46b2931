/*
 * Shows the offline setup screen. It lists the applications whose components are kept offline,
 * lets the user turn scheduled auto sync on or off, re-sync or remove a component, and opens a
 * picker to add more. The fragment shares an OfflineSetupViewModel with its host activity, so the
 * loaded lists outlive this fragment while the picker it pushes is showing. onCreate sets
 * mActivity and viewModel, which onViewCreated needs; onViewCreated then binds views, registers
 * LiveData observers and fetches the application list only if none is held yet. The observers call
 * setItemsToAdapter, which switches between the empty layout and the list and shows or hides the
 * toolbar add action through isMenuShouldShown and invalidateOptionsMenu.
 */
package com.zoho.creator.a

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.iterator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties

import java.text.SimpleDateFormat
import java.util.Locale

class OfflineSetupInitialFragment: ZCFragment() {

    /**
     * Set in onCreate by casting the host activity, so the cast throws if the host is not a
     * ZCBaseActivity.
     */
    private lateinit var mActivity: ZCBaseActivity
    /**
     * Written only by setItemsToAdapter, which sets it true for a non-empty list, and read by
     * onPrepareOptionsMenu to hide or show every menu item.
     */
    private var isMenuShouldShown = false
    private var fragmentView: View? = null
    private lateinit var noOfflineComponentLayout: LinearLayout
    private lateinit var offlineComponentListParentLayout: LinearLayout
    private lateinit var recyclerView: CustomRecyclerView
    /**
     * Gives 12-hour times with an AM/PM marker, such as "03:45 PM", in the device's default
     * locale; only the removal dialog uses it.
     */
    private val timeOnlyDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
    private lateinit var viewModel: OfflineSetupViewModel
    private lateinit var autoSyncSwitch: SwitchCompat



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // get the same instance and its data survives this fragment being replaced; activity!!
        // throws if the fragment is not attached.
        viewModel = ViewModelProviders.of(activity!!).get(OfflineSetupViewModel::class.java)
        mActivity = activity as ZCBaseActivity
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        zcFragmentListener?.setTitleInToolbar(mActivity.getString(R.string.creatordashboard_settings_label_offlinesetup))
        return LayoutInflater.from(context).inflate(R.layout.layout_for_offline_setup_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view
        noOfflineComponentLayout = view.findViewById(R.id.offline_setup_no_offline_components_layout)
        offlineComponentListParentLayout = view.findViewById(R.id.offline_setup_offline_components_list_parent_layout)
        recyclerView = view.findViewById(R.id.offline_setup_offline_components_recyclerview)

        autoSyncSwitch = view.findViewById(R.id.offline_setup_offline_components_auto_sync_switch)
        // The switch starts from whether auto sync is actually scheduled, not from its last
        // position on screen.
        autoSyncSwitch.isChecked = OfflineSyncingUtil.isAutoSyncScheduled(mActivity)
        // A click listener fires only on user taps, so the code's own isChecked writes here and in
        // setItemsToAdapter never schedule or cancel work; inside it, isChecked already holds the
        // new state. Turning the switch off both removes the WorkManager task and marks auto sync
        // disabled.
        autoSyncSwitch.setOnClickListener(View.OnClickListener {
            if (autoSyncSwitch.isChecked) {
                OfflineSyncingUtil.scheduleAutoSync(mActivity)
            } else {
                OfflineSyncingUtil.removeSyncTaskInWorkManager(mActivity)
                OfflineSyncingUtil.enableDisableAutoSync(mActivity, false)
            }
        })

        // Must run after fragmentView is set, since registerObservers dereferences it with !!, and
        // before the fetch below so its result reaches the observers.
        registerObservers()

        val addBtn: ZCCustomTextView = view.findViewById(R.id.offline_setup_add_component_text_view)
        addBtn.background = getOfflineSetupAddBtnDrawable()
        addBtn.setTextColor(ZCBaseUtilKt.getColorOnAppThemeColor(mActivity))

        addBtn.setOnClickListener {
            openAppListFragment()
        }

        // Supplies the progress and network-error layout ids for the fetch; retryFun runs the
        // fetch again with this same receiver.
        val properties = asyncProperties(viewModel) {
            progressbarId = R.id.relativelayout_progressbar
            networkErrorId = R.id.networkerrorlayout
            retryFun = {
                viewModel.fetchApplicationList(this)
            }
        }

        // Fetches only when no list is held, so coming back from the picker or recreating the view
        // reuses the view model's data instead of reloading.
        if (viewModel.applicationList.value == null) {
            viewModel.fetchApplicationList(properties)
        }
    }

    private fun registerObservers() {
        // Observers are tied to viewLifecycleOwner, so they stop when this view is destroyed, for
        // example when it is replaced and put on the back stack, and fresh ones are made on the
        // next onViewCreated.
        ZCBaseUtilKt.initViewModel(mActivity, viewModel, fragmentView!!, null)

        viewModel.offlineApplicationList.observe(viewLifecycleOwner, Observer {
            setItemsToAdapter(it)
        })

        // Does nothing until the adapter exists; setItemsToAdapter passes the current in-progress
        // value when it creates the adapter, so earlier updates are not lost.
        viewModel.offlineInProgressList.observe(viewLifecycleOwner, Observer {
            recyclerView.adapter?.let { recyclerViewAdapter ->
                (recyclerViewAdapter as OfflineSetupOfflineComponentsListAdapter).setInProgressList(it)
                recyclerViewAdapter.notifyDataSetChanged()
            }
        })
    }

    fun setMActivityListener(listener: OfflineSyncingFragmentListener) {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.add_component, menu)
        val scale = mActivity.resources.displayMetrics.density
        val addFormMenuItem = menu.findItem(R.id.menu_add_component)
        val addIconStr = mActivity.resources.getString(R.string.icon_add)
        val addFormMenuTextView = CreatorDashboardFragment.getTextViewForFontIconInMenu(mActivity, addIconStr)
        // Converts 38 dp to pixels, for example 114 px at density 3.0; the height of -1 is
        // MATCH_PARENT.
        addFormMenuTextView.layoutParams = ActionBar.LayoutParams((38 * scale).toInt(), -1)
        addFormMenuItem.actionView = addFormMenuTextView
        addFormMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        addFormMenuTextView.setOnClickListener {
            openAppListFragment()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs after each invalidateOptionsMenu from setItemsToAdapter, so the toolbar add action
        // is hidden while the empty layout shows its own add button.
        for (menuItem in menu) {
            menuItem.isVisible = isMenuShouldShown
        }
    }

    override fun getFragmentView(): View? {
        return fragmentView
    }

    override fun reloadComponent() {

    }

    /**
     * A null list and an empty list both lead to the empty layout.
     */
    private fun setItemsToAdapter(list: List<ZCApplication>?) {
        if (!list.isNullOrEmpty()) {
            // The switch is re-read from the scheduler only when the empty layout is already
            // hidden; when moving from empty to list it keeps its current state.
            if (noOfflineComponentLayout.visibility == View.GONE) {
                autoSyncSwitch.isChecked  = OfflineSyncingUtil.isAutoSyncScheduled(mActivity)
            }
            isMenuShouldShown = true
            noOfflineComponentLayout.visibility = View.GONE
            offlineComponentListParentLayout.visibility = View.VISIBLE
            // The adapter is built once. Later updates pass the new list to setItems and redraw;
            // the first build hands the adapter a mutable copy rather than the LiveData's own
            // list.
            if (recyclerView.adapter == null) {
                val inProgressList = viewModel.offlineInProgressList.value
                val onItemClickListener = object : OfflineSetupOfflineComponentsListAdapter.OnItemClickListener {
                    override fun onItemLongClick(zcApp: ZCApplication, zcComponent: ZCComponent) {
                        showAlertDialogForRemovingFromOffline(zcApp, zcComponent)
                    }

                    override fun onRefreshIconClicked(zcApp: ZCApplication, zcComp: ZCComponent) {
                        // Without a network this only shows an alert: no service is started and
                        // nothing is marked in progress.
                        if (!ZCBaseUtil.isNetworkAvailable(mActivity)) {
                            ZCBaseUtil.showAlertDialog(mActivity, mActivity.getString(R.string.commonerror_nonetwork), "")
                        } else {
                            val syncingIntent = Intent(mActivity, OfflineComponentSyncingService::class.java)
                            syncingIntent.putExtra("ZC_APPLICATION", zcApp)
                            syncingIntent.putExtra("ZC_COMPONENT", zcComp)
                            syncingIntent.putExtra("IS_RE_SYNC", true)
                            // From Android O on, startForegroundService is used to start the
                            // service; older versions use startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mActivity.startForegroundService(syncingIntent)
                            } else {
                                mActivity.startService(syncingIntent)
                            }
                            // Marks the component as syncing, so the offlineInProgressList
                            // observer updates its row.
                            viewModel.addToInProgressList(zcComp)
                        }
                    }

                    override fun onCloseIconClicked(zcApp: ZCApplication, zcComp: ZCComponent) {
                        // The close icon removes the component at once, with no confirmation,
                        // unlike the long-press path.
                        viewModel.removeFromOffline(zcApp,zcComp)
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
                recyclerView.adapter = OfflineSetupOfflineComponentsListAdapter(mActivity, list.toMutableList(), inProgressList, onItemClickListener)
                recyclerView.layoutManager = LinearLayoutManager(mActivity)
            } else {
                (recyclerView.adapter as OfflineSetupOfflineComponentsListAdapter).setItems(list)
                recyclerView.adapter?.notifyDataSetChanged()
            }
        } else {
            isMenuShouldShown = false
            noOfflineComponentLayout.visibility = View.VISIBLE
            offlineComponentListParentLayout.visibility = View.GONE
        }
        mActivity.invalidateOptionsMenu()
    }

    private fun openAppListFragment() {
        val offlineSetupFragmentTransaction = mActivity.supportFragmentManager.beginTransaction()
        offlineSetupFragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_to_left, R.anim.fragment_slide_in_from_left, R.anim.fragment_slide_out_to_right)

        // Customer portal and single-app builds skip the application picker and open the component
        // list of ZOHOCreator.currentApplication directly.
        if (ZCBaseUtil.isCustomerPortalApp(mActivity) || ZCBaseUtil.isIndividualMobileCreatorApp(mActivity)) {
            val arguments = Bundle()
            arguments.putParcelable("ZC_APPLICATION", ZOHOCreator.currentApplication)
            val offlineSetupCompListFragment = OfflineSetupComponentListFragment()
            offlineSetupCompListFragment.arguments = arguments
            // Replaces this fragment inside its own container. The "Offline_Setup" back-stack
            // entry lets Back return here, where the activity-scoped view model still holds the
            // list.
            offlineSetupFragmentTransaction.replace(this@OfflineSetupInitialFragment.id, offlineSetupCompListFragment)
            offlineSetupFragmentTransaction.addToBackStack("Offline_Setup")
        } else {
            offlineSetupFragmentTransaction.replace(this@OfflineSetupInitialFragment.id, OfflineSetupAppListFragment())
            offlineSetupFragmentTransaction.addToBackStack("Offline_Setup")
        }
        offlineSetupFragmentTransaction.commit()
    }

    private fun showAlertDialogForRemovingFromOffline(application: ZCApplication, component: ZCComponent) {
        val builder = AlertDialog.Builder(mActivity)
        val view = LayoutInflater.from(context).inflate(R.layout.offline_setup_removal_alert_dialog_layout, null, false)
        builder.setView(view)
        val alertDialog = builder.create();
        val componentNameTextView = view.findViewById<ZCCustomTextView>(R.id.offline_setup_removal_alert_dialog_componentName_textView)
        val syncedTimeTextView = view.findViewById<ZCCustomTextView>(R.id.offline_setup_removal_alert_dialog_syncedTime_textView)

        componentNameTextView.text = component.componentName
        // If the component has no lastSyncedTime, the synced-time view keeps the text from the
        // layout.
        component.lastSyncedTime?.let { lastSyncedTime ->
            syncedTimeTextView.text = OfflineSyncingUtil.getFormattedTimeForSyncedTime(mActivity, timeOnlyDateFormat, lastSyncedTime)
        }

        val removeLayout = view.findViewById<LinearLayout>(R.id.offline_setup_removal_alert_dialog_delete_layout)
        removeLayout?.background = mActivity.resources.getDrawable(R.drawable.ripple_drawable_pre_lollipop)
        removeLayout?.setOnClickListener {
            // Closes the first dialog before the confirmation dialog appears.
            alertDialog.dismiss()
            // Stays an empty string for a component that is neither a form nor a report.
            var confirmationTitle = ""
            if (component.type == ZCComponentType.FORM) {
                confirmationTitle = mActivity.resources.getString(R.string.offlinesetup_offlinecomp_removeconfirmation_form)
            } else if (component.isReportComponent) {
                confirmationTitle = mActivity.resources.getString(R.string.offlinesetup_offlinecomp_removeconfirmation_report)
            }
            val confirmationDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "", confirmationTitle, mActivity.resources.getString(R.string.ui_label_delete))
            // Setting a listener on the button directly replaces the dialog's default click
            // handling, so the dialog is dismissed here only after the removal has run.
            confirmationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                viewModel.removeFromOffline(application,component)
                recyclerView.adapter?.notifyDataSetChanged()
                confirmationDialog.dismiss()
            }
            confirmationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                confirmationDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    /**
     * Returns a state list background for the add button. The unpressed state is a plain
     * theme-color shape; the pressed state draws a translucent black shape over it. Both shapes
     * have 8 dp corners and a 1 dp inset, for example a 16 px radius and a 2 px inset at density
     * 2.0.
     */
    private fun getOfflineSetupAddBtnDrawable(): Drawable {
        val themeColor = ZCBaseUtil.getThemeColor(mActivity)
        val bottomTransparent = Color.parseColor("#1F000000")
        val density = mActivity.resources.displayMetrics.density

        val rippleShape = GradientDrawable()
        rippleShape.setColor(themeColor)
        rippleShape.cornerRadius = 8 * density

        val rippleShapeInner = GradientDrawable()
        rippleShapeInner.setColor(bottomTransparent)
        rippleShapeInner.cornerRadius = 8 * density

        val layerRipple = LayerDrawable(arrayOf<Drawable>(rippleShape, rippleShapeInner))
        // density.toInt() truncates, so at density 1.5 the inset is 1 px while the corner radius
        // is 12 px.
        layerRipple.setLayerInset(0, density.toInt(), density.toInt(), density.toInt(), density.toInt())

        val mainShape = GradientDrawable()
        mainShape.setColor(themeColor)
        mainShape.cornerRadius = 8 * density

        val layerMain = LayerDrawable(arrayOf<Drawable>(mainShape))
        layerMain.setLayerInset(0, density.toInt(), density.toInt(), density.toInt(), density.toInt())

        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), layerRipple)
        // The negative attribute means "not pressed", so this entry covers every state the pressed
        // entry does not.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_pressed), layerMain)

        return stateListDrawable
    }
}
