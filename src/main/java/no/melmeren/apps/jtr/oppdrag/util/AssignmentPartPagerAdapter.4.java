package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.jakewharton.rxbinding4.view.RxView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;

/**
 * Pager adapter that builds one page per assignment part. Every binder and view is keyed by the
 * part's uuid, so a part instantiated again replaces its earlier entries in these maps.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {

    private AssignmentActivity activity;

    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMeasureTimeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToEntryOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToExitOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToSeparatorsOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToSensorCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToFilterCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToWaterLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToFatLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToAlarmOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToTestingAccessFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToSampleAcquiredFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToFatOutFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder>  uuidToCleanedFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();

    /**
     * Per part uuid, binders keyed by "checklist_field_" + field key. addChecklistFields and
     * updateChecklistFields call get(part.uuid) without a null check, so the inner maps must exist
     * before either runs.
     */
    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();

    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();

    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private List<Checklist> allChecklists = new ArrayList<>();

    private abstract static class Binder<T> {
        abstract void updateValue(T value);
    }

    /**
     * Lays out checklist fields three per row and registers a binder and a view for each one under
     * "checklist_field_" + key. Requires inner maps for part.uuid in both keyed maps.
     */
    private void addChecklistFields(final View parentView, final WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());

        LinearLayout rowContainer = parentView.findViewById(R.id.checklist_fields_row_container);
        LinearLayout row = null;

        int itemsPerRow = 3;

        for (int i = 0; i < checklist.fields.length; ++i) {
            ChecklistField field = checklist.fields[i];

            // Seeds a missing entry so the get below never returns null. This changes the part
            // itself, even for field types that get no view.
            if (!part.checklist_fields.containsKey(field.key)) {
                part.checklist_fields.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
            }

            // This is the path handed to the binder. It is separate from checklistFieldKey, which
            // is the local map key that updateChecklistFields rebuilds with the same
            // "checklist_field_" prefix, so the two prefixes must stay in step.
            final String key = "checklist_fields." + field.key;
            String value = part.checklist_fields.get(field.key).value;
            // Normalised to "" so the value.length() check in the select case cannot throw.
            if (value == null) {
                value = "";
            }

            String[] values = field.values;

            String checklistFieldKey = "checklist_field_" + field.key;

            ViewGroup rowItem = null;
            // An unknown field type leaves rowItem null. It gets no view and no binder and takes
            // no slot in a row, but its entry stays in part.checklist_fields.
            switch (field.type) {
                case "text":
                case "number":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_text, rowContainer, false);
                    EditText editText = rowItem.findViewById(R.id.checklist_item_text);
                    if ("number".equals(field.type)) {
                        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        editText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
                    }

                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);

                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new EditTextBinder(part.uuid, key, value, parentView, editText, null));

                    break;

                case "select":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_spinner, rowContainer, false);
                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);
                    Spinner spinner = rowItem.findViewById(R.id.checklist_item_spinner);
                    // Offer an empty choice unless a required field already has a value
                    if (!field.required || value.length() == 0) {

                        // Only add a blank choice if the list has none. For example, {"A","B"}
                        // becomes {"","A","B"}, while {"","A"} stays as it is.
                        boolean hasEmptyVal = false;
                        for (String s : values) {
                            if (s.length() == 0) {
                                hasEmptyVal = true;
                                break;
                            }
                        }

                        if (!hasEmptyVal) {
                            // Copies into a new list, so field.values itself is never changed.
                            List<String> valuesList = new ArrayList<>(Arrays.asList(values));
                            valuesList.add(0, "");
                            String[] newValues = valuesList.toArray(new String[0]);
                            values = newValues;
                        }
                    }

                    // The same array is passed in both positions, so the shown text and the stored
                    // text are always equal.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new SpinnerBinder(part.uuid, key, value, values, values, parentView, spinner));

                    break;

                case "autocomplete":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_autocomplete, rowContainer, false);
                    EditText autoCompleteTextView = rowItem.findViewById(R.id.checklist_item_autocomplete);
                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);

                    // Gets the raw field.values, never the blank-padded list, which is built only
                    // in the select case.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new EditTextBinder(part.uuid, key, value, parentView, autoCompleteTextView, field.values));

                    break;

                case "multiselect":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_multispinner, rowContainer, false);
                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);
                    MultiSpinner spinner2 = rowItem.findViewById(R.id.checklist_item_spinner);

                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new MultiSpinnerBinder(part.uuid, key, value, values, parentView, spinner2));

                    break;
            }

            if (rowItem != null) {
                // Kept so that updateChecklistFields can toggle this view's visibility later.
                uuidToKeyedViewMapMap.get(part.uuid).put(checklistFieldKey, rowItem);
                rowItem.setTag(field);

                // Rows are created lazily and closed once they hold itemsPerRow items.
                if (row == null) {
                    row = new LinearLayout(parentView.getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    rowContainer.addView(row);
                }

                // A hidden item (GONE) still fills a slot, so a row can show fewer than three
                // visible items.
                rowItem.setVisibility(field.isVisible(part.getVariableResolver())
                        ? View.VISIBLE
                        : View.GONE
                );

                row.addView(rowItem);

                if (row.getChildCount() == itemsPerRow) {
                    row = null;
                }
            }
        }

        // Pad the last row with blank views so its items keep the same width
        if (row != null) {
            // With 7 fields the rows hold 3, 3 and 1. The last row gets 2 blank views of weight 1
            // and width 0.
            while (row.getChildCount() < itemsPerRow) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                View blankView = new View(parentView.getContext());
                row.addView(blankView, params);
            }
        }
    }

    /**
     * Marks required fields with an asterisk drawable. The 6 dp gap is converted to pixels and
     * truncated, e.g. density 1.5 gives 9 px.
     */
    private void setupLabelView(TextView view, String label, boolean required) {
        view.setText(label);
        if (required) {
            Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.icon_asterisk_small, null);
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setCompoundDrawablePadding((int) (6.0f * activity.getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Pushes stored values into existing binders, then re-evaluates visibility against the part's
     * variable resolver. Entries with no binder or view are skipped. With a null checklist the
     * values are still pushed, but visibility is left untouched.
     */
    private void updateChecklistFields(View view, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {

        for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.Field> entry : part.checklist_fields.entrySet()) {
            String fieldKey = entry.getKey();
            WasteDisposalsContainingAssignmentPart.Field field = entry.getValue();

            Binder binder = uuidToKeyedBinderMapMap.get(part.uuid).get("checklist_field_" + fieldKey);
            if (binder != null) {
                binder.updateValue(field.value);
            }

            View fieldView = uuidToKeyedViewMapMap.get(part.uuid).get("checklist_field_" + fieldKey);
            if (fieldView != null && checklist != null) {

                // Linear scan per entry. The first field with a matching key decides visibility.
                for (ChecklistField checklistField : checklist.fields) {
                    if (checklistField.key.equals(fieldKey)) {

                        fieldView.setVisibility(checklistField.isVisible(part.getVariableResolver())
                                ? View.VISIBLE
                                : View.GONE
                        );

                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear search by id. Returns null when no checklist matches.
     */
    private Checklist getChecklist(int id) {
        for (Checklist checklist : this.allChecklists) {
            if (checklist.id == id) {
                return checklist;
            }
        }

        return null;
    }

    /**
     * Binds all tank report fields, fills images and waste disposals, wires the buttons, and adds
     * dynamic checklist fields when a known checklist is attached.
     */
    private void instantiateTankReportItem(final View view, final TankReportPart tankPart) {

        uuidToRemarkFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "remark", tankPart.remark, view, R.id.remark_edittext, null));

        uuidToDeviationCheckBoxBinderMap.put(tankPart.uuid, new CheckBoxBinder(
                tankPart.uuid, "deviation", tankPart.deviation, view, R.id.deviation_checkbox));

        uuidToVolumeFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "volume", String.valueOf(tankPart.volume), view, R.id.volume_edittext, null));

        // Defaults to "m3" so the spinner always starts on one of its two options.
        String volumeUnit = tankPart.volume_unit;
        if (volumeUnit == null || volumeUnit.length() == 0) {
            volumeUnit = "m3";
        }
        uuidToVolumeUnitFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "volume_unit", volumeUnit, new String[]{"m3", "tonn"}, new String[]{"m3", "tonn"}, view, R.id.volume_unit_spinner));

        uuidToTankCodeFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "tank_code", tankPart.tank_code, view, R.id.tank_code_edittext, null));

        uuidToTemperatureFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "temperature", tankPart.temperature, view, R.id.temperature_edittext, null));

        uuidToMeasureTimeFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "measure_time", tankPart.measure_time, view, R.id.measure_time_edittext, null));

        // The leading "" is the unset choice. Displayed and stored values are the same strings.
        uuidToEntryOkFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "entry_ok", tankPart.entry_ok,
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                view, R.id.entry_ok_spinner));

        uuidToExitOkFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "exit_ok", tankPart.exit_ok,
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                view, R.id.exit_ok_spinner));

        uuidToSeparatorsOkFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "separators_ok", tankPart.separators_ok,
                new String[]{"", "OK", "Ikke OK", "NA", "Kontroll ikke mulig"},
                new String[]{"", "OK", "Ikke OK", "NA", "Kontroll ikke mulig"},
                view, R.id.separators_ok_spinner));

        uuidToSensorCleanedFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "sensor_cleaned", tankPart.sensor_cleaned,
                new String[]{"", "OK", "NA", "Kontroll ikke mulig"},
                new String[]{"", "OK", "NA", "Kontroll ikke mulig"},
                view, R.id.sensor_cleaned_spinner));

        uuidToFilterCleanedFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "filter_cleaned", tankPart.filter_cleaned,
                new String[]{"", "Ja", "Nei", "NA", "Kontroll ikke mulig"},
                new String[]{"", "Ja", "Nei", "NA", "Kontroll ikke mulig"},
                view, R.id.filter_cleaned_spinner));

        uuidToWaterLevelAtArrivalFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "water_level_at_arrival", tankPart.water_level_at_arrival,
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                new String[]{"", "OK", "Ikke OK", "Kontroll ikke mulig"},
                view, R.id.water_level_at_arrival_spinner));

        uuidToFatLevelAtArrivalFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "fat_level_at_arrival", tankPart.fat_level_at_arrival,
                new String[]{"", "NA", "> 15%", "< 15%", "> 25%", "< 25%", "Kontroll ikke mulig"},
                new String[]{"", "NA", "> 15%", "< 15%", "> 25%", "< 25%", "Kontroll ikke mulig"},
                view, R.id.fat_level_at_arrival_spinner));

        uuidToAlarmOkFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "alarm_ok", tankPart.alarm_ok,
                new String[]{"", "OK", "Ikke OK", "NA", "Kontroll ikke mulig"},
                new String[]{"", "OK", "Ikke OK", "NA", "Kontroll ikke mulig"},
                view, R.id.alarm_ok_spinner));

        uuidToTestingAccessFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "testing_access", tankPart.testing_access,
                new String[]{"", "Ja", "Nei"},
                new String[]{"", "Ja", "Nei"},
                view, R.id.testing_access_spinner));

        uuidToSampleAcquiredFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "sample_acquired", tankPart.sample_acquired,
                new String[]{"", "Ja", "Nei"},
                new String[]{"", "Ja", "Nei"},
                view, R.id.sample_acquired_spinner));

        uuidToFatOutFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "fat_out", tankPart.fat_out,
                new String[]{"", "Ja", "Nei", "Kontroll ikke mulig"},
                new String[]{"", "Ja", "Nei", "Kontroll ikke mulig"},
                view, R.id.fat_out_spinner));

        uuidToCleanedFieldBinderMap.put(tankPart.uuid, new SpinnerBinder(
                tankPart.uuid, "cleaned", tankPart.cleaned,
                new String[]{"", "Ja", "Nei"},
                new String[]{"", "Ja", "Nei"},
                view, R.id.cleaned_spinner));

        uuidToFatLayerFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "fat_layer", tankPart.fat_layer, view, R.id.fat_layer_edittext, null));

        TextView tankTypeTextView = view.findViewById(R.id.tank_type_textview);

        // Handled separately because a switch on a null String throws NullPointerException.
        if (tankPart.tank_type == null) {
            tankTypeTextView.setText("Type: Ikke valgt");
        } else {
            switch (tankPart.tank_type) {
                case "fat_separator":
                    tankTypeTextView.setText("Type: Fettutskiller");
                    break;
                case "oil_separator":
                    tankTypeTextView.setText("Type: Oljeutskiller");
                    break;
                case "other":
                    tankTypeTextView.setText("Type: Annen");
                    break;
                default:
                    // Show unknown type
                    tankTypeTextView.setText("Type: Ukjent");
                    break;
            }
        }

        View norkartAttachedTextView = view.findViewById(R.id.norkart_attached_textview);
        // The badge shows only for a non-null, non-empty local id.
        norkartAttachedTextView.setVisibility(tankPart.norkart_local_id != null && tankPart.norkart_local_id.length() > 0
                ? View.VISIBLE
                : View.GONE
        );

        View wasteDisposalAddButton = view.findViewById(R.id.waste_disposal_add_button);
        ViewGroup wasteDisposalContainer = view.findViewById(R.id.images_container);
        fillImagesContainer(tankPart.images, LayoutInflater.from(view.getContext()), wasteDisposalContainer);
        fillWasteDisposalListView(view, tankPart);

        View addImageButton = view.findViewById(R.id.add_image_button);
        // This subscription ends when the button detaches, while the others end when the page view
        // detaches. Editability is checked at click time, not at bind time.
        RxView.clicks(addImageButton)
                .takeUntil(RxView.detaches(addImageButton))
                .subscribe((unit) -> {
                            if (activity.assignmentEditable) {
                                activity.runImageCapture(tankPart.uuid, null);
                            } else {
                                activity.showAssignmentCompletedDialog();
                            }
                        }
                );

        ViewGroup newWasteDisposalContainerView = view.findViewById(R.id.new_waste_disposal_container);
        RxView.clicks(wasteDisposalAddButton)
                .takeUntil(RxView.detaches(view))
                .subscribe(unit -> showWasteDisposalEditorDialog(view, tankPart.uuid, null));

        RxView.clicks(view.findViewById(R.id.norkart_show_location_dialog_button))
                .takeUntil(RxView.detaches(view))
                .subscribe(unit -> showNorkartLocationDialog(tankPart.uuid, true));

        // checklist_id is boxed. It is null-checked here before being unboxed for getChecklist. An
        // unknown id leaves the old checklist layout in place.
        if (tankPart.checklist_id != null) {
            Checklist checklist = getChecklist(tankPart.checklist_id);
            if (checklist != null) {
                view.findViewById(R.id.old_checklist_container).setVisibility(View.GONE);

                // Oil separator checklists also hide the fat separator and amount sections.
                if ("oil_separator".equals(checklist.slug)) {
                    view.findViewById(R.id.fat_separator_items).setVisibility(View.GONE);
                    view.findViewById(R.id.amount_items).setVisibility(View.GONE);
                }

                addChecklistFields(view, tankPart, checklist);
            }
        }
    }

    /**
     * Same image and waste disposal wiring as a tank report part, but without field binders or a
     * checklist.
     */
    private void instantiateWasteDisposalItem(View view, WasteDisposalPart wasteDisposalPart) {
        View wasteDisposalAddButton = view.findViewById(R.id.waste_disposal_add_button);
        ViewGroup wasteDisposalContainer = view.findViewById(R.id.images_container);
        fillImagesContainer(wasteDisposalPart.images, LayoutInflater.from(view.getContext()), wasteDisposalContainer);
        fillWasteDisposalListView(view, wasteDisposalPart);

        View addImageButton = view.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton)
                .takeUntil(RxView.detaches(addImageButton))
                .subscribe((unit) -> {
                            if (activity.assignmentEditable) {
                                activity.runImageCapture(wasteDisposalPart.uuid, null);
                            } else {
                                activity.showAssignmentCompletedDialog();
                            }
                        }
                );

        RxView.clicks(wasteDisposalAddButton)
                .takeUntil(RxView.detaches(view))
                .subscribe(unit -> showWasteDisposalEditorDialog(view, wasteDisposalPart.uuid, null));
    }

    /**
     * A null filter returns every name. Names keep the order of allWasteTypes, and duplicates are
     * kept.
     */
    private List<String> getFilteredWasteTypeNames(DisposalLocation filterByLocation) {
        List<String> names = new ArrayList<>();
        for (WasteType wasteType : allWasteTypes) {
            if (filterByLocation != null && !wasteType.disposalLocationIds.contains(filterByLocation.id)) {
                continue;
            }

            names.add(wasteType.name);
        }
        return names;
    }

    /**
     * Mirror of getFilteredWasteTypeNames. A null filter returns every location name in list
     * order.
     */
    private List<String> getFilteredDisposalLocationNames(WasteType filterByType) {
        List<String> names = new ArrayList<>();
        for (DisposalLocation disposalLocation : allDisposalLocations) {
            if (filterByType != null && !disposalLocation.wasteTypeIds.contains(filterByType.id)) {
                continue;
            }

            names.add(disposalLocation.name);
        }
        return names;
    }

    /**
     * Null or empty names return null without scanning. Otherwise returns the first exact,
     * case-sensitive match, so with duplicate names the earlier entry always wins.
     */
    private WasteType getWasteTypeByName(String name) {
        if (name == null || name.length() <= 0) {
            return null;
        }

        for (WasteType w : allWasteTypes) {
            if (w.name.equals(name)) {
                return w;
            }
        }

        return null;
    }

    /**
     * Same lookup rules as getWasteTypeByName: null or empty gives null, and the first exact match
     * wins.
     */
    private DisposalLocation getDisposalLocationByName(String name) {
        if (name == null || name.length() <= 0) {
            return null;
        }

        for (DisposalLocation d : allDisposalLocations) {
            if (d.name.equals(name)) {
                return d;
            }
        }

        return null;
    }
}
