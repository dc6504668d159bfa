package no.melmeren.apps.jtr.oppdrag.form;

import android.widget.CheckBox;

import androidx.core.util.Consumer;

/**
 * Binds a CheckBox to a boolean model value. A change by the user goes to the callback.
 */
public class CheckBoxBinder {

    private final CheckBox checkBox;
    private boolean currentValue;

    public CheckBoxBinder(CheckBox checkBox, boolean value, Consumer<Boolean> onValueChanged) {
        this.checkBox = checkBox;
        this.currentValue = value;
        checkBox.setChecked(value);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // updateValue sets currentValue first, so its setChecked sends nothing
            if (isChecked != currentValue) {
                currentValue = isChecked;
                onValueChanged.accept(isChecked);
            }
        });
    }

    public void updateValue(boolean value) {
        if (value != currentValue) {
            currentValue = value;
            checkBox.setChecked(value);
        }
    }

    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }
}
