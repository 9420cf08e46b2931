/*
 * Shows AR sets as expandable header rows, each with its models as child tiles, on top of
 * ExpandableRecyclerAdapter. The adapter keeps its own list of sets, which setARSets replaces
 * wholesale. The group count, child counts and every bind index into that list by group and child
 * position. Tapping a header toggles its group open or closed. Tapping a model goes to the
 * listener given through setItemClickListener, and getModel maps the tapped position back to its
 * model.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.ZCCustomImageView
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableItemPositionInfo
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableRecyclerAdapter
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

class ARModelsRecyclerViewAdapter(private val context: Context, private val field:ZCField, initialArSets: List<ARSet>): ExpandableRecyclerAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    private val arSets = ArrayList<ARSet>()

    /**
     * Read only when a model view holder is created, so it must be set before the list first lays
     * out; holders made earlier keep the listener they were built with.
     */
    private var itemClickListener:RecyclerItemViewClickListener? = null

    init {
        // Copies the references into a list the adapter owns, so later changes to the caller's
        // list do not shift the indexes used here.
        arSets.addAll(initialArSets)
    }

    fun setItemClickListener(itemClickListener: RecyclerItemViewClickListener?) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            MODEL_ITEM_VIEW_TYPE -> {
                val modelItemView = layoutInflater.inflate(R.layout.ar_model_item_layout, parent, false)
                // Each holder acts as the click listener for its whole row and forwards the tap to
                // the outer listener.
                ModelItemViewHolder(modelItemView, itemClickListener).apply {
                    thumbnailImageView.clipToOutline = true
                    thumbnailImageView.isMaintainSizeAspectRatio = true
                    thumbnailImageView.sizeAspectRatio = 0.9f
                    itemView.setOnClickListener(this)
                }
            }
            HEADER_ITEM_VIEW_TYPE -> {
                val headerView = layoutInflater.inflate(R.layout.ar_set_header_item_layout, parent, false)
                headerView.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(context, R.color.ar_default_ripple_color), 0, headerView.background)
                HeaderItemViewHolder(headerView, object : RecyclerItemViewClickListener {
                    override fun onItemClick(view: View, viewPosition: Int, layoutPosition: Int, viewHolder: RecyclerView.ViewHolder) {
                        // The header's adapter position goes to toggleGroup; header taps never
                        // reach itemClickListener.
                        toggleGroup(viewPosition)
                    }
                }).apply {
                    headerView.setOnClickListener(this)
                }
            }
            else -> throw RuntimeException("Unsupported view type")
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, positionInfo: ExpandableItemPositionInfo) {
        if(viewHolder is HeaderItemViewHolder) {
            val arSet = arSets[positionInfo.groupPosition]
            viewHolder.arsetNameTextView.text = arSet.name

            // rotating the indicator
            if(isExpanded(positionInfo.groupPosition)) {
                viewHolder.dropdownIconView.rotation = 180F
            } else {
                viewHolder.dropdownIconView.rotation = 0F
            }
        } else if(viewHolder is ModelItemViewHolder) {
            // Group and child positions index straight into arSets, so they must agree with
            // getGroupCount and getChildCountInGroup.
            val model = arSets[positionInfo.groupPosition].models[positionInfo.childPosition]
            viewHolder.modelNameTextView.text = model.name

            // loading the model image
            val modelThumbnailGlideUrl = ZCBaseUtilKt.getGlideUrl(ZOHOCreatorFormUtil.arAssetFileDownloadURL(field, model.thumbnailFileKey))
            if(modelThumbnailGlideUrl != null) {
                ZCBaseUtilKt.getGlideRequestManager(context).load(modelThumbnailGlideUrl).into(viewHolder.thumbnailImageView)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setARSets(arSets: List<ARSet>, animate:Boolean) {
        this.arSets.clear()
        this.arSets.addAll(arSets)
        notifyDataSetChanged(animate)
    }

    override fun getGroupCount(): Int {
        return arSets.size
    }

    override fun getChildCountInGroup(groupPosition: Int): Int {
        return arSets[groupPosition].models.size
    }

    private class HeaderItemViewHolder(view: View, private val clickListener: RecyclerItemViewClickListener): RecyclerView.ViewHolder(view), View.OnClickListener {
        val dropdownIconView: View = view.findViewById(R.id.dropdown_icon_view)
        val arsetNameTextView: ZCCustomTextView = view.findViewById(R.id.ar_set_name_textview)

        override fun onClick(v: View) {
            this.clickListener.onItemClick(v, adapterPosition, layoutPosition, this)
        }
    }

    private class ModelItemViewHolder(view: View, private val clickListener: RecyclerItemViewClickListener?):RecyclerView.ViewHolder(view), View.OnClickListener {
        val modelNameTextView: ZCCustomTextView = view.findViewById(R.id.ar_model_name_textview)
        val thumbnailImageView: ZCCustomImageView = view.findViewById(R.id.ar_model_thumbnail_imageview)

        override fun onClick(v: View) {
            clickListener?.onItemClick(v, adapterPosition, layoutPosition, this)
        }
    }

    /**
     * Maps a flat adapter position to group and child indexes; getOrNull returns null instead of
     * throwing when either index lies outside its list.
     */
    fun getModel(position: Int):ARModel? {
        val info = getItemPositionInfo(position)
        return arSets.getOrNull(info.groupPosition)?.models?.getOrNull(info.childPosition)
    }

    companion object {
        /**
         * onCreateViewHolder accepts only these two values and throws a RuntimeException for any
         * other.
         */
        private const val MODEL_ITEM_VIEW_TYPE = 2
        private const val HEADER_ITEM_VIEW_TYPE = 1
    }
}
