/*
 * Builds one ViewPager page per assignment part and hosts the dialogs that edit those parts.
 * instantiateItem inflates a layout by part type and creates binders, each of which sends user
 * edits to ModelSyncManager as an UpdateAssignmentValuesMutation under the assignment's "parts"
 * key. When new parts arrive, updateAssignmentPartsInner compares stored revision numbers and, for
 * changed parts, hands the new values back to those same binders, which mostly ignore values they
 * already show. The observation dialogs share one set of edit fields and drive validation and
 * generated remark text through an EditObservationFormState published on a BehaviorSubject. The
 * video editor plays footage with LibVLC and saves captured frames as observation images, and the
 * tank location dialog runs a MapView whose lifecycle is replayed from flags that the onCreate to
 * onDestroy forwarders record.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.GenerateGuaranteeCertificateMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.view.ClockButton;
import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Pager adapter showing one page per assignment part, keyed by the part's uuid.
 *
 * Pager adapter for the parts of an assignment, such as inspections and pumpings.
 *
 * Pager adapter that builds one page per assignment part. Every binder and view is keyed by the
 * part's uuid, so a part instantiated again replaces its earlier entries in these maps.
 *
 * Pager adapter for an assignment's parts. It also hosts the tank-location map dialog and forwards
 * the recorded lifecycle state to its map view.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {

    /**
     * Holds the edit observation form values between redraws. The strings start empty rather than
     * null, and isFirstRun starts true. The constructor is private, so only the enclosing adapter
     * creates instances.
     *
     * Mutable form values shared between prepareEditObservationForm and the subject. Empty strings
     * mean "not chosen", and null type or position means "not set".
     *
     * Mutable state shared by all listeners of one edit form. Strings start empty, and isFirstRun
     * marks the load phase before the first display update.
     */
    class EditObservationFormState {
        /**
         * Resolved observation type, looked up by code or by the "label (code)" text of the type
         * field. Every save-enable check in the dialogs requires it to be non-null, and
         * createObservationFromState reads its code.
         */
        public ObservationType type = null;
        /**
         * Either "" for no grade or a grade digit. The display subscriber in
         * prepareEditObservationForm switches on it to pick the grade icon, so it must stay
         * non-null.
         */
        String grade = "";
        /**
         * Parsed from the position text, and set to null whenever that text does not match the
         * number pattern. A null position keeps the save button disabled.
         */
        public Float position = null;
        /**
         * Remark text. generateRemark rewrites it on field changes once isFirstRun is false.
         * Typing in the remark field stores the text as typed.
         */
        String remark = "";
        /**
         * Clock value as produced by ClockEditor.getClock. It is required by validation only when
         * the selected type has its clock flag set.
         */
        String clock = "";
        /**
         * Stored code rather than the label shown to the user. translateUsingStringArrays turns
         * the chosen label into this value. For types with grade labels, the grade field fills it
         * instead of the secondary field.
         */
        String secondary = "";
        /**
         * Stored tertiary code, translated from the chosen tertiary label in the same way as
         * secondary.
         */
        String tertiary = "";
        /**
         * Stays true until the display subscriber has handled its first state. Until then the
         * field listeners leave the remark alone, so the remark of an existing observation
         * survives the form being filled with its saved values.
         */
        boolean isFirstRun = true;

        /**
         * The private constructor is still reachable from AssignmentPartPagerAdapter, because Java
         * lets an enclosing class use the private members of its nested classes.
         */
        private EditObservationFormState() {}
    }

    /**
     * Gives access to ModelSyncManager, to the file locations for images and videos, to module
     * checks and to configuration values.
     */
    private JtrApplication application;
    private float density;
    /**
     * Local activity reference.
     */
    private AssignmentActivity activity;
    /**
     * Every mutation this adapter sends names this assignment.
     */
    private String assignmentUuid;

    /**
     * Backs getCount, getPageTitle and getItemPosition. updateAssignmentParts replaces the whole
     * list, and it starts as an empty list.
     */
    private List<AssignmentPart> assignmentParts;
    /**
     * Set only through updateAssignment. The location dialogs read its address fields, so it has
     * to be set before those dialogs open.
     */
    private Assignment assignment;

    /**
     * Keyed by observation type code. It is fetched once for the assignment type, at construction.
     */
    private final Map<String, ObservationType> observationTypeMap;
    /**
     * Entries take the form "label (code)", the same text that getObservationTypeForLabel matches
     * against, so the two formats must stay identical.
     */
    private final List<String> selectableObservationTypeLabels = new ArrayList<>();
    /**
     * Maps legacy observation type codes to current ones. It is consulted before
     * observationTypeMap.
     *
     * Maps outdated observation type codes to current ones.
     */
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    /**
     * Filled by the waste disposal lists subscription in the constructor. The waste disposal
     * editor filters these lists against each other.
     */
    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    /**
     * Replaced on each checklist list emission. getChecklist returns null until the list contains
     * the requested id.
     */
    private List<Checklist> allChecklists = new ArrayList<>();
    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();
    /**
     * Latest autocomplete lists by key. getAutocompleteValueSubject seeds a new subject from this
     * map.
     */
    private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();

    /**
     * Guarantee certificates are filtered by this type's enum name.
     */
    private LightweightAssignment.Type assignmentType;

    public AssignmentPartPagerAdapter(AssignmentActivity activity, String assignmentUuid, LightweightAssignment.Type assignmentType) {
        // Captured once at construction. setupLabelView reads the density again from the resources
        // instead.
        this.density = activity.getResources().getDisplayMetrics().density;
        this.activity = activity;
        this.application = (JtrApplication) activity.getApplication();
        this.assignmentUuid = assignmentUuid;
        this.assignmentType = assignmentType;
        this.assignmentParts = new ArrayList<>();

        // The type map is fetched once here, so the selectable label list built below reflects it
        // as it was at construction.
        this.observationTypeMap = this.application.getModelSyncManager().getObservationTypeMap(assignmentType);

        for (ObservationType type : this.observationTypeMap.values()) {
            // Start codes SI and SS are left out because start observations are edited through
            // showEditStartInspectionDialog. Deprecated types are left out so that they cannot be
            // picked for new observations, while fillObservationsContainer can still show older
            // observations of those types.
            if (!"SI".equals(type.code) && !"SS".equals(type.code) && !type.deprecated) {
                selectableObservationTypeLabels.add(type.label + " (" + type.code + ")");
            }
        }
        // Sorts by String.compareTo, which is case-sensitive and compares UTF-16 code units, so
        // uppercase labels come before lowercase ones.
        Collections.sort(selectableObservationTypeLabels, String::compareTo);

        // Each lookup in this table happens once, with no chaining. "sediments" therefore becomes
        // "SM", and does not go on to "UB", even though "SM" has its own entry below.
        oldObservationTypeConversions.put("start", "SI");
        oldObservationTypeConversions.put("corrosion", "KO");
        oldObservationTypeConversions.put("defect", "DO");
        oldObservationTypeConversions.put("sediments", "SM");
        oldObservationTypeConversions.put("completed", "IF");
        oldObservationTypeConversions.put("aborted", "IA");
        oldObservationTypeConversions.put("DG", "TL");
        oldObservationTypeConversions.put("TE", "DE");
        oldObservationTypeConversions.put("SM", "UB");

        // All four subscriptions are bound to the activity lifecycle and replace the adapter's
        // reference data whenever ModelSyncManager emits.
        this.application.getModelSyncManager().getAutocompleteValuesObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(this::updateAutocompleteValuesMap);

        this.application.getModelSyncManager().getWasteDisposalListsObservable()
                .compose(activity.bindToLifecycle())
                .subscribe(lists -> {
                    // A null list in an emission keeps the previous one. The equals check skips
                    // replacing a list that compares equal.
                    if (lists.disposal_locations != null && !lists.disposal_locations.equals(this.allDisposalLocations)) {
                        this.allDisposalLocations = lists.disposal_locations;
                    }
                    if (lists.waste_types != null && !lists.waste_types.equals(this.allWasteTypes)) {
                        // Same rule as for disposal locations: only a non-null list that differs
                        // replaces the current one.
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

    /**
     * Position and view of each instantiated page, keyed by part uuid. These are filled by
     * instantiateItem.
     *
     * All maps in this group are keyed by assignment part uuid and hold one entry per live page. A
     * new per-part map needs a matching remove in destroyItem.
     */
    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    /**
     * Holds the view returned for each uuid key. isViewFromObject uses it to match pages, and
     * updateAssignmentPartsInner uses it to decide which parts have a live page to refresh.
     */
    private Map<String, View> uuidToViewMap = new HashMap<>();

    private static final String BINDER_CHECKLIST_FIELD_PREFIX = "checklist_field_";

    /**
     * One binder map per form field, keyed by part uuid. Each map is filled by the matching
     * per-type setup and read when a newer revision arrives.
     *
     * All binder maps are keyed by assignment part uuid. Instantiating a page again replaces that
     * part's binders rather than adding new ones.
     */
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
    /**
     * Spinner binders store the selected value object, not the title, and compare by equality when
     * an update arrives.
     */
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    /**
     * Pumping pages only. updateAssignmentPartsInner reads it for every pumping part that has a
     * page.
     */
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
    /**
     * Tank report pages only. Like every other binder map here, it is read through get without a
     * null check once the page exists.
     */
    private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();

    /**
     * Per-part maps of binders and views looked up by a string key. Both are recreated empty each
     * time the part's page is instantiated.
     *
     * Per part uuid, binders keyed by "checklist_field_" + field key. addChecklistFields and
     * updateChecklistFields call get(part.uuid) without a null check, so the inner maps must exist
     * before either runs.
     *
     * Nested per part: the outer key is the part uuid and the inner key names a field, so one part
     * can carry any number of keyed binders or views.
     */
    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();
    /**
     * Shared by pumping and tank report pages, which both show a deviation checkbox.
     */
    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();

    /**
     * The observation, start inspection or video dialog that is currently open. The state
     * subscribers enable or hide its positive button, so only one such dialog can be tracked at a
     * time.
     */
    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    /**
     * Uuid of the observation being edited, or a fresh random uuid for a new one. Images captured
     * while editing are stored under it, and updateAssignmentPartsInner uses it to refresh the
     * open dialog's image strip.
     */
    private String editObservationUuid = null;
    /**
     * Image strip inside the open observation dialog. It is refilled when the inspection's
     * observations revision changes.
     */
    private ViewGroup editObservationImageContainer = null;
    /**
     * Set once a refresh finds images on the observation being edited. The cancel paths then
     * delete a new observation, so an observation holding only images does not remain.
     */
    private boolean editObservationImagesAdded;
    /**
     * These four maps record the revision numbers each page was last built or refreshed with.
     * updateAssignmentPartsInner compares them with incoming parts to decide what to rebuild.
     */
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();
    /**
     * One subject per autocomplete key, shared across all pages, so a refresh of the autocomplete
     * values reaches every field that uses the key.
     */
    private Map<String, BehaviorSubject<List<String>>> autocompleteValuesSubjectMap = new HashMap<>();

    /**
     * Set by prepareToReopenObservationDialog. The next build of that inspection's page reads both
     * fields, opens the dialog and clears them.
     */
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;

    /**
     * Video rows per inspection uuid. updateVideoList diffs this list against the inspection's
     * videos, adding and removing rows as needed.
     */
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();

    /**
     * Base for the field binders, which push a new model value into their view.
     *
     * Pushes a model value into a widget. Each implementation records it as current first, so the
     * widget's own change event does not send it back.
     */
    private abstract static class Binder<T> {
        /**
         * Called with a value from the model. An implementation must not send that value back as a
         * mutation.
         */
        abstract void updateValue(T value);
    }

    /**
     * One row in an inspection's video list, together with the state needed to refresh it without
     * recreating it.
     */
    public static class VideoViewInfo {
        public String uuid;
        public View view;
        public EditText editText;
        /**
         * Last name sent to or received from the model. Comparing against it stops a model refresh
         * from being echoed back as an edit.
         */
        public String lastKnownName;
        public View videoEditObservationButton;
        /**
         * Local copy of the video. Whether it exists decides if the observation editor button is
         * shown.
         */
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

    /**
     * Non-null only while the tank location dialog is open. The lifecycle forwarders check it, and
     * the dialog's dismiss listener resets it to null.
     */
    MapView mapView = null;
    /**
     * GoogleMap showing the tank and feature markers.
     */
    GoogleMap map = null;
    /**
     * Tank or feature marker currently displayed in <tt>map</tt>.
     */
    Marker mapMarker = null;

    /**
     * Norkart feature currently selected by user. Set by {@link #placeFeatureMarker(LatLng, NorkartWMSFeatureInfo.Feature)}.
     */
    NorkartWMSFeatureInfo.Feature selectedFeature = null;
    /**
     * Position tapped while in update mode, waiting for the select button.
     * onNorkartLocationDialogEvent writes it to the part, and the missing tank report uses it.
     */
    LatLng updatedLocation = null;
    boolean isNewLocationPlaced;
    /**
     * While true, map taps move the tank marker. While false, and when updating and the
     * integration module are both available, taps query the feature layer instead.
     */
    boolean isUpdatingLocation;

    /**
     * Because the map dialog can open at any point in the activity's life, these flags record how
     * far the activity has progressed. showNorkartLocationDialog replays the matching MapView
     * calls, and the dismiss listener unwinds them.
     */
    Bundle savedInstanceState = null;
    boolean created = false;

    boolean started = false;
    boolean resumed = false;

    /**
     * State of the observation form inside the video editor dialog. It is non-null only while that
     * form is open.
     */
    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;
    VLCVideoLayout videoObservationEditorVideoView = null;
    /**
     * Last sizes applied to the video container. The 200 ms layout tick compares against them so
     * that it only changes layout params when a size has changed.
     */
    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    /**
     * Returns null for a position outside the current part list, rather than throwing.
     */
    public String getItemUuid(int position) {
        if (position >= 0 && position < assignmentParts.size()) {
            return assignmentParts.get(position).uuid;
        }
        return null;
    }

    private long eventTime = 0;

    /**
     * Replaces the whole map, then pushes into every existing subject. A key missing from the new
     * map gets an empty list, so a field whose suggestions were removed no longer offers stale
     * values.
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
     * Creates a subject lazily, seeded with the current list or with an empty one, so a subscriber
     * gets a value at once. hide() keeps callers from pushing into the subject.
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
        return subject.hide();
    }

    /**
     * After notifyDataSetChanged, the ViewPager asks getItemPosition for each page's uuid. A part
     * that is no longer present gets POSITION_NONE and is destroyed.
     */
    public void updateAssignmentParts(List<AssignmentPart> assignmentParts) {
        this.assignmentParts = assignmentParts;
        notifyDataSetChanged();
    }

    /**
     * The returned key object is the part's uuid string. isViewFromObject, getItemPosition and
     * destroyItem all receive this key back.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        AssignmentPart assignmentPart = assignmentParts.get(position);
        // Records the revisions the page is built from, so a later updateAssignmentPartsInner with
        // the same revision skips the part.
        uuidToLastKnownPartRevisionMap.put(assignmentPart.uuid, assignmentPart.revision);
        uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, assignmentPart.imagesRevision);
        // Fresh keyed maps must exist before the per-type setup runs, because addChecklistFields
        // writes into them through get without a null check. This also drops binders from an
        // earlier build of the same page.
        uuidToKeyedBinderMapMap.put(assignmentPart.uuid, new HashMap<String, Binder>());
        uuidToKeyedViewMapMap.put(assignmentPart.uuid, new HashMap<String, View>());
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        switch (assignmentPart.type) {
            case inspection:
                // Only inspections carry an observations revision. It decides whether the open
                // observation dialog's images are refreshed.
                uuidToLastKnownObservationsRevisionMap.put(assignmentPart.uuid, ((Inspection)assignmentPart).observationsRevision);
                view = inflater.inflate(R.layout.page_inspection, container, false);
                container.addView(view);
                instantiateInspectionItem(view, (Inspection)assignmentPart);
                break;
            case flushing:
                view = inflater.inflate(R.layout.page_flushing, container, false);
                container.addView(view);
                instantiateFlushingItem(view, (Flushing) assignmentPart);
                break;
            case pumping:
                view = inflater.inflate(R.layout.page_pumping, container, false);
                container.addView(view);
                instantiatePumpingItem(view, (Pumping) assignmentPart);
                break;
            case waste_disposal:
                view = inflater.inflate(R.layout.page_waste_disposal_part, container, false);
                container.addView(view);
                instantiateWasteDisposalItem(view, (WasteDisposalPart) assignmentPart);
                break;
            case tank_report:
                view = inflater.inflate(R.layout.page_tank_report_part, container, false);
                container.addView(view);
                instantiateTankReportItem(view, (TankReportPart) assignmentPart);
                break;
        }
        // Recorded after the per-type setup, so both maps describe the page that was just built.
        uuidToPositionMap.put(assignmentPart.uuid, position);
        uuidToViewMap.put(assignmentPart.uuid, view);
        return assignmentPart.uuid;
    }

    /**
     * Refreshes the pages that already exist, for parts whose revision changed. Parts without a
     * page are skipped, since instantiateItem reads current values when it builds one.
     */
    public void updateAssignmentPartsInner(List<AssignmentPart> assignmentParts) {
        for (AssignmentPart assignmentPart : assignmentParts) {
            String uuid = assignmentPart.uuid;
            if (uuidToViewMap.containsKey(uuid)) {
                if (!uuidToLastKnownPartRevisionMap.containsKey(uuid) ||
                        uuidToLastKnownPartRevisionMap.get(uuid) != assignmentPart.revision) {
                    uuidToLastKnownPartRevisionMap.put(uuid, assignmentPart.revision);
                    View view = uuidToViewMap.get(uuid);
                    switch (assignmentPart.type) {
                        case inspection:
                            Inspection inspection = (Inspection) assignmentPart;
                            LayoutInflater inflater = LayoutInflater.from(view.getContext());
                            // The observation list is rebuilt on any part revision change. Images
                            // and attachments each have their own revision check below.
                            fillObservationsContainer(inspection, inflater, view);
                            ViewGroup imagesInspectionContainer = view.findViewById(R.id.images_container);
                            if (!uuidToLastKnownPartImagesRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownPartImagesRevisionMap.get(inspection.uuid) != inspection.imagesRevision) {
                                uuidToLastKnownPartImagesRevisionMap.put(inspection.uuid, inspection.imagesRevision);
                                fillImagesContainer(inspection.images, inflater, imagesInspectionContainer);
                            }
                            ViewGroup attachmentsContainer = view.findViewById(R.id.inspection_attachments_container);
                            // The certificate button's visibility is recomputed here because
                            // attachments are where a guarantee certificate shows up: any
                            // attachment with a guarantee_certificate_id hides the button.
                            if (!uuidToLastKnownPartAttachmentsRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownPartAttachmentsRevisionMap.get(inspection.uuid) != inspection.attachmentsRevision) {
                                uuidToLastKnownPartAttachmentsRevisionMap.put(inspection.uuid, inspection.attachmentsRevision);
                                fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);
                                View addCertificateButton = view.findViewById(R.id.add_guarantee_certificate_button);
                                addCertificateButton.setVisibility(
                                        hasGuaranteeCertificatesForAssignmentType(assignmentType)
                                        && !hasGuaranteeCertificateAttachments(inspection) ?
                                        View.VISIBLE : View.GONE);
                            }
                            // Text binders skip values they already hold and fields that have
                            // focus, so text being typed is not overwritten.
                            uuidToFromFieldBinderMap.get(inspection.uuid).updateValue(inspection.from);
                            uuidToToFieldBinderMap.get(inspection.uuid).updateValue(inspection.to);
                            uuidToWeatherFieldBinderMap.get(inspection.uuid).updateValue(inspection.weather);
                            uuidToDimensionFieldBinderMap.get(inspection.uuid).updateValue(inspection.dimension);
                            uuidToMaterialFieldBinderMap.get(inspection.uuid).updateValue(inspection.material);
                            uuidToDirectionFieldBinderMap.get(inspection.uuid).updateValue(inspection.direction);
                            uuidToTypeFieldBinderMap.get(inspection.uuid).updateValue(inspection.pipe_type);
                            uuidToPreparationFieldBinderMap.get(inspection.uuid).updateValue(inspection.preparation);
                            uuidToCameraFieldBinderMap.get(inspection.uuid).updateValue(inspection.camera);
                            uuidToRemarkFieldBinderMap.get(inspection.uuid).updateValue(inspection.remark);
                            uuidToConclusionFieldBinderMap.get(inspection.uuid).updateValue(inspection.conclusion);
                            // The observations revision is checked separately, because a captured
                            // image changes the observation being edited and the open dialog has
                            // to show it.
                            if (!uuidToLastKnownObservationsRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownObservationsRevisionMap.get(inspection.uuid) != inspection.observationsRevision) {
                                uuidToLastKnownObservationsRevisionMap.put(inspection.uuid, inspection.observationsRevision);
                                // Refresh the images of the observation currently being edited
                                if (inspection.observations != null && editObservationUuid != null) {
                                    for (Map.Entry<String, Observation> entry : inspection.observations.entrySet()) {
                                        if (entry.getKey().equals(editObservationUuid)) {
                                            Map<String, ImageAnnotated> observationImages = entry.getValue().images;
                                            fillImagesContainer(observationImages, inflater, editObservationImageContainer);
                                            // From here on, cancelling a new observation deletes
                                            // it, because it now holds images.
                                            if (observationImages != null && observationImages.size() > 0) {
                                                editObservationImagesAdded = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // Adds and removes video rows to match the inspection's videos. It
                            // also starts the single-video migration, if it is needed.
                            updateVideoList(view, inspection);
                            break;
                        case flushing:
                            // Flushing pages have no bound fields, so there is nothing to refresh.
                            break;
                        case pumping:
                            Pumping pumping = (Pumping)assignmentPart;
                            uuidToRemarkFieldBinderMap.get(pumping.uuid).updateValue(pumping.remark);
                            uuidToManholeRadioButtonsBinderMap.get(pumping.uuid).updateValue(pumping.manhole_type);
                            uuidToDeviationCheckBoxBinderMap.get(pumping.uuid).updateValue(pumping.deviation);
                            uuidToVolumeFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume);
                            uuidToVolumeUnitFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume_unit);
                            uuidToGnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.gnr);
                            uuidToBnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.bnr);
                            uuidToSIDFieldBinderMap.get(pumping.uuid).updateValue(pumping.SID);
                            ViewGroup imagesPumpingContainer = view.findViewById(R.id.images_container);
                            // Pumping images are rebuilt on every part revision change, without an
                            // images revision check.
                            fillImagesContainer(pumping.images, LayoutInflater.from(view.getContext()), imagesPumpingContainer);
                            fillWasteDisposalListView(view, pumping);
                            // Checklist values and their visibility are refreshed only when the
                            // part names a checklist and carries field values.
                            if (pumping.checklist_id != null && pumping.checklist_fields != null) {
                                updateChecklistFields(view, pumping, getChecklist(pumping.checklist_id));
                            }
                            break ;
                        case waste_disposal:
                            WasteDisposalPart wasteDisposalPart = (WasteDisposalPart) assignmentPart;
                            ViewGroup imagesContainer = view.findViewById(R.id.images_container);
                            fillImagesContainer(wasteDisposalPart.images, LayoutInflater.from(view.getContext()), imagesContainer);
                            fillWasteDisposalListView(view, wasteDisposalPart);
                            break ;
                        case tank_report:
                            TankReportPart tankReportPart = (TankReportPart) assignmentPart;
                            uuidToRemarkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.remark);
                            uuidToDeviationCheckBoxBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.deviation);
                            uuidToVolumeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume);
                            uuidToVolumeUnitFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume_unit);
                            uuidToTankCodeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.tank_code);

                            uuidToTemperatureFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.temperature);
                            uuidToMeasureTimeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.measure_time);
                            uuidToEntryOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.entry_ok);
                            uuidToExitOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.exit_ok);
                            uuidToSeparatorsOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.separators_ok);
                            uuidToSensorCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sensor_cleaned);
                            uuidToFilterCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.filter_cleaned);
                            uuidToWaterLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.water_level_at_arrival);
                            uuidToFatLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_level_at_arrival);
                            uuidToAlarmOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.alarm_ok);
                            uuidToTestingAccessFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.testing_access);
                            uuidToSampleAcquiredFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sample_acquired);
                            uuidToFatOutFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_out);
                            uuidToCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.cleaned);
                            uuidToFatLayerFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_layer);

                            ViewGroup imagesTankReportPartFieldContainer = view.findViewById(R.id.images_container);
                            fillImagesContainer(tankReportPart.images, LayoutInflater.from(view.getContext()), imagesTankReportPartFieldContainer);
                            fillWasteDisposalListView(view, tankReportPart);
                            if (tankReportPart.checklist_id != null && tankReportPart.checklist_fields != null) {
                                updateChecklistFields(view, tankReportPart, getChecklist(tankReportPart.checklist_id));
                            }

                            // The marker text shows only when the part holds a non-empty local id
                            // from the feature layer.
                            view.findViewById(R.id.norkart_attached_textview).setVisibility(
                                    tankReportPart.norkart_local_id != null && tankReportPart.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);
                            break ;
                    }
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come straight from the part, so a renamed part shows its new title after
        // updateAssignmentParts.
        return assignmentParts.get(position).title;
    }

    @Override
    public int getCount() {
        return assignmentParts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the uuid string, and views are compared by identity against the view recorded
        // for that uuid.
        return uuidToViewMap.get(object) == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Linear search by uuid. A part that keeps its uuid but moves in the list keeps its page
        // and is reported at the new index.
        for (int i = 0; i < assignmentParts.size(); ++i)
            if (assignmentParts.get(i).uuid.equals(object))
                return i;
        // POSITION_NONE makes the ViewPager destroy the page for this key.
        return PagerAdapter.POSITION_NONE;
    }

    private void instantiateInspectionItem(View layout, final Inspection inspection) {
        // The last argument is the autocomplete key for the field's suggestions. A null key makes
        // a plain text field with no dropdown.
        uuidToFromFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "from", inspection.from, layout, R.id.from_edittext, null));
        uuidToToFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "to", inspection.to, layout, R.id.to_edittext, null));
        uuidToWeatherFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "weather", inspection.weather, layout, R.id.weather_edittext, "inspection_weather"));
        uuidToDimensionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "dimension", inspection.dimension, layout, R.id.dimension_edittext, "inspection_dimension"));
        uuidToMaterialFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "material", inspection.material, layout, R.id.material_edittext, "inspection_material"));
        uuidToDirectionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "direction", inspection.direction, layout, R.id.direction_edittext, "inspection_direction"));
        uuidToTypeFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "pipe_type", inspection.pipe_type, layout, R.id.type_edittext, "inspection_pipe_type"));
        uuidToPreparationFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "preparation", inspection.preparation, layout, R.id.preparation_edittext, "inspection_preparation"));
        uuidToCameraFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "camera", inspection.camera, layout, R.id.camera_edittext, "inspection_camera"));
        uuidToRemarkFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "remark", inspection.remark, layout, R.id.remark_edittext, null));
        uuidToConclusionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "conclusion", inspection.conclusion, layout, R.id.conclusion_edittext, null));

        LayoutInflater inflater = LayoutInflater.from(layout.getContext());

        // Observations, images and attachments are drawn from the part's current maps. Later
        // revisions redraw them through updateAssignmentPartsInner.
        fillObservationsContainer(inspection, inflater, layout);

        ViewGroup imagesContainer = layout.findViewById(R.id.images_container);
        fillImagesContainer(inspection.images, inflater, imagesContainer);

        ViewGroup attachmentsContainer = layout.findViewById(R.id.inspection_attachments_container);
        fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);

        View addObservationButton = layout.findViewById(R.id.add_observation_button);
        // Every click subscription on this page ends when its view detaches, which happens when
        // destroyItem removes the page.
        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(addObservationButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                showEditObservationDialog(inspection, layout, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        // The video info list must exist before updateVideoList runs, because that method reads it
        // without a null check.
        assignmentPartUuidToVideoEditTextFocusedMap.put(inspection.uuid, false);
        uuidToVideoViewInfosMap.put(inspection.uuid, new ArrayList<>());
        updateVideoList(layout, inspection);

        View uploadVideoButton = layout.findViewById(R.id.upload_video_button);
        RxView.clicks(uploadVideoButton).takeUntil(RxView.detaches(uploadVideoButton)).subscribe(oClick -> activity.runVideoCapture(inspection.uuid));

        View deleteInspectionButton = layout.findViewById(R.id.delete_inspection_button);
        RxView.clicks(deleteInspectionButton).takeUntil(RxView.detaches(deleteInspectionButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                builder.setTitle("Vil du slette denne inspeksjonen?")
                        .setNegativeButton("Avbryt", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("Slett", (dialog, which) -> {
                            ModelSyncManager modelSyncManager = application.getModelSyncManager();
                            // Only the mutation is sent here. The page itself is removed once the
                            // part disappears from the list passed to updateAssignmentParts.
                            modelSyncManager.applyMutation(new DeleteAssignmentPartMutation(assignmentUuid, inspection.uuid));
                        }).show();
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View addImageButton = layout.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(o -> {
            if (activity.assignmentEditable) {
                activity.runImageCapture(inspection.uuid, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View addAttachmentButton = layout.findViewById(R.id.add_inspection_attachment_button);
        // The picked attachment is stored against this inspection's uuid through the activity.
        RxView.clicks(addAttachmentButton).takeUntil(RxView.detaches(addAttachmentButton)).subscribe(o -> activity.runAttachmentCapture(inspection.uuid));

        // Reopen the dialog of the observation marked for reopening, once
        if (reopenObservationUuid != null && inspection.uuid.equals(reopenAssignmentPartUuid)) {
            Observation reopenObservation = null;
            if (inspection.observations != null) {
                for (Map.Entry<String, Observation> observationEntry : inspection.observations.entrySet()) {
                    if (observationEntry.getValue().uuid.equals(reopenObservationUuid)) {
                        reopenObservation = observationEntry.getValue();
                        break;
                    }
                }
            }
            if (reopenObservation != null ) {
                // Start observations (SI or SS) reopen in the start inspection dialog. All other
                // types reopen in the general observation dialog.
                if ("SI".equals(reopenObservation.type) || "SS".equals(reopenObservation.type)) {
                    showEditStartInspectionDialog(inspection, layout, reopenObservation);
                } else {
                    showEditObservationDialog(inspection, layout, reopenObservation);
                }
            }
            // Cleared whether or not the observation was found, so a reopen request is tried only
            // once.
            reopenObservationUuid = null;
            reopenAssignmentPartUuid = null;
        }
        View addGaranteeCertificateButton = layout.findViewById(R.id.add_guarantee_certificate_button);
        // The button shows only when certificates exist for this assignment type and the
        // inspection has no certificate attachment yet.
        addGaranteeCertificateButton.setVisibility(!hasGuaranteeCertificatesForAssignmentType(assignmentType) || hasGuaranteeCertificateAttachments(inspection) ? View.GONE : View.VISIBLE);
        RxView.clicks(addGaranteeCertificateButton).takeUntil(RxView.detaches(addGaranteeCertificateButton)).subscribe(o -> showAddGuaranteeCertificateDialog(inspection.uuid));
    }

    /**
     * Returns true as soon as any attachment has a guarantee certificate id. A null attachment map
     * counts as none.
     */
    private boolean hasGuaranteeCertificateAttachments(Inspection inspection) {
        if (inspection.attachments != null) {
            for (Map.Entry<String, Attachment> attachmentEntry : inspection.attachments.entrySet()) {
                if (attachmentEntry.getValue().guarantee_certificate_id != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Offers the certificates for the assignment type by name. Confirming writes gnr and bnr to
     * the part, then asks for a certificate to be generated.
     */
    private void showAddGuaranteeCertificateDialog(String assignmentPartUuid) {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_add_guarantee_certificate, null);
        List<GuaranteeCertificate> guaranteeCertificates = getGuaranteeCertificatesForAssignmentType(assignmentType);
        String[] guaranteeCertificateNames = new String[guaranteeCertificates.size()];
        Map<String, Integer> guaranteeCertificateNameIdsMap = new HashMap<>();
        for (int i = 0; i < guaranteeCertificates.size(); ++i) {
            GuaranteeCertificate guaranteeCertificate = guaranteeCertificates.get(i);
            guaranteeCertificateNames[i] = guaranteeCertificate.name;
            // If two certificates share a name, the later id wins in this map, while the name
            // appears twice in the list.
            guaranteeCertificateNameIdsMap.put(guaranteeCertificate.name, guaranteeCertificate.id);

        }
        AutoCompleteTextView guaranteeCertificateNameTextView = dialogView.findViewById(R.id.guarantee_certificate_spinner);
        EditText gnrTextEdit = dialogView.findViewById(R.id.gnr_edittext);
        EditText bnrTextEdit = dialogView.findViewById(R.id.bnr_edittext);

        // Passing false makes a read-only dropdown. With exactly one certificate, setupSpinner
        // fills in its name and disables the field.
        setupSpinner(activity, guaranteeCertificateNameTextView, guaranteeCertificateNames, false);

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Opprett garantibevis").setView(dialogView)
                .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton("Opprett", (dialogInterface, i) -> {
                    ModelSyncManager modelSyncManager = application.getModelSyncManager();
                    String gnr = gnrTextEdit.getText().toString();
                    String bnr = bnrTextEdit.getText().toString();
                    String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
                    // Nothing is sent unless the text exactly matches a known certificate name.
                    // The part values are written before the generate mutation, so both carry the
                    // same gnr and bnr.
                    if (guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName)) {
                        Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.get(guaranteeCertificateName);
                        Map<String, Object> values = new HashMap<>();
                        values.put("gnr", gnr);
                        values.put("bnr", bnr);
                        Map<String, Object> parts = new HashMap<>();
                        parts.put(assignmentPartUuid, values);
                        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts));
                        modelSyncManager.applyMutation(new GenerateGuaranteeCertificateMutation(assignmentUuid, assignmentPartUuid, guaranteeCertificateId, gnr, bnr));
                    }
                    dialogInterface.dismiss();
                }).create();
        // The dialog is shown before the watchers below are attached, because getButton returns
        // the positive button only once the dialog has been shown.
        dialog.show();
        // These three watchers apply one rule: the button is enabled when the name is known and
        // both gnr and bnr are non-empty. textChanges emits the current text on subscribe, so the
        // button starts out disabled while the fields are empty.
        RxTextView.textChanges(guaranteeCertificateNameTextView).takeUntil(RxView.detaches(guaranteeCertificateNameTextView)).subscribe(s -> {
            String guaranteeCertificateName = s.toString();
            String gnr = gnrTextEdit.getText().toString();
            String bnr = bnrTextEdit.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
        RxTextView.textChanges(gnrTextEdit).takeUntil(RxView.detaches(gnrTextEdit)).subscribe(s -> {
            String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
            String gnr = s.toString();
            String bnr = bnrTextEdit.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
        RxTextView.textChanges(bnrTextEdit).takeUntil(RxView.detaches(bnrTextEdit)).subscribe(s -> {
            String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
            String gnr = gnrTextEdit.getText().toString();
            String bnr = s.toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
    }

    /**
     * Matches each certificate's assignment_type against the enum name of the type. For example,
     * the name "inspection" matches only certificates whose assignment_type is exactly
     * "inspection".
     */
    private List<GuaranteeCertificate> getGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type assignmentType) {
        List<GuaranteeCertificate> results = new ArrayList<>();
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate guaranteeCertificate : guaranteeCertificates) {
                if (assignmentType.name().equals(guaranteeCertificate.assignment_type)) {
                    results.add(guaranteeCertificate);
                }
            }
        }
        return results;
    }

    /**
     * Same match as getGuaranteeCertificatesForAssignmentType, but it stops at the first hit
     * instead of building a list.
     */
    private boolean hasGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type assignmentType) {
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate guaranteeCertificate : guaranteeCertificates) {
                if (assignmentType.name().equals(guaranteeCertificate.assignment_type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void instantiatePumpingItem(View layout, Pumping pumping) {
        LayoutInflater.from(layout.getContext());

        // The manhole binder receives the assignment uuid as a parameter. The other binders read
        // it from the adapter.
        uuidToManholeRadioButtonsBinderMap.put(pumping.uuid, new ManholeRadioButtonsBinder(assignmentUuid, pumping.uuid, pumping.manhole_type, layout));
        uuidToRemarkFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "remark", pumping.remark, layout, R.id.remark_edittext, null));
        uuidToVolumeFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "volume", String.valueOf(pumping.volume), layout, R.id.volume_edittext, null));

        // A missing or empty unit falls back to "m3", so the unit spinner always starts on a value
        // it lists.
        String volumeUnit = pumping.volume_unit == null || pumping.volume_unit.length() == 0 ? "m3" : pumping.volume_unit;
        // Titles and values are the same array, so the value stored equals the text shown.
        uuidToVolumeUnitFieldBinderMap.put(pumping.uuid, new SpinnerBinder(pumping.uuid, "volume_unit", volumeUnit, new String[] {"m3", "tonn"}, new String[] {"m3", "tonn"}, layout, R.id.volume_unit_spinner));

        uuidToGnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "gnr", pumping.gnr, layout, R.id.gnr_edittext, null));
        uuidToBnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "bnr", pumping.bnr, layout, R.id.bnr_edittext, null));
        uuidToSIDFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "SID", pumping.SID, layout, R.id.sid_edittext, null));
        uuidToDeviationCheckBoxBinderMap.put(pumping.uuid, new CheckBoxBinder(pumping.uuid, "deviation", pumping.deviation, layout, R.id.deviation_checkbox));

        View norkartShowLocationDialogButton = layout.findViewById(R.id.norkart_show_location_dialog_button);
        // This subscription ends when the whole page detaches, not when the button does.
        RxView.clicks(norkartShowLocationDialogButton).takeUntil(RxView.detaches(layout)).subscribe(oClick -> showNorkartLocationDialog(pumping.uuid, true));

        ViewGroup imagesContainer = layout.findViewById(R.id.images_container);
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        fillImagesContainer(pumping.images, inflater, imagesContainer);

        View addImageButton = layout.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(o -> {
            if (activity.assignmentEditable) {
                activity.runImageCapture(pumping.uuid, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View deletePumpingButton = layout.findViewById(R.id.delete_pumping_button);
        RxView.clicks(deletePumpingButton).takeUntil(RxView.detaches(deletePumpingButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                builder.setTitle("Vil du slette denne slamtømmingen?")
                        .setNegativeButton("Avbryt", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("Slett", (dialog, which) -> {
                            ModelSyncManager modelSyncManager = application.getModelSyncManager();
                            modelSyncManager.applyMutation(new DeleteAssignmentPartMutation(assignmentUuid, pumping.uuid));
                        }).show();
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View editPumpingNameButton = layout.findViewById(R.id.edit_pumping_name_button);
        // The rename button is hidden only when the page is built. The click handler checks
        // editability again when it runs.
        if (!activity.assignmentEditable) {
            editPumpingNameButton.setVisibility(View.GONE);
        }
        RxView.clicks(editPumpingNameButton).takeUntil(RxView.detaches(editPumpingNameButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_edit_assignment_part_title, null);
                EditText titleEdittext = dialogView.findViewById(R.id.assignment_part_title_edittext);
                titleEdittext.setText(pumping.title);
                AlertDialog dialog = new AlertDialog.Builder(layout.getContext()).setTitle("Endre navn").setView(dialogView)
                        .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.dismiss())
                        .setPositiveButton("Endre", (dialogInterface, i) -> {
                            String title = titleEdittext.getText().toString();
                            Map<String, Object> values = new HashMap<>();
                            values.put("title", title);
                            Map<String, Object> parts = new HashMap<>();
                            parts.put(pumping.uuid, values);
                            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts));
                        }).create();
                dialog.show();
                // The rename is confirmed only with a non-empty title. The initial emission of the
                // current title sets the button's starting state.
                RxTextView.textChanges(titleEdittext).takeUntil(RxView.detaches(titleEdittext)).subscribe(s -> {
                    String title = s.toString();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(title.length() > 0);
                });
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        // A known checklist replaces the fixed type checkbox rows with the checklist's own fields.
        // An unknown id leaves the old rows in place.
        if (pumping.checklist_id != null) {
            Checklist checklist = getChecklist(pumping.checklist_id);
            if (checklist != null) {
                layout.findViewById(R.id.type_checkbox_row_1).setVisibility(View.GONE);
                layout.findViewById(R.id.type_checkbox_row_2).setVisibility(View.GONE);
                layout.findViewById(R.id.checklist_type_row).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.checklist_description_textview)).setText(pumping.checklist_description);
                addChecklistFields(layout, pumping, checklist);
            }
        }

        View addWasteDisposalButton = layout.findViewById(R.id.waste_disposal_add_button);
        // The list is filled before the add button is wired. Each row handles its own edit and
        // delete.
        fillWasteDisposalListView(layout, pumping);
        RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(layout)).subscribe(oClick -> showWasteDisposalEditorDialog(layout, pumping.uuid, null));

    }

    /**
     * Lays checklist fields out in rows of three and binds each one to the part. For 7 fields the
     * rows hold 3, 3 and 1, and the last row is padded with 2 blank views.
     */
    private void addChecklistFields(final View parentView, final WasteDisposalsContainingAssignmentPart part, Checklist checklist) {
        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());

        LinearLayout rowContainer = parentView.findViewById(R.id.checklist_fields_row_container);
        LinearLayout row = null;

        int itemsPerRow = 3;

        for (int i = 0; i < checklist.fields.length; ++i) {
            ChecklistField field = checklist.fields[i];

            if (!part.checklist_fields.containsKey(field.key)) {
                // A field the part does not have yet is added to the part's map in memory only. No
                // mutation is sent until the user edits it.
                part.checklist_fields.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
            }

            // The "checklist_fields." prefix tells the binders to write into
            // checklist_fields.<key>.value. They remove it with substring(17), which is the
            // prefix's length.
            final String key = "checklist_fields." + field.key;
            String value = part.checklist_fields.get(field.key).value;
            if (value == null) {
                value = "";
            }

            String[] values = field.values;

            // Key into the per-part keyed binder and view maps. updateChecklistFields builds the
            // same string to find them again.
            String checklistFieldKey = "checklist_field_" + field.key;

            ViewGroup rowItem = null;
            switch (field.type) {
                case "text":
                case "number":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_text, rowContainer, false);
                    EditText editText = rowItem.findViewById(R.id.checklist_item_text);
                    if ("number".equals(field.type)) {
                        // Number fields take decimal input through CustomDigitsKeyListener. The
                        // value is still stored as text.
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

                        boolean hasEmptyVal = false;
                        for (String s : values) {
                            if (s.length() == 0) {
                                hasEmptyVal = true;
                                break;
                            }
                        }

                        if (!hasEmptyVal) {
                            // Example: values {"Ja","Nei"} become {"","Ja","Nei"}, so an optional
                            // field, or a required one still unset, can show no choice. A list
                            // that already has an empty entry is left as it is.
                            List<String> valuesList = new ArrayList<>(Arrays.asList(values));
                            valuesList.add(0, "");
                            values = valuesList.toArray(new String[0]);
                        }
                    }

                    // Titles and values are the same array, so the stored value is the option text
                    // itself. A value not in the list selects index 0.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new SpinnerBinder(part.uuid, key, value, values, values, parentView, spinner));

                    break;

                case "autocomplete":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_autocomplete, rowContainer, false);
                    EditText autoCompleteTextView = rowItem.findViewById(R.id.checklist_item_autocomplete);
                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);

                    // A String[] of values gives the binder a fixed suggestion list instead of a
                    // shared autocomplete key.
                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new EditTextBinder(part.uuid, key, value, parentView, autoCompleteTextView, field.values));

                    break;

                case "multiselect":

                    rowItem = (ViewGroup) inflater.inflate(R.layout.item_checklist_multispinner, rowContainer, false);
                    setupLabelView(rowItem.findViewById(R.id.checklist_item_label), field.label, field.required);
                    MultiSpinner multiSpinner = rowItem.findViewById(R.id.checklist_item_spinner);

                    uuidToKeyedBinderMapMap.get(part.uuid).put(checklistFieldKey, new MultiSpinnerBinder(part.uuid, key, value, values, parentView, multiSpinner));

                    break;
            }

            // A field type outside the four handled types produces no view, and so takes no slot
            // in a row.
            if (rowItem != null) {
                uuidToKeyedViewMapMap.get(part.uuid).put(checklistFieldKey, rowItem);
                // The view is tagged with its field definition, for code that reads the tag.
                rowItem.setTag(field);

                if (row == null) {
                    row = new LinearLayout(parentView.getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    rowContainer.addView(row);
                }

                // Visibility depends on the part's other values through its variable resolver.
                // updateChecklistFields evaluates it again whenever the part changes.
                rowItem.setVisibility(field.isVisible(part.getVariableResolver())
                        ? View.VISIBLE
                        : View.GONE
                );

                row.addView(rowItem);

                // Starts a new row after every third item.
                if (row.getChildCount() == itemsPerRow) {
                    row = null;
                }
            }
        }

        // Pad the last row with blank views so its items keep the same width
        if (row != null) {
            while (row.getChildCount() < itemsPerRow) {
                // Zero width with weight 1 gives each blank the same share of the row as a real
                // item.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                View blankView = new View(parentView.getContext());
                row.addView(blankView, params);
            }
        }
    }

    /**
     * Shows a required field by placing an asterisk drawable before the label. The padding
     * converts 6 dp to pixels, for example 12 px at density 2.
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
     * Pushes stored checklist values into the binders and re-evaluates visibility, because
     * changing one field's value can show or hide another field.
     */
    private void updateChecklistFields(View view, WasteDisposalsContainingAssignmentPart part, Checklist checklist) {

        for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.Field> entry : part.checklist_fields.entrySet()) {
            String fieldKey = entry.getKey();
            WasteDisposalsContainingAssignmentPart.Field field = entry.getValue();

            // The keyed maps must exist for this part, which they do only after instantiateItem
            // has run for it.
            Binder binder = uuidToKeyedBinderMapMap.get(part.uuid).get("checklist_field_" + fieldKey);
            // Fields stored on the part but absent from the checklist have no binder, and are
            // skipped.
            if (binder != null) {
                binder.updateValue(field.value);
            }

            View fieldView = uuidToKeyedViewMapMap.get(part.uuid).get("checklist_field_" + fieldKey);
            if (fieldView != null && checklist != null) {

                // Linear search for the field's definition, which isVisible needs.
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
     * Linear search by id. It returns null when the id is unknown or the checklists have not
     * loaded yet, and callers then skip checklist handling.
     */
    private Checklist getChecklist(int id) {
        for (Checklist checklist : this.allChecklists) {
            if (checklist.id == id) {
                return checklist;
            }
        }

        return null;
    }

    private void instantiateTankReportItem(final View view, final TankReportPart tankPart) {

        uuidToRemarkFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "remark", tankPart.remark, view, R.id.remark_edittext, null));

        uuidToDeviationCheckBoxBinderMap.put(tankPart.uuid, new CheckBoxBinder(
                tankPart.uuid, "deviation", tankPart.deviation, view, R.id.deviation_checkbox));

        uuidToVolumeFieldBinderMap.put(tankPart.uuid, new EditTextBinder(
                tankPart.uuid, "volume", String.valueOf(tankPart.volume), view, R.id.volume_edittext, null));

        // A missing or empty unit falls back to "m3", as on the pumping page.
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

        // Each option list starts with "", so an unset value has a place. getValuePosition falls
        // back to index 0 for null or unknown values, which selects "".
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

        // Known type codes map to display text. A null type and an unrecognised code each get
        // their own text.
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
        norkartAttachedTextView.setVisibility(tankPart.norkart_local_id != null && tankPart.norkart_local_id.length() > 0
                ? View.VISIBLE
                : View.GONE
        );

        View wasteDisposalAddButton = view.findViewById(R.id.waste_disposal_add_button);
        ViewGroup wasteDisposalContainer = view.findViewById(R.id.images_container);
        fillImagesContainer(tankPart.images, LayoutInflater.from(view.getContext()), wasteDisposalContainer);
        fillWasteDisposalListView(view, tankPart);

        View addImageButton = view.findViewById(R.id.add_image_button);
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

        // A known checklist hides the old fixed checklist. For the "oil_separator" checklist the
        // fat separator and amount sections are hidden as well.
        if (tankPart.checklist_id != null) {
            Checklist checklist = getChecklist(tankPart.checklist_id);
            if (checklist != null) {
                view.findViewById(R.id.old_checklist_container).setVisibility(View.GONE);

                if ("oil_separator".equals(checklist.slug)) {
                    view.findViewById(R.id.fat_separator_items).setVisibility(View.GONE);
                    view.findViewById(R.id.amount_items).setVisibility(View.GONE);
                }

                addChecklistFields(view, tankPart, checklist);
            }
        }
    }

    /**
     * Waste disposal parts have only images and a waste disposal list, with no bound fields.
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
     * With a location given, keeps only the waste types that list that location's id. A null
     * filter returns every waste type.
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
     * Mirror of getFilteredWasteTypeNames: a waste type keeps only the locations that accept it.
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
     * Exact, case-sensitive name match. Empty or null text returns null, which the filters treat
     * as "no filter".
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

    /**
     * Rebuilds every row from the part's waste_disposals, so rows for deleted entries go away. A
     * layout without the list view is left untouched.
     */
    private void fillWasteDisposalListView(View view, WasteDisposalsContainingAssignmentPart part) {
        ViewGroup list = view.findViewById(R.id.waste_disposal_list);
        if (list != null) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            Map<String, WasteDisposal> waste_disposals = part.waste_disposals;
            list.removeAllViews();
            if (waste_disposals != null) {
                for (Map.Entry<String, WasteDisposal> wasteDisposalEntry : waste_disposals.entrySet()) {
                    WasteDisposal wasteDisposal = wasteDisposalEntry.getValue();
                    ViewGroup item = (ViewGroup) inflater.inflate(R.layout.item_waste_disposal, list, false);
                    // The row is tagged with its disposal uuid, for code that reads the tag.
                    item.setTag(wasteDisposal.uuid);
                    ((TextView) item.findViewById(R.id.text)).setText(
                            (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ? wasteDisposal.waste_type_name : "Ukjent type") +
                                    " levert p\u00e5 " +
                                    (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ? wasteDisposal.disposal_location_name : "Ukjent sted") +
                                    " - " +
                                    (wasteDisposal.amount != null && wasteDisposal.amount.length() > 0 ? wasteDisposal.amount + " tonn" : "ukjent mengde") +
                                    (wasteDisposal.comment != null && wasteDisposal.comment.length() > 0 ? " (" + wasteDisposal.comment + ")" : "")
                    );
                    list.addView(item);

                    // Editing passes the existing disposal, so the editor reuses its uuid and the
                    // save replaces that entry.
                    RxView.clicks(item.findViewById(R.id.edit_button))
                            .takeUntil(RxView.detaches(item))
                            .subscribe(click -> showWasteDisposalEditorDialog(view, part.uuid, wasteDisposal));

                    RxView.clicks(item.findViewById(R.id.delete_button))
                            .takeUntil(RxView.detaches(item))
                            .subscribe(click -> {
                                // The confirmation title names the type and the place only when
                                // they are known.
                                String name = wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ? " av " + wasteDisposal.waste_type_name : "";
                                name += wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ? " p\u00e5 " + wasteDisposal.disposal_location_name : "";
                                new AlertDialog.Builder(view.getContext())
                                        .setTitle("Vil du slette deponeringen" + name + "?")
                                        .setPositiveButton("Slett", (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            application.getModelSyncManager().applyMutation(
                                                    new DeleteAssignmentPartWasteDisposalMutation(assignmentUuid, part.uuid, wasteDisposal.uuid)
                                            );
                                        })
                                        .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.cancel())
                                        .show();
                            });
                }
            }
        }
    }

    /**
     * Linear search in the current part list. It returns null for a uuid that is no longer listed.
     */
    private AssignmentPart getAssignmentPartByUuid(String partUuid) {
        for (AssignmentPart part : assignmentParts) {
            if (part.uuid.equals(partUuid))
                return part;
        }
        return null;
    }

    /**
     * Opens the map dialog only for parts that carry tank coordinates. Other parts, and unknown
     * uuids, do nothing. The buttons move the camera or marker, update mode lets a tap set a new
     * tank position, and a tap outside update mode looks up a feature at that point.
     */
    private void showNorkartLocationDialog(String partUuid, boolean canUpdateLocation) {
        boolean hasNorkartIntegration = application.hasModule("norkart_integration");

        AssignmentPart part = getAssignmentPartByUuid(partUuid);
        WasteDisposalsContainingAssignmentPart wasteDisposalsContainingPart = part instanceof WasteDisposalsContainingAssignmentPart ? (WasteDisposalsContainingAssignmentPart) part : null;

        if (part != null && wasteDisposalsContainingPart != null) {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_location, null);
            mapView = view.findViewById(R.id.mapview);
            AppCompatImageButton toggleTypeButton = view.findViewById(R.id.button_norkart_toggle_type);
            Button goToAddressButton = view.findViewById(R.id.button_norkart_go_to_address);
            Button goToLocationButton = view.findViewById(R.id.button_norkart_go_to_location);
            Button updateLocationButton = view.findViewById(R.id.button_norkart_update_location);
            Button selectLocationButton = view.findViewById(R.id.button_norkart_select_location);
            Button abortLocationButton = view.findViewById(R.id.button_norkart_abort_location);
            Button reportMissingFeatureButton = view.findViewById(R.id.button_norkart_report_missing_feature);

            // Reads the assignment's address, so updateAssignment must have been called before
            // this dialog opens.
            goToAddressButton.setVisibility(assignment.address1 != null && assignment.address1.length() > 0 ? View.VISIBLE : View.GONE);
            goToLocationButton.setVisibility(wasteDisposalsContainingPart.tank_lat != null && wasteDisposalsContainingPart.tank_lat.length() > 0 && wasteDisposalsContainingPart.tank_lon != null && wasteDisposalsContainingPart.tank_lon.length() > 0 ? View.VISIBLE : View.GONE);

            updateLocationButton.setVisibility(canUpdateLocation ? View.VISIBLE : View.GONE);
            selectLocationButton.setVisibility(View.GONE);
            abortLocationButton.setVisibility(View.GONE);
            reportMissingFeatureButton.setVisibility(View.GONE);

            // These fields are shared with onNorkartLocationDialogEvent and the map listeners, so
            // every opening starts from a clean state.
            isNewLocationPlaced = false;
            isUpdatingLocation = false;
            updatedLocation = null;

            RxView.clicks(goToAddressButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        Geocoder geocoder = new Geocoder(activity);
                        String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
                        // Geocoding runs on the io scheduler and the result is handled on the main
                        // thread. The takeUntil drops a late result once the dialog is gone.
                        Observable.fromCallable(() -> {
                                    return geocoder.getFromLocationName(address, 1);
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .takeUntil(RxView.detaches(view))
                                .subscribe(
                                        addresses -> {
                                            // Only the first match is used, and only when it
                                            // carries both coordinates. No match does nothing, and
                                            // an exception shows a toast.
                                            if (addresses.size() > 0 && addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()) {
                                                double lat = addresses.get(0).getLatitude();
                                                double lng = addresses.get(0).getLongitude();
                                                placeTankMarker(new LatLng(lat, lng), true, true);
                                            }
                                        },
                                        error -> {
                                            Toast.makeText(activity, "Kunne ikke sl\u00e5 opp " + address, Toast.LENGTH_SHORT).show();
                                        }
                                );
                    });

            RxView.clicks(goToLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        placeTankMarker(wasteDisposalsContainingPart, true, true);
                    });

            // Update mode only shows the abort button. The select button appears once a map tap
            // has given a position.
            RxView.clicks(updateLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        isUpdatingLocation = true;
                        abortLocationButton.setVisibility(View.VISIBLE);
                    });

            // Selecting writes updatedLocation through onNorkartLocationDialogEvent.
            RxView.clicks(selectLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(new NorkartLocationDialogConsumer(this, wasteDisposalsContainingPart, partUuid, view, selectLocationButton, abortLocationButton, hasNorkartIntegration, reportMissingFeatureButton));

            // Aborting clears the pending position and puts the marker back at the part's stored
            // coordinates, or removes it if there are none.
            RxView.clicks(abortLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        isUpdatingLocation = false;
                        updatedLocation = null;
                        selectLocationButton.setVisibility(View.GONE);
                        abortLocationButton.setVisibility(View.GONE);
                        placeTankMarker(wasteDisposalsContainingPart, true, true);
                    });

            RxView.clicks(reportMissingFeatureButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        showNorkartReportMissingFeatureDialog(updatedLocation, assignment, part);
                    });

            // Fills the info fields from the part's stored values before the map is ready.
            HashMap<String, Object> facilityInfoMap = new HashMap<>();
            if (wasteDisposalsContainingPart != null) {
                fillDataValuesFromWasteDisposalsContainingAssignmentPart(facilityInfoMap, wasteDisposalsContainingPart);
            }
            updateNorkartDataValues(view, facilityInfoMap);

            // map is assigned only here, once the map is ready. Marker placement reads map, so it
            // works only after this callback has run.
            mapView.getMapAsync(googleMap -> {
                map = googleMap;
                RxView.clicks(toggleTypeButton)
                        .takeUntil(RxView.detaches(view))
                        .subscribe(click -> {
                            if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            else
                                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        });

                // With the integration module, the WMS layer is drawn as a tile overlay using
                // settings taken from the app configuration.
                if (hasNorkartIntegration) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("api_key", application.getConfiguration("NORKART_WMS_API_KEY"));
                    parameters.put("LAYERS", application.getConfiguration("NORKART_WMS_LAYERS"));
                    WMSTileProvider provider = new WMSTileProvider(application.getConfiguration("NORKART_WMS_URL"), parameters);
                    map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
                }

                // A custom window is drawn only while a feature is selected. Returning null lets
                // the map fall back to getInfoContents, which also returns null, leaving the
                // default window.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        if (selectedFeature != null) {
                            View popupView = activity.getLayoutInflater().inflate(R.layout.mapinfo_norkart_feature, null);
                            ((TextView)popupView.findViewById(R.id.mapinfo_norkart_owner_textview)).setText("Eier: " + selectedFeature.properties.EIERNAVN);
                            ((TextView) popupView.findViewById(R.id.mapinfo_norkart_type_textview)).setText("Type: " + selectedFeature.properties.KOPL_TYP);
                            ((TextView) popupView.findViewById(R.id.mapinfo_norkart_usage_textview)).setText("Bruk: " + selectedFeature.properties.KOPL_BRU);
                            return popupView;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // Closing the info window drops the selection, so the next info window for the
                // tank marker is not drawn as a feature.
                map.setOnInfoWindowCloseListener(marker -> selectedFeature = null);
                // Tapping a feature's info window adopts that feature. Its web mercator
                // coordinates become both the feature position and the tank position. The facility
                // fields are first set to null, so values from an earlier feature are cleared when
                // the new one has no facility or area.
                map.setOnInfoWindowClickListener(marker -> {
                    if (selectedFeature != null) {
                        double lat = WMSUtil.convertWebMercatorYToLat(selectedFeature.geometry.coordinates[1]);
                        double lng = WMSUtil.convertWebMercatorXToLon(selectedFeature.geometry.coordinates[0]);
                        Map<String, Object> newValues = new HashMap<>();
                        newValues.put("norkart_facility_name", selectedFeature.properties.KOPL_NAV);
                        newValues.put("norkart_facility_id", null);
                        newValues.put("norkart_fdv_area", null);
                        newValues.put("norkart_fdv_subarea", null);
                        // Only the first facility attached to the feature is used.
                        if (selectedFeature.facilities != null && selectedFeature.facilities.length > 0) {
                            NorkartFacility facility = selectedFeature.facilities[0];
                            newValues.put("norkart_facility_id", facility.id);
                            if (facility.area != null) {
                                newValues.put("norkart_fdv_subarea", facility.area.name);
                                if (facility.area.fdv_area != null) {
                                    newValues.put("norkart_fdv_area", facility.area.fdv_area.name);
                                }
                            }
                        }
                        newValues.put("norkart_local_id", selectedFeature.properties.LOKALID);
                        newValues.put("norkart_lat", String.valueOf(lat));
                        newValues.put("norkart_lon", String.valueOf(lng));
                        newValues.put("norkart_type", selectedFeature.properties.KOPL_TYP);
                        newValues.put("norkart_owner", selectedFeature.properties.EIERNAVN);
                        newValues.put("norkart_usage", selectedFeature.properties.KOPL_BRU);
                        newValues.put("tank_lat", String.valueOf(lat));
                        newValues.put("tank_lon", String.valueOf(lng));
                        Map<String, Object> replacePart = new HashMap<>();
                        replacePart.put(partUuid, newValues);
                        // Sends the adopted values, then shows the same values in the dialog
                        // without waiting for a model refresh.
                        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", replacePart));
                        updateNorkartDataValues(view, newValues);
                    }
                });

                // The initial marker is placed without animation. A part without coordinates shows
                // no marker and keeps the default camera.
                placeTankMarker(wasteDisposalsContainingPart, true, false);

                googleMap.setOnMapClickListener(newLocation -> {
                    // In update mode a tap only moves the marker and waits for the select button.
                    // The camera stays put.
                    if (isUpdatingLocation) {
                        placeTankMarker(newLocation, false, false);
                        updatedLocation = newLocation;
                        selectLocationButton.setVisibility(View.VISIBLE);
                    } else if (canUpdateLocation && hasNorkartIntegration) {
                        // Look up the WMS feature at the tapped screen position
                        Point screenLocation = map.getProjection().toScreenLocation(newLocation);
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("api_key", "YOUR_NORKART_WMS_API_KEY");
                        parameters.put("LAYERS", "KOPLINGER");
                        parameters.put("QUERY_LAYERS", "KOPLINGER");
                        parameters.put("BBOX", WMSUtil.getFormattedBoundingBox(WMSUtil.getBoundingBox(map)));
                        parameters.put("WIDTH", String.valueOf(mapView.getWidth()));
                        parameters.put("HEIGHT", String.valueOf(mapView.getHeight()));
                        parameters.put("I", String.valueOf(screenLocation.x));
                        parameters.put("J", String.valueOf(screenLocation.y));

                        String wmsUrl = WMSUtil.getFeatureInfoUrl("https://waapi.webatlas.no/vafeltwms-XPLORIT/", parameters);

                        application.getApi().getNorkartWmsProxyGetFeatureInfo(wmsUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .takeUntil(RxView.detaches(view))
                                .subscribe(
                                        featureInfo -> {
                                            // Only the first returned feature is shown. With no
                                            // features nothing happens, and a failed request shows
                                            // a toast.
                                            if (featureInfo.numberReturned > 0) {
                                                NorkartWMSFeatureInfo.Feature.Geometry geometry = featureInfo.features[0].geometry;
                                                double lng = WMSUtil.convertWebMercatorXToLon(geometry.coordinates[0]);
                                                double lat = WMSUtil.convertWebMercatorYToLat(geometry.coordinates[1]);
                                                placeFeatureMarker(new LatLng(lat, lng), featureInfo.features[0]);
                                            }
                                        },
                                        error -> {
                                            Toast.makeText(activity, "Kunne ikke sl\u00e5 opp punkt", Toast.LENGTH_SHORT).show();
                                        }
                                );
                    }
                });
            });

            // On dismiss the MapView is unwound only through the lifecycle steps it reached, in
            // reverse order. mapView is then set to null so the activity forwarders stop calling
            // it.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Tankens posisjon")
                    .setView(view)
                    .setNegativeButton("Lukk", (dialogInterface, i) -> dialogInterface.dismiss())
                    .setOnDismissListener(dialogInterface -> {
                        if (resumed) {
                            mapView.onPause();
                        }
                        if (started) {
                            mapView.onStop();
                        }
                        mapView.onDestroy();
                        mapView = null;
                    })
                    .create();

            dialog.show();
            // Clearing these window flags lets views inside the dialog take focus and bring up the
            // soft keyboard. Adjust-resize keeps the dialog above the keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Brings the new MapView up to the activity's current lifecycle state, using the flags
            // the forwarders recorded.
            if (created) {
                mapView.onCreate(savedInstanceState);
            }
            if (started) {
                mapView.onStart();
            }
            if (resumed) {
                mapView.onResume();
            }
        }
    }

    /**
     * Select in the location dialog: stores the chosen position on the part. The dialog hands
     * its values in through NorkartLocationDialogConsumer.
     */
    void onNorkartLocationDialogEvent(WasteDisposalsContainingAssignmentPart wasteDisposalsContainingPart, String partUuid, View view, Button selectLocationButton, Button abortLocationButton, boolean hasNorkartIntegration, Button reportMissingFeatureButton, Unit click) {
        Map<String, Object> facilityData = new HashMap<>();
        if (wasteDisposalsContainingPart != null) {
            fillDataValuesFromWasteDisposalsContainingAssignmentPart(facilityData, wasteDisposalsContainingPart);
        }
        Map<String, Object> newValues = new HashMap<>();
        newValues.put("tank_lat", String.valueOf(updatedLocation.latitude));
        newValues.put("tank_lon", String.valueOf(updatedLocation.longitude));
        Map<String, Object> replacePart = new HashMap<>();
        replacePart.put(partUuid, newValues);
        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", replacePart));
        facilityData.putAll(newValues);
        updateNorkartDataValues(view, facilityData);
        isUpdatingLocation = false;
        selectLocationButton.setVisibility(View.GONE);
        abortLocationButton.setVisibility(View.GONE);
        // After a manual move, the missing tank report button is offered, but only when the
        // integration module is present.
        if (hasNorkartIntegration) {
            reportMissingFeatureButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the part's stored feature and tank fields under the same keys that
     * updateNorkartDataValues reads.
     */
    private void fillDataValuesFromWasteDisposalsContainingAssignmentPart(Map<String, Object> newValues, WasteDisposalsContainingAssignmentPart wasteDisposalsContainingPart) {
        newValues.put("norkart_facility_id", wasteDisposalsContainingPart.norkart_facility_id);
        newValues.put("norkart_facility_name", wasteDisposalsContainingPart.norkart_facility_name);
        newValues.put("norkart_fdv_area", wasteDisposalsContainingPart.norkart_fdv_area);
        newValues.put("norkart_fdv_subarea", wasteDisposalsContainingPart.norkart_fdv_subarea);
        newValues.put("norkart_local_id", wasteDisposalsContainingPart.norkart_local_id);
        newValues.put("norkart_type", wasteDisposalsContainingPart.norkart_type);
        newValues.put("norkart_owner", wasteDisposalsContainingPart.norkart_owner);
        newValues.put("norkart_usage", wasteDisposalsContainingPart.norkart_usage);
        newValues.put("norkart_lat", wasteDisposalsContainingPart.norkart_lat);
        newValues.put("norkart_lon", wasteDisposalsContainingPart.norkart_lon);
        newValues.put("tank_lat", wasteDisposalsContainingPart.tank_lat);
        newValues.put("tank_lon", wasteDisposalsContainingPart.tank_lon);
    }

    private void showNorkartReportLocationErrorDialog() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_location_error, null);
        new AlertDialog.Builder(activity)
                .setTitle("Rapporter avvik")
                .setView(view)
                .create();
    }

    /**
     * Helper for reporting a tank that has not been found.
     */
    private void showNorkartReportMissingFeatureDialog(LatLng location, Assignment assignment, AssignmentPart norkartSyncReportingPart) {

        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_missing_feature, null);

        TextView locationTextView = dialogLayout.findViewById(R.id.missing_feature_location_textview);
        TextView addressTextView = dialogLayout.findViewById(R.id.missing_feature_address_textview);
        EditText descriptionEditText = dialogLayout.findViewById(R.id.missing_feature_description_edittext);
        RadioGroup typeRadioGroup = dialogLayout.findViewById(R.id.missing_feature_type_radiogroup);

        String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");

        locationTextView.setText("Posisjon: "+location.latitude+","+location.longitude);
        addressTextView.setText("Adresse: "+address);

        new AlertDialog.Builder(activity)
                .setTitle("Rapporter manglende tank")
                .setView(dialogLayout)
                .setPositiveButton("Send rapport", (dialog, which) -> {
                    // The report is stored under a fresh uuid inside norkart_missing_tank_reports,
                    // so repeated reports add entries instead of replacing earlier ones.
                    String reportId = UUID.randomUUID().toString();

                    String type = null;
                    switch(typeRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.missing_feature_type_radio_fat_separator:
                            type = "fat_separator";
                            break;
                        case R.id.missing_feature_type_radio_oil_separator:
                            type = "oil_separator";
                            break;
                    }
                    WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport report = new WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport(
                            reportId,
                            String.valueOf(location.latitude),
                            String.valueOf(location.longitude),
                            address,
                            type,
                            descriptionEditText.getText().toString()
                            );
                    Map<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport> reportMap = new HashMap<>();
                    reportMap.put(reportId, report);
                    Map<String, Object> valuesForReport = new HashMap<>();
                    valuesForReport.put("norkart_missing_tank_reports", reportMap);
                    Map<String, Map<String, Object>> partUpdates = new HashMap<>();
                    partUpdates.put(norkartSyncReportingPart.uuid, valuesForReport);
                    application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdates));

                    dialog.dismiss();
                })
                .setNegativeButton("Avbryt", (dialog, which) -> dialog.cancel())
                .create().show();
    }

    /**
     * Helper for updating the UI so that the tank coordinates and other metadata from
     * the supplied map correspond to the tank coordinates and metadata actually displayed to the user.
     *
     * @param infoLayout Layout that contains tank coordinate and metadata UI fields.
     */
    private void updateNorkartDataValues(View infoLayout, Map<String, Object> data) {
        TextView norkartFacilityIdTextView = infoLayout.findViewById(R.id.norkart_facility_id_textview);
        TextView norkartFacilityNameTextView = infoLayout.findViewById(R.id.norkart_facility_name_textview);
        TextView norkartLocalIdTextView = infoLayout.findViewById(R.id.norkart_local_id_textview);
        TextView norkartTypeTextView = infoLayout.findViewById(R.id.norkart_type_textview);
        TextView norkartOwnerTextView = infoLayout.findViewById(R.id.norkart_owner_textview);
        TextView norkartUsageTextView = infoLayout.findViewById(R.id.norkart_usage_textview);
        TextView norkartCoordinateTextView = infoLayout.findViewById(R.id.norkart_coordinate_textview);
        TextView tankCoordinateTextView = infoLayout.findViewById(R.id.tank_coordinate_textview);
        // Each field shows "" when its value is missing, so stale text from an earlier feature is
        // cleared.
        norkartFacilityIdTextView.setText(data.get("norkart_facility_id") != null ? data.get("norkart_facility_id").toString() : "");
        norkartFacilityNameTextView.setText(data.get("norkart_facility_name") != null ? data.get("norkart_facility_name").toString() : "");
        norkartLocalIdTextView.setText(data.get("norkart_local_id") != null ? data.get("norkart_local_id").toString() : "");
        norkartTypeTextView.setText(data.get("norkart_type") != null ? data.get("norkart_type").toString() : "");
        norkartOwnerTextView.setText(data.get("norkart_owner") != null ? data.get("norkart_owner").toString() : "");
        norkartUsageTextView.setText(data.get("norkart_usage") != null ? data.get("norkart_usage").toString() : "");
        String lat = data.get("norkart_lat") != null ? data.get("norkart_lat").toString() : "";
        String lon = data.get("norkart_lon") != null ? data.get("norkart_lon").toString() : "";
        // A coordinate pair is shown only when both halves are non-empty, for example "59.9,10.7".
        // Otherwise the line is cleared.
        if (lat.length() > 0 && lon.length() > 0) {
            norkartCoordinateTextView.setText(lat + "," + lon);
        }
        else {
            norkartCoordinateTextView.setText("");
        }
        String tankLat = data.get("tank_lat") != null ? data.get("tank_lat").toString() : "";
        String tankLon = data.get("tank_lon") != null ? data.get("tank_lon").toString() : "";
        if (tankLat.length() > 0 && tankLon.length() > 0) {
            tankCoordinateTextView.setText(tankLat + "," + tankLon);
        }
        else {
            tankCoordinateTextView.setText("");
        }
    }

    /**
     * Place (or replace) tank marker using tank coordinates from the supplied assignment part.
     */
    private void placeTankMarker(WasteDisposalsContainingAssignmentPart assignmentPart, boolean centerMap, boolean animateCamera) {
        // Both coordinate strings must be non-empty to place a marker. Otherwise any existing
        // marker is removed.
        if (assignmentPart.tank_lat != null && assignmentPart.tank_lat.length() > 0 &&
                assignmentPart.tank_lon != null && assignmentPart.tank_lon.length() > 0) {
            placeTankMarker(assignmentPart.tank_lat, assignmentPart.tank_lon, centerMap, animateCamera);
        }
        else {
            removeTankMarker();
        }
    }

    /**
     * Place (or replace) tank marker using supplied lat/long strings.
     */
    private void placeTankMarker(String lat, String lon, boolean centerMap, boolean animateCamera) {
        // Double.parseDouble throws NumberFormatException for text that is not a number, so the
        // stored coordinates must be numeric strings.
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        LatLng latLng = new LatLng(latitude, longitude);
        placeTankMarker(latLng, centerMap, animateCamera);
    }

    /**
     * Place (or replace) tank marker at the supplied position.
     */
    private void placeTankMarker(LatLng latLng, boolean centerMap, boolean animateCamera) {
        if (centerMap) {
            // Zoom level 16 is used both when animating the camera and when moving it directly.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            if (animateCamera)
                map.animateCamera(cameraUpdate);
            else
                map.moveCamera(cameraUpdate);
        }

        // The old marker is removed first, so the map holds at most one tank or feature marker.
        removeTankMarker();

        mapMarker = map.addMarker(new MarkerOptions().position(latLng)
                .icon(getBitmapDescriptor(R.drawable.icon_mapmarker_truck)));
    }

    /**
     * Helper for using a drawable resource as a map icon.
     *
     * @param id Drawable resource id.
     * @return The BitmapDescriptor for the drawable.
     */
    private BitmapDescriptor getBitmapDescriptor(int id) {
        // Draws the drawable onto a bitmap at its intrinsic size, because marker icons need a
        // bitmap. A drawable with no intrinsic size would give a bitmap with no pixels.
        Drawable vectorDrawable = activity.getDrawable(id);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        vectorDrawable.setBounds( 0, 0, w, h );
        Bitmap bm = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bm );
        vectorDrawable.draw( canvas );
        return BitmapDescriptorFactory.fromBitmap( bm );
    }

    /**
     * Places an invisible marker for the selected Norkart feature and shows its info window.
     */
    private void placeFeatureMarker(LatLng latLng, NorkartWMSFeatureInfo.Feature feature) {
        // The feature marker replaces the tank marker and is fully transparent, so only its info
        // window shows. The anchor at (0.5, 1.0) puts the window's tip at the bottom centre of the
        // invisible icon.
        removeTankMarker();

        // Must be set before showInfoWindow, because the info window adapter reads it.
        this.selectedFeature = feature;

        mapMarker = map.addMarker(new MarkerOptions().position(latLng).alpha(0).infoWindowAnchor(0.5f,1.0f));

        mapMarker.showInfoWindow();
    }

    /**
     * Remove tank marker if present.
     */
    private void removeTankMarker() {
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
    }

    /**
     * Helper for displaying the waste disposal editor dialog.
     */
    private void showWasteDisposalEditorDialog(View rootView, String partUuid, WasteDisposal wasteDisposal) {
        // Create or get UUID for new or edited waste disposal.
        final String disposalUuid = wasteDisposal != null ? wasteDisposal.uuid : UUID.randomUUID().toString();
        // Both adapters start empty and are refilled by the cross-filtering subscriptions below.
        final ArrayAdapter<String> wasteTypeArrayAdapter = new ArrayAdapter<>(this.activity, R.layout.spinneritem_simple, new ArrayList<String>());
        final ArrayAdapter<String> disposalLocationArrayAdapter = new ArrayAdapter<>(this.activity, R.layout.spinneritem_simple, new ArrayList<String>());
        // textChanges emits once on subscribe. These flags skip opening the dropdown for that
        // first emission.
        final boolean onStartupOfEditField[] = {true, true}; // First index for waste type field, second for disposal location field.
        final View dialogLayout = this.activity.getLayoutInflater().inflate(R.layout.dialog_edit_waste_disposal, null);
        final AutoCompleteTextView wasteTypeField = (AutoCompleteTextView) dialogLayout.findViewById(R.id.waste_type_edittext);
        final AutoCompleteTextView disposalLocationField = (AutoCompleteTextView) dialogLayout.findViewById(R.id.disposal_location_edittext);
        final EditText amountField = (EditText) dialogLayout.findViewById(R.id.amount_edittext);
        final EditText commentField = (EditText) dialogLayout.findViewById(R.id.comment_edittext);

        new AlertDialog.Builder(this.activity)
                .setTitle(wasteDisposal == null ? "Ny tømming" : "Rediger tømming")
                .setView(dialogLayout)
                .setPositiveButton("Lagre", new WasteDisposalEditorClickListener(this, wasteTypeField, disposalLocationField, disposalUuid, amountField, commentField, partUuid))
                .setNegativeButton("Avbryt", (dialog, which) -> dialog.dismiss())
                .create()
                .show();

        // Dynamically update possible disposal location options when waste type is selected.
        RxTextView.textChanges(wasteTypeField)
                .takeUntil(RxView.detaches(dialogLayout))
                .subscribe(wasteTypeText -> {
                    // Picking a waste type narrows the location list to places that accept it.
                    // Unknown text leaves the list unfiltered.
                    final WasteType filterWasteType = getWasteTypeByName(wasteTypeText.toString());
                    final List<String> selectedDisposalLocations = getFilteredDisposalLocationNames(filterWasteType);
                    disposalLocationArrayAdapter.clear();
                    disposalLocationArrayAdapter.addAll(selectedDisposalLocations);
                    // Clearing the field after the first emission opens the full dropdown again.
                    if (!onStartupOfEditField[0] && "".equals(wasteTypeText.toString())) {
                        wasteTypeField.showDropDown();
                    }
                    onStartupOfEditField[0] = false;
                });

        // Dynamically update possible waste type options when disposal location is selected.
        RxTextView.textChanges(disposalLocationField)
                .takeUntil(RxView.detaches(dialogLayout))
                .subscribe(disposalLocationText -> {
                    final DisposalLocation filterDisposalLocation = getDisposalLocationByName(disposalLocationText.toString());
                    final List<String> selectedWasteTypes = getFilteredWasteTypeNames(filterDisposalLocation);
                    wasteTypeArrayAdapter.clear();
                    wasteTypeArrayAdapter.addAll(selectedWasteTypes);
                    if (!onStartupOfEditField[1] && "".equals(disposalLocationText.toString())) {
                        disposalLocationField.showDropDown();
                    }
                    onStartupOfEditField[1] = false;
                });

        // Set values for selectable waste types and disposal locations.
        final List<String> selectedDisposalLocations = getFilteredDisposalLocationNames(getWasteTypeByName(wasteDisposal != null ? wasteDisposal.waste_type_name : null));
        disposalLocationArrayAdapter.clear();
        disposalLocationArrayAdapter.addAll(selectedDisposalLocations);
        disposalLocationField.setAdapter(disposalLocationArrayAdapter);
        final List<String> selectedWasteTypes = getFilteredWasteTypeNames(getDisposalLocationByName(wasteDisposal != null ? wasteDisposal.disposal_location_name : null));
        wasteTypeArrayAdapter.clear();
        wasteTypeArrayAdapter.addAll(selectedWasteTypes);
        wasteTypeField.setAdapter(wasteTypeArrayAdapter);

        // If this is an edit, pre-populate the corresponding input fields.
        if (wasteDisposal != null) {
            // Setting these texts fires the textChanges subscribers, which filter the lists again
            // from the filled values.
            wasteTypeField.setText(wasteDisposal.waste_type_name);
            disposalLocationField.setText(wasteDisposal.disposal_location_name);
            amountField.setText(wasteDisposal.amount);
            commentField.setText(wasteDisposal.comment);
        }
    }

    /**
     * Lagre in the waste disposal editor: stores the disposal on the part. The dialog hands its
     * fields in through WasteDisposalEditorClickListener.
     */
    void onWasteDisposalEditorDialogClick(AutoCompleteTextView wasteTypeField, AutoCompleteTextView disposalLocationField, String disposalUuid, EditText amountField, EditText commentField, String partUuid, DialogInterface dialog, int which) {
        final WasteType wasteType = getWasteTypeByName(wasteTypeField.getText().toString());
        final DisposalLocation disposalLocation = getDisposalLocationByName(disposalLocationField.getText().toString());
        Map<String, Object> wasteDisposalValues = new HashMap<>();
        wasteDisposalValues.put("uuid", disposalUuid);
        wasteDisposalValues.put("disposal_location_id", disposalLocation != null ? disposalLocation.id : 0);
        wasteDisposalValues.put("disposal_location_name", disposalLocationField.getText().toString());
        wasteDisposalValues.put("waste_type_id", wasteType != null ? wasteType.id : 0);
        wasteDisposalValues.put("waste_type_name", wasteTypeField.getText().toString());
        wasteDisposalValues.put("amount", amountField.getText().toString());
        wasteDisposalValues.put("comment", commentField.getText().toString());
        Map<String, Map<String, Object>> children = new HashMap<>();
        children.put(disposalUuid, wasteDisposalValues);
        Map<String, Object> values = new HashMap<>();
        values.put("waste_disposals", children);
        Map<String, Map<String, Object>> updates = new HashMap<>();
        updates.put(partUuid, values);
        this.application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(this.assignmentUuid, "parts", updates));
        dialog.dismiss();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is read before the map entry is removed, because it is needed to detach the
        // page below.
        View rootView = this.uuidToViewMap.get(object);
        this.uuidToPositionMap.remove(object);
        this.uuidToViewMap.remove(object);
        this.uuidToFromFieldBinderMap.remove(object);
        this.uuidToToFieldBinderMap.remove(object);
        this.uuidToWeatherFieldBinderMap.remove(object);
        this.uuidToDimensionFieldBinderMap.remove(object);
        this.uuidToMaterialFieldBinderMap.remove(object);
        this.uuidToDirectionFieldBinderMap.remove(object);
        this.uuidToTypeFieldBinderMap.remove(object);
        this.uuidToPreparationFieldBinderMap.remove(object);
        this.uuidToCameraFieldBinderMap.remove(object);
        this.uuidToRemarkFieldBinderMap.remove(object);
        this.uuidToConclusionFieldBinderMap.remove(object);
        this.uuidToManholeRadioButtonsBinderMap.remove(object);
        this.uuidToVolumeFieldBinderMap.remove(object);
        this.uuidToVolumeUnitFieldBinderMap.remove(object);
        this.uuidToTankCodeFieldBinderMap.remove(object);
        this.uuidToGnrFieldBinderMap.remove(object);
        this.uuidToBnrFieldBinderMap.remove(object);
        this.uuidToSIDFieldBinderMap.remove(object);
        // Dropping the video rows means a rebuilt page starts a fresh list in
        // instantiateInspectionItem.
        this.uuidToVideoViewInfosMap.remove(object);
        this.uuidToDeviationCheckBoxBinderMap.remove(object);
        this.uuidToTemperatureFieldBinderMap.remove(object);
        this.uuidToMeasureTimeFieldBinderMap.remove(object);
        this.uuidToEntryOkFieldBinderMap.remove(object);
        this.uuidToExitOkFieldBinderMap.remove(object);
        this.uuidToSeparatorsOkFieldBinderMap.remove(object);
        this.uuidToSensorCleanedFieldBinderMap.remove(object);
        this.uuidToFilterCleanedFieldBinderMap.remove(object);
        this.uuidToWaterLevelAtArrivalFieldBinderMap.remove(object);
        this.uuidToFatLevelAtArrivalFieldBinderMap.remove(object);
        this.uuidToAlarmOkFieldBinderMap.remove(object);
        this.uuidToTestingAccessFieldBinderMap.remove(object);
        this.uuidToSampleAcquiredFieldBinderMap.remove(object);
        this.uuidToFatOutFieldBinderMap.remove(object);
        this.uuidToCleanedFieldBinderMap.remove(object);
        this.uuidToFatLayerFieldBinderMap.remove(object);
        this.uuidToKeyedBinderMapMap.remove(object);
        this.uuidToKeyedViewMapMap.remove(object);
        // Removing the view from its parent detaches it, which ends every RxView subscription on
        // the page that uses takeUntil(detaches).
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }
    }

    /**
     * Keeps the video rows in step with inspection.videos: rows for removed videos are dropped,
     * existing rows get new names, and rows are added for new videos.
     */
    private void updateVideoList(View view, Inspection inspection) {
        // An inspection with one legacy video and an empty videos map is migrated by writing that
        // video into videos. The method returns at once, and the rows are built on a later call
        // once the migrated part arrives.
        if((inspection.video != null && inspection.video.uuid != null) && ((inspection.videos == null || inspection.videos.size() == 0))) {
            // We have an "old-style" inspection with only one video and no videos mapping. Migrate!
            Map<String, Object> videoMigrationPropertiesMap = new HashMap<>();
            videoMigrationPropertiesMap.put("name", inspection.video.name);
            videoMigrationPropertiesMap.put("uuid", inspection.video.uuid);
            videoMigrationPropertiesMap.put("sha1", inspection.video.sha1);
            videoMigrationPropertiesMap.put("extension", inspection.video.extension);

            Map<String, Object> videosMigrationMap = new HashMap<>();
            videosMigrationMap.put(inspection.video.uuid, videoMigrationPropertiesMap);

            Map<String, Object> videosMigrationWrapperMap = new HashMap<>();
            videosMigrationWrapperMap.put("videos", videosMigrationMap);

            Map<String, Object> inspectionUpdateMap = new HashMap<>();
            inspectionUpdateMap.put(inspection.uuid, videosMigrationWrapperMap);

            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", inspectionUpdateMap));
            return;
        }

        // Use a LinkedHashMap for inspection.videos to ensure insert order is preserved in memory
        if(inspection.videos == null) {
            inspection.videos = new LinkedHashMap<>();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());
        ViewGroup videoList = view.findViewById(R.id.video_list);
        // The list is created in instantiateInspectionItem, and is read here without a null check.
        List<VideoViewInfo> videoViewInfosForPart = uuidToVideoViewInfosMap.get(inspection.uuid);
        Set<String> existingUuids = new HashSet<>();

        // The iterator's own remove is used, so rows can be dropped while the list is being
        // walked.
        for (Iterator iterator = videoViewInfosForPart.iterator(); iterator.hasNext(); ) {
            VideoViewInfo videoViewInfo = (VideoViewInfo) iterator.next();
            if (!inspection.videos.containsKey(videoViewInfo.uuid)) {
                videoList.removeView(videoViewInfo.view);
                iterator.remove();
                continue;
            }
            existingUuids.add(videoViewInfo.uuid);
            // Only overwrite the field when the stored name differs and the name field has no focus,
            // so text the user is typing is not replaced by a model refresh.
            if (!inspection.videos.get(videoViewInfo.uuid).name.equals(videoViewInfo.lastKnownName) && !videoViewInfo.editText.isFocused()) {
                videoViewInfo.editText.setText(inspection.videos.get(videoViewInfo.uuid).name);
                // Button visibility is rechecked together with the name, because the local file
                // can disappear after the row was built.
                videoViewInfo.videoEditObservationButton.setVisibility(videoViewInfo.videoFile.exists() ? View.VISIBLE : View.GONE);
            }
        }
        // Rows are added in the map's iteration order.
        for (Map.Entry<String, Video> videoEntry : inspection.videos.entrySet()) {
            if (!existingUuids.contains(videoEntry.getKey())) {
                final Video video = videoEntry.getValue();
                View videoItemView = layoutInflater.inflate(R.layout.item_video, videoList, false);
                EditText videoFilenameEditText = videoItemView.findViewById(R.id.video_filename_edittext);
                View videoDeleteButton = videoItemView.findViewById(R.id.video_delete_button);
                View videoObservationEditorButton = videoItemView.findViewById(R.id.video_observation_editor_button);

                videoFilenameEditText.setText(videoEntry.getValue().name);

                // Update and add row to view
                videoList.addView(videoItemView);

                // Local file name is "<video uuid>.<extension>" inside the videos folder.
                File videoFile = new File(application.getFileLocationForVideos(), video.uuid + '.' + video.extension);

                final VideoViewInfo videoViewInfo = new VideoViewInfo(videoEntry.getKey(), videoItemView, videoFilenameEditText, video.name, videoObservationEditorButton, videoFile);
                videoViewInfosForPart.add(videoViewInfo);

                // Subscribe to updates
                RxTextView.textChanges(videoFilenameEditText).takeUntil(RxView.detaches(videoFilenameEditText)).subscribe(charSequence -> {
                    String newText = charSequence.toString();
                    if (!newText.equals(videoViewInfo.lastKnownName)) {
                        videoViewInfo.lastKnownName = FileUtil.sanitizeFilename(newText);

                        Map<String, Object> updatePropertiesMap = new HashMap<>();
                        updatePropertiesMap.put("name", videoViewInfo.lastKnownName);

                        Map<String, Object> videosMigrationMap = new HashMap<>();
                        videosMigrationMap.put(video.uuid, updatePropertiesMap);

                        Map<String, Object> videosUpdateWrapperMap = new HashMap<>();
                        videosUpdateWrapperMap.put("videos", videosMigrationMap);

                        Map<String, Object> partUpdateMap = new HashMap<>();
                        partUpdateMap.put(inspection.uuid, videosUpdateWrapperMap);

                        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdateMap));
                    }
                });
                RxView.clicks(videoDeleteButton).takeUntil(RxView.detaches(videoDeleteButton)).subscribe(o -> {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext());
                    alertDialogBuilder
                            .setTitle("Vil du slette videoelementet med navn " + video.name + "?")
                            .setPositiveButton("Slett", (dialog, which) -> {
                                dialog.dismiss();
                                application.getModelSyncManager().applyMutation(new DeleteVideoMutation(assignmentUuid, inspection.uuid, videoEntry.getValue().uuid));
                            })
                            .setNegativeButton("Avbryt", (dialog, which) -> dialog.cancel());

                    alertDialogBuilder.show();
                });

                // The editor button is wired only when the file exists at build time. The click
                // checks again, because the file may have been removed since.
                if (videoFile.exists()) {
                    RxView.clicks(videoObservationEditorButton).takeUntil(RxView.detaches(videoObservationEditorButton)).subscribe(o -> {
                        if (videoFile.exists()) {
                            showVideoObservationEditorDialog(inspection, view, video);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                            alertDialogBuilder
                                    .setTitle("Videofilen er ikke lenger tilgjengelig")
                                    .setMessage("På grunn av plassmangel på enheten er denne videofilen slettet lokalt, og denne funksjonen kan dessverre ikke brukes lenger.")
                                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

                            alertDialogBuilder.show();
                        }
                    });
                } else {
                    videoObservationEditorButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the strip from scratch. Each thumbnail remembers its index in the map's iteration
     * order, so the browser opens at the tapped image. A null map leaves the strip empty.
     */
    private void fillImagesContainer(final Map<String, ImageAnnotated> imagesMap, LayoutInflater layoutInflater, ViewGroup imagesContainer) {
        imagesContainer.removeAllViews();
        if (imagesMap != null) {
            int counter = -1;
            for (Map.Entry<String, ImageAnnotated> imagesEntry : imagesMap.entrySet()) {
                counter++;
                int position = counter;
                ImageAnnotated image = imagesEntry.getValue();
                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.imageitem_rounded_framed_light, imagesContainer, false);
                imagesContainer.addView(imageView);
                File imageFile = image.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                Picasso.get().load(imageFile).into(imageView);
                RxView.clicks(imageView).takeUntil(RxView.detaches(imageView)).subscribe(o -> activity.runImageBrowser(imagesMap.values(), position));
            }
        }
    }

    /**
     * Unlike the image strip, a null map leaves the container as it was, because removeAllViews
     * runs only inside the null check.
     */
    private void fillAttachmentsContainer(final Map<String, Attachment> attachmentMap, LayoutInflater layoutInflater, ViewGroup attachmentsContainer) {
        if (attachmentMap != null) {
            attachmentsContainer.removeAllViews();
            int counter = -1;
            for (Map.Entry<String, Attachment> imagesEntry : attachmentMap.entrySet()) {
                counter++;
                int position = counter;
                Attachment attachment = imagesEntry.getValue();
                TextView attachmentTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.attachmentitem_rounded_framed_light, attachmentsContainer, false);
                attachmentsContainer.addView(attachmentTextView);
                String extension = FileUtil.getExtension(attachment.attachmentOriginalFilename);
                // Each attachment is labelled with its file extension in upper case, for example
                // "pdf" becomes "PDF".
                attachmentTextView.setText(extension.toUpperCase());
                RxView.clicks(attachmentTextView).takeUntil(RxView.detaches(attachmentTextView)).subscribe(o -> activity.runAttachmentBrowser(attachmentMap.values(), position));
            }
        }
    }

    private void fillObservationsContainer(Inspection inspection, LayoutInflater layoutInflater, View observationView) {
        ViewGroup observationsContainer = observationView.findViewById(R.id.observations_container);
        observationsContainer.removeAllViews();
        // Observations are drawn in the order getSortedObservations returns. Types that cannot be
        // resolved, even after the legacy conversion, are skipped.
        List<Observation> values = inspection.getSortedObservations();
        for (Observation observation : values) {
            // Map old observation type codes to their current ones
            String observationTypeCode = observation.type;
            if (oldObservationTypeConversions.containsKey(observationTypeCode)) {
                observationTypeCode = oldObservationTypeConversions.get(observationTypeCode);
            }
            ObservationType observationType = observationTypeMap.get(observationTypeCode);

            if (observationType == null) {
                continue;
            }

            Resources resources = observationView.getResources();
            int obsCol;
            int icon;
            // The grade sets the colour and icon, and anything other than "1" to "4" uses the
            // no-grade style. The terminal codes below then override both.
            if (observation.grade == null) {
                obsCol = resources.getColor(R.color.observation_grading_none);
                icon = R.drawable.icon_observation_grade_none;
            } else {
                switch (observation.grade) {
                    case "1":
                        obsCol = resources.getColor(R.color.observation_grading_1);
                        icon = R.drawable.icon_observation_grade_1;
                        break;
                    case "2":
                        obsCol = resources.getColor(R.color.observation_grading_2);
                        icon = R.drawable.icon_observation_grade_2;
                        break;
                    case "3":
                        obsCol = resources.getColor(R.color.observation_grading_3);
                        icon = R.drawable.icon_observation_grade_3;
                        break;
                    case "4":
                        obsCol = resources.getColor(R.color.observation_grading_4);
                        icon = R.drawable.icon_observation_grade_4;
                        break;
                    default:
                        obsCol = resources.getColor(R.color.observation_grading_none);
                        icon = R.drawable.icon_observation_grade_none;
                }
            }
            View observationItem = layoutInflater.inflate(R.layout.observation_item, observationsContainer, false);

            String typeCode = observationType.code;
            int textCol = resources.getColor(android.R.color.white);
            float textSize = 15;
            // Start, finish and abort codes get the terminal colour and their own icon. Abort also
            // shows a larger "!" in that colour.
            switch (observationType.code) {
                case "IF":
                case "SF":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_end;
                    typeCode = "";
                    break;
                case "IA":
                case "SA":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_aborted;
                    typeCode = "!";
                    textCol = obsCol;
                    textSize = 20;
                    break;
                case "SI":
                case "SS":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_start;
                    typeCode = "";
                    break;
            }
            TextView heading = observationItem.findViewById(R.id.heading_textview);
            TextView type = observationItem.findViewById(R.id.type_textview);
            TextView grade = observationItem.findViewById(R.id.grade_textview);

            type.setBackgroundResource(icon);
            type.setText(typeCode);
            type.setTextColor(textCol);
            type.setTextSize(textSize);

            // The grade text is shown only for graded types.
            if (observationType.graded) {
                grade.setText(String.valueOf(observation.grade));
            } else {
                grade.setVisibility(View.GONE);
            }

            View backgroundWrapper = observationItem.findViewById(R.id.background_container);
            backgroundWrapper.setBackgroundColor(obsCol);
            // Builds the code suffix. Example: graded type "DO" with grade "2" and secondary "A"
            // gives "DO2-A". For RE with secondary KL and clock "3,9", the first clock value is
            // padded to two digits, giving "RE-KL03" when RE is not graded.
            String headingSuffix = observationType.code + (observationType.graded ? observation.grade : "");
            if (observation.secondary != null && observation.secondary.length() > 0) {
                headingSuffix += "-" + observation.secondary;
                if ("RE".equals(observationType.code) && "KL".equals(observation.secondary)) {
                    if (observation.clock != null && observation.clock.length() > 0) {
                        // Zero-pad the first clock value to two digits
                        String[] tokens = observation.clock.split("[,-]", 2);
                        for (int i = tokens[0].length(); i < 2; ++i) {
                            headingSuffix += "0";
                        }
                        headingSuffix += tokens[0];
                    }
                }
            }
            if (observation.tertiary != null && observation.tertiary.length() > 0) {
                headingSuffix += "-" + observation.tertiary;
            }
            heading.setText(observationType.label + " (" + headingSuffix + ")");
            TextView position = observationItem.findViewById(R.id.position_textview);
            // One decimal, with the point replaced by a comma. For example 2.5 gives "2,5m".
            position.setText(String.format("%.1f", Float.valueOf(observation.position)).replace('.', ',') + 'm');
            // Editing existing observation
            if (!"SI".equals(observationType.code) && !"SS".equals(observationType.code)) {
                RxView.clicks(backgroundWrapper).takeUntil(RxView.detaches(backgroundWrapper)).subscribe(o -> {
                    if (activity.assignmentEditable) {
                        showEditObservationDialog(inspection, observationView, observation);
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });

                // Delete button
                View deleteButton = observationItem.findViewById(R.id.delete_observation_button);
                RxView.clicks(deleteButton).takeUntil(RxView.detaches(deleteButton)).subscribe(o -> {
                    if (activity.assignmentEditable) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(observationView.getContext());
                        alertDialogBuilder
                                .setTitle("Slett observasjon?")
                                .setNegativeButton("Avbryt", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setPositiveButton("Slett", (dialog, which) -> {
                                    application.getModelSyncManager().applyMutation(new DeleteObservationMutation(assignmentUuid, inspection.uuid, observation.uuid));
                                    dialog.dismiss();
                                });

                        alertDialogBuilder.show();
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });
            } else {
                RxView.clicks(backgroundWrapper).takeUntil(RxView.detaches(backgroundWrapper)).subscribe(o -> {
                    if (activity.assignmentEditable) {
                        showEditStartInspectionDialog(inspection, observationView, observation);
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });

                // Start observations cannot be deleted
                View deleteButton = observationItem.findViewById(R.id.delete_observation_button);
                deleteButton.setVisibility(View.GONE);
            }
            TextView remark = observationItem.findViewById(R.id.remark_textview);
            remark.setText(observation.remark);

            ImageView observationImage = observationItem.findViewById(R.id.observation_image);
            // Only the first image in the observation's map is shown as its thumbnail.
            if (observation.images != null && observation.images.size() > 0 && observationImage != null) {
                Iterator<ImageAnnotated> iterator = observation.images.values().iterator();
                if (iterator.hasNext()) {
                    ImageAnnotated observationImageModel = iterator.next();
                    File imageFile = observationImageModel.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                    Picasso.get().load(imageFile).into(observationImage);
                }
            }

            observationsContainer.addView(observationItem);
        }
    }

    /**
     * Builds the remark from the form state. DE gives "<label> til <secondary>", OG appends the
     * secondary label, and ME gives "fra <secondary label> til <tertiary label>". Any other type
     * appends grade, secondary, tertiary and clock parts. For example, a graded type with clock,
     * grade "2" and clock "3" gives "<label>, Gradering 2, Kl 3".
     */
    private static String generateRemark(EditObservationFormState editObservationFormState) {
        String remark = "";
        if (editObservationFormState.type != null) {
            remark = editObservationFormState.type.label;
            if ("DE".equals(editObservationFormState.type.code)) {
                remark += " til " + editObservationFormState.secondary;
            } else if ("OG".equals(editObservationFormState.type.code)) {
                String rawPart = editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary);
                // Lowercases only the first "Til" in the label, so it reads naturally after the
                // type label.
                String slightlyModifiedPart = rawPart != null ? rawPart.replaceFirst("Til", "til") : rawPart;
                remark += " " + slightlyModifiedPart;
            } else if ("ME".equals(editObservationFormState.type.code)) {
                remark += " fra " + editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary) + " til " + editObservationFormState.type.getTertiaryLabelFromValue(editObservationFormState.tertiary);
            } else {
                if (editObservationFormState.type.graded && editObservationFormState.grade != null && editObservationFormState.grade.length() > 0) {
                    remark += ", Gradering " + editObservationFormState.grade;
                }
                if (editObservationFormState.type.hasSecondarySelector()) {
                    // RE with KL and TK with N are left out, because that selection adds nothing
                    // to the remark.
                    if (editObservationFormState.secondary != null && editObservationFormState.secondary.length() > 0 && !("RE".equals(editObservationFormState.type.code) && "KL".equals(editObservationFormState.secondary)) && !("TK".equals(editObservationFormState.type.code) && "N".equals(editObservationFormState.secondary))) {
                        remark += ", " + editObservationFormState.type.secondaryLabel + ": " + editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary);
                    }
                }
                if (editObservationFormState.type.hasTertiary()) {
                    if (editObservationFormState.tertiary != null && !editObservationFormState.tertiary.equals("")) {
                        remark += ", " + editObservationFormState.type.tertiaryLabel + ": " + editObservationFormState.type.getTertiaryLabelFromValue(editObservationFormState.tertiary);
                    }
                }
                if (editObservationFormState.type.clock) {
                    if (editObservationFormState.clock != null && editObservationFormState.clock.length( ) > 0) {
                        remark += ", Kl " + editObservationFormState.clock;
                    }
                }
            }
        }
        return remark;
    }

    /**
     * Each forwarder records the state for a MapView created later, and passes the call on to the
     * MapView if the dialog is open now.
     */
    public void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        created = true;
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        started = true;
        if (mapView != null) {
            mapView.onStart();
        }
    }

    public void onResume() {
        resumed = true;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        resumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onStop() {
        started = false;
        if (mapView != null) {
            mapView.onStop();
        }
    }

    public void onDestroy() {
        created = false;
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Opens a video player with seek controls and an observation form that can capture the current
     * frame as an image. All player resources are released when the dialog view detaches.
     */
    private void showVideoObservationEditorDialog(Inspection inspection, View anchor, Video video) {
        anchor.getRootView().requestFocus();

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        ScrollView dialogView = (ScrollView) inflater.inflate(R.layout.dialog_video_observation_editor, null);

        View videoViewContainer = dialogView.findViewById(R.id.video_view_container);
        videoObservationEditorVideoView = dialogView.findViewById(R.id.video_view);
        ProgressBar videoProgress = dialogView.findViewById(R.id.video_progress);
        TextView videoPosition = dialogView.findViewById(R.id.video_position);
        View controlVideoGotoStart = dialogView.findViewById(R.id.control_video_goto_start);
        View controlVideoBack30Sec = dialogView.findViewById(R.id.control_video_back_30sec);
        View controlVideoBack10Sec = dialogView.findViewById(R.id.control_video_back_10sec);
        View controlVideoPause = dialogView.findViewById(R.id.control_video_pause);
        View controlVideoPlay = dialogView.findViewById(R.id.control_video_play);
        View controlVideoForward10sec = dialogView.findViewById(R.id.control_video_forward_10sec);
        View controlVideoForward30sec = dialogView.findViewById(R.id.control_video_forward_30sec);
        View controlVideoGotoEnd = dialogView.findViewById(R.id.control_video_goto_end);

        View addObservationButton = dialogView.findViewById(R.id.add_observation_button);
        ViewGroup editObservationFormContainer = dialogView.findViewById(R.id.edit_observation_form_container);
        View editObservationButtons = dialogView.findViewById(R.id.edit_observation_buttons);
        View editObservationCancelButton = dialogView.findViewById(R.id.edit_observation_cancel);
        View editObservationSaveButton = dialogView.findViewById(R.id.edit_observation_save);

        // The dismiss listener deletes a new observation that gained images but was never saved,
        // then resets every shared editor field, so the next dialog starts clean.
        editObservationDialog =
            new AlertDialog.Builder(anchor.getContext())
                .setTitle("Video")
                .setView(dialogView)
                .setPositiveButton("Lukk", (dialog, which) -> { dialog.dismiss(); })
                .setOnDismissListener(dialog -> {
                    if (editObservationImagesAdded && editObservationObject == null && editObservationUuid != null) {
                        application.getModelSyncManager().applyMutation(
                            new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                        );
                    }

                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;

                    // Completing the subject ends the form's state subscriptions.
                    if (videoObservationEditorSubject != null) {
                        videoObservationEditorSubject.onComplete();
                        videoObservationEditorSubject = null;
                        videoObservationEditorState = null;
                    }
                    editObservationObject = null;
                    editObservationUuid = null;
                    editObservationImageContainer = null;
                    editObservationImagesAdded = false;

                    videoObservationEditorVideoView = null;
                    videoObservationEditorPrevContainerWidth = 0;
                    videoObservationEditorPrevContainerHeight = 0;
                })
                .create();
        editObservationDialog.show();
        editObservationDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        editObservationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editObservationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // LibVLC options: start paused on the first frame, pause at the end instead of stopping,
        // never drop or skip frames, and log verbosely.
        List<String> args = new ArrayList<>();
        args.add("--no-drop-late-frames");
        args.add("--no-skip-frames");
        args.add("--rtsp-tcp");
        args.add("--network-caching=150");
        args.add("--clock-jitter=0");
        args.add("--clock-synchro=0");
        args.add("--start-paused");
        args.add("--play-and-pause");
        args.add("-vvv");

        LibVLC libVLC = new LibVLC(anchor.getContext(), args);
        final MediaPlayer mediaPlayer = new MediaPlayer(libVLC);
        // The last argument makes the player render into a TextureView. That is what lets
        // textureView.getBitmap capture the current frame.
        mediaPlayer.attachViews(videoObservationEditorVideoView, null, false, true);
        TextureView textureView = videoObservationEditorVideoView.findViewById(R.id.texture_video);
        textureView.setOpaque(false);

        Media media = null;
        File localVideoFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
        // A local copy plays from disk. Otherwise the video streams from the backend download path
        // for this assignment.
        if (localVideoFile.exists()) {
            media = new Media(libVLC, Uri.parse("file://"+ localVideoFile));
        } else {
            Uri uri = Uri.parse(anchor.getContext().getResources().getString(R.string.app_backend) + "report/"+assignmentUuid+"/media/videodownload/"+ video.uuid +"."+ video.extension +"/video."+ video.extension);
            media = new Media(libVLC, uri);
        }

        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_ORIGINAL);
        mediaPlayer.setMedia(media);
        // The media is released straight after setMedia, because the player holds its own
        // reference to it.
        media.release();
        mediaPlayer.setVideoTrack(0);
        // With --start-paused the player loads but waits for the play control.
        mediaPlayer.play();
        // The player and the engine are let go when the dialog closes
        RxView.detaches(dialogView).take(1).subscribe(u -> {
            mediaPlayer.stop();
            mediaPlayer.release();
            libVLC.release();
        });

        // Periodically fit the video into its container (honouring the sample aspect ratio) and update progress/controls
        Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(RxView.detaches(dialogView))
            .subscribe(val -> {
                IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
                if (track != null) {
                    int availableWidth = videoViewContainer.getWidth();
                    float availableHeight = videoViewContainer.getHeight();
                    int videoWidth = track.width;
                    int videoHeight = track.height;

                    // This corrects for non-square pixels using the sample aspect ratio. SAR 16:15
                    // on 720x576 widens the frame to 720*16/15 = 768x576. SAR 8:9 instead
                    // heightens it to 576*9/8 = 648, giving 720x648. sarNum > 0 and sarDen > 0 keep
                    // both divisions defined. When sarNum equals sarDen nothing changes.
                    if (track.sarNum > 0 && track.sarDen > 0 && track.sarNum != track.sarDen) {
                        if (track.sarNum > track.sarDen) {
                            videoWidth = videoWidth * track.sarNum / track.sarDen;
                        } else {
                            videoHeight = videoHeight * track.sarDen / track.sarNum;
                        }
                    }

                    // The container height follows its width and the corrected aspect. For
                    // example, width 1080 with a 768x576 picture gives 1080*576/768 = 810.
                    int newContainerHeight = availableWidth * videoHeight / videoWidth;
                    if (videoObservationEditorPrevContainerHeight != newContainerHeight) {
                        ViewGroup.LayoutParams p = videoViewContainer.getLayoutParams();
                        p.height = newContainerHeight;
                        videoViewContainer.setLayoutParams(p);
                        videoObservationEditorPrevContainerHeight = newContainerHeight;
                    }

                    AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)videoObservationEditorVideoView.getLayoutParams();
                    // Scale fits the picture inside the container. Continuing the example,
                    // min(1080/768, 810/576) = 1.40625. The view is placed at ((1080-768)/2,
                    // (810-576)/2) = (156, 117) and scaled about its centre, so it fills the
                    // container.
                    float scale = Math.min(availableWidth / (float)videoWidth, availableHeight / videoHeight);

                    // Layout params are changed only when the container width, the picture width
                    // or the scale has changed, so the 200 ms tick does not relayout every time.
                    if (availableWidth != videoObservationEditorPrevContainerWidth || p.width != videoWidth || videoObservationEditorVideoView.getScaleX() != scale) {
                        p.x = (int)((availableWidth-videoWidth) / 2f);
                        p.y = (int)((availableHeight-videoHeight) / 2f);
                        p.width = videoWidth;
                        p.height = videoHeight;
                        videoObservationEditorVideoView.setLayoutParams(p);
                        videoObservationEditorVideoView.setScaleX(scale);
                        videoObservationEditorVideoView.setScaleY(scale);
                        videoObservationEditorPrevContainerWidth = availableWidth;
                    }
                } else {
                    Log.d("APPA", "track is null");
                }

                long videoLength = mediaPlayer.getLength();
                long videoTime = mediaPlayer.getTime();
                // Until the length is known, the progress bar is indeterminate.
                if (videoLength > 0) {
                    videoProgress.setIndeterminate(false);
                    videoProgress.setMax((int)videoLength);
                    videoProgress.setProgress((int)videoTime);
                } else {
                    videoProgress.setIndeterminate(true);
                }

                if (mediaPlayer.isPlaying()) {
                    controlVideoPlay.setVisibility(View.GONE);
                    controlVideoPause.setVisibility(View.VISIBLE);
                } else {
                    controlVideoPlay.setVisibility(View.VISIBLE);
                    controlVideoPause.setVisibility(View.GONE);
                }
                // Example: 3725000 ms shows as "1:02:05". Once the length is known, it follows as
                // " / h:mm:ss".
                int seconds = (int)videoTime / 1000;
                int minutes = seconds / 60;
                seconds = seconds % 60;
                int hours = minutes / 60;
                minutes = minutes % 60;
                String ts = String.format("%d:%02d:%02d", hours, minutes, seconds);
                if (videoLength > 0) {
                    seconds = (int)videoLength / 1000;
                    minutes = seconds / 60;
                    seconds = seconds % 60;
                    hours = minutes / 60;
                    minutes = minutes % 60;
                    ts += String.format(" / %d:%02d:%02d", hours, minutes, seconds);
                }
                videoPosition.setText(ts);
            });

        RxView.clicks(controlVideoGotoStart).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(0); });
        // Seeking back is clamped at 0, and seeking forward at the length once it is known, so
        // setTime never gets a negative position or one past the end.
        RxView.clicks(controlVideoBack30Sec).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime()-30*1000)); });
        RxView.clicks(controlVideoBack10Sec).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime()-10*1000)); });
        RxView.clicks(controlVideoPause).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.pause(); });
        RxView.clicks(controlVideoPlay).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.play(); });
        RxView.clicks(controlVideoForward10sec).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(mediaPlayer.getLength() > 0 ? Math.min(mediaPlayer.getLength(), mediaPlayer.getTime()+10*1000) : mediaPlayer.getTime()+10*1000); });
        RxView.clicks(controlVideoForward30sec).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(mediaPlayer.getLength() > 0 ? Math.min(mediaPlayer.getLength(), mediaPlayer.getTime()+30*1000) : mediaPlayer.getTime()+30*1000); });
        // Seeks to the length reported by the player, which is 0 before it is known.
        RxView.clicks(controlVideoGotoEnd).takeUntil(RxView.detaches(dialogView)).subscribe(val -> { mediaPlayer.setTime(mediaPlayer.getLength()); });

        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(dialogView)).subscribe(new VideoObservationEditorConsumer(this, addObservationButton, editObservationButtons, editObservationSaveButton, inflater, editObservationFormContainer, dialogView, inspection, mediaPlayer, textureView, video));

        // Cancelling deletes a new observation that gained images. It then closes the form, brings
        // the close button back and resets the shared fields.
        RxView.clicks(editObservationCancelButton).takeUntil(RxView.detaches(dialogView)).subscribe(unit -> {
            if (editObservationImagesAdded && editObservationObject == null) {
                application.getModelSyncManager().applyMutation(
                    new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                );
            }

            addObservationButton.setVisibility(View.VISIBLE);
            editObservationFormContainer.removeAllViews();
            editObservationButtons.setVisibility(View.GONE);

            editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

            videoObservationEditorSubject.onComplete();
            videoObservationEditorSubject = null;
            videoObservationEditorState = null;
            editObservationObject = null;
            editObservationUuid = null;
            editObservationImageContainer = null;
            editObservationImagesAdded = false;

            InputMethodManager imm = (InputMethodManager)dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        });

        // Saving creates or replaces the observation under editObservationUuid from the form
        // state, then closes the form the same way cancel does.
        RxView.clicks(editObservationSaveButton).takeUntil(RxView.detaches(dialogView)).subscribe(u -> {
            createObservationFromState(inspection, videoObservationEditorState);
            addObservationButton.setVisibility(View.VISIBLE);
            editObservationFormContainer.removeAllViews();
            editObservationButtons.setVisibility(View.GONE);

            editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

            videoObservationEditorSubject.onComplete();
            videoObservationEditorSubject = null;
            videoObservationEditorState = null;
            editObservationObject = null;
            editObservationUuid = null;
            editObservationImageContainer = null;
            editObservationImagesAdded = false;

            InputMethodManager imm = (InputMethodManager)dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        });
    }

    /**
     * Add observation in the video editor: opens an observation form below the video. The dialog
     * hands its views and player in through VideoObservationEditorConsumer.
     */
    void onVideoObservationEditorDialogEvent(View addObservationButton, View editObservationButtons, View editObservationSaveButton, LayoutInflater inflater, ViewGroup editObservationFormContainer, ScrollView dialogView, Inspection inspection, MediaPlayer mediaPlayer, TextureView textureView, Video video, Unit unit) {
        addObservationButton.setVisibility(View.GONE);
        editObservationButtons.setVisibility(View.VISIBLE);

        videoObservationEditorState = new EditObservationFormState();
        videoObservationEditorSubject = BehaviorSubject.createDefault(videoObservationEditorState);
        editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

        // The BehaviorSubject replays the initial state at once, so the save button starts
        // disabled until a type and a position are set.
        videoObservationEditorSubject.subscribe(state -> {
                editObservationSaveButton.setEnabled(
                    state.type != null &&
                        state.position != null &&
                        (!state.type.graded || (state.grade != null && state.grade.length() > 0)) &&
                        (!state.type.clock || (state.clock != null && state.clock.length() > 0)) &&
                        (!state.type.hasSecondarySelector() || state.type.allowSecondaryEmpty || (state.secondary != null && state.secondary.length() > 0)) &&
                        (!state.type.hasTertiary() || state.type.allowTertiaryEmpty || (state.tertiary != null && state.tertiary.length() > 0))
                );
            },
            err -> Log.e("APPA", "state update failed"),
            () -> Log.d("APPA", "state update completed")
        );

        View editObservationView = inflater.inflate(R.layout.dialog_edit_observation, editObservationFormContainer, false);
        editObservationFormContainer.addView(editObservationView);

        // Frames captured in this form are stored under this uuid before the observation itself is
        // saved.
        editObservationUuid = UUID.randomUUID().toString();
        editObservationObject = null;

        editObservationImageContainer = editObservationView.findViewById(R.id.images_container);
        editObservationImagesAdded = false;

        // Posted so the scroll runs after the form has been laid out, which makes the new form
        // visible at the bottom.
        editObservationFormContainer.post(() -> { dialogView.fullScroll(ScrollView.FOCUS_DOWN); });

        prepareEditObservationForm(editObservationView, inspection, null, videoObservationEditorState, videoObservationEditorSubject);

        View addImageButton = editObservationView.findViewById(R.id.add_image_button);

        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(u -> {
            // The frame time is read before the bitmap, so it records the moment the frame came
            // from.
            long frameTime = mediaPlayer.getTime();
            mediaPlayer.getVLCVout();
            Bitmap frameBitmap = textureView.getBitmap();
            // The texture view is not opaque, so the captured bitmap is marked as having no alpha
            // before it is written as JPEG.
            frameBitmap.setHasAlpha(false);
            String newImageUuid = UUID.randomUUID().toString();
            File imagePath = application.getFileLocationForImages(assignmentUuid, inspection.uuid, editObservationUuid);
            File imageFile = new File(imagePath, newImageUuid+".jpg");
            applyAssignmentImageMutation(newImageUuid, imageFile, frameBitmap, video.uuid, frameTime);
            // Recycled only after applyAssignmentImageMutation has written every file from it.
            frameBitmap.recycle();
        });
    }

    /**
     * Writes the original at JPEG quality 80, then a thumbnail, then an annotated copy at quality
     * 85. With no annotations the annotated copy is the same picture. SHA-1 digests of the written
     * files go into the model, and the original is stored by its path relative to the images
     * folder.
     */
    private void applyAssignmentImageMutation(String uuid, File imageOriginalFile, Bitmap bitmap, String videoUuid, Long frameTime) {
        ImageAnnotated imageAnnotated = new ImageAnnotated();
        imageAnnotated.uuid = uuid;
        imageAnnotated.videoUuid = videoUuid;
        imageAnnotated.videoPos = frameTime;
        File entityFileLocation = application.getFileLocationForImages();
        imageAnnotated.imageOriginalFilename = FileUtil.getRelativePath(imageOriginalFile.getPath(), entityFileLocation.getPath());
        imageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];

        try {
            try (FileOutputStream originalStream = new FileOutputStream(imageOriginalFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, originalStream);
            }
            imageAnnotated.imageOriginalFileSha1 = FileUtil.getFileSha1Digest(imageOriginalFile);

            File thumbnailFile = imageAnnotated.getImageAnnotatedThumbnailFile(entityFileLocation);
            BitmapUtil.writeBitmapThumbnailToFile(bitmap, thumbnailFile);

            try (FileOutputStream stream = new FileOutputStream(imageAnnotated.getImageAnnotatedFile(entityFileLocation))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }

            imageAnnotated.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedThumbnailFile(entityFileLocation));
            imageAnnotated.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedFile(entityFileLocation));

            // This call is reached only if every write succeeded. On IOException the failure is
            // logged and shown, and no upload is queued.
            application.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(imageAnnotated, true);
        } catch (IOException e) {
            Log.e("AssignmentActivity", "Failed to create image/thumbnail");
            Toast.makeText(activity, "Kunne ikke lagre bildet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the general observation form for a new or existing observation. Images captured while
     * it is open are stored under editObservationUuid, and Ok writes the form state under that
     * uuid.
     */
    private void showEditObservationDialog(Inspection inspection, View anchor, Observation editObservation) {
        anchor.getRootView().requestFocus();

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_edit_observation, null);
        EditObservationFormState state = new EditObservationFormState();
        BehaviorSubject<EditObservationFormState> subject = BehaviorSubject.createDefault(state);
        // An existing observation keeps its uuid, so saving replaces it. A new one gets a random
        // uuid that images can be attached to before the first save.
        editObservationUuid = editObservation != null ? editObservation.uuid : UUID.randomUUID().toString();

        editObservationImageContainer = dialogView.findViewById(R.id.images_container);
        editObservationImagesAdded = false;

        prepareEditObservationForm(dialogView, inspection, editObservation, state, subject);

        View addImageButton = dialogView.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(unit -> {
            activity.runImageCapture(inspection.uuid, editObservationUuid);
        });

        editObservationDialog =
            new AlertDialog.Builder(anchor.getContext())
                .setTitle(editObservation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(dialogView)
                .setPositiveButton("Ok", (dialog, which) -> {
                    // Used for both new and existing observations. Editing works because the
                    // mutation merges under the same uuid.
                    createObservationFromState(inspection, state);
                    dialog.dismiss();
                    Toast.makeText(anchor.getContext(),"Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Avbryt", (dialog, which) -> { dialog.cancel(); })
                .setOnDismissListener(dialog -> {
                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;
                })
                .setOnCancelListener(dialog -> {
                    if (editObservationImagesAdded && editObservation == null) {
                        application.getModelSyncManager().applyMutation(
                            new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                        );
                    }
                })
                .create();
        editObservationDialog.show();

        // Subscribed after show, because getButton needs the shown dialog. The replayed state sets
        // the button's starting state. RE with secondary UL counts as valid without a clock value.
        subject.subscribe(st -> {
                editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                    st.type != null &&
                    st.position != null &&
                    (!st.type.graded || (st.grade != null && st.grade.length() > 0)) &&
                    (!st.type.clock || ("RE".equals(st.type.code) && "UL".equals(st.secondary) || (st.clock != null && st.clock.length() > 0))) &&
                    (!st.type.hasSecondarySelector() || st.type.allowSecondaryEmpty || (st.secondary != null && st.secondary.length() > 0)) &&
                    (!st.type.hasTertiary() || st.type.allowTertiaryEmpty || (st.tertiary != null && st.tertiary.length() > 0))
                );
            },
            err -> Log.e("APPA", "state update failed"),
            () -> Log.d("APPA", "state update completed")
        );
    }

    /**
     * Create observation object in model from the values of the form state
     * by applying a mutation on the assignment's parts.
     * @param inspection
     * @param formState
     */
    private void createObservationFromState(Inspection inspection, EditObservationFormState formState) {

        Map<String, Object> observationObject = new HashMap<>();
        observationObject.put("uuid", editObservationUuid);
        observationObject.put("type", formState.type.code);
        observationObject.put("clock", formState.clock);
        observationObject.put("grade", formState.grade);
        observationObject.put("position", formState.position);
        observationObject.put("remark", formState.remark);
        observationObject.put("secondary", formState.secondary);
        observationObject.put("tertiary", formState.tertiary);

        Map<String, Object> inspectionObservations = new HashMap<>();
        inspectionObservations.put(editObservationUuid, observationObject);

        Map<String, Object> inspectionContainer = new HashMap<>();
        inspectionContainer.put("observations", inspectionObservations);

        Map<String, Object> parts = new HashMap<>();
        parts.put(inspection.uuid, inspectionContainer);

        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts));
    }

    /**
     * Sets up the dynamic form used for editing observation details while running an inspection
     *
     * @param view
     * @param oldInspection
     * @param observation
     * @param formState       which is applied in various places
     * @param formStateStream which emits the form state on every change
     */
    private void prepareEditObservationForm(final View view, final Inspection oldInspection, final Observation observation, final EditObservationFormState formState, final BehaviorSubject<EditObservationFormState> formStateStream) {

        final Context context = view.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final String environment = oldInspection.getEnvironmentForObservation(observation);

        // An array, so the type listener can clear it. It holds the converted type code of the
        // loaded observation, so the type field's first emission is not taken as a type change
        // that would wipe the loaded values.
        final String[] initialTypeCode = {observation != null ? (oldObservationTypeConversions.containsKey(observation.type) ? oldObservationTypeConversions.get(observation.type) : observation.type) : null};


        AutoCompleteTextView typeEditText = view.findViewById(R.id.type_edittext);
        EditText positionEditText = view.findViewById(R.id.position_edittext);

        AutoCompleteTextView gradeEditText = view.findViewById(R.id.grade_edittext);

        ImageView gradeIndicator = view.findViewById(R.id.grade_indicator);
        ClockButton clockButton = view.findViewById(R.id.clock_button);

        TextInputLayout secondaryInputLayout = view.findViewById(R.id.secondary_textinputlayout);
        TextInputLayout tertiaryInputLayout = view.findViewById(R.id.tertiary_textinputlayout);

        AutoCompleteTextView secondaryEditText = view.findViewById(R.id.secondary_edittext);
        AutoCompleteTextView tertiaryEditText = view.findViewById(R.id.tertiary_edittext);
        EditText remarkEditText = view.findViewById(R.id.remark_edittext);

        // A copy of the dimension autocomplete list, used as suggestions when the secondary field
        // takes free dimension text.
        List<String> measurements = autocompleteValuesMap.containsKey("inspection_dimension") ? autocompleteValuesMap.get("inspection_dimension") : null;
        List<String> dimensionSuggestions = measurements != null ? new ArrayList<String>(measurements) : new ArrayList<String>();

        //Older observations stored the clock value inside the secondary value
        if (observation != null) {
            if ("RE".equals(observation.type)) {
                if ((observation.clock == null || observation.clock.length() == 0) && observation.secondary != null && observation.secondary.length() > 0) {

                    // The loaded observation is changed in memory only. For example, secondary
                    // "KL03" becomes secondary "KL" with clock "3", and "KL00" becomes clock "12".
                    switch (observation.secondary) {
                        case "KL00":
                            observation.clock = "12";
                            observation.secondary = "KL";
                            break;
                        case "KL03":
                            observation.clock = "3";
                            observation.secondary = "KL";
                            break;
                        case "KL06":
                            observation.clock = "6";
                            observation.secondary = "KL";
                            break;
                        case "KL09":
                            observation.clock = "9";
                            observation.secondary = "KL";
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (observation != null) {

            //Konvertere gamle koder til nåværende koder
            formState.type = observationTypeMap.get(oldObservationTypeConversions.containsKey(observation.type) ? oldObservationTypeConversions.get(observation.type) : observation.type);

            // Only grades "1" to "4" are kept. Null, "0" and anything else become "", which shows
            // as no grade.
            if (formState.type != null && formState.type.graded) {

                //handter grad null og ukjente verdier
                if (observation.grade == null) {
                    formState.grade = "";
                } else {

                    switch (observation.grade) {
                        case "0":
                            formState.grade = "";
                            break;
                        case "1":
                            formState.grade = observation.grade;
                            break;
                        case "2":
                            formState.grade = observation.grade;
                            break;
                        case "3":
                            formState.grade = observation.grade;
                            break;
                        case "4":
                            formState.grade = observation.grade;
                            break;
                        default:
                            formState.grade = "";
                            break;

                    }
                }
            } else {
                gradeEditText.setEnabled(false);
            }

            formState.clock = observation.clock == null ? "" : observation.clock;


            //Continue setting default values
            formState.position = observation.position;
            formState.remark = observation.remark;

            formState.secondary = observation.secondary;

            formState.tertiary = observation.tertiary;

            typeEditText.setText(formState.type.label + " (" + formState.type.code + ")");

            // One decimal with a comma, matching how fillObservationsContainer shows the position.
            // For example 3.25f shows as "3,3" or "3,2", depending on float rounding.
            String correctedPosition = String.format("%.1f", observation.position).replace('.', ',');
            positionEditText.setText(correctedPosition);

            // For types with grade labels, those labels live in secondaryLabels, indexed like {"",
            // "1", "2", "3", "4"}. Grade "2" therefore shows secondaryLabels[2].
            if (formState.type.hasGradeLabels()) {
                String correctedGradeText = translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, formState.type.secondaryLabels);
                gradeEditText.setText(correctedGradeText);

            } else  {
                gradeEditText.setText(observation.grade);
            }


            //Setup fields specific to the type currently selected

            if (formState.type != null) {
                clockButton.setVisibility(formState.type.clock ? View.VISIBLE : View.GONE);

                // The secondary field shows for a selector or a dimension type, and is hidden
                // otherwise.
                secondaryInputLayout.setVisibility((!formState.type.hasSecondarySelector() && !formState.type.hasSecondaryDimension()) ? View.GONE : View.VISIBLE);

                if (formState.type.hasSecondaryDimension()) {

                    secondaryEditText.setText(observation.secondary);
                    setupSpinner(context, secondaryEditText, dimensionSuggestions, true);


                } else if (formState.type.hasSecondarySelector()){
                    // The field shows labels. translateUsingStringArrays maps the stored value to
                    // its label, or to "" if it is unknown.
                    secondaryEditText.setText(translateUsingStringArrays(observation.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));

                    setupSpinner(context, secondaryEditText, formState.type.secondaryLabels, false);
                } else {
                    secondaryEditText.setText("");
                }

                secondaryInputLayout.setHint(formState.type.secondaryLabel);

                tertiaryInputLayout.setVisibility(formState.type.hasTertiary() ? View.VISIBLE : View.GONE);

                String correctedTertiaryText = formState.type.hasTertiary() ? translateUsingStringArrays(observation.tertiary, formState.type.tertiaryValues, formState.type.tertiaryLabels) : "";

                tertiaryEditText.setText(correctedTertiaryText);
                tertiaryInputLayout.setHint(formState.type.tertiaryLabel);
                if (formState.type.hasTertiary()) {
                    setupSpinner(context, tertiaryEditText, formState.type.tertiaryLabels, false);
                }
            }
        } else {
            //Legg til feltene for en ny observasjon

            gradeEditText.setEnabled(false);
        }
        // Read-only dropdown over every selectable type label.
        setupSpinner(context, typeEditText, selectableObservationTypeLabels, false);
        setupGradeSpinner(context, gradeEditText, formState.type, environment);


        // Sets the grade text last, so it replaces any text set above. A missing or unknown grade
        // shows "Ingen", which the grade listener reads as no grade.
        if (observation != null && observation.grade != null) {
            switch (observation.grade) {
                case "1":
                case "2":
                case "3":
                case "4":
                    if (formState.type != null && formState.type.hasGradeLabels()) {
                        String correctedText = translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, formState.type.secondaryLabels);
                        gradeEditText.setText(correctedText);
                    } else {
                        gradeEditText.setText(observation.grade);
                    }

                    break;
                default:
                    gradeEditText.setText("Ingen");
                    break;

            }
        } else {
            gradeEditText.setText("Ingen");
        }

        if (observation != null) {
            remarkEditText.setText(observation.remark);
        }


        // The clock button opens a popup editor. OK stores the clock and pushes the state.
        Observable<Unit> clockButtonClicks = RxView.clicks(clockButton).takeUntil(RxView.detaches(clockButton));

        //Intercept clock button clicks and display a popup for choosing clock value
        final ClockButton finalClockButton = clockButton;
        clockButtonClicks.subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {
                finalClockButton.requestFocus();
                View popupView = inflater.inflate(R.layout.popup_edit_clock, null);

                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                ClockEditor clockEditor = popupView.findViewById(R.id.clock_editor);

                View okButton = popupView.findViewById(R.id.clock_edit_ok_button);

                final TextView prompt = (TextView) popupView.findViewById(R.id.clock_edit_text);
                //ClockEditor is assigning a listener for changes
                clockEditor.onClockChange(c -> {
                    prompt.setText(c);
                });


                // The editor opens on the current clock value.
                clockEditor.setClock(formState.clock);

                // A focusable popup, so it takes touches and closes when the user taps outside it.
                PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
                popupWindow.showAsDropDown(finalClockButton);

                InputMethodManager imm = (InputMethodManager) finalClockButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(finalClockButton.getWindowToken(), 0);

                RxView.clicks(okButton).takeUntil(RxView.detaches(okButton)).subscribe(clockCommitted -> {
                    formState.clock = clockEditor.getClock();
                    popupWindow.dismiss();

                    if (!formState.isFirstRun) {
                        formState.remark = generateRemark(formState);
                    }

                    formStateStream.onNext(formState);
                });
            }
        }, e -> {
            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        // Type changes are handled by onEditObservationFormTextChanged, through
        // ObservationFormTextConsumer.
        Observable<CharSequence> typeChangeStream = RxTextView.textChanges(typeEditText).takeUntil(RxView.detaches(view));

        typeChangeStream.subscribe(new ObservationFormTextConsumer(this, formState, initialTypeCode, gradeEditText, context, environment, clockButton, secondaryInputLayout, secondaryEditText, dimensionSuggestions, tertiaryInputLayout, tertiaryEditText, formStateStream), e -> {
            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });

        // The grade field feeds two values. For a type with grade labels, the label also selects
        // the secondary value, and a label like "3 <text>" stores grade "3".
        RxTextView.textChanges(gradeEditText).takeUntil(RxView.detaches(view)).subscribe(gradeText -> {
            String translatedGradeEditValue = gradeText.toString();


            if (formState.type != null && formState.type.hasGradeLabels()) {
                formState.secondary = translateUsingStringArrays(translatedGradeEditValue, formState.type.secondaryLabels, formState.type.secondaryValues);
                if (translatedGradeEditValue.matches("\\d .*")) {
                    //only the leading grade digit of a labelled grade is stored
                    translatedGradeEditValue = translatedGradeEditValue.substring(0, 1);
                }

            }

            //"Ingen" means no grade
            if ("Ingen".equals(translatedGradeEditValue)) {
                formState.grade = "";
            } else {
                formState.grade = translatedGradeEditValue;
            }
            if (!formState.isFirstRun) {
                formState.remark = generateRemark(formState);
            }
            formStateStream.onNext(formState);

        }, e -> {
            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        //publish position changes to anyone listening
        RxTextView.textChanges(positionEditText).takeUntil(RxView.detaches(view)).subscribe(positionText -> {
            String rawValue = positionText.toString();

            //accepts both ',' and '.' as decimal separator
            if (rawValue.matches("-?\\d+([,.]\\d+)?")) {

                formState.position = Float.parseFloat(rawValue.replace(',', '.'));

            } else {
                formState.position = null;
            }



            if (!formState.isFirstRun) {
                formState.remark = generateRemark(formState);
            }

            formStateStream.onNext(formState);

        }, e -> {
            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });

        // Typing in the remark field stores the text without regenerating it. The next change to
        // another field regenerates it again.
        RxTextView.textChanges(remarkEditText).takeUntil(RxView.detaches(view)).subscribe(remarkText -> {

            formState.remark = remarkText.toString();

            formStateStream.onNext(formState);

        }, e -> {
            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        // A dimension type stores the typed text. A selector type stores the value for the chosen
        // label, or "" if the text is not a known label.
        RxTextView.textChanges(secondaryEditText).takeUntil(RxView.detaches(view)).subscribe(secondaryText -> {
            if (formState.type == null) {
                return;
            }
            if (formState.type.hasSecondaryDimension()) {
                formState.secondary = secondaryText.toString();
            } else if (formState.type.hasSecondarySelector()) {
                formState.secondary = translateUsingStringArrays(secondaryText.toString(), formState.type.secondaryLabels, formState.type.secondaryValues);

            }

            if (!formState.isFirstRun) {
                formState.remark = generateRemark(formState);
            }

            formStateStream.onNext(formState);

        }, (e) -> {

            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        RxTextView.textChanges(tertiaryEditText).takeUntil(RxView.detaches(view)).subscribe(tertiaryText -> {
            if (formState.type == null) {
                return;
            }

            formState.tertiary = translateUsingStringArrays(tertiaryText.toString(), formState.type.tertiaryLabels, formState.type.tertiaryValues);

            if (!formState.isFirstRun) {
                formState.remark = generateRemark(formState);
            }

            formStateStream.onNext(formState);

        }, (e) -> {

            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        //display the result in a visible manner
        formStateStream.subscribe((EditObservationFormState state) -> {
            switch (formState.grade) {
                case "1":
                    gradeIndicator.setImageResource(R.drawable.icon_observation_grade_1);
                    break;
                case "2":
                    gradeIndicator.setImageResource(R.drawable.icon_observation_grade_2);
                    break;
                case "3":
                    gradeIndicator.setImageResource(R.drawable.icon_observation_grade_3);
                    break;
                case "4":
                    gradeIndicator.setImageResource(R.drawable.icon_observation_grade_4);
                    break;
                default:
                    gradeIndicator.setImageDrawable(null);
                    break;
            }

            clockButton.setClock(formState.clock);
            if (!remarkEditText.getText().toString().equals(formState.remark)) {
                remarkEditText.setText(formState.remark);
            }

            formState.isFirstRun = false;


        }, e -> {
            Log.e("APPA", "state update failed");
        }, () -> {
            Log.d("APPA", "state update completed");
        });


        if (observation != null) {
            //show any pre-existing annotated images
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }

    }

    /**
     * A change of the type text in the observation form. The form hands its state and fields in
     * through ObservationFormTextConsumer.
     */
    void onEditObservationFormTextChanged(EditObservationFormState formState, String[] initialTypeCode, AutoCompleteTextView gradeEditText, Context context, String environment, ClockButton clockButton, TextInputLayout secondaryInputLayout, AutoCompleteTextView secondaryEditText, List<String> dimensionSuggestions, TextInputLayout tertiaryInputLayout, AutoCompleteTextView tertiaryEditText, BehaviorSubject<EditObservationFormState> formStateStream, CharSequence typeText) {

        formState.type = getObservationTypeForLabel(typeText.toString());

        //only notify if a new type was selected (and thus attributes must be set)
        if (formState.type == null || formState.type.code.equals(initialTypeCode[0])) {
            return;
        }

        formState.grade = "";
        formState.clock = "";
        formState.secondary = "";
        formState.tertiary = "";

        // Cleared, so that choosing the original type again later also counts as a change and
        // resets the fields.
        initialTypeCode[0] = null;

        gradeEditText.setText("Ingen");
        gradeEditText.setEnabled(formState.type.graded);
        setupGradeSpinner(context, gradeEditText, formState.type, environment);

        clockButton.setClock(formState.clock);
        clockButton.setVisibility(formState.type.clock ? View.VISIBLE : View.GONE);

        secondaryInputLayout.setVisibility((!formState.type.hasSecondarySelector() && !formState.type.hasSecondaryDimension()) ? View.GONE : View.VISIBLE);

        secondaryInputLayout.setHint(formState.type.secondaryLabel);

        if (formState.type.hasSecondaryDimension()) {

            secondaryEditText.setText(formState.secondary);
            setupSpinner(context, secondaryEditText, dimensionSuggestions, true);
            secondaryInputLayout.setHint(formState.type.secondaryLabel);

        } else if (formState.type.hasSecondarySelector()) {
            secondaryEditText.setText(translateUsingStringArrays(formState.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));

            setupSpinner(context, secondaryEditText, formState.type.secondaryLabels, false);

        }

        tertiaryInputLayout.setVisibility(formState.type.hasTertiary() ? View.VISIBLE : View.GONE);
        String correctedTertiaryText = formState.type.hasTertiary() ? translateUsingStringArrays(formState.tertiary, formState.type.tertiaryValues, formState.type.tertiaryLabels) : "";

        tertiaryEditText.setText(correctedTertiaryText);
        if (formState.type.hasTertiary()) {
            setupSpinner(context, tertiaryEditText, formState.type.tertiaryLabels, false);
            tertiaryInputLayout.setHint(formState.type.tertiaryLabel);
        }


        if (!formState.isFirstRun) {
            formState.remark = generateRemark(formState);
        }

        formStateStream.onNext(formState);
    }

    /**
     * A dialog is shown on the start inspection screen
     */
    private void showEditStartInspectionDialog(final Inspection currentInspection, final View inspectionDetailsRoot, final Observation observation) {

        inspectionDetailsRoot.getRootView().requestFocus();

        final ModelSyncManager modelSyncManager = application.getModelSyncManager();

        final EditObservationFormState formState = new EditObservationFormState();
        final BehaviorSubject<EditObservationFormState> formStateStream = BehaviorSubject.createDefault(formState);

        final String observationUUID = observation != null ? observation.uuid : UUID.randomUUID().toString();

        LayoutInflater inflater = LayoutInflater.from(inspectionDetailsRoot.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_edit_start_inspection, null);

        EditText remarkEditText = dialogView.findViewById(R.id.remark_edittext);
        EditText positionEditText = dialogView.findViewById(R.id.position_edittext);


        TextInputLayout secondaryInputLayout = dialogView.findViewById(R.id.secondary_textinputlayout);

        AutoCompleteTextView secondaryEditText = dialogView.findViewById(R.id.secondary_edittext);


        if (observation != null) {

            formState.remark = observation.remark;

            formState.secondary = observation.secondary;

            //map from observation's type code to the corresponding ObservationType instance
            formState.type = observationTypeMap.get(observation.type);

            // Reads the type without the legacy code conversion, so the stored code must be one
            // the type map knows.
            secondaryInputLayout.setHint(formState.type.secondaryLabel);

            secondaryEditText.setText(translateUsingStringArrays(observation.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));
            setupSpinner(inspectionDetailsRoot.getContext(), secondaryEditText, formState.type.secondaryLabels, false);


            remarkEditText.setText(observation.remark);

            String correctedPosition = String.format("%.1f", observation.position).replace('.', ',');
            positionEditText.setText(correctedPosition);

        }


        // Shared so that images captured through the activity are stored under this observation.
        editObservationUuid = observationUUID;
        editObservationImagesAdded = false;

        editObservationDialog = new AlertDialog.Builder(inspectionDetailsRoot.getContext())
                .setTitle(observation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(dialogView)
                .setPositiveButton("Ok", new EditStartInspectionDialogClickListener(this, observationUUID, formState, currentInspection, modelSyncManager, inspectionDetailsRoot, observation))
                .setNegativeButton("Avbryt", (DialogInterface dialog, int id) -> {
                    dialog.cancel();
                })
                .setOnDismissListener((dialog) -> {
                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;
                }).create();
        editObservationDialog.show();


        RxTextView.textChanges(remarkEditText).takeUntil(RxView.detaches(dialogView)).subscribe(remarkText -> {

            formState.remark = remarkText.toString();

            formStateStream.onNext(formState);

        }, (e) -> {

            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });

        RxTextView.textChanges(secondaryEditText).takeUntil(RxView.detaches(dialogView)).subscribe(secondaryText -> {
            if (formState.type == null) {
                return;
            }
            formState.secondary = translateUsingStringArrays(secondaryText.toString(), formState.type.secondaryLabels, formState.type.secondaryValues);
            formStateStream.onNext(formState);

        }, (e) -> {

            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });

        RxTextView.textChanges(positionEditText).takeUntil(RxView.detaches(dialogView)).subscribe(positionText -> {
            String rawValue = positionText.toString();

            //accepts both ',' and '.' as decimal separator
            if (rawValue.matches("-?\\d+([,.]\\d+)?")) {

                formState.position = Float.parseFloat(rawValue.replace(',', '.'));

            } else {
                formState.position = null;
            }

            formStateStream.onNext(formState);

        }, (e) -> {

            formStateStream.onComplete();
        }, () -> {
            formStateStream.onComplete();
        });


        //display the result in a visible manner
        formStateStream.subscribe((EditObservationFormState state) -> {

            Button positiveButton = editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // For example, remark "x", secondary "A" and position "0" enable Ok, while an empty
            // remark disables it.
            positiveButton.setEnabled(state.remark.length() > 0 && state.secondary != null && state.secondary.length() > 0 && state.position != null);

            if (!remarkEditText.getText().toString().equals(formState.remark)) {
                remarkEditText.setText(formState.remark);
            }
        }, e -> {
            Log.e("APPA", "State update failure", e);
        }, () -> {
            Log.d("APPA", "State update completed");
        });

        View addImageButton = dialogView.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(unit -> {
            this.activity.runImageCapture(currentInspection.uuid, observationUUID);
        });

        editObservationImageContainer = dialogView.findViewById(R.id.images_container);

        if (observation != null) {
            fillImagesContainer(observation.images, inflater, editObservationImageContainer);
        }

    }

    /**
     * Ok in the start inspection dialog: a new observation is created from the form state, an
     * existing one is saved. The dialog hands its values in through
     * EditStartInspectionDialogClickListener.
     */
    void onEditStartInspectionDialogClick(String observationUUID, EditObservationFormState formState, Inspection currentInspection, ModelSyncManager modelSyncManager, View inspectionDetailsRoot, Observation observation, DialogInterface dialog, int id) {

        //create the observation if a new one is being added
        if (observation == null) {
            createObservationFromState(currentInspection, formState);
        } else {
            saveObservation(observationUUID, formState, currentInspection, modelSyncManager, inspectionDetailsRoot, observation, dialog, id);
        }

    }

    public void updateAssignment(Assignment assignment) {
        // Needed by the location dialogs, which read the assignment's address.
        this.assignment = assignment;
    }

    /**
     * Binds a text field to one part field. User edits go out as mutations, and model values come
     * in through updateValue. currentValue suppresses echoes in both directions.
     */
    private class EditTextBinder extends Binder<String> {
        String currentValue;
        ArrayAdapter<String> adapter;
        private EditText editText;

        /**
         * The last argument chooses the suggestions: a String key uses the shared autocomplete
         * subject, a String[] uses a fixed list, and null gives a plain field.
         */
        EditTextBinder(String partUuid, String fieldName, String defaultValue, View rootView, int editTextId, Object adapterValueContainer) {
            this(partUuid, fieldName, defaultValue, rootView, (EditText) rootView.findViewById(editTextId), adapterValueContainer);
        }

        @SuppressLint("CheckResult")
        EditTextBinder(String partUuid, String fieldName, String defaultValue, View rootView, EditText editText, Object adapterValueContainer) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            this.editText = editText;
            // Null becomes "", so the equality checks below compare against a non-null value.
            this.currentValue = defaultValue == null ? "" : defaultValue;
            // The text is set before subscribing, so the first textChanges emission equals
            // currentValue and sends nothing.
            editText.setText(this.currentValue);

            if (adapterValueContainer != null) {
                if (adapterValueContainer instanceof String) {
                    adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinneritem_simple);
                    ((AutoCompleteTextView)editText).setAdapter(adapter);

                    getAutocompleteValueSubject((String) adapterValueContainer)
                            .takeUntil(RxView.detaches(editText))
                            .subscribe(list -> {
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

            RxTextView.textChanges(editText).takeUntil(RxView.detaches(editText)).subscribe(text -> {
                String value = text.toString();
                if (currentValue == null || !currentValue.equals(value)) {
                    Map<String, Object> partChange = new HashMap<>();
                    // A name of the form "video.<uuid>.name" is written into videos.<uuid>.name.
                    // Other "video." forms send an empty change.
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

        /**
         * Skips values already shown, and skips fields that have focus, so text being typed is not
         * overwritten.
         */
        void updateValue(String newValue) {
            if (!currentValue.equals(newValue) && !editText.isFocused()) {
                currentValue = newValue;
                editText.setText(newValue);
            }
        }

    }

    /**
     * Binds a checkbox to a boolean part field. User toggles go out as mutations, and model values
     * update the box.
     */
    private class CheckBoxBinder extends Binder<Boolean> {
        boolean currentValue;
        private final CheckBox checkBox;

        CheckBoxBinder(String partUuid, String fieldName, boolean defaultValue, View rootView, int checkBoxId) {
            ModelSyncManager modelSyncManager = application.getModelSyncManager();

            currentValue = defaultValue;
            checkBox = rootView.findViewById(checkBoxId);
            checkBox.setChecked(currentValue);

            RxCompoundButton.checkedChanges(checkBox).takeUntil(RxView.detaches(checkBox)).subscribe(value -> {
                // The box is set before subscribing, so the initial emission equals currentValue
                // and sends nothing.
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
                currentValue = newValue;
                checkBox.setChecked(currentValue);
            }
        }

    }

    /**
     * Binds five radio buttons to the pumping part's manhole_type.
     */
    private class ManholeRadioButtonsBinder extends Binder<Pumping.ManholeType> {
        Map<RadioButton, Pumping.ManholeType> radioButtonsToManholeTypeMap;
        Pumping.ManholeType currentValue;

        @SuppressLint("CheckResult")
        ManholeRadioButtonsBinder(String assignmentUuid, String partUuid, Pumping.ManholeType defaultValue, View rootView) {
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
                    // Only the button that becomes checked sends a mutation. currentValue is
                    // updated later, by updateValue, when the model reports the new type.
                    if (isChecked && entry.getValue() != currentValue) {
                        Map<String, Object> infoChange = new HashMap<>();
                        infoChange.put("manhole_type", entry.getValue());
                        Map<String, Object> change = new HashMap<>();
                        change.put(partUuid, infoChange);
                        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", change));
                    }
                });
            }

        }

        /**
         * Checks exactly the button for the new type and unchecks the rest. A null type unchecks
         * all of them.
         */
        void updateValue(Pumping.ManholeType newValue) {
            if (currentValue == null || !currentValue.equals(newValue)) {
                currentValue = newValue;

                for (Map.Entry<RadioButton, Pumping.ManholeType> entry : radioButtonsToManholeTypeMap.entrySet()) {
                    entry.getKey().setChecked(entry.getValue() == currentValue);
                }
            }
        }

    }

    /**
     * Binds a MultiSpinner to a text field, including checklist fields. The selected value is
     * compared as a string, and only a different value is sent.
     */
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
                    currentValue = selectedValue;
                }
            });
        }

        @Override
        void updateValue(Object newValue) {
            // Always pushes into the spinner, with no equality check. A null value becomes "".
            currentValue = newValue != null ? newValue.toString() : "";
            spinner.updateValue(currentValue);
        }
    }

    /**
     * Binds a Spinner to a part field. The titles are what is shown, and values[position] is what
     * gets stored.
     */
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
            // The selection is set before subscribing, so the initial itemSelections emission
            // equals currentPosition and sends nothing.
            spinner.setSelection(currentPosition);

            RxAdapterView.itemSelections(spinner).takeUntil(RxView.detaches(spinner)).subscribe(position -> {
                if (position != currentPosition) {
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

        /**
         * Equality match with null handling. An unknown value falls back to index 0.
         */
        int getValuePosition(Object selectedValue) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == selectedValue || (values[i] != null && values[i].equals(selectedValue))) {
                    return i;
                }
            }
            return 0;
        }

        void updateValue(Object newValue) {
            // Only a real change moves the selection. The new position is stored first, so the
            // resulting selection event matches it and sends nothing back.
            if (currentValue != newValue && (currentValue == null || !currentValue.equals(newValue))) {
                currentValue = newValue;
                currentPosition = getValuePosition(newValue);
                spinner.setSelection(currentPosition);
            }
        }

    }

    private void instantiateFlushingItem(View rootView, Flushing part) {

    }

    /**
     * Sends only uuid, remark, secondary and position under the observation's uuid. Type, grade
     * and clock keep their stored values.
     */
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
        Map<String, Object> changes = new HashMap<>();
        changes.put(part.uuid, partChanges);
        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", changes));
        dialog.dismiss();

        Toast.makeText(rootView.getContext(), "Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
    }

    /**
     * Matches the "label (code)" text shown in the type dropdown. Text that matches no label
     * returns null.
     */
    private ObservationType getObservationTypeForLabel(String label) {
        for (Map.Entry<String, ObservationType> entry : observationTypeMap.entrySet()) {
            if (label.equals(entry.getValue().label + " (" + entry.getValue().code + ")")) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the entry of replacements at the index where value appears in labels. For example,
     * "B" in {"A","B"} with {"a","b"} gives "b". Unknown values and null arrays give "".
     */
    private String translateUsingStringArrays(String value, String[] labels, String[] replacements) {
        if (labels != null && replacements != null) {
            for (int i = 0; i < labels.length; i++) {
                if (replacements.length > i && (labels[i] == value || (labels[i] != null && labels[i].equals(value)))) {
                    return replacements[i];
                }
            }
        }
        return "";
    }

    /**
     * Colours each grade option by its first character, from '1' to '4', and anything else is
     * white. Types with grade labels list those labels instead of "Ingen" and "1" to "4".
     */
    private void setupGradeSpinner(Context context, AutoCompleteTextView spinner, ObservationType type, String environment) {
        String labels[] = {"Ingen", "1", "2", "3", "4"};
        if (type != null && type.hasGradeLabels()) {
            labels = type.secondaryLabels;
        }

        Resources res = context.getResources();
        int[] colors = new int[labels.length];

        for (int i = 0; i < labels.length; i++) {
            switch (labels[i].length() > 0 ? labels[i].charAt(0) : '\0') {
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
                    colors[i] = Color.WHITE;
                    break;
            }
        }

        GradeArrayAdapter adapter = new GradeArrayAdapter(context, colors, labels);

        // With no key listener the field cannot be typed in, so grades come only from the
        // dropdown.
        spinner.setKeyListener(null);
        spinner.setAdapter(adapter);

        RxView.touches(spinner).subscribe(event -> spinner.showDropDown());
    }

    /**
     * Shows grade options with their own colours. The adapter's own list stays empty, because
     * getCount and getItem read the labels array directly.
     */
    private class GradeArrayAdapter extends ArrayAdapter<String> {

        private int[] colors;
        private String[] labels;

        GradeArrayAdapter(Context context, int[] colors, String[] labels) {
            super(context, 0);
            this.colors = colors;
            this.labels = labels;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per position, so a recycled row always has the layout it was inflated
            // with. Position 0 uses the plain layout.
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

    /**
     * With one item, its text is set and the field is disabled. With createAdhoc the field accepts
     * typing and suggests matches from one character. Otherwise it is a read-only dropdown that
     * opens on touch.
     */
    private void setupSpinner(Context context, AutoCompleteTextView spinner, List<String> items, boolean createAdhoc) {
        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinneritem_simple, items);
        if (items.size() == 1) {
            spinner.setText(items.get(0));
            spinner.setEnabled(false);
        } else {
            spinner.setAdapter(adapter);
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

    /**
     * Enables or disables the remark field, and on inspections the conclusion field too, to match
     * the activity's editability. It also records each part's revision as seen.
     */
    public void updateEditable() {
        for (AssignmentPart part : assignmentParts) {
            String partUuid = part.uuid;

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
     * Consumed the next time instantiateInspectionItem builds the page for this part, which
     * reopens the observation's dialog once.
     */
    public void prepareToReopenObservationDialog(String assignmentPartUuid, String observationUuid) {
        this.reopenAssignmentPartUuid = assignmentPartUuid;
        this.reopenObservationUuid = observationUuid;
    }
}
