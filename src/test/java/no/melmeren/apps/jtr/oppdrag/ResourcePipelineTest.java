package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;

import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;

/** The layouts aapt links are what the app inflates: the clock editor of an observation (J34). */
public class ResourcePipelineTest extends AppTestCase {

    @Test
    public void clockEditorFromTheLinkedLayoutKeepsAWrappingInterval() {
        View popup = LayoutInflater.from(app()).inflate(R.layout.popup_edit_clock, null);
        ClockEditor editor = popup.findViewById(R.id.clock_editor);
        editor.setClock("11-2");
        editor.unselect(1);
        assertEquals("2,11-12", editor.getClock());
        editor.select(1);
        assertEquals("11-2", editor.getClock());
    }
}
