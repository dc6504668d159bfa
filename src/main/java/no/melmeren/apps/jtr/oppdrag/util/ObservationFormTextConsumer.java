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
    /**
     * All values are captured once at construction. The same instances are passed on every text
     * change, so views stay referenced for as long as this consumer is subscribed.
     */
    public final AssignmentPartPagerAdapter adapter;
    public final AssignmentPartPagerAdapter.EditObservationFormState formState;
    public final String[] names;
    public final AutoCompleteTextView firstTextView;
    public final Context context;
    public final String text;
    public final ClockButton clockButton;
    public final TextInputLayout firstInputLayout;
    public final AutoCompleteTextView secondTextView;
    public final List list;
    public final TextInputLayout secondInputLayout;
    public final AutoCompleteTextView thirdTextView;
    public final BehaviorSubject subject;

    /**
     * The parameter order matches the adapter method it forwards to. Keep both in step when adding
     * or reordering arguments.
     */
    public ObservationFormTextConsumer(AssignmentPartPagerAdapter assignmentPartPagerAdapter, AssignmentPartPagerAdapter.EditObservationFormState editObservationFormState, String[] strArr, AutoCompleteTextView autoCompleteTextView, Context context, String str, ClockButton clockButton, TextInputLayout textInputLayout, AutoCompleteTextView autoCompleteTextView2, List list, TextInputLayout textInputLayout2, AutoCompleteTextView autoCompleteTextView3, BehaviorSubject behaviorSubject) {
        this.adapter = assignmentPartPagerAdapter;
        this.formState = editObservationFormState;
        this.names = strArr;
        this.firstTextView = autoCompleteTextView;
        this.context = context;
        this.text = str;
        this.clockButton = clockButton;
        this.firstInputLayout = textInputLayout;
        this.secondTextView = autoCompleteTextView2;
        this.list = list;
        this.secondInputLayout = textInputLayout2;
        this.thirdTextView = autoCompleteTextView3;
        this.subject = behaviorSubject;
    }

    /**
     * The emitted item must be a CharSequence. Any other type throws ClassCastException inside the
     * stream.
     */
    @Override
    public final void accept(Object obj) throws Throwable {
        // The new text is passed last, after the captured state.
        this.adapter.onEditObservationFormTextChanged(this.formState, this.names, this.firstTextView, this.context, this.text, this.clockButton, this.firstInputLayout, this.secondTextView, this.list, this.secondInputLayout, this.thirdTextView, this.subject, (CharSequence) obj);
    }
}
