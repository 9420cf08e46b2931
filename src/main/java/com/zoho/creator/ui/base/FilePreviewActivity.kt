/*
 * Shows a record's files in a swipeable full-screen preview, with one bottom sheet for the current
 * file's details and another listing every file for quick jumps. onCreate reads the report, record
 * id, data block, subform properties and record value from ZCBaseUtil's user-object store and the
 * intent, passes them to FilePreviewActivityViewModel, then wires the ViewPager2, both sheets and
 * the bottom bar. The view model's previewItems list is shared state: the pager adapter builds one
 * FilePreviewFragment per item, the list adapter binds one row per item, and page selection writes
 * currentItem and currentItemPos back. Sheet state changes call invalidateOptionsMenu so
 * onPrepareOptionsMenu can refresh the info button, and back presses close the list sheet, then
 * the info sheet, before leaving the screen.
 */
package com.zoho.creator.ui.base

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.viewmodel.FilePreviewActivityViewModel

import java.lang.ref.WeakReference

/**
 * Implements FilePreviewFragment.BottomSheetInterface so preview fragments can fill, hide and
 * query the file-info sheet through fillBottomSheetInfo, hideFileInfoBottomSheet and
 * isBottomSheetShowing.
 */
class FilePreviewActivity : ZCBaseActivity(), FilePreviewFragment.BottomSheetInterface{
   
    private lateinit var mToolbar: Toolbar
    private lateinit var viewModel: FilePreviewActivityViewModel
    private lateinit var filePreviewPager: ViewPager2
    /**
     * Drives the file-info sheet; filePreviewListBottomSheetBehaviour below drives the file-list
     * sheet.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var filePreviewListBottomSheetBehaviour: BottomSheetBehavior<View>
    private lateinit var filePreviewPageAdapter: FilePreviewAdapter
    private lateinit var filePreviewListAdapter: FilePreviewListAdapter
    private lateinit var filePreviewListBottomSheetView: LinearLayout
    private lateinit var filePreviewListRecyclerView: RecyclerView
    private lateinit var actionBarTitleTextView: TextView
    private lateinit var backCancelImageView: ZCCustomTextView
    private lateinit var filePreviewBottomBar: RelativeLayout
    private lateinit var fileInfoMenuItem: ZCCustomTextView
    private lateinit var fileDownloadMenuItem: ZCCustomTextView
    private lateinit var fileShareMenuItem: ZCCustomTextView
    private lateinit var fileListMenuItem: ZCCustomTextView
    /**
     * True while the info sheet is in any state other than hidden or collapsed, so dragging,
     * settling, half-expanded and expanded all count; only the info sheet callback writes it.
     */
    private var isBottomSheetShowing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zc_file_preview_activity_layout)
        viewModel = ViewModelProvider(this).get(FilePreviewActivityViewModel::class.java)
        // The casts to ZCReport and ZCRecordValue are non-null, so onCreate throws if the
        // launching code did not store BASE_REPORT and RECORD_VALUE; the data block and subform
        // properties may be absent.
        val baseReport = ZCBaseUtil.getUserObject("BASE_REPORT") as ZCReport
        // A missing RECORD_ID extra becomes the string "-1".
        val recordId = intent.getStringExtra("RECORD_ID")?:"-1"
        val dataBlock = ZCBaseUtil.getUserObject("DATA_BLOCK") as ZCDatablock?
        val subFormReportProperties = ZCBaseUtil.getUserObject("SUB_FORM_PROPERTIES") as SubFormReportProperties?
        val zcRecordValue = ZCBaseUtil.getUserObject("RECORD_VALUE") as ZCRecordValue
        // Must run before the adapters are built, since both read previewItems and the pager
        // restore below reads currentItemPos.
        viewModel.initModels(baseReport,recordId,dataBlock,subFormReportProperties,zcRecordValue)
        mToolbar = findViewById(R.id.activityToolBar)
        setSupportActionBar(mToolbar)
        ZCBaseUtil.setTitleBarFromTheme(
            this, mToolbar, 1, "",
            ContextCompat.getColor(this, R.color.file_preview_bg)
        )
        backCancelImageView = mToolbar.findViewById<View>(R.id.backCancelActionIcon) as ZCCustomTextView
        actionBarTitleTextView = mToolbar.findViewById(R.id.actionBarTitle)
        setListenerForToolbarButtons(mToolbar)

        val bottomSheetlinearLayout = findViewById<LinearLayout>(R.id.zc_file_preview_info_parent_layout)
        bottomSheetlinearLayout.background = ZCBaseUtil.modifyBottomSheetBgDrawable(this, bottomSheetlinearLayout.background)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetlinearLayout)
        // Starts hidden; it opens only through toggleFileInfoBottomSheet or the fragments.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // For example STATE_DRAGGING sets the flag to true, while STATE_COLLAPSED sets it
                // to false.
                isBottomSheetShowing = when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN,BottomSheetBehavior.STATE_COLLAPSED -> false
                    else -> true
                }
                // Rebuilds the menu so the info button's enabled state follows the sheet.
                invalidateOptionsMenu()
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        filePreviewPager = findViewById(R.id.filePreviewPager)
        try {
            // ViewPager2 hosts its pages in an internal RecyclerView at child index 0; if the cast
            // fails the exception is swallowed and default over-scroll stays.
            val recyclerView = filePreviewPager.getChildAt(0) as RecyclerView
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }catch(e: Exception){
            //to remove over scroll effect at mobile screens
        }
        filePreviewPageAdapter = FilePreviewAdapter(this,viewModel)
        filePreviewPager.adapter = filePreviewPageAdapter
        filePreviewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // currentItem becomes null if previewItems has not been loaded yet.
                viewModel.currentItem.value = viewModel.previewItems.value?.get(position)
                viewModel.currentItemPos = position
                // The item is initialised before isFileInfoSet is read and before its name is
                // shown.
                viewModel.currentItem.value?.init()
                // A page whose info was filled earlier gets the sheet refilled for it; any other
                // page hides the sheet so stale details never show.
                if (viewModel.currentItem.value?.isFileInfoSet == true) {
                    fillBottomSheetInfo();
                }else hideFileInfoBottomSheet()
                actionBarTitleTextView.text = viewModel.previewItems.value?.get(position)?.displayFileName
                super.onPageSelected(position)
            }
        })
        // Restores the page kept in the view model, for example after a configuration change,
        // jumping there without a scroll animation.
        filePreviewPager.setCurrentItem(viewModel.currentItemPos, false)

        filePreviewListBottomSheetView = findViewById(R.id.zc_file_preview_list_parent_layout)
        filePreviewListRecyclerView = findViewById(R.id.zc_file_preview_list_recyclerview)
        filePreviewListBottomSheetBehaviour = BottomSheetBehavior.from(filePreviewListBottomSheetView)
        filePreviewListBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        filePreviewListBottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        // An expanded list sheet turns the back icon into a close glyph; every
                        // other state restores the arrow, mirrored for right-to-left layouts.
                        BottomSheetBehavior.STATE_EXPANDED -> backCancelImageView.text = getString(R.string.icon_close)
                        else -> if(ZCBaseUtil.isRTL(backCancelImageView)){
                            backCancelImageView.text = getString(R.string.icon_backarrow_rtl)
                        }else backCancelImageView.text = getString(R.string.icon_backarrow)
                    }
                invalidateOptionsMenu()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        filePreviewBottomBar = findViewById(R.id.bottom_bar)
        filePreviewBottomBar.background = ZCBaseUtil.modifyBottomSheetBgDrawable(this, filePreviewBottomBar.background)
        fileInfoMenuItem = filePreviewBottomBar.findViewById(R.id.file_info_menuitem)
        fileDownloadMenuItem = filePreviewBottomBar.findViewById(R.id.file_download_menuitem)
        fileShareMenuItem = filePreviewBottomBar.findViewById(R.id.file_share_menuitem)
        fileListMenuItem = filePreviewBottomBar.findViewById(R.id.file_list_menuitem)
        // The info button starts hidden and disabled; onPrepareOptionsMenu reveals it once the
        // current item has isFileInfoSet.
        fileInfoMenuItem.visibility = View.GONE
        fileInfoMenuItem.isEnabled = false
        fileInfoMenuItem.setOnClickListener {
            // Filling first means the sheet opens with the current page's details rather than the
            // previous page's.
            fillBottomSheetInfo()
            toggleFileInfoBottomSheet()
        }
        fileDownloadMenuItem.visibility = View.GONE
        fileDownloadMenuItem.setOnClickListener {
            // The !! throws if no page has been selected yet, because currentItem is only set in
            // onPageSelected.
            FilePreviewFragment.downloadFile(this, viewModel.currentItem.value!!)
        }
        fileShareMenuItem.visibility = View.GONE
        fileListMenuItem.setOnClickListener {
            togglePreviewListBottomSheet()
        }

        // The list adapter receives the pager so a row tap can switch pages directly.
        filePreviewListAdapter = FilePreviewListAdapter(this,filePreviewPager,viewModel)
        filePreviewListRecyclerView.adapter = filePreviewListAdapter
        filePreviewListRecyclerView.layoutManager = LinearLayoutManager(this);
    }

    /**
     * Setting isFileInfoSet makes onPageSelected refill rather than hide when the user returns to
     * this page, and lets onPrepareOptionsMenu show the info button; the item is looked up by the
     * pager's current index.
     */
    override fun fillBottomSheetInfo(){
        viewModel.previewItems.value!![filePreviewPager.currentItem].isFileInfoSet = true
        invalidateOptionsMenu()
        findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_file_name_text_view).text = viewModel.previewItems.value!![filePreviewPager.currentItem].displayFileNameWithoutExt

        val imageDimensionLabelTextView = findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_image_dimension_label_text_view)
        val imageDimensionTextView = findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_image_dimension_text_view)
        // Only images show dimensions, formatted from imageWidth and imageHeight, for example 1920
        // and 1080 give "1920 x 1080".
        if(viewModel.previewItems.value!![filePreviewPager.currentItem].fileType == FilePreviewUtil.FileType.IMAGE){
            imageDimensionLabelTextView.visibility = View.VISIBLE
            imageDimensionTextView.visibility = View.VISIBLE
            imageDimensionTextView.text = "${viewModel.previewItems.value!![filePreviewPager.currentItem].imageWidth} x ${viewModel.previewItems.value!![filePreviewPager.currentItem].imageHeight}"
        }else{
            imageDimensionLabelTextView.visibility = View.GONE
            imageDimensionTextView.visibility = View.GONE
        }

        findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_file_type_text_view).text = viewModel.previewItems.value!![filePreviewPager.currentItem].fileExtension

        val fileSizeLabelTextView = findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_file_size_label_text_view)
        val fileSizeTextView = findViewById<ZCCustomTextView>(R.id.zc_file_preview_info_file_size_text_view)
        // An empty fileSize hides both the label and the value instead of leaving a blank row.
        if(viewModel.previewItems.value!![filePreviewPager.currentItem].fileSize.isNotEmpty()){
            fileSizeLabelTextView.visibility = View.VISIBLE
            fileSizeTextView.visibility = View.VISIBLE
            fileSizeTextView.text = viewModel.previewItems.value!![filePreviewPager.currentItem].fileSize
        }else{
            fileSizeLabelTextView.visibility = View.GONE
            fileSizeTextView.visibility = View.GONE
        }
    }



    /**
     * Menu icons are white font-glyph drawables at sizes 18 to 24.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.zc_preview_activty_menu, menu)
        // The disabled entry is added first because a StateListDrawable uses the first matching
        // entry and an empty state array matches every state; alpha 77 of 255 gives about 30%
        // opacity.
        val fileInfoMenuItem = StateListDrawable()
        val disabledInfoDrawable = FontIconDrawable(this,getString(R.string.icon_info),18, Color.WHITE)
        disabledInfoDrawable.alpha = 77
        fileInfoMenuItem.addState(intArrayOf(-android.R.attr.state_enabled), disabledInfoDrawable)
        fileInfoMenuItem.addState(intArrayOf(), FontIconDrawable(this,getString(R.string.icon_info),18, Color.WHITE))
        menu.findItem(R.id.zc_preview_menu_list).icon = FontIconDrawable(this,getString(R.string.icon_calendar_list),24, Color.WHITE)
        menu.findItem(R.id.zc_preview_menu_download).icon = FontIconDrawable(this,getString(R.string.icon_default_download),20, Color.WHITE)
        menu.findItem(R.id.zc_preview_menu_share).icon = FontIconDrawable(this,getString(R.string.icon_share),18, Color.WHITE)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Visibility follows whether the current item's info has been filled at least once.
        fileInfoMenuItem.visibility =  if(viewModel.currentItem.value?.isFileInfoSet == true){
            View.VISIBLE
        }else{
            View.GONE
        }
        // Disabled while the info sheet is showing so the button cannot reopen it mid-display.
        fileInfoMenuItem.isEnabled = !isBottomSheetShowing()
        for(menuItem in menu){
            when(menuItem.itemId){

            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only the list item is handled here; every other id goes to the superclass.
            R.id.zc_preview_menu_list -> {
                togglePreviewListBottomSheet()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            // The click is set on the whole back layout, and it routes through onBackPressed so
            // open sheets close before the screen does.
            val backCancelActionLayout = toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            backCancelActionLayout.setOnClickListener { onBackPressed() }
        }
    }

    private fun showFileInfoBottomSheet(){
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        invalidateOptionsMenu()
    }

    private fun showPreviewListBottomSheet(){
        filePreviewListBottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        // Rows are refreshed on every open so they reflect the current previewItems and their
        // initialised names and types.
        filePreviewListAdapter.notifyDataSetChanged()
        invalidateOptionsMenu()
    }

    /**
     * Returns true only when the sheet was fully expanded and is now hidden; half-expanded,
     * dragging or hidden states return false, and onBackPressed then moves on.
     */
    internal fun hidePreviewListBottomSheet(): Boolean{
        if(filePreviewListBottomSheetBehaviour.state == BottomSheetBehavior.STATE_EXPANDED){
            filePreviewListBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
            invalidateOptionsMenu()
            return true
        }
        return false
    }

    /**
     * Unlike the list sheet, any non-hidden state counts here, including collapsed, so a back
     * press hides a collapsed info sheet too.
     */
    override fun hideFileInfoBottomSheet(): Boolean{
        if(bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN){
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            invalidateOptionsMenu()
            return true
        }
        return false
    }

    /**
     * Transitional states such as dragging or settling fall to the empty branch, so a tap during
     * an animation does nothing.
     */
    fun toggleFileInfoBottomSheet(){
        when(bottomSheetBehavior.state){
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_HALF_EXPANDED -> hideFileInfoBottomSheet()
            BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.STATE_COLLAPSED -> showFileInfoBottomSheet()
            else -> {}
        }
    }

    private fun togglePreviewListBottomSheet(){
        when(filePreviewListBottomSheetBehaviour.state){
            // Same state mapping as the info sheet toggle, applied to the list sheet.
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_HALF_EXPANDED -> hidePreviewListBottomSheet()
            BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.STATE_COLLAPSED -> showPreviewListBottomSheet()
            else -> {}
        }
    }

    /**
     * Each press closes at most one layer: the list sheet first, then the info sheet, and only
     * when neither was open does the activity handle back normally.
     */
    override fun onBackPressed() {
        if(!hidePreviewListBottomSheet()){
            if(!hideFileInfoBottomSheet()){
                super.onBackPressed()
            }
        }
    }

    /**
     * Switching between offline and online mode causes no change on this screen.
     */
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }

    /**
     * Returns the flag kept by the info sheet callback, not a fresh read of the behaviour's state.
     */
    override fun isBottomSheetShowing(): Boolean {
        return isBottomSheetShowing
    }

    companion object{
    }

    /**
     * Builds one FilePreviewFragment per preview item; the page count is 0 while previewItems is
     * null.
     */
    class FilePreviewAdapter(private val activity: ZCBaseActivity, private val viewModel: FilePreviewActivityViewModel) : FragmentStateAdapter(activity){

        /**
         * Weak references keyed by position so this map does not keep fragments alive after the
         * adapter releases them.
         */
        private val fragmentMap = HashMap<Int,WeakReference<FilePreviewFragment>>()

        override fun getItemCount(): Int = viewModel.previewItems.value?.size?:0

        init {
            // Observed with the activity as lifecycle owner, so any new list posted to
            // previewItems reloads all pages while the activity is alive.
            viewModel.previewItems.observe(activity, Observer {
                notifyDataSetChanged()
            })
        }

        /**
         * Only called for positions below getItemCount, so previewItems is non-null here; the
         * fragment receives its item through the constructor and an empty arguments bundle.
         */
        override fun createFragment(position: Int): Fragment {
            val previewItem = viewModel.previewItems.value!![position]
            val fragment = FilePreviewFragment(previewItem)
            fragment.arguments = Bundle();
            fragmentMap[position] = WeakReference(fragment)
            return fragment;
        }
    }

    /**
     * Caches the four views of a zc_file_preview_list_item row so binding avoids repeated lookups.
     */
    class PreviewListViewHolder(previewListItemView: View) : RecyclerView.ViewHolder(previewListItemView){
        val thumbnailImageView: ImageView = previewListItemView.findViewById(R.id.thumbnail_image)
        val thumbnailIcon: TextView = previewListItemView.findViewById(R.id.thumbnail_icon)
        val fileNameTextView: ZCCustomTextView = previewListItemView.findViewById(R.id.file_name_text_view)
        val fileTypeTextView: ZCCustomTextView = previewListItemView.findViewById(R.id.file_type_text_view)
    }

    /**
     * Binds the file-list sheet's rows from previewItems and turns a row tap into a page change.
     */
    class FilePreviewListAdapter(val activity: FilePreviewActivity, private val filePreviewPager: ViewPager2, private val viewModel: FilePreviewActivityViewModel) : RecyclerView.Adapter<PreviewListViewHolder>() {

        private val layoutInflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): PreviewListViewHolder {
            val row = layoutInflater.inflate(R.layout.zc_file_preview_list_item, parent, false)
            return PreviewListViewHolder(row)
        }

        /**
         * The !! throws if previewItems is null, unlike the pager adapter which reports 0.
         */
        override fun getItemCount(): Int = viewModel.previewItems.value!!.size

        override fun onBindViewHolder(holder: PreviewListViewHolder,position: Int) {
            // Initialises the item before its display name, extension and type are read, matching
            // onPageSelected.
            viewModel.previewItems.value?.get(position)?.init()
            holder.fileNameTextView.text = viewModel.previewItems.value?.get(position)?.displayFileNameWithoutExt
            holder.fileTypeTextView.text = viewModel.previewItems.value?.get(position)?.fileExtension
            // Images show a cached bitmap and video an empty image view; audio shows a music
            // glyph; unknown, PDF, spreadsheet and text files show a generic file glyph; any other
            // type leaves the recycled views as they were.
            when (viewModel.previewItems.value?.get(position)?.fileType) {
                FilePreviewUtil.FileType.UNKNOWN -> {
                    holder.thumbnailIcon.visibility = View.VISIBLE
                    holder.thumbnailImageView.visibility = View.GONE
                    holder.thumbnailIcon.text = activity.getString(R.string.icon_file)
                }
                FilePreviewUtil.FileType.IMAGE -> {
                    holder.thumbnailIcon.visibility = View.GONE
                    holder.thumbnailImageView.visibility = View.VISIBLE
                    // Image thumbnails come only from the detail-view memory cache, keyed by the
                    // record's display value; the image is cleared when the cache has none.
                    val bitmap = ZCBaseUtil.getBitmapFromDetailViewMemCache(viewModel.previewItems.value?.get(position)!!.recordValue.displayValue)
                    if (bitmap != null) {
                        holder.thumbnailImageView.setImageBitmap(bitmap)
                    } else {
                        holder.thumbnailImageView.setImageDrawable(null)
                    }
                }
                FilePreviewUtil.FileType.AUDIO -> {
                    holder.thumbnailIcon.visibility = View.VISIBLE
                    holder.thumbnailImageView.visibility = View.GONE
                    holder.thumbnailIcon.text = activity.getString(R.string.icon_music)
                }
                // Video rows show the image view but clear it, so no thumbnail from a recycled row
                // remains.
                FilePreviewUtil.FileType.VIDEO -> {
                    holder.thumbnailIcon.visibility = View.GONE
                    holder.thumbnailImageView.visibility = View.VISIBLE
                    holder.thumbnailImageView.setImageDrawable(null)
                }
                FilePreviewUtil.FileType.PDF -> {
                    holder.thumbnailIcon.visibility = View.VISIBLE
                    holder.thumbnailImageView.visibility = View.GONE
                    holder.thumbnailIcon.text = activity.getString(R.string.icon_file)
                }
                FilePreviewUtil.FileType.XLS -> {
                    holder.thumbnailIcon.visibility = View.VISIBLE
                    holder.thumbnailImageView.visibility = View.GONE
                    holder.thumbnailIcon.text = activity.getString(R.string.icon_file)
                }
                FilePreviewUtil.FileType.TEXT -> {
                    holder.thumbnailIcon.visibility = View.VISIBLE
                    holder.thumbnailImageView.visibility = View.GONE
                    holder.thumbnailIcon.text = activity.getString(R.string.icon_file)
                }
                else -> {}
            }
            // The position is captured at bind time; a tap jumps to that page without animation
            // and then closes the list sheet.
            holder.itemView.setOnClickListener{
                filePreviewPager.setCurrentItem(position, false)
                activity.hidePreviewListBottomSheet()
            }
        }
    }
}
