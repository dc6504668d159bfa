package no.melmeren.apps.jtr.oppdrag.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import org.videolan.libvlc.util.VLCVideoLayout;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    /**
     * Holds the edit observation form values between redraws. The strings start empty rather than
     * null, and isFirstRun starts true. The constructor is private, so only the enclosing adapter
     * creates instances.
     */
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

    private JtrApplication application;
    private float density;
    private AssignmentActivity activity;
    private String assignmentUuid;

    private List<AssignmentPart> assignmentParts;
    private Assignment assignment;

    private final Map<String, ObservationType> observationTypeMap;
    private final List<String> selectableObservationTypeLabels = new ArrayList<>();
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private List<Checklist> allChecklists = new ArrayList<>();
    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();
    private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();

    private LightweightAssignment.Type assignmentType;

    public AssignmentPartPagerAdapter(AssignmentActivity activity, String assignmentUuid, LightweightAssignment.Type assignmentType) {
        // Density is read once here. Later pixel conversions use this value, not one read from the
        // current configuration.
        this.density = activity.getResources().getDisplayMetrics().density;
        this.activity = activity;
        this.application = (JtrApplication) activity.getApplication();
        this.assignmentUuid = assignmentUuid;
        this.assignmentType = assignmentType;
        this.assignmentParts = new ArrayList<>();

        // The type map depends on the assignment type passed in. It is fetched only once, so later
        // changes in the sync manager do not reach this adapter.
        this.observationTypeMap = this.application.getModelSyncManager().getObservationTypeMap(assignmentType);

        for (ObservationType type : this.observationTypeMap.values()) {
            // SI and SS are never offered for manual selection, and deprecated types are hidden
            // too. They stay in observationTypeMap, so existing observations that use them can
            // still be resolved.
            if (!"SI".equals(type.code) && !"SS".equals(type.code) && !type.deprecated) {
                // The code is kept in the label, e.g. a type labelled "Crack" with code "SP" gives
                // "Crack (SP)", so two types with the same label still differ.
                selectableObservationTypeLabels.add(type.label + " (" + type.code + ")");
            }
        }
        // Sorting uses plain String order on the whole label, which is case-sensitive, so
        // upper-case labels come before lower-case ones.
        Collections.sort(selectableObservationTypeLabels, String::compareTo);

        // Maps older observation type names to current codes. "SM" is both a value (for
        // "sediments") and a key (to "UB"), so one lookup of "sediments" gives "SM" and a second
        // lookup gives "UB".
        oldObservationTypeConversions.put("start", "SI");
        oldObservationTypeConversions.put("corrosion", "KO");
        oldObservationTypeConversions.put("defect", "DO");
        oldObservationTypeConversions.put("sediments", "SM");
        oldObservationTypeConversions.put("completed", "IF");
        oldObservationTypeConversions.put("aborted", "IA");
        oldObservationTypeConversions.put("DG", "TL");
        oldObservationTypeConversions.put("TE", "DE");
        oldObservationTypeConversions.put("SM", "UB");

        // All four subscriptions are bound to the activity lifecycle. They capture this adapter,
        // and the binding ends them together with the activity.
        this.application.getModelSyncManager().getAutocompleteValuesObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(this::updateAutocompleteValuesMap);

        this.application.getModelSyncManager().getWasteDisposalListsObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(lists -> {
                    // A null list in an emission keeps the previous one instead of clearing it.
                    // Equal lists are skipped so the held reference changes only when the content
                    // differs.
                    if (lists.disposal_locations != null && !lists.disposal_locations.equals(this.allDisposalLocations)) {
                        this.allDisposalLocations = lists.disposal_locations;
                    }
                    if (lists.waste_types != null && !lists.waste_types.equals(this.allWasteTypes)) {
                        this.allWasteTypes = lists.waste_types;
                    }
                });

        this.application.getModelSyncManager().getChecklistListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(allChecklists -> this.allChecklists = allChecklists);

        this.application.getModelSyncManager().getGuaranteeCertificateListObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(guaranteeCertificates -> this.guaranteeCertificates = guaranteeCertificates);
    }

    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    private Map<String, View> uuidToViewMap = new HashMap<>();

    private static final String BINDER_CHECKLIST_FIELD_PREFIX = "checklist_field_";

    private Map<String, EditTextBinder> uuidToFromFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToToFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToWeatherFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDimensionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMaterialFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDirectionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTypeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPreparationFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToCameraFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToConclusionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMeasureTimeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToEntryOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToExitOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSeparatorsOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSensorCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFilterCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToWaterLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToAlarmOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToTestingAccessFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSampleAcquiredFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatOutFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToCleanedFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();

    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();
    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();

    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;
    private boolean editObservationImagesAdded;
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();
    private Map<String, BehaviorSubject<List<String>>> autocompleteValuesSubjectMap = new HashMap<>();

    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();

    /**
     * Base for the field binders, which push a new model value into their view.
     */
    private abstract static class Binder<T> {
        abstract void updateValue(T value);
    }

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

    private Map<String, Boolean> assignmentPartUuidToVideoEditTextFocusedMap = new HashMap<>();

    MapView mapView = null;
    GoogleMap map = null;
    Marker mapMarker = null;

    NorkartWMSFeatureInfo.Feature selectedFeature = null;
    LatLng updatedLocation = null;
    boolean isNewLocationPlaced;
    boolean isUpdatingLocation;

    Bundle savedInstanceState = null;
    boolean created = false;

    boolean started = false;
    boolean resumed = false;

    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;
    VLCVideoLayout videoObservationEditorVideoView = null;
    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    /**
     * Returns null for any position outside the list, including every position while the list is
     * empty.
     */
    public String getItemUuid(int position) {
        if (position >= 0 && position < assignmentParts.size()) {
            return assignmentParts.get(position).uuid;
        }
        return null;
    }

    private long eventTime = 0;

    /**
     * Every subject already handed out gets the new values. A key that is missing from the new map
     * gets an empty list, so fields do not keep suggestions that are no longer present.
     */
    private void updateAutocompleteValuesMap(Map<String, List<String>> autocompleteValuesMap)  {
        this.autocompleteValuesMap = autocompleteValuesMap;
        for (Map.Entry<String, BehaviorSubject<List<String>>> entry : this.autocompleteValuesSubjectMap.entrySet()) {
            if (autocompleteValuesMap.containsKey(entry.getKey())) {
                entry.getValue().onNext(autocompleteValuesMap.get(entry.getKey()));
            }
            else {
                entry.getValue().onNext(new ArrayList<>());
            }
        }
    }

    /**
     * Subjects are created lazily and cached per key, so all fields with the same key share one
     * stream. The default value is the current list, or an empty one, so a new subscriber gets a
     * value at once.
     */
    private Observable<List<String>> getAutocompleteValueSubject(String key) {
        BehaviorSubject<List<String>> subject = this.autocompleteValuesSubjectMap.get(key);
        if (subject == null) {
            if (this.autocompleteValuesMap.containsKey(key)) {
                subject = BehaviorSubject.createDefault(this.autocompleteValuesMap.get(key));
            }
            else {
                subject = BehaviorSubject.createDefault(new ArrayList<>());
            }
            this.autocompleteValuesSubjectMap.put(key, subject);
        }
        // hide() returns a plain Observable, so callers cannot cast it back to a Subject and push
        // values into it.
        return subject.hide();
    }

    /**
     * The list is stored as passed, not copied. notifyDataSetChanged() must follow every change,
     * because PagerAdapter throws if its count changes without notice.
     */
    public void updateAssignmentParts(List<AssignmentPart> assignmentParts) {
        this.assignmentParts = assignmentParts;
        notifyDataSetChanged();
    }
}
