/*
 * Binds each AnnotationActionType to a row titled with its label string and forwards row taps,
 * with the tapped position, to a listener the caller sets. getItem lets that listener turn the
 * position back into the action.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

/**
 * Rows of the annotation actions menu; a tap goes to the click listener set last.
 */
class AnnotationActionsMenuAdapter(private val context: Context, private val actions: List<AnnotationActionType>) :
    RecyclerView.Adapter<AnnotationActionsMenuAdapter.MenuItemViewHolder>() {

    /**
     * Null until set; taps made while it is null are dropped.
     */
    private var itemViewClickListener: RecyclerItemViewClickListener? = null

    class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.menu_item_textview)
    }

    fun setItemViewClickListener(listener: RecyclerItemViewClickListener?) {
        itemViewClickListener = listener
    }

    fun getItem(position: Int): AnnotationActionType {
        return actions[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val holder = MenuItemViewHolder(LayoutInflater.from(context).inflate(R.layout.ar_viewer_annotation_menu_item_layout, parent, false))
        // Both the listener field and the position are read at tap time. A listener set after rows
        // exist still reaches them, and the position follows any moves since binding.
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            // NO_POSITION means the row is being removed or the data changed before the next
            // layout; such a tap is ignored.
            if (position != RecyclerView.NO_POSITION) {
                itemViewClickListener?.onItemClick(it, position, holder.layoutPosition, holder)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        holder.titleTextView.text = context.getString(
            when (actions[position]) {
                AnnotationActionType.EDIT -> R.string.ar_label_editannotation
                AnnotationActionType.DELETE -> R.string.ar_label_deleteannotation
                AnnotationActionType.ADD -> R.string.ar_label_addannotation
            }
        )
    }

    override fun getItemCount(): Int {
        return actions.size
    }
}
