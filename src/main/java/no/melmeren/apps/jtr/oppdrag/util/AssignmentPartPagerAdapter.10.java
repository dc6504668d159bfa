package no.melmeren.apps.jtr.oppdrag.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    private JtrApplication application;
    private final Map<String, ObservationType> observationTypeMap;
    private AssignmentActivity activity;
    private String assignmentUuid;
    private Assignment assignment;
    private List<AssignmentPart> assignmentParts;

    /**
     * Only replaces the reference. Views already built are not refreshed here.
     */
    public void updateAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    class EditObservationFormState {
        public ObservationType type = null;
        String grade = "";
        public Float position = null;
        String remark = "";
        String clock = "";
        String secondary = "";
        String tertiary = "";
        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    /**
     * Pushes a model value into a widget. Each implementation records it as current first, so the
     * widget's own change event does not send it back.
     */
    private abstract static class Binder<T> {

        abstract void updateValue(T newValue);

    }

    private class EditTextBinder extends Binder<String> {
        String currentValue;
        ArrayAdapter<String> adapter;
        private EditText editText;

        EditTextBinder(String partUuid, String fieldName, String defaultValue, View rootView, int editTextId, Object adapterValueContainer) {
            this(partUuid, fieldName, defaultValue, rootView, (EditText) rootView.findViewById(editTextId), adapterValueContainer);
        }

        @SuppressLint("CheckResult")
        EditTextBinder(String partUuid, String fieldName, String defaultValue, View rootView, EditText editText, Object adapterValueContainer) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            this.editText = editText;
            this.currentValue = defaultValue == null ? "" : defaultValue;
            editText.setText(this.currentValue);

            // A non-null container requires editText to be an AutoCompleteTextView. A String is
            // the key of a live suggestion list. A String[] is a fixed list. Any other type gets
            // no adapter.
            if (adapterValueContainer != null) {
                if (adapterValueContainer instanceof String) {
                    adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
                    ((AutoCompleteTextView)editText).setAdapter(adapter);

                    getAutocompleteValueSubject((String) adapterValueContainer)
                            .takeUntil(RxView.detaches(editText))
                            .subscribe(list -> {
                        // Each emission replaces the whole suggestion list rather than appending
                        // to it.
                        adapter.clear();
                        adapter.addAll(list);
                    });

                    RxView.focusChanges(editText).takeUntil(RxView.detaches(editText)).subscribe(isFocused -> {
                        if (isFocused) {
                            ((AutoCompleteTextView)editText).showDropDown();
                        }
                    });
                } else if (adapterValueContainer instanceof String[]) {
                    adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple, (String[]) adapterValueContainer);
                    ((AutoCompleteTextView)editText).setAdapter(adapter);

                    RxView.focusChanges(editText).takeUntil(RxView.detaches(editText)).subscribe(isFocused -> {
                        if (isFocused) {
                            ((AutoCompleteTextView)editText).showDropDown();
                        }
                    });
                }
            }

            // Every subscription here ends when its view detaches, so a pager page that is
            // destroyed stops sending mutations.
            RxTextView.textChanges(editText).takeUntil(RxView.detaches(editText)).subscribe(text -> {
                String value = text.toString();
                // RxTextView emits the current text on subscribe, and setText in updateValue emits
                // again. Comparing with currentValue keeps both echoes from being sent back as
                // mutations.
                if (currentValue == null || !currentValue.equals(value)) {
                    Map<String, Object> partChange = new HashMap<>();
                    // Field names of the form "video.<videoUuid>.name" become {"videos":
                    // {videoUuid: {"name": value}}} under the part. Any other "video." name leaves
                    // partChange empty and currentValue unchanged. The length check keeps the bare
                    // "video." from matching.
                    if (fieldName.length() > 6 && "video.".equals(fieldName.substring(0, 6))) {
                        String[] parts = fieldName.split("\\.");
                        if (parts.length == 3 && "name".equals(parts[2])) {
                            String videoUuid = parts[1];
                            Map<String, Object> videoChange = new HashMap<>();
                            currentValue = value;

                            videoChange.put("name", value);
                            Map<String, Object> videosChange = new HashMap<>();
                            videosChange.put(videoUuid, videoChange);
                            partChange.put("videos", videosChange);
                        }
                    } else if (fieldName.startsWith("checklist_fields.")) {
                        Map<String, Object> checklistFieldMap = new HashMap<>();
                        currentValue = value;

                        checklistFieldMap.put("value", value);
                        Map<String, Object> checklistMap = new HashMap<>();
                        // 17 is the length of "checklist_fields.", so "checklist_fields.depth" is
                        // sent as {"checklist_fields": {"depth": {"value": value}}}.
                        checklistMap.put(fieldName.substring(17), checklistFieldMap);
                        partChange.put("checklist_fields", checklistMap);
                    } else {
                        currentValue = value;
                        partChange.put(fieldName, value);
                    }

                    Map<String, Object> change = new HashMap<>();
                    change.put(partUuid, partChange);
                    modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", change));
                }
            });
        }

        void updateValue(String newValue) {
            // Remote values are not applied while the field has focus, so they never overwrite
            // text the user is typing. currentValue is set before setText so the resulting text
            // change matches and sends nothing.
            if (!currentValue.equals(newValue) && !editText.isFocused()) {
                currentValue = newValue;
                editText.setText(newValue);
            }
        }

    }

    private class CheckBoxBinder extends Binder<Boolean> {
        boolean currentValue;
        private final CheckBox checkBox;

        CheckBoxBinder(String partUuid, String fieldName, boolean defaultValue, View rootView, int checkBoxId) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            currentValue = defaultValue;
            checkBox = rootView.findViewById(checkBoxId);
            checkBox.setChecked(currentValue);

            RxCompoundButton.checkedChanges(checkBox).takeUntil(RxView.detaches(checkBox)).subscribe(value -> {
                // checkedChanges emits the initial state on subscribe. Sending only on a
                // difference keeps that emission, and the one caused by updateValue, from
                // producing a mutation.
                if (currentValue != value) {
                    Map<String, Object> partChange = new HashMap<>();
                    currentValue = value;
                    partChange.put(fieldName, currentValue);
                    Map<String, Object> change = new HashMap<>();
                    change.put(partUuid, partChange);
                    modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", change));
                }
            });
        }

        void updateValue(Boolean newValue) {
            if (newValue != currentValue) {
                // currentValue is updated before setChecked so the listener sees no change and
                // sends nothing.
                currentValue = newValue;
                checkBox.setChecked(currentValue);
            }
        }

    }

    private class ManholeRadioButtonsBinder extends Binder<Pumping.ManholeType> {
        Map<RadioButton, Pumping.ManholeType> radioButtonsToManholeTypeMap;
        Pumping.ManholeType currentValue;

        @SuppressLint("CheckResult")
        ManholeRadioButtonsBinder(String partUuid, String fieldName, Pumping.ManholeType defaultValue, View rootView) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            radioButtonsToManholeTypeMap = new HashMap<>();
            radioButtonsToManholeTypeMap.put((RadioButton) rootView.findViewById(R.id.manhole_fatseparator), Pumping.ManholeType.fatSeparator);
            radioButtonsToManholeTypeMap.put((RadioButton) rootView.findViewById(R.id.manhole_oilseparator), Pumping.ManholeType.oilSeparator);
            radioButtonsToManholeTypeMap.put((RadioButton) rootView.findViewById(R.id.manhole_sludgeseparator), Pumping.ManholeType.sludgeSeparator);
            radioButtonsToManholeTypeMap.put((RadioButton) rootView.findViewById(R.id.manhole_minitreatmentfacility), Pumping.ManholeType.miniTreatmentFacility);
            radioButtonsToManholeTypeMap.put((RadioButton) rootView.findViewById(R.id.manhole_other), Pumping.ManholeType.other);

            currentValue = defaultValue;

            for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
                if (entry.getValue() == currentValue) {
                    entry.getKey().setChecked(true);
                }
                RxCompoundButton.checkedChanges(entry.getKey()).takeUntil(RxView.detaches(entry.getKey())).subscribe(isChecked -> {
                    // Checking one button emits false for the previously checked one. Only the
                    // button becoming checked, with a type different from currentValue, triggers a
                    // send.
                    if (isChecked && entry.getValue() != currentValue) {
                        Map<String, Object> infoChange = new HashMap<>();
                        infoChange.put("manhole_type", entry.getValue());
                        Map<String, Object> change = new HashMap<>();
                        change.put(fieldName, infoChange);
                        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(partUuid, "parts", change));
                    }
                });
            }

        }

        void updateValue(Pumping.ManholeType newValue) {
            if (currentValue == null || !currentValue.equals(newValue)) {
                currentValue = newValue;

                // The map has no iteration order. Every button is set independently, so exactly
                // the button for currentValue ends up checked, or none when it is null.
                for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
                    entry.getKey().setChecked(entry.getValue() == currentValue);
                }
            }
        }

    }

    private class MultiSpinnerBinder extends Binder<Object> {
        String currentValue;
        MultiSpinner spinner;
        ArrayAdapter<String> adapter;
        String[] texts;

        MultiSpinnerBinder(String partUuid, String fieldName, String defaultValue, String[] texts, View rootView, int spinnerId) {
            this(partUuid, fieldName, defaultValue, texts, rootView, (MultiSpinner) rootView.findViewById(spinnerId));
        }

        @SuppressLint("CheckResult")
        MultiSpinnerBinder(String partUuid, String fieldName, String defaultValue, String[] texts, View rootView, MultiSpinner spinner) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            currentValue = defaultValue;
            this.texts = texts;
            this.spinner = spinner;
            spinner.setItems(Arrays.asList(texts), defaultValue, selectedValue -> {
                if (!selectedValue.equals(currentValue)) {
                    Map<String, Object> partChange = new HashMap<>();

                    if (fieldName.startsWith("checklist_fields.")) {
                        Map<String, Object> checklistFieldMap = new HashMap<>();

                        checklistFieldMap.put("value", selectedValue);
                        Map<String, Object> checklistMap = new HashMap<>();
                        checklistMap.put(fieldName.substring(17), checklistFieldMap);
                        partChange.put("checklist_fields", checklistMap);
                    } else {
                        partChange.put(fieldName, selectedValue);
                    }

                    Map<String, Object> change = new HashMap<>();
                    change.put(partUuid, partChange);
                    modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", change));
                    // currentValue is updated only after the mutation is sent, so a repeated
                    // selection of the same value sends nothing.
                    currentValue = selectedValue;
                }
            });
        }

        @Override
        void updateValue(Object newValue) {
            // null is shown as the empty string.
            spinner.updateValue(newValue != null ? newValue.toString() : "");
        }
    }

    private class SpinnerBinder extends Binder<Object> {
        Object currentValue;
        int currentPosition;
        ArrayAdapter<String> adapter;
        Spinner spinner;
        Object[] values;

        @SuppressLint("CheckResult")
        SpinnerBinder(String partUuid, String fieldName, Object defaultValue, String[] titles, Object[] values, View rootView, int spinnerId) {
            this(partUuid, fieldName, defaultValue, titles, values, rootView, (Spinner) rootView.findViewById(spinnerId));
        }


        @SuppressLint("CheckResult")
        SpinnerBinder(String partUuid, String fieldName, Object defaultValue, String[] titles, Object[] values, View rootView, Spinner spinner) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            this.currentValue = defaultValue;
            this.values = values;
            this.currentPosition = getValuePosition(defaultValue);
            this.spinner = spinner;

            adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
            adapter.addAll(titles);
            spinner.setAdapter(adapter);
            spinner.setSelection(currentPosition);

            RxAdapterView.itemSelections(spinner).takeUntil(RxView.detaches(spinner)).subscribe(position -> {
                // itemSelections emits the initial selection on subscribe. Comparing positions
                // keeps that emission, and the one caused by updateValue, from being sent.
                if (position != currentPosition) {
                    // values is indexed by the adapter position of titles, so the two arrays must
                    // be parallel and values at least as long as titles.
                    currentValue = values[position];
                    currentPosition = position;
                    Map<String, Object> partChange = new HashMap<>();

                    if (fieldName.startsWith("checklist_fields.")) {
                        Map<String, Object> checklistFieldMap = new HashMap<>();

                        checklistFieldMap.put("value", currentValue);
                        Map<String, Object> checklistMap = new HashMap<>();
                        checklistMap.put(fieldName.substring(17), checklistFieldMap);
                        partChange.put("checklist_fields", checklistMap);
                    } else {
                        partChange.put(fieldName, currentValue);
                    }

                    Map<String, Object> change = new HashMap<>();
                    change.put(partUuid, partChange);
                    modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", change));
                }
            });
        }

        int getValuePosition(Object selectedValue) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == selectedValue || (values[i] != null && values[i].equals(selectedValue))) {
                    return i;
                }
            }
            // A value not found in values (including null when no entry is null) falls back to
            // position 0, so the first title is shown.
            return 0;
        }

        void updateValue(Object newValue) {
            // Checks identity first so two nulls count as equal. currentPosition is updated before
            // setSelection so the selection callback sees no change.
            if (currentValue != newValue && (currentValue == null || !currentValue.equals(newValue))) {
                currentValue = newValue;
                currentPosition = getValuePosition(newValue);
                spinner.setSelection(currentPosition);
            }
        }

    }

    private void instantiateFlushingItem(View rootView, Flushing part) {

    }

    void saveObservation(String observationUuid, EditObservationFormState state, Inspection part, ModelSyncManager modelSyncManager, View rootView, Observation observation, DialogInterface dialog, int which) {
        Map<String, Object> valueChanges = new HashMap<>();
        valueChanges.put("uuid", observationUuid);
        valueChanges.put("remark", state.remark);
        valueChanges.put("secondary", state.secondary);
        valueChanges.put("position", state.position);
        Map<String, Object> observationsChange = new HashMap<>();
        observationsChange.put(observationUuid, valueChanges);
        Map<String, Object> partChanges = new HashMap<>();
        partChanges.put("observations", observationsChange);
        // The observation remark is also written to the part title in the same mutation.
        partChanges.put("title", state.remark);
        Map<String, Object> changes = new HashMap<>();
        changes.put(part.uuid, partChanges);
        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", changes));
        dialog.dismiss();

        Toast.makeText(rootView.getContext(), "Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
    }

    private ObservationType getObservationTypeCodeForLabel(String label) {
        for (Map.Entry<String, ObservationType> entry : observationTypeMap.entrySet()) {
            // Matches the display form "label (code)", e.g. label "Crack" with code "RS" is found
            // by "Crack (RS)". Returns null if no type matches.
            if (label.equals(entry.getValue().label + " (" + entry.getValue().code + ")")) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String translateUsingStringArrays(String value, String[] labels, String[] replacements) {
        if (labels != null && replacements != null) {
            for (int i = 0; i < labels.length; i++) {
                // Returns the replacement at the index of the first matching label. For labels
                // {"A","B"}, replacements {"x"} and value "B", the missing index gives "".
                if (replacements.length > i && (labels[i] == value || (labels[i] != null && labels[i].equals(value)))) {
                    return replacements[i];
                }
            }
        }
        return "";
    }

    private void setupGradeSpinner(Context context, AutoCompleteTextView spinner, ObservationType type, String currentGrade) {
        String str[] = {"Ingen", "1", "2", "3", "4"};
        if (type != null && type.hasGradeLabels()) {
            str = type.secondaryLabels;
        }

        Resources res = context.getResources();
        int[] colors = new int[str.length];

        for (int i = 0; i < str.length; i++) {
            // The colour comes from the first character of the label, so "1" and "1 - minor" share
            // a colour. An empty label, "Ingen" and any other start get opaque white (ARGB
            // 0xFFFFFFFF).
            switch (str[i].length() > 0 ? str[i].charAt(0) : '\0') {
                case '1':
                    colors[i] = res.getColor(R.color.observation_grading_1);
                    break;
                case '2':
                    colors[i] = res.getColor(R.color.observation_grading_2);
                    break;
                case '3':
                    colors[i] = res.getColor(R.color.observation_grading_3);
                    break;
                case '4':
                    colors[i] = res.getColor(R.color.observation_grading_4);
                    break;
                default:
                    colors[i] = 0xFFFFFFFF;
                    break;
            }
        }

        GradeArrayAdapter adapter = new GradeArrayAdapter(context, colors, str);

        // With no key listener the field cannot be typed into, and a touch opens the list instead.
        spinner.setKeyListener(null);
        spinner.setAdapter(adapter);

        RxView.touches(spinner).subscribe(event -> spinner.showDropDown());
    }

    private class GradeArrayAdapter extends ArrayAdapter<String> {

        private int[] colors;
        private String[] labels;

        GradeArrayAdapter(Context context, int[] colors, String[] labels) {
            // The resource id 0 is never inflated because getView chooses the layout itself.
            super(context, 0);
            this.colors = colors;
            this.labels = labels;
        }

        /**
         * Each position is its own view type, so a recycled view is only reused for the same row.
         * This keeps row 0 on the simple layout and the rest on the grade layout.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public String getItem(int position) {
            return labels[position];
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (position == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_simple, parent, false);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinneritem_grade, parent, false);
                }
            }
            ((TextView) convertView).setText(labels[position]);
            convertView.setBackgroundColor(colors[position]);
            return convertView;
        }

    }

    private void setupSpinner(Context context, AutoCompleteTextView spinner, String[] items, boolean createAdhoc) {
        setupSpinner(context, spinner, Arrays.asList(items), createAdhoc);
    }

    private void setupSpinner(Context context, AutoCompleteTextView spinner, List<String> items, boolean createAdhoc) {
        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinneritem_simple, items);
        // With a single item the value is fixed: its text is set, the field is disabled and no
        // adapter is attached.
        if (items.size() == 1) {
            spinner.setText(items.get(0));
            spinner.setEnabled(false);
        } else {
            spinner.setAdapter(adapter);
            // Ad hoc mode lets the user type a new value: suggestions appear after one character
            // and the list opens on focus. Otherwise typing is blocked and a touch opens the list.
            if (createAdhoc) {
                spinner.setThreshold(1);
                spinner.setOnTouchListener(null);
                spinner.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                RxView.focusChanges(spinner).takeUntil(RxView.detaches(spinner)).subscribe(isFocused -> {
                    if (isFocused) {
                        spinner.showDropDown();
                    }
                });
            } else {
                spinner.setOnFocusChangeListener(null);
                spinner.setKeyListener(null);
                RxView.touches(spinner).takeUntil(RxView.detaches(spinner)).subscribe(event -> spinner.showDropDown());
            }
        }
    }

    public void updateEditable() {
        for (AssignmentPart part : assignmentParts) {
            String partUuid = part.uuid;

            // Only parts whose view has been created are touched, and their revision is recorded.
            // Part types other than pumping and inspection keep their enabled state.
            if (uuidToViewMap.containsKey(partUuid)) {
                uuidToLastKnownPartRevisionMap.put(partUuid, part.revision);

                View rootView = uuidToViewMap.get(partUuid);

                switch (part.type) {
                    case pumping:
                        rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
                        break;
                    case inspection:
                        rootView.findViewById(R.id.remark_edittext).setEnabled(activity.assignmentEditable);
                        rootView.findViewById(R.id.conclusion_edittext).setEnabled(activity.assignmentEditable);
                        break;
                }
            }
        }

    }

    /**
     * Keyed by part uuid. It holds views only for parts that have been built.
     */
    private Map<String, View> uuidToViewMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    /**
     * Stores which part and observation dialog should be opened again.
     */
    public void prepareToReopenObservationDialog(String assignmentPartUuid, String observationUuid) {
        this.reopenAssignmentPartUuid = assignmentPartUuid;
        this.reopenObservationUuid = observationUuid;
    }

    GoogleMap map = null;

    public static class VideoViewInfo {
        public String uuid;
        public View view;
        public EditText editText;
        public String lastKnownName;
        public View videoEditObservationButton;
        public File videoFile;

        public VideoViewInfo(String uuid, View view, EditText editText, String lastKnownName, View videoEditObservationButton, File videoFile) {
            this.uuid = uuid;
            this.view = view;
            this.editText = editText;
            this.lastKnownName = lastKnownName;
            this.videoEditObservationButton = videoEditObservationButton;
            this.videoFile = videoFile;
        }
    }

}
