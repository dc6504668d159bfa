/*
 * Holds the adapter and the views and state of one location dialog, and passes each emitted event
 * to the adapter's onNorkartLocationDialogEvent with those same captured values. The raw Consumer
 * type accepts any item, but accept casts it to Unit, so it must only be subscribed to streams
 * that emit Unit.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.View;
import android.widget.Button;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

// Forwards events of the Norkart location dialog to the adapter.
public final class NorkartLocationDialogConsumer implements Consumer {
    public final AssignmentPartPagerAdapter adapter;
    public final WasteDisposalsContainingAssignmentPart part;
    public final String partUuid;
    public final View view;
    public final Button selectLocationButton;
    public final Button abortLocationButton;
    /**
     * Passed unchanged on every event, so the adapter decides from it how to treat the dialog's
     * buttons.
     */
    public final boolean hasNorkartIntegration;
    public final Button reportMissingFeatureButton;

    public NorkartLocationDialogConsumer(AssignmentPartPagerAdapter adapter, WasteDisposalsContainingAssignmentPart part, String partUuid, View view, Button selectLocationButton, Button abortLocationButton, boolean hasNorkartIntegration, Button reportMissingFeatureButton) {
        this.adapter = adapter;
        this.part = part;
        this.partUuid = partUuid;
        this.view = view;
        this.selectLocationButton = selectLocationButton;
        this.abortLocationButton = abortLocationButton;
        this.hasNorkartIntegration = hasNorkartIntegration;
        this.reportMissingFeatureButton = reportMissingFeatureButton;
    }

    /**
     * An item that is not Unit throws ClassCastException here; any exception from the adapter
     * propagates to the RxJava stream, because accept declares Throwable.
     */
    @Override
    public final void accept(Object click) throws Throwable {
        this.adapter.onNorkartLocationDialogEvent(this.part, this.partUuid, this.view, this.selectLocationButton, this.abortLocationButton, this.hasNorkartIntegration, this.reportMissingFeatureButton, (Unit) click);
    }
}
