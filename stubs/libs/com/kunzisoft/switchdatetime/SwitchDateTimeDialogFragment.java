/*
 * Stand-in for SwitchDateTimePicker's SwitchDateTimeDialogFragment: a dialog with a date picker
 * and/or a time picker (and a seconds wheel when asked), a header showing the picked value, an
 * error line, and two buttons that hand the picked date to the listener and close the dialog.
 */
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    /** Thrown when a format cannot show a day and a month. */
    public static class SimpleDateMonthAndDayFormatException extends Exception {
        SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }

    private String title;
    private String positiveButtonText;
    private String negativeButtonText;
    private int color;
    private int alertStyle;
    private boolean is24HoursMode;
    private boolean isDateField;
    private boolean isTimeField;
    private boolean isSecondsNeeded;
    private boolean showError;
    private Date defaultDateTime = new Date();
    private Date minimumDateTime;
    private Date maximumDateTime;
    private SimpleDateFormat headerFormat;
    private OnButtonClickListener listener;

    private final Calendar picked = Calendar.getInstance();
    private TextView headerTextView;
    private TextView errorTextView;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButtonText, String negativeButtonText, int color) {
        // The settings go into fields only; the library puts them in the fragment's arguments, so
        // here they are lost when the system recreates the fragment.
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.title = title;
        fragment.positiveButtonText = positiveButtonText;
        fragment.negativeButtonText = negativeButtonText;
        fragment.color = color;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        picked.setTime(defaultDateTime != null ? defaultDateTime : new Date());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        headerTextView = new TextView(context);
        headerTextView.setTextSize(20);
        headerTextView.setPadding(32, 24, 32, 24);
        content.addView(headerTextView);

        if (!isTimeField) {
            DatePicker datePicker = new DatePicker(context);
            if (minimumDateTime != null) {
                datePicker.setMinDate(minimumDateTime.getTime());
            }
            if (maximumDateTime != null) {
                datePicker.setMaxDate(maximumDateTime.getTime());
            }
            datePicker.init(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH),
                    (view, year, month, day) -> {
                        picked.set(year, month, day);
                        showPicked();
                    });
            content.addView(datePicker);
        }
        if (!isDateField) {
            TimePicker timePicker = new TimePicker(context);
            timePicker.setIs24HourView(is24HoursMode);
            timePicker.setHour(picked.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(picked.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener((view, hour, minute) -> {
                picked.set(Calendar.HOUR_OF_DAY, hour);
                picked.set(Calendar.MINUTE, minute);
                showPicked();
            });
            content.addView(timePicker);
            if (isSecondsNeeded) {
                NumberPicker seconds = new NumberPicker(context);
                seconds.setMinValue(0);
                seconds.setMaxValue(59);
                seconds.setValue(picked.get(Calendar.SECOND));
                seconds.setOnValueChangedListener((view, oldValue, newValue) -> {
                    picked.set(Calendar.SECOND, newValue);
                    showPicked();
                });
                content.addView(seconds);
            } else {
                picked.set(Calendar.SECOND, 0);
            }
        }
        if (showError) {
            content.addView(getErrorTextView());
        }
        showPicked();

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        AlertDialog.Builder builder = alertStyle != 0 ? new AlertDialog.Builder(context, alertStyle) : new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setView(scrollView)
                .setPositiveButton(positiveButtonText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveButtonClick(picked.getTime());
                    }
                })
                .setNegativeButton(negativeButtonText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegativeButtonClick(picked.getTime());
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(shown -> {
            if (color != 0 && color != -1) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            }
        });
        return dialog;
    }

    private void showPicked() {
        if (headerTextView == null) {
            return;
        }
        SimpleDateFormat format = headerFormat;
        if (format == null) {
            format = new SimpleDateFormat(isTimeField ? (is24HoursMode ? "HH:mm" : "hh:mm a") : isDateField ? "dd MMM yyyy" : "dd MMM yyyy HH:mm");
        }
        headerTextView.setText(format.format(picked.getTime()));
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public void setAlertStyle(int styleId) {
        this.alertStyle = styleId;
    }

    public void startAtCalendarView() {
        // the date is picked on a calendar page first (the only page of this dialog)
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setDateField(boolean isDateField) {
        this.isDateField = isDateField;
    }

    public void setTimeField(boolean isTimeField) {
        this.isTimeField = isTimeField;
    }

    public void setSecondsNeeded(boolean isSecondsNeeded) {
        this.isSecondsNeeded = isSecondsNeeded;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    public Date getDefaultDateTime() {
        return defaultDateTime;
    }

    public void setDefaultDateTime(Date date) {
        this.defaultDateTime = date;
    }

    public void setMinimumDateTime(Date date) {
        this.minimumDateTime = date;
    }

    public void setMaximumDateTime(Date date) {
        this.maximumDateTime = date;
    }

    /** The header shows the picked value in this format, which must hold a day and a month. */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        String pattern = format.toPattern();
        if (!pattern.contains("d") || !pattern.contains("M")) {
            throw new SimpleDateMonthAndDayFormatException(pattern + " has no day and month");
        }
        this.headerFormat = format;
        showPicked();
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(String text) {
        this.positiveButtonText = text;
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setText(text);
            }
        }
    }

    /** The error line under the pickers; shown only when errors are enabled (setShowError). */
    public TextView getErrorTextView() {
        if (errorTextView == null) {
            errorTextView = new TextView(requireContext());
            errorTextView.setPadding(32, 8, 32, 8);
            errorTextView.setVisibility(View.GONE);
        }
        return errorTextView;
    }
}
