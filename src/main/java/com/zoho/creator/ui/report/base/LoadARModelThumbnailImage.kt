package com.zoho.creator.ui.report.base

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.load.model.GlideUrl
import com.zoho.creator.ui.base.ZCBaseUtilKt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * submit().get() blocks until Glide finishes, so it waits on an IO thread, and setImageBitmap
 * touches the view on the main thread, whichever thread the caller is on.
 */
internal suspend fun loadARModelThumbnailImage(context: Context, url: GlideUrl, imageView: ImageView) {
    val requestBuilder = ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(url)
    val submit = requestBuilder.submit()
    // Блокирует до окончания загрузки изображения
    val bitmap = withContext(Dispatchers.IO) { submit.get() }
    // Reached only after a successful load; a failed get() throws before the view is changed.
    withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
}
