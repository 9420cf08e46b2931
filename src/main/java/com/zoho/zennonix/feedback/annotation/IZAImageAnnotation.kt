/*
 * A custom View that draws annotations over an image and exports the result as a Bitmap. Nearly
 * all state lives in an activity-scoped view model: the view forwards touches, taps, drawing and
 * capture to it and calls invalidate after each change. It must be built with an AppCompatActivity
 * context. The image is loaded from imageUri during layout, with bitmapFromUriError passed along
 * as the error callback.
 */
package com.zoho.zennonix.feedback.annotation

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.ViewModelProvider
import app.feedback.AnnotationAttributes
import logging.AppticsLogger
import repository.AnnotationRepository
import repository.AnnotationViewModelFactory

public class IZAImageAnnotation(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    /**
     * Fetched through ViewModelProvider on the hosting activity, so every instance of this view in
     * one activity shares this view model, and it outlives the view across configuration changes.
     */
    internal var viewModel: IZAImageAnnotationViewModel
    var imageUri: Uri? = null
    var bitmapFromUriError: () -> Unit = {}
    internal val displayMetrics: DisplayMetrics = DisplayMetrics()

    private inner class GestureTapListener : GestureDetector.SimpleOnGestureListener() {
        // A confirmed single tap is handed to eraseAt, and returning true consumes the tap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            viewModel.eraseAt(e)
            invalidate()
            return true
        }
    }

    fun reset() {
        viewModel.clearAllPaints()
        invalidate()
    }

    fun setEditable(editable: Boolean) {
        viewModel.setSmartMaskEnabled(editable, displayMetrics)
    }

    fun getBitmapOfZAImageAnnotation(): Bitmap {
        // The view model supplies a canvas sized using displayMetrics, and the lambda draws this
        // view into it, so the bitmap matches what onDraw renders.
        return viewModel.captureBitmap(displayMetrics) { canvas ->
            draw(canvas)
        }
    }

    override fun onDraw(canvas: Canvas) {
        viewModel.drawAnnotations(canvas, bitmapFromUriError)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewModel.initializeImage(this, imageUri, bitmapFromUriError)
        // onLayout can run many times while the same typed array is recycled each time. A repeat
        // recycle that throws is logged and otherwise ignored.
        try {
            viewModel.typedArray?.recycle()
        } catch (e: Exception) {
            AppticsLogger.d("ZennonixFeedback:\n " + e.stackTraceToString())
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        viewModel.onTouchEvent(event)
        invalidate()
        return true
    }

    fun setArrowPaintProperties(arrowProperties: Int) {
        // Takes a packed ARGB colour int. The arrow paint fills, while the rectangle and scribble
        // paints below use stroke style.
        viewModel.fillPaint.apply {
            color = arrowProperties
            style = Paint.Style.FILL
        }
    }

    fun setRectanglePaintProperties(rectangleProperties: Int) {
        viewModel.secondaryStrokePaint.apply {
            color = rectangleProperties
            style = Paint.Style.STROKE
        }
    }

    fun setScribblePaintProperties(scribbleProperties: Int) {
        viewModel.strokePaint.apply {
            color = scribbleProperties
            style = Paint.Style.STROKE
        }
    }



    init {
        val annotationRepository = AnnotationRepository()
        val factory = AnnotationViewModelFactory(annotationRepository)
        viewModel = ViewModelProvider(context as AppCompatActivity, factory).get(IZAImageAnnotationViewModel::class.java)
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        viewModel.detector = GestureDetectorCompat(context, GestureTapListener())
        viewModel.updateTouchSlop(context)
        viewModel.typedArray =
            context.theme.obtainStyledAttributes(
                attributeSet,
                AnnotationAttributes.IZAImageAnnotation,
                0,
                0
            )

    }
}
