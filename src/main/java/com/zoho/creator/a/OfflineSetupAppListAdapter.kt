/*
 * Shows a RecyclerView list of applications, each row an icon and a name, and reports the tapped
 * row's application to the OnItemClickListener. onBindViewHolder gives each icon a circular
 * background in the app's colour, reusing one drawable per colour string from
 * drawableCacheHashMap. The icon is either a glyph from a bundled icon font, found through a
 * string resource, or the app's plain icon text. setItems replaces the contents of the list passed
 * to the constructor in place, and rows cannot be dragged or swiped.
 */
package com.zoho.creator.a

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCCustomTextView

class OfflineSetupAppListAdapter(private val context: Context, private val applicationList: MutableList<ZCApplication>, private val itemClickListener: OnItemClickListener) : AbstractBaseAdapter<RecyclerView.ViewHolder>() {

    private val layoutInflater : LayoutInflater
    private val drawableCacheHashMap = hashMapOf<String, Drawable>()
    /**
     * Pixels per dp, used to turn the 8dp first-row margin into pixels.
     */
    private val deviceDensity : Float


    init {
        this.layoutInflater = LayoutInflater.from(context)
        deviceDensity = this@OfflineSetupAppListAdapter.context.resources.displayMetrics.density
    }


    override fun getItemCount(): Int {
        return applicationList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OfflineSetupAppListAdapter.ViewHolder(layoutInflater.inflate(R.layout.offline_setup_app_list_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val application = this.applicationList[position]
        val viewHolder = holder as OfflineSetupAppListAdapter.ViewHolder
        // Icon backgrounds are cached per background colour.
        var layerDrawable = drawableCacheHashMap[application.requireAppIconBackgroundColor(context)] as LayerDrawable?
        if (layerDrawable == null) {
            // mutate gives this drawable its own state, so recolouring its shape does not change
            // other drawables loaded from the same resource or the entries cached for other
            // colours.
            layerDrawable = ContextCompat.getDrawable(context, R.drawable.round_corner_app_icon) as LayerDrawable
            layerDrawable.mutate()
            val shape = layerDrawable.findDrawableByLayerId(R.id.shape_app_icon) as GradientDrawable
            // Color.parseColor throws IllegalArgumentException if the colour string is not in a
            // format it recognises.
            shape.setColor(Color.parseColor(application.requireAppIconBackgroundColor(context)))
            shape.cornerRadius = 0f
            shape.shape = GradientDrawable.OVAL
            drawableCacheHashMap[application.requireAppIconBackgroundColor(context)] = layerDrawable
        }
        viewHolder.iconTextView.setTextColor(Color.parseColor(application.requireAppIconForegroundColor()))
        // For type 1 the icon text is treated as a glyph name in the brand icon font; any other
        // type shows the text as it is.
        if (application.appIconType == 1) {
            // Hyphens become underscores because Android resource names cannot contain hyphens, so
            // a name such as "a-b" is looked up as "a_b"; a null name becomes empty.
            val iconName = application.appIconText?.replace("-", "_") ?: ""
            viewHolder.iconTextView.setTypeface(TypefaceManager.getFontIconTypeFaceForTTFFile(context, "zc-app-brand-icons.ttf"))
            var iconValue = ""
            // The icon glyph is looked up as a string resource named after the icon.
            val resourceId = context.resources.getIdentifier(iconName, "string", context.packageName)
            // getIdentifier returns 0 when no such string exists, which leaves the row's icon text
            // empty.
            if (resourceId != 0) {
                try {
                    iconValue = context.resources.getString(resourceId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            viewHolder.iconTextView.text = iconValue
        } else {
            viewHolder.iconTextView.text = application.appIconText
        }
        val backgroundWithColorFilter : Drawable? = layerDrawable
        viewHolder.iconTextView.background = backgroundWithColorFilter
        viewHolder.appNameTextView.setText(application.appName)
        val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // Only the first row gets a top margin, e.g. 8 × density 2.0 = 16px. Other positions reset
        // it to 0 because a recycled view may still carry the first row's margin.
        if (position == 0) {
            (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = (8 * deviceDensity).toInt()
        } else {
            if (params.topMargin != 0) {
                (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            }
        }
        viewHolder.itemView.setOnClickListener {
            itemClickListener.onItemClick(application)
        }
    }

    fun setItems(applicationList : List<ZCApplication>) {
        // This clears and refills the constructor's list, so the caller's own reference to that
        // list sees the new items too.
        this.applicationList.clear()
        this.applicationList.addAll(applicationList)
    }

    interface OnItemClickListener {
        fun onItemClick(updatedApplication: ZCApplication)
    }

    private class ViewHolder(itemView: View) : CustomBaseViewHolder(itemView) {
        /**
         * The !! throws if the inflated layout lacks either view id.
         */
        val iconTextView = itemView.findViewById<ZCCustomTextView>(R.id.offline_setup_app_list_listItem_iconTextView)!!
        val appNameTextView = itemView.findViewById<ZCCustomTextView>(R.id.offline_setup_app_list_listItem_appNameTextView)!!
        override fun isDragEnabled(): Boolean {
            return false
        }

        override fun isLeftSwipeMenuExists(): Boolean {
            return false
        }

        override fun isRightSwipeMenuExists(): Boolean {
            return false
        }

    }

}
