package no.melmeren.apps.jtr.oppdrag.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.util.Consumer;

/**
 * Binds an EditText to a model value. Text typed by the user goes to the callback, and values from
 * the model come back through updateValue.
 */
public class EditTextBinder {

    private final EditText editText;
    private String currentValue;

    public EditTextBinder(EditText editText, String value, Consumer<Object> onValueChanged) {
        this.editText = editText;
        this.currentValue = value == null ? "" : value;
        editText.setText(currentValue);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText from updateValue gives the current value, so only real edits are sent
                String newValue = s.toString();
                if (!newValue.equals(currentValue)) {
                    currentValue = newValue;
                    onValueChanged.accept(newValue);
                }
            }
        });
    }

    public void updateValue(String value) {
        if (value == null) {
            value = "";
        }
        // A field with focus is being typed in, so the model value does not overwrite it
        if (!currentValue.equals(value) && !editText.isFocused()) {
            currentValue = value;
            editText.setText(value);
        }
    }

    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
    }
}
