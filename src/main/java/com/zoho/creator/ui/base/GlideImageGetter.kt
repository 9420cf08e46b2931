/*
 * Loads the images that Html.fromHtml asks for with Glide and returns each one at once as an empty
 * placeholder drawable that is filled in later. getDrawable strips an optional size suffix from
 * the source and, for Creator URLs, resolves a download URL pair for the app. It then starts a
 * bitmap load into an inner target. When the bitmap arrives, the target passes it to the
 * placeholder, which sizes itself and re-sets the host TextView or ZCCustomEditText text so the
 * image gets laid out. setMaxSize and setIsCacheImage only affect loads started after they are
 * called.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.ZOHOCreator

/**
 * With this primary constructor both host views stay null, so a loaded bitmap is stored in the
 * placeholder but no text is re-set.
 */
public class GlideImageGetter(private val context: Context, private val zcApplication: ZCApplication?) : Html.ImageGetter {
    /**
     * When false, the loads that take no max-size path skip both Glide's disk and memory caches.
     */
    private var isCacheImage: Boolean = true
    private var textView: TextView? = null
    private var maxSizeRequestOptions: RequestOptions? = null
    private var editText: ZCCustomEditText? = null
    public constructor(context: Context, editText: ZCCustomEditText?, app: ZCApplication?) : this(context, app) {
        this.editText = editText
    }
    public constructor(context: Context, textView: TextView?, app: ZCApplication?) : this(context, app) {
        this.textView = textView
    }
    /**
     * override(maxSize) bounds both sides by maxSize and centerInside keeps the aspect ratio, so a
     * 600x400 bitmap with maxSize 300 comes out at 300x200. Once set, this path wins over the
     * rich-text size and ignores isCacheImage.
     */
    public fun setMaxSize(maxSize: Int) {
        maxSizeRequestOptions = RequestOptions().override(maxSize).centerInside()
    }
    public fun setIsCacheImage(isCacheImage: Boolean) {
        this.isCacheImage = isCacheImage
    }
    override fun getDrawable(src: String?): Drawable? {
        // Returned straight away even when src is null, in which case no load starts and it keeps
        // empty bounds and draws nothing.
        val bitmapDrawalePlaceHolder = BitmapDrawablePlaceHolder()
        if (src != null) {
            var customSrc = src
            val target = BitmapCustomTarget(bitmapDrawalePlaceHolder)
            var imageWidth: Int
            var imageheight: Int
            imageheight = 0
            imageWidth = imageheight
            // Rich text image sources may carry the width and height after the marker
            if (customSrc.contains(("@richtextimgsrccomma@"), false)) {
                val imageUrlSplit = customSrc.split(("@richtextimgsrccomma@")).toTypedArray()
                customSrc = imageUrlSplit[0]
                try {
                    // A source like "a.png@richtextimgsrccomma@200@richtextimgsrccomma@150" gives
                    // 200x150; a missing or non-numeric part leaves the remaining size at 0.
                    imageWidth = (imageUrlSplit[1].toInt())
                    imageheight = (imageUrlSplit[2].toInt())
                } catch (e: NumberFormatException) {
                } catch (e: IndexOutOfBoundsException) {
                }
            }
            // Sources starting with "/" or recognised as Creator live or export URLs are resolved
            // for this app. If that gives no pair, the next line falls back to a Glide URL built
            // from the plain source.
            val urlPair = if(isCreatorUrl(customSrc))JSONParserKt.getCreatorFileDownloadUrlPair(customSrc, zcApplication) else null
            val glideUrl = if(urlPair != null) ZCBaseUtilKt.getGlideUrl(urlPair) else null
            val finalGlideUrl = glideUrl ?: ZCBaseUtilKt.getGlideUrl(customSrc)
            if (maxSizeRequestOptions != null) {
                ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(finalGlideUrl).apply(maxSizeRequestOptions!!).placeholder(android.R.drawable.ic_menu_help).into(target)
            }else{
                // Only when both sizes are 0, meaning no usable size suffix, is the bitmap loaded
                // without an override.
                if (imageWidth != 0 || imageheight != 0) {
                    if(isCacheImage){
                        ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(finalGlideUrl).placeholder(android.R.drawable.ic_menu_help).apply(RequestOptions().override(imageWidth, imageheight)).into(target)
                    }else{
                        // Skipping both caches makes every call fetch the image again instead of
                        // reusing an earlier copy.
                        ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(finalGlideUrl).placeholder(android.R.drawable.ic_menu_help).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).apply(RequestOptions().override(imageWidth, imageheight)).into(target)
                    }
                }else{
                    if(isCacheImage){
                        ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(finalGlideUrl).placeholder(android.R.drawable.ic_menu_help).into(target)
                    }else{
                        ZCBaseUtilKt.getGlideRequestManager(context).asBitmap().load(finalGlideUrl).placeholder(android.R.drawable.ic_menu_help).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(target)
                    }
                }
            }
        }
        return bitmapDrawalePlaceHolder
    }
    /**
     * A leading "/" is treated as a path on the Creator server, not as a full URL.
     */
    private fun isCreatorUrl(url: String): Boolean { // No I18N
        return url.startsWith("/") || ZOHOCreator.isCreatorLiveUrl(url) || ZOHOCreator.isCreatorExportUrl(url)
    }
    /**
     * Each load gets its own target bound to the placeholder that getDrawable returned for it.
     */
    private inner class BitmapCustomTarget(private val bitmapDrawble: BitmapDrawablePlaceHolder) : CustomTarget<Bitmap>() {
        public override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            bitmapDrawble.setBitmapDrawable(BitmapDrawable(context.getResources(), resource))
        }
        /**
         * Nothing is cleared, so the placeholder keeps drawing the last bitmap it received.
         */
        override fun onLoadCleared(placeholder: Drawable?) {}
    }
    private inner class BitmapDrawablePlaceHolder : BitmapDrawable() {
        private var drawable:Drawable? = null
        /**
         * Draws nothing until setBitmapDrawable has supplied a bitmap.
         */
        public override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
        fun setBitmapDrawable(drawable: Drawable) {
            this.drawable = drawable
            val intrinsicWidth = drawable.getIntrinsicWidth()
            val intrinsicHeight = drawable.getIntrinsicHeight()
            // Both the inner drawable and the placeholder take the bitmap's intrinsic size, so the
            // image span reserves the right space on the next layout.
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            // Re-set the text so the host view lays out again with the loaded image
            textView?.let {
                it.setText(it.getText())
            }
            editText?.let {
                it.setText(it.text)
            }
        }
    }
}
