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
    public final String text;
    public final View view;
    public final Button firstButton;
    public final Button secondButton;
    public final boolean flag;
    public final Button thirdButton;

    /**
     * The parameter order follows the adapter handler. The flag is copied at construction, so
     * later changes to its source do not affect this listener.
     */
    public NorkartLocationDialogConsumer(AssignmentPartPagerAdapter assignmentPartPagerAdapter, WasteDisposalsContainingAssignmentPart wasteDisposalsContainingAssignmentPart, String str, View view, Button button, Button button2, boolean z, Button button3) {
        this.adapter = assignmentPartPagerAdapter;
        this.part = wasteDisposalsContainingAssignmentPart;
        this.text = str;
        this.view = view;
        this.firstButton = button;
        this.secondButton = button2;
        this.flag = z;
        this.thirdButton = button3;
    }

    /**
     * The emitted item must be a Unit. It carries no data; the event itself is the signal. Any
     * other type throws ClassCastException.
     */
    @Override
    public final void accept(Object obj) throws Throwable {
        this.adapter.onNorkartLocationDialogEvent(this.part, this.text, this.view, this.firstButton, this.secondButton, this.flag, this.thirdButton, (Unit) obj);
    }
}
