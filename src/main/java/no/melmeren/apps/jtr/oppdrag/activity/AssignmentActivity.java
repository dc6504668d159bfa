/*
 * Edits one assignment, named by the intent's "assignmentUuid" extra, on a single screen. The
 * screen holds header fields, the date, an address with Places autocompletion, customer and
 * contact pickers, recipient checkboxes, images, attachments, waste disposals and a tabbed pager
 * of assignment parts. Data flows one way: the model sync manager's assignment observable feeds
 * updateView, which copies values into the widgets, and every user edit leaves as a mutation
 * applied to that same manager. initializeActivity wires views and subscriptions once, on the
 * first non-null emission, and must run before updateView, which uses the adapter and views it
 * creates. Camera, file-picker and browser results return through onActivityResult, keyed by
 * request code and by part uuids that are kept across recreation in the saved-state bundle.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationRestriction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.Contact;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.CompleteAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.SetAssignmentRecipientsMutation;
import no.melmeren.apps.jtr.oppdrag.sync.StartAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.AssignmentPartPagerAdapter;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;

/**
 * Implements the date picker's callback, so onDateSet receives the chosen day, and the Google API
 * connection-failure listener, whose callback only logs.
 */
public class AssignmentActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Joins address1 and address2 into the single location text and splits them again. Splitting
     * uses only the first occurrence, so "A, B, C" gives address1 "A" and address2 "B, C".
     */
    public static final String ADDRESS_SEPARATOR = ", ";
    /**
     * Bundle keys for values that must survive recreation while a camera or file picker is in
     * front. onCreate restores them with image capture taking precedence over video capture, and
     * video over the pager's current part.
     */
    private static final String STATE_KEY_CURRENT_ASSSIGNMENT_PART_UUID = "CURRENT_ASSIGNMENT_PART_UUID";
    private static final String STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID =
            "CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID";
    private static final String STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID =
            "CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID";
    private static final String STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID =
            "CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID";
    /**
     * The camera writes to this file, so its path is saved; otherwise a capture result arriving
     * after recreation could not find the photo.
     */
    private static final String STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE = "CURRENT_TEMPORARY_PHOTO_FILE";
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them and acts
     * only when the result is RESULT_OK. The two edit codes are public and are used by
     * runImageBrowser and runAttachmentBrowser.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 55;
    private static final int REQUEST_VIDEO_CAPTURE = 99;
    private static final int REQUEST_ATTACHMENT_CAPTURE = 111;
    public static final int REQUEST_IMAGE_EDIT = 77;
    public static final int REQUEST_ATTACHMENT_EDIT = 88;
    /**
     * Set on the first non-null assignment emission, so initializeActivity runs once while
     * updateView runs on every emission.
     */
    private boolean activityInitialized = false;
    private String assignmentUuid;
    /**
     * Taken from the intent as an enum ordinal. It decides which widgets are hidden in onCreate,
     * before any assignment has been loaded.
     */
    private no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment.Type assignmentType;
    private JtrApplication application;
    private View contentView;
    private AppBarLayout appbar;
    private TextView actionbarTitleTextView;
    private TextView actionbarTitleTextViewSub;
    private EditText dateEditText;
    private boolean dateEditTextFocused = false;
    /**
     * Last assignment date shown, in seconds since the epoch. Starting at -1 makes updateView's
     * first comparison differ for any real date, so the date text gets filled.
     */
    private long dateCurrentValue = -1;
    private String dateCurrentStringValue = "";
    private SimpleDateFormat fieldDateFormat;
    private SimpleDateFormat lastChangedDateFormat;
    private Assignment assignment = null;
    /**
     * isDeletableOnExit starts equal to isNewAssignment and is cleared by later model emissions in
     * onCreate. While it stays true, leaving the screen asks whether to delete the assignment.
     * isAttachmentsAdded lets one emission that already carries attachments pass without clearing
     * it.
     */
    private boolean isNewAssignment = false;
    private boolean isDeletableOnExit = false;
    private boolean isAttachmentsAdded = false;
    private AutoCompleteTextView locationEditText;
    private View navigationButton;
    private AutoCompleteTextView customerEditText;
    private AutoCompleteTextView contactEditText;
    private TextView referenceEditText;
    private TextView emailEditText;
    private TextView phoneEditText;
    private TextView poNumberEditText;
    private TextView operatorEditText;
    private TextView displayIdEditText;
    private TextView descriptionEditText;
    private TextView personnelEditText;
    private ArrayAdapter<String> customersAdapter;
    private List<Customer> customers;
    private ArrayAdapter<String> contactsAdapter;
    private List<Contact> contacts;
    private View actionBar;
    /**
     * Part uuid to select in the pager once it shows up in assignment.parts. It is set when a part
     * is created or restored from saved state, and updateView clears it only after finding it, so
     * a part that arrives in a later revision is still selected.
     */
    private String newlyCreatedAssignmentPartUuid = null;
    /**
     * Observation whose dialog should reopen after recreation. updateView passes it to the pager
     * adapter together with the part uuid and then clears it.
     */
    private String currentlyEditingObservationUuid = null;
    private PlacesClient placesClient;
    private AutocompleteSessionToken placesSessionToken;
    private PredictedAddressAdapter addressAdapter;
    /**
     * Set by updateView just before it writes the location text itself. The location change
     * handler resets it to false after every change, and the debounced query handler reads it when
     * its value arrives.
     */
    private boolean locationEditTextUpdatedExternally = false;
    private ImageView backgroundImageView;
    /**
     * Last text each field showed or sent. updateView assigns these before calling setText, so the
     * text-change handlers find no difference and send no mutation for model-driven updates. A
     * user edit differs from the cache and is sent.
     */
    private String locationCurrentValue = "";
    private String referenceCurrentValue = "";
    private String customerCurrentValue = "";
    private String contactCurrentValue = "";
    private String emailCurrentValue = "";
    private String phoneCurrentValue = "";
    private String poNumberCurrentValue = "";
    private String operatorCurrentValue = "";
    private String displayIdCurrentValue = "";
    private String descriptionCurrentValue = "";
    private String personnelCurrentValue = "";
    private ViewPager assignmentPartsPager;
    private TabLayout assignmentPartsTabBarView;
    private AssignmentPartPagerAdapter assignmentPartPagerAdapter;
    private TextView assignmentPartsPlaceholder;
    private View addImageButton;
    private ViewGroup imagesContainer;
    private File currentBackgroundImageFile = null;
    private View addAttachmentButton;
    private ViewGroup attachmentsContainer;
    /**
     * Carries each Places prediction list from the request's success listener to the address
     * adapter on the main thread. Being a BehaviorSubject, it replays the latest list to a new
     * subscriber.
     */
    private BehaviorSubject<List<AutocompletePrediction>> predictionBufferSubject = BehaviorSubject.create();
    /**
     * Revisions last rendered for parts, images, attachments and waste disposals. updateView
     * rebuilds a section only when the assignment's revision differs from the value stored here,
     * which avoids redrawing unchanged lists on every emission.
     */
    private int lastKnownAssignmentPartsRevision = 0;
    private int lastKnownAssignmentImagesRevision = 0;
    private int lastKnownAssignmentAttachmentsRevision = 0;
    private int lastKnownAssignmentWasteDisposalRevision = 0;
    /**
     * True when fields may be edited. updateView switches it from the user's admin flag and the
     * assignment status, and it is passed on to the pager adapter, checkboxes and browser
     * activities.
     */
    public boolean assignmentEditable = false;
    /**
     * Lookup lists for the waste disposal editor, replaced from the sync manager's observable.
     * Both start empty, so the filters and name lookups return nothing until data arrives.
     */
    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    /**
     * Mirror the activity lifecycle. The pager adapter is created only after the first assignment
     * arrives, possibly after onStart or onResume, and initializeActivity replays those calls from
     * these flags.
     */
    boolean started = false;
    boolean resumed = false;
    /**
     * Exist only while the waste disposal dialog is open; its dismiss listener resets them.
     * wasteDisposalIsEditing marks an open editor row, and wasteDisposalIsEditingNew whether that
     * row adds a disposal rather than editing an existing one.
     */
    private ViewGroup wasteDisposalListView = null;
    private AlertDialog wasteDisposalDialog = null;
    private boolean wasteDisposalIsEditing = false;
    private boolean wasteDisposalIsEditingNew = false;
    private View addWasteDisposalButton = null;
    /**
     * Capture targets remembered between starting an external picker and handling its result. A
     * null part uuid means the file belongs to the assignment itself. onActivityResult clears the
     * image and attachment targets in its finally block.
     */
    private File currentTemporaryPhotoFile;
    private String currentImageCaptureAssignmentPartUuid;
    private String currentImageCaptureObservationUuid;
    private String currentVideoCaptureAssignmentPartUuid;
    private String currentAttachmentCaptureAssignmentPartUuid;
    private String currentAttachmentCaptureObeservationPartUuid;
    /**
     * Latest checklists, recipient options for this assignment type, and support documents for
     * this type, each replaced whenever the related observable emits.
     */
    private List<Checklist> checklists;
    private List<AssignmentRecipient> assignmentRecipients;
    private List<AssignmentDocument> assignmentDocuments;

    /**
     * Shows the subtitle as "location (date)". It is called when either part changes, whether the
     * user typed it or the model changed it.
     */
    protected void updateActionbarTitleTextViewSubValue() {
        actionbarTitleTextViewSub.setText(locationCurrentValue + " (" + dateCurrentStringValue + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one of the three part uuids is restored as the part to select: image capture first,
        // then video capture, then the pager's current part.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID)) {
                // A restored image-capture part also becomes the part to select, so the pager
                // returns to it. Its observation uuid marks the observation dialog to reopen once
                // the parts arrive.
                newlyCreatedAssignmentPartUuid = currentImageCaptureAssignmentPartUuid =
                        savedInstanceState.getString(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID);
                if (savedInstanceState.containsKey(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID)) {
                    currentlyEditingObservationUuid = currentImageCaptureObservationUuid =
                            savedInstanceState.getString(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID);
                }
            } else if (savedInstanceState.containsKey(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID)) {
                newlyCreatedAssignmentPartUuid = currentVideoCaptureAssignmentPartUuid =
                        savedInstanceState.getString(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID);
            } else if (savedInstanceState.containsKey(STATE_KEY_CURRENT_ASSSIGNMENT_PART_UUID)) {
                newlyCreatedAssignmentPartUuid =
                        savedInstanceState.getString(STATE_KEY_CURRENT_ASSSIGNMENT_PART_UUID);
            }
            if (savedInstanceState.containsKey(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE)) {
                currentTemporaryPhotoFile = new File(savedInstanceState.getString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE));
            }
        }

        // Start initializing
        assignmentUuid = getIntent().getStringExtra("assignmentUuid");
        // A missing extra gives ordinal 0, the first constant. An ordinal past the end of values()
        // throws.
        assignmentType = LightweightAssignment.Type.values()[getIntent().getIntExtra("assignmentType", 0)];
        application = (JtrApplication)getApplication();
        contentView = getLayoutInflater().inflate(R.layout.activity_assignment, null);
        setContentView(contentView);
        actionBar = showCustomActionBar(R.layout.actionbar_assignment, true);
        // Hands the three sync status views in the custom action bar to the base class.
        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon),
                actionBar.findViewById(R.id.synchronizing_indicator));

        // Alter views for waste disposal assignments to make most options invisible
        if (assignmentType == LightweightAssignment.Type.waste_disposal) {
            // Each input sits two levels below the container that is hidden. Hiding that ancestor
            // removes the label and the field together.
            View poNumberParent = (View) contentView.findViewById(R.id.po_number_edittext).getParent().getParent();
            View descriptionParent = (View) contentView.findViewById(R.id.description_edittext).getParent().getParent();
            View contactParent = (View) contentView.findViewById(R.id.contact_edittext).getParent().getParent();
            View emailParent = (View) contentView.findViewById(R.id.email_edittext).getParent().getParent();
            View phoneParent = (View) contentView.findViewById(R.id.phone_edittext).getParent().getParent();
            poNumberParent.setVisibility(View.GONE);
            descriptionParent.setVisibility(View.GONE);
            contactParent.setVisibility(View.GONE);
            emailParent.setVisibility(View.GONE);
            phoneParent.setVisibility(View.GONE);
            contentView.findViewById(R.id.assignment_images_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.GONE);
            contentView.findViewById(R.id.recipients_container).setVisibility(View.GONE);
            GridLayout gridFormContainer = contentView.findViewById(R.id.grid_form_container);
            // The grid container exists only in some layouts. When it does, operator and display
            // id move to row 1 to fill the rows left by the hidden fields.
            if (gridFormContainer != null) {
                // Grid layout in use, move these fields to row 1
                View operatorInputLayout = contentView.findViewById(R.id.operator_edittext_textinputlayout);
                GridLayout.LayoutParams operatorLayoutParams = (GridLayout.LayoutParams) operatorInputLayout.getLayoutParams();
                operatorLayoutParams.rowSpec = GridLayout.spec(1);
                operatorInputLayout.setLayoutParams(operatorLayoutParams);
                View displayIdInputLayout = contentView.findViewById(R.id.displayid_edittext_textinputlayout);
                GridLayout.LayoutParams displayIdLayoutParams = (GridLayout.LayoutParams) displayIdInputLayout.getLayoutParams();
                displayIdLayoutParams.rowSpec = GridLayout.spec(1);
                displayIdInputLayout.setLayoutParams(displayIdLayoutParams);
            }
        } else if (assignmentType == LightweightAssignment.Type.tank_report ||
                assignmentType == LightweightAssignment.Type.inspection ||
                assignmentType == LightweightAssignment.Type.post_renewal ||
                assignmentType == LightweightAssignment.Type.pumping) {
            // These types keep their other fields but never show the add-disposal button from the
            // start. initializeActivity shows it again if the assignment already has waste
            // disposals.
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.GONE);
        }

        // The send button, which opens the preview, is shown for every type except waste disposal.
        if (assignmentType != LightweightAssignment.Type.waste_disposal) {
            actionBar.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
        }
        // Runs after the layout and action bar are set up but before anything uses the uuid to
        // subscribe.
        if (assignmentUuid == null) {
            throw new RuntimeException("AssignmentActivity started without providing assignmentUuid");
        }

        // Check to see if we're starting the new assignment activity
        isNewAssignment = getIntent().getBooleanExtra("isNewAssignment", false);
        // Set assignment to deletable if it was created new and nothing has happened on it yet
        isDeletableOnExit = isNewAssignment;

        // Both formats use the application's locale. The field format shows weekday, day and short
        // month; the last-changed format shows day and full month name.
        fieldDateFormat = new SimpleDateFormat("EEE dd. MMM", application.getLocale());
        lastChangedDateFormat = new SimpleDateFormat("d. MMMM", application.getLocale());
        // bindToLifecycle ends this subscription with the activity, and observeOn puts every
        // emission on the main thread before views are touched.
        application.getModelSyncManager().getAssignmentObservable(assignmentUuid)
                // Ensure this observable is called on UI thread, even if called (and emitted from) on background thread
                .observeOn(AndroidSchedulers.mainThread())
                // Stop observing according to the activity lifecycle
                .compose(bindToLifecycle())
                .subscribe(updatedAssignment -> {
                    if (updatedAssignment != null) {
                        // Runs only for emissions after the first, because assignment is still
                        // null on the first. The first later emission that carries attachments
                        // only records that; any other later emission marks the assignment as
                        // changed, so back no longer offers deletion.
                        if (assignment != null && isDeletableOnExit) {
                            if (!isAttachmentsAdded && assignment.attachments != null && assignment.attachments.size() > 0) {
                                isAttachmentsAdded = true;
                            } else {
                                isDeletableOnExit = false;
                            }
                        }
                        // Stored before initializeActivity, which reads assignment.parts,
                        // assignment.type and assignment.waste_disposals.
                        assignment = updatedAssignment;
                        if (!activityInitialized) {
                            activityInitialized = true;
                            initializeActivity(savedInstanceState);
                        }
                        updateView();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The adapter is null until the first assignment emission, and then there is no current
        // part to save.
        if (assignmentPartPagerAdapter != null) {
            outState.putString(STATE_KEY_CURRENT_ASSSIGNMENT_PART_UUID, assignmentPartPagerAdapter.getItemUuid(assignmentPartsPager.getCurrentItem()));
        }
        if (currentImageCaptureAssignmentPartUuid != null) {
            outState.putString(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID, currentImageCaptureAssignmentPartUuid);
        }
        if (currentImageCaptureObservationUuid != null) {
            outState.putString(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID, currentImageCaptureObservationUuid);
        }
        if (currentVideoCaptureAssignmentPartUuid != null) {
            outState.putString(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID, currentVideoCaptureAssignmentPartUuid);
        }
        if (currentTemporaryPhotoFile != null) {
            outState.putString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE, currentTemporaryPhotoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // If we're currently viewing a nested fragment, go back to showing the previous fragment
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            // No more fragments to go back to, we're in the assignment edit view
            if (isDeletableOnExit) {
                // Ask user if we should delete the new assignment, as no changes has been made
                new AlertDialog.Builder(this)
                        .setTitle("Slette oppdraget?")
                        .setMessage("Ingen informasjon er lagt inn på dette nyopprettede oppdraget. Vil du slette det?")
                        .setPositiveButton("Slett", (dialog, which) -> {
                            // OK was pressed
                            application.getModelSyncManager().applyMutation(new DeleteAssignmentMutation(assignmentUuid));
                            dialog.dismiss();
                            super.onBackPressed();
                        })
                        .setNegativeButton("Behold", (dialog, which) -> {
                            // Cancel was pressed
                            dialog.cancel();
                            super.onBackPressed();
                        })
                        .show();
            } else {
                // No question asked, this assignment has changes on it
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onStart() {
        started = true;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        resumed = true;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onDestroy();
        }
        super.onDestroy();
    }

    private void initializeActivity(Bundle savedInstanceState) {
        // Called once, after assignment is set. It binds all views and starts every subscription,
        // which stop when the content view detaches. Field handlers send mutations only, and model
        // changes come back through updateView.
        backgroundImageView = findViewById(R.id.background_image_view);

        assignmentPartsPlaceholder = findViewById(R.id.assignments_parts_placeholder);
        // The placeholder shows while the assignment has no parts; updateView keeps it in step
        // after each parts revision.
        assignmentPartsPlaceholder.setVisibility((assignment.parts == null || assignment.parts.size() <= 0) ? View.VISIBLE : View.GONE);

        // Build the actionbar title
        String titleString = isNewAssignment ? "Nytt oppdrag" : "Rediger oppdrag";
        // Adds a type label to the title and, for part-based types, sets the placeholder text.
        // Waste disposal and tank report keep the default placeholder.
        switch (assignment.type) {
            case inspection:
                titleString += " (Rørinspeksjon)";
                assignmentPartsPlaceholder.setText("Inspeksjoner du legger til vil dukke opp her");
                break;
            case post_renewal:
                titleString += " (Sluttdokumentasjon rørfornying)";
                assignmentPartsPlaceholder.setText("Inspeksjoner du legger til vil dukke opp her");
                break;
            case flushing:
                titleString += " (Spyling)";
                assignmentPartsPlaceholder.setText("Spylinger du legger til vil dukke opp her");
                break;
            case pumping:
                titleString += " (Slamtømming)";
                assignmentPartsPlaceholder.setText("Slamtømminger du legger til vil dukke opp her");
                break;
            case waste_disposal:
                titleString += " (Deponering)";
                break;
            case tank_report:
                titleString += " (Avtaleoppdrag)";
                break;
            default:
                break;
        }
        actionbarTitleTextView = actionBar.findViewById(R.id.title_textview);
        actionbarTitleTextViewSub = actionBar.findViewById(R.id.title_textview_sub);
        actionbarTitleTextView.setText(titleString);

        // The button is visible again when disposals already exist, even for types that hid it in
        // onCreate.
        if (assignment.waste_disposals != null && assignment.waste_disposals.size() > 0) {
            // Add disposal list to view
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.VISIBLE);
        }

        // Keeps only recipient options whose assignment_type matches this assignment's type, then
        // rebuilds the checkbox row from them.
        application.getModelSyncManager().getAssignmentRecipientListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(assignmentRecipients -> {
                    List<AssignmentRecipient> list = new ArrayList<>();
                    for (AssignmentRecipient assignmentRecipient : assignmentRecipients) {
                        if (assignment != null && assignmentRecipient.assignment_type == assignment.type) {
                            list.add(assignmentRecipient);
                        }
                    }
                    this.assignmentRecipients = list;
                    updateAssignmentRecipients();
                });

        // The support menu lists documents from assignmentDocuments. The button is visible only
        // while that list is non-empty, so a click never sees an unset list.
        View supportButton = findViewById(R.id.btn_menu_support);
        RxView.clicks(supportButton)
                .takeUntil(RxView.detaches(supportButton))
                .subscribe(o -> showSupportFiles(supportButton));
        application.getModelSyncManager().getAssignmentDocumentMapObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(assignmentDocuments -> {
                    List<AssignmentDocument> documentsForAssignment;
                    // The document map is keyed by assignment type name. A type with no entry gets
                    // an empty list, which hides the button.
                    if (assignmentDocuments.containsKey(assignmentType.name())) {
                        documentsForAssignment = assignmentDocuments.get(assignmentType.name());
                    } else {
                        documentsForAssignment = new ArrayList<>();
                    }

                    this.assignmentDocuments = documentsForAssignment;
                    supportButton.setVisibility(documentsForAssignment.size() > 0 ? View.VISIBLE : View.GONE);
                });

        // Initialize action bar
        RxView.clicks(actionBar.findViewById(R.id.send_button))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> {
                    for (AssignmentPart assignmentPart : assignment.parts.values()) {
                        if (assignmentPart instanceof TankReportPart) {
                            TankReportPart tankReportPart = (TankReportPart) assignmentPart;
                            if (!tankReportPart.isCompleted(checklists)) {
                                Toast.makeText(this, "Du må fylle ut alle feltene i tilstandsrapporten", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (assignmentPart instanceof Pumping) {
                            Pumping pumping = (Pumping) assignmentPart;
                            if (!pumping.isCompleted(checklists)) {
                                Toast.makeText(this, "Du må fylle ut sjekklisten for slamtømming i fanen \"" + pumping.title + "\"", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    Intent intent = new Intent(AssignmentActivity.this, PreviewActivity.class);
                    intent.putExtra("assignmentUuid", assignmentUuid);
                    startActivity(intent);
                });
        RxView.clicks(actionBar.findViewById(R.id.complete_button))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> {
                    // The mutation goes to the sync manager and the screen closes at once, without
                    // waiting for the sync.
                    application.getModelSyncManager().applyMutation(new CompleteAssignmentMutation(assignmentUuid));
                    finish();
                });

        // Setup action bar animations on scroll
        appbar = findViewById(R.id.assignment_appbar);
        // verticalOffset is 0 when the bar is expanded and negative as it collapses. With height
        // 200 and offset -50 the ratio is 0.25, so the subtitle shows; at offset 0 it is hidden.
        // Visibility is only set when it changes.
        appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            float height = appBarLayout.getHeight();
            if (height > 0) {
                float scrollPercentage = (float)Math.min(1.0, Math.max(0.0, -verticalOffset/height));
                int targetVisibility = (scrollPercentage > 0) ? View.VISIBLE : View.GONE;
                if (actionbarTitleTextViewSub.getVisibility() != targetVisibility) {
                    actionbarTitleTextViewSub.setVisibility(targetVisibility);
                }
            }
        });

        // Only the remaining types get the add-part button. For these two types it stays at its
        // layout default.
        if (assignment.type == LightweightAssignment.Type.waste_disposal ||
                assignment.type == LightweightAssignment.Type.tank_report) {
            // No assignment parts to fill for waste disposal and tank reports
        } else {
            // Init add assignment part button
            View addAssignmentButton = findViewById(R.id.add_assignment_part_button);
            addAssignmentButton.setVisibility(View.VISIBLE);
            RxView.clicks(addAssignmentButton)
                    .takeUntil(RxView.detaches(contentView))
                    .subscribe(o -> {
                        // A draft assignment cannot get parts; the dialog explains what to fill
                        // in. Otherwise the add-part dialog opens only when the assignment is
                        // editable.
                        if (assignment.status == LightweightAssignment.Status.draft) {
                            // If assignment is missing required information, show a modal informing user
                            // why we can't add a new assignment part, and how to fix this
                            new AlertDialog.Builder(AssignmentActivity.this)
                                    .setTitle("Oppdraget mangler informasjon")
                                    .setView(R.layout.dialog_new_assignment_part_is_draft)
                                    .setPositiveButton("Lukk", (dialog, which) -> {
                                        // OK was pressed
                                        dialog.cancel();
                                    })
                                    .show();
                        } else if (assignmentEditable) {
                            showAddAssignmentPartDialog();
                        } else {
                            showAssignmentCompletedDialog();
                        }
                    });
        }

        assignmentPartsTabBarView = findViewById(R.id.assignment_parts_tab_bar_view);
        assignmentPartsPager = findViewById(R.id.assignments_parts_pager);
        // The adapter is created with the saved state, and onStart and onResume are replayed if
        // the activity already passed them, because it was not there to receive them.
        assignmentPartPagerAdapter = new AssignmentPartPagerAdapter(AssignmentActivity.this, assignmentUuid, assignmentType);
        assignmentPartPagerAdapter.onCreate(savedInstanceState);
        if (started) {
            assignmentPartPagerAdapter.onStart();
        }
        if (resumed) {
            assignmentPartPagerAdapter.onResume();
        }
        assignmentPartsPager.setAdapter(assignmentPartPagerAdapter);
        // Links the tabs to the pager, so the tabs follow the adapter's parts.
        assignmentPartsTabBarView.setupWithViewPager(assignmentPartsPager);

        addImageButton = findViewById(R.id.add_image_button);
        imagesContainer = findViewById(R.id.images_container);
        // Setup image button callback
        RxView.clicks(addImageButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> runImageCapture(null, null));

        addAttachmentButton = findViewById(R.id.add_attachment_button);
        attachmentsContainer = findViewById(R.id.attachments_container);
        // Setup attachment button callback
        RxView.clicks(addAttachmentButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> runAttachmentCapture());

        dateEditText = findViewById(R.id.date_edittext);
        locationEditText = findViewById(R.id.location_edittext);
        navigationButton = findViewById(R.id.navigation_button);
        referenceEditText = findViewById(R.id.reference_edittext);
        customerEditText = findViewById(R.id.customer_edittext);
        contactEditText = findViewById(R.id.contact_edittext);
        emailEditText = findViewById(R.id.email_edittext);
        phoneEditText = findViewById(R.id.phone_edittext);
        poNumberEditText = findViewById(R.id.po_number_edittext);
        operatorEditText = findViewById(R.id.operator_edittext);
        displayIdEditText = findViewById(R.id.displayid_edittext);
        descriptionEditText = findViewById(R.id.description_edittext);
        personnelEditText = findViewById(R.id.personnel_edittext);

        // Init date field actions
        RxView.focusChanges(dateEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(focus -> {
                    dateEditTextFocused = focus;
                    if (dateEditTextFocused) {
                        openDatePicker();
                    }
                });
        RxView.clicks(findViewById(R.id.date_edittext))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> {
                    if (dateEditTextFocused) {
                        openDatePicker();
                    }
                });

        // Initialize the navigation button to let you open google maps with the specified address
        RxView.clicks(navigationButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(o -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + assignment.address1 + "," + assignment.address2));
                    startActivity(intent);
                });

        // Set up address autocompletion, restricted to Norway
        addressAdapter = new PredictedAddressAdapter(this);
        locationEditText.setAdapter(addressAdapter);
        // The builder spans the smallest box containing the four points. Requests are restricted
        // to that box and to country "NO".
        LocationRestriction locationRestriction = RectangularBounds.newInstance(new LatLngBounds.Builder()
                .include(new LatLng(57.935661, 7.548198))
                .include(new LatLng(61.050278, 4.486328))
                .include(new LatLng(71.270810, 25.733886))
                .include(new LatLng(69.615966, 31.029296))
                .build());
        // The Places key is read from the manifest meta-data. If the package lookup fails, the
        // error is logged and the empty default is used.
        String key = "";
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                key = applicationInfo.metaData.getString("com.google.android.geo.API_KEY", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AssignmentActivity", "Failed to look up package name", e);
        }
        // Initialize google autocomplete api
        Places.initialize(this, key);
        placesClient = Places.createClient(this);
        // One token from this source is attached to every request made by this screen.
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        CancellationToken cancellationToken = cancellationTokenSource.getToken();
        // Waits 250 ms after the last keystroke, then asks Places for address predictions. It
        // skips queries of fewer than two characters and runs only when the external-update flag
        // is clear at that moment.
        RxTextView.textChanges(locationEditText)
                .debounce(250, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(contentView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    String query = charSequence.toString();
                    if (query.length() > 1) {
                        if (!locationEditTextUpdatedExternally) {
                            // Created on first use and reused for all later requests from this
                            // screen.
                            if (placesSessionToken == null) {
                                placesSessionToken = AutocompleteSessionToken.newInstance();
                            }
                            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                                    .setCountry("NO")
                                    .setTypeFilter(TypeFilter.ADDRESS)
                                    .setLocationRestriction(locationRestriction)
                                    .setSessionToken(placesSessionToken)
                                    .setQuery(query)
                                    .setCancellationToken(cancellationToken)
                                    .build();
                            placesClient.findAutocompletePredictions(request)
                                    .addOnSuccessListener(response -> predictionBufferSubject.onNext(response.getAutocompletePredictions()))
                                    .addOnFailureListener(error -> Log.e("AssignmentActivity", "Failed to get autocomplete predictions", error));
                        }
                    }
                });
        // Delivers each prediction list to the adapter on the main thread until the content view
        // detaches.
        predictionBufferSubject
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(autocompletePredictions -> addressAdapter.updatePredictions(autocompletePredictions));
        // Not debounced, so every change of the location text is handled. Text from updateView
        // matches locationCurrentValue and is ignored. A real change updates the subtitle and, if
        // the split differs from the model, sends address1 and address2.
        RxTextView.textChanges(locationEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        String currentValue = charSequence.toString();
                        if (!locationCurrentValue.equals(currentValue)) {
                            locationCurrentValue = currentValue;
                            // Update action bar
                            updateActionbarTitleTextViewSubValue();
                            // Update location in model
                            Map<String, Object> fieldValues = new HashMap<>();
                            // Splits at the first separator, as in "A, B" giving address1 "A" and
                            // address2 "B". Text without a separator becomes address1 alone with
                            // an empty address2.
                            Integer separatorIndex = currentValue.indexOf(ADDRESS_SEPARATOR);
                            if (separatorIndex >= 0) {
                                fieldValues.put("address1", currentValue.substring(0, separatorIndex));
                                fieldValues.put("address2", currentValue.substring(separatorIndex+ ADDRESS_SEPARATOR.length()));
                            } else {
                                fieldValues.put("address1", currentValue);
                                fieldValues.put("address2", "");
                            }
                            // A null address in the model always counts as different, so the first
                            // edit is always sent.
                            if (assignment.address1 == null || !assignment.address1.equals(fieldValues.get("address1")) ||
                                    assignment.address2 == null || !assignment.address2.equals(fieldValues.get("address2"))) {
                                UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, fieldValues);
                                application.getModelSyncManager().applyMutation(mutation);
                            }
                        }
                        // Reset after every change, including changes the user makes, so the flag
                        // covers only the setText done by updateView.
                        locationEditTextUpdatedExternally = false;
                    }
                });

        customersAdapter = new ArrayAdapter<>(this, R.layout.spinneritem_simple, new ArrayList<>());
        contactsAdapter = new ArrayAdapter<>(this, R.layout.spinneritem_simple, new ArrayList<>());
        // Replaces the customer list and fills the adapter with the names sorted alphabetically.
        // If the field already holds a customer's exact name, that customer's contacts are loaded
        // for the contact field.
        application.getModelSyncManager().getCustomerListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(customers -> {
                    AssignmentActivity.this.customers = customers;
                    List<String> customerNameList = new ArrayList<>();
                    String customerName = customerEditText.getText().toString();
                    for (Customer customer : customers) {
                        customerNameList.add(customer.name);
                        if (customerName.equals(customer.name)) {
                            setSelectedCustomer(customer);
                        }
                    }
                    Collections.sort(customerNameList);
                    customersAdapter.clear();
                    customersAdapter.addAll(customerNameList);
                });
        customerEditText.setAdapter(customersAdapter);
        // Looks up the customer whose name equals the text exactly. A changed text sends
        // "customer", plus that customer's default contact name and email when they are non-empty.
        // The contact list is refreshed on every change, and cleared when nothing matches.
        RxTextView.textChanges(customerEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        String currentValue = charSequence.toString();

                        // Update customer
                        Customer selectedCustomer = null;
                        if (customers != null) {
                            for (Customer customer : customers) {
                                if (customer.name.equals(currentValue)) {
                                    selectedCustomer = customer;
                                    break;
                                }
                            }
                        }

                        if (!customerCurrentValue.equals(currentValue)) {
                            Map<String, Object> fieldValues = new HashMap<>();
                            customerCurrentValue = currentValue;
                            fieldValues.put("customer", currentValue);
                            if (selectedCustomer != null) {
                                if (selectedCustomer.default_contact_name != null && selectedCustomer.default_contact_name.length() > 0) {
                                    fieldValues.put("contact", selectedCustomer.default_contact_name);
                                }
                                if (selectedCustomer.default_contact_email != null && selectedCustomer.default_contact_email.length() > 0) {
                                    fieldValues.put("email", selectedCustomer.default_contact_email);
                                }
                            }
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, fieldValues);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                        setSelectedCustomer(selectedCustomer);
                    }
                });

        contactEditText.setAdapter(contactsAdapter);
        // Sends a mutation when the text changed or when it matches a known contact, so choosing a
        // contact again still applies its email. The email is added only when the contact has a
        // non-empty one.
        RxTextView.textChanges(contactEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        String currentValue = charSequence.toString();
                        Contact selectedContact = null;
                        if (contacts != null) {
                            for (Contact contact : contacts) {
                                if (contact.name.equals(currentValue)) {
                                    selectedContact = contact;
                                    break;
                                }
                            }
                        }
                        if (!contactCurrentValue.equals(currentValue) || selectedContact != null) {
                            Map<String, Object> fieldValues = new HashMap<>();
                            contactCurrentValue = currentValue;
                            fieldValues.put("contact", currentValue);
                            if (selectedContact != null && selectedContact.email != null && selectedContact.email.length() > 0) {
                                fieldValues.put("email", selectedContact.email);
                            }

                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, fieldValues);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });
        // Opening the suggestions on focus shows the selected customer's contacts without typing.
        RxView.focusChanges(contactEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(focus -> {
                    if (focus) {
                        contactEditText.showDropDown();
                    }
                });

        // The same pattern holds for email, phone, reference, PO number, description and
        // personnel: a mutation for one key, sent only when the text differs from the cached
        // value. Operator and display id have no handler and are only written by updateView.
        RxTextView.textChanges(emailEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!emailCurrentValue.equals(charSequence.toString())) {
                            emailCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "email", emailCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });

        RxTextView.textChanges(phoneEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!phoneCurrentValue.equals(charSequence.toString())) {
                            phoneCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "phone", phoneCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });

        RxTextView.textChanges(referenceEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!referenceCurrentValue.equals(charSequence.toString())) {
                            referenceCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "reference", referenceCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });


        RxTextView.textChanges(poNumberEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!poNumberCurrentValue.equals(charSequence.toString())) {
                            poNumberCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "po_number", poNumberCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });

        RxTextView.textChanges(descriptionEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!descriptionCurrentValue.equals(charSequence.toString())) {
                            descriptionCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "description", descriptionCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });

        RxTextView.textChanges(personnelEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Throwable {
                        if (!personnelCurrentValue.equals(charSequence.toString())) {
                            personnelCurrentValue = charSequence.toString();
                            UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "personnel", personnelCurrentValue);
                            application.getModelSyncManager().applyMutation(mutation);
                        }
                    }
                });

        // Init waste disposals
        application.getModelSyncManager().getWasteDisposalListsObservable()
                .takeUntil(RxView.detaches(contentView))
                .subscribe(lists -> {
                    if (lists.disposal_locations != null && !lists.disposal_locations.equals(allDisposalLocations)) {
                        allDisposalLocations = lists.disposal_locations;
                    }
                    if (lists.waste_types != null && !lists.waste_types.equals(allWasteTypes)) {
                        allWasteTypes = lists.waste_types;
                    }
                });
        View addDisposalButton = findViewById(R.id.add_disposal_button);
        RxView.clicks(addDisposalButton)
                .takeUntil(RxView.detaches(addDisposalButton))
                .subscribe(o -> showWasteDisposalDialog());

        // Kept for part completeness checks when sending and for the checklist choices in the
        // add-part dialog; null until the first emission.
        application.getModelSyncManager().getChecklistListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(checklists -> AssignmentActivity.this.checklists = checklists);
    }

    /**
     * Builds one popup item per support document. The item id is the list index and is used to
     * look up that document's URL. Each URL is the backend resource followed by "support/", the
     * assignment uuid, "/media/", the document uuid, a dot and the extension.
     */
    private void showSupportFiles(View anchorView) {
        final PopupMenu popup = new PopupMenu(this, anchorView);

        // Making document items:
        Map<Integer, String> urls = new HashMap<>();
        for (int i = 0; i < assignmentDocuments.size(); i++) {
            AssignmentDocument d = assignmentDocuments.get(i);
            popup.getMenu().add(Menu.FIRST, i, i, d.name);

            String url = getResources().getString(R.string.app_backend) + "support/" + assignmentUuid + "/media/" + d.uuid + "." + d.extension;
            urls.put(i, url);
        }

        popup.setOnMenuItemClickListener(item -> {
            String url = urls.get(item.getItemId());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        });
        popup.show();
    }

    /**
     * Opens the disposal dialog with the current list and an add button. The list view and editing
     * flags live in fields so updateView can refresh the list while the dialog is open. The
     * dismiss listener clears those fields.
     */
    private void showWasteDisposalDialog() {
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_edit_waste_disposals, null);
        wasteDisposalListView = view.findViewById(R.id.waste_disposal_list);
        fillWasteDisposalListView(assignment.waste_disposals);
        addWasteDisposalButton = view.findViewById(R.id.waste_disposal_add_button);
        ViewGroup newDisposalContainer = view.findViewById(R.id.new_waste_disposal_container);
        wasteDisposalDialog = new AlertDialog.Builder(AssignmentActivity.this)
                .setTitle("Registrer tømminger")
                .setView(view)
                .setPositiveButton("LUKK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    wasteDisposalListView = null;
                    wasteDisposalIsEditingNew = false;
                    wasteDisposalIsEditing = false;
                    wasteDisposalDialog = null;
                    addWasteDisposalButton = null;
                })
                .create();
        RxView.clicks(addWasteDisposalButton)
                .takeUntil(RxView.detaches(view))
                .subscribe(oo -> {
                    // Only one editor row may be open at a time; while one is open, the add button
                    // does nothing.
                    if (!wasteDisposalIsEditing) {
                        View newDisposalLine = getLayoutInflater().inflate(R.layout.item_edit_waste_disposal, newDisposalContainer, false);
                        newDisposalContainer.addView(newDisposalLine);
                        setupWasteDisposalEditor(newDisposalLine, null);
                    }
                });
        // The editor rows with text fields are added after the dialog is built. The flags are
        // therefore cleared after show, so those fields can still bring up the soft keyboard.
        wasteDisposalDialog.show();

        // Allow the soft keyboard to be shown for the text fields in the dialog
        wasteDisposalDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        wasteDisposalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void closeWasteDisposalEditor(View view) {
        // Closes an editor row. For an existing disposal the editor sits inside the item, after
        // its hidden summary at child 0, which is shown again. The add button, the dialog's cancel
        // and close, and every row's edit and delete are then re-enabled.
        if (!wasteDisposalIsEditingNew) {
            ViewGroup viewParent = (ViewGroup) view.getParent();
            viewParent.getChildAt(0).setVisibility(View.VISIBLE);
        }
        ((ViewGroup)view.getParent()).removeView(view);
        addWasteDisposalButton.setVisibility(View.VISIBLE);
        wasteDisposalDialog.setCancelable(true);
        wasteDisposalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        wasteDisposalIsEditingNew = false;
        wasteDisposalIsEditing = false;
        for (int i = 0; i < wasteDisposalListView.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) wasteDisposalListView.getChildAt(i);
            child.findViewById(R.id.edit_button).setEnabled(true);
            child.findViewById(R.id.delete_button).setEnabled(true);
        }
    }

    private void setupWasteDisposalEditor(View view, WasteDisposal wasteDisposal) {
        // A new disposal gets a fresh random uuid; an existing one keeps its own, so saving
        // overwrites the same entry.
        String uuid = (wasteDisposal != null) ? wasteDisposal.uuid : UUID.randomUUID().toString();
        ArrayAdapter<String> wasteTypesAdapter = new ArrayAdapter<>(this, R.layout.spinneritem_simple, new ArrayList<>());
        ArrayAdapter<String> disposalLocationsAdapter = new ArrayAdapter<>(this, R.layout.spinneritem_simple, new ArrayList<>());
        // While the editor is open, the dialog cannot be cancelled or closed and the other rows'
        // edit and delete buttons are disabled, so only one disposal changes at a time.
        wasteDisposalIsEditing = true;
        wasteDisposalIsEditingNew = (wasteDisposal == null);
        addWasteDisposalButton.setVisibility(View.GONE);
        wasteDisposalDialog.setCancelable(false);
        wasteDisposalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        for (int i = 0; i < wasteDisposalListView.getChildCount(); i++) {
            ViewGroup child = (ViewGroup)wasteDisposalListView.getChildAt(i);
            child.findViewById(R.id.edit_button).setEnabled(false);
            child.findViewById(R.id.delete_button).setEnabled(false);
        }

        AutoCompleteTextView wasteTypeEditText = view.findViewById(R.id.waste_type_edittext);
        AutoCompleteTextView disposalLocationEditText = view.findViewById(R.id.disposal_location_edittext);
        EditText amountEditText = view.findViewById(R.id.amount_edittext);
        EditText commentEditText = view.findViewById(R.id.comment_edittext);

        // The two fields filter each other. The typed waste type limits the locations to those
        // accepting it, and the typed location limits the types to those it accepts. An unknown or
        // empty name leaves the other list unfiltered.
        RxTextView.textChanges(wasteTypeEditText)
                .takeUntil(RxView.detaches(view))
                .subscribe(text -> {
                    WasteType selectedWasteType = getWasteTypeByName(text.toString());
                    List<String> filteredDisposalLocationNames = getFilteredDisposalLocationNames(selectedWasteType);
                    disposalLocationsAdapter.clear();
                    disposalLocationsAdapter.addAll(filteredDisposalLocationNames);
                });
        RxTextView.textChanges(disposalLocationEditText)
                .takeUntil(RxView.detaches(view))
                .subscribe(text -> {
                    DisposalLocation selectedDisposalLocation = getDisposalLocationByName(text.toString());
                    List<String> filteredWasteTypeNames = getFilteredWasteTypeNames(selectedDisposalLocation);
                    wasteTypesAdapter.clear();
                    wasteTypesAdapter.addAll(filteredWasteTypeNames);
                });

        // Initial filter from the disposal being edited; for a new one both names are null, so
        // both lists start full.
        List<String> filteredDisposalLocationNames = getFilteredDisposalLocationNames(
                getWasteTypeByName((wasteDisposal != null) ? wasteDisposal.waste_type_name : null));
        disposalLocationsAdapter.clear();
        disposalLocationsAdapter.addAll(filteredDisposalLocationNames);
        disposalLocationEditText.setAdapter(disposalLocationsAdapter);

        List<String> filteredWasteTypeNames = getFilteredWasteTypeNames(
                getDisposalLocationByName((wasteDisposal != null) ? wasteDisposal.disposal_location_name : null));
        wasteTypesAdapter.clear();
        wasteTypesAdapter.addAll(filteredWasteTypeNames);
        wasteTypeEditText.setAdapter(wasteTypesAdapter);
        // Setting these texts triggers the two filter subscriptions above, so the lists match the
        // loaded values.
        if (wasteDisposal != null) {
            wasteTypeEditText.setText(wasteDisposal.waste_type_name);
            disposalLocationEditText.setText(wasteDisposal.disposal_location_name);
            amountEditText.setText(wasteDisposal.amount);
            commentEditText.setText(wasteDisposal.comment);
        }

        RxView.clicks(view.findViewById(R.id.cancel_button))
                .takeUntil(RxView.detaches(view))
                .subscribe(oo -> {
                    closeWasteDisposalEditor(view);
                });
        RxView.clicks(view.findViewById(R.id.save_button))
                .takeUntil(RxView.detaches(view))
                .subscribe(oo -> {
                    String wasteTypeName = wasteTypeEditText.getText().toString();
                    WasteType selectedWasteType = getWasteTypeByName(wasteTypeName);
                    String disposalLocationName = disposalLocationEditText.getText().toString();
                    DisposalLocation selectedDisposalLocation = getDisposalLocationByName(disposalLocationName);
                    Map<String, Object> wasteDisposalValues = new HashMap<>();
                    wasteDisposalValues.put("uuid", uuid);
                    // A name that matches no known location or type is stored with id 0.
                    wasteDisposalValues.put("disposal_location_id", (selectedDisposalLocation != null) ? selectedDisposalLocation.id : 0);
                    wasteDisposalValues.put("disposal_location_name", disposalLocationName);
                    wasteDisposalValues.put("waste_type_id", (selectedWasteType != null) ? selectedWasteType.id : 0);
                    wasteDisposalValues.put("waste_type_name", wasteTypeName);
                    wasteDisposalValues.put("amount", amountEditText.getText().toString());
                    wasteDisposalValues.put("comment", commentEditText.getText().toString());
                    Map<String, Object> wasteDisposals = new HashMap<>();
                    wasteDisposals.put(uuid, wasteDisposalValues);
                    UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(
                            assignmentUuid,
                            "waste_disposals",
                            wasteDisposals);
                    application.getModelSyncManager().applyMutation(mutation);
                    closeWasteDisposalEditor(view);
                });
    }

    /**
     * Returns every waste type name when the location is null, otherwise only types whose
     * disposalLocationIds contain that location's id. With location id 3, a type listing [1, 3] is
     * kept and one listing [2] is dropped.
     */
    private List<String> getFilteredWasteTypeNames(DisposalLocation disposalLocation) {
        List<String> filteredWasteTypeNames = new ArrayList<>();
        for (WasteType wasteType : allWasteTypes) {
            if (disposalLocation == null || wasteType.disposalLocationIds.contains(disposalLocation.id)) {
                filteredWasteTypeNames.add(wasteType.name);
            }
        }
        return filteredWasteTypeNames;
    }

    /**
     * The mirror of the method above: every location when the type is null, otherwise locations
     * whose wasteTypeIds contain the type's id.
     */
    private List<String> getFilteredDisposalLocationNames(WasteType wasteType) {
        List<String> filteredDisposalLocationNames = new ArrayList<>();
        for (DisposalLocation disposalLocation : allDisposalLocations) {
            if (wasteType == null || disposalLocation.wasteTypeIds.contains(wasteType.id)) {
                filteredDisposalLocationNames.add(disposalLocation.name);
            }
        }
        return filteredDisposalLocationNames;
    }

    /**
     * Exact, case-sensitive match on name, returning the first hit. Null, empty or unknown names
     * give null, which the filters treat as "no restriction".
     */
    private WasteType getWasteTypeByName(String name) {
        if (name != null && name.length() > 0) {
            for (WasteType wasteType : allWasteTypes) {
                if (wasteType.name.equals(name)) {
                    return wasteType;
                }
            }
        }
        return null;
    }

    private DisposalLocation getDisposalLocationByName(String name) {
        if (name != null && name.length() > 0) {
            for (DisposalLocation disposalLocation : allDisposalLocations) {
                if (disposalLocation.name.equals(name)) {
                    return disposalLocation;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds every row from the given map, in the map's iteration order. An editor for an
     * existing disposal lived inside one of the removed rows, so the editing flag is cleared. An
     * editor for a new disposal sits outside the list and survives.
     */
    private void fillWasteDisposalListView(Map<String, WasteDisposal> wasteDisposals) {
        wasteDisposalListView.removeAllViews();
        if (wasteDisposalIsEditing && !wasteDisposalIsEditingNew) {
            // An existing view was deleted by sync
            wasteDisposalIsEditing = false;
        }
        if (wasteDisposals != null) {
            for (Map.Entry<String, WasteDisposal> wasteDisposalEntry : wasteDisposals.entrySet()) {
                WasteDisposal wasteDisposal = wasteDisposalEntry.getValue();
                ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_waste_disposal, wasteDisposalListView, false);
                item.setTag(wasteDisposal.uuid);
                TextView text = item.findViewById(R.id.text);
                // The summary joins type, location, amount with a unit, and an optional comment in
                // parentheses. Each empty or null part is replaced by a fallback text.
                text.setText(((wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0) ? wasteDisposal.waste_type_name : "Ukjent type") +
                        " levert på " + ((wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0) ? wasteDisposal.disposal_location_name : "Ukjent sted") +
                        " - " + ((wasteDisposal.amount != null && wasteDisposal.amount.length() > 0) ? (wasteDisposal.amount + " tonn") : "ukjent mengde") +
                        ((wasteDisposal.comment != null && wasteDisposal.comment.length() > 0) ? (" (" + wasteDisposal.comment  + ")") : ""));
                wasteDisposalListView.addView(item);

                View editButton = item.findViewById(R.id.edit_button);
                RxView.clicks(editButton)
                        .takeUntil(RxView.detaches(item))
                        .subscribe(o -> {
                            // Child 0 is the summary line; it is hidden while the editor is
                            // appended in the same row.
                            item.getChildAt(0).setVisibility(View.GONE);
                            View editView = getLayoutInflater().inflate(R.layout.item_edit_waste_disposal, item, false);
                            item.addView(editView);
                            setupWasteDisposalEditor(editView, wasteDisposal);
                        });

                View deleteButton = item.findViewById(R.id.delete_button);
                RxView.clicks(deleteButton)
                        .takeUntil(RxView.detaches(item))
                        .subscribe(o -> {
                            // Deletion goes straight to the sync manager; the row disappears when
                            // the next waste disposal revision reaches updateView.
                            application.getModelSyncManager().applyMutation(new DeleteWasteDisposalMutation(assignmentUuid, wasteDisposal.uuid));
                        });

                // Rows rebuilt while a new-disposal editor is open start disabled, like the rows
                // disabled when it opened.
                if (wasteDisposalIsEditing) {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Replaces the contact suggestions with the given customer's contacts. A null customer, or one
     * without contacts, leaves the suggestions empty and contacts null.
     */
    private void setSelectedCustomer(Customer customer) {
        // Update contact list for autocomplete
        contactsAdapter.clear();
        contacts = null;
        if (customer != null && customer.contacts != null) {
            List<String> contactNameList = new ArrayList<>();
            for (Contact contact : customer.contacts) {
                contactNameList.add(contact.name);
            }
            contactsAdapter.addAll(contactNameList);
            contacts = customer.contacts;
        }
    }

    public void showAssignmentCompletedDialog() {
        new AlertDialog.Builder(AssignmentActivity.this)
                .setTitle("Opppdraget er fullført")
                .setView(R.layout.dialog_assignment_is_completed)
                .setPositiveButton("Lukk", (dialog, which) -> {
                    // OK was pressed
                    dialog.cancel();
                })
                .show();
    }

    /**
     * Asks for a title and, depending on type, a pipe category or a checklist, and creates the
     * part with one mutation. For inspection, post renewal and flushing, the part starts with one
     * observation built from the title. For pumping, it stores the checklist and a copy of its
     * fields.
     */
    private void showAddAssignmentPartDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_new_assignment_part, null);
        final EditText addAssignmentPartTitle = (EditText) view.findViewById(R.id.assignment_part_title_edittext);
        final TextInputLayout addAssignmentSecondaryContainer = (TextInputLayout) view.findViewById(R.id.secondary_textinputlayout);
        final AutoCompleteTextView addAssignmentSecondary = (AutoCompleteTextView) view.findViewById(R.id.secondary_edittext);
        final EditText addChecklistSecondary = (EditText) view.findViewById(R.id.type_description_edittext);

        String titleString = "Nytt deloppdrag";
        switch (assignment.type) {
            case inspection:
            case post_renewal:
                titleString = "Ny inspeksjon";
                break;
            case flushing:
                titleString = "Ny spyling";
                break;
            case pumping:
                titleString = "Ny slamtømming";
                break;
            default:
                break;
        }

        // secondaryEnabled gives the fixed category list; pumpingChecklistEnabled gives
        // checklists, and only when some are loaded. At most one is true, because they depend on
        // different types.
        boolean secondaryEnabled = false;
        boolean pumpingChecklistEnabled = false;

        // Show / hide secondary (type) dropdown based on current assignment type
        if (assignment.type == LightweightAssignment.Type.inspection ||
                assignment.type == LightweightAssignment.Type.post_renewal ||
                assignment.type == LightweightAssignment.Type.flushing) {
            secondaryEnabled = true;
        }
        if (assignment.type == LightweightAssignment.Type.pumping) {
            if (checklists != null && checklists.size() > 0) {
                pumpingChecklistEnabled = true;
            }
        }

        // Maps each dropdown text to its stored value: a short category code for the category
        // list, or the Checklist object for pumping.
        Map<String, Object> secondaryMap = new HashMap<>();  // A map from the content of the dropdown name/option to arbitrary secondary data (such as checklist object)
        if (secondaryEnabled || pumpingChecklistEnabled) {
            addAssignmentSecondaryContainer.setVisibility(View.VISIBLE);
            // Removing the key listener makes the field pick-only; touching it opens the dropdown
            // instead of the keyboard.
            addAssignmentSecondary.setKeyListener(null);
            RxView.touches(addAssignmentSecondary)
                    .takeUntil(RxView.detaches(addAssignmentSecondary))
                    .subscribe(motionEvent -> { addAssignmentSecondary.showDropDown(); });

            if (secondaryEnabled) {
                // Fill secondary field with options and their secondary values
                List<String> dropdownOptions = new ArrayList<>();
                // The map holds the codes and the list holds the display order; "Ingen" maps to an
                // empty code but cannot pass the OK validation.
                secondaryMap.put("Ingen", "");
                secondaryMap.put("Stikkledning", "SL");
                secondaryMap.put("Bunnledning", "BL");
                secondaryMap.put("Drenering", "DR");
                secondaryMap.put("Takvann/overvann", "TO");
                secondaryMap.put("Ventilasjon", "VE");
                secondaryMap.put("Vertikal stamme", "VS");
                secondaryMap.put("Hovedledning", "HL");
                dropdownOptions.add("Ingen");
                dropdownOptions.add("Stikkledning");
                dropdownOptions.add("Bunnledning");
                dropdownOptions.add("Vertikal stamme");
                dropdownOptions.add("Drenering");
                dropdownOptions.add("Takvann/overvann");
                dropdownOptions.add("Ventilasjon");
                dropdownOptions.add("Hovedledning");
                addAssignmentSecondary.setAdapter(new ArrayAdapter<>(AssignmentActivity.this, R.layout.spinneritem_simple, dropdownOptions));
            } else if (pumpingChecklistEnabled) {
                // Fill checklist field with available checklists and their descriptions
                addAssignmentSecondary.setHint("Type");
                ((TextInputLayout)addAssignmentSecondary.getParent().getParent()).setHint("Type");

                // Populate options and secondary map
                List<String> dropdownOptions = new ArrayList<>();
                if (checklists == null) {
                    Toast.makeText(AssignmentActivity.this, "Ingen sjekklister tilgjengelig", Toast.LENGTH_SHORT).show();
                    return;
                }
                dropdownOptions.add("Ingen");
                for (int i = 0; i < checklists.size(); i++) {
                    Checklist checklist = checklists.get(i);
                    // Lists only checklists whose assignment_types include this assignment type's
                    // name. Checklists with no type array are skipped.
                    if (checklist.assignment_types == null ||
                            !Arrays.asList(checklist.assignment_types).contains(assignment.type.name())) {
                        continue;  // Checklist not for this assignment type
                    }
                    secondaryMap.put(checklist.name, checklist);
                    dropdownOptions.add(checklist.name);
                }

                // Set dropdown options
                addAssignmentSecondary.setAdapter(new ArrayAdapter<>(AssignmentActivity.this, R.layout.spinneritem_simple, dropdownOptions));
            }
        }

        final boolean pumpingChecklistEnabledFinal = pumpingChecklistEnabled;

        // Display the dialog
        final AlertDialog dialog = (new AlertDialog.Builder(AssignmentActivity.this))
                .setTitle(titleString)
                .setView(view)
                .setPositiveButton("OK", (dialogInterface, which) -> {
                    // OK was pressed
                    dialogInterface.dismiss();
                    // The uuid is stored in the field before the mutation is sent, so updateView
                    // selects this tab when the new parts revision arrives.
                    newlyCreatedAssignmentPartUuid = UUID.randomUUID().toString();
                    String title = addAssignmentPartTitle.getText().toString();
                    Map<String, Object> partData = new HashMap<>();
                    switch (assignment.type) {
                        case inspection:
                        case post_renewal:
                        case flushing: {
                            String secondaryText = addAssignmentSecondary.getText().toString();
                            // Text not in the map, such as a typed or cleared value, gives a null
                            // code.
                            String secondary = (String) secondaryMap.get(secondaryText);
                            partData.put("type", AssignmentPart.Type.inspection);
                            partData.put("from", title);
                            String observationUuid = UUID.randomUUID().toString();
                            Map<String, Object> observationData = new HashMap<>();
                            observationData.put("uuid", observationUuid);
                            // The first observation gets code "SS" for flushing and "SI"
                            // otherwise, at position 0, with the title as its remark.
                            observationData.put("type", (assignmentType == LightweightAssignment.Type.flushing) ? "SS" : "SI");
                            observationData.put("grade", "");
                            observationData.put("position", (float)0.0);
                            observationData.put("remark", title);
                            observationData.put("secondary", secondary);
                            Map<String, Object> observations = new HashMap<>();
                            observations.put(observationUuid, observationData);
                            partData.put("observations", observations);
                            break;
                        }
                        case pumping: {
                            partData.put("type", AssignmentPart.Type.pumping);
                            if (pumpingChecklistEnabledFinal) {
                                // Apply checklist data to part object
                                String checklistSelection = addAssignmentSecondary.getText().toString();
                                // The OK button is enabled only when the selection maps to a
                                // checklist, so this lookup finds one. The description is the
                                // typed text when the checklist requires input, and otherwise the
                                // checklist's name.
                                Checklist checklist = (Checklist) secondaryMap.get(checklistSelection);
                                partData.put("checklist_id", checklist.id);
                                if (checklist.requires_input) {
                                    partData.put("checklist_description", addChecklistSecondary.getText().toString());
                                } else {
                                    partData.put("checklist_description", checklist.name);
                                }
                                // Insertion order follows checklist.fields; for a repeated key,
                                // the first field wins and later ones are skipped.
                                Map<String, Object> checklistFields = new LinkedHashMap<>();  // LinkedHashMap to keep field order
                                for (ChecklistField field : checklist.fields) {
                                    if (!checklistFields.containsKey(field.key)) {
                                        checklistFields.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
                                    }
                                }
                                partData.put("checklist_fields", checklistFields);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    partData.put("uuid", newlyCreatedAssignmentPartUuid);
                    partData.put("title", title);
                    Map<String, Object> parts = new HashMap<>();
                    parts.put(newlyCreatedAssignmentPartUuid, partData);
                    // The mutation nests the part under its uuid inside "parts", so it merges into
                    // the assignment as one new entry.
                    UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts);
                    application.getModelSyncManager().applyMutation(mutation);
                })
                .create();
        // getButton returns the dialog's button only after show, so the validation subscriptions
        // are set up afterwards.
        dialog.show();

        // Only allow OK if a title and the required secondary values have been provided
        final Map<String, Object> secondaryMapFinal = secondaryMap;
        final AutoCompleteTextView addAssignmentSecondaryFinal = addAssignmentSecondary;
        final boolean secondaryEnabledFinal = secondaryEnabled;
        // textChanges emits the current text on subscribe, so OK starts disabled while the title
        // is empty. OK needs a title. With categories, it also needs a choice other than "Ingen".
        // With checklists, it needs a listed checklist and, if that checklist requires input, a
        // description. The three subscriptions recompute the same rule for their own fields.
        RxTextView.textChanges(addAssignmentPartTitle)
                .takeUntil(RxView.detaches(addAssignmentPartTitle))
                .subscribe(oo -> {
                    // If checklists are used instead of secondary, ensure it is selected
                    String title = addAssignmentPartTitle.getText().toString();
                    String secondary = addAssignmentSecondary.getText().toString();
                    String typeDescription = addChecklistSecondary.getText().toString();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            title.length() > 0 &&
                                    (!secondaryEnabledFinal || (secondary.length() > 0 && !"Ingen".equals(secondary))) &&
                                    (!pumpingChecklistEnabledFinal ||
                                            (secondaryMapFinal.containsKey(secondary) && secondaryMapFinal.get(secondary) != null && (
                                                    !((Checklist) secondaryMapFinal.get(secondary)).requires_input || typeDescription.length() > 0
                                            ))
                                    )
                    );
                });
        if (secondaryEnabledFinal || pumpingChecklistEnabledFinal) {
            RxTextView.textChanges(addAssignmentSecondary)
                    .takeUntil(RxView.detaches(addAssignmentSecondaryFinal))
                    .subscribe(oo -> {
                        // If checklists are used instead of secondary, ensure it is selected
                        String title = addAssignmentPartTitle.getText().toString();
                        String secondary = addAssignmentSecondary.getText().toString();
                        String typeDescription = addChecklistSecondary.getText().toString();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                title.length() > 0 &&
                                        (!secondaryEnabledFinal || (secondary.length() > 0 && !"Ingen".equals(secondary))) &&
                                        (!pumpingChecklistEnabledFinal ||
                                                (secondaryMapFinal.containsKey(secondary) && secondaryMapFinal.get(secondary) != null && (
                                                        !((Checklist) secondaryMapFinal.get(secondary)).requires_input || typeDescription.length() > 0
                                                ))
                                        )
                        );
                        // The description field is visible only while the selected checklist
                        // requires input.
                        if (pumpingChecklistEnabledFinal && secondaryMapFinal.containsKey(secondary) && ((Checklist)secondaryMapFinal.get(secondary)).requires_input) {
                            addChecklistSecondary.setVisibility(View.VISIBLE);
                        } else {
                            addChecklistSecondary.setVisibility(View.GONE);
                        }
                    });
        }
        if (pumpingChecklistEnabled) {
            RxTextView.textChanges(addChecklistSecondary)
                    .takeUntil(RxView.detaches(addAssignmentSecondaryFinal))
                    .subscribe(oo -> {
                        // If checklists are used instead of secondary, ensure it is selected
                        String title = addAssignmentPartTitle.getText().toString();
                        String secondary = addAssignmentSecondary.getText().toString();
                        String typeDescription = addChecklistSecondary.getText().toString();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                title.length() > 0 &&
                                        (!secondaryEnabledFinal || (secondary.length() > 0 && !"Ingen".equals(secondary))) &&
                                        (!pumpingChecklistEnabledFinal ||
                                                (secondaryMapFinal.containsKey(secondary) && secondaryMapFinal.get(secondary) != null && (
                                                        !((Checklist) secondaryMapFinal.get(secondary)).requires_input || typeDescription.length() > 0
                                                ))
                                        )
                        );
                    });
        }
    }

    /**
     * Remembers the target part and opens a chooser for any file type. The result is handled under
     * REQUEST_VIDEO_CAPTURE.
     */
    public void runVideoCapture(String assignmentPartUuid) {
        currentVideoCaptureAssignmentPartUuid = assignmentPartUuid;

    	Intent getFileIntent = new Intent();
        getFileIntent.setType("*/*");
        getFileIntent.setAction(Intent.ACTION_GET_CONTENT);
        String action = "com.sec.android.app.myfiles.PICK_DATA";
        
        Intent samsungFileBrowser = new Intent(action);
        samsungFileBrowser.putExtra("CONTENT_TYPE", "*/*");
        samsungFileBrowser.addCategory(Intent.CATEGORY_DEFAULT);
        
        Intent chooserIntent = Intent.createChooser(getFileIntent, "Velg kilde");
        PackageManager packageManager = getPackageManager();
		// The extra file-browser intent is offered as an initial choice only if some activity
		// resolves it, so the chooser never lists a target that cannot start.
		if (packageManager.resolveActivity(samsungFileBrowser, 0) != null) {
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{samsungFileBrowser});
		}
        
        startActivityForResult(chooserIntent, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * The same chooser as for video, handled under REQUEST_ATTACHMENT_CAPTURE. A null part uuid
     * stores the file for the assignment itself.
     */
    public void runAttachmentCapture(String assignmentPartUuid) {
        currentAttachmentCaptureAssignmentPartUuid = assignmentPartUuid;

        Intent getFileIntent = new Intent();
        getFileIntent.setType("*/*");
        getFileIntent.setAction(Intent.ACTION_GET_CONTENT);
        String action = "com.sec.android.app.myfiles.PICK_DATA";

        Intent samsungFileBrowser = new Intent(action);
        samsungFileBrowser.putExtra("CONTENT_TYPE", "*/*");
        samsungFileBrowser.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent = Intent.createChooser(getFileIntent, "Velg kilde");
        PackageManager packageManager = getPackageManager();
        if (packageManager.resolveActivity(samsungFileBrowser, 0) != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{samsungFileBrowser});
        }

        startActivityForResult(chooserIntent, REQUEST_ATTACHMENT_CAPTURE);
    }

    public void runAttachmentCapture() {
        runAttachmentCapture(null);
    }

    /**
     * Prepares a temporary output file, then offers every camera activity, each aimed at that
     * file, alongside a gallery picker for images. The part and observation uuids say where
     * onActivityResult stores the result.
     */
    public void runImageCapture(String assignmentPartUuid, String observationUuid) throws IOException {
        currentImageCaptureAssignmentPartUuid = assignmentPartUuid;
        currentImageCaptureObservationUuid = observationUuid;

        // Kept in a field and in saved state, because the camera writes here and the result
        // handler renames it.
        currentTemporaryPhotoFile = application.createTemporaryImageFile();
        Uri outputFileUri = FileProvider.getUriForFile(this,
                "no.xplorit.zapit.rapportering.fileprovider", currentTemporaryPhotoFile);

        List<Intent> captureIntents = new ArrayList<>();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> packageResources;
        // From API 33 queryIntentActivities takes a ResolveInfoFlags object; older releases take
        // the int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageResources = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            packageResources = packageManager.queryIntentActivities(intent, 0);
        }
        // One explicit intent per camera activity, each carrying EXTRA_OUTPUT, so whichever camera
        // the user picks writes the full image to the temporary file.
        for (ResolveInfo resolve : packageResources) {
            String packageName = resolve.activityInfo.packageName;
            Intent intentRes = new Intent(intent);
            intentRes.setComponent(new ComponentName(packageName, resolve.activityInfo.name));
            intentRes.setPackage(packageName);
            intentRes.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            captureIntents.add(intentRes);
        }

        Intent getFileIntent = new Intent();
        getFileIntent.setType("image/*");
        getFileIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(getFileIntent, "Velg kilde");
        // The camera intents appear next to the gallery picker in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[captureIntents.size()]));

        startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == REQUEST_ATTACHMENT_CAPTURE && resultCode == RESULT_OK) {
                // The target directory depends on the assignment and on the captured part, which
                // may be null.
                File attachmentLocation = application.getFileLocationForAttachments(assignmentUuid, currentAttachmentCaptureAssignmentPartUuid);
                Uri attachmentUri = data.getData();
                String mimeType = getMimeTypeFromUri(attachmentUri);
                // Without a MIME type, or an extension for it, the file is rejected with a toast.
                if (mimeType != null) {
                    String mimeTypeExtension = null;
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    mimeTypeExtension = (mimeType != null) ? mime.getExtensionFromMimeType(mimeType) : null;
                    if (mimeTypeExtension != null) {
                        // The display name comes from the provider when available; otherwise
                        // "Attachment." plus the extension.
                        String attachmentName = getFileNameFromUri(attachmentUri, "Attachment.", mimeTypeExtension);
                        String attachmentUuid = UUID.randomUUID().toString();
                        // The stored file is named by a fresh uuid plus extension, for example
                        // "<uuid>.pdf", regardless of the original name.
                        String attachmentFileName = attachmentUuid + "." + mimeTypeExtension;
                        File attachmentFile =  new File(attachmentLocation, attachmentFileName);

                        try {
                            // Create attachment model object
                            Attachment attachment = new Attachment();
                            attachment.uuid = attachmentUuid;
                            attachment.name = attachmentName;
                            // The path is stored relative to the attachments root, so the model
                            // does not depend on absolute device paths.
                            attachment.attachmentOriginalFilename = FileUtil.getRelativePath(
                                    attachmentFile.getPath(),
                                    application.getFileLocationForAttachments().getPath()
                            );
                            // Copies the content into the target file and returns its SHA-1,
                            // recorded with the attachment for upload.
                            attachment.attachmentOriginalFileSha1 = FileUtil.copyUriToFileAndCalculateSha1(this, attachmentUri, attachmentFile);

                            application.getModelSyncManager().applyAttachmentUploadFromAttachment(attachment);
                            isAttachmentsAdded = true;
                        } catch (IOException e) {
                            Toast.makeText(AssignmentActivity.this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                            Log.e("AssignmentActivity", "Failed to copy uri to file", e);
                        }
                    } else {
                        Toast.makeText(AssignmentActivity.this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                    }
                } else {
                    // File has unknown attachment type - abort
                    Toast.makeText(AssignmentActivity.this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                    Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                boolean isFromCamera;
                // A camera app writing to EXTRA_OUTPUT may return no data, so null data means
                // camera. With data but no action, the temporary file's presence decides;
                // otherwise the action must equal ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isFromCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isFromCamera = currentTemporaryPhotoFile.isFile();
                    } else {
                        isFromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                String imageUuid = UUID.randomUUID().toString();
                // Images are stored under the captured part and observation, each of which may be
                // null.
                File imagesLocation = application.getFileLocationForImages(assignmentUuid, currentImageCaptureAssignmentPartUuid, currentImageCaptureObservationUuid);
                if (isFromCamera) {
                    // Captured from camera, save file into proper location and apply upload mutation
                    File photoFile = new File(imagesLocation, imageUuid + ".jpg");
                    // The temporary photo is moved into place as "<uuid>.jpg" before hashing.
                    currentTemporaryPhotoFile.renameTo(photoFile);
                    try {
                        String imageSha1 = FileUtil.getFileSha1Digest(photoFile);
                        applyAssignmentImageMutation(imageUuid, photoFile, imageSha1);
                    } catch (IOException e) {
                        Log.e("assignmentActivity", "Failed to get sha1 of photo", e);
                    }
                } else {
                    // Selected from gallery
                    Uri imageUri = data.getData();
                    String mimeType = getMimeTypeFromUri(imageUri);
                    if (mimeType != null) {
                        String mimeTypeExtension = null;
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        mimeTypeExtension = (mimeType != null) ? mime.getExtensionFromMimeType(mimeType) : null;
                        if (mimeTypeExtension != null) {
                            File photoFile = new File(imagesLocation, imageUuid + "." + mimeTypeExtension);

                            try {
                                String imageSha1 = FileUtil.copyUriToFileAndCalculateSha1(this, imageUri, photoFile);
                                applyAssignmentImageMutation(imageUuid, photoFile, imageSha1);
                            } catch (IOException e) {
                                Toast.makeText(AssignmentActivity.this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                                Log.e("AssignmentActivity", "Failed to copy uri to file", e);
                            }
                        } else {
                            Toast.makeText(AssignmentActivity.this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                            Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                        }
                    } else {
                        // File has unknown image type - abort
                        Toast.makeText(AssignmentActivity.this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                    }
                }
            } else if (requestCode == REQUEST_IMAGE_EDIT && resultCode == RESULT_OK) {
                // The image browser returns the edited images as a JSON string under the same
                // extra name used to open it.
                String serializedImagesAnnotated = data.getStringExtra("jtr_images_annotated");
                ImageAnnotated.deserializeImagesAnnotated(application.getGson(), serializedImagesAnnotated);
            } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
                Uri videoUri = data.getData();
                String mimeType = getMimeTypeFromUri(videoUri);
                // The size is read before copying; it sizes the storage cleanup and the copy
                // dialog.
                Long fileSize = getFileSizeFromUri(videoUri);
                if (mimeType != null) {
                    String mimeTypeExtension = null;
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    mimeTypeExtension = (mimeType != null) ? mime.getExtensionFromMimeType(mimeType) : null;
                    if (mimeTypeExtension != null) {
                        String videoUuid = UUID.randomUUID().toString();
                        File videosLocation = application.getFileLocationForVideos();
                        String videoFileName = videoUuid + "." + mimeTypeExtension;
                        File videoFile = new File(videosLocation, videoFileName);
                        // Cleanup runs before the copy, so there is room for a file of this size.
                        application.getModelSyncManager().deleteUnneededVideoFiles(fileSize);  // Deletes files if we're going over storage limit
                        final String videoExtension = mimeTypeExtension;
                        // After the asynchronous copy finishes, the callback gets the file's
                        // SHA-1. It creates marker files, builds the video entry, queues the
                        // upload and adds the video to the part.
                        copyFileAsyncWithDialog(videoUri, fileSize, videoFile, sha1 -> {
                            // Touch "added" flag so other devices will download this file
                            new File(videosLocation, videoFile.getName() + "_added").createNewFile();
                            // Touch "belongs to current assignment" flag so we know this file is needed
                            new File(videosLocation, videoFile.getName() + "_assignment_" + assignmentUuid).createNewFile();
                            Map<String, Object> videoAttributes = new HashMap<>();
                            // findNextName receives every video name already used by this
                            // assignment's inspections, the sanitized address and the extension.
                            videoAttributes.put("name", findNextName(getExistingNames(), FileUtil.sanitizeFilename(assignment.address1), videoExtension));
                            videoAttributes.put("uuid", videoUuid);
                            videoAttributes.put("sha1", sha1);
                            videoAttributes.put("extension", videoExtension);
                            Map<String, Object> assignmentPartVideos = new HashMap<>();
                            assignmentPartVideos.put(videoUuid, videoAttributes);
                            Map<String, Object> assignmentPart = new HashMap<>();
                            assignmentPart.put("videos", assignmentPartVideos);
                            Map<String, Object> assignmentParts = new HashMap<>();
                            // The video is nested as parts → part uuid → videos → video uuid, so
                            // the mutation merges into the part captured when the picker was
                            // opened.
                            assignmentParts.put(currentVideoCaptureAssignmentPartUuid, assignmentPart);

                            application.getModelSyncManager().applyVideoUpload(new FileUpload(videoFileName, sha1));
                            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", assignmentParts));
                        });
                    } else {
                        Toast.makeText(AssignmentActivity.this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                    }
                } else {
                    // File has unknown video type - abort
                    Toast.makeText(AssignmentActivity.this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                    Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } finally {
            // Runs for every result, including cancelled ones, so a later capture never reuses a
            // stale part or observation target.
            currentImageCaptureAssignmentPartUuid = null;
            currentImageCaptureObservationUuid = null;
            currentAttachmentCaptureAssignmentPartUuid = null;
        }
    }

    private String getFileNameFromUri(Uri uri, String defaultPrefix, String extension) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            // For a content URI the display name comes from the provider; any failure is logged.
            // A file URI gives its last path component. Without a name, the default prefix and
            // extension make one.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                result = cursor.getString(index);
            } catch (Exception e) {
                Log.e("AssignmentActivity", "Failed to get file name for " + uri);
            }
        } else if ("file".equals(uri.getScheme())) {
            List<String> pathSegments = uri.getPathSegments();
            String filename = "";
            if (pathSegments.size() > 0) {
                filename = pathSegments.get(pathSegments.size() - 1);
            }
            result = new File(uri.getPath()).getName();
        }
        // A URI with another scheme, or a failed lookup, gets the default, for example
        // "Attachment." + "pdf" giving "Attachment.pdf".
        if (result == null) {
            result = defaultPrefix + extension;
        }
        return result;
    }

    /**
     * Gathers video names from Inspection parts, both the single video and the videos map,
     * skipping null entries and names. Other part types add nothing.
     */
    private Set<String> getExistingNames() {
        Set<String> existingNames = new HashSet<>();
        if (assignment != null) {
            for (AssignmentPart part : assignment.parts.values()) {
                if (part instanceof Inspection) {
                    Inspection inspection = (Inspection) part;
                    if (inspection.video != null && inspection.video.name != null) {
                        existingNames.add(inspection.video.name);
                    }
                    if (inspection.videos != null) {
                        for (Video video : inspection.videos.values()) {
                            if (video != null && video.name != null) {
                                existingNames.add(video.name);
                            }
                        }
                    }
                }
            }
        }
        return existingNames;
    }

    /**
     * Builds the image record for a stored photo. It writes a thumbnail and a full-size annotated
     * copy, hashes both and queues the upload. The annotation list starts empty. Any IO failure
     * shows a toast, and nothing is queued.
     */
    private void applyAssignmentImageMutation(String imageUuid, File photoFile, String imageSha1) {
        ImageAnnotated image = new ImageAnnotated();
        image.uuid = imageUuid;
        File imagesLocation = application.getFileLocationForImages();
        // The filename is stored relative to the images root.
        image.imageOriginalFilename = FileUtil.getRelativePath(photoFile.getPath(), imagesLocation.getPath());
        image.imageOriginalFileSha1 = imageSha1;
        image.imageAnnotations = new ImageAnnotated.ImageAnnotation[]{};
        try {
            // The thumbnail and the annotated JPEG, at quality 85, are both produced from one
            // decoded bitmap.
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(photoFile, 0);
            BitmapUtil.writeBitmapThumbnailToFile(bitmap, image.getImageAnnotatedThumbnailFile(imagesLocation));
            try (FileOutputStream out = new FileOutputStream(image.getImageAnnotatedFile(imagesLocation))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            // Hashes are taken after both files are fully written, because the stream above is
            // closed by try-with-resources.
            image.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(image.getImageAnnotatedThumbnailFile(imagesLocation));
            image.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(image.getImageAnnotatedFile(imagesLocation));
            // The record carries the original's hash and both derived hashes when it reaches the
            // sync manager.
            application.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(image, true);
        } catch (IOException e) {
            Toast.makeText(this, "Kunne ikke legge til bildet", Toast.LENGTH_LONG).show();
            Log.e("AssignmentActivity", "Failed to create thumbnail image");
        }
    }

    /**
     * Show the date picker dialog to the user so he can change the date of the assignment
     */
    private void openDatePicker() {
        // Get a calendar set to UTC time with the current date set
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (assignment != null) {
            // assignment.date is in seconds, hence the factor 1000; a stored 1000 becomes 1000000
            // ms. Without an assignment the picker opens on the current day in GMT.
            now.setTimeInMillis(assignment.date * 1000);
        }
        // Calendar.MONTH is zero-based, and the picker takes it that way; onDateSet gets the same
        // form back.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        dpd.show(getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Toggle editability of the view, depending on if "assignmentEditable" is true or false
     */
    public void updateEditable() {
        // Only these fields follow assignmentEditable. The operator field follows the admin flag
        // alone, so only admins can change it.
        locationEditText.setEnabled(assignmentEditable);
        referenceEditText.setEnabled(assignmentEditable);
        dateEditText.setEnabled(assignmentEditable);
        customerEditText.setEnabled(assignmentEditable);
        contactEditText.setEnabled(assignmentEditable);
        emailEditText.setEnabled(assignmentEditable);
        phoneEditText.setEnabled(assignmentEditable);
        poNumberEditText.setEnabled(assignmentEditable);
        operatorEditText.setEnabled(application.getUserAdmin());
    }

    /**
     * Update the activity with the latest data from assignment model object
     */
    public void updateView() {
        // Applies the latest assignment to the screen. It may start the assignment, updates
        // editability, and refreshes each field not being edited. Lists are rebuilt only when
        // their revision changed.
        if (assignment != null) {
            // Update assignment object for part fragments
            assignmentPartPagerAdapter.updateAssignment(assignment);

            // Start the assignment once the required information has been filled in
            if (assignment.status == LightweightAssignment.Status.draft &&
                    (assignment.address1 != null && assignment.address1.length() > 2) &&
                    (assignment.customer != null && assignment.customer.length() > 2) &&
                    (assignment.contact != null && assignment.contact.length() > 2)) {
                StartAssignmentMutation mutation = new StartAssignmentMutation(assignmentUuid);
                application.getModelSyncManager().applyMutation(mutation);
            }

            // Show the complete button only for waste disposals that are not yet completed
            actionBar.findViewById(R.id.complete_button).setVisibility(
                    (assignment.type == LightweightAssignment.Type.waste_disposal &&
                            (assignment.status == LightweightAssignment.Status.draft || assignment.status == LightweightAssignment.Status.in_progress)) ?
                            View.VISIBLE :
                            View.GONE);

            // Initialize global editable variable (updated as new assignment is received)
            if (assignmentEditable && !application.getUserAdmin() && !assignment.status.editable()) {
                assignmentEditable = false;
                updateEditable();
                assignmentPartPagerAdapter.updateEditable();
            } else if (!assignmentEditable && (application.getUserAdmin() || assignment.status.editable())) {
                assignmentEditable = true;
                updateEditable();
                assignmentPartPagerAdapter.updateEditable();
            }

            // Update last changed text
            if (assignment.updated_at > 0 && assignment.updated_by != null && assignment.updated_by.length() > 0) {
                // Format last changed date
                String lastChangedDate = lastChangedDateFormat.format(new Date(assignment.updated_at * 1000));
                String changedBy = assignment.updated_by;
                ((TextView)findViewById(R.id.last_changed_textview)).setText("Sist endret " + lastChangedDate + " (" + changedBy + ")");
            } else {
                // Clear last changed text
                ((TextView)findViewById(R.id.last_changed_textview)).setText("");
            }

            // Merge assignment.address1 and assignment.address2 into location text
            String location = "";
            if (assignment.address1 != null) {
                location += assignment.address1;
                if (assignment.address2 != null && assignment.address2.length() > 0) {
                    location += ADDRESS_SEPARATOR + assignment.address2;
                }
            }

            // Update locationEditText field
            boolean hasLocationChanged = !locationCurrentValue.equals(location);
            // The flag and the cached value are set before setText, so the change handler neither
            // queries Places nor sends the address back. A focused field is never overwritten
            // while the user types.
            if (!locationEditText.isFocused() && hasLocationChanged) {
                locationEditTextUpdatedExternally = true;
                locationEditText.setText(locationCurrentValue = location);
            }


            // Update reference field
            if (!referenceEditText.isFocused() && !referenceCurrentValue.equals(assignment.reference)) {
                referenceEditText.setText(referenceCurrentValue = (assignment.reference != null) ? assignment.reference : "");
            }

            // Update customer field
            if (!customerEditText.isFocused() && !customerCurrentValue.equals(assignment.customer)) {
                customerEditText.setText(customerCurrentValue = (assignment.customer != null) ? assignment.customer : "");
            }

            // Update contact field
            if (!contactEditText.isFocused() && !contactCurrentValue.equals(assignment.contact)) {
                contactEditText.setText(contactCurrentValue = (assignment.contact != null) ? assignment.contact : "");
            }

            // Update email field
            if (!emailEditText.isFocused() && !emailCurrentValue.equals(assignment.email)) {
                emailEditText.setText(emailCurrentValue = (assignment.email != null) ? assignment.email : "");
            }

            // Update phone field
            if (!phoneEditText.isFocused() && !phoneCurrentValue.equals(assignment.phone)) {
                phoneEditText.setText(phoneCurrentValue = (assignment.phone != null) ? assignment.phone : "");
            }

            // Update PO number field
            if (!poNumberEditText.isFocused() && !poNumberCurrentValue.equals(assignment.po_number)) {
                poNumberEditText.setText(poNumberCurrentValue = (assignment.po_number != null) ? assignment.po_number : "");
            }

            // Update operator field
            if (!operatorEditText.isFocused() && !operatorCurrentValue.equals(assignment.operator)) {
                operatorEditText.setText(operatorCurrentValue = (assignment.operator != null) ? assignment.operator : "");
            }

            // Update displayId field
            if (!displayIdEditText.isFocused() && !displayIdCurrentValue.equals(assignment.display_id)) {
                displayIdEditText.setText(displayIdCurrentValue = (assignment.display_id != null) ? assignment.display_id : "");
            }

            // Update description field
            if (!descriptionEditText.isFocused() && !descriptionCurrentValue.equals(assignment.description)) {
                descriptionEditText.setText(descriptionCurrentValue = (assignment.description != null) ? assignment.description : "");
            }

            // Update personnel field
            if (!personnelEditText.isFocused() && !personnelCurrentValue.equals(assignment.personnel)) {
                personnelEditText.setText(personnelCurrentValue = (assignment.personnel != null) ? assignment.personnel : "");
            }

            // Update date field
            boolean hasDateChanged = (dateCurrentValue != assignment.date);
            if (hasDateChanged) {
                dateEditText.setText(dateCurrentStringValue = fieldDateFormat.format(new Date((dateCurrentValue = assignment.date) * 1000)));
            }

            if (hasLocationChanged || hasDateChanged) {
                updateActionbarTitleTextViewSubValue();
            }

            // Rebuilds thumbnails only when the images revision changed. Each view keeps its own
            // index, so a click opens the browser at that image.
            if (assignment.images != null && assignment.imagesRevision != lastKnownAssignmentImagesRevision) {
                lastKnownAssignmentImagesRevision = assignment.imagesRevision;
                imagesContainer.removeAllViews();
                int i = -1;
                for (Map.Entry<String, ImageAnnotated> entry : assignment.images.entrySet()) {
                    i++;
                    ImageAnnotated imageAnnotated = entry.getValue();
                    ImageView imageView = (ImageView)getLayoutInflater().inflate(R.layout.imageitem_rounded_framed_light, imagesContainer, false);
                    imagesContainer.addView(imageView);
                    final int index = i;
                    File imageAnnotatedThumbnailFile = imageAnnotated.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                    Picasso.get()
                            .load(imageAnnotatedThumbnailFile)
                            .into(imageView);
                    RxView.clicks(imageView)
                            .takeUntil(RxView.detaches(imageView))
                            .subscribe(o -> runImageBrowser(assignment.images.values(), index));
                }
                // The add-image button is hidden once the assignment has any image.
                addImageButton.setVisibility(assignment.images.size() > 0 ? View.GONE : View.VISIBLE);
            }

            // The first image in map order becomes the background, scaled by the transformation
            // with limits of 1000 and 1000. It is reloaded only when the file changes; no images
            // clear it.
            if (assignment.images != null && assignment.images.size() > 0) {
                // Select first image as background
                File backgroundImageFile = null;
                for (ImageAnnotated image : assignment.images.values()) {
                    backgroundImageFile = image.getImageOriginalFileWithSha1(application.getFileLocationForImages());
                    break;
                }
                if (!backgroundImageFile.equals(currentBackgroundImageFile)) {
                    currentBackgroundImageFile = backgroundImageFile;
                    Picasso.get()
                            .load(currentBackgroundImageFile)
                            .transform(ImageMaxSizeTransformation.from(1000, 1000))
                            .into(backgroundImageView);
                }
            } else {
                currentBackgroundImageFile = null;
                backgroundImageView.setImageDrawable(null);
            }

            // Rebuilds attachment chips only when the attachments revision changed.
            if (assignment.attachments != null && assignment.attachmentsRevision != lastKnownAssignmentAttachmentsRevision) {
                lastKnownAssignmentAttachmentsRevision = assignment.attachmentsRevision;
                attachmentsContainer.removeAllViews();
                int i = -1;
                for (Map.Entry<String, Attachment> entry : assignment.attachments.entrySet()) {
                    i++;
                    Attachment attachment = entry.getValue();
                    TextView textView = (TextView)getLayoutInflater().inflate(R.layout.attachmentitem_rounded_framed_light, imagesContainer, false);
                    attachmentsContainer.addView(textView);
                    final int index = i;
                    // Each chip shows its file's extension in capitals: "a.pdf" shows "PDF".
                    textView.setText(MimeTypeMap.getFileExtensionFromUrl(attachment.attachmentOriginalFilename).toUpperCase());
                    RxView.clicks(textView)
                            .takeUntil(RxView.detaches(textView))
                            .subscribe(o -> runAttachmentBrowser(assignment.attachments.values(), index));
                }
            }

            // Iterate and update the assignment parts (but only when the part revision has changed
            // to avoid constraint error in pagerAdapter)
            if (assignment.parts != null && assignment.partsRevision != lastKnownAssignmentPartsRevision) {
                // The parts are rebuilt as a list in map order and handed to the adapter before
                // the new part's index is searched.
                lastKnownAssignmentPartsRevision = assignment.partsRevision;
                List<String> assignmentPartUuids = new ArrayList<>(assignment.parts.size());
                List<AssignmentPart> assignmentParts = new ArrayList<>(assignment.parts.size());
                for (Map.Entry<String, AssignmentPart> entry : assignment.parts.entrySet()) {
                    assignmentPartUuids.add(entry.getKey());
                    assignmentParts.add(entry.getValue());
                }
                assignmentPartPagerAdapter.updateAssignmentParts(assignmentParts);
                // Find the index of assignment who was recently created
                int indexOfNewlyCreatedPart = -1;
                for (int i = 0; i < assignmentParts.size(); i++) {
                    if (assignmentParts.get(i).uuid.equals(newlyCreatedAssignmentPartUuid)) {
                        indexOfNewlyCreatedPart = i;
                    }
                }
                // Set the current part to the part who was recently created
                if (indexOfNewlyCreatedPart >= 0) {
                    assignmentPartsPager.setCurrentItem(indexOfNewlyCreatedPart, true);
                    // Prepare to reopen an observation dialog if in editing mode
                    if (currentlyEditingObservationUuid != null) {
                        assignmentPartPagerAdapter.prepareToReopenObservationDialog(newlyCreatedAssignmentPartUuid, currentlyEditingObservationUuid);
                        currentlyEditingObservationUuid = null;
                    }
                    newlyCreatedAssignmentPartUuid = null;
                }
                // The adapter gets the list a second time after selection, through its inner
                // update method.
                assignmentPartPagerAdapter.updateAssignmentPartsInner(assignmentParts);
                assignmentPartsPlaceholder.setVisibility((assignment.parts.size() > 0) ? View.GONE : View.VISIBLE);
            }

            // Update the WasteDisposal dialog, if open
            if (assignment.waste_disposals != null && assignment.wasteDisposalsRevision != lastKnownAssignmentWasteDisposalRevision) {
                lastKnownAssignmentWasteDisposalRevision = assignment.wasteDisposalsRevision;
                if (wasteDisposalListView != null) {
                    fillWasteDisposalListView(assignment.waste_disposals);
                }
            }

            // Update checked status for assignment recipients
            // AssignmentRecipients contains all possible options,
            // while assignment.recipients is the recipients for THIS assignment
            if (assignment.recipients != null && assignmentRecipients != null) {
                ViewGroup container = findViewById(R.id.recipients_container);
                for (int i = 0; i < assignmentRecipients.size() && i < 3; i++) {
                    AssignmentRecipient ar = assignmentRecipients.get(i);
                    View item = container.getChildAt(i);
                    CheckBox checkbox = item.findViewById(R.id.checkbox);
                    if (checkbox != null) {
                        checkbox.setEnabled(assignmentEditable);
                        checkbox.setChecked(emailPresentInRecipientList(ar.email, assignment.recipients));
                    }
                }
            }
        }
    }

    /**
     * Find and update the configured assignment recipients shown in the Assignment view
     * (note that assignmentRecipients contains ALL recipients, while assignment.recipients
     * contains the recipients for the current assignment
     */
    private void updateAssignmentRecipients() {
        // Rebuilds the recipient row from the options for this type. The first three options get
        // checkboxes. The assignment's recipient list is then replaced with those configured
        // options its emails already match, each created from the option's email and label.
        LinearLayout container = findViewById(R.id.recipients_container);
        container.removeAllViews();
        List<Recipient> currentRecipients = assignment.recipients;
        List<Recipient> allRecipients = new ArrayList<>();

        for (int i = 0; i < assignmentRecipients.size(); i++) {
            AssignmentRecipient ar = assignmentRecipients.get(i);
            boolean isChecked = emailPresentInRecipientList(ar.email, currentRecipients);
            if (isChecked) {
                // Make sure recipient exists in all recipients
                allRecipients.add(new Recipient(ar.email, ar.label, true));
            }
            // Only the first 3 recipients get a checkbox
            if (i < 3) {
                View item = getLayoutInflater().inflate(R.layout.item_recipient, container, false);
                CheckBox checkbox = item.findViewById(R.id.checkbox);
                checkbox.setText(ar.label);
                checkbox.setChecked(isChecked);
                checkbox.setEnabled(assignmentEditable);

                container.addView(item);

                // checkedChanges also emits the initial state, but that state equals the model, so
                // the guard below sends nothing.
                RxCompoundButton.checkedChanges(checkbox)
                        .takeUntil(RxView.detaches(checkbox))
                        .subscribe(checked -> {
                            // Only update the assignment when the check state differs from it
                            if (emailPresentInRecipientList(ar.email, assignment.recipients) != checked) {
                                List<Recipient> recipients = assignment.recipients != null ?
                                        new ArrayList<>(assignment.recipients) :
                                        new ArrayList<>();
                                if (!checked) {
                                    // Find and remove recipient from the assignment recipients list
                                    for (int ii = 0; ii < recipients.size(); ii++) {
                                        if (recipients.get(ii).email.equals(ar.email)) {
                                            recipients.remove(ii);
                                            break;
                                        }
                                    }
                                } else {
                                    // Make sure recipient is in the assignment recipients list
                                    recipients.add(new Recipient(ar.email, ar.label, true));
                                }
                                application.getModelSyncManager().applyMutation(new SetAssignmentRecipientsMutation(assignmentUuid, recipients));
                            }
                        });
            }
        }

        // Fill horizontal layouts with spacers up to 3 items
        if (container.getOrientation() == LinearLayout.HORIZONTAL) {
            // A horizontal row with one option gets two spacers, keeping three equal slots; more
            // than three options add none.
            for (int i = assignmentRecipients.size(); i < 3; i++) {
                getLayoutInflater().inflate(R.layout.item_recipient_spacer, container, true);
            }
        }

        // Make sure we keep allRecipients up to date
        if (!allRecipients.equals(currentRecipients)) {
            application.getModelSyncManager().applyMutation(new SetAssignmentRecipientsMutation(assignmentUuid, allRecipients));
        }
    }

    /**
     * Checks if the email is an email who should be checked for the recipient (should be in recipientList)
     */
    private boolean emailPresentInRecipientList(String email, List<Recipient> recipientList) {
        // A null email or null list never matches; otherwise emails are compared exactly.
        if (email == null || recipientList == null) {
            // Nothing to match against
            return false;
        }
        for (Recipient recipient : recipientList) {
            if (email.equals(recipient.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open the imagebrowser with images, starting on the given image index
     *
     * @param images               Images to browse
     * @param selectedImageIndex   Index of the image to be shown before all the others
     */
    public void runImageBrowser(Collection<ImageAnnotated> images, int selectedImageIndex) {
        // The images go to the browser as JSON, along with the start index and editability. Its
        // result returns under REQUEST_IMAGE_EDIT.
        Intent intent = new Intent(AssignmentActivity.this, ImageBrowserActivity.class);
        String imagesJson = application.getGson().toJson(
                images,
                new TypeToken<Collection<ImageAnnotated>>(){}.getType()
        );
        intent.putExtra("jtr_images_annotated", imagesJson);
        intent.putExtra("initial_selected_index", selectedImageIndex);
        intent.putExtra("assignment_editable", assignmentEditable);
        startActivityForResult(intent, REQUEST_IMAGE_EDIT);
    }

    public void runAttachmentBrowser(Collection<Attachment> attachments, int selectedAttachmentIndex) {
        // Same pattern for attachments, handled under REQUEST_ATTACHMENT_EDIT.
        Intent intent = new Intent(AssignmentActivity.this, AttachmentBrowserActivity.class);
        String attachmentsJson = application.getGson().toJson(
                attachments,
                new TypeToken<List<Attachment>>(){}.getType()
        );
        intent.putExtra("jtr_attachments", attachmentsJson);
        intent.putExtra("initial_selected_index", selectedAttachmentIndex);
        intent.putExtra("assignment_editable", assignmentEditable);
        startActivityForResult(intent, REQUEST_ATTACHMENT_EDIT);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 12);
        UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "date", c.getTimeInMillis() / 1000);
        application.getModelSyncManager().applyMutation(mutation);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("AssignmentActivity", "Failed to connect to google places API");
    }

    /**
     * Class for displaying Google Places autocomplete matches / predictions for addresses based on
     * the typed query.
     */
    private class PredictedAddressAdapter extends ArrayAdapter<AutocompletePredictionWrapper> {
        List<AutocompletePredictionWrapper> predictions = new ArrayList<>();

        public PredictedAddressAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        /**
         * Wraps each prediction so the field shows the wrapper's text on selection, replaces the
         * list and redraws the suggestions.
         */
        public void updatePredictions(List<AutocompletePrediction> predictions) {
            List<AutocompletePredictionWrapper> tempList = new ArrayList<>();
            Iterator<AutocompletePrediction> it = predictions.iterator();
            while (it.hasNext()) {
                AutocompletePrediction next = it.next();
                tempList.add(new AutocompletePredictionWrapper(next));
            }
            this.predictions = tempList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return predictions.size();
        }

        @Override
        public AutocompletePredictionWrapper getItem(int position) {
            return predictions.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            // A recycled row is reused. Primary and secondary text fill the two lines; passing
            // null as the style gives plain text without match highlighting.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.spinneritem_address_prediction, parent, false);
            }
            AutocompletePredictionWrapper autocompletePredictionWrapper = getItem(position);
            String primaryText = autocompletePredictionWrapper.autocompletePrediction.getPrimaryText(null).toString();
            String secondaryText = autocompletePredictionWrapper.autocompletePrediction.getSecondaryText(null).toString();
            ((TextView)view.findViewById(R.id.address_1)).setText(primaryText);
            ((TextView)view.findViewById(R.id.address_2)).setText(secondaryText);
            return view;
        }
    }

    /**
     * Wrapper class for AutocompletePrediction objects to display them in an ArrayAdapter
     */
    private class AutocompletePredictionWrapper {
        /**
         * Holds one prediction; its toString is the text that selecting it puts into the address
         * field.
         */
        public AutocompletePrediction autocompletePrediction;

        public AutocompletePredictionWrapper(AutocompletePrediction autocompletePrediction) {
            this.autocompletePrediction = autocompletePrediction;
        }

        @Override
        public String toString() {
            String primaryAddress = autocompletePrediction.getPrimaryText(null).toString();
            String secondaryAddressWithZip = autocompletePrediction.getSecondaryText(null).toString();
            int zipIndex = secondaryAddressWithZip.lastIndexOf(", ");
            String secondaryAddress = (zipIndex > 0) ? secondaryAddressWithZip.substring(0, zipIndex) : secondaryAddressWithZip;
            return primaryAddress + ", " + secondaryAddress;
        }
    }
}
