/*
 * Builds requests with the i_2.a_2 builder, hands them to enqueueRequest and reports each result
 * to a PhotoCallback. loadImage takes the transformed branch of buildCachedRequest,
 * loadImageNoTransform passes a null trans to reach the plain branch, and loadImageSimple skips
 * headers and cacheName. Every path reads its three cache policies from the shared CacheSettings
 * instance. Targets turn success into onBitmapLoaded, and error listeners turn failure into
 * onLoadFailed with PHOTO_FETCH_FAILED.
 */
package app.photo

import J0.e_2

import T0.f_2
import T0.i_2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import app.imagecache.CacheSettings

import java.util.HashMap

class PhotoLoader {

    interface PhotoCallback {

        fun onBitmapLoaded(bitmap: Bitmap, fromCache: Boolean)

        fun onLoadFailed(error: PhotoError)

    }

    /**
     * Reports success with fromCache fixed to false, and each target class needs a BitmapDrawable
     * or the cast throws ClassCastException; h and j do nothing.
     */
    private class SimpleBitmapTarget(private val callback: PhotoCallback) : V0.c_2 {
        override fun f(drawable: Drawable) {
            callback.onBitmapLoaded((drawable as BitmapDrawable).bitmap, false)
        }

        override fun h(drawable: Drawable?) {}

        override fun j(drawable: Drawable?) {}
    }

    private class TransformedBitmapTarget(private val callback: PhotoCallback, private val fromCache: Boolean) : V0.c_2 {
        override fun f(drawable: Drawable) {
            callback.onBitmapLoaded((drawable as BitmapDrawable).bitmap, fromCache)
        }

        override fun h(drawable: Drawable?) {}

        override fun j(drawable: Drawable?) {}
    }

    private class PlainBitmapTarget(private val callback: PhotoCallback, private val fromCache: Boolean) : V0.c_2 {
        override fun f(drawable: Drawable) {
            callback.onBitmapLoaded((drawable as BitmapDrawable).bitmap, fromCache)
        }

        override fun h(drawable: Drawable?) {}

        override fun j(drawable: Drawable?) {}
    }

    /**
     * The three listener classes differ only in which builder attaches them; each copies
     * result.c() into the shared PHOTO_FETCH_FAILED constant before notifying the callback.
     */
    private class ErrorListenerPrimary(private val callback: PhotoCallback) : i_2.b_2 {
        override fun a(
            request: i_2,
            result: f_2
        ) {
            super.a(request, result)
            val error = PhotoError.PHOTO_FETCH_FAILED.apply { setTrace(result.c()) }
            callback.onLoadFailed(error)
        }
    }

    private class ErrorListenerSecondary(private val callback: PhotoCallback) : i_2.b_2 {
        override fun a(
            request: i_2,
            result: f_2
        ) {
            super.a(request, result)
            val error = PhotoError.PHOTO_FETCH_FAILED.apply { setTrace(result.c()) }
            callback.onLoadFailed(error)
        }
    }

    private class ErrorListenerPlain(private val callback: PhotoCallback) : i_2.b_2 {
        override fun a(
            request: i_2,
            result: f_2
        ) {
            super.a(request, result)
            val error = PhotoError.PHOTO_FETCH_FAILED.apply { setTrace(result.c()) }
            callback.onLoadFailed(error)
        }
    }

    private fun buildTransformedRequest(
        context: Context,
        img: PhotoRequest,
        header: HashMap<String, String>,
        trans: W0.b_2,
        photoFetchCallback: PhotoCallback,
        cacheName: String,
        fromCache: Boolean
    ): i_2.a_2 {
        // buildRequest already applies trans through the non-null branch of buildCachedRequest,
        // and v(trans) is called again on that same builder.
        val request = buildRequest(context, img, header, photoFetchCallback, cacheName, trans, fromCache)
        request.v(trans)
        return request
    }

    private fun buildRequest(
        context: Context,
        img: PhotoRequest,
        header: HashMap<String, String>,
        photoFetchCallback: PhotoCallback,
        cacheName: String,
        trans: W0.b_2?,
        fromCache: Boolean
    ): i_2.a_2 {
        // Headers are added to the builder that buildCachedRequest returns; whether trans is null
        // decides which listener and target get attached.
        val request = buildCachedRequest(context, img, photoFetchCallback, cacheName, trans, fromCache)
        return applyHeaders(header, request)
    }

    private fun buildSimpleRequest(
        context: Context,
        img: PhotoRequest,
        photoFetchCallback: PhotoCallback
    ): i_2.a_2 {
        // Passes imageUrl to c, k and e alike, whereas buildCachedRequest gives k and e the
        // separate cacheName.
        return i_2.a_2(context)
            .c(img.imageUrl)
            .l(CacheSettings.getInstance().memoryPolicy)
            .f(CacheSettings.getInstance().diskPolicy)
            .m(CacheSettings.getInstance().resultPolicy)
            .k(img.imageUrl)
            .e(img.imageUrl)
            .i(ErrorListenerPrimary(photoFetchCallback))
            .s(SimpleBitmapTarget(photoFetchCallback))
    }

    private fun buildCachedRequest(
        context: Context,
        img: PhotoRequest,
        photoFetchCallback: PhotoCallback,
        cacheName: String,
        trans: W0.b_2?,
        fromCache: Boolean
    ): i_2.a_2 {
        // Both branches set the same URL, policies and cacheName; a non-null trans adds v(trans)
        // with ErrorListenerSecondary and TransformedBitmapTarget, while a null trans yields
        // ErrorListenerPlain with PlainBitmapTarget.
        return if (trans != null)
            i_2.a_2(context)
                .c(img.imageUrl)
                .v(trans)
                .l(CacheSettings.getInstance().memoryPolicy)
                .f(CacheSettings.getInstance().diskPolicy)
                .m(CacheSettings.getInstance().resultPolicy)
                .k(cacheName)
                .e(cacheName)
                .i(ErrorListenerSecondary(photoFetchCallback))
                .s(TransformedBitmapTarget(photoFetchCallback, fromCache))
        else
            i_2.a_2(context)
                .c(img.imageUrl)
                .l(CacheSettings.getInstance().memoryPolicy)
                .f(CacheSettings.getInstance().diskPolicy)
                .m(CacheSettings.getInstance().resultPolicy)
                .k(cacheName)
                .e(cacheName)
                .i(ErrorListenerPlain(photoFetchCallback))
                .s(PlainBitmapTarget(photoFetchCallback, fromCache))
    }

    private fun applyHeaders(header: HashMap<String, String>, request: i_2.a_2): i_2.a_2 {
        // Calls a once per entry on the same builder and returns it, so an empty map leaves the
        // builder as it was; {A=1, B=2} gives two calls in HashMap iteration order, which need not
        // be insertion order.
        for ((key, value) in header) {
            request.a(key, value)
        }
        return request
    }

    private fun enqueueRequest(context: Context, request: i_2.a_2) {
        // Creates a fresh object from e_2.a_2 on each call, passes it to J0.a_2.c, and only then
        // calls a with the built request.
        e_2.a_2(context)
            .c(false)
            .b()
            .also { J0.a_2.c(it) }
            .a(request.b())
    }

    fun clearCache(context: Context) {
        J0.a_2.a(context).run {
            // Each clear has its own try block, so an exception from the first still lets b() be
            // cleared; exceptions are dropped and the caller gets no sign of failure.
            try {
                c()?.clear()
            } catch (e: Exception) {
                // TODO err
            }
            try {
                b()?.clear()
            } catch (e: Exception) {
                // TODO err
            }
        }
    }

    fun removeFromCache(context: Context, urlWithZuid: String) {
        J0.a_2.a(context).run {
            // Removes urlWithZuid from b() and, wrapped by R0.c_2.b_2, from c(); separate try
            // blocks keep one failure from skipping the other.
            try {
                b()?.remove(urlWithZuid)
            } catch (e: Exception) {
                // TODO err
            }
            try {
                c()?.a(R0.c_2.b_2(urlWithZuid))
            } catch (e: Exception) {
                // TODO err
            }
        }
    }

    fun loadImage(
        context: Context,
        img: PhotoRequest,
        header: HashMap<String, String>,
        trans: W0.b_2,
        photoFetchCallback: PhotoCallback,
        cacheName: String,
        fromCache: Boolean
    ) {
        enqueueRequest(
            context,
            buildTransformedRequest(context, img, header, trans, photoFetchCallback, cacheName, fromCache)
        )
    }

    fun loadImageNoTransform(
        context: Context,
        img: PhotoRequest,
        header: HashMap<String, String>,
        photoFetchCallback: PhotoCallback,
        cacheName: String,
        fromCache: Boolean
    ) {
        // Passing null for trans selects the plain branch; headers and cacheName still apply.
        enqueueRequest(context, buildRequest(context, img, header, photoFetchCallback, cacheName, null, fromCache))
    }

    fun loadImageSimple(context: Context, img: PhotoRequest, photoFetchCallback: PhotoCallback) {
        // Header maps and cacheName play no part here, and success is always reported with
        // fromCache false.
        enqueueRequest(context, buildSimpleRequest(context, img, photoFetchCallback))
    }

}
