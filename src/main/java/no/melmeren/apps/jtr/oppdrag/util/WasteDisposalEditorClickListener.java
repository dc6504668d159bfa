/*
 * Captures the input fields of the waste disposal editor dialog along with the disposal and part
 * UUIDs. On a button press, onClick hands them, the dialog and the pressed button index to the
 * adapter's onWasteDisposalEditorDialogClick, which reads the fields at click time rather than at
 * construction.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

// Forwards clicks in the waste disposal editor dialog to the adapter.
public final class WasteDisposalEditorClickListener implements DialogInterface.OnClickListener {
    public final AssignmentPartPagerAdapter adapter;
    public final AutoCompleteTextView wasteTypeField;
    public final AutoCompleteTextView disposalLocationField;
    /**
     * Identifies the disposal being edited; the adapter receives it unchanged on every click.
     */
    public final String disposalUuid;
    public final EditText amountField;
    public final EditText commentField;
    public final String partUuid;

    public WasteDisposalEditorClickListener(AssignmentPartPagerAdapter adapter, AutoCompleteTextView wasteTypeField, AutoCompleteTextView disposalLocationField, String disposalUuid, EditText amountField, EditText commentField, String partUuid) {
        this.adapter = adapter;
        this.wasteTypeField = wasteTypeField;
        this.disposalLocationField = disposalLocationField;
        this.disposalUuid = disposalUuid;
        this.amountField = amountField;
        this.commentField = commentField;
        this.partUuid = partUuid;
    }

    /**
     * The which value lets the adapter tell apart the dialog buttons that share this listener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.adapter.onWasteDisposalEditorDialogClick(this.wasteTypeField, this.disposalLocationField, this.disposalUuid, this.amountField, this.commentField, this.partUuid, dialog, which);
    }
}
