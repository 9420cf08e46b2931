/*
 * Lists a record's blueprint transitions, each row showing the transition name and an icon that is
 * a done glyph when complete or an info glyph otherwise. Theme colours and ripples are set once
 * per holder in onCreateViewHolder, and onBindViewHolder fills in the per-row text, icon and click
 * handlers. Tapping an incomplete row passes the transition to
 * BlueprintViewModel.executeTransition, either directly or after a confirm dialog. Tapping the
 * icon of a row with a description opens a tooltip popup under it. Click handlers look up
 * transitionList by position when they run, so they read whichever list is assigned at that
 * moment.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.components.report.ZCBlueprintTransition
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

class BlueprintTransitionsAdapter(private val context: Context, private val viewModel: BlueprintViewModel, var transitionList: List<ZCBlueprintTransition>):RecyclerView.Adapter<BlueprintTransitionsAdapter.TransitionViewHolder>(){

    /**
     * The non-null assertion makes construction throw if the context yields no theme, so the
     * adapter needs a themed context.
     */
    private val androidTheme = context.getZCAndroidTheme()!!

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransitionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.blueprint_transition_listitem, parent, false)
        val viewHolder = TransitionViewHolder(view)
        // Colours and ripple backgrounds are set here rather than in onBindViewHolder, so they are
        // applied once per holder and not on every rebind.
        viewHolder.transitionNameTextView.setTextColor(androidTheme.colorPrimary)
        viewHolder.transitionIcon.setTextColor(androidTheme.colorPrimary)
        viewHolder.itemView.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context,null)
        // The oval shape keeps the icon's touch ripple round instead of rectangular.
        viewHolder.transitionIcon.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context,null,OvalShape(),0.4f)
        return viewHolder
    }

    override fun onBindViewHolder(holder: TransitionViewHolder, position: Int) {

        holder.transitionNameTextView.text = transitionList.get(position).displayName

        // A completed transition gets the done glyph; any other gets the info glyph, whether or
        // not it has a description.
        if(transitionList.get(position).isComplete) {
            holder.transitionIcon.text = context.getText(R.string.icon_done_thin_black)
        } else{
            holder.transitionIcon.text = context.getText(R.string.icon_info)
        }

        // Rows with a description always show the icon and make it open a tooltip with that text.
        if(!transitionList.get(position).description.isNullOrEmpty()){
            // Recycled holders may have had the icon hidden
            holder.transitionIcon.visibility = View.VISIBLE
            holder.transitionIcon.setOnClickListener {
                // Density turns the 3dp elevation into pixels below; for example, a density of 2.0
                // gives 6px.
                val scale: Float =context.resources.displayMetrics.density

                //Inflate Tooltip layout
                val inflate = LayoutInflater.from(context)
                val layout = inflate.inflate(R.layout.tooltip_popup, null, false)

                // Full-width, wrap-height and focusable, so the popup takes focus while open.
                val popupWindow = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                popupWindow.animationStyle = R.style.popup_fade_animation

                val msgTextView = layout.findViewById<ZCCustomTextView>(R.id.toolTip_Text_message)
                msgTextView.text = transitionList.get(position).description
                msgTextView.setTextColor(Color.WHITE)
                // A transparent window background leaves only the message drawable and arrow
                // visible.
                popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                msgTextView.background = context.resources.getDrawable(R.drawable.tooltip_popup)

                // Only the up arrow is shown, because showAsDropDown places the popup below the
                // icon and the arrow points up at it.
                val arrowUp = (layout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Up))
                arrowUp.setFillColorArrow(Color.parseColor("#616161"))
                arrowUp.setStrokeWidth(0.0)
                arrowUp.visibility = View.VISIBLE

                val arrowDown = (layout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Down))
                arrowDown.visibility = View.GONE

                msgTextView.measure(0, 0)

                //Set elevation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    msgTextView.elevation = 3F * scale;
                }

                //Set tooltip to popup window
                popupWindow.contentView = layout

                //Set outside touch
                popupWindow.isOutsideTouchable = true

                //Set elevation on the popup window and its content
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popupWindow.elevation = 3F * scale;
                    layout.elevation = 3F * scale;
                }

                // Anchored directly under the icon with no x or y offset.
                popupWindow.showAsDropDown(holder.transitionIcon, 0, 0)
            }
        }else{
            // Drop a tooltip listener left over from a recycled holder
            holder.transitionIcon.setOnClickListener(null)
            // Without a description, an incomplete row hides its icon, while a complete row keeps
            // the done glyph visible but not clickable.
            if(!transitionList.get(position).isComplete) holder.transitionIcon.visibility = View.GONE else holder.transitionIcon.visibility = View.VISIBLE
        }

        // Taps on completed transitions do nothing; only incomplete ones can be executed.
        holder.itemView.setOnClickListener {
            if(!transitionList.get(position).isComplete) {
                if (transitionList.get(position).isConfirm) {

                    // The HTML confirm message is turned into plain text, the title is empty, and
                    // the button labels come from the transition.
                    val dialog: AlertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(context, "", ZCViewUtil.stringFromHtml(transitionList[position].confirmMessage).toString(), transitionList.get(position).positiveButton, transitionList.get(position).negativeButton)
                    // Replacing the positive button's listener stops the dialog from closing by
                    // itself, so it is dismissed here after the transition runs.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        viewModel.executeTransition(transitionList.get(position))
                        dialog.dismiss()
                    }
                } else {
                    viewModel.executeTransition(transitionList.get(position))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The count follows the current transitionList, so assigning a new list changes it.
        return transitionList.size
    }

    /**
     * Looks up the name and icon views once per holder so binding does not search the layout
     * again.
     */
    class TransitionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val transitionNameTextView: TextView = itemView.findViewById(R.id.transition_name)
        val transitionIcon: TextView = itemView.findViewById(R.id.transition_icon)
    }

}
