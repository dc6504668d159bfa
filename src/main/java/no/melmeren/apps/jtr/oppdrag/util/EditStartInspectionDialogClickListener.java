package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.view.View;

import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;

// Forwards clicks in the start inspection dialog to the adapter.
public final class EditStartInspectionDialogClickListener implements DialogInterface.OnClickListener {
    public final AssignmentPartPagerAdapter adapter;
    public final String text;
    public final AssignmentPartPagerAdapter.EditObservationFormState formState;
    public final Inspection inspection;
    public final ModelSyncManager syncManager;
    public final View view;
    public final Observation observation;

    /**
     * The captured objects are fixed for the dialog's lifetime. Every click passes the same
     * inspection, observation and view, not fresh copies.
     */
    public EditStartInspectionDialogClickListener(AssignmentPartPagerAdapter assignmentPartPagerAdapter, String str, AssignmentPartPagerAdapter.EditObservationFormState editObservationFormState, Inspection inspection, ModelSyncManager modelSyncManager, View view, Observation observation) {
        this.adapter = assignmentPartPagerAdapter;
        this.text = str;
        this.formState = editObservationFormState;
        this.inspection = inspection;
        this.syncManager = modelSyncManager;
        this.view = view;
        this.observation = observation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.adapter.onEditStartInspectionDialogClick(this.text, this.formState, this.inspection, this.syncManager, this.view, this.observation, dialogInterface, i);
    }
}
