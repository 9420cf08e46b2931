/*
 * Draws an arc- or ring-shaped gauge and maps taps on the ring back to a value label.
 * onSizeChanged derives radius and contentRect from the view height, the padding, the arc span and
 * the rows of text below the arc. onDraw then uses gaugeType to pick drawSimpleCircleGauge (filled
 * and unfilled arcs plus an indicator) or drawCircleGaugeWithRanges (coloured slices plus a
 * translucent progress band), and both finish with drawValues and drawHighlighter. radius and
 * contentRect are only recomputed in onSizeChanged, so a gaugeType change after layout leaves them
 * sized for the old span. point1, point2, mPathBuffer and valuePaint are scratch objects shared by
 * layout, drawing and touch code.
 */
package com.zoho.creator.zml.android.ui.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import com.zoho.creator.zml.android.model.GaugeRange
import com.zoho.creator.zml.android.util.ZMLUtil
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CircleGaugeView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1) :
    AbstractGaugeView(context, attrs, defStyleAttr) {

    /**
     * Only gaugeType 3 reads these; each range value is taken as a percentage of the arc span,
     * laid end to end from gaugeStartAngle.
     */
    private var ranges: List<GaugeRange>? = null
    /**
     * Gap in degrees left between the filled and unfilled arcs; it stays 0 here, so the two arcs
     * touch.
     */
    private var sliceSpaceInAngle = 0f
    /**
     * Angles use canvas degrees (0 at 3 o'clock, clockwise), so the default 180..360 is the upper
     * half of the circle.
     */
    private var gaugeStartAngle = 180f
    private var gaugeEndAngle = 360f
    /**
     * measureGaugeHeight reads this as the preferred content height, before padding.
     */
    private var suggestedGaugeHeight = ZMLUtil.dpToPx(200f)

    /**
     * Thickness of the outer ring that holds the range slices in gaugeType 3.
     */
    private val rangeLineHeight = (ZMLUtil.dpToPx(5f))
    private val valueTopPadding = (ZMLUtil.dpToPx(2f))
    private val minMaxValueTopPadding = (ZMLUtil.dpToPx(5f))

    // 11: value not drawn, 12: value at the centre, 13: value below the arc
    var valueGravity = 13

    // Each gauge type sets its own arc span, value position and animation time
    var gaugeType = 1
        set(value) {
            // Types 2 and 3 share a 230-degree span (155 to 385, wrapping through 0) and differ
            // only in where the value goes. Type 4 is a full circle starting at 6 o'clock. Any
            // other value keeps the previous settings.
            field = value
            when (field) {
                1 -> {
                    gaugeStartAngle = 180f
                    gaugeEndAngle = 360f
                    valueGravity = 13
                    isDrawMinMaxValues = true
                    suggestedGaugeHeight = (ZMLUtil.dpToPx(160f).toFloat()).toInt()
                    setAnimationTime(500)
                }
                2 -> {
                    gaugeStartAngle = 155f
                    gaugeEndAngle = 385f
                    valueGravity = 13
                    isDrawMinMaxValues = true
                    suggestedGaugeHeight = (ZMLUtil.dpToPx(160f).toFloat()).toInt()
                    setAnimationTime(525)
                }
                4 -> {
                    gaugeStartAngle = 90f
                    gaugeEndAngle = 450f
                    valueGravity = 12
                    isDrawMinMaxValues = false
                    isDrawTargetValue = false
                    setAnimationTime(550)
                    suggestedGaugeHeight = (ZMLUtil.dpToPx(160f).toFloat()).toInt()
                }
                3 -> {
                    gaugeStartAngle = 155f
                    gaugeEndAngle = 385f
                    valueGravity = 12
                    isDrawMinMaxValues = true
                    suggestedGaugeHeight = (ZMLUtil.dpToPx(160f).toFloat()).toInt()
                    setAnimationTime(525)
                }
            }
        }

    /**
     * Reused on every draw and tap instead of allocating; each getPointsOnCircleInRect call
     * overwrites the point, so a result must be read before the next call.
     */
    private val mPathBuffer = Path()
    private var linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect1 = RectF()
    private val rect2 = RectF()

    private val point1 = Point()
    private val point2 = Point()

    init
    {
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint!!.style = Paint.Style.STROKE
        // Dashes and gaps of 5 dp each for the target marker line.
        linePaint!!.pathEffect = DashPathEffect(floatArrayOf(ZMLUtil.dpToPx(5f).toFloat(), ZMLUtil.dpToPx(5f).toFloat()), 0f)
        linePaint!!.strokeWidth = ZMLUtil.dpToPx(1.5f).toFloat()
    }

    /**
     * Returns how far the top of the target label would rise above half of paddingTop, or 0. For
     * example, if the label's y works out to 5 px and paddingTop is 40, it returns 20 - 5 = 15.
     * onSizeChanged shrinks the gauge by this amount.
     */
    private fun getTopOffsetForTargetValue() : Int {
        val mDraw = isDrawTargetValue
        if (!mDraw) return 0 else {
            val targetValuePointerAngle =
                gaugeStartAngle + (angleDiff * ((targetValue - minValue) / (maxValue - minValue))).toFloat()
            getPointsOnCircleInRect(
                point1,
                contentRect,
                targetValuePointerAngle,
                radius.toFloat()
            )
            valuePaint.typeface = getTextTypeface(targetValueTextStyle)
            valuePaint.textSize = ZMLUtil.dpToPx(targetValueTextStyle.textSize).toFloat()

            //Adjust y based on angle
            val targetValueTextHeight = ZMLUtil.getLineHeight(valuePaint)

            val sinA = sin(Math.toRadians(targetValuePointerAngle.toDouble())).toFloat()
            // At the top of the circle (270 degrees) sinA is -1, so y = point1.y - textHeight - 4
            // dp, which puts the whole label above the marker; at 90 degrees it drops 4 dp below
            // the marker.
            val y = (point1.y - targetValueTextHeight / 2 * (1 - sinA) + ZMLUtil.dpToPx(4f) * sinA).toInt()
            return if (y < (paddingTop * 0.5f)) ((paddingTop * 0.5f) - y).toInt() else 0
        }
    }

    /**
     * Taps up to 10 dp outside the outer edge still count as hits on the ring.
     */
    private val maxRadiusToHandleTouch: Float
        get() = (radius + ZMLUtil.dpToPx(10f)).toFloat()

    private val angleDiff: Float
        get() = gaugeEndAngle - gaugeStartAngle

    private val progressValueFactor: Float
        get() = max(0f, min(1f, ((progressValue - minValue) / (maxValue - minValue)).toFloat()))

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Height is capped at 225 dp; any extra height is split evenly above and below the gauge
        // through the (h - measuredHeight) / 2 term.
        val measuredHeight = min(h, ZMLUtil.dpToPx(225f))
        val sinStartAngle = sin(Math.toRadians(gaugeStartAngle.toDouble())).toFloat()
        val sinEndAngle = sin(Math.toRadians(gaugeEndAngle.toDouble())).toFloat()

        var availableHeight = 0
        if (valueGravity == 13) {
            //Create space for value
            valuePaint.typeface = getTextTypeface(valueTextStyle)
            valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
            availableHeight = ZMLUtil.getNumericLineHeight(valuePaint).toInt() + valueTopPadding
        }
        if (isDrawMinMaxValues) {
            valuePaint.typeface = getTextTypeface(minmaxValueTextStyle)
            valuePaint.textSize =  ZMLUtil.dpToPx(minmaxValueTextStyle.textSize).toFloat()
            availableHeight += (ZMLUtil.getNumericLineHeight(valuePaint).toInt() + minMaxValueTopPadding)
        }

        val availableWidth = w - paddingLeft - paddingRight

        // The arc's drawn height is radius * (1 + max sine of the end angles). For 180..360 both
        // sines are 0, so the height is one radius. For 155..385 both are about 0.42, so the
        // height is 1.42 radii. With 284 px of usable height and 600 px of width, type 2 gets
        // radius 200.
        radius = (min((measuredHeight - paddingTop - paddingBottom - availableHeight).toFloat(), availableWidth.toFloat())
                / (1 + max(sinStartAngle, sinEndAngle))).toInt()
        // A full-width circle must still fit horizontally, so the radius is also capped at half
        // the width.
        radius = min(radius.toFloat(), availableWidth / 2f).toInt()

        // Centres the arc plus the text rows in the usable height, then offsets the result by the
        // top padding and the centring margin.
        contentRect.top = paddingTop + (h - measuredHeight) / 2 + ((measuredHeight.toFloat() - paddingTop - paddingBottom - (radius * (1 + max(sinStartAngle, sinEndAngle)) + availableHeight)) * 0.5f)
        contentRect.bottom = contentRect.top + radius * 2
        contentRect.left = (paddingLeft + availableWidth / 2 - radius).toFloat()
        contentRect.right = contentRect.left + radius * 2

        if(isDrawTargetValue) {
            val yOffset = getTopOffsetForTargetValue()
            // The overflow is divided by the same height factor, and the inset takes it from every
            // side. For example, 15 px of overflow on a 155..385 gauge removes about 10 px from
            // the radius.
            val topOffset = (yOffset / (1 + max(sinStartAngle, sinEndAngle))).toInt()
            radius = radius-topOffset
            contentRect?.inset(topOffset.toFloat(), topOffset.toFloat())
        }
    }

    /**
     * Taps in the ring band (inner edge out to maxRadiusToHandleTouch) and inside the span are
     * highlighted. Taps outside the band dismiss the highlighter. Taps in the band but outside the
     * span return false and leave the highlighter as it is.
     */
    override fun onSingleTapUpEvent(event: MotionEvent): Boolean {
        if (!super.hasFocus()) {
            super.requestFocus()
        }
        val positionX = event.x
        val positionY = event.y
        val distance = findDistance(contentRect.centerX(), contentRect.centerY(), positionX, positionY)
        if (distance <= maxRadiusToHandleTouch && distance >= radius * (1 - arcWidthPercent)) {
            var angle = findAngleFromArcCenter(positionX, positionY)
            // Lifts small angles past 360 so spans that wrap through 0 still match. For example, a
            // tap at 20 degrees becomes 380, which lies inside 155..385. A tap at 20 degrees on a
            // 180..360 gauge becomes 380 and is still rejected.
            if (angle >= 0 && angle < 89) {
                angle += 360
            }
            if (angle <= gaugeEndAngle && gaugeStartAngle <= angle) {
                super.requestFocus()
                point1.set(positionX.toInt(), positionY.toInt())
                // This call moves point1 onto the ring, so the highlighter is drawn on the arc
                // rather than at the raw touch position.
                val highlightValueString = findHighlightPositionAndGetHighlightString(point1, angle, distance)
                this.highlightValueString = highlightValueString
                setHighlightPoint(point1.x.toFloat(), point1.y.toFloat())
                invalidate()
                return true
            }
        } else {
            dismissHighlighter()
        }
        return false
    }

    private fun findAngleFromArcCenter(positionX: Float, positionY : Float) : Double {
        // The -radius+radius cancels out. atan2 is given (dx, -dy), and subtracting 90
        // converts the result to the canvas convention: 0 degrees at 3 o'clock, increasing
        // clockwise.
        val angle = Math.toDegrees(atan2((positionX - contentRect.centerX() - radius + radius).toDouble(),
            (contentRect.centerY() - positionY).toDouble())) - 90
        // The result lies in [0, 360); the caller adds 360 to small angles afterwards.
        return if (angle < 0) angle + 360 else angle
    }

    /**
     * Moves targetPoint onto the ring and returns the label, or null. The progress angle uses the
     * clamped factor without the animation phase, so it reflects the final value even while the
     * animation runs.
     */
    private fun findHighlightPositionAndGetHighlightString(
        targetPoint: Point,
        pressedAngle: Double,
        pressedDistance: Double
    ): String? {
        return if (pressedAngle <= gaugeEndAngle && gaugeStartAngle <= pressedAngle) {
            val angleOfProgressValueFromArcCenter = (gaugeStartAngle + progressValueFactor * angleDiff)
            when (gaugeType) {
                1, 2, 4 -> {
                    getPointsOnCircleInRect(targetPoint, contentRect,
                        findAngleFromArcCenter(targetPoint.x.toFloat(), targetPoint.y.toFloat()).toFloat(),
                        radius - radius * arcWidthPercent * 0.5f)
                    // Types 1, 2 and 4 show maxValue for taps past the progress angle and the
                    // progress value otherwise, with the point moved to the middle of the ring's
                    // thickness.
                    if (pressedAngle > angleOfProgressValueFromArcCenter) getValueString(
                        maxValue.toDouble(),
                        false
                    ) else getValueString(progressValue.toDouble(), true)
                }

                // In type 3, taps in the outer 40% of the ring's thickness look up a range slice.
                // Inner taps show the progress value only when they lie at or before the progress
                // angle.
                3 -> if (pressedDistance >= radius - radius * arcWidthPercent * 0.4f) {
                    var currentAngle = gaugeStartAngle
                    var previousRange = minValue
                    var isAngleInsideRange = false
                    for (range in ranges!!) {
                        val currentRange = (range.range / 100) * angleDiff
                        // previousRange accumulates, from minValue, the cumulative percentage of
                        // the min-max span up to and including the hit slice. For example, ranges
                        // of 30 and 50 with min 0 and max 200: a tap in the second slice gives
                        // 60+100 = 160, its upper bound.
                        previousRange += ((range.range / 100) * (maxValue - minValue))
                        // The lower bound is strict, so a tap exactly on a slice's start angle
                        // matches no slice. When the slices total less than 100%, a tap past them
                        // also matches none, and the method returns null.
                        if (pressedAngle > currentAngle && pressedAngle <= currentAngle + currentRange) {
                            isAngleInsideRange = true
                            break
                        }
                        currentAngle += currentRange
                    }
                    if (isAngleInsideRange) {
                        // radius - rangeLineHeight / 2 is the centre line of the thin range ring,
                        // which lies between contentRect and rect1.
                        getPointsOnCircleInRect(targetPoint, contentRect,
                            findAngleFromArcCenter(targetPoint.x.toFloat(), targetPoint.y.toFloat()).toFloat(),
                            (radius - rangeLineHeight / 2).toFloat())

                        getValueString(previousRange, false)
                    } else null
                } else if (angleOfProgressValueFromArcCenter >= pressedAngle) getValueString(
                    progressValue.toDouble(),
                    true
                ) else null
                else -> null
            }
        } else null
    }

    private fun findDistance(x1: Float, y1: Float, x2: Float, y2: Float) : Double {
        // Euclidean distance between the two points.
        return sqrt(y2.minus(y1).toDouble().pow(2.0) + x2.minus(x1).toDouble().pow(2.0))
    }

    public override fun onDraw(canvas: Canvas) {
        when (gaugeType) {
            1, 2, 4 -> drawSimpleCircleGauge(canvas)
            // Type 3 draws nothing while ranges is null or empty, and unlisted gauge types draw
            // nothing at all.
            3 -> ranges?.run { if (!isEmpty()) drawCircleGaugeWithRanges(canvas) }
        }
    }

    /**
     * Draws the range slices as a thin outer ring, then a translucent band inside it up to the
     * progress angle. The band uses the colour of the slice that holds the progress angle, or the
     * first range's colour when no slice does, for example at zero progress.
     */
    private fun drawCircleGaugeWithRanges(canvas: Canvas) {
        canvas.save()
        canvas.clipRect(contentRect)

        val phase = animatorPhaseValue
        val valueIntoAngle = gaugeEndAngle - gaugeStartAngle
        val thickness = rangeLineHeight

        rect1.set(
            contentRect.left + thickness.toFloat(),
            contentRect.top + thickness.toFloat(),
            contentRect.right - thickness.toFloat(),
            contentRect.bottom - thickness.toFloat()
        )

        var currentAngle = gaugeStartAngle
        val selectionAngle: Float = currentAngle + progressValueFactor * valueIntoAngle
        var selectedRangeColor = ranges!![0].color

        for (range in ranges!!) {
            val slice = (range.range / 100) * valueIntoAngle
            drawArc(canvas, contentPaint, range.color, currentAngle, slice, contentRect, rect1)
            if (selectionAngle > currentAngle && selectionAngle <= currentAngle + slice) {
                selectedRangeColor = range.color
            }
            currentAngle += slice
        }

        // The inner band gets the rest of the ring thickness, so together the two rings span
        // radius * arcWidthPercent. For example, radius 200, arcWidthPercent 0.2 and a 10 px range
        // ring leave a 30 px band.
        val strokeWidth: Int = ((radius * arcWidthPercent).toInt() - thickness)
        rect2.set(
            rect1.left + strokeWidth,
            rect1.top + strokeWidth,
            rect1.right - strokeWidth,
            rect1.bottom - strokeWidth
        )

        // Scaling by the animator phase makes the band sweep out during the animation.
        var gaugeSlice = (valueIntoAngle * progressValueFactor) * phase

        //Trim to not draw excess angle
        if(gaugeStartAngle + gaugeSlice > gaugeEndAngle)
            gaugeSlice = gaugeEndAngle - gaugeStartAngle

        drawArc(
            canvas, contentPaint, ZMLUtil.setAlphaToColor(selectedRangeColor, 100),
            gaugeStartAngle, gaugeSlice, rect1, rect2
        )

        // The canvas is restored before the labels are drawn, so labels that extend beyond
        // contentRect are not clipped.
        canvas.restore()
        drawValues(canvas)

        drawHighlighter(canvas)
    }

    private fun drawSimpleCircleGauge(canvas: Canvas) {
        val phase = animatorPhaseValue

        val valueIntoAngle = gaugeEndAngle - gaugeStartAngle
        val filledAngle: Float

        // The ring thickness is a fraction of the radius, and rect1 is the ring's inner edge.
        val thickness = (radius * arcWidthPercent).toInt()
        rect1.set(
            contentRect.left + thickness.toFloat(),
            contentRect.top + thickness.toFloat(),
            contentRect.right - thickness.toFloat(),
            contentRect.bottom - thickness.toFloat()
        )

        canvas.save()
        canvas.clipRect(contentRect)

        // Clamped so the animated fill never runs backwards or past the span.
        filledAngle = max(0f, min((valueIntoAngle * progressValueFactor) * phase, valueIntoAngle))

        var baseAngle = gaugeStartAngle

        drawArc(canvas, contentPaint, filledColor, baseAngle, filledAngle, contentRect, rect1)

        // The unfilled arc starts after the filled part plus the slice gap and is skipped when
        // nothing remains, for example at a factor of 1.
        baseAngle += (filledAngle + sliceSpaceInAngle)

        //Draw un filled slice
        if (gaugeEndAngle - baseAngle > 0f)
            drawArc(canvas, contentPaint, nonFilledColor,
                baseAngle,gaugeEndAngle - baseAngle,
                contentRect, rect1
            )

        canvas.restore()
        drawValues(canvas)

        // The indicator points at the end of the filled arc, and its length is scaled by the
        // radius.
        indicator?.drawIndicator(canvas, gaugeStartAngle + filledAngle, contentRect.centerX(),
            contentRect.centerY(), radius * indicator!!.indicatorHeight
        )
        drawHighlighter(canvas)
    }

    /**
     * Draws, in order: the target marker and its label, then the min and max labels below the ring
     * ends, then the progress value. valueY carries each row's vertical position down to the next
     * row.
     */
    protected fun drawValues(canvas: Canvas) {
        getPointsOnCircleInRect(point1, contentRect, gaugeStartAngle, radius.toFloat())
        //target marker
        if(isDrawTargetValue) {
            mPathBuffer.reset()
            val targetValuePointerAngle =
                gaugeStartAngle + (angleDiff * ((targetValue - minValue) / (maxValue - minValue))).toFloat()
            if (gaugeType == 3)
                // Type 3 draws a solid target line; setting the path effect to null removes the
                // dashes from linePaint.
                linePaint.pathEffect = null

            getPointsOnCircleInRect(point1, contentRect, targetValuePointerAngle,
                (radius * (1 - arcWidthPercent)))
            getPointsOnCircleInRect(point2, contentRect, targetValuePointerAngle, radius.toFloat())

            linePaint.color = targetMarkerColor
            mPathBuffer.moveTo(point2.x.toFloat(), point2.y.toFloat())
            mPathBuffer.lineTo(point1.x.toFloat(), point1.y.toFloat())
            canvas.drawPath(mPathBuffer, linePaint)

            valuePaint.typeface = getTextTypeface(targetValueTextStyle)
            valuePaint.textSize = ZMLUtil.dpToPx(targetValueTextStyle.textSize).toFloat()
            valuePaint.color = targetValueTextStyle.textColor
            //Adjust x and y based on angle
            val targetValueText = formatValue(targetValue)
            val targetValueTextWidth = ZMLUtil.getLineWidth(targetValueText, valuePaint)
            val targetValueTextHeight = ZMLUtil.getLineHeight(valuePaint)

            val cosA = cos(Math.toRadians(targetValuePointerAngle.toDouble())).toFloat()
            val sinA = sin(Math.toRadians(targetValuePointerAngle.toDouble())).toFloat()
            // cosA pushes the label away from the marker horizontally. On the right side (cosA 1)
            // x = marker x + 6 dp; on the left side (cosA -1) x = marker x - text width - 6 dp.
            val x = (point2.x - targetValueTextWidth / 2 * (1 - cosA) + ZMLUtil.dpToPx(6f) * Math.signum(cosA)).toInt()
            val y = (point2.y - targetValueTextHeight / 2 * (1 - sinA) + ZMLUtil.dpToPx(4f) * sinA).toInt()

            ZMLUtil.drawValue(
                canvas, targetValueText, x.toFloat(), y.toFloat(), 0F, 0F,valuePaint,
                -1)
        }

        getPointsOnCircleInRect(point1, contentRect, gaugeStartAngle, radius.toFloat())
        getPointsOnCircleInRect(point2, contentRect, gaugeStartAngle, radius * (1 - arcWidthPercent))
        // The text rows start at the outer point's y at the start angle. For a 180-degree start
        // this is the circle's centre line.
        var valueY = max(point1.y, point1.y).toFloat()

        // draw the min max value if needed
        if(isDrawMinMaxValues) {
            valuePaint.typeface = getTextTypeface(minmaxValueTextStyle)
            valuePaint.textSize =  ZMLUtil.dpToPx(minmaxValueTextStyle.textSize).toFloat()
            valuePaint.color = minmaxValueTextStyle.textColor
            // The min and max labels are centred between the outer and inner ring points at the
            // start and end angles, so each sits under its ring end.
            valueY += minMaxValueTopPadding
            ZMLUtil.drawValue(
                canvas, formatValue(minValue),
                ((point1.x + point2.x) / 2).toFloat(), valueY,
                0.5f, 0f, valuePaint, -1)

            getPointsOnCircleInRect(point1, contentRect, gaugeEndAngle, radius.toFloat())
            getPointsOnCircleInRect(point2, contentRect, gaugeEndAngle, radius * (1 - arcWidthPercent))

            ZMLUtil.drawValue(
                canvas, formatValue(maxValue),
                ((point1.x + point2.x) / 2).toFloat(), valueY,
                0.5f, 0f, valuePaint, -1)

            // Advances valueY past the min/max row so that a value placed below the arc does not
            // overlap it.
            valueY += ZMLUtil.getNumericLineHeight(valuePaint)
        }

        // Gravity 12 centres the value in contentRect. Gravity 13 places it under the min/max row,
        // matching the space onSizeChanged reserves for it.
        if(valueGravity != 11) {
            valuePaint.typeface = getTextTypeface(valueTextStyle)
            valuePaint.textSize = ZMLUtil.dpToPx(valueTextStyle.textSize).toFloat()
            valuePaint.color = valueTextStyle.textColor
            var verticalAlignment = 0.5
            point1.x = contentRect.centerX().toInt()
            point1.y = contentRect.centerY().toInt()

            if(valueGravity == 13) {
                verticalAlignment = 0.0
                point1.y = (valueY + valueTopPadding).toInt()
            }
            ZMLUtil.drawValue(
                canvas, getProgressValueAsString(progressValue), point1.x.toFloat(), point1.y.toFloat(),
                0.5f, verticalAlignment.toFloat(), valuePaint, -1)
        }
    }

    override fun measureGaugeHeight(measureSpec: Int): Int {
        // With getDefaultSize, an UNSPECIFIED spec takes the suggested height plus padding, while
        // AT_MOST and EXACTLY take the spec's size.
        return getDefaultSize(suggestedGaugeHeight  + paddingTop + paddingBottom, measureSpec)
    }

    private fun getPointsOnCircleInRect(point: Point, rectF: RectF, angle: Float, radius: Float) {
        // Canvas y grows downwards, so positive sines land below the centre. The coordinates are
        // truncated to whole pixels.
        point.x = (rectF.centerX() + radius * cos(Math.toRadians(angle.toDouble()))).toInt()
        point.y = (rectF.centerY() + radius * sin(Math.toRadians(angle.toDouble()))).toInt()
    }

    /**
     * Fills the ring segment between rectF (outer edge) and valueRectF (inner edge) by tracing the
     * outer arc forwards and the inner arc backwards. When arcWidthPercent is 1, only the outer
     * arc goes into the path.
     */
    private fun drawArc(
        canvas: Canvas, paint: Paint, color: Int,
        startAngle: Float, sweepAngle: Float, rectF: RectF, valueRectF: RectF) {
        // a full circle is drawn as a stroked arc instead of a filled path
        if (sweepAngle >= 360f) {
            paint.style = Paint.Style.STROKE
            paint.color = color

            // For a full circle, the stroke is centred midway through the ring and is as wide as
            // the ring. The inset is undone afterwards because rectF is the caller's own
            // rectangle.
            val valueMarginH = valueRectF.left - rectF.left
            val arcWidthF = (valueMarginH / 2f)
            rectF.inset(arcWidthF, arcWidthF)
            paint.strokeWidth = valueMarginH
            canvas.drawArc(rectF, startAngle, sweepAngle, true, paint)
            rectF.inset(-arcWidthF,-arcWidthF)
        } else {
            paint.style = Paint.Style.FILL
            paint.color = color
            mPathBuffer.reset()
            mPathBuffer.arcTo(rectF, startAngle, sweepAngle)
            if (arcWidthPercent != 1f) {
                mPathBuffer.arcTo(valueRectF, startAngle + sweepAngle, -sweepAngle, false)
            }
            canvas.drawPath(mPathBuffer, paint)
        }
    }

    fun setRanges(ranges: List<GaugeRange>?) {
        // Only stores the list; it is read on the next draw or tap.
        this.ranges = ranges
    }

}
