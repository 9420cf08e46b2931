/*
 * Shows a bottom sheet grid of AR models, grouped into sets, for one form field's record value,
 * and reports the picked model back when the sheet closes. onCreate copies the record value's sets
 * into an ARViewModel and starts an asynchronous AR support check. onCreateView builds the grid
 * and either fetches the sets through the view model, whose arActionEvent is observed, or shows
 * the sets it already has. Every pick path stores selectedARModel, sets isValueSelected and
 * dismisses. onDismiss then hands both to the callback listener.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ar.ARAvailablityCallback
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.form.model.ARViewModel

/**
 * Has to be shown through the secondary constructor. The no-argument one exists for system
 * re-creation, which leaves recordValue and callbackListener uninitialised; onCreate checks for
 * that.
 */
class ARModelBottomSheetFragment(): BottomSheetDialogFragment(),CoroutineTaskInvoker {

    private lateinit var recordValue: ZCRecordValue
    private lateinit var callbackListener: ARFieldBottomSheetCallbackListener

    /**
     * formFragment is accepted but not stored. field is taken from the record value, so the title
     * and the viewer configs all describe that field.
     */
    constructor(formFragment:FormFragment, recordValue:ZCRecordValue, callbackListener: ARFieldBottomSheetCallbackListener) : this() {
        this.recordValue = recordValue
        this.callbackListener = callbackListener
        field = recordValue.field
    }

    lateinit var arViewModel: ARViewModel

    private lateinit var mActivity: ZCBaseActivity
    /**
     * Screen density, read in onCreate. Multiplied by offset, it turns the base sheet height into
     * pixels.
     */
    private var scale = 0f
    /**
     * Base height in density-independent units. With density 2.0 the peek height becomes 500 × 2 =
     * 1000 px.
     */
    private var offset = 500
    private lateinit var fragmentView: View
    private var contentLayout:RelativeLayout? = null
    lateinit var noChoiceAvailableLayout: View
    var progressBarLayout: RelativeLayout? = null
        private set

    lateinit var field:ZCField
        private set

    /**
     * Written by the AR support callback and read by item clicks and the scan button. Only the
     * value 1 enables the AR viewer and marker scan; until the callback arrives it stays 0, so
     * both act as unsupported.
     */
    private var arSupportedStatus = 0
    private var isNetworkErrorOccurredOnArStatusCheck = false

    private val zcComponent:ZCComponent? = ZOHOCreator.currentComponent
    var arRecyclerAdapter: ARModelsRecyclerViewAdapter? =null
        private set



    private val defaultSpanCount = 3

    private lateinit var layoutManager: ARModelGridLayoutManager

    /**
     * Reused on every search keystroke; it holds filtered copies of sets, not the view model's own
     * sets.
     */
    val searchResult = ArrayList<ARSet>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its record value: closes, and the field opens it again.
        if (!::recordValue.isInitialized) {
            dismissAllowingStateLoss()
            return
        }

        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);

        arViewModel = ViewModelProvider(this).get(ARViewModel::class.java)

        mActivity = activity as ZCBaseActivity

        scale = mActivity!!.getResources().getDisplayMetrics().density;

        // The view model keeps the record value and a copy of its sets, so later steps read from
        // arViewModel rather than the constructor arguments.
        arViewModel.recordValue = recordValue

        if(recordValue.arSets != null) {
            arViewModel.arSets.addAll(recordValue.arSets!!)
        }

        // The result may arrive before or after onCreateView, so the callback only refreshes the
        // scan button once fragmentView exists.
        ARUtil.isDeviceSupportAR(mActivity,object : ARAvailablityCallback{
            override fun onARStatusReceived(status: Int,isNetworkError:Boolean) {
                arSupportedStatus = status
                isNetworkErrorOccurredOnArStatusCheck = isNetworkError
                if (this@ARModelBottomSheetFragment::fragmentView.isInitialized) {
                    updateScanButtonVisibility()
                }
            }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        fragmentView = inflater.inflate(R.layout.ar_bottomsheet_layout, container, false)
        contentLayout = fragmentView.findViewById(R.id.content_layout)
        noChoiceAvailableLayout = fragmentView.findViewById(R.id.no_choice_available_layout)
        progressBarLayout = fragmentView.findViewById(R.id.relativelayout_progressbar)



        var title = fragmentView.findViewById<ZCCustomTextView>(R.id.title_textview);
        title.text = field.displayName

        var recyclerView = fragmentView.findViewById<RecyclerView>(R.id.ar_recyclerview)
        val recordValue = arViewModel.recordValue
        val field = recordValue!!.field
        val arSets = arViewModel.arSets
        // The adapter is given the view model's own arSets list, the same list that loading and
        // search results replace through setARSets.
        arRecyclerAdapter = ARModelsRecyclerViewAdapter(mActivity,field,arSets)
        arRecyclerAdapter!!.setItemClickListener(object : RecyclerItemViewClickListener {
            override fun onItemClick(itemView: View, position: Int, recyclerViewId: Int, viewHolder: RecyclerView.ViewHolder) {
                val clickedARModel = arRecyclerAdapter!!.getModel(position)
                if(clickedARModel != null){
                    // With AR supported, the tap opens the model viewer under request code 56, and
                    // the choice comes back through onActivityResult.
                    if(arSupportedStatus == 1){
                        val inputData = ARViewerInputData(ZOHOCreator.currentComponent!!)
                        inputData.inputARModel = clickedARModel
                        inputData.arField = this@ARModelBottomSheetFragment.field
                        ARUtil.startActivityForModelViewer(mActivity,this@ARModelBottomSheetFragment,56,inputData,ZCFormUtil.getARViewerDefaultConfig(ARViewerType.MARKERLESS,this@ARModelBottomSheetFragment.field),
                            FormARViewModelHelper::class)
                    } else {
                        // Otherwise the model is selected directly, as a clone, and the sheet
                        // closes.
                        onARModelSelected(clickedARModel.clone())

                        // Runs 300 ms later, after the dismiss, and attaches the unsupported/error
                        // handling to the activity's root view because this fragment's view is
                        // going away. It falls back to the decor view when android.R.id.content is
                        // not found.
                        Handler().postDelayed({
                            var rootView = mActivity!!.findViewById<View>(android.R.id.content)
                            if(rootView == null)
                                rootView = mActivity!!.window.decorView

                            ARUtil.doDefaultHandlingForARUnsupportOrErrorStatus(mActivity!!,rootView,arSupportedStatus,isNetworkErrorOccurredOnArStatusCheck)
                        },300)
                    }
                }

            }
        })

        layoutManager = ARModelGridLayoutManager(mActivity,defaultSpanCount,GridLayoutManager.VERTICAL,false)

        // Items of view type 1 fill the whole row using the layout manager's current span count.
        // Every other item takes one column, so with the default of 3, three models sit side by
        // side.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if(arRecyclerAdapter!!.getItemViewType(position) == 1){
                    return layoutManager.currentSpanCount
                } else {
                    return 1
                }

            }

        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = arRecyclerAdapter

        registerObserver()
        registerListeners()

        // The first open fetches the sets. Later opens of the same record value reuse the cached
        // sets and only choose between the grid and the empty layout.
        if(!arViewModel.recordValue!!.isInitialChoiceFetchDone){
            loadARSet()
        } else {
            if(arViewModel.arSets.size == 0) {
                noChoiceAvailableLayout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                noChoiceAvailableLayout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
            updateScanButtonVisibility()
        }

        return fragmentView
    }

    /**
     * Handles results from both the model viewer and the marker scan, which share request code 56.
     * Any non-OK result leaves the sheet open with nothing selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            when(requestCode) {
                56 -> {
                    // The returned model is stored even if the extra is absent, in which case it
                    // is null.
                    val model = data?.getParcelableExtra<ARModel>("RESULT_AR_MODEL")
                    arViewModel.recordValue!!.selectedARModel = model
                    arViewModel.isValueSelected = true
                    dismiss()
                }
            }

        }
    }

    /**
     * Shared by the direct-pick path: marks the value as selected so onDismiss reports it.
     */
    private fun onARModelSelected(arModel: ARModel){
        arViewModel!!.recordValue!!.selectedARModel = arModel
        arViewModel!!.isValueSelected = true
        dismiss()

    }

    /**
     * The progress bar id travels inside the async properties and comes back in each
     * arActionEvent, which is where registerObserver reads it from.
     */
    private fun loadARSet(){
        val asyncProperties = asyncProperties(this) {
            progressbarId = R.id.relativelayout_progressbar
        }
        arViewModel?.loadARSet(asyncProperties)
    }

    /**
     * Called only on a successful fetch. It refreshes the grid and the empty state, then marks the
     * initial fetch as done so reopening skips the network call.
     */
    private fun updateUI() {
        arRecyclerAdapter?.setARSets(arViewModel.arSets,false)

        var recyclerView = fragmentView.findViewById<RecyclerView>(R.id.ar_recyclerview)
        if(arViewModel.arSets.size == 0) {
            noChoiceAvailableLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noChoiceAvailableLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        updateScanButtonVisibility()

        val recordValue = arViewModel.recordValue
        recordValue!!.isInitialChoiceFetchDone = true
    }

    /**
     * The done button doubles as the scan button. It is visible only when AR is supported and at
     * least one set supports markers. INVISIBLE keeps its space in the layout.
     */
    private fun updateScanButtonVisibility(){
        val doneBtn = fragmentView!!.findViewById<View>(R.id.done_btn)
        if(arSupportedStatus == 1){
            val markerSupportedSets = arViewModel.getMarkerARSets()
            if(markerSupportedSets.isEmpty()){
                doneBtn.visibility = View.INVISIBLE
            } else {
                doneBtn.visibility = View.VISIBLE
                // Launches the marker scan with the marker sets and request code 56, so a scanned
                // model is handled in onActivityResult like a viewer result.
                doneBtn.setOnClickListener(View.OnClickListener {
                    // Start AR Scanner
                    ARUtil.startActivityForMarkerScan(mActivity!!,this,56,zcComponent!!,field,markerSupportedSets
                        ,ZCFormUtil.getARViewerDefaultConfig(ARViewerType.MARKER,field),FormARViewModelHelper::class)
                })
            }

        } else {
            doneBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * Tied to the view's lifecycle, so events only reach a live view. ERROR only hides the
     * progress bar, leaving isInitialChoiceFetchDone false so the next open fetches again.
     */
    private fun registerObserver(){
        arViewModel.arActionEvent.observe(viewLifecycleOwner){
            when(it.status) {
                ResourceStatus.LOADING -> ZCBaseUtil.showProgressBar(context!!, fragmentView.findViewById(it.asyncProperties.progressbarId))
                ResourceStatus.ERROR -> ZCBaseUtil.dismissProgressBar(fragmentView.findViewById(it.asyncProperties.progressbarId))
                ResourceStatus.SUCCESS -> {
                    ZCBaseUtil.dismissProgressBar(fragmentView.findViewById(it.asyncProperties.progressbarId))
                    updateUI()
                }
                else -> {}
            }

        }
    }

    lateinit var bottomSheetDialog: Dialog

    private var bottomSheet: FrameLayout? = null
    private var behavior: BottomSheetBehavior<*>? = null


    /**
     * Must run after the views are found in onCreateView. The done button is restyled here as a
     * scan icon and hidden until updateScanButtonVisibility decides.
     */
    private fun registerListeners(){
        fragmentView.findViewById<ZCCustomTextView>(R.id.cancel_btn).setOnClickListener(View.OnClickListener {
            dismiss()
        })

        val searchEditText = fragmentView.findViewById<ZCCustomEditText>(R.id.search_edit_Text)
        searchEditText!!.setOnFocusChangeListener(View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Expands the sheet 100 ms after the search box gains focus. behavior is null
                // until the dialog's show listener has run, so the call is skipped before then.
                Handler().postDelayed({ behavior?.state = BottomSheetBehavior.STATE_EXPANDED }, 100)
            }
        })

        val doneButton = fragmentView!!.findViewById<TextView>(R.id.done_btn)
        doneButton.visibility = View.INVISIBLE
        doneButton.text = mActivity.getString(R.string.icon_card_scan)
        doneButton.textSize = 20f


        searchEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(string: Editable?) {
            }

            override fun beforeTextChanged(string: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Filters on every change. Each set keeps only the models whose name contains the
            // text, ignoring case, and sets with no matches are dropped. Typing "ch" keeps "Chair"
            // and drops a set holding only "Lamp". Empty text matches every model, so clearing the
            // box shows all sets again.
            override fun onTextChanged(string: CharSequence?, start: Int, before: Int, count: Int) {
                System.out.println("## start : "+start+" before : "+before)
                if(before == 1 && count == 0) {
                    arRecyclerAdapter?.setARSets(arViewModel.arSets,true)
                }
                string?.let {
                    searchResult.clear()
                    for (arSet in arViewModel.arSets) {
                        val models = arSet.models
                        val selectedModel = ArrayList<ARModel>()
                        for (model in models) {
                            if(model.name.contains(it,true))
                                selectedModel.add(model)
                        }
                        if(selectedModel.size > 0) {
                            // A new ARSet with the same name, type and id is built, so the view
                            // model's sets keep their full model lists.
                            val arSet = ARSet(arSet.name,arSet.type,arSet.id)
                            arSet.models = selectedModel
                            searchResult.add(arSet)
                        }
                    }
                    arRecyclerAdapter?.setARSets(searchResult,true)

                    if(searchResult.size > 0){
                        noChoiceAvailableLayout.visibility = View.GONE
                    } else {
                        noChoiceAvailableLayout.visibility = View.VISIBLE
                    }
                }
            }

        })
    }

    /**
     * On show, the sheet's peek height is set, and the empty and progress layouts are sized to
     * fill the visible part. They grow with the sheet as it slides.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        bottomSheetDialog.setOnShowListener(DialogInterface.OnShowListener { dialog ->
            bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (null != bottomSheet) {
                behavior = BottomSheetBehavior.from(bottomSheet!!)
                (behavior as BottomSheetBehavior<*>).setPeekHeight((offset * scale).toInt())

                // height is the whole inflated view and expandedHeight is just the content area.
                // Their difference is the space taken by the header and other chrome.
                val height = fragmentView!!.measuredHeight
                val maxMinHeight: Int = (offset * scale).toInt()

                val expandedHeight = contentLayout!!.measuredHeight
                val offset: Int


                // This local offset shadows the field. With a peek of 1000 px, a 1400 px view and
                // 1200 px of content, it gives 1000 − (1400 − 1200) = 800 px for the empty and
                // progress layouts.
                offset =  maxMinHeight - (height - expandedHeight)
                noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset)
                progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset)

                (behavior as BottomSheetBehavior<*>).setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    // Swiping the sheet fully down closes it through the normal dismiss path, so
                    // the listener is still called.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss()
                        }
                    }

                    // Between peek and fully expanded, the height is interpolated. With offset
                    // 800, expandedHeight 1200 and slideOffset 0.5, it is 800 + 400 × 0.5 = 1000
                    // px. At or below peek, it is held at offset.
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        if (slideOffset > 0) {
                            val newHeight: Float = offset + (expandedHeight - offset) * slideOffset
                            noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight.toInt())
                            progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight.toInt())
                        } else {
                            noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset)
                            progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset)
                        }
                    }
                })
            } else {
                // If the sheet container is missing, no sizing or swipe handling is set up, and an
                // analytics event is recorded with an error message and module.
                val additionalInfo = HashMap<String, String>(2)
                additionalInfo["Error Message"] = "AR design_bottom_sheet is null"
                additionalInfo["Module"] = "Form"
                ZOHOCreator.addJAnalyticsEvent(12006, additionalInfo)
            }
        })
        return bottomSheetDialog
    }

    /**
     * Every way of closing ends here. isValueSelected tells the listener whether selectedARModel
     * was set by this sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callbackListener.arBottomSheetCallBack(arViewModel.recordValue!!,arViewModel.isValueSelected)
    }

    override fun getFragmentView(): View {
        return fragmentView;
    }

    /**
     * On API 23 and above, switches the dialog window to the exit-only animation style before
     * stopping.
     */
    override fun onStop() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            dialog?.window?.let {
                it.setWindowAnimations(R.style.ExitOnlyWindowAnimationStyle)
            }
        }
        super.onStop()
    }

}
