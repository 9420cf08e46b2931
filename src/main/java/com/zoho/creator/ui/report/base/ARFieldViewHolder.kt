/*
 * Looks up a row's thumbnail image, name label and annotated-icon views once from the container,
 * so callers can reuse the references.
 */
package com.zoho.creator.ui.report.base

import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class ARFieldViewHolder(val containerView: View) {
    val thumbnailImageView: ImageView = containerView.findViewById(R.id.ar_model_thumbnail_imageview)
    val nameTextView: TextView = containerView.findViewById(R.id.ar_model_name_textview)
    val annotatedIconView: View = containerView.findViewById(R.id.ar_model_annotated_icon)
}
