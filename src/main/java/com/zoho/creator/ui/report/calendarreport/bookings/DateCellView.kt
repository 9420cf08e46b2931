/*
 * Draws one calendar day cell as a custom View: the day-of-month number, an event count beneath it
 * when positive, a rounded highlight behind the date when the day is selected or today, and a
 * separator strip along the bottom edge. setProperties must run before anything touches the
 * drawables or draws, because colors come from that object. setDay must also run before the first
 * draw, since mDay is lateinit. Paints, text metrics and the touch background are set up once, on
 * the first onDraw.
 */
package com.zoho.creator.ui.report.calendarreport.bookings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.View

import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.calendarreport.R
import com.zoho.creator.zml.android.util.ZMLUtil

import java.util.Calendar

class DateCellView(context: Context) : View(context) {
    private val mContext: Context = context
    private lateinit var properties: CollapsibleCalendarDateCellProperties

    /**
     * Also pushes the highlight and separator colors into their drawables; it does not call
     * invalidate itself.
     */
    fun setProperties(properties: CollapsibleCalendarDateCellProperties) {
        this.properties = properties
        requestInvalidate()
    }

    private var dateTextSize: Float = dpToPx(18f)
    private var eventCountTextSize: Float = dpToPx(12f)
    /**
     * Pixel height of the bottom separator strip, read from resources.
     */
    private var cellSeperatorHeight: Float = context.resources.getDimension(R.dimen.collapsible_calendar_divider_height)
    private var eventCountTopMargin: Float = dpToPx(10f)

    /**
     * Gates both whether the highlight is drawn and whether the selected text color is used.
     */
    private var isHighlightSelected: Boolean = true
    private var isDateSelected: Boolean = false
    private var isToday: Boolean = false

    /**
     * These flag setters do not invalidate, so the caller must trigger a redraw for the change to
     * show.
     */
    fun setDateSelected(isDateSelected: Boolean) {
        this.isDateSelected = isDateSelected
    }

    fun setHighlightSelected(isHighlightSelected: Boolean) {
        this.isHighlightSelected = isHighlightSelected
    }

    fun setToday(isToday: Boolean) {
        this.isToday = isToday
    }

    private val dateTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val eventCountTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private var isInitialized: Boolean = false
    private var dateTextHeight: Float = 0f
    /**
     * Measured from the fixed text "22", so every date gets the same highlight size whatever its
     * digits.
     */
    private var dateTextWidth: Int = 0
    private var eventCountTextHeigth: Float = 0f


    private lateinit var mDay: Calendar
    private var mEventCount: Int = 0
    private var eventCountAlpha: Float = 1f

    private val selectedDateBackgroundDrawable: GradientDrawable by lazy {
        getSelectedDateBackground()
    }

    private val seperatorDrawable: GradientDrawable by lazy {
        getSepratorDrawable()
    }

    /**
     * Skips the redraw while the whole view is fully transparent.
     */
    fun updateEventCountAlpha(eventCountAlpha: Float) {
        this.eventCountAlpha = eventCountAlpha
        if (alpha != 0f) {
            invalidate()
        }
    }

    /**
     * Maps a 0 to 1 fraction to a 0 to 255 drawable alpha, so 0.5 gives 127. Setting it forces the
     * lazy drawable to be created.
     */
    var seperatorAlpha: Float = 1f
        set(value) {
            field = value
            seperatorDrawable.alpha = (field * 255).toInt()
        }


    var selectedDateBackgroundAlpha: Float = 1f
        set(value) {
            field = value
            selectedDateBackgroundDrawable.alpha = (field * 255).toInt()
        }

    private fun requestInvalidate() {
        selectedDateBackgroundDrawable.setColor(properties.getSelectedDateBackgroundColor())
        seperatorDrawable.setColor(properties.getCellSeperatorColor())

    }

    private fun applyTextProperties() {
        val instance = TypefaceManager.getInstance()
        dateTextPaint.color = properties.getDateTextColor()
        dateTextPaint.textSize = dateTextSize
        dateTextPaint.typeface = instance.getTypeface(mContext, ZCCustomTextStyle.SEMI_BOLD)
        dateTextPaint.textAlign = Paint.Align.CENTER
        eventCountTextPaint.color = properties.getEventCountTextColor()
        eventCountTextPaint.textSize = eventCountTextSize
        eventCountTextPaint.textAlign = Paint.Align.CENTER
        eventCountTextPaint.typeface = instance.getTypeface(mContext, ZCCustomTextStyle.NORMAL)
    }

    /**
     * Installs a transparent ripple, or on older platforms a transparent rounded selector with a
     * 2dp radius, as the touch background.
     */
    private fun initialize() {
        applyTextProperties()
        findTextWidthAndHeight()
        background = if (ZCBaseUtil.IS_ABOVE_LOLLIPOP) RippleDrawable(ColorStateList.valueOf(Color.parseColor("#00000000")), null, null) else ZCViewUtil.getRoundedSelector(Color.parseColor("#00000000"), dpToPx(2f).toInt(), null)
    }

    private fun findTextWidthAndHeight() {
        dateTextHeight = ZMLUtil.getLineHeight(dateTextPaint)
        dateTextWidth = ZMLUtil.getLineWidth("22", dateTextPaint)
        eventCountTextHeigth = ZMLUtil.getLineHeight(eventCountTextPaint)
        // The highlight sits at the origin, "22" width plus 23dp wide and line height plus 15dp
        // tall; onDraw translates it into place.
        selectedDateBackgroundDrawable.setBounds(0, 0, (dateTextWidth + dpToPx(23f)).toInt(), (dateTextHeight + dpToPx(15f).toInt()).toInt())
    }

    fun setDay(day: Calendar, eventsCount: Int) {
        mDay = day
        setEventsCount(eventsCount, false)
        invalidate()
    }

    fun setEventsCount(count: Int, shouldInvalidate: Boolean) {
        mEventCount = count
        if (shouldInvalidate) {
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // Deferred to the first draw; properties must already be set.
        if (!isInitialized) {
            isInitialized = true
            initialize()
        }
        // The date and the event count are laid out as one block centered vertically in the cell
        val blockHeight = dateTextHeight + eventCountTextHeigth + eventCountTopMargin
        val centerX = width * 0.5f
        val inset = (height - blockHeight) * 0.5f
        val eventTextTop = inset + (dateTextHeight + eventCountTopMargin * 0.5f)
        val dateTextTop = eventTextTop - eventCountTopMargin * 0.5f

        if (isDateSelected || isToday) {
            if (isHighlightSelected) {
                // A custom drawable is drawn with whatever bounds it already has, with no
                // translation.
                val selectedDateCustomBackgroundDrawable = properties.getSeletedDateCustomBackgroundDrawable()
                if(selectedDateCustomBackgroundDrawable != null){
                    selectedDateCustomBackgroundDrawable.draw(canvas)
                }
                else{
                    canvas.save()
                    // Centers the highlight horizontally on centerX plus 1dp and vertically on
                    // dateTextTop minus half the date line height. In the example above, that
                    // vertical center is 50 − 15 = 35.
                    canvas.translate(centerX + dpToPx(1f) - selectedDateBackgroundDrawable.bounds.width() / 2, dateTextTop - dateTextHeight / 2 - selectedDateBackgroundDrawable.bounds.height() / 2)
                    selectedDateBackgroundDrawable.draw(canvas)
                    canvas.restore()
                }
            }
        }
        val dateString = mDay[Calendar.DAY_OF_MONTH].toString()
        // Precedence is selected-and-highlighted, then today, then the default color, so a
        // selected day with highlighting off that is also today uses the today color.
        dateTextPaint.color = if (isDateSelected && isHighlightSelected) {
            properties.getSelectedDateTextColor()
        } else if (isToday) {
            properties.getTodayDateTextColor()
        } else {
            properties.getDateTextColor()
        }
        ZMLUtil.drawValue(canvas, dateString, centerX, dateTextTop, 0.5f, 1f, dateTextPaint, -1)
        // Zero or negative counts draw nothing.
        if (mEventCount > 0) {
            eventCountTextPaint.color = properties.getEventCountTextColor()
            // Applied after the color because setting the color also resets the paint's alpha.
            eventCountTextPaint.alpha = (eventCountAlpha * 255).toInt()
            ZMLUtil.drawValue(canvas, mEventCount.toString(), centerX + dpToPx(1f), eventTextTop + (eventCountTopMargin * 0.5f), 0.5f, 0f, eventCountTextPaint, -1)
        }
        // Recomputed every draw so the strip follows size changes.
        seperatorDrawable.setBounds(0, (height - cellSeperatorHeight).toInt(), width, height)
        seperatorDrawable.draw(canvas)
    }


    private fun getSelectedDateBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            alpha = (selectedDateBackgroundAlpha * 255).toInt()
            // A huge radius is clamped to the shape's size, giving fully rounded ends.
            cornerRadius = Float.MAX_VALUE
            // mutate keeps this drawable's alpha and color changes out of any shared constant
            // state.
            mutate()
        }
    }

    private fun getSepratorDrawable(): GradientDrawable{
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            alpha = (seperatorAlpha * 255).toInt()
            mutate()
        }
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.resources.displayMetrics)
    }

}
