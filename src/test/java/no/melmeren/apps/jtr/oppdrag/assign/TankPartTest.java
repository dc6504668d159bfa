/*
 * Drives the assignment editor under Robolectric for pumping and tank report parts. Each test
 * opens an assignment through the inherited open or launch helpers and edits views on the pager's
 * current page or in dialogs that page opens. It then calls syncUntil so a sync pass pushes the
 * edit, and polls the backend's JSON copy of the part. Assertions therefore cover both what the UI
 * shows and what reached the backend. The checklist and map helpers find views by tag or by screen
 * position, so the tests act as a user would.
 */
package no.melmeren.apps.jtr.oppdrag.assign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/** Pumping and tank report parts of the assignment editor, their checklists, disposals and map (J35, J39–J44). */
public class TankPartTest extends PartPagerTestCase {

    /**
     * UUID of the waste disposal already seeded on the pumping part; the disposal test uses it to
     * tell that entry apart from the one it adds, and to find its row by tag.
     */
    static final String DISPOSAL = "b9bfc7e3-4998-4e8a-ad86-cedbf8bfd8dc";

    /**
     * Runs once for the class, before the first test, so the backend is up before any open or
     * launch call.
     */
    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /** The checklist field's view on the page (its tag is its ChecklistField). */
    View checklistField(String key) {
        // Checklist views are nested two levels deep: the container holds row groups, and each row
        // holds one view per field.
        ViewGroup rows = page().findViewById(R.id.checklist_fields_row_container);
        for (int r = 0; r < rows.getChildCount(); r++) {
            // Assumes every child of the container is a ViewGroup.
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                Object tag = row.getChildAt(i).getTag();
                // Views whose tag is not a ChecklistField are skipped, and the first key match in
                // row order wins.
                if (tag instanceof ChecklistField && key.equals(((ChecklistField) tag).key)) {
                    return row.getChildAt(i);
                }
            }
        }
        // Callers chain findViewById directly on the result, so they rely on the key existing on
        // the current page.
        return null;
    }

    static String checklistValue(JsonObject part, String key) {
        // Reads checklist_fields.<key>.value. It gives null when the part has no checklist_fields;
        // str also gives null when the field object or its value is absent or JSON null.
        return part.has("checklist_fields") ? str(part.getAsJsonObject("checklist_fields").getAsJsonObject(key), "value") : null;
    }

    /**
     * Covers plain fields, a conditional checklist field, a multiselect that is cleared and chosen
     * again, and a rename, each confirmed on the backend.
     */
    @Test
    public void pumpingPartWithItsChecklistIsFilledInAndRenamed() {
        open(PUMPING, LightweightAssignment.Type.pumping);
        View page = page();
        // The seeded volume is 4; it is changed to 5, which the backend must hold at the end.
        assertEquals("4", ((EditText) page.findViewById(R.id.volume_edittext)).getText().toString());
        ((EditText) page.findViewById(R.id.volume_edittext)).setText("5");
        // These two clicks are later checked on the backend as manhole_type fatSeparator and
        // deviation true.
        click(page.findViewById(R.id.manhole_fatseparator));
        click(page.findViewById(R.id.deviation_checkbox));

        // deviation_note shows only when the lid is not OK
        assertEquals(View.GONE, checklistField("deviation_note").getVisibility());
        Spinner lid = checklistField("lid_ok").findViewById(R.id.checklist_item_spinner);
        assertEquals("OK", lid.getSelectedItem());
        // Index 1 is the second option, which the backend must hold as Ikke OK. The wait for
        // deviation_note to appear comes only after that value has synced.
        lid.setSelection(1);
        syncUntil(PUMPING, PUMPING_PART, p -> "Ikke OK".equals(checklistValue(p, "lid_ok")));
        waitFor(() -> checklistField("deviation_note").getVisibility() == View.VISIBLE, 10);
        ((EditText) checklistField("deviation_note").findViewById(R.id.checklist_item_text)).setText("Sprukket lokk");

        // The multiselect offers its values in a dialog
        click(checklistField("deviations").findViewById(R.id.checklist_item_spinner));
        AlertDialog choices = dialog();
        ListView list = choices.getListView();
        // Checks the first and third items; after the positive button commits them, the backend
        // value is those two labels joined by a comma and a space, in list order.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        press(choices, AlertDialog.BUTTON_POSITIVE);

        syncUntil(PUMPING, PUMPING_PART, p -> "Sprukket lokk".equals(checklistValue(p, "deviation_note"))
                && "Lukt, Skadet lokk".equals(checklistValue(p, "deviations")));
        JsonObject part = backendPart(PUMPING, PUMPING_PART);
        assertEquals("5", part.get("volume").getAsString());
        assertEquals("fatSeparator", part.get("manhole_type").getAsString());
        assertTrue(part.get("deviation").getAsBoolean());

        // Deviations cleared by another edit and then chosen again are sent again
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(PUMPING, "parts",
                Map.of(PUMPING_PART, Map.of("checklist_fields", Map.of("deviations", Map.of("value", ""))))));
        // The mutation sets deviations to an empty string. The wait on the backend and then on the
        // spinner shows the editor picked up that change before the same two items are chosen
        // again.
        syncUntil(PUMPING, PUMPING_PART, p -> "".equals(checklistValue(p, "deviations")));
        Spinner deviations = checklistField("deviations").findViewById(R.id.checklist_item_spinner);
        waitFor(() -> "".equals(deviations.getSelectedItem()), 10);
        click(deviations);
        choices = dialog();
        list = choices.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        press(choices, AlertDialog.BUTTON_POSITIVE);
        // Choosing the same values after the clear must be sent again, taking the backend from
        // empty back to the joined pair.
        syncUntil(PUMPING, PUMPING_PART, p -> "Lukt, Skadet lokk".equals(checklistValue(p, "deviations")));

        // Rename the part
        click(page().findViewById(R.id.edit_pumping_name_button));
        AlertDialog rename = dialog();
        EditText title = rename.findViewById(R.id.assignment_part_title_edittext);
        assertEquals("Slamavskiller", title.getText().toString());
        title.setText("");
        // With an empty title the positive button is disabled, so a part cannot be renamed to
        // nothing.
        assertTrue(!rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        title.setText("Slamavskiller nord");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        syncUntil(PUMPING, PUMPING_PART, p -> "Slamavskiller nord".equals(str(p, "title")));
        // The pager's title for position 0 must follow the new name once the backend holds it.
        waitFor(() -> "Slamavskiller nord".equals(String.valueOf(pager().getAdapter().getPageTitle(0))), 10);
    }

    @Test
    public void wasteDisposalsAreAddedEditedAndDeleted() {
        open(PUMPING, LightweightAssignment.Type.pumping);
        click(page().findViewById(R.id.waste_disposal_add_button));
        AlertDialog add = dialog();
        AutoCompleteTextView type = add.findViewById(R.id.waste_type_edittext);
        AutoCompleteTextView location = add.findViewById(R.id.disposal_location_edittext);
        // Before a waste type is entered, the location list offers 2 places.
        assertEquals(2, location.getAdapter().getCount());
        type.setText("Fettavfall");
        // Only the places that take this waste are offered
        assertEquals(1, location.getAdapter().getCount());
        // After the type is typed, only this single place is left.
        assertEquals("Mottak Kvam", location.getAdapter().getItem(0));
        location.setText("Mottak Kvam");
        ((EditText) add.findViewById(R.id.amount_edittext)).setText("1.5");
        press(add, AlertDialog.BUTTON_POSITIVE);
        // The seeded disposal plus the new one make 2 entries.
        syncUntil(PUMPING, PUMPING_PART, p -> p.getAsJsonObject("waste_disposals").size() == 2);
        // The new disposal's key is not known in advance, so every key other than DISPOSAL is
        // checked for the ids and amount it was sent with.
        for (Map.Entry<String, JsonElement> e : backendPart(PUMPING, PUMPING_PART).getAsJsonObject("waste_disposals").entrySet()) {
            if (!e.getKey().equals(DISPOSAL)) {
                JsonObject added = e.getValue().getAsJsonObject();
                assertEquals("2", added.get("waste_type_id").getAsString());
                assertEquals(1, added.get("disposal_location_id").getAsInt());
                assertEquals("1.5", added.get("amount").getAsString());
            }
        }

        // Edit and delete the seeded one from its row
        waitFor(() -> ((ViewGroup) page().findViewById(R.id.waste_disposal_list)).getChildCount() == 2, 10);
        // Rows carry their disposal UUID as tag, so the seeded row is found whatever its position
        // in the list.
        click(page().findViewById(R.id.waste_disposal_list).findViewWithTag(DISPOSAL).findViewById(R.id.edit_button));
        AlertDialog edit = dialog();
        EditText amount = edit.findViewById(R.id.amount_edittext);
        // The seeded amount is 3.5; it becomes 4.
        assertEquals("3.5", amount.getText().toString());
        amount.setText("4");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        syncUntil(PUMPING, PUMPING_PART, p -> "4".equals(str(p.getAsJsonObject("waste_disposals").getAsJsonObject(DISPOSAL), "amount")));
        click(page().findViewById(R.id.waste_disposal_list).findViewWithTag(DISPOSAL).findViewById(R.id.delete_button));
        // Delete asks for confirmation first; the positive button confirms it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        syncUntil(PUMPING, PUMPING_PART, p -> !p.getAsJsonObject("waste_disposals").has(DISPOSAL));
    }

    /** The map of the shown location dialog, once it is ready. */
    static GoogleMap map(MapView mapView) {
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync reports through a callback, and a lambda can only capture effectively final
        // locals, so a one-element array carries the map out of it.
        mapView.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null, 10);
        return map[0];
    }

    static void tap(MapView mapView, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap. Coordinates are pixels within
        // the map view.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // An always-true condition just gives the main looper a turn, as in click.
        waitFor(() -> true, 1);
    }

    @Test
    public void tankPositionIsSetOnTheMapAndAMissingTankReported() {
        open(PUMPING, LightweightAssignment.Type.pumping);
        click(page().findViewById(R.id.norkart_show_location_dialog_button));
        AlertDialog dialog = dialog();
        MapView mapView = dialog.findViewById(R.id.mapview);
        GoogleMap map = map(mapView);
        View select = dialog.findViewById(R.id.button_norkart_select_location);
        // The go-to button stays hidden before a position is chosen on this part.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_norkart_go_to_location).getVisibility());
        click(dialog.findViewById(R.id.button_norkart_toggle_type));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // A laid-out map with a positive size is needed for taps at fractions of its width and
        // height to land on it.
        assertTrue(mapView.getWidth() > 0);
        // A chosen point can be dropped again
        click(dialog.findViewById(R.id.button_norkart_update_location));
        // In update mode, select stays hidden until a point is tapped.
        assertEquals(View.GONE, select.getVisibility());
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        assertEquals(View.VISIBLE, select.getVisibility());
        click(dialog.findViewById(R.id.button_norkart_abort_location));
        assertEquals(View.GONE, select.getVisibility());
        // Abort drops the tapped point and hides both select and abort.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_norkart_abort_location).getVisibility());

        click(dialog.findViewById(R.id.button_norkart_update_location));
        tap(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 3f);
        // Computes the expected coordinate with the same projection and the same rounded pixel the
        // tap hit. For example, a 900 px wide map gives x = 300.
        LatLng tapped = map.getProjection().fromScreenLocation(new Point(Math.round(mapView.getWidth() / 3f), Math.round(mapView.getHeight() / 3f)));
        assertEquals(View.VISIBLE, select.getVisibility());
        click(select);
        syncUntil(PUMPING, PUMPING_PART, p -> p.has("tank_lat") && !p.get("tank_lat").isJsonNull());
        JsonObject part = backendPart(PUMPING, PUMPING_PART);
        // Stored as strings, so they are parsed and compared within 1e-6 degrees.
        assertEquals(tapped.latitude, Double.parseDouble(part.get("tank_lat").getAsString()), 1e-6);
        assertEquals(tapped.longitude, Double.parseDouble(part.get("tank_lon").getAsString()), 1e-6);

        // With Norkart on, a tank not on its map can be reported at the chosen place
        View report = dialog.findViewById(R.id.button_norkart_report_missing_feature);
        // The report button shows once a position has been chosen.
        assertEquals(View.VISIBLE, report.getVisibility());
        click(report);
        AlertDialog missing = dialog();
        click(missing.findViewById(R.id.missing_feature_type_radio_fat_separator));
        ((EditText) missing.findViewById(R.id.missing_feature_description_edittext)).setText("Kum bak huset");
        press(missing, AlertDialog.BUTTON_POSITIVE);
        // Exactly one report must reach the backend. Its key is not known in advance, so the first
        // entry is taken.
        syncUntil(PUMPING, PUMPING_PART, p -> p.has("norkart_missing_tank_reports") && p.getAsJsonObject("norkart_missing_tank_reports").size() == 1);
        JsonObject sent = backendPart(PUMPING, PUMPING_PART).getAsJsonObject("norkart_missing_tank_reports").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("fat_separator", sent.get("type").getAsString());
        assertEquals("Kum bak huset", sent.get("description").getAsString());
        // The report takes the latitude of the tapped point and the address string the backend
        // holds for the assignment.
        assertEquals(tapped.latitude, Double.parseDouble(sent.get("lat").getAsString()), 1e-6);
        assertEquals("Hausmarkveien 4,5700 Voss", sent.get("address").getAsString());
    }

    /** Creates a tank report draft for the agreement's tank as MainActivity does, and opens it. */
    String openTankReport(String tankCode) {
        login(USER_EMAIL, USER_PASSWORD);
        app().getModelSyncManager().triggerModelSync();
        // Waits until the sync has delivered at least one agreement; only the first agreement is
        // used.
        waitFor(() -> !app().getModelSyncManager().getTankAgreementListObservable().blockingFirst().isEmpty(), 30);
        List<TankAgreement> agreements = app().getModelSyncManager().getTankAgreementListObservable().blockingFirst();
        TankAgreement.Tank tank = null;
        // Scans every tank, so the last one with a matching code wins, and tank stays null when
        // none matches.
        for (TankAgreement.Tank t : agreements.get(0).tanks) {
            if (t.code.equals(tankCode)) {
                tank = t;
            }
        }
        // The draft is created locally and its uuid returned, so launch is used directly. open
        // would instead wait for the uuid to appear in the assignment list.
        String uuid = app().getModelSyncManager().createTankReportAssignmentDraft(agreements.get(0), tank);
        launch(uuid, LightweightAssignment.Type.tank_report);
        return uuid;
    }

    @Test
    public void tankReportPartIsFilledInAndLinkedToANorkartFacility() {
        String uuid = openTankReport("7XK4P2Q");
        // A fresh draft's part UUID is not known in advance, so it is read from the pager adapter
        // at position 0.
        String partUuid = ((no.melmeren.apps.jtr.oppdrag.util.AssignmentPartPagerAdapter) pager().getAdapter()).getItemUuid(0);
        View page = page();
        assertEquals("Type: Oljeutskiller", ((TextView) page.findViewById(R.id.tank_type_textview)).getText().toString());
        // Hidden until a facility is linked.
        assertEquals(View.GONE, page.findViewById(R.id.norkart_attached_textview).getVisibility());
        // The oil separator checklist replaces the old fields and hides the fat separator ones
        assertEquals(View.GONE, page.findViewById(R.id.old_checklist_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fat_separator_items).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.amount_items).getVisibility());
        Spinner alarm = checklistField("alarm_tested").findViewById(R.id.checklist_item_spinner);
        // The alarm field starts empty; index 1 is sent as Ja.
        assertEquals("", alarm.getSelectedItem());
        alarm.setSelection(1);
        ((EditText) page.findViewById(R.id.temperature_edittext)).setText("12");
        ((EditText) page.findViewById(R.id.remark_edittext)).setText("Alt i orden");
        syncUntil(uuid, partUuid, p -> "Ja".equals(checklistValue(p, "alarm_tested"))
                && "12".equals(str(p, "temperature")) && "Alt i orden".equals(str(p, "remark")));

        // Link the Norkart facility next to the tank: tap it, then its info window
        click(page().findViewById(R.id.norkart_show_location_dialog_button));
        AlertDialog dialog = dialog();
        MapView mapView = dialog.findViewById(R.id.mapview);
        GoogleMap map = map(mapView);
        // The stored tank position is shown
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_norkart_go_to_location).getVisibility());
        // Converts the facility's coordinate to screen pixels so taps can be aimed at it.
        Point feature = map.getProjection().toScreenLocation(new LatLng(60.3975, 5.3233));
        // This first tap lands 2 px right and below the feature, which opens the feature rather
        // than hitting an info window.
        tap(mapView, feature.x + 2, feature.y + 2);
        // The feature lookup goes through the backend; its info window then sits above the point
        long until = System.currentTimeMillis() + 3000;
        // A fixed pause of three seconds of wall-clock time, giving the backend lookup time to
        // answer; the waitFor limit of 10 bounds it.
        waitFor(() -> System.currentTimeMillis() > until, 10);
        // The first tap alone links nothing, so the local id is still empty.
        assertEquals("", ((TextView) dialog.findViewById(R.id.norkart_local_id_textview)).getText().toString());
        // The second tap, 4 px above the point, hits the info window and links the facility.
        tap(mapView, feature.x, feature.y - 4);
        syncUntil(uuid, partUuid, p -> "NK-88412".equals(str(p, "norkart_local_id")));
        JsonObject part = backendPart(uuid, partUuid);
        assertEquals("FU-1021", part.get("norkart_facility_name").getAsString());
        assertEquals(501, part.get("norkart_facility_id").getAsInt());
        assertEquals("Bergen", part.get("norkart_fdv_area").getAsString());
        // After linking, the stored tank latitude matches the coordinate the taps aimed at.
        assertEquals(60.3975, Double.parseDouble(part.get("tank_lat").getAsString()), 1e-6);
        // The dialog shows the linked local id once the backend has confirmed it.
        assertEquals("NK-88412", ((TextView) dialog.findViewById(R.id.norkart_local_id_textview)).getText().toString());
    }
}
