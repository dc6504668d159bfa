/*
 * Keeps one date string for a form field and moves it between model, view and user. The
 * constructor draws the stored value and sets up a click that opens a picker at that date. A pick
 * or a clear goes through setValueFromUser, which redraws and calls back only on a real change.
 * updateValue takes model changes and only redraws, so model updates never echo back to the
 * callback. currentValue is never null, which the equals checks rely on.
 */
package no.melmeren.apps.jtr.oppdrag.form;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.core.util.Consumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Binds a TextView to a date string in fieldDateFormat. The view shows the date in visualDateFormat,
 * and a click opens a date picker whose choice goes to the callback. A clearable binder also offers
 * to remove the date, which sends "".
 */
public class DateSelectorBinder {

    private final TextView textView;
    private final SimpleDateFormat visualDateFormat;
    private final SimpleDateFormat fieldDateFormat;
    private String currentValue;

    public DateSelectorBinder(TextView textView, String value, SimpleDateFormat visualDateFormat,
                              SimpleDateFormat fieldDateFormat, boolean clearable,
                              Consumer<Object> onValueChanged) {
        this.textView = textView;
        this.visualDateFormat = visualDateFormat;
        this.fieldDateFormat = fieldDateFormat;
        // Null becomes "", so currentValue.equals never meets null.
        this.currentValue = value == null ? "" : value;
        showCurrentValue();

        textView.setOnClickListener(v -> {
            // An empty or unreadable date opens the picker at today
            Calendar calendar = Calendar.getInstance();
            Date date = parse(currentValue);
            if (date != null) {
                calendar.setTime(date);
            }
            DatePickerDialog dialog = new DatePickerDialog(textView.getContext(), (view, year, month, dayOfMonth) -> {
                // clear() drops the current time of day, so the date holds only the picked year,
                // month and day; month is zero-based in both the picker and Calendar, so 5 March
                // arrives as 2.
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(year, month, dayOfMonth);
                setValueFromUser(fieldDateFormat.format(chosen.getTime()), onValueChanged);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (clearable) {
                // Sends "" through the same path, so clearing an already empty date fires nothing.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Fjern",
                        (di, which) -> setValueFromUser("", onValueChanged));
            }
            dialog.show();
        });
    }

    /**
     * Model-side update: it redraws the view but never calls the callback.
     */
    public void updateValue(String value) {
        if (value == null) {
            value = "";
        }
        if (!currentValue.equals(value)) {
            currentValue = value;
            showCurrentValue();
        }
    }

    public void setEnabled(boolean enabled) {
        textView.setEnabled(enabled);
    }

    /**
     * Picking the date already shown changes nothing and sends nothing.
     */
    private void setValueFromUser(String value, Consumer<Object> onValueChanged) {
        if (!currentValue.equals(value)) {
            currentValue = value;
            showCurrentValue();
            onValueChanged.accept(value);
        }
    }

    private void showCurrentValue() {
        Date date = parse(currentValue);
        // An unreadable value shows as empty, but currentValue keeps the raw string.
        textView.setText(date != null ? visualDateFormat.format(date) : "");
    }

    private Date parse(String value) {
        try {
            // parse("") throws ParseException, so an empty value gives null here.
            return fieldDateFormat.parse(value);
        } catch (Exception e) {
            return null;
        }
    }
}
