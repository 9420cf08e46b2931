/*
 * Stand-in for the modified WeekView (com.alamkanak.weekview) that the calendar's day and week
 * views were built on; the served library lacks the event list, the add-event geometry and the
 * fixed time column those views use. It draws the day columns from setCal's day on, one hour
 * line every getHourHeight() pixels with its time in the left column, and the events of
 * setEventsList as blocks, overlapping ones side by side. It does not scroll itself: the screens
 * put it in scroll views, and it grows wider when a day holds more events side by side than
 * setHorizontalMaxEventCount allows. Taps and long presses go to the listeners.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewLongPressListener {
        /**
         * WeekView's own listener gets only the Calendar; this stub also passes the pressed y.
         */
        void onEmptyViewLongPress(Calendar time, float y);
    }

    private static final class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    private final float density;
    private final float hourHeight;
    private final float padding;
    private final Paint linePaint = new Paint();
    private final Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nowLinePaint = new Paint();
    private final TextPaint timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private EmptyViewLongPressListener emptyViewLongPressListener;
    private MonthLoader.MonthChangeListener monthChangeListener;
    private DateTimeInterpreter dateTimeInterpreter;

    private boolean showNowLine;
    private int defaultEventColor = Color.parseColor("#9fc6e7");
    private int numberOfVisibleDays = 1;
    private int horizontalMaxEventCount = 0;
    private final Calendar firstDay = Calendar.getInstance();
    private final List<WeekViewEvent> events = new ArrayList<>();
    private final List<EventRect> eventRects = new ArrayList<>();
    private boolean eventRectsValid;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        // attrs go only to View here, while WeekView reads its own styled attributes, such as
        // hourHeight and colours, from them.
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Always 60dp here; in WeekView the hour height comes from its hourHeight attribute and
        // can be changed with setHourHeight.
        hourHeight = 60 * density;
        padding = 4 * density;
        linePaint.setColor(Color.parseColor("#E0E0E0"));
        linePaint.setStrokeWidth(Math.max(1f, density / 2));
        nowLinePaint.setColor(Color.RED);
        nowLinePaint.setStrokeWidth(2 * density);
        timeTextPaint.setColor(Color.parseColor("#757575"));
        timeTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        toStartOfDay(firstDay);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null && eventClickListener != null) {
                    eventClickListener.onEventClick(hit.event, hit.rect);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (eventLongPressListener != null) {
                        eventLongPressListener.onEventLongPress(hit.event, hit.rect);
                    }
                } else if (emptyViewLongPressListener != null && e.getX() > getHeaderColumnWidth()
                        && e.getY() >= getTopTimeLineY() && e.getY() <= getBottomTimeLineY()) {
                    emptyViewLongPressListener.onEmptyViewLongPress(timeAt(e.getX(), e.getY()), e.getY());
                }
            }
        });
    }

    private static void toStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        eventLongPressListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        emptyViewLongPressListener = listener;
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        // Only stored, never called here; WeekView calls this listener's onMonthChange to get each
        // month's events.
        monthChangeListener = listener;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        dateTimeInterpreter = interpreter;
        requestLayout();
        invalidate();
    }

    public void setShowNowLine(boolean showNowLine) {
        this.showNowLine = showNowLine;
        invalidate();
    }

    public void setNowLineColor(int color) {
        nowLinePaint.setColor(color);
        invalidate();
    }

    public void setDefaultEventColor(int color) {
        defaultEventColor = color;
        invalidate();
    }

    public void setNumberOfVisibleDays(int days) {
        numberOfVisibleDays = Math.max(1, days);
        eventRectsValid = false;
        requestLayout();
        invalidate();
    }

    /**
     * How many events fit side by side in the width the view is given; a day with more grows the
     * view wider.
     */
    public void setHorizontalMaxEventCount(int count, boolean relayout) {
        horizontalMaxEventCount = count;
        if (relayout) {
            requestLayout();
        }
    }

    /** The first day shown (the day, for one day). */
    public void setCal(Calendar calendar) {
        firstDay.setTimeInMillis(calendar.getTimeInMillis());
        toStartOfDay(firstDay);
        eventRectsValid = false;
        requestLayout();
    }

    public void setEventsList(List<? extends WeekViewEvent> list) {
        events.clear();
        if (list != null) {
            events.addAll(list);
        }
        eventRectsValid = false;
        requestLayout();
        invalidate();
    }

    /** Asks the view to lay its events out again when it next draws. */
    public void setRefreshEvents(boolean refresh) {
        if (refresh) {
            eventRectsValid = false;
        }
    }

    public void resetScrollPositions() {
        eventRectsValid = false;
        requestLayout();
    }

    public float getHourHeight() {
        return hourHeight;
    }

    private float headerRowHeight() {
        return numberOfVisibleDays > 1 ? timeTextPaint.getTextSize() + 4 * padding : 0;
    }

    public float getTopTimeLineY() {
        return headerRowHeight() + timeTextPaint.getTextSize() + padding;
    }

    public float getBottomTimeLineY() {
        return getTopTimeLineY() + 24 * hourHeight;
    }

    public float getHeaderColumnWidth() {
        float widest = 0;
        for (int hour = 0; hour < 24; hour++) {
            widest = Math.max(widest, timeTextPaint.measureText(timeLabel(hour)));
        }
        return widest + 2 * padding;
    }

    /** The width of one day's column. */
    public float getEventVisibleWidth() {
        return (getWidth() - getHeaderColumnWidth()) / numberOfVisibleDays;
    }

    /** Minutes from the start of the day at the given height (negative above the first line). */
    public int getMinutesFromY(float y) {
        return (int) ((y - getTopTimeLineY()) * 60 / hourHeight);
    }

    /** The half-hour line at or above the given height. */
    public float getNearestStartTime(float y) {
        float half = hourHeight / 2;
        float top = getTopTimeLineY();
        return top + (float) Math.floor(Math.max(0, y - top) / half) * half;
    }

    private String timeLabel(int hour) {
        if (dateTimeInterpreter != null) {
            return dateTimeInterpreter.interpretTime(hour);
        }
        return String.format(java.util.Locale.getDefault(), "%02d:00", hour);
    }

    private Calendar dayAt(int index) {
        Calendar day = (Calendar) firstDay.clone();
        day.add(Calendar.DATE, index);
        return day;
    }

    private Calendar timeAt(float x, float y) {
        int dayIndex = (int) ((x - getHeaderColumnWidth()) / Math.max(1f, getEventVisibleWidth()));
        Calendar time = dayAt(Math.max(0, Math.min(numberOfVisibleDays - 1, dayIndex)));
        time.add(Calendar.MINUTE, Math.max(0, getMinutesFromY(y)));
        return time;
    }

    /** The events of one day in columns: each event goes into the first column it does not overlap. */
    private List<List<WeekViewEvent>> columnsOfDay(Calendar day) {
        long dayStart = day.getTimeInMillis();
        long dayEnd = dayStart + 24L * 60 * 60 * 1000;
        List<WeekViewEvent> ofDay = new ArrayList<>();
        for (WeekViewEvent event : events) {
            if (event.getStartTime().getTimeInMillis() < dayEnd && event.getEndTime().getTimeInMillis() >= dayStart) {
                ofDay.add(event);
            }
        }
        ofDay.sort((a, b) -> Long.compare(a.getStartTime().getTimeInMillis(), b.getStartTime().getTimeInMillis()));
        List<List<WeekViewEvent>> columns = new ArrayList<>();
        for (WeekViewEvent event : ofDay) {
            List<WeekViewEvent> target = null;
            for (List<WeekViewEvent> column : columns) {
                WeekViewEvent last = column.get(column.size() - 1);
                if (last.getEndTime().getTimeInMillis() <= event.getStartTime().getTimeInMillis()) {
                    target = column;
                    break;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                columns.add(target);
            }
            target.add(event);
        }
        return columns;
    }

    private int maxColumns() {
        int max = 0;
        for (int d = 0; d < numberOfVisibleDays; d++) {
            max = Math.max(max, columnsOfDay(dayAt(d)).size());
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else if (numberOfVisibleDays == 1 && horizontalMaxEventCount > 0) {
            int columns = maxColumns();
            if (columns > horizontalMaxEventCount) {
                float columnWidth = (width - getHeaderColumnWidth()) / horizontalMaxEventCount;
                width = (int) (getHeaderColumnWidth() + columns * columnWidth);
            }
        }
        int height = (int) (getBottomTimeLineY() + timeTextPaint.getTextSize() + padding);
        setMeasuredDimension(width, height);
    }

    private void layoutEvents() {
        eventRects.clear();
        float dayWidth = getEventVisibleWidth();
        for (int d = 0; d < numberOfVisibleDays; d++) {
            Calendar day = dayAt(d);
            long dayStart = day.getTimeInMillis();
            List<List<WeekViewEvent>> columns = columnsOfDay(day);
            float left = getHeaderColumnWidth() + d * dayWidth;
            for (int c = 0; c < columns.size(); c++) {
                float columnWidth = dayWidth / columns.size();
                for (WeekViewEvent event : columns.get(c)) {
                    float startMinutes = Math.max(0, (event.getStartTime().getTimeInMillis() - dayStart) / 60000f);
                    float endMinutes = Math.min(24 * 60, (event.getEndTime().getTimeInMillis() - dayStart) / 60000f);
                    // An event without length still shows as a quarter hour.
                    endMinutes = Math.max(endMinutes, Math.min(24 * 60, startMinutes + 15));
                    RectF rect = new RectF(left + c * columnWidth + 1, getTopTimeLineY() + startMinutes * hourHeight / 60,
                            left + (c + 1) * columnWidth - 1, getTopTimeLineY() + endMinutes * hourHeight / 60);
                    eventRects.add(new EventRect(event, rect));
                }
            }
        }
        eventRectsValid = true;
    }

    private EventRect eventAt(float x, float y) {
        if (!eventRectsValid) {
            layoutEvents();
        }
        for (int i = eventRects.size() - 1; i >= 0; i--) {
            if (eventRects.get(i).rect.contains(x, y)) {
                return eventRects.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        eventRectsValid = false;
    }

    /** The hour lines across the view and the time of each on the left. */
    public void drawTimeColumnAndAxes(Canvas canvas) {
        float headerWidth = getHeaderColumnWidth();
        for (int hour = 0; hour <= 24; hour++) {
            float y = getTopTimeLineY() + hour * hourHeight;
            canvas.drawLine(headerWidth, y, getWidth(), y, linePaint);
            if (hour < 24) {
                canvas.drawText(timeLabel(hour), padding, y + timeTextPaint.getTextSize() / 3, timeTextPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!eventRectsValid) {
            layoutEvents();
        }
        drawTimeColumnAndAxes(canvas);
        float dayWidth = getEventVisibleWidth();
        Calendar today = Calendar.getInstance();
        for (int d = 0; d < numberOfVisibleDays; d++) {
            float left = getHeaderColumnWidth() + d * dayWidth;
            canvas.drawLine(left, getTopTimeLineY(), left, getBottomTimeLineY(), linePaint);
            Calendar day = dayAt(d);
            if (numberOfVisibleDays > 1) {
                String label = dateTimeInterpreter != null ? dateTimeInterpreter.interpretDate(day) : String.valueOf(day.get(Calendar.DATE));
                canvas.drawText(label, left + padding, timeTextPaint.getTextSize() + padding, timeTextPaint);
            }
            if (showNowLine && day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                float y = getTopTimeLineY() + (today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE)) * hourHeight / 60;
                canvas.drawLine(left, y, left + dayWidth, y, nowLinePaint);
            }
        }
        for (EventRect eventRect : eventRects) {
            int color = eventRect.event.getColor() != 0 ? eventRect.event.getColor() : defaultEventColor;
            eventPaint.setColor(color);
            canvas.drawRoundRect(eventRect.rect, 2 * density, 2 * density, eventPaint);
            String name = eventRect.event.getName();
            if (name != null && eventRect.rect.height() > eventTextPaint.getTextSize()) {
                CharSequence text = TextUtils.ellipsize(name, eventTextPaint, eventRect.rect.width() - 2 * padding, TextUtils.TruncateAt.END);
                canvas.drawText(text, 0, text.length(), eventRect.rect.left + padding,
                        eventRect.rect.top + padding + eventTextPaint.getTextSize(), eventTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
