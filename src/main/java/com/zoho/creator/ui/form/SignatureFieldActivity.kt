/*
 * Lets the user draw a signature on a screen and writes the result back to a ZCRecordValue that is
 * handed over through ZCBaseUtil's shared user-object store. onCreate builds a 3:1 drawing area
 * sized from the screen width. If the record already holds a bitmap, it shows that bitmap;
 * otherwise it shows a "sign here" prompt. The inner signature view appends touch points to the
 * activity's shared path, and the clear button resets that path. onConfigurationChanged resizes
 * the area and rescales the same path. The Done handler reads which of the prompt and the image is
 * visible to choose what to store, then finishes with RESULT_OK; cancel finishes with
 * RESULT_CANCELED.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView

import java.util.ArrayList

/**
 * The screen's state lives in view visibilities. A visible prompt means nothing is drawn. A
 * visible image means the stored signature is unchanged. Both hidden means a new drawing exists.
 */
class SignatureFieldActivity() : ZCBaseActivity() {

    /**
     * Created in onCreate but added to its container only after the container's first layout pass.
     */
    private lateinit var mSignature: signature
    /**
     * Set by getBitmap and by save; save allocates a bitmap only when this is still null, so it
     * reuses the one getBitmap created.
     */
    private var mBitmap: Bitmap? = null
    private lateinit var zcRecValue: ZCRecordValue

    /**
     * Created by the signature view's init and shared with it. onTouchEvent appends to it, clear
     * resets it, onDraw paints it and onConfigurationChanged rescales it, so its non-null uses
     * depend on mSignature having been constructed.
     */
    private var path: Path? = null
    private lateinit var parentLayout: RelativeLayout
    private lateinit var relativeLayoutSignature: RelativeLayout
    private lateinit var clearSign: RelativeLayout
    private lateinit var imageView: ImageView
    private lateinit var textView: ZCCustomTextView


    /**
     * True only while a previously stored bitmap is shown; the clear button sets it back to false.
     */
    private var isSignatureEdit: Boolean = false
    /**
     * Receives a copy of each MOVE and UP event made with MotionEvent.obtain, so the copies stay
     * valid after the framework reuses the originals.
     */
    private val eventList = ArrayList<MotionEvent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(getContentResolver(),
                Settings.System.FONT_SCALE, 1f)
        var zcApp = ZOHOCreator.currentApplication
        // Returns before setContentView, so none of the views or lateinit fields are set up on
        // this path.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        ZCBaseUtil.setTheme(zcApp!!.getThemeColor(), this)
        setContentView(R.layout.activity_signature_field)

        var toolbar = findViewById<Toolbar>(R.id.toolBar)
        toolbar.setTitle("")
        setSupportActionBar(toolbar)

        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 3, "")
        setListenerForToolbarButtons(toolbar)
        // The unchecked cast fails if the stored object is missing or is not a ZCRecordValue.
        var zcrecvalue = ZCBaseUtil.getUserObject("SIGNATURERECVALUE")
        zcRecValue = zcrecvalue as ZCRecordValue

        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(false)
        ab.setDisplayShowHomeEnabled(false)
        ab.setDisplayShowCustomEnabled(true)
        ab.setDisplayShowTitleEnabled(false)
        ab.setDisplayUseLogoEnabled(false)
        ab.setDisplayShowHomeEnabled(false)

        val inflater = LayoutInflater.from(this)
        val title = findViewById<TextView>(R.id.actionBarTitle)
        title.setText(zcRecValue.getField().getDisplayName())

        parentLayout = findViewById(R.id.parentlayout_signtaure)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val densityMultiplier = resources.displayMetrics.density
        // Despite the names, "height" is the area's width and "width" its height. Example: screen
        // width 1080 px at density 3 makes 36 dp = 108 px, so the area is 972 by 324 px.
        val height = displaymetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        val width = height / 3

        val parentLayoutSignature = findViewById<RelativeLayout>(R.id.containerSigLayout)
        val frameLayout = findViewById<FrameLayout>(R.id.framelayout)
        relativeLayoutSignature = RelativeLayout(this)
        textView = ZCCustomTextView(this, null)
        textView.setBackgroundDrawable(null)
        textView.setText(resources.getString(R.string.form_label_signhere))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sign_here_size))
        textView.setTextColor(resources.getColor(R.color.signature_sign_here_textcolor))
        textView.setGravity(Gravity.CENTER)
        textView.setTextStyle(ZCCustomTextStyle.NORMAL)

        imageView = ImageView(this)
        imageView.setBackgroundDrawable(null)
        imageView.visibility = View.GONE
        // The prompt and the image share one size and are stacked in the same frame, so only
        // visibility decides which one is seen.
        var frame1layout_params = FrameLayout.LayoutParams(height, width)
        frameLayout.addView(textView, frame1layout_params)
        frameLayout.addView(imageView, frame1layout_params)
        relativeLayoutSignature.setBackgroundColor(0)

        clearSign = findViewById(R.id.layForclearSignature)
        val clearSignature = findViewById<ZCCustomTextView>(R.id.clearSignature)

        mSignature = signature(this, null)
        mSignature.setBackgroundColor(0)
        // Gives a 4 dp stroke, for example 12 px at density 3.
        mSignature.setStrokeWidth(4 * densityMultiplier)

        // The tooltip bar is shown only when the extra is exactly 1; the default 0 leaves it
        // hidden.
        val toolTipType = intent.getIntExtra("Tooltip_Type", 0)
        if (toolTipType == 1) {
            val linearLayout = findViewById<LinearLayout>(R.id.ToolTipView)
            linearLayout.visibility = View.VISIBLE

            linearLayout.setBackgroundColor(Color.parseColor("#707070"))
            val toolTipTextView = findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
            val top: Int = (5 * densityMultiplier).toInt()
            toolTipTextView.setPadding((10 * densityMultiplier).toInt(), top, top, top)
            toolTipTextView.setText(intent.getStringExtra("Tooltip_Message"))
            toolTipTextView.setTextColor(Color.parseColor("#FFFFFF"))
        }
        // The stored value is assumed to be a Bitmap. Showing it sets the "unchanged image" state,
        // so Done will leave the value as it is.
        if (zcRecValue.getFileValue() != null) {
            imageView.visibility = View.VISIBLE
            imageView.setImageBitmap(zcRecValue.getFileValue() as Bitmap)
            isSignatureEdit = true
            textView.visibility = View.GONE
            clearSign.visibility = View.VISIBLE
            clearSign.isEnabled = true
        }

        // Drops both the stored image and any drawn strokes and brings back the prompt, so
        // pressing Done next stores null.
        clearSign.setOnClickListener {
            isSignatureEdit = false
            imageView.setImageBitmap(null)
            imageView.visibility = View.GONE
            textView.visibility = View.VISIBLE
            mSignature.clear()
            clearSign.visibility = View.GONE
            clearSign.isEnabled = false
        }
        // Only shows a message; the positive button just dismisses it, so the clear button is the
        // only way to replace a shown image.
        imageView.setOnClickListener {
            if (isSignatureEdit) {
                val alertDialog = ZCBaseUtil.showAlertDialog(this, resources.getString(R.string.form_signaturefield_message_clearboardtosignagain), "")
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener {
                    alertDialog.dismiss()
                }

            }
        }
        mSignature.setOnClickListener {

        }
        var layoutParams = RelativeLayout.LayoutParams(height, width)
        parentLayoutSignature.addView(relativeLayoutSignature, layoutParams)
        // Adding the drawing view waits until the container has been measured. The listener
        // removes itself first, so the view is added once.
        relativeLayoutSignature.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                relativeLayoutSignature.getViewTreeObserver().removeGlobalOnLayoutListener(this)
                val tagCanvas1Width = relativeLayoutSignature.getMeasuredWidth()
                val tagCanvas1Height = relativeLayoutSignature.getMeasuredHeight()
                val layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                relativeLayoutSignature.addView(mSignature, layoutParams);
            }
        })
    }

    /**
     * Recomputes the same 3:1 sizing from the new screen width and applies it to the container,
     * the image and the prompt.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val screenHeight = displaymetrics.heightPixels
        val screenWidth = displaymetrics.widthPixels

        // Depends on the frame being the third child of parentLayout, and on the prompt (index 0)
        // and image (index 1) keeping the order in which onCreate added them.
        val frameLayout = parentLayout.getChildAt(2) as FrameLayout
        val imageView = frameLayout.getChildAt(1) as ImageView
        val textView = frameLayout.getChildAt(0) as TextView
        val actualHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        val height = screenWidth - actualHeight
        val width = height / 3
        relativeLayoutSignature.getLayoutParams().width = height
        relativeLayoutSignature.getLayoutParams().height = width
        relativeLayoutSignature.requestLayout()
        imageView.getLayoutParams().width = height
        imageView.getLayoutParams().height = width
        imageView.requestLayout()

        textView.getLayoutParams().width = height
        textView.getLayoutParams().height = width
        textView.requestLayout()

        // Rescale the drawn path to the new signature area size
        val temp = screenHeight - actualHeight
        // Both ratios come out nearly equal because width = height / 3 and current_width = temp /
        // 3. Example: a 1080 by 1920 screen with 108 px removed gives 972/1812 ≈ 0.536 and 324/604
        // ≈ 0.536. Scaling is about (0,0), so strokes shrink toward the top-left corner.
        val current_width = temp / 3
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            val matrix = Matrix()
            val r = RectF()
            path!!.computeBounds(r, true)
            matrix.setScale(height.toFloat() / temp.toFloat(), width.toFloat() / current_width.toFloat(), 0f, 0f)
            path!!.transform(matrix)
            mSignature.invalidate()
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            val matrix = Matrix()
            val r = RectF()
            path!!.computeBounds(r, true)
            matrix.setScale(width.toFloat() / current_width.toFloat(), height.toFloat() / temp.toFloat(), 0f, 0f)
            path!!.transform(matrix)
            mSignature.invalidate()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Does nothing when the toolbar is null, so neither button gets a listener.
     */
    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            var doneActionLayout = toolbar.findViewById<RelativeLayout>(R.id.doneActionLayout)
            var backCancelButtonLayout = toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
            var cancelTextView =
                    backCancelButtonLayout.findViewById<ZCCustomTextView>(R.id.backCancelActionTextView)
            doneActionLayout.setOnClickListener {
                // Both views hidden means a fresh drawing. A touch hid the prompt, and the image
                // was either never shown or removed by clear.
                if (textView.visibility == View.GONE && imageView.visibility == View.GONE) {
                    // The order matters. getBitmap puts a new bitmap in mBitmap, and the record
                    // keeps a reference to it. save then draws the container into that same bitmap
                    // because mBitmap is no longer null. Reversing the two calls would store a
                    // fresh bitmap that was never drawn into.
                    zcRecValue.setFileValue(mSignature.getBitmap())

                    mSignature.save(relativeLayoutSignature)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else if (textView.visibility == View.VISIBLE) {
                    zcRecValue.setFileValue(null)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else if (imageView.visibility == View.VISIBLE) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            // Leaves the record value untouched whatever was drawn.
            backCancelButtonLayout.setOnClickListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean,
                                              isNetworkAvailable: Boolean){

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * Declared inner so it can reach the activity's path, mSignature, clearSign and textView.
     */
    inner class signature constructor(context: Context?, attributeSet: AttributeSet?) : View(context, attributeSet) {
        private var lastTouchX: Float = 0.toFloat()
        private var lastTouchY: Float = 0.toFloat()

        private val paint: Paint
        private val dirtyRect: RectF

        init {
            paint = Paint()
            paint.setAntiAlias(true)
            paint.setColor(Color.BLACK)
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeJoin(Paint.Join.ROUND)
            dirtyRect = RectF()
            path = Path()
        }

        fun setStrokeWidth(strokeWidth: Float) {
            paint.setStrokeWidth(strokeWidth)
        }

        fun getBitmap(): Bitmap? {
            // Sized to mSignature's current width and height; ARGB_8888 keeps an alpha channel.
            mBitmap = Bitmap.createBitmap(mSignature.width, mSignature.height, Bitmap.Config.ARGB_8888)
            Canvas(mBitmap!!)
            return mBitmap
        }

        /**
         * Draws v into mBitmap. It allocates an RGB_565 bitmap only when none exists yet, and any
         * exception from drawing is logged and not rethrown.
         */
        fun save(v: View?) {
            Log.v("log_tag", "Width: " + v!!.width)
            Log.v("log_tag", "Height: " + v!!.height)
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mSignature.width, mSignature.height, Bitmap.Config.RGB_565)
            }
            val canvas = Canvas(mBitmap!!)
            try {
                v!!.draw(canvas)
            } catch (e: Exception) {
                Log.v("log_tag", e.toString())
            }

        }

        /**
         * Empties the shared path and requests a full redraw.
         */
        fun clear() {
            path!!.reset()
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(path!!, paint)
        }

        /**
         * DOWN starts a new sub-path with moveTo, so separate strokes are not joined by a line.
         * MOVE and UP extend the current sub-path. Each of these hides the prompt and enables
         * clear.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val eventX = event.getX()
            val eventY = event.getY()

            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {

                    clearSign.visibility = View.VISIBLE
                    clearSign.isEnabled = true
                    textView.visibility = View.GONE
                    path!!.moveTo(eventX, eventY)
                    lastTouchX = eventX
                    lastTouchY = eventY
                    return true
                }

                MotionEvent.ACTION_MOVE,

                MotionEvent.ACTION_UP -> {

                    clearSign.visibility = View.VISIBLE
                    clearSign.isEnabled = true
                    textView.visibility = View.GONE
                    // The dirty box starts as the span from the previous point to this one and
                    // grows with each batched historical sample. It is padded by 5 px on every
                    // side so the edges of the stroke are repainted too.
                    resetDirtyRect(eventX, eventY)
                    val historySize = event!!.getHistorySize()
                    // Historical samples are the points the system batched since the last event;
                    // drawing lines through them keeps fast strokes smooth instead of jumping
                    // straight to the newest point.
                    for (i in 0 until historySize) {
                        val historicalX = event.getHistoricalX(i)
                        val historicalY = event.getHistoricalY(i)
                        expandDirtyRect(historicalX, historicalY)
                        path!!.lineTo(historicalX, historicalY)
                    }
                    path!!.lineTo(eventX, eventY)
                    invalidate(
                            (dirtyRect.left - 5f).toInt(),
                            (dirtyRect.top - 5f).toInt(),
                            (dirtyRect.right + 5f).toInt(),
                            (dirtyRect.bottom + 5f).toInt()
                    )
                    lastTouchX = eventX
                    lastTouchY = eventY
                    eventList.add(MotionEvent.obtain(event))
                    return true
                }

                else -> {
                    debug("Ignored touch event: " + event.toString())
                    return false
                }
            }
        }

        /**
         * The else-if is enough because resetDirtyRect always leaves left ≤ right and top ≤
         * bottom, so a point cannot lie beyond both edges. Example: with a box of 10 to 30 on x, a
         * point at 40 moves only the right edge, to 40.
         */
        private fun expandDirtyRect(historicalX: Float, historicalY: Float) {
            if (historicalX < dirtyRect.left) {
                dirtyRect.left = historicalX
            } else if (historicalX > dirtyRect.right) {
                dirtyRect.right = historicalX
            }

            if (historicalY < dirtyRect.top) {
                dirtyRect.top = historicalY
            } else if (historicalY > dirtyRect.bottom) {
                dirtyRect.bottom = historicalY
            }
        }

        /**
         * Builds the box spanning the two points. Example: last (10,50) and current (30,20) give
         * left 10, right 30, top 20, bottom 50.
         */
        private fun resetDirtyRect(eventX: Float, eventY: Float) {
            dirtyRect.left = Math.min(lastTouchX, eventX)
            dirtyRect.right = Math.max(lastTouchX, eventX)
            dirtyRect.top = Math.min(lastTouchY, eventY)
            dirtyRect.bottom = Math.max(lastTouchY, eventY)
        }

        /**
         * Has an empty body, so the message built for ignored events is discarded.
         */
        private fun debug(message: String) {}
    }
}
