/*
 * Checks the model rules without Android: each test parses JSON literals with unquoted keys and
 * single quotes into model objects through one Gson instance, then calls the static or instance
 * rule directly. CHECKLISTS is shared by the visibility and completeness tests, so its field order
 * and ids are what their indexes and checklist_id values point at.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;

/**
 * The model rules the screens rest on, on data in the backend's wire form: the assignment search
 * (main screen), checklist field visibility (part pages), tank-report and pumping completeness (the
 * send button) and the chat merge and unread badge (sync).
 */
public class ModelRulesTest {

    private static final Gson GSON = new Gson();

    /**
     * Two checklists, ids 1 and 3, so CHECKLISTS.get(1) is id 3. A visible_if maps a variable name
     * to the values that show the field; photo_note has two such conditions.
     */
    private static final List<Checklist> CHECKLISTS = GSON.fromJson("["
            + "{id: 1, fields: [{key: 'fat_out', type: 'select', required: true, values: ['Ja', 'Nei']},"
            + "  {key: 'fat_amount', type: 'number', required: true, visible_if: {fat_out: ['Ja']}}]},"
            + "{id: 3, fields: [{key: 'lid_ok', type: 'select', required: true, values: ['OK', 'Ikke OK']},"
            + "  {key: 'deviations', type: 'multiselect', required: false},"
            + "  {key: 'deviation_note', type: 'text', required: true, visible_if: {lid_ok: ['Ikke OK']}},"
            + "  {key: 'photo_note', type: 'text', required: false, visible_if: {deviations: ['Lukt'], manhole_type: ['fatSeparator']}}]}]",
            new TypeToken<List<Checklist>>() {}.getType());

    @Test
    public void assignmentSearchMatchesEveryWordAndTheOwner() {
        // The third assignment has a null address2, so the search must skip null fields.
        List<LightweightAssignment> assignments = GSON.fromJson("["
                + "{uuid: 'a', display_id: '#KN1001', user_id: 2, address1: 'Strandgaten 12', address2: '5013 Bergen', operator: 'Kari Nordmann'},"
                + "{uuid: 'b', display_id: '#OA2001', user_id: 1, address1: 'Fjøsangerveien 50', address2: '5059 Bergen', operator: 'Ola Admin'},"
                + "{uuid: 'c', display_id: '#KN1003', user_id: 2, address1: 'Hausmarkveien 4', address2: null, operator: 'Kari Nordmann'}]",
                new TypeToken<List<LightweightAssignment>>() {}.getType());

        // The query is trimmed and matched without case: a and b have Bergen in address2, c has no
        // address2.
        assertEquals(Arrays.asList("a", "b"), uuids(LightweightAssignment.filter(assignments, "  BERGEN ", null)));
        // Words may come from different fields, in any order
        assertEquals(Arrays.asList("a"), uuids(LightweightAssignment.filter(assignments, "kari strand", null)));
        // Owner 2 drops b (user_id 1), and c has no Bergen, leaving a.
        assertEquals(Arrays.asList("a"), uuids(LightweightAssignment.filter(assignments, "bergen", 2)));
        // An empty query matches everything, so only the owner filter applies; results keep input
        // order.
        assertEquals(Arrays.asList("a", "c"), uuids(LightweightAssignment.filter(assignments, "", 2)));
        // Every word must hit the same assignment: strand is only in a and ola only in b, so none
        // match.
        assertEquals(Arrays.asList(), uuids(LightweightAssignment.filter(assignments, "strand ola", null)));
    }

    @Test
    public void checklistFieldsShowByTheirConditions() {
        // Fields of checklist 3: index 0 lid_ok, 2 deviation_note, 3 photo_note.
        ChecklistField[] fields = CHECKLISTS.get(1).fields;
        // deviations holds a multiselect value as comma-separated items.
        Pumping part = GSON.fromJson("{manhole_type: 'fatSeparator', checklist_id: 3, checklist_fields: {"
                + "lid_ok: {key: 'lid_ok', value: 'OK'}, deviations: {key: 'deviations', value: 'Lekkasje, Lukt'}}}", Pumping.class);

        // lid_ok has no visible_if, so it is always shown.
        assertTrue(fields[0].isVisible(part.getVariableResolver()));
        // deviation_note wants lid_ok 'Ikke OK' but the part holds 'OK'.
        assertFalse(fields[2].isVisible(part.getVariableResolver()));
        // One item of a multiselect value is enough, and a part's own field is a variable too
        assertTrue(fields[3].isVisible(part.getVariableResolver()));
        // With deviations still holding Lukt, changing manhole_type alone hides photo_note, so
        // every condition of a field must match.
        part.manhole_type = Pumping.ManholeType.oilSeparator;
        assertFalse(fields[3].isVisible(part.getVariableResolver()));
        // A fresh resolver sees the edited value, so it reads the part's current field map.
        part.checklist_fields.get("lid_ok").value = "Ikke OK";
        assertTrue(fields[2].isVisible(part.getVariableResolver()));
        // A variable with no value hides a conditional field
        assertFalse(fields[2].isVisible(name -> null));
    }

    @Test
    public void tankReportsAndPumpingsAreCompleteWhenTheirVisibleRequiredFieldsAreFilled() {
        // fat_out 'Nei' hides fat_amount, so its empty required value does not block completion.
        TankReportPart tank = GSON.fromJson("{checklist_id: 1, checklist_fields: {fat_out: {key: 'fat_out', value: 'Nei'},"
                + " fat_amount: {key: 'fat_amount', required: true, value: ''}}}", TankReportPart.class);
        assertTrue(tank.isCompleted(CHECKLISTS));
        tank.checklist_fields.get("fat_out").value = "Ja";
        // 'Ja' shows fat_amount, and its empty value now fails.
        assertFalse(tank.isCompleted(CHECKLISTS));
        tank.checklist_fields.get("fat_amount").value = "120";
        assertTrue(tank.isCompleted(CHECKLISTS));
        // Before the checklists arrive the required flags stored in the part decide
        tank.checklist_fields.get("fat_amount").value = " ";
        assertFalse(tank.isCompleted(null));

        // Without a checklist the older fixed report needs every choice
        TankReportPart fixed = GSON.fromJson("{entry_ok: 'Ja', exit_ok: 'Ja', separators_ok: 'Ja', sensor_cleaned: 'Ja',"
                + " filter_cleaned: 'Ja', water_level_at_arrival: 'Normal', fat_level_at_arrival: 'Normal', alarm_ok: 'Ja',"
                + " testing_access: 'Ja', sample_acquired: 'Nei', fat_out: 'Ja', cleaned: ''}", TankReportPart.class);
        assertFalse(fixed.isCompleted(CHECKLISTS));
        fixed.cleaned = "Ja";
        assertTrue(fixed.isCompleted(CHECKLISTS));

        Pumping pumping = GSON.fromJson("{checklist_id: 3, checklist_fields: {lid_ok: {key: 'lid_ok', value: 'Ikke OK'}}}", Pumping.class);
        // 'Ikke OK' shows the required deviation_note, which has no entry in the part.
        assertFalse(pumping.isCompleted(CHECKLISTS));
        pumping.checklist_fields.get("lid_ok").value = "OK";
        // 'OK' hides deviation_note; the other shown fields are not required.
        assertTrue(pumping.isCompleted(CHECKLISTS));
        // A pumping with no checklist and no fields counts as complete.
        assertTrue(new Pumping().isCompleted(CHECKLISTS));
    }

    @Test
    public void chatChannelsMergeByMessageAndCountUnread() {
        // Messages are stored newest first; m1 is unread by user 2 and m2 by user 1.
        Map<String, ChatChannel> local = channels("{ch1: {uuid: 'ch1', name: 'Drift', user_participants: [1, 2], messages: ["
                + "{uuid: 'm2', message: 'Sendt', unread_by_user_ids: [1]}, {uuid: 'm1', message: 'Hei', unread_by_user_ids: [2]}]}}");
        ChatChannel ch1 = local.get("ch1");
        // Counts messages whose unread_by_user_ids contain the user: only m1 for user 2.
        assertEquals(1, ChatChannel.countUnreadMessages(local, 2));

        // Incoming ch1 brings two unknown messages and a known m1 now read by everyone; ch2 is a
        // new channel. The merge reports true because something changed.
        assertTrue(ChatChannel.mergeChatChannels(local, channels("{ch1: {uuid: 'ch1', name: 'Driftssentral', user_participants: [1, 2, 3],"
                + " messages: [{uuid: 'm5', message: 'Sist', unread_by_user_ids: []}, {uuid: 'm3', message: 'Ny', unread_by_user_ids: [2]},"
                + " {uuid: 'm1', message: 'Hei', unread_by_user_ids: []}]},"
                + " ch2: {uuid: 'ch2', name: 'Verksted', messages: [{uuid: 'm4', unread_by_user_ids: [1, 2]}]}}")));
        // An existing channel is updated in place, not replaced by the incoming object.
        assertSame(ch1, local.get("ch1"));
        assertEquals("Driftssentral", ch1.name);
        assertEquals(Arrays.asList(1, 2, 3), ch1.user_participants);
        // Newest first: unknown messages go in front, in their incoming order
        assertEquals(Arrays.asList("Sist", "Ny", "Sendt", "Hei"), Arrays.asList(ch1.messages.get(0).message, ch1.messages.get(1).message,
                ch1.messages.get(2).message, ch1.messages.get(3).message));
        // User 2 gets m3 and ch2's m4; m1 no longer counts, so the known message took the incoming
        // unread list and ch2 was added.
        assertEquals(2, ChatChannel.countUnreadMessages(local, 2));
        // User 1 gets m2 and m4.
        assertEquals(2, ChatChannel.countUnreadMessages(local, 1));
        // An empty incoming map changes nothing, so false.
        assertFalse(ChatChannel.mergeChatChannels(local, new LinkedHashMap<>()));
    }

    private static Map<String, ChatChannel> channels(String json) {
        // LinkedHashMap keeps the JSON's key order.
        return GSON.fromJson(json, new TypeToken<LinkedHashMap<String, ChatChannel>>() {}.getType());
    }

    /**
     * Reduces results to uuids in order, so assertEquals checks both membership and order.
     */
    private static List<String> uuids(List<LightweightAssignment> assignments) {
        String[] uuids = new String[assignments.size()];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = assignments.get(i).uuid;
        }
        return Arrays.asList(uuids);
    }
}
