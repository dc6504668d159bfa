package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.R;

/**
 * A spinner where several items can be chosen. The value is the chosen items in list order, joined
 * by ", ", and the spinner shows that text. A click opens a dialog with a checkbox per item.
 */
public class MultiSpinner extends Spinner {

    private static final String SEPARATOR = ", ";

    private List<String> items = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private Consumer<String> listener = null;
    private ArrayAdapter<String> adapter;

    // Dialog mode, so no drop-down opens from a touch and every click comes to performClick
    public MultiSpinner(Context context) {
        super(context, MODE_DIALOG);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, MODE_DIALOG);
    }

    public void setItems(List<String> items, String value, Consumer<String> listener) {
        this.items = new ArrayList<>(items);
        this.listener = listener;
        adapter = new ArrayAdapter<>(getContext(), R.layout.spinneritem_simple, new ArrayList<>());
        setAdapter(adapter);
        updateValue(value);
    }

    /**
     * Shows a value from the model. The listener is not called.
     */
    public void updateValue(String value) {
        List<String> values = value == null ? new ArrayList<>() : Arrays.asList(value.split(",\\s*"));
        selected = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            selected[i] = values.contains(items.get(i));
        }
        showValue();
    }

    @Override
    public boolean performClick() {
        if (!isEnabled()) {
            return true;
        }
        // The dialog works on a copy, so Avbryt leaves the choice as it was
        boolean[] checked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("OK", (dialog, which) -> {
                    selected = checked;
                    String value = showValue();
                    if (listener != null) {
                        listener.accept(value);
                    }
                })
                .setNegativeButton("Avbryt", (dialog, which) -> dialog.cancel())
                .show();
        return true;
    }

    private String showValue() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                if (value.length() > 0) {
                    value.append(SEPARATOR);
                }
                value.append(items.get(i));
            }
        }
        if (adapter != null) {
            adapter.clear();
            adapter.add(value.toString());
        }
        return value.toString();
    }
}
