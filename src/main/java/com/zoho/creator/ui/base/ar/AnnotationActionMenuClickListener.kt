/*
 * Created for one annotation and set as the actions adapter's click listener. A tap hides the
 * bottom sheet, maps the position to its AnnotationActionType through the adapter, and reports
 * that action with the annotation.
 */
package com.zoho.creator.ui.base.ar

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.CustomBottomSheetBehavior
import com.zoho.creator.ui.base.ar.interfaces.AnnotationActionSelectListener

/**
 * Hides the annotation actions menu and passes the chosen action on for the annotation it was
 * opened for.
 */
class AnnotationActionMenuClickListener(
    private val bottomSheetBehavior: CustomBottomSheetBehavior<*>,
    private val actionSelectListener: AnnotationActionSelectListener,
    private val annotation: ARModelAnnotation,
    private val adapter: AnnotationActionsMenuAdapter
) : RecyclerItemViewClickListener {

    override fun onItemClick(view: View, position: Int, layoutPosition: Int, viewHolder: RecyclerView.ViewHolder) {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // The adapter has already rejected NO_POSITION, so this position indexes the actions list.
        actionSelectListener.onAnnotationActionSelected(annotation, adapter.getItem(position))
    }
}
