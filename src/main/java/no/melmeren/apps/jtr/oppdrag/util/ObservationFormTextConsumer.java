/*
 * Subscribed to the type text of the observation form; each emitted text goes to the adapter's
 * onEditObservationFormTextChanged together with the form state, the input views, the suggestion
 * list and the state stream captured at construction. Because the same instances are reused on
 * every emission, any change the adapter makes to them, such as writing into the initialTypeCode
 * array or pushing into formStateStream, is visible on the next text change. Emitted items must be
 * CharSequence.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.view.ClockButton;

// Forwards text changes of the observation form to the adapter.
public final class ObservationFormTextConsumer implements Consumer {
    public final AssignmentPartPagerAdapter adapter;
    public final AssignmentPartPagerAdapter.EditObservationFormState formState;
    /**
     * An array rather than a String, so the adapter receives a shared holder whose element it can
     * read and replace between calls.
     */
    public final String[] initialTypeCode;
    public final AutoCompleteTextView gradeEditText;
    public final Context context;
    public final String environment;
    public final ClockButton clockButton;
    public final TextInputLayout secondaryInputLayout;
    public final AutoCompleteTextView secondaryEditText;
    /**
     * Raw List passed through unchanged; its element type is decided by the adapter.
     */
    public final List dimensionSuggestions;
    public final TextInputLayout tertiaryInputLayout;
    public final AutoCompleteTextView tertiaryEditText;
    /**
     * The same subject instance is handed over on every text change, so the adapter can emit
     * updated form state into it.
     */
    public final BehaviorSubject formStateStream;

    public ObservationFormTextConsumer(AssignmentPartPagerAdapter adapter, AssignmentPartPagerAdapter.EditObservationFormState formState, String[] initialTypeCode, AutoCompleteTextView gradeEditText, Context context, String environment, ClockButton clockButton, TextInputLayout secondaryInputLayout, AutoCompleteTextView secondaryEditText, List dimensionSuggestions, TextInputLayout tertiaryInputLayout, AutoCompleteTextView tertiaryEditText, BehaviorSubject formStateStream) {
        this.adapter = adapter;
        this.formState = formState;
        this.initialTypeCode = initialTypeCode;
        this.gradeEditText = gradeEditText;
        this.context = context;
        this.environment = environment;
        this.clockButton = clockButton;
        this.secondaryInputLayout = secondaryInputLayout;
        this.secondaryEditText = secondaryEditText;
        this.dimensionSuggestions = dimensionSuggestions;
        this.tertiaryInputLayout = tertiaryInputLayout;
        this.tertiaryEditText = tertiaryEditText;
        this.formStateStream = formStateStream;
    }

    /**
     * Casts the emitted item to CharSequence before forwarding; any other type throws
     * ClassCastException.
     */
    @Override
    public final void accept(Object typeText) throws Throwable {
        this.adapter.onEditObservationFormTextChanged(this.formState, this.initialTypeCode, this.gradeEditText, this.context, this.environment, this.clockButton, this.secondaryInputLayout, this.secondaryEditText, this.dimensionSuggestions, this.tertiaryInputLayout, this.tertiaryEditText, this.formStateStream, (CharSequence) typeText);
    }
}
