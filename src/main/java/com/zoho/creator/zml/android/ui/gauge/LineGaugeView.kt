/*
 * Draws a horizontal bar gauge and sizes its height. Each frame, onDraw paints the gauge in the
 * style chosen by lineGaugeType. The type-one path is the default: a rounded bar with filled and
 * unfilled parts, an optional target marker with its label, optional min/max labels, the current
 * value and the highlighter. The type-two path shows the value and a smaller " / max" above the
 * bar, and the scale path draws a dashed track with a solid fill. rect1 and rect2 are scratch
 * rectangles shared by every draw method and the tap handler. Tap hit-testing uses
 * gaugeLineBounds, which is only set once a bar has been drawn, so taps before the first draw test
 * an empty area.
 */
package com.zoho.creator.zml.android.ui.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.zoho.creator.zml.android.util.ZMLUtil

class LineGaugeView(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractGaugeView(context, attributeSet, defStyleAttr)
{
    /**
     * Pixel sizes converted once from dp at construction; the var ones can be changed later, and
     * lineGaugeType's setter does so for valueTopPadding.
     */
    private val spaceBWValueAndGauge = ZMLUtil.dpToPx(10)
    private val spaceBWMarkerLineAndGauge = ZMLUtil.dpToPx(8)
    private var lineGaugeHeight = ZMLUtil.dpToPx(12)
    private var progressHightlightLineWidth = ZMLUtil.dpToPx(2.5f)
    private var progressHightlightLineExcessHeight = ZMLUtil.dpToPx(2.5f)
    private val targetMarkerExcessHeight = ZMLUtil.dpToPx(2)
    private val targetValueBottomPadding = ZMLUtil.dpToPx(3)
    private var valueTopPadding = ZMLUtil.dpToPx(3)

    private val rect1 = RectF()
    private val rect2 = RectF()
    private val mPathBuffer = Path()
    private val gaugeLineBounds = RectF()

    /**
     * Scale applied to the value text size for the " / max" text in the type-two layout, so 20dp
     * value text gives 13dp total text.
     */
    private var totalValueSpanSize = 0.65f
    private var totalValueSpanColor = Color.parseColor("#a0a0a0")
    /**
     * On-length of the dashes in the scale track, also reused as the width of the end tick that
     * carries the max label.
     */
    private var dashPathONValue = ZMLUtil.dpToPx(1f).toFloat()
    private var valueLineTextSize = ZMLUtil.dpToPx(14)
    private var valueLineHeight = ZMLUtil.dpToPx(25)
    /**
     * Built lazily on the first scale draw and then kept.
     */
    private var dashPathEffect: DashPathEffect? = null

    //the stored type is always 1, whatever value is given
    var lineGaugeType = 1
        set(value) {
            field = 1
            // Only an incoming 1 hides the min/max labels and widens the gap above the value text
            // to 12dp; any other value is still stored as 1 but leaves those settings unchanged.
            if (value == 1) {
                this.isDrawMinMaxValues = false
                valueTopPadding = ZMLUtil.dpToPx(12)
            }
        }

    /**
     * Content height without padding, written only when measureGaugeHeight gets an UNSPECIFIED
     * spec; otherwise it keeps its last value (0 at first), which drawTypeOneLineGauge uses to
     * centre the content vertically.
     */
    private var gaugeHeight = 0

    /**
     * Share of the range reached by the progress, not clamped and not animated: min 0, max 200,
     * progress 50 gives 0.25, and progress 300 gives 1.5. When max equals min the double division
     * yields NaN or an infinity.
     */
    private val valueProgressInCent: Float
        get() = ((progressValue - minValue) / (maxValue - minValue)).toFloat()

    override var progressValue: Double
        get() = super.progressValue
        set(value) {
            super.progressValue = value
        }

    override var maxValue: Double
        get() = super.maxValue
        set(value) {
            super.maxValue = value
        }

    init
    {
        init()
    }

    private fun init()
    {
        // Sets the stroke width of the target marker that drawTypeOneLineGauge uses.
        targetMarkerLineWidth = ZMLUtil.dpToPx(3)
    }

    private fun setTotalValueSpanSize(totalValueSpanSize: Float)
    {
        // The bound is the open interval (0, 1); 0, 1 or anything outside it is ignored and the
        // previous scale stays.
        if (totalValueSpanSize < 1 && totalValueSpanSize > 0)
        {
            this.totalValueSpanSize = totalValueSpanSize
        }
    }

    /**
     * Tapping near the bar chooses which value the highlighter shows and where it points; the
     * return value tells the caller whether the tap was consumed.
     */
    override fun onSingleTapUpEvent(event: MotionEvent): Boolean
    {
        val xCoord = event.getX()
        val yCoord = event.getY()

        if (!this.isFocused)
        {
            this.requestFocus()
        }

        /**
         * Creating a dummy area around of view to make a controlled touch
         */
        rect1.set(this.gaugeLineBounds)
        // The negative inset grows the hit area 10dp above and below the thin bar, keeping its
        // width, so near misses still count.
        val dyMinusSpace = -ZMLUtil.dpToPx(10).toFloat()
        rect1.inset(0f, dyMinusSpace)

        if (rect1.contains(xCoord, yCoord))
        {
            // Compares the tap's offset from the bar's left edge with the unanimated filled width:
            // on a 400px bar at 0.25 the fill ends at 100px, so a tap at 80px shows the progress
            // value and one at 150px shows the max value.
            highlightValueString = if (this.gaugeLineBounds.width() * valueProgressInCent > xCoord - this.gaugeLineBounds.left)
            {
                getValueString(progressValue,true)
            }
            else
            {
                getValueString(maxValue,false)
            }
            // The highlight anchors at the tapped x and a quarter of the way down the bar.
            setHighlightPoint(xCoord, gaugeLineBounds.top + gaugeLineBounds.height() * 0.25f)
            this.invalidate()

            return true
        }
        // A tap away from the bar hides any highlight and returns false, so the event is left for
        // others.
        this.dismissHighlighter()
        return false
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        // Picks the layout from the stored type; for any other value only the base class drawing
        // is done.
        when(lineGaugeType)
        {
            1->
            {
                drawTypeOneLineGauge(canvas)
            }

            2->
            {
                drawTypeTwoLineGauge(canvas)
            }

            3->
            {
                drawScaleLineGauge(canvas)
            }
        }
    }

    /**
     * Type-two layout: the value text at the top left, the smaller grey " / max" text just after
     * it, then the bar below.
     */
    private fun drawTypeTwoLineGauge(canvas: Canvas)
    {
        // Created on first use and then kept for later frames.
        if (extraTextPaint == null)
        {
            extraTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        }

        //draw value and total value
        this.valuePaint.color = valueTextStyle.textColor
        this.valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
        this.extraTextPaint!!.color = totalValueSpanColor
        this.extraTextPaint!!.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize) * totalValueSpanSize
        val progressValue = getProgressValueAsString(progressValue)
        val totalValue = " / " + formatValue(maxValue)
        val progressValueWidth = ZMLUtil.getLineWidth(progressValue, this.valuePaint)
        val startX = paddingLeft.toFloat()
        val startY = paddingTop + ZMLUtil.calcTextHeight(this.valuePaint, progressValue)
        canvas.drawText(progressValue, startX, startY, this.valuePaint)
        // The total text starts 3dp after the measured width of the value text, on the same
        // baseline.
        canvas.drawText(totalValue, startX + progressValueWidth + ZMLUtil.dpToPx(3), startY, this.extraTextPaint!!)
        rect1.left = paddingLeft.toFloat()
        rect1.right = (canvas.width - paddingRight).toFloat()
        // The bar sits below the value text's height plus a 10dp gap.
        rect1.top = (paddingTop + spaceBWValueAndGauge + ZMLUtil.calcTextHeight(this.valuePaint, progressValue)).toFloat()
        rect1.bottom = rect1.top + lineGaugeHeight
        drawLineViewWithProgress(canvas, rect1, false)
    }

    /**
     * Draws the bar as two round-capped strokes meeting at the animated progress point, each
     * clipped to its own side. This way the rounded ends never spill across the split. The final
     * bounds are also stored for tap hit-testing.
     */
    private fun drawLineViewWithProgress(canvas: Canvas, rect1: RectF, useCompleteWidth: Boolean)
    {
        val height = lineGaugeHeight
        gaugeLineBounds.set(rect1)

        val animatorProgressPhaseValue = this.animatorPhaseValue
        contentPaint.style = Paint.Style.STROKE
        contentPaint.strokeWidth = height.toFloat()
        contentPaint.strokeCap = Paint.Cap.ROUND
        contentPaint.strokeJoin = Paint.Join.BEVEL
        contentPaint.color= nonFilledColor

        canvas.save()
        // Split point as a share of the width, scaled by the animation phase so the fill follows
        // the animator.
        val startPoint1 = valueProgressInCent * animatorProgressPhaseValue
        rect2.set(rect1.left + rect1.width() * startPoint1, rect1.top, rect1.right, rect1.bottom)
        // The clip covers only the part right of the split, so the unfilled stroke's round cap
        // cannot paint over the filled part.
        canvas.clipRect(rect2)
        // Keeps the start at least half a stroke from each end so the round caps stay inside the
        // bar; for a 12px bar that is 6px, the right-side limit one pixel less.
        rect2.left = Math.max(rect1.left + (height / 2), rect2.left)
        rect2.left = Math.min((rect1.right) - 1 - (height / 2), rect2.left)
        canvas.drawLine(rect2.left, rect2.centerY(), rect1.right - lineGaugeHeight / 2, rect2.centerY(), contentPaint)
        canvas.restore()

        //draw filled part
        contentPaint.color= filledColor

        canvas.save()
        // Filled part: from the left edge to the split, clipped so nothing past the split shows.
        rect2.set(rect1.left, rect1.top, rect1.left + rect1.width() * startPoint1, rect1.bottom)

        //keep the unclamped right edge to restore it after drawing
        val originalRight = rect2.right
        canvas.clipRect(rect2)
        // The end is kept between one pixel past the left cap centre and the right cap centre; the
        // clip still hides anything past the split, so at zero progress no fill shows.
        rect2.right = Math.max((rect1.left) + 1 + (height / 2), rect2.right)
        rect2.right = Math.min((rect1.right) - (height / 2), rect2.right)
        canvas.drawLine(rect1.left + lineGaugeHeight / 2, rect2.centerY(), rect2.right, rect2.centerY(), contentPaint)
        canvas.restore()
        //reset the right position
        rect2.right = originalRight

        // When set, adds a thin vertical tick in the filled colour at the unclamped progress edge,
        // reaching past the bar by progressHightlightLineExcessHeight on each side.
        if (useCompleteWidth)
        {
            contentPaint.strokeWidth = progressHightlightLineWidth.toFloat()
            canvas.drawLine(rect2.right, rect2.top - progressHightlightLineExcessHeight, rect2.right, rect2.bottom + progressHightlightLineExcessHeight, contentPaint)
        }

        // rect2 is scratch space shared with other methods, so it is cleared here.
        rect2.setEmpty()
    }

    /**
     * Scale layout: a dashed unfilled track from the right end back to the fill edge, a tall end
     * tick labelled with the max value, a solid fill, a thin line at the fill edge and the
     * animated value centred below.
     */
    private fun drawScaleLineGauge(canvas: Canvas)
    {
        if (this.dashPathEffect == null)
        {
            this.dashPathEffect = DashPathEffect(floatArrayOf(dashPathONValue, ZMLUtil.dpToPx(3f).toFloat()), 0f)
        }
        val animatorProgressPhaseValue = this.animatorPhaseValue

        rect1.left = paddingLeft.toFloat()
        rect1.right = (canvas.width - paddingRight).toFloat()
        rect1.top = (paddingTop + valueLineHeight).toFloat()
        rect1.bottom = rect1.top + lineGaugeHeight

        //calculate the filled part rectangle
        rect2.set(rect1)
        // Fill width is range share times animation phase: on a 300px bar at 0.5 share and phase
        // 0.5, the right edge sits 75px from the left.
        rect2.right = (rect2.left + rect2.width() * (((progressValue - minValue) / (maxValue - minValue)) * animatorProgressPhaseValue)).toFloat()

        contentPaint.style = Paint.Style.STROKE
        contentPaint.strokeWidth = rect1.height()
        contentPaint.color = nonFilledColor
        mPathBuffer.reset()

        mPathBuffer.moveTo(rect1.right, rect1.centerY())
        mPathBuffer.lineTo(rect2.right, rect1.centerY())
        // contentPaint is shared, so its previous path effect is saved and put back after the
        // dashed path, keeping later strokes solid.
        val pE = contentPaint.pathEffect

        contentPaint.pathEffect = dashPathEffect
        canvas.drawPath(mPathBuffer, contentPaint)
        contentPaint.pathEffect = pE

        // The end tick is a horizontal stroke only dashPathONValue long but as thick as bar plus
        // value line, so it reads as a tall vertical mark at the right end.
        val lineHeight = this.lineGaugeHeight  + valueLineHeight
        contentPaint.strokeWidth = lineHeight.toFloat()
        canvas.drawLine(rect1.right, rect1.bottom - lineHeight / 2, rect1.right - dashPathONValue, rect1.bottom - lineHeight / 2, contentPaint)

        valuePaint.color = nonFilledColor
        valuePaint.textSize = valueLineTextSize.toFloat()
        ZMLUtil.drawValue( canvas, formatValue(maxValue), rect1.right - ZMLUtil.dpToPx(10), (rect1.bottom - lineHeight), 1f, 0f, valuePaint, Color.WHITE)

        valuePaint.color = valueTextStyle.textColor
        valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
        val startY = (rect1.bottom + spaceBWValueAndGauge).toInt()
        // The shown number is the progress times the phase, truncated to a whole number, so it
        // counts up during the animation: 57.8 at phase 0.5 gives 28.9 and shows as 28.
        ZMLUtil.drawValue( canvas, formatValue((progressValue * animatorProgressPhaseValue).toLong().toDouble()), (0f + rect1.centerX()), (startY.toFloat()), 0.5f, 0f, valuePaint, Color.WHITE)

        //draw filled part
        contentPaint.style = Paint.Style.FILL
        contentPaint.color = filledColor
        canvas.drawRoundRect(rect2, 0f, 5f, contentPaint)

        val filledLineStrokeWidth = ZMLUtil.dpToPx(1)
        contentPaint.style = Paint.Style.STROKE
        contentPaint.strokeWidth = filledLineStrokeWidth.toFloat()
        val extraHeight = ZMLUtil.dpToPx(3f)
        // The edge line is shifted left by half its stroke so it sits on the fill's right edge
        // rather than past it.
        canvas.drawLine(rect2.right - filledLineStrokeWidth / 2, rect2.top - extraHeight, rect2.right - filledLineStrokeWidth / 2, rect2.bottom + extraHeight, contentPaint)
    }

    private fun drawTypeOneLineGauge(canvas: Canvas)
    {
        // Type-one layout, stacked from the top: target label, bar with target marker, optional
        // min/max labels, then the value text.
        val measuredHeight = this.measuredHeight
        //top offset that centres the gauge content vertically
        val paddingTop = paddingTop + (measuredHeight - paddingTop - paddingBottom - gaugeHeight) / 2

        //setup for target value drawing
        valuePaint.typeface = getTextTypeface(targetValueTextStyle)
        valuePaint.color = targetValueTextStyle.textColor
        valuePaint.textSize = ZMLUtil.dpToPx(targetValueTextStyle.textSize).toFloat()
        //Calculate the rect for gauge, Text positions will be calculated based on this line
        rect1.left = paddingLeft.toFloat()
        rect1.right = (measuredWidth - paddingRight).toFloat()
        // The bar starts below the target label line, one and a half marker overhangs and the
        // label's bottom padding, leaving room for both the label and the marker.
        rect1.top = paddingTop + ZMLUtil.getNumericLineHeight(valuePaint) + targetMarkerExcessHeight * 1.5f + targetValueBottomPadding
        rect1.bottom = rect1.top + lineGaugeHeight

        // Clears any style, cap or path effect left on the shared paint by earlier draws.
        contentPaint.reset()
        //Call to draw Gauge line
        drawLineViewWithProgress(canvas, rect1, false)

        //for target graph and corresponding value text
        if (isDrawTargetValue)
        {
            // The target's share of the range is clamped to 0..1, so a target of 250 on a 0..200
            // range puts the marker at the right end.
            val targetProgressValue = Math.max(0f, Math.min(((targetValue - minValue) / (maxValue - minValue)).toFloat(), 1f))

            var location = targetProgressValue
            //Drawing the target marker line
            contentPaint.reset()
            contentPaint.style = Paint.Style.STROKE
            contentPaint.color = targetMarkerColor
            contentPaint.strokeWidth = targetMarkerLineWidth.toFloat()
            contentPaint.strokeCap = Paint.Cap.ROUND
            val xCoord = (rect1.left + rect1.width() * location).toInt()
            // The truncated x is clamped to the bar so the marker and its centred label stay over
            // the bar.
            val xCoordWithBounds = Math.max(rect1.left, Math.min(rect1.right, xCoord.toFloat())).toInt()
            canvas.drawLine(xCoordWithBounds.toFloat(), rect1.top - targetMarkerExcessHeight, xCoordWithBounds.toFloat(), rect1.bottom + targetMarkerExcessHeight, contentPaint)

            //Drawing the target value string text
            ZMLUtil.drawValue( canvas, formatValue( targetValue), xCoordWithBounds.toFloat(), paddingTop.toFloat(), 0.5f, 0f, valuePaint, Color.WHITE)
        }

        //used to store the top padding of following text which will calculated based on if min max is shown or not
        var followingTopPadding = 0f

        //MIn value and Max value text
        if (isDrawMinMaxValues)
        {
            valuePaint.typeface = getTextTypeface(minmaxValueTextStyle)
            valuePaint.color = minmaxValueTextStyle.textColor
            valuePaint.textSize = ZMLUtil.dpToPx(minmaxValueTextStyle.textSize).toFloat()
            // With min/max shown, the value text is pushed down by their line height; otherwise
            // valueTopPadding is used.
            followingTopPadding = ZMLUtil.getNumericLineHeight(valuePaint)
            //MIn value text
            ZMLUtil.drawValue( canvas, formatValue(minValue), rect1.left, rect1.bottom + targetMarkerExcessHeight + targetValueBottomPadding, 0f, 0f, valuePaint, Color.WHITE)

            //Max value text
            ZMLUtil.drawValue( canvas, formatValue(maxValue), rect1.right, rect1.bottom + targetMarkerExcessHeight + targetValueBottomPadding, 1f, 0f, valuePaint, Color.WHITE)
        }
        else
        {
            followingTopPadding = this.valueTopPadding.toFloat()
        }

        //Calculate padding of following value
        val startWithPadding = rect1.bottom + targetValueBottomPadding + targetMarkerExcessHeight + followingTopPadding

        //Actual Value
        valuePaint.typeface = getTextTypeface(valueTextStyle)
        valuePaint.color = valueTextStyle.textColor
        valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
        val progressValue = getProgressValueAsString(progressValue)
        ZMLUtil.drawValue(canvas, progressValue, rect1.centerX(), startWithPadding, 0.5f, 0f, valuePaint, Color.WHITE)

        // Drawn last so the highlight sits above everything else.
        drawHighlighter(canvas)
    }

    // region measurement
    override fun measureGaugeHeight(heightMeasureSpec: Int): Int
    {
        // Measure the height
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        // Only an UNSPECIFIED spec builds a height from the content; AT_MOST and EXACTLY take the
        // default size from the spec and leave gaugeHeight unchanged.
        return if (specMode == MeasureSpec.UNSPECIFIED)
        {
            this.gaugeHeight = 0
            //Num value text heights
            valuePaint.typeface = getTextTypeface(valueTextStyle)
            valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
            // Every layout needs the bar and one line of value text.
            gaugeHeight += (lineGaugeHeight + ZMLUtil.getNumericLineHeight(valuePaint)).toInt()
            //target value height
            when(lineGaugeType)
            {
                1->
                {
                    // Marker overhang counted three times plus two label paddings: with 2dp and
                    // 3dp that adds 12dp.
                    gaugeHeight += (targetMarkerExcessHeight * 2 + targetValueBottomPadding * 2 + targetMarkerExcessHeight)
                    valuePaint.typeface = getTextTypeface(targetValueTextStyle)
                    valuePaint.textSize = ZMLUtil.dpToPx(targetValueTextStyle.textSize).toFloat()
                    gaugeHeight += ZMLUtil.getNumericLineHeight(valuePaint).toInt()

                    //min max value text
                    if (isDrawMinMaxValues)
                    {
                        valuePaint.typeface = getTextTypeface(minmaxValueTextStyle)
                        valuePaint.textSize = ZMLUtil.dpToPx(minmaxValueTextStyle.textSize).toFloat()
                        gaugeHeight += ZMLUtil.getNumericLineHeight(valuePaint).toInt()
                    }

                    //top padding of value text
                    gaugeHeight += valueTopPadding
                }

                2->
                {
                    // Room for the value line text, the marker-to-bar gap and the marker overhang
                    // on both ends.
                    valuePaint.textSize = valueLineTextSize.toFloat()
                    //value line text, spacing between marker line and gauge, marker excess height
                    gaugeHeight += (ZMLUtil.getNumericLineHeight(valuePaint) + spaceBWMarkerLineAndGauge + targetMarkerExcessHeight * 2).toInt()
                }
                3->
                {
                    gaugeHeight += valueLineHeight
                }
            }
            val totalHeight = gaugeHeight + paddingTop + paddingBottom
            // The result is never below the suggested minimum height.
            if (suggestedMinimumHeight > totalHeight)
            {
                suggestedMinimumHeight
            }
            else
            {
                totalHeight
            }
        }
        else
        {
            View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        }
    }
}
