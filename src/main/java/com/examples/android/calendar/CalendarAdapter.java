/*
 * Builds the grid of day cells for a one-month calendar and styles each cell for display. The
 * constructor moves the given calendar to its 1st and calls refreshDays. That fills dayString with
 * one yyyy-MM-dd string per cell, in whole weeks: the previous month's closing days, the whole
 * month, then the next month's opening days. The constructor then fills hasEvents in parallel by
 * matching record-map date keys against those strings. getView reads dayString, firstDay,
 * hasEvents and the colour and selection fields, so setters take effect on the next redraw.
 */
package com.examples.android.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zoho.creator.framework.model.components.report.ZCRecord;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextStyle;
import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.report.base.ZCViewUtil;
import com.zoho.creator.ui.report.calendarreport.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {

	/* Date Format instance */
	DateFormat df;
	/* current displayed month */
	private Calendar month;

	/* select day */
	private GregorianCalendar selectedDate;
	/* Days in Current Month */
	public List<String> dayString;
	private Context c = null;

	/**
	 * One-based grid column of the month's 1st, in 1..7, set by refreshDays; the firstDay - 1
	 * cells before it hold previous-month days.
	 */
	int firstDay;
	int maxWeeknumber = 0;
	int maxP;
	/**
	 * Day of the previous month just before the first cell shown.
	 */
	int calMaxP;
	int mnthlength;

	String itemvalue, curentDateString;
	public GregorianCalendar pmonth; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */
	public GregorianCalendar pmonthmaxset;

	// For Date Event
	private ArrayList<String> items;
	private Context mContext;

	/**
	 * -1 means no cell is selected.
	 */
	private int selectedPosition = -1;

	private int weekStartsOn;

	private boolean isPreviousNextMonthDaysVisible = true;

	/**
	 * Set in the constructor to the cell whose date equals the passed calendar's original day;
	 * stays -1 when no cell matches.
	 */
	private int todayPosition = -1; // position of today in the date list

	private int todayTextColor = Color.BLACK;

	private int dayTextColor = Color.parseColor("#191c27");

	private boolean isListShownBelowCalendar = false;

	/**
	 * Parallel to dayString: entry i is true when some record date falls on cell i's day.
	 */
	private List<Boolean> hasEvents;
	
	private Drawable eventBackNormal;
	
	private int selectedDayTextColor;

	public CalendarAdapter(Context c, GregorianCalendar monthCalendar, Map<Date, ? extends List<ZCRecord>> recordsMap, int weekStartsOn,
			boolean isListShownBelowCalendar) {
		this.c = c;
		dayString = new ArrayList<String>();
		this.month = monthCalendar;
		df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Cloned before the 1st is set below, so selectedDate keeps the caller's original day.
		selectedDate = (GregorianCalendar) monthCalendar.clone();
		mContext = c;
		setCurrentDate(df.format(selectedDate.getTime()));
		// month is the caller's calendar object; refreshDays needs it on the 1st to read the
		// weekday of the 1st and to step back one month in getMaxP.
		this.month.set(GregorianCalendar.DAY_OF_MONTH, 1);
		this.items = new ArrayList<String>();
		// The system date, used only to colour today's cell; it may differ from selectedDate.
		curentDateString = df.format(Calendar.getInstance().getTime());
		this.weekStartsOn = weekStartsOn;
		refreshDays();

		hasEvents = new ArrayList<Boolean>(dayString.size());

		for (int i = 0; i < dayString.size(); i++) {
			if (dayString.get(i).equals(df.format(selectedDate.getTime()))) {
				todayPosition = i;
			}
			hasEvents.add(i, false);
		}

		// Keys are compared by formatted day, so time of day is ignored and several keys on one
		// day just set the same flag again.
		if (recordsMap != null) {
			Collection<Date> events = recordsMap.keySet();
			for (Date event : events) {
				for (int i = 0; i < dayString.size(); i++) {
					if (df.format(event).equals(dayString.get(i))) {
						hasEvents.set(i, true);
					}
				}
			}
		}
		eventBackNormal = c.getResources().getDrawable(R.drawable.eventindicat_bg);
		selectedDayTextColor = Color.parseColor("#FFFFFF");
		todayTextColor = ZCBaseUtil.getThemeColor(c);
		this.isListShownBelowCalendar = isListShownBelowCalendar;
		ContextCompat.getDrawable(mContext, R.drawable.footer_ripple_background);
	}
	
	public void setSelectedDayTextColor(int selectedDayTextColor){
		this.selectedDayTextColor = selectedDayTextColor;
	}
	
	public void setTodayTextColor(int todayTextColor){
		this.todayTextColor = todayTextColor;
	}
	
	public void setDefaultTextColorForDay(int dayTextColor) {
		this.dayTextColor = dayTextColor;
	}

	public void setSelectionBgNeeded(boolean selectionBgNeeded) {
	}

	public int getCount() {
		return dayString.size();
	}
	
	public Object getItem(int position) {
		return dayString.get(position);

	}

	public long getItemId(int position) {
		return 0;
	}
public void setItemSelectorDrawable(Drawable itemSelectorDrawable){
}
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled views keep state from earlier positions, which is why visibility, colours and
		// backgrounds are all reset below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.calendar_item, null);
		}
		ZCCustomTextView dayView = (ZCCustomTextView) convertView.findViewById(R.id.date);
		RelativeLayout dateFrame = (RelativeLayout) convertView.findViewById(R.id.datecontainer);
		
		View eventIndiateView = convertView.findViewById(R.id.eventIndicat);
		dayView.setVisibility(View.VISIBLE);
		String[] separatedTime = dayString.get(position).split("-");
		// Strips leading zeros, so "2012-12-02" gives "2" and "2012-12-10" gives "10".
		String gridvalue = separatedTime[2].replaceFirst("^0*", "");// taking last part of date. ie; 2 from 2012-12-02.
		// Previous-month cells sit before the 1st, whose own day is 1. With firstDay 4, positions
		// 0..2 show days such as 28, 29, 30 and pass this test.
		if ((Integer.parseInt(gridvalue) > 1) && (position < firstDay)) {

			if (isPreviousNextMonthDaysVisible) {
				dayView.setTextColor(Color.rgb(150, 150, 150));
				dayView.setClickable(false);
				dayView.setFocusable(false);
				convertView.setBackgroundResource(R.drawable.cal_othr_mnth_bg);
			} else {
				dateFrame.setBackgroundResource(0);
				dayView.setClickable(false);
				dayView.setFocusable(false);
				dayView.setVisibility(View.GONE);
			}

		}

		else if ((Integer.parseInt(gridvalue) < 7) && (position > 28)) {

			// This branch handles next-month cells. Past position 28 every in-month day is at
			// least 24, while trailing days run 1..6, so day < 7 picks them out.
			if (isPreviousNextMonthDaysVisible) {
				dayView.setTextColor(Color.rgb(150, 150, 150));
				dayView.setClickable(false);
				dayView.setFocusable(false);
				convertView.setBackgroundResource(R.drawable.cal_othr_mnth_bg);
			} else {
				dateFrame.setBackgroundResource(0);
				dayView.setClickable(false);
				dayView.setFocusable(false);
				dayView.setVisibility(View.GONE);
			}

		}
		dayView.setTextStyle(ZCCustomTextStyle.NORMAL);
		eventIndiateView.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.eventindicat_bg));
		if (dayString.get(position).equals(curentDateString)) {
			dayView.setTextColor(todayTextColor);
		}
		// Selection is drawn only when the list below the calendar is shown; otherwise the
		// selected cell looks like any other.
		if (this.selectedPosition != -1 && this.selectedPosition == position && isListShownBelowCalendar) {
			dayView.setTextStyle(ZCCustomTextStyle.BOLD);
			ZCViewUtil.setSelectionBackgroundForDateContainer(dateFrame, eventIndiateView, c);
			dayView.setTextColor(selectedDayTextColor);
		} else {
			dayView.setTextStyle(ZCCustomTextStyle.NORMAL);
			if ((Integer.parseInt(gridvalue) > 1) && (position < firstDay) || (Integer.parseInt(gridvalue) < 7) && (position > 28)) {		
				
				dateFrame.setBackground(null);
			}
		
			else {
				dateFrame.setBackground(null);
			}
			convertView.setBackgroundResource(R.drawable.cal_othr_mnth_bg);
			eventIndiateView.setBackgroundDrawable(eventBackNormal);
			// Sets the final text colour of unselected cells: today's colour for the system date,
			// the default day colour for the rest.
			if (dayString.get(position).equals(curentDateString)) {
				dayView.setTextColor(todayTextColor);
			}else {
				dayView.setTextColor(dayTextColor);
			}
		}

		dayView.setText(String.format(Locale.getDefault(), "%d", Integer.parseInt(gridvalue)));

		// Hidden first and shown only for visible cells, so a hidden out-of-month day never shows
		// an event dot.
		eventIndiateView.setVisibility(View.GONE);
		if (hasEvents.get(position) == true) {

			if (dayView.getVisibility() == View.VISIBLE) {
				eventIndiateView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	public int getMaxWeekNumber() {
		return maxWeeknumber;
	}

	public void refreshDays() {
		// clear items
		items.clear();
		dayString.clear();
		pmonth = (GregorianCalendar) month.clone();
		// month start day. ie; sun, mon, etc
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);

		/**
		 * Calculating the position of first day in the displaying month based
		 * on the first day of the week. If firstDay -> wrong position, shift it
		 * to the right position.
		 * */
		firstDay = firstDay - weekStartsOn;
		// DAY_OF_WEEK is 1..7 with Sunday as 1. With weekStartsOn 0, a month starting Wednesday
		// gives 4 - 0 = 4. With weekStartsOn 1, a month starting Sunday gives 0, wrapped to 7, the
		// last column.
		if (firstDay <= 0)
			firstDay = firstDay + 7;

		// Day number in the last column of the first row; with firstDay 4 that is 4, since the
		// 1st..4th fill columns 4..7.
		int first_possible_monthday = 8 - firstDay;

		// number of weeks needed to show the month
		maxWeeknumber = 1;
		// Each pass adds a row until the row's last day reaches the month end. For 31 days and a
		// start of 4, the start steps 4, 11, 18, 25, 32, giving 5 rows and 35 cells.
		while (first_possible_monthday < month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)) {
			first_possible_monthday += 7;
			++maxWeeknumber;
		}
		mnthlength = maxWeeknumber * 7; // calendar size. max possible size is 42
										// (6weeks)
		maxP = getMaxP(); // previous month maximum day 28..31
		// With a 30-day previous month and firstDay 4, calMaxP is 27, so the grid starts on the
		// 28th. With firstDay 1, calMaxP + 1 exceeds the month length and the lenient calendar
		// rolls it to the current month's 1st.
		calMaxP = maxP - (firstDay - 1);// calendar offday starting 24,25 ...
		/**
		 * Calendar instance for getting a complete gridview including the three
		 * month's (previous,current,next) dates.
		 */
		pmonthmaxset = (GregorianCalendar) pmonth.clone();
		/**
		 * setting the start date as previous month's required date.
		 */
		pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);

		/**
		 * filling calendar gridview.
		 */
		for (int n = 0; n < mnthlength; n++) {

			String itemDate = "";
			itemvalue = df.format(pmonthmaxset.getTime());
			// Adding one day crosses month and year boundaries on its own, so the loop walks
			// through all three months with no special cases.
			pmonthmaxset.add(GregorianCalendar.DATE, 1);
			
			itemDate = itemvalue;

			dayString.add(itemDate);

		}
	}
public void setCurrentDate(String currentDateString){
}
	private int getMaxP() {
		int maxP;
		// January has no earlier month in the same year, so pmonth jumps to the last month of the
		// prior year.
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			pmonth.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH),1);
		} else {
			// pmonth was cloned from month while on the 1st, so lowering the month never overflows
			// the day field.
			pmonth.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}
		maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

		return maxP;
	}

	public void setPreviousNextMonthDaysVisible(boolean isPreviousNextMonthDaysVisible) {
		this.isPreviousNextMonthDaysVisible = isPreviousNextMonthDaysVisible;
	}

	public int getTodayPosition() {
		return todayPosition;
	}

	public int getDayOfMonth(int position) {
		String date = dayString.get(position);
		// Takes the last two characters of yyyy-MM-dd, so "2012-12-02" yields 2.
		return Integer.parseInt(date.substring(date.length() - 2, date.length()));
	}

	public List<String> getDayString() {
		// Returns the adapter's own list, not a copy.
		return dayString;
	}
}
