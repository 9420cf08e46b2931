/*
 * Loads an image URL with Coil and reports back to a PhotoFetchCallback with either a Bitmap or an
 * ImageErrorCodes value. getImage stacks the overloaded getImageRequestBuilder calls: the base one
 * sets the URL, the ImageUtilConfig cache policies, the listener and the target; the next adds one
 * header; the outermost adds the transformation. load then clears Coil's memory cache and calls
 * delete on the default disk-cache directory before enqueuing.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zoho.accounts.zohoutil.coillib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.Transformation
import coil.util.CoilUtils
import com.zoho.accounts.zohoutil.ImageUtilConfig

class ImageLoadingLibrary {



    /**
     * Returns immediately; the callback fires later from Coil's request callbacks.
     */
    fun getImage(context: Context,img: ImageData, header: HeaderData,
                  trans: Transformation, photoFetchCallback: PhotoFetchCallback){
        val imageRequestBuilder = getImageRequestBuilder(context, img, header, trans, photoFetchCallback)
        load(context, imageRequestBuilder)
    }

    private fun getImageRequestBuilder(context: Context,imageData: ImageData,
                                       headerData: HeaderData, callback: PhotoFetchCallback):ImageRequest.Builder{
        val imageRequestBuilder = getImageRequestBuilder(
            context,
            imageData,
            callback
        )
        getImageRequestBuilder(headerData, imageRequestBuilder)
        return imageRequestBuilder
    }

    private fun getImageRequestBuilder(headerData: HeaderData, builder:ImageRequest.Builder):ImageRequest.Builder{
        // Only one header pair is added per request.
        builder.addHeader(headerData.headerKey, headerData.headerValue)
        return builder
    }

    private fun getImageRequestBuilder(context: Context,imageData: ImageData,
                                       headerData: HeaderData, trans:Transformation,
                                       callback: PhotoFetchCallback):ImageRequest.Builder{
        val imageRequestBuilder = getImageRequestBuilder(
            context,
            imageData,
            headerData,
            callback
        )
        imageRequestBuilder.transformations(trans)
        return imageRequestBuilder
    }

    private fun getImageRequestBuilder(context: Context,imageData: ImageData,
                                       callback: PhotoFetchCallback):ImageRequest.Builder{
        val imageRequestBuilder = ImageRequest.Builder(context)
        imageRequestBuilder.data(imageData.imageUrl)
        imageRequestBuilder.memoryCachePolicy(ImageUtilConfig.instance.memoryCachePolicy)
        imageRequestBuilder.diskCachePolicy(ImageUtilConfig.instance.diskCachePolicy)
        imageRequestBuilder.networkCachePolicy(ImageUtilConfig.instance.networkCachePolicy)
        // A failed load reports PHOTO_FETCH_FAILED with the throwable attached to that shared
        // constant.
        imageRequestBuilder.listener(object : ImageRequest.Listener{
            override fun onError(request: ImageRequest, throwable: Throwable) {
                super.onError(request, throwable)
                val err = ImageErrorCodes.PHOTO_FETCH_FAILED
                err.setTrace(throwable)
                callback.photoFetchFailed(err)
            }
        })
        // Only success is handled here; failures reach the callback through the listener above.
        imageRequestBuilder.target(object : coil.target.Target{

            override fun onError(error: Drawable?) {

            }

            override fun onStart(placeholder: Drawable?) {

            }

            override fun onSuccess(result: Drawable) {
                // The cast requires a BitmapDrawable result; any other Drawable type throws
                // ClassCastException instead of reaching the callback.
                val bitmap = (result as BitmapDrawable).bitmap
                callback.photoFetchComplete(bitmap)
            }

        })

        return imageRequestBuilder
    }

    private fun load(context: Context,imageRequestBuilder: ImageRequest.Builder){

        val imageLoader = Coil.imageLoader(context)

        // Runs before every enqueue, dropping whatever earlier loads left in the memory cache.
        clearCache(context, imageLoader)

        imageLoader.enqueue(imageRequestBuilder.build())

    }

    private fun clearCache(context: Context,imageLoader: ImageLoader){
        imageLoader.memoryCache.clear()
        CoilUtils.createDefaultCache(context).directory().delete()
    }

    /**
     * photoFetchFailed is reached through the request listener and photoFetchComplete through the
     * target.
     */
    interface PhotoFetchCallback{

        fun photoFetchFailed(err:ImageErrorCodes)

        fun photoFetchComplete(bitmap: Bitmap)

    }


}
