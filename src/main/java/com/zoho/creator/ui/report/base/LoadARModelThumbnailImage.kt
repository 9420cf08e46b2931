package com.zoho.creator.ui.report.base

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.load.model.GlideUrl
import com.zoho.creator.ui.base.ZCBaseUtilKt

/**
 * This suspends nothing: submit().get() blocks the calling thread until Glide finishes, and
 * setImageBitmap then touches the view on that same thread.
 */
internal suspend fun loadARModelThumbnailImage(context: Context, url: GlideUrl, imageView: ImageView) {
    val requestBuilder = ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(url)
    val submit = requestBuilder.submit()
    // Блокирует до окончания загрузки изображения
    val bitmap = submit.get()
    // Reached only after a successful load; a failed get() throws before the view is changed.
    imageView.setImageBitmap(bitmap)
}
