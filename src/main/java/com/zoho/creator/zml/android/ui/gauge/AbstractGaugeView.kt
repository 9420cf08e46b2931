/*
 * Base Android View for gauge charts. It holds the value range, target and progress values,
 * colours, text styles and a tooltip, and leaves height measuring and tap handling to subclasses.
 * The trailing init block builds the tooltip, makes the view focusable and routes touches through
 * a gesture detector to the subclass hooks. Subclasses set the highlight point and highlight text,
 * then call drawHighlighter while drawing; losing focus clears the text and redraws. animateValue
 * runs animatorPhaseValue from 0 to 1 and invalidates on every frame, so drawing code can scale by
 * that phase.
 */
package com.zoho.creator.zml.android.ui.gauge

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator

import androidx.core.view.GestureDetectorCompat

import com.github.mikephil.charting.components.TooltipMarker
import com.zoho.creator.zml.android.interfaces.TypefaceProvider
import com.zoho.creator.zml.android.model.FontFamily
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.FontStyle
import com.zoho.creator.zml.android.model.TextStyle
import com.zoho.creator.zml.android.util.TypefaceManager
import com.zoho.creator.zml.android.util.ZMLUtil

import java.text.DecimalFormat

import kotlin.math.roundToLong

/**
 * The view is its own focus listener, which lets focus loss hide the tooltip.
 */
abstract class AbstractGaugeView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : View(context, attributeSet, defStyleAttr), View.OnFocusChangeListener {

    var valueFormatType: Int = 0
    protected lateinit var mContext: Context
    private lateinit var highlighter: TooltipMarker
    /**
     * The setter pushes the regular default font to the tooltip at once. It reads the lateinit
     * highlighter, which the trailing init block assigns before any caller can reach this setter.
     */
    var typefaceProvider: TypefaceProvider? = null
        set(value) {
            field = value
            highlighter.setTextTypeface(getTextTypeface(FontInfo(FontFamily.DEFAULT, FontStyle.REGULAR)))
        }

    private fun init(context: Context) {
        mContext = context
        highlighter = TooltipMarker(this)
        highlighter.setTextOffsets(10, 10, 10, 6)
        highlighter.setTextSize(13f)
        highlighter.setArrowHeight(ZMLUtil.dpToPx(8f))
        highlighter.setTooltipColor(Color.parseColor("#D0000000"))
        // Being focusable in touch mode lets a tap give the view focus, so onFocusChange fires
        // later when focus moves away.
        isFocusable = true
        isFocusableInTouchMode = true
        onFocusChangeListener = this@AbstractGaugeView
        mGestureDetector = GestureDetectorCompat(context, mGestureListener)
    }

    //initialized with 1
    var animatorPhaseValue: Float = 1F

    protected var contentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Values outside (0, 1] are ignored silently: setting 0 or 1.5 keeps the previous width
     * fraction.
     */
    protected var arcWidthPercent: Float = 0.3f
        set(value) {
            if (value > 0f && value <= 1f) {
                field = value
            }
        }

    private val highlightPoint: PointF = PointF()

    protected var highlightValueString: String? = null

    private var mGestureDetector: GestureDetectorCompat? = null

    var isDrawMinMaxValues: Boolean = false
    var isDrawTargetValue: Boolean = false

    protected var extraTextPaint: TextPaint? = null

    var nonFilledColor: Int = Color.parseColor("#f0f0f0")

    var filledColor: Int = Color.parseColor("#db3236")

    var indicator: BaseIndicator? = null
    var minValue = 0.0
    open var maxValue: Double = 100.0
    /**
     * Both defaults are copied once at construction, so changing minValue later does not move
     * targetValue or progressValue.
     */
    var targetValue: Double = minValue
    open var progressValue: Double = targetValue

    var valueTextStyle: TextStyle = TextStyle()
    var minmaxValueTextStyle: TextStyle = TextStyle()
    var targetValueTextStyle: TextStyle = TextStyle()

    var targetMarkerColor: Int = Color.parseColor("#dfdfdf")
    var targetMarkerLineWidth: Int = ZMLUtil.dpToPx(1f)

    var displayName: String = ""
    var progressValueString: String = ""
    protected var valuePaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    protected var radius: Int = 0
    private val stringBuilder = StringBuilder()
    protected val contentRect: RectF = RectF(0f, 0f, 0f, 0f)

    protected abstract fun measureGaugeHeight(heightMeasureSpec: Int): Int

    /**
     * The width follows the standard default size, while each gauge type decides its own height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val desiredHeight = measureGaugeHeight(heightMeasureSpec)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    /**
     * Below Lollipop no animation runs and animatorPhaseValue keeps its current value, which
     * starts at 1, so the gauge is drawn in full.
     */
    fun animateValue() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startDrawAnimation()
        }
    }

    private var animationTime = 550

    private fun startDrawAnimation() {
        // Fraction of the range to animate, clamped to 0..1. With maxValue equal to minValue the
        // division gives infinity or NaN; Kotlin's min and max let NaN through, so the duration
        // chain falls to its last branch.
        var progress = Math.max(0f, Math.min(1f, ((progressValue - minValue) / (maxValue - minValue)).toFloat()))
        var progressAnimationDuration: Long = 0
        // Only the top band scales linearly. With the default 550 ms, progress 0.8 gives 440 ms,
        // exactly 0.6 falls to the next band for 330 ms, 0.2 gives 275 ms and 0.1 gives 247 ms.
        if (progress > 0.6f) {
            progressAnimationDuration = (progress * animationTime).toLong()
        } else if (progress > 0.45f) {
            progressAnimationDuration = (animationTime * 0.6).toLong()
        } else if (progress > 0.3f) {
            progressAnimationDuration = (animationTime * 0.55).toLong()
        } else if (progress > 0.15f) {
            progressAnimationDuration = (animationTime * 0.5).toLong()
        } else {
            progressAnimationDuration = (animationTime * 0.45).toLong()
        }
        // Each call restarts the phase from 0, whatever the current phase is.
        val animator = ObjectAnimator.ofFloat(this, "animatorPhaseValue", 0f, 1f)
        animator.interpolator = AccelerateInterpolator(1.5f)
        animator.duration = progressAnimationDuration
        animator.addUpdateListener { invalidate() }
        animator.start()
    }

    protected fun setAnimationTime(animationTime: Int) {
        this.animationTime = animationTime
    }

    /**
     * The provider's typeface wins. TypefaceManager is used when there is no provider or when the
     * provider returns null.
     */
    private fun getTextTypeface(fontInfo: FontInfo): Typeface? {
        val typeface = typefaceProvider?.getTextTypeface(mContext, fontInfo)
        return if (typeface == null) TypefaceManager.getTypeface(mContext, fontInfo) else typeface
    }

    protected fun getTextTypeface(textStyle: TextStyle): Typeface? {
        return getTextTypeface(textStyle.fontInfo)
    }

    fun setCornerRadius(cornerRadius: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A non-positive radius switches the outline back to the view bounds, and
            // clipToOutline keeps whatever value it had before.
            if (cornerRadius > 0) {
                val provider: ViewOutlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadius.toFloat())
                    }
                }
                clipToOutline = true
                outlineProvider = provider
            } else {
                outlineProvider = ViewOutlineProvider.BOUNDS
            }
        }
    }

    /**
     * A value counts as whole when truncating it to Long loses nothing. Type 100 turns 42.0 into
     * "42%" and 42.5 into "42.50%", type 1000 turns 2500.0 into "2.50k", and any other type turns
     * 7.0 into "7". String.format uses the default locale, so the decimal separator can vary.
     */
    fun formatValue(value: Double): String {
        var converted = value

        val avoidNull = if (converted == converted.toLong().toDouble()) {
            when (valueFormatType) {
                1000 -> String.format("%.2f", converted / 1000) + "k"

                100 -> String.format("%d", converted.toLong()) + "%"

                else -> String.format("%d", converted.toLong())
            }
        } else {
            when (valueFormatType) {
                1000 -> String.format("%.2f", converted / 1000) + "k"

                100 -> String.format("%.2f", converted) + "%"

                else -> String.format("%.2f", converted)
            }
        }

        return avoidNull
    }

    /**
     * Stores the anchor that drawHighlighter passes to the tooltip, in canvas coordinates.
     */
    protected fun setHighlightPoint(x: Float, y: Float) {
        highlightPoint.x = x
        highlightPoint.y = y
    }

    protected fun drawHighlighter(canvas: Canvas) {
        // A null or empty string draws nothing, and that is how dismissHighlighter hides the
        // tooltip.
        if (highlightValueString.isNullOrEmpty()) return
        highlighter.setTooltipText(highlightValueString)
        highlighter.refreshContent(null, null)
        highlighter.draw(canvas, highlightPoint.x, highlightPoint.y)
    }

    /**
     * The text is rebuilt in the shared builder on each call, and value must not be null. With
     * displayName "Sales" and 3.14159 highlighted, rounding gives 3.14 and the format gives "Sales
     * : 3.1".
     */
    protected fun getValueString(value: Double?, isHighlighted: Boolean): String {
        stringBuilder.setLength(0)
        if (isHighlighted) {
            stringBuilder.append(displayName)
            stringBuilder.append(" : ")
        } else {
            stringBuilder.append("Range : ")
        }
        stringBuilder.append(getTrimmedDoubleValue(value!!))
        return stringBuilder.toString()
    }

    /**
     * The pattern keeps at most one fractional digit and drops a zero fraction, so 5.0 prints as
     * "5".
     */
    private val decimalFormat: DecimalFormat = DecimalFormat("0.#")

    private fun getTrimmedDoubleValue(doubleValue: Double): String {
        return decimalFormat.format(getRoundedDoubleValue(doubleValue, 2))
    }

    private fun getRoundedDoubleValue(doubleValue: Double, precision: Int): Double {
        // With precision 2 the scale is 100, so 1.235 becomes 123.5, rounds to 124, and returns
        // 1.24. roundToLong keeps large values within the Long range.
        val scale = Math.pow(10.0, precision.toDouble()).toInt()
        val temp = (doubleValue * scale).roundToLong()
        return temp / scale.toDouble()
    }

    /**
     * Returning true on every event keeps the whole gesture stream coming to the detector, which
     * then decides between tap and down.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mGestureDetector?.onTouchEvent(event)
        return true
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            dismissHighlighter()
        }
    }

    protected fun dismissHighlighter() {
        // Invalidates only when a tooltip is showing, so redundant focus changes cause no redraw.
        if (!highlightValueString.isNullOrEmpty()) {
            highlightValueString = null
            invalidate()
        }
    }

    /**
     * Subclasses decide what a tap selects, usually by setting the highlight point and text and
     * then invalidating.
     */
    protected abstract fun onSingleTapUpEvent(e: MotionEvent): Boolean

    /**
     * By default the first touch is not acted on, and subclasses may override this to respond to
     * it.
     */
    open fun onTouchActionDown(event: MotionEvent): Boolean {
        return false
    }

    private val mGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return this@AbstractGaugeView.onSingleTapUpEvent(e)
        }

        override fun onDown(e: MotionEvent?): Boolean {
            // Guards the nullable parameter by falling back to the base listener.
            if (e == null) return super.onDown(e)
            return this@AbstractGaugeView.onTouchActionDown(e)
        }
    }

    protected fun getProgressValueAsString(progressValue: Double): String {
        // An empty display string means the numeric value is shown, trimmed through the same
        // rounding, so 42.0 gives "42". Any non-empty string replaces the number completely.
        if (progressValueString.isEmpty()) {
            return getTrimmedDoubleValue(progressValue)
        }
        return progressValueString
    }

    // Runs after all property initializers so the gesture listener already exists
    init {
        init(context)
    }

}
