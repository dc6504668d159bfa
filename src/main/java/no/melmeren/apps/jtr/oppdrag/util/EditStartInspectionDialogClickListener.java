/*
 * Holds every value the start inspection dialog handler needs, captured when the dialog is built.
 * When a button is pressed, onClick passes those values on to the adapter together with the dialog
 * and the index of the pressed button, so all decision logic stays in
 * onEditStartInspectionDialogClick. Fields are final and set once, so each click sees the same
 * objects.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.DialogInterface;
import android.view.View;

import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;

// Forwards clicks in the start inspection dialog to the adapter.
public final class EditStartInspectionDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Receives every click; the remaining fields are passed along as the arguments of its handler.
     */
    public final AssignmentPartPagerAdapter adapter;
    public final String observationUuid;
    public final AssignmentPartPagerAdapter.EditObservationFormState formState;
    public final Inspection inspection;
    public final ModelSyncManager syncManager;
    public final View inspectionDetailsRoot;
    public final Observation observation;

    public EditStartInspectionDialogClickListener(AssignmentPartPagerAdapter adapter, String observationUuid, AssignmentPartPagerAdapter.EditObservationFormState formState, Inspection inspection, ModelSyncManager syncManager, View inspectionDetailsRoot, Observation observation) {
        this.adapter = adapter;
        this.observationUuid = observationUuid;
        this.formState = formState;
        this.inspection = inspection;
        this.syncManager = syncManager;
        this.inspectionDetailsRoot = inspectionDetailsRoot;
        this.observation = observation;
    }

    /**
     * The which value tells the adapter which dialog button was pressed; the dialog itself is
     * passed too, so the adapter can act on it.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.adapter.onEditStartInspectionDialogClick(this.observationUuid, this.formState, this.inspection, this.syncManager, this.inspectionDetailsRoot, this.observation, dialog, which);
    }
}
