package no.melmeren.apps.jtr.oppdrag.form;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import no.melmeren.apps.jtr.oppdrag.R;

/**
 * Binds a Spinner to a model value. Titles are the shown texts and values the stored ones, parallel
 * by index. Without values the adapter's own texts are stored.
 */
public class SpinnerBinder {

    private final Spinner spinner;
    private final ArrayAdapter<String> adapter;
    private Object[] values;
    private Object currentValue;
    private int currentPosition;

    public SpinnerBinder(Object value, String[] titles, Object[] values, Spinner spinner,
                         Consumer<Object> onValueChanged) {
        this(value, titles, values, spinner, R.layout.spinneritem_simple, onValueChanged);
    }

    public SpinnerBinder(Object value, String[] titles, Object[] values, Spinner spinner,
                         int itemLayoutId, Consumer<Object> onValueChanged) {
        // A list copy, since an adapter made from an array cannot be cleared in updateValues
        this(value, new ArrayAdapter<>(spinner.getContext(), itemLayoutId, new ArrayList<>(Arrays.asList(titles))),
                values, spinner, onValueChanged);
    }

    public SpinnerBinder(Object value, ArrayAdapter<String> adapter, Spinner spinner,
                         Consumer<Object> onValueChanged) {
        this(value, adapter, null, spinner, onValueChanged);
    }

    private SpinnerBinder(Object value, ArrayAdapter<String> adapter, Object[] values, Spinner spinner,
                          Consumer<Object> onValueChanged) {
        this.spinner = spinner;
        this.adapter = adapter;
        this.values = values;
        this.currentValue = value;
        this.currentPosition = getValuePosition(value);

        spinner.setAdapter(adapter);
        selectCurrentPosition();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports selections made in code. Only a new position is a
                // choice by the user.
                if (position != currentPosition) {
                    currentPosition = position;
                    currentValue = getValue(position);
                    onValueChanged.accept(currentValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void updateValue(Object value) {
        if (!Objects.equals(currentValue, value)) {
            currentValue = value;
            currentPosition = getValuePosition(value);
            selectCurrentPosition();
        }
    }

    /**
     * Replaces the choices and keeps the current value selected, without sending anything.
     */
    public void updateValues(String[] titles, Object[] values) {
        this.values = values;
        adapter.clear();
        adapter.addAll(titles);
        currentPosition = getValuePosition(currentValue);
        selectCurrentPosition();
    }

    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    private void selectCurrentPosition() {
        if (currentPosition < adapter.getCount()) {
            spinner.setSelection(currentPosition);
        }
    }

    private Object getValue(int position) {
        if (values == null) {
            return adapter.getItem(position);
        }
        return position < values.length ? values[position] : null;
    }

    /**
     * A value that is not among the choices shows the first one.
     */
    private int getValuePosition(Object value) {
        int count = values != null ? values.length : adapter.getCount();
        for (int i = 0; i < count; i++) {
            if (Objects.equals(getValue(i), value)) {
                return i;
            }
        }
        return 0;
    }
}
