/*
 * Shows the blueprint panel of one record: its title, its current stage and a list of transitions
 * that can be folded open. onCreateView inflates and binds the views and hides the content,
 * progress and error panels. onActivityCreated then builds a fragment-scoped BlueprintViewModel
 * and the transitions adapter, attaches two observers, and only then starts loading. The
 * blueprintInfo LiveData decides which panel is visible, and a transition ID posted to
 * executeTransitionID is wrapped with the blueprint and record IDs and passed to the
 * ReportActionHandler. The views must be bound in onCreateView before onActivityCreated touches
 * them.
 */
package com.zoho.creator.ui.report.base

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.report.ZCBlueprintInfo
import com.zoho.creator.framework.model.components.report.ZCBlueprintTransition
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.BluePrintTransitionInfo
import com.zoho.creator.ui.report.base.model.ReportUIAction

class BlueprintFragment : Fragment, CoroutineTaskInvoker {

    private lateinit var blueprintLayout: View
    private lateinit var blueprintStageText: TextView
    private lateinit var blueprintTitleText: TextView
    private lateinit var fragmentView: View
    private lateinit var viewModel: BlueprintViewModel
    private lateinit var transitionsAdapter: BlueprintTransitionsAdapter
    private lateinit var progressBarLayout: View
    private lateinit var errorTextView: TextView
    private lateinit var blueprintContainerLayout: View
    private lateinit var blueprintStageLayout: View
    private lateinit var blueprintTransitionsRecycler: RecyclerView
    private lateinit var divider: View

    private lateinit var dropDownIcon: TextView
    /**
     * These three are set only by the three-argument constructor and are not saved in the
     * arguments bundle, so they stay null when the fragment is built through the empty
     * constructor.
     */
    private var zcReport: ZCReport? = null
    private var zcRecord: ZCRecord? = null
    private var actionHandler: ReportActionHandler? = null

    /**
     * Fragments need a no-argument constructor because the framework uses it when it recreates
     * them.
     */
    constructor() : super() {

    }

    constructor(zcReport: ZCReport, zcRecord: ZCRecord, actionHandler: ReportActionHandler) : this() {
        this.zcReport = zcReport
        this.zcRecord = zcRecord
        this.actionHandler = actionHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentView = inflater.inflate(R.layout.blueprint_fragment_layout, container, false)

        // The !! throws if the context has no theme.
        val zcAndroidTheme = requireContext().getZCAndroidTheme()!!

        blueprintLayout = fragmentView.findViewById(R.id.blueprint_layout)
        blueprintContainerLayout = fragmentView.findViewById(R.id.blueprint_container_layout)
        blueprintStageLayout = fragmentView.findViewById(R.id.blueprint_stage_panel_layout)
        blueprintTransitionsRecycler = fragmentView.findViewById(R.id.transitions_list)
        divider = fragmentView.findViewById(R.id.divider)

        blueprintTitleText = fragmentView.findViewById(R.id.blueprint_title_textview)
        blueprintStageText = fragmentView.findViewById(R.id.blueprint_stage_textview)
        dropDownIcon = fragmentView.findViewById(R.id.dropdown_icon)
        progressBarLayout = fragmentView.findViewById(R.id.relativelayout_progressbar)
        errorTextView = fragmentView.findViewById(R.id.blueprint_error_textview)

        blueprintStageText.setTextColor(zcAndroidTheme.colorPrimary)
        dropDownIcon.setTextColor(zcAndroidTheme.colorPrimary)

        // All three panels start hidden, and the blueprintInfo observer reveals the right one for
        // each status; the outer container is not hidden here.
        blueprintLayout.visibility = View.GONE
        progressBarLayout.visibility = View.GONE
        errorTextView.visibility = View.GONE

        return fragmentView
    }

    /**
     * The drawable is wrapped so a tint can be applied. Under the dark theme, SRC_OVER lays the
     * twelve-percent-white color over the background; in any other theme the background is
     * returned untinted.
     */
    private fun getBgDrawable(): Drawable {
        val bgDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.blueprint_container_bg)
        val wrapBgDrawable = DrawableCompat.wrap(bgDrawable!!)
        if (ZCTheme.isDarkThemeApplied) {
            DrawableCompat.setTintMode(wrapBgDrawable, PorterDuff.Mode.SRC_OVER)
            DrawableCompat.setTint(wrapBgDrawable, ContextCompat.getColor(requireActivity(), R.color.twelve_percent_white))
        }
        return wrapBgDrawable
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no report the method stops before the view model, adapter and observers exist, so
        // the container keeps its layout default and the other panels stay hidden.
        if (zcReport == null) return

        blueprintContainerLayout.background = getBgDrawable()

        viewModel = ViewModelProvider(this).get(BlueprintViewModel::class.java)
        // zcRecord is forced non-null because it is only ever set together with zcReport.
        viewModel.init(zcReport!!, zcRecord!!)
        // The adapter starts with an empty list; the SUCCESS branch swaps in the loaded
        // transitions.
        transitionsAdapter = BlueprintTransitionsAdapter(requireContext(), viewModel, ArrayList<ZCBlueprintTransition>())
        blueprintTransitionsRecycler.setAdapter(transitionsAdapter)
        blueprintTransitionsRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)


        // The observer is bound to the view lifecycle, so it stops when the view is destroyed,
        // even while the fragment lives on.
        viewModel.blueprintInfo.observe(getViewLifecycleOwner(), Observer { blueprintInfoRes: Resource<ZCBlueprintInfo> ->
            run {

                // The container is shown for every status, and the ERROR branch hides it again.
                blueprintContainerLayout.visibility = View.VISIBLE

                when (blueprintInfoRes.status) {

                    ResourceStatus.SUCCESS -> {
                        blueprintLayout.visibility = View.VISIBLE
                        progressBarLayout.visibility = View.GONE
                        errorTextView.visibility = View.GONE


                        // If SUCCESS carries no data, the content panel is shown with whatever
                        // text it held before and the adapter is not refreshed.
                        val blueprintInfo = blueprintInfoRes.data ?: return@Observer

                        blueprintTitleText.text = blueprintInfo.displayName
                        blueprintStageText.text = blueprintInfo.currentStage

                        transitionsAdapter.transitionList = blueprintInfo.transitions

                        if (blueprintInfo.transitions.isNullOrEmpty()) {
                            dropDownIcon.visibility = View.INVISIBLE
                            blueprintLayout.setOnClickListener(null)
                        } else {
                            dropDownIcon.visibility = View.VISIBLE
                            // Each tap flips the list and divider together: when they are visible
                            // they become GONE and the arrow returns to 0 degrees, otherwise they
                            // become VISIBLE and the arrow turns to 180.
                            blueprintStageLayout.setOnClickListener {
                                if (blueprintTransitionsRecycler.visibility == View.VISIBLE) {
                                    blueprintTransitionsRecycler.visibility = View.GONE
                                    divider.visibility = View.GONE
                                    dropDownIcon.rotation = 0f
                                } else {
                                    blueprintTransitionsRecycler.visibility = View.VISIBLE
                                    divider.visibility = View.VISIBLE
                                    dropDownIcon.rotation = 180f
                                }
                            }
                        }

                        // The whole list was replaced above, so the full data-set notification
                        // redraws every row.
                        transitionsAdapter.notifyDataSetChanged()
                    }
                    ResourceStatus.LOADING -> {
                        blueprintLayout.visibility = View.GONE
                        progressBarLayout.visibility = View.VISIBLE
                        errorTextView.visibility = View.GONE
                    }
                    ResourceStatus.ERROR -> {
                        blueprintContainerLayout.visibility = View.GONE
                        blueprintLayout.visibility = View.GONE
                        progressBarLayout.visibility = View.GONE
                        errorTextView.visibility = View.VISIBLE
                    }
                }
            }
        })

        viewModel.executeTransitionID.observe(getViewLifecycleOwner(), Observer { transitionID ->
            transitionID?.let {
                // A null or empty transition ID does nothing.
                if (it.isNotEmpty()) {

                    // The !! throws unless blueprint data has already been loaded into
                    // blueprintInfo.
                    val blueprintInfo = viewModel.blueprintInfo.value?.data!!

                    val blueprintTransitionInfo = BluePrintTransitionInfo(
                        bluePrintId = blueprintInfo.blueprintID,
                        transitionId = it,
                        recordId = zcRecord!!.recordId
                    )

                    // actionHandler was set by the same constructor as zcReport, which the early
                    // return above requires to be non-null.
                    actionHandler!!.executeAction(ReportUIAction.BLUEPRINT_TRANSITION, blueprintTransitionInfo)
                }
            }
        })


        // Loading starts only after both observers are attached and the adapter exists, because
        // the SUCCESS branch writes into the adapter.
        val asyncProperties = AsyncProperties(this)
        viewModel.loadBlueprintInfo(asyncProperties)

    }

    /**
     * Returns the view inflated in onCreateView; reading the lateinit field before that throws.
     */
    override fun getFragmentView(): View? {
        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
