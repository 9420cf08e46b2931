/*
 * Shows the approval tasks of the current application, pending or completed according to the
 * component, with a toolbar dropdown that narrows the list to one form. onCreateView inflates the
 * layout and finds the component from the fragment arguments, the activity intent or the
 * framework's current component. It then sets the toolbar title and builds the loading footer.
 * onActivityCreated gets the ApprovalTasksViewModel, wires the scroll and click listeners,
 * observes asyncStatus and starts the first load with state 2002. Each load runs through the view
 * model's executeAsyncTask, and when asyncStatus reaches 2, onPostExecute rebuilds or refreshes
 * the list according to the view model's state.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCApprovalTask
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvoker

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView

class ApprovalTasksListFragment : ZCFragment(), ZCTaskInvoker, CoroutineTaskInvoker {
  /**
   * Toolbar secondary title that opens the form filter dialog. It is assigned in
   * setListenerForToolbar, so onPostExecute relies on onCreateView having reached that call.
   */
  private lateinit var spinnerTextView: TextView
  private lateinit var titleView: TextView
  /**
   * Layout ids handed to the base class through getProgressBarId and getReloadPageId; onCreateView
   * sets them, and the public setters can replace them.
   */
  private var progressBarId = 0
  private var reloadPageId = 0
  private lateinit var viewModel: ApprovalTasksViewModel
  /**
   * Set in onAttach and returned by the getContext override. onCreate can read it because onAttach
   * runs first.
   */
  private lateinit var context: Context
  private lateinit var contentView: View
  private var isShowCrouton: Boolean = false
  private lateinit var listView: ListView
  private lateinit var reloadFooter: View
  /**
   * Screen density set in onCreate and used to turn dp sizes into pixels; at a density of 2.0, a
   * 48dp dialog row is 96 px.
   */
  private var dip: Float = 0.toFloat()
  private var zcApplication: ZCApplication? = null
  private var zcComponent: ZCComponent? = null
  private lateinit var customToolbar: Toolbar


  /**
   * Returns the context stored in onAttach instead of Fragment's nullable one.
   */
  override fun getContext(): Context {
    return context
  }

  override fun doInBackground() {

  }

  /**
   * Setting asyncStatus back to 0 means a later redelivery of the last LiveData value, for example
   * to a new view observer, does not run this handler again.
   */
  override fun onPostExecute() {
    viewModel.asyncStatus.value = 0

    // 2000, 2001 and 2002 are the view model's load states
    if (viewModel.state == 2000 && viewModel.approvalTasks != null && !viewModel.approvalTasks!!.isEmpty()) {
        // Rebuilds the adapter over all loaded tasks. Filter labels are rebuilt as the all-forms
        // label at index 0 followed by formDisplayNames, so label i matches formLinkNames[i - 1].
        mAdapter = ApprovalTasksListAdapter(context, viewModel.approvalTasks!!)
      viewModel.list = ArrayList()
      viewModel.list!!.add(0, getString(R.string.approval_message_allforms))
      viewModel.list!!.addAll(viewModel.formDisplayNames!!)

      // A size of 2 means there is exactly one form, so the dropdown is hidden and made inert.
      if (viewModel.list!!.size == 2) {
        spinnerTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE
        spinnerTextView.setOnClickListener(null)
      } else {
        spinnerTextView.visibility = View.VISIBLE
        // currentFormFilter indexes the label list; for example, 1 shows the first form's name.
        spinnerTextView.text = viewModel.list!![viewModel.currentFormFilter]
        listView.visibility = View.VISIBLE
        spinnerTextView.setOnClickListener {
          getFormSelectionDialog(viewModel.list!!, viewModel.formLinkNames).show()
        }
      }

      listView.adapter = mAdapter
      // The scroll listener is attached only on this path, so only form-filtered results page in
      // more records.
      listView.setOnScrollListener(mOnScrollListener)
    } else if (viewModel.state == 2001 && viewModel.newList != null) {
          // This path keeps the current adapter and asks it to redraw. mAdapter must already exist
          // from an earlier 2000 or 2002 pass, or the !! throws.
          reloadFooter.visibility = View.GONE
          mAdapter!!.notifyDataSetChanged()
    } else if (viewModel.state == 2002 && viewModel.approvalTasks != null && !viewModel.approvalTasks!!.isEmpty()) {
      // This is the path for the first load and for the all-forms filter; it builds the adapter
      // and labels the same way as the 2000 path.
      mAdapter = ApprovalTasksListAdapter(context, viewModel.approvalTasks!!)
      viewModel.list = ArrayList()
      viewModel.list!!.add(0, getString(R.string.approval_message_allforms))
      viewModel.list!!.addAll(viewModel.formDisplayNames!!)

      if (viewModel.list!!.size == 2) {
        spinnerTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE
        // Flags that the only form should be selected automatically by the block below.
        viewModel.singleFormCase = true
      } else {
        spinnerTextView.visibility = View.VISIBLE
        listView.visibility = View.VISIBLE
        spinnerTextView.setOnClickListener {
          getFormSelectionDialog(viewModel.list!!, viewModel.formLinkNames).show()
        }
      }

      // On the first completed-tasks load, or when there is one form, the list switches to the
      // first form: state 2000, filter 1 and formLinkNames[0], then a second load. Its result
      // returns through the 2000 path, and clearing both flags first stops this block from running
      // again.
      if (viewModel.initCompletedLoad || viewModel.singleFormCase) {
        spinnerTextView.text = viewModel.list!![1]
        viewModel.initCompletedLoad = false
        viewModel.singleFormCase = false
        viewModel.state = 2000
        viewModel.currentFormFilter = 1
          viewModel.currentFormLinkName = viewModel.formLinkNames!![0]
        listView.onItemClickListener = mOnItemClickListener
        viewModel.executeAsyncTask(context, this)
      } else {
      // The all-forms view shows the loaded tasks without a scroll listener, so it never pages.
      listView.adapter = mAdapter
      listView.onItemClickListener = mOnItemClickListener
      listView.setOnScrollListener(null)
      }
    } else {
      // Reached when no tasks came back or the state matches no path above.
      listView.visibility = View.GONE
    val emptyText = contentView.findViewById<ZCCustomTextView>(R.id.norecordsTextView)
    emptyText.visibility = View.VISIBLE
    if (viewModel.status == "zc_pending") {
        emptyText.setText(R.string.approval_message_noapprovaltask)
    } else {
        emptyText.setText(R.string.approval_message_noapprovaltask)
    }
    }

      // When the view model reports nothing left, the footer is removed so no spinner stays at the
      // end of the list.
      if (viewModel.noMoreRecordsLeft) {
          listView.removeFooterView(reloadFooter)
      }
  }

  /**
   * Created in onPostExecute. listViewOnItemClick casts it to ApprovalTasksListAdapter.
   */
  private var mAdapter: BaseAdapter? = null

  private var mOnItemClickListener: PinnedHeaderListView.OnItemClickListener? = null


  /**
   * The list end for which a page was last requested, so repeated onScroll calls at the same end
   * do not start duplicate loads. It is reset to -1 when the form filter changes.
   */
  private var preLast: Int = -1

  private var mOnScrollListener: AbsListView.OnScrollListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    dip = context.resources.displayMetrics.density
  }

  override fun getFragmentView(): View {
    return contentView
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProvider(this).get(ApprovalTasksViewModel::class.java)

          // When the framework's static objects are cleared, or no application was read, setup
          // stops here. This matches the early returns in onCreateView.
          if (ZOHOCreator.isAppStaticObjectsCleared || zcApplication == null) {
              return
          }

          // The type chooses the status string. A type that is neither leaves the status as it
          // was.
          if (zcComponent!!.type === ZCComponentType.APPROVALS_PENDING) {
            viewModel.status = "zc_pending"
          } else if (zcComponent!!.type == ZCComponentType.APPROVALS_COMPLETED) {
            viewModel.status = "zc_completed"
          }

          viewModel.init(context, zcApplication!!, zcComponent!!)

      mOnScrollListener = object : AbsListView.OnScrollListener {

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
          // The end is reached when the last visible position equals the total; first 10 plus 8
          // visible gives 18, which matches a total of 18.
          val lastItem = firstVisibleItem + visibleItemCount
          // No paging happens in state 2002 or once the records are exhausted.
          if (viewModel.state != 2002 && !viewModel.noMoreRecordsLeft) {
            if (lastItem == totalItemCount) {
              if (preLast != lastItem) {
                preLast = lastItem
                viewModel.state = 2001
                // The loading indicator is switched off for page loads, whereas filter changes and
                // result reloads switch it on.
                ZCBaseUtil.setShowLoading(false)
                reloadFooter.setVisibility(View.VISIBLE)
                viewModel.executeAsyncTask(context, this@ApprovalTasksListFragment)
              }
            }

          }
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
          }
      }

      // Item taps open the task summary; taps on pinned section headers do nothing.
      mOnItemClickListener = object : PinnedHeaderListView.OnItemClickListener() {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, positionInSection: Int, id: Long) {
          listViewOnItemClick(parent, view, position, positionInSection, id)
        }

        override fun onSectionClick(parent: AdapterView<*>?, view: View, sectionPosition: Int, id: Long) {

        }
      }

      // status 2 triggers the post-execute handling
      viewModel.asyncStatus.observe(viewLifecycleOwner) { integer ->
          if (integer != null && integer == 2) {
              // Runs on the main thread after each load that the view model marks complete.
              onPostExecute()
          }
      }

      // Completed tasks start with initCompletedLoad set, so onPostExecute narrows the first
      // result to the first form.
      if (zcComponent!!.componentLinkName == "zc_completed") {
          viewModel.initCompletedLoad = true
      }
      // The first load always uses state 2002, the all-forms path of onPostExecute.
      viewModel.state = 2002
      viewModel.executeAsyncTask(context, this)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    this.context = context
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    contentView = inflater.inflate(R.layout.fragment_approval_tasks_list, container, false)

      // When the framework's static objects are cleared, only the bare layout is returned, and
      // onActivityCreated stops early as well.
      if (ZOHOCreator.isAppStaticObjectsCleared) {
          return contentView
      }


      reloadPageId = R.id.networkerrorlayout
    progressBarId = R.id.relativelayout_progressbar
    listView = contentView.findViewById(R.id.listview)


      // The component is looked up in fragment arguments, then the hosting activity's intent, then
      // ZOHOCreator.currentComponent. Later code uses zcComponent!!, so one of these must supply
      // it.
      if (arguments != null) {
          zcComponent = arguments!!.getParcelable("ZCCOMPONENT")
      }

      if (zcComponent == null) {
          zcComponent = (context as Activity).intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")
      }

      if (zcComponent == null) {
          zcComponent = ZOHOCreator.currentComponent
      }

    val appl = ZOHOCreator.currentApplication
    // Without a current application, zcApplication stays null, which also makes onActivityCreated
    // return early.
    if (appl == null) {
      return contentView
    }

      zcApplication = appl

      // The toolbar belongs to the activity layout, so it is found through the activity rather
      // than contentView.
      customToolbar = (context as Activity).findViewById(R.id.toolBarStartScreen)
      titleView = customToolbar.findViewById(R.id.actionBarTitle)
      // When the name equals the link name, the title comes from string resources for the two
      // built-in link names. Any other component shows its own name.
      if(zcComponent!!.componentName == zcComponent!!.componentLinkName) {
          if (zcComponent!!.componentLinkName == "zc_pending") {
             titleView.text = getString(R.string.approval_message_pendingtasks)
          } else if (zcComponent!!.componentLinkName == "zc_completed") {
              titleView.text = getString(R.string.approval_message_completedtasks)

          }
      } else {
          titleView.text = zcComponent!!.componentName
      }
      // This must run after titleView is assigned, because it adds a click listener to titleView.
      setListenerForToolbar(customToolbar)

      // getReloadFooter also assigns the field itself.
      reloadFooter = getReloadFooter()

    return contentView
  }

  fun listViewOnItemClick(parent: AdapterView<*>?, view: View?, position: Int, positionInSection: Int, id: Long) {
    // Uses both the flat position and the position within its section to find the task in the
    // adapter.
    val item : ZCApprovalTask = (mAdapter as ApprovalTasksListAdapter).getItem(position, positionInSection)

    val intent : Intent = Intent(getContext(), ApprovalSummaryActivity::class.java)
    intent.putExtra("appOwnerName", item.appOwnerName)
    intent.putExtra("appLinkName", item.appLinkName)
    intent.putExtra("formLinkName", item.formLinkName)
    intent.putExtra("approval_recordId", item.recordId)
    intent.putExtra("approvalId", item.approvalId)
    intent.putExtra("IS_FROM_APPROVAL_SECTION", true)

    // Request code 1000; the result is handled in onActivityResult.
    startActivityForResult(intent, 1000)


  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Any RESULT_OK starts a reload, whatever the request code. A 2001 state is switched to 2000
    // first, so onPostExecute rebuilds the adapter instead of only refreshing it.
    if (resultCode == Activity.RESULT_OK) {

        if (viewModel.state == 2001) {
            viewModel.state = 2000
            ZCBaseUtil.setShowLoading(true)
        }
        viewModel.executeAsyncTask(context, this)
    }
  }

  fun setProgressBarId(progId: Int) {
    this.progressBarId = progId
  }

  override fun getProgressBarId(): Int {
    return progressBarId
  }

  fun setReloadPageId(relodId: Int) {
    this.reloadPageId = relodId
  }

  override fun getReloadPageId(): Int {
    return reloadPageId
  }

  override fun getShowCrouton(): Boolean {
    return this.isShowCrouton
  }

  /**
   * Left empty; reloads here go through executeAsyncTask.
   */
  override fun reloadComponent() {

  }

  fun setListenerForToolbar(toolbar: Toolbar?) {

      // The dropdown stays hidden until onPostExecute finds more than one form.
      spinnerTextView =  toolbar!!.findViewById(R.id.actionBarSecondaryTitleView)
      spinnerTextView.visibility = View.GONE

      spinnerTextView.text = getString(R.string.approval_message_allforms)
      spinnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13F)
      val drawable = FontIconDrawable(context, getString(R.string.icon_dropdown), 6, Color.WHITE)
      // The 5dp top padding lowers the dropdown icon.
      drawable.setPadding(0, (5 * context!!.resources.displayMetrics.density).toInt(), 0, 0)
      // mutate lets the white color filter apply to this drawable alone, not to others that share
      // its state.
      drawable.mutate()
      drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
      spinnerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
      spinnerTextView.setCompoundDrawablePadding(ZCBaseUtil.dp2px(5, context))
      // Tapping the title acts like tapping the dropdown.
      titleView.setOnClickListener{
          spinnerTextView.performClick()
      }
  }


  /**
   * Builds a scrollable radio list with one button per label, the current filter preselected and a
   * divider after the first and last entries.
   */
  private fun getFormSelectionDialog(list: ArrayList<String>, fieldKeys: ArrayList<String>?): AlertDialog {
    val builder = AlertDialog.Builder(context!!)
    builder.setTitle(getString(R.string.approval_message_filterby))

    builder.setNegativeButton(R.string.ui_label_cancel) { di, which -> di.cancel() }

    val radioButtons = ArrayList<RadioButton>()
    val group = RadioGroup(context)
    run {
      var i = 0
      val limit = list.size
      while (i < limit) {
        val radioButton = RadioButton(context)
        // Each row is 48dp tall; the first row also gets a 19dp top margin.
        val layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * dip).toInt())
        if (i == 0) {
          layoutParams.setMargins((25 * dip).toInt(), (19 * dip).toInt(), (16 * dip).toInt(), 0)
          // On API 17 and above, start and end margins are set as well so the layout follows
          // right-to-left locales.
          if (Build.VERSION.SDK_INT >= 17) {
              layoutParams.setMarginStart((25 * dip).toInt())
            layoutParams.marginEnd = (16 * dip).toInt()
          }
        } else {
          layoutParams.setMargins((25 * dip).toInt(), 0, 0, 0)
          if (Build.VERSION.SDK_INT >= 17) {
              layoutParams.setMarginStart((25 * dip).toInt())
            layoutParams.marginEnd = (16 * dip).toInt()
          }

        }
        radioButton.layoutParams = layoutParams
          radioButton.text = list[i]
        radioButton.setPaddingRelative((26 * dip).toInt(), 0, 0, 0)
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        radioButton.gravity = Gravity.CENTER_VERTICAL
        if (i == viewModel.currentFormFilter) {
          radioButton.isChecked = true
        }
        group.addView(radioButton)
        radioButtons.add(radioButton)

        if (i == 0 || i == list.size - 1) {
          val devider = View(context)
          devider.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
          devider.setBackgroundColor(resources.getColor(R.color.dividercolor))
          group.addView(devider)
        }
        i++
      }
    }

    val contentScrollview = ScrollView(context)
    contentScrollview.addView(group)
    builder.setView(contentScrollview)
    val dialog = builder.create()


    group.setOnCheckedChangeListener { group, checkedId ->
      val checkedButton = group.findViewById<View>(checkedId) as RadioButton

      // The index comes from the button's position in radioButtons rather than in the group,
      // because dividers also sit among the group's children.
      viewModel.currentFormFilter = radioButtons.indexOf(checkedButton)

        spinnerTextView.text = list[viewModel.currentFormFilter]
        // Index 0 means all forms: state 2002, no footer and no form link name.
        if (viewModel.currentFormFilter == 0) {
            viewModel.state = 2002
            listView.removeFooterView(reloadFooter)
            ZCBaseUtil.setShowLoading(true)
            viewModel.currentFormLinkName = null
        } else {
            // A single form gets state 2000 and a hidden footer. Removing the footer before adding
            // it keeps a single copy. The link name is fieldKeys[index - 1], so index 2 picks
            // fieldKeys[1]. fromId, cachedRecords and preLast are reset so paging starts from the
            // beginning.
            viewModel.state = 2000
            ZCBaseUtil.setShowLoading(true)
            listView.removeFooterView(reloadFooter)
            listView.addFooterView(reloadFooter)
            reloadFooter.visibility = View.GONE
            viewModel.currentFormLinkName = fieldKeys!![viewModel.currentFormFilter - 1]
            viewModel.fromId = 1
            viewModel.cachedRecords = 1
            preLast = -1

        }
        // The new filter is loaded, then the dialog closes.
        viewModel.executeAsyncTask(context, this)
        dialog.dismiss()
    }

    return dialog
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Builds a full-width, centered footer with 16dp padding around a progress bar. It stores the
   * footer in the field and returns it.
   */
  fun getReloadFooter(): View {
    reloadFooter = LinearLayout(context)
    reloadFooter.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT))
    reloadFooter.setPadding((16 * dip).toInt(), (16 * dip).toInt(), (16 * dip).toInt(), (16 * dip).toInt())
    val progressBar = ProgressBar(context)
    progressBar.setLayoutParams(LinearLayout.LayoutParams((15 * dip).toInt(), (15 * dip).toInt()))
    (reloadFooter as LinearLayout).addView(ProgressBar(context))
    (reloadFooter as LinearLayout).gravity = Gravity.CENTER

    return reloadFooter
  }
}
