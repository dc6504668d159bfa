package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

// Forwards clicks in the waste disposal editor dialog to the adapter.
public final class WasteDisposalEditorClickListener implements DialogInterface.OnClickListener {
    public final AssignmentPartPagerAdapter adapter;
    public final AutoCompleteTextView firstTextView;
    public final AutoCompleteTextView secondTextView;
    public final String firstValue;
    public final EditText firstEditText;
    public final EditText secondEditText;
    public final String secondValue;

    /**
     * The two strings are copied at construction, while the edit texts are passed as views. The
     * adapter can therefore read their current text at click time.
     */
    public WasteDisposalEditorClickListener(AssignmentPartPagerAdapter assignmentPartPagerAdapter, AutoCompleteTextView autoCompleteTextView, AutoCompleteTextView autoCompleteTextView2, String str, EditText editText, EditText editText2, String str2) {
        this.adapter = assignmentPartPagerAdapter;
        this.firstTextView = autoCompleteTextView;
        this.secondTextView = autoCompleteTextView2;
        this.firstValue = str;
        this.firstEditText = editText;
        this.secondEditText = editText2;
        this.secondValue = str2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.adapter.onWasteDisposalEditorDialogClick(this.firstTextView, this.secondTextView, this.firstValue, this.firstEditText, this.secondEditText, this.secondValue, dialogInterface, i);
    }
}
