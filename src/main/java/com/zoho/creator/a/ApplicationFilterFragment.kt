/*
 * Shows a single-choice list of application filters, optionally followed by a workspaces header
 * and one row per workspace name, and returns the tapped choice to the host activity. The fragment
 * reads the current selection and both lists from its arguments, hands them to a private adapter,
 * and sets the title on the host activity's toolbar. The adapter lays rows out as filters first,
 * then the header, then workspaces, and marks the selected row with a tick. Tapping a row records
 * it, puts "Selected_Option" and "Selected_Workspace_Name" into a RESULT_OK intent and finishes
 * the activity.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment

class ApplicationFilterFragment : ZCFragment() {
	/**
	 * Set in onCreate and dereferenced with !! in onCreateView, so onCreate must run first; the
	 * cast in onCreate throws if the host is not a ZCBaseActivity.
	 */
	private var mActivity: ZCBaseActivity? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mActivity = activity as ZCBaseActivity?
		val density = mActivity!!.resources.displayMetrics.density
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		val mLayoutInflater = mActivity!!.layoutInflater
		val view = mLayoutInflater.inflate(R.layout.fragment_application_filter_layout, null)
		val toolBar = mActivity!!.findViewById<Toolbar>(R.id.activityToolBar)
		// The title goes on the host activity's toolbar, so this is skipped when the activity has
		// no view with that id.
		toolBar?.let {
			val toolBarTitle = toolBar.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
			toolBarTitle.text = mActivity!!.resources.getString(R.string.approval_message_filterby)
		}
		// Missing arguments or a missing key both fall back to filter 1, matching the default
		// filter list below.
		val selectedOption = arguments?.getInt(
				"Selected_Option",
				1
		) ?: 1
		val selectedWorkspaceName = arguments?.getString(
				"Selected_Workspace_Name"
		)
		val filterArguments = arrayListOf(1)
		val filterList = arguments?.getIntegerArrayList("Available_Filters")
		// Without "Available_Filters" the list holds only filter 1, so at least one filter row is
		// always shown.
		val filterArrayList : ArrayList<Int> = filterList ?: filterArguments
		val workspaceNameList =
			arguments?.getStringArrayList("WorkspaceNameList")
		val recyclerView =
			view.findViewById<CustomRecyclerView>(R.id.application_filter_recycler_view)
		recyclerView.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
		val adapter = FilterFragmentListAdapter(mActivity!!, filterArrayList, workspaceNameList)
		// Must be set before the first bind, otherwise selectedFilterId stays -1 and no row gets a
		// tick.
		adapter.setSelectedOption(selectedOption, selectedWorkspaceName)
		recyclerView.adapter = adapter
		return view
	}

	override fun getFragmentView(): View? {
		return null
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun reloadComponent() {}

	private class FilterFragmentListAdapter(
			private val activity: ZCBaseActivity,
			private val defaultFilters: List<Int>,
			private val workspaceNameList: List<String>?
	) : AbstractBaseAdapter<RecyclerView.ViewHolder>(){
		private val layoutInflater = LayoutInflater.from(activity)
		/**
		 * One drawable, size 15 in the theme colour, is shared by every ticked row.
		 */
		private val tickIconDrawable = FontIconDrawable(
				activity,
				activity.resources.getString(R.string.icon_checkbox_tick),
				15,
				ContextCompat.getColor(activity, R.color.default_creator_theme_color)
		)
		/**
		 * -1 matches no filter type, so nothing is ticked until setSelectedOption is called.
		 */
		private var selectedFilterId = -1
		private var selectedWorkSpaceName: String? = null

		/**
		 * The header sits right after the filters: with 3 filters, position 3 is the header. When
		 * there are no workspaces getItemCount stops at 3, so that position is never reached.
		 */
		override fun getItemViewType(position: Int): Int {
			return if (position == defaultFilters.size) LIST_ITEM_TYPE_HEADER else LIST_ITEM_TYPE_ITEM
		}

		fun setSelectedOption(filterId: Int, workSpaceName: String?) {
			selectedFilterId = filterId
			selectedWorkSpaceName = workSpaceName
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val viewHolder: CustomBaseViewHolderWithoutSwipe
			var view: View
			if (viewType == LIST_ITEM_TYPE_HEADER) {
				view = layoutInflater.inflate(
						R.layout.application_filter_header_layout,
						parent,
						false
				)
				viewHolder = HeaderItemHolder(view)
				viewHolder.headerTextView = view
						.findViewById(R.id.application_filter_header_item_textView)
			} else {
				view = layoutInflater.inflate(R.layout.application_filter_item_layout, parent, false)
				viewHolder = NormalItemHolder(view)
				viewHolder.textView = view.findViewById(R.id.application_filter_item_textView)
			}
			return viewHolder
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val filterType: Int
			when (holder) {
				is NormalItemHolder -> {
					var workspaceName: String? = null
					// Positions below the filter count are filter rows; every other position
					// reaching this holder is a workspace row after the header.
					if (position < defaultFilters.size) {
						filterType = defaultFilters[position]
						// Types 1, 2, 3, 4 and 6 have labels; any other type in the list shows
						// empty text.
						holder.textView.text = when (filterType) {
							1 -> {
								activity.getString(R.string.creatordashboard_label_allmyapplications)
							}
							2 -> {
								activity.getString(R.string.creatordashboard_label_ownedbyme)
							}
							3 -> {
								activity.getString(R.string.creatordashboard_label_sharedwithme)
							}
							4 -> {
								activity.getString(R.string.creatordashboard_label_sharedwithmygroupes)
							}
							6 -> {
								activity.getString(R.string.creatordashboard_label_createdbyme)
							}
							else -> ""
						}
						// Both branches set the drawable because a recycled holder may still carry
						// the tick from the row it showed before.
						if (selectedFilterId == filterType) {
							holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
									tickIconDrawable, null)
						} else {
							holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
									null, null)
						}
					} else {
						// Workspace items use filter type 5; the header sits between the filters and the workspaces
						filterType = 5
						// Skips the filters and the header: with 3 filters, position 4 maps to
						// workspace index 0 and position 5 to index 1. The list is non-null here
						// because getItemCount only counts these rows when it is non-empty.
						workspaceName = workspaceNameList!![position - defaultFilters.size - 1]
						holder.textView.text = workspaceName
						// All workspace rows share type 5, so the name must match too, or every
						// workspace would be ticked.
						if (selectedFilterId == filterType &&
								selectedWorkSpaceName == workspaceName) {
							holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
									tickIconDrawable, null)
						} else {
							holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
									null, null)
						}
					}
					// The listener captures this bind's filterType and workspaceName, so each row
					// returns its own values.
					holder.itemView.setOnClickListener {
						setSelectedOption(filterType, workspaceName)
						setResult(filterType, workspaceName)
					}
				}
				is HeaderItemHolder -> {
					holder.headerTextView.text =
							activity.getString(R.string.creatordashboard_label_workspaces)
				}
			}
		}

		/**
		 * Example: 3 filters and 2 workspaces give 3 + 2 + 1 = 6 rows; 3 filters and no workspaces
		 * give 3 rows and no header.
		 */
		override fun getItemCount(): Int {
			return if (workspaceNameList.isNullOrEmpty()) {
				defaultFilters.size
			} else {
				defaultFilters.size + workspaceNameList.size + 1
			}
		}

		/**
		 * Returns the choice under the same keys the fragment reads from its arguments, then
		 * closes the host activity.
		 */
		private fun setResult(selectedOption: Int, workspaceName: String?) {
			val intent = Intent()
			intent.putExtra("Selected_Option", selectedOption)
			intent.putExtra("Selected_Workspace_Name", workspaceName)
			activity.setResult(Activity.RESULT_OK, intent)
			activity.finish()
		}

		private class NormalItemHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
			lateinit var textView: ZCCustomTextView
		}

		private class HeaderItemHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
			lateinit var headerTextView: ZCCustomTextView
		}

		companion object {
			private const val LIST_ITEM_TYPE_ITEM = 1
			private const val LIST_ITEM_TYPE_HEADER = 2
		}
	}
}
