/*
 * Shows and edits one work log, chosen by a UUID passed in the starting intent. onCreate
 * subscribes to ModelSyncManager streams for the log, waste types, autocomplete materials,
 * departments, products and units. The first non-null log runs initializeActivity once to find
 * views and wire handlers, and every emission after that runs updateView to push model values into
 * the views. User edits never change the model directly: each handler or field binder turns a
 * change into a mutation applied through ModelSyncManager, and the log's next emission redraws the
 * screen. Photos, signatures and videos are written to application file locations, hashed with
 * SHA-1 and queued as uploads next to the mutation that refers to them.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxAdapterView;
import com.jakewharton.rxbinding4.widget.RxRadioGroup;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.form.CheckBoxBinder;
import no.melmeren.apps.jtr.oppdrag.form.DateSelectorBinder;
import no.melmeren.apps.jtr.oppdrag.form.EditTextBinder;
import no.melmeren.apps.jtr.oppdrag.form.SpinnerBinder;
import no.melmeren.apps.jtr.oppdrag.model.Department;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Product;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.sync.ChangeUserStatusMutation;
import no.melmeren.apps.jtr.oppdrag.sync.CompleteWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogOrderLineMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogWasteTypeMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogWorkDescriptionMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogWorkRowMutation;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.RefuseWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.sync.StartWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateWorkLogValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.AssignmentPartPagerAdapter;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.CustomDigitsKeyListener;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.TextTranslator;
import no.melmeren.apps.jtr.oppdrag.util.WorkLogUtil;

/**
 * Most state lives in fields declared after the methods. The model subscriptions in onCreate all
 * observe on the main thread, so those fields are filled and read by updateView and its helpers on
 * that thread.
 */
public class WorkLogActivity extends BaseActivity {
    /**
     * Required extra: callers must put the work log UUID string under this key, or onCreate throws
     * a RuntimeException.
     */
    public static final String INTENT_EXTRA_WORK_LOG_UUID = "workLogUuid";
    private static final String TAG = "WorkLogActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. A result
     * matching none of them, or one whose result code is not RESULT_OK, goes to the superclass.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 55;
    private static final int REQUEST_IMAGE_EDIT = 77;
    private static final int REQUEST_VIDEO_CAPTURE = 99;
    /**
     * Bundle key for the camera output path. It is saved in onSaveInstanceState and read back in
     * onCreate, so a photo taken while the activity was recreated can still be found when its
     * result arrives.
     */
    private static final String STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE = "CURRENT_TEMPORARY_PHOTO_FILE";

    private String workLogUuid;
    private View contentView;
    private JtrApplication application;
    private ModelSyncManager modelSyncManager;
    private TextTranslator translator;
    private SimpleDateFormat visualDateFormat;
    private SimpleDateFormat fieldDateFormat;
    /**
     * Heading-row container with one name column per waste type on the log; updateWorkRows empties
     * and refills it on every call.
     */
    private ViewGroup wasteTypeNamesContainer;
    private ViewGroup workRowsContainer;
    /**
     * Child 0 of workRowsContainer; work row views always sit at indices 1 and up, after this
     * heading.
     */
    private View workRowsHeadingRowView;
    private ViewGroup workDescriptionsContainer;
    private ViewGroup orderLinesContainer;
    private View signWorkLogButton;
    private View orderInfoButton;
    private EditText poNumberEditText;
    private View uploadVideoButton;
    private ViewGroup videoContainer;
    private TextView actionbarTitleTextView;
    private TextView actionbarTitleTextViewSub;
    private AppBarLayout appbar;
    /**
     * Held as a plain View and cast to CheckBox in its click handler; updateView also binds the
     * same layout checkbox to customer_no_report through a CheckBoxBinder.
     */
    private View customerNoReportCheckbox;

    /**
     * Builds the collapsed-toolbar subtitle from the location and the raw stored date string,
     * which is in yyyy-MM-dd form rather than the formatted text in the date field. updateView
     * calls it only when one of the two changed, and always after initializeActivity has found the
     * subtitle view.
     */
    protected void updateActionbarTitleTextViewSubValue() {
        actionbarTitleTextViewSub.setText(locationCurrentValue + " (" + dateCurrentStringValue + ")");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera output file, so onActivityResult can find the photo if the
        // activity was recreated while the camera was open.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE)) {
            currentTemporaryPhotoFile = new File(savedInstanceState.getString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE));
        }

        // Read before the null check below, which runs only after the content view and action bar
        // are in place.
        workLogUuid = getIntent().getStringExtra(INTENT_EXTRA_WORK_LOG_UUID);

        application = (JtrApplication) getApplication();
        modelSyncManager = application.getModelSyncManager();
        translator = application.getTranslator();

        // Inflated with no parent, so the layout's root parameters come from setContentView.
        // contentView is kept because most lookups and detach signals use it.
        contentView = getLayoutInflater().inflate(R.layout.activity_work_log, null);
        setContentView(contentView);

        // The returned action bar view holds the sync indicators wired here, and later also the
        // refuse, start and complete buttons and the title views that initializeActivity looks up.
        actionBar = showCustomActionBar(R.layout.actionbar_work_log, true);
        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon),
                actionBar.findViewById(R.id.synchronizing_indicator));

        // Fails before any subscription is made, because every model stream below, and every
        // mutation, is keyed by this UUID.
        if (workLogUuid == null) {
            throw new RuntimeException("WorkLogActivity started without providing " + INTENT_EXTRA_WORK_LOG_UUID);
        }

        // fieldDateFormat parses the stored yyyy-MM-dd strings and visualDateFormat renders them
        // as weekday, day and month in the application locale. Both are also passed to every
        // DateSelectorBinder.
        visualDateFormat = new SimpleDateFormat("EEE dd. MMM", application.getLocale());
        fieldDateFormat = new SimpleDateFormat("yyyy-MM-dd", application.getLocale());

        // Adapters start empty. updateWasteTypesAdapter and updateDepartmentSpinner fill them only
        // when both the work log and the matching list have arrived, in whichever order the two
        // come.
        wasteTypesAdapter = new ArrayAdapter<>(this, R.layout.spinneritem_simple,
                new ArrayList<>());
        addWasteTypeSpinner = contentView.findViewById(R.id.add_waste_type_spinner);
        addWasteTypeSpinner.setAdapter(wasteTypesAdapter);

        departmentsAdapter = new DepartmentArrayAdapter(this, new ArrayList<>());
        selectDepartmentSpinner = contentView.findViewById(R.id.department_spinner);
        selectDepartmentSpinner.setAdapter(departmentsAdapter);

        workRowsContainer = contentView.findViewById(R.id.work_rows_container);
        // The layout's first child is the heading row, which is why updateWorkRows starts matching
        // rows at index 1.
        workRowsHeadingRowView = workRowsContainer.getChildAt(0);

        wasteTypeNamesContainer = workRowsHeadingRowView.findViewById(R.id.waste_type_names_container);

        addWorkRowButton = contentView.findViewById(R.id.add_work_row_button);

        workDescriptionsContainer = contentView.findViewById(R.id.work_descriptions_container);
        addWorkDescriptionButton = contentView.findViewById(R.id.add_work_description_button);

        videoContainer = findViewById(R.id.video_list);

        orderLinesContainer = contentView.findViewById(R.id.order_lines_container);
        addOrderLineButton = contentView.findViewById(R.id.add_order_line_button);

        modelSyncManager.getWorkLogListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(workLogs -> {
                    this.workLogs = workLogs;
                });

        // Null emissions are ignored. The first non-null log runs initializeActivity before
        // updateView, because updateView reads the views and the operator-count binder that
        // initializeActivity sets up. Later emissions refresh the view and the two adapters that
        // depend on the log.
        modelSyncManager.getWorkLogObservable(workLogUuid)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(workLog -> {
                    if (workLog != null) {
                        this.workLog = workLog;
                        if (!activityInitialized) {
                            initializeActivity();
                        }
                        updateView();
                        updateWasteTypesAdapter();
                        updateDepartmentSpinner();
                    }
                });

        // Replaces the whole waste type catalogue and rebuilds the spinner list, so types already
        // on the log stay hidden.
        modelSyncManager.getWasteDisposalListsObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(wasteDisposalLists -> {
                    allWasteTypes = wasteDisposalLists.waste_types;
                    updateWasteTypesAdapter();
                });

        modelSyncManager.getAutocompleteValuesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(autocomplete -> {
                    // Materials come from the inspection_material list, copied so that "-" can be
                    // put at index 0 without touching the emitted list. For example ["PVC",
                    // "Steel"] becomes ["-", "PVC", "Steel"]. It is used as both labels and values
                    // for every bound spinner whose key ends in ".material"; spinners created
                    // later read allMaterials directly.
                    if (autocomplete.containsKey("inspection_material")
                            && autocomplete.get("inspection_material") != null) {
                        List<String> materials = new ArrayList<>(autocomplete.get("inspection_material"));
                        materials.add(0, "-");
                        allMaterials = materials.toArray(new String[0]);
                        for (Map.Entry<String, SpinnerBinder> entry : spinnerBinders.entrySet()) {
                            if (entry.getKey().endsWith(".material")) {
                                entry.getValue().updateValues(allMaterials, allMaterials);
                            }
                        }
                    }
                });

        modelSyncManager.getDepartmentListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(departments -> {
                    this.departments = departments;
                    updateDepartmentSpinner();
                });

        // Builds two parallel arrays shifted by one, so index 0 is an empty choice with label "-"
        // and value null. For one product with no "10" and name "Pipe", the values are [null,
        // "10"] and the labels are ["-", "10 / Pipe"]. The product list itself is kept for the
        // add-order-line dialog.
        modelSyncManager.getProductListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(products -> {
                    this.products = products;
                    this.productNos = new String[products.size() + 1];
                    this.productNames = new String[products.size() + 1];
                    this.productNos[0] = null;
                    this.productNames[0] = "-";
                    for (int i = 0; i < products.size(); i++) {
                        Product product = products.get(i);
                        productNos[i + 1] = product.no;
                        productNames[i + 1] = product.no + " / " + product.name;
                    }
                    updateProductSpinners();
                });

        modelSyncManager.getUnitListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(unitList -> {
                    // Units get an empty string at index 0 and serve as both labels and values, so
                    // ["m", "kg"] becomes ["", "m", "kg"]. The unit spinners of existing order
                    // lines are refreshed at once.
                    this.units = new String[unitList.size() + 1];
                    this.units[0] = "";
                    for (int i = 0; i < unitList.size(); i++) {
                        units[i + 1] = unitList.get(i);
                    }
                    updateUnitSpinners();
                });
    }

    /**
     * Pushes the current product arrays to each work-row product spinner. Keys such as
     * "work_rows.<uuid>.product_no" are found with PRODUCT_SPINNER_KEY_PATTERN, so spinners under
     * other keys keep their choices.
     */
    private void updateProductSpinners() {
        for (Map.Entry<String, SpinnerBinder> entry : spinnerBinders.entrySet()) {
            if (PRODUCT_SPINNER_KEY_PATTERN.matcher(entry.getKey()).matches()) {
                entry.getValue().updateValues(productNames, productNos);
            }
        }
    }

    /**
     * Same as updateProductSpinners, but for the unit spinners of order lines, matched with
     * UNIT_SPINNER_KEY_PATTERN.
     */
    private void updateUnitSpinners() {
        for (Map.Entry<String, SpinnerBinder> entry : spinnerBinders.entrySet()) {
            if (UNIT_SPINNER_KEY_PATTERN.matcher(entry.getKey()).matches()) {
                entry.getValue().updateValues(units, units);
            }
        }
    }

    /**
     * Puts a placeholder string at index 0. When the log has a department, that department goes to
     * index 1 and is selected, and the rest follow in list order: for log department id 5 and
     * departments 3, 5, 7 the list is placeholder, 5, 3, 7. If id 5 is not in the list, the log's
     * own department object fills index 1, so the current choice still shows. Without a department
     * the whole list follows the placeholder and the selection is not touched.
     */
    private void updateDepartmentSpinner() {

        if (workLog == null) {
            return;
        }

        List<Object> models = new ArrayList<>();
        boolean reapplySelection = false;
        models.add("Ingen avdeling valgt");
        if (workLog != null && workLog.department != null) {
            List<Object> remainder = new ArrayList<>();
            if (departments != null) {
                for (Department d : departments) {
                    if (d.id == workLog.department.id) {
                        models.add(d);
                    } else {
                        remainder.add(d);
                    }
                }
            }
            if (models.size() == 1) {
                models.add(workLog.department);
            }
            models.addAll(remainder);
            reapplySelection = true;
        } else {
            if (departments != null) {
                models.addAll(departments);
            }
        }

        // Clearing and refilling keeps the same adapter object on the spinner. Re-selecting index
        // 1 for an unchanged department sends no mutation, because the selection handler compares
        // ids first.
        departmentsAdapter.clear();
        departmentsAdapter.addAll(models);

        if (reapplySelection) {
            selectDepartmentSpinner.setSelection(1);
        }
    }

    /**
     * Offers a placeholder at index 0, followed only by catalogue types whose id is not yet used
     * by a waste type on the log. Ids are compared, not names. The selection handler in
     * initializeActivity relies on the placeholder being at index 0.
     */
    private void updateWasteTypesAdapter() {
        if (allWasteTypes == null || workLog == null) {
            return;
        }
        List<String> wasteTypes = new ArrayList<>();
        wasteTypes.add("Velg type");

        Set<String> existingIds = new HashSet<>();
        for (Map.Entry<String, WorkLog.WasteTypeDesc> wasteTypeEntry : workLog.waste_types.entrySet()) {
            existingIds.add(wasteTypeEntry.getValue().id);
        }
        for (WasteType w : allWasteTypes) {
            if (!existingIds.contains(w.id)) {
                wasteTypes.add(w.name);
            }
        }
        wasteTypesAdapter.clear();
        wasteTypesAdapter.addAll(wasteTypes);
    }

    /**
     * Makes sure initializeActivity's view lookups and subscriptions run only once, on the first
     * non-null work log.
     */
    private boolean activityInitialized = false;

    /**
     * Runs once, from the work log subscription, since several handlers read workLog and need its
     * views. Each subscription here ends through takeUntil when its view, or the whole content
     * view, detaches.
     */
    private void initializeActivity() {
        activityInitialized = true;
        dateEditText = findViewById(R.id.date_edittext);
        locationEditText = findViewById(R.id.location_edittext);
        navigationButton = findViewById(R.id.navigation_button);
        customerEditText = findViewById(R.id.customer_edittext);
        poNumberEditText = findViewById(R.id.po_number_edittext);
        operatorEditText = findViewById(R.id.operator_edittext);
        refuseWorkLogButton = actionBar.findViewById(R.id.refuse_button);
        startWorkLogButton = actionBar.findViewById(R.id.start_button);
        completeWorkLogButton = actionBar.findViewById(R.id.complete_button);
        signWorkLogButton = findViewById(R.id.sign_work_log_button);
        orderInfoButton = findViewById(R.id.order_info_button);
        addImageButton = findViewById(R.id.add_image_button);
        uploadVideoButton = findViewById(R.id.upload_video_button);
        imagesContainer = findViewById(R.id.images_container);
        customerNoReportCheckbox = findViewById(R.id.customer_no_report_checkbox);

        // Labels "0" to "4" map to Integer values 0 to 4. The chosen value is stored as
        // additional_operator_count, and updateWorkRows uses it to decide how many extra hour
        // groups each row shows.
        additionalOperatorCountSpinnerBinder = new SpinnerBinder(workLog.additional_operator_count,
                new String[] {"0", "1", "2", "3", "4"}, new Integer[] {0, 1, 2, 3, 4},
                contentView.findViewById(R.id.extra_operator_count_spinner),
                (Object newValue) -> {
                    modelSyncManager.applyMutation(
                            new UpdateWorkLogValuesMutation(workLogUuid,
                                    "additional_operator_count", newValue)
                    );
                });

        // Opens any app that handles a geo: URI, with the first address line, a comma and the
        // second line (empty when null) as the search query.
        RxView.clicks(navigationButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + workLog.address1 + "," + (workLog.address2 != null ? workLog.address2 : ""));

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    startActivity(mapIntent);
                });

        // itemSelections emits the current selection on subscribe and after each programmatic
        // setSelection, so a mutation is sent only when the chosen department id differs from the
        // log's. The placeholder and a missing department both count as id 0, and choosing the
        // placeholder sends a null department.
        RxAdapterView.itemSelections(selectDepartmentSpinner)
                .takeUntil(RxView.detaches(selectDepartmentSpinner))
                .subscribe(index -> {
                    if (index >= 0) {
                        Object selectedModel = departmentsAdapter.getItem(index);
                        Department selectedDepartment = null;
                        if (selectedModel instanceof Department) {
                            selectedDepartment = (Department) selectedModel;
                        }
                        int selectedDepartmentId = selectedDepartment != null ? selectedDepartment.id : 0;
                        int existingDepartmentId = workLog.department != null ? workLog.department.id : 0;
                        if (selectedDepartmentId != existingDepartmentId) {
                            modelSyncManager.applyMutation(
                                    new UpdateWorkLogValuesMutation(
                                            workLogUuid, "department", selectedDepartment));
                        }
                    }
                });

        // Index 0 is the placeholder, so both the first emission and the reset at the end of this
        // handler are ignored. The chosen label is matched back to a catalogue type by name, and
        // the first match wins. Each added type gets a fresh random key under waste_types holding
        // the catalogue id and name; work rows and the heading address the column by that key, not
        // by the id.
        RxAdapterView.itemSelections(addWasteTypeSpinner)
                .takeUntil(RxView.detaches(addWasteTypeSpinner))
                .subscribe(index -> {
                    if (allWasteTypes == null || index <= 0) {
                        return;
                    }
                    String selected = wasteTypesAdapter.getItem(index);
                    WasteType selectedWasteType = null;
                    for (WasteType w : allWasteTypes) {
                        if (w.name.equals(selected)) {
                            selectedWasteType = w;
                            break;
                        }
                    }
                    if (selectedWasteType == null) {
                        return;
                    }

                    Map<String, Object> newWasteTypeDesc = new HashMap<>();
                    newWasteTypeDesc.put("id", selectedWasteType.id);
                    newWasteTypeDesc.put("name", selectedWasteType.name);
                    String newWasteTypeUuid = UUID.randomUUID().toString();
                    modelSyncManager.applyMutation(
                            new UpdateWorkLogValuesMutation(workLogUuid,
                                    "waste_types." + newWasteTypeUuid, newWasteTypeDesc)
                    );
                    // Resets to the placeholder for the next pick. The adapter rebuild on the
                    // log's next emission then also drops the type just added.
                    addWasteTypeSpinner.setSelection(0);
                });

        // Adds a work row with an empty note under a fresh key. Its view appears only when the
        // resulting log emission reaches updateWorkRows.
        RxView.clicks(addWorkRowButton)
                .takeUntil(RxView.detaches(addWorkRowButton))
                .subscribe(unit -> {
                    String uuid = UUID.randomUUID().toString();
                    Map<String, Object> data = new HashMap<>();
                    data.put("note", "");
                    modelSyncManager.applyMutation(
                        new UpdateWorkLogValuesMutation(workLogUuid, "work_rows." + uuid, data)
                    );
                });

        // Adds a work description with an empty note under a fresh key. Its view appears when
        // updateView sees a higher description revision and runs updateWorkDescriptions.
        RxView.clicks(addWorkDescriptionButton)
                .takeUntil(RxView.detaches(addWorkDescriptionButton))
                .subscribe(unit -> {
                    String uuid = UUID.randomUUID().toString();
                    Map<String, Object> data = new HashMap<>();
                    data.put("note", "");
                    modelSyncManager.applyMutation(
                            new UpdateWorkLogValuesMutation(workLogUuid, "work_descriptions." + uuid, data)
                    );
                });

        // selectedProduct is a field reset each time the dialog opens, so a choice from an earlier
        // dialog cannot carry over. Each radio button carries its Product as a tag, and the
        // checked button's tag becomes selectedProduct.
        RxView.clicks(addOrderLineButton)
                .takeUntil(RxView.detaches(addOrderLineButton))
                .subscribe(unit -> {
                    selectedProduct = null;
                    View addOrderLineView = getLayoutInflater().inflate(R.layout.dialog_add_order_line, null);
                    RadioGroup productsRadioGroup = addOrderLineView.findViewById(R.id.products_radio_group);
                    for (Product product : products) {
                        RadioButton radioButton = new RadioButton(WorkLogActivity.this);
                        radioButton.setText(product.name);
                        radioButton.setTag(product);
                        productsRadioGroup.addView(radioButton,
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                        .setTitle("Legg til ordrelinje")
                        .setView(addOrderLineView)
                        .setPositiveButton("Legg til", (dialog, whichButton) -> {

                            // The new line copies name, unit and price from the product, with
                            // amount 1, so its total equals the price. A price of 250.0 prints as
                            // "250.0" and is trimmed to "250", while 12.5 stays "12.5".
                            String orderLineUuid = UUID.randomUUID().toString();
                            Map<String, Object> data = new HashMap<>();
                            String priceString = String.valueOf(selectedProduct.price);
                            if (priceString.endsWith(".0")) {
                                priceString = priceString.substring(0, priceString.length() - 2);
                            }
                            data.put("name", selectedProduct.name);
                            data.put("unit", selectedProduct.unit);
                            data.put("price", priceString);
                            data.put("amount", "1");
                            data.put("product", selectedProduct);
                            data.put("total", priceString);
                            modelSyncManager.applyMutation(
                                new UpdateWorkLogValuesMutation(workLogUuid, "order_lines." + orderLineUuid, data)
                            );

                            dialog.dismiss();
                        })
                        .setNegativeButton("Avbryt", (dialog, whichButton) -> {
                            dialog.cancel();
                        })
                        .create();
                    alertDialog.show();

                    // The positive button exists only after show(), so it is fetched and disabled
                    // here. It is enabled once a radio button is checked.
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setEnabled(false);

                    // checkedChanges emits -1 when nothing is checked, including the first
                    // emission; that value is skipped, so the button stays disabled until a real
                    // choice.
                    RxRadioGroup.checkedChanges(productsRadioGroup)
                        .takeUntil(RxView.detaches(productsRadioGroup))
                        .subscribe(checkedId -> {
                            if (checkedId >= 0) {
                                View selected = productsRadioGroup.findViewById(checkedId);
                                selectedProduct = (Product) selected.getTag();
                                positiveButton.setEnabled(selectedProduct != null);
                            }
                        });
                });

        // On confirm, finish() follows applyMutation directly; the screen closes without waiting
        // for the refusal to sync.
        RxView.clicks(refuseWorkLogButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Vil du avbryte kjørelisten?")
                            .setPositiveButton("Ja", (dialog, whichButton) -> {
                                modelSyncManager.applyMutation(
                                        new RefuseWorkLogMutation(workLogUuid));
                                dialog.dismiss();
                                finish();
                            }).setNegativeButton("Nei", (dialog, whichButton) -> {
                                dialog.cancel();
                            }).show();
                });

        RxView.clicks(startWorkLogButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    // Checked in order: another started log blocks first, then a higher-priority
                    // log. Each blocking case shows its own dialog and returns before the confirm
                    // dialog is built.
                    ModelSyncManager.WorkLogStartableResponse startableResponse =
                            modelSyncManager.isWorkLogStartable(workLog);

                    if (startableResponse.hasOtherStartedWorkLogs) {
                        AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                                .setTitle("Kan ikke starte kjørelisten")
                                .setMessage("Du må sende inn påbegynte kjørelister før " +
                                        "du kan starte en ny")
                                .setNegativeButton("Lukk", (dialog, whichButton) -> {
                                    dialog.cancel();
                                }).show();
                        return;
                    }
                    if (startableResponse.hasHigherPriorityWorkLogs) {
                        AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                                .setTitle("Kan ikke starte kjørelisten")
                                .setMessage("Du har andre kjørelister med høyere prioritet")
                                .setNegativeButton("Lukk", (dialog, whichButton) -> {
                                    dialog.cancel();
                                }).show();
                        return;
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Starte kjørelisten?")
                            .setPositiveButton("Start", (dialog, whichButton) -> {
                                if (!application.getUserIsOnline()) {
                                    // The user is offline; bring the user online before starting.
                                    modelSyncManager.applyMutation(new ChangeUserStatusMutation(true, System.currentTimeMillis()));
                                }
                                // When the user was offline, the status change was applied just
                                // before, so the two mutations reach ModelSyncManager in that
                                // order.
                                modelSyncManager.applyMutation(
                                    new StartWorkLogMutation(workLogUuid));
                                dialog.dismiss();
                            }).setNegativeButton("Avbryt", (dialog, whichButton) -> {
                                dialog.cancel();
                            }).show();
                });

        RxView.clicks(completeWorkLogButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    // The sub-order checkbox is read only when Send is pressed, and its state
                    // travels in the CompleteWorkLogMutation; the activity then finishes.
                    View workLogCompletedView = getLayoutInflater().inflate(R.layout.dialog_work_log_completed, null);
                    CheckBox subOrderCompletedCheckbox = workLogCompletedView.findViewById(R.id.work_log_sub_order_completed_checkbox);
                    AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Ferdig med kjørelisten?")
                            .setView(workLogCompletedView)
                            .setPositiveButton("Send", (dialog, whichButton) -> {
                                boolean subOrderCompleted = subOrderCompletedCheckbox.isChecked();
                                modelSyncManager.applyMutation(
                                    new CompleteWorkLogMutation(workLogUuid, subOrderCompleted));
                                dialog.dismiss();
                                finish();
                            }).setNegativeButton("Avbryt", (dialog, whichButton) -> {
                                dialog.cancel();
                            })
                            .show();
                });

        RxView.clicks(signWorkLogButton)
        .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    showSignWorkLogDialog();
                });

        // textChanges emits the current text on subscribe and after every setText from updateView.
        // updateView sets poNumberCurrentValue before it calls setText, so comparing with it stops
        // those echoes from being sent back; only real typing updates po_number.
        RxTextView.textChanges(poNumberEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(s -> {
                    if (!poNumberCurrentValue.equals(s.toString())) {
                        application.getModelSyncManager().applyMutation(
                            new UpdateWorkLogValuesMutation(
                                workLogUuid, "po_number", poNumberCurrentValue = s.toString()
                            )
                        );
                    }
                });

        // Marks the info as seen before showing it. updateView shows the start button only while
        // the log is available and has_seen_info is true, so this button must be used before a log
        // can be started.
        RxView.clicks(orderInfoButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    modelSyncManager.applyMutation(
                        new UpdateWorkLogValuesMutation(workLog.uuid, "has_seen_info", true)
                    );
                    WorkLogUtil.showOrderInfo(WorkLogActivity.this, translator, workLog);
                });

        RxView.clicks(addImageButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(unit -> {
                    WorkLogActivity.this.runImageCapture();
                });

        RxView.clicks(uploadVideoButton)
                .takeUntil(RxView.detaches(uploadVideoButton))
                .subscribe(unit -> {
                    WorkLogActivity.this.runVideoCapture();
                });

        RxView.clicks(customerNoReportCheckbox)
                .takeUntil(RxView.detaches(customerNoReportCheckbox))
                .subscribe(unit -> {
                    // The prompt appears only when this click ticked the box (stored false before).
                    if (((CheckBox) customerNoReportCheckbox).isChecked()) {
                        // Cancelling leaves the box ticked; the signature dialog opens only on the
                        // positive choice.
                        AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                                .setTitle("Innhent signatur")
                                .setMessage("Kunde bør signere på dette. Åpne signaturvindu?")
                                .setPositiveButton("Signere", (dialog, whichButton) -> {
                                    showSignWorkLogDialog();
                                    dialog.dismiss();
                                }).setNegativeButton("Ikke nå", (dialog, whichButton) -> {
                                    dialog.cancel();
                                }).show();
                    }
                });

        actionbarTitleTextView = actionBar.findViewById(R.id.title_textview);
        actionbarTitleTextViewSub = actionBar.findViewById(R.id.title_textview_sub);
        actionbarTitleTextView.setText("Kjøreliste");

        appbar = findViewById(R.id.work_log_appbar);
        // Shows the subtitle as soon as the app bar has collapsed at all. For height 200 and
        // offset -50 the ratio is 0.25, so the subtitle is visible; at offset 0 the ratio is 0 and
        // it is gone. The height check skips the calculation before the bar has been laid out.
        appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            float maxHeight = appBarLayout.getHeight();

            if (maxHeight > 0) {
                float offsetRatio = (float) Math.min(1.0, Math.max(0, -verticalOffset / maxHeight));
                int sub_visibility = (offsetRatio > 0) ?
                        View.VISIBLE :
                        View.GONE;
                // Visibility is written only when it changes, since this listener fires on every
                // scroll step.
                if (actionbarTitleTextViewSub.getVisibility() != sub_visibility) {
                    actionbarTitleTextViewSub.setVisibility(sub_visibility);
                }
            }
        });
    }

    /**
     * The signature is stored only through the Save button, which stays disabled until the pad
     * reports a finished stroke.
     */
    private void showSignWorkLogDialog() {
        View signWorkLogView = getLayoutInflater().inflate(R.layout.dialog_sign_work_log, null);
        SignaturePad signaturePad = signWorkLogView.findViewById(R.id.signature_pad);
        RadioGroup signingTypeRadioGroup = signWorkLogView.findViewById(R.id.signing_type_radio_group);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Signer")
                .setView(signWorkLogView)
                .setPositiveButton("Lagre", (dialog, whichButton) -> {
                    // The checked radio id picks the flags below: customer_incomplete sets
                    // signed_before_completed, operator sets signed_by_operator, and any other id,
                    // including -1 when none is checked, leaves both false.
                    int signingType = signingTypeRadioGroup.getCheckedRadioButtonId();
                    Bitmap sigBitmap = signaturePad.getSignatureBitmap();
                    String signatureUuid = UUID.randomUUID().toString();

                    // The bitmap is written as JPEG at quality 85 to the signatures location under
                    // a random uuid name. The file's SHA-1 is used both for the upload and in the
                    // signature record, so the two can be matched.
                    File signaturesFileLocation = application.getFileLocationForSignatures();
                    String fileName = signatureUuid + ".jpg";
                    File file = new File(signaturesFileLocation, fileName);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        sigBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        String sha1 = FileUtil.getFileSha1Digest(file);
                        FileUpload fileUpload = new FileUpload(fileName, sha1);
                        modelSyncManager.applySignatureUpload(fileUpload);

                        Map<String, Object> data = new HashMap<>();
                        Map<String, Object> signatureData = new HashMap<>();
                        signatureData.put("uuid", signatureUuid);
                        signatureData.put("signed_before_completed", signingType == R.id.signing_type_customer_incomplete);
                        signatureData.put("signed_by_operator", signingType == R.id.signing_type_operator);
                        signatureData.put("user_id", application.getJtrUserId());
                        signatureData.put("signature_file_sha1", sha1);
                        // The signature is sent as a one-entry map under "signatures", keyed by
                        // its own uuid.
                        data.put(signatureUuid, signatureData);
                        modelSyncManager.applyMutation(
                                new UpdateWorkLogValuesMutation(
                                        workLogUuid, "signatures", data)
                        );
                    } catch (IOException e) {
                        // On failure nothing is queued, and the dialog still closes below.
                        Log.e(TAG, "Failed to write signature file");
                    }

                    dialog.dismiss();
                })
                .setNeutralButton("Nullstill", null)
                .setNegativeButton("Avbryt", (dialog, whichButton) -> {
                    dialog.cancel();
                })
                .create();

        // Pad callbacks toggle the buttons: starting a stroke enables Reset, finishing one enables
        // Save, and clearing disables both again.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
            }

            @Override
            public void onSigned() {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public void onClear() {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
            }
        });
        // getButton returns the buttons only after show(), so their disabled starting state is set
        // here.
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
        // Setting the listener on the button itself, after show(), lets Reset clear the pad
        // without the dialog's default dismiss on click.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            signaturePad.clear();
        });
    }

    /**
     * Keeps the video rows in step with workLog.videos. Views whose uuid is gone are removed
     * through the iterator, which avoids a concurrent modification. Existing views get the model
     * name only if it differs from lastKnownName and their name field is not focused, so typing
     * is not overwritten. Videos without a view are inflated and appended.
     */
    private void updateVideoList() {
        Set<String> existingVideoViewUuids = new HashSet<>();

        for (Iterator<AssignmentPartPagerAdapter.VideoViewInfo> it = videoViewInfos.iterator();
             it.hasNext();) {
            AssignmentPartPagerAdapter.VideoViewInfo viewInfo = it.next();
            if (!workLog.videos.containsKey(viewInfo.uuid)) {
                videoContainer.removeView(viewInfo.view);
                it.remove();
            } else {
                existingVideoViewUuids.add(viewInfo.uuid);
                // Compared with lastKnownName, which the text listener updates on each edit, so a
                // model name equal to what the user typed is not written back into the field.
                if (!workLog.videos.get(viewInfo.uuid).name.equals(viewInfo.lastKnownName)) {
                    if (!viewInfo.editText.isFocused()) {
                        viewInfo.editText.setText(workLog.videos.get(viewInfo.uuid).name);
                    }
                }
            }
        }

        for (Map.Entry<String, Video> video : workLog.videos.entrySet()) {
            if (!existingVideoViewUuids.contains(video.getKey())) {
                Video v = video.getValue();
                View videoView = getLayoutInflater().inflate(R.layout.item_video, videoContainer, false);
                EditText videoNameEditText = videoView.findViewById(R.id.video_filename_edittext);
                View videoDeleteButton = videoView.findViewById(R.id.video_delete_button);
                View editObservationsButton = videoView.findViewById(R.id.video_observation_editor_button);

                // The observations editor button is kept hidden.
                editObservationsButton.setVisibility(View.GONE);
                videoNameEditText.setText(video.getValue().name);
                videoContainer.addView(videoView);
                File videoFile = new File(application.getFileLocationForVideos(), v.uuid + "." + v.extension);
                // Records the key, the row views, the name at creation and the local file path,
                // built from uuid and extension in the videos location.
                AssignmentPartPagerAdapter.VideoViewInfo viewInfo = new AssignmentPartPagerAdapter.VideoViewInfo(video.getKey(), videoView, videoNameEditText, v.name, editObservationsButton, videoFile);
                videoViewInfos.add(viewInfo);
                // Each emission, including the first one that equals lastKnownName, is compared
                // first. A real edit stores the sanitized name as lastKnownName and sends a
                // "videos" mutation whose map holds only the new name under the video's uuid.
                RxTextView.textChanges(videoNameEditText)
                        .takeUntil(RxView.detaches(videoNameEditText))
                        .subscribe(s -> {
                            String name = s.toString();
                            if (!name.equals(viewInfo.lastKnownName)) {
                                Map<String, Object> data = new HashMap<>();
                                data.put("name", viewInfo.lastKnownName = FileUtil.sanitizeFilename(name));
                                Map<String, Map<String, Object>> videos = new HashMap<>();
                                videos.put(v.uuid, data);
                                application.getModelSyncManager().applyMutation(
                                        new UpdateWorkLogValuesMutation(
                                                workLogUuid, "videos", videos)
                                );
                            }
                        });
                RxView.clicks(videoDeleteButton)
                        .takeUntil(RxView.detaches(videoDeleteButton))
                        .subscribe(unit -> {
                            // Asks for confirmation using the name the video had when its row was
                            // created; the delete is keyed by the video's uuid.
                            AlertDialog alertDialog = new AlertDialog.Builder(WorkLogActivity.this)
                                    .setTitle("Vil du slette videoelementet med navn " + v.name + "?")
                                    .setPositiveButton("Slett", (dialog, whichButton) -> {
                                        dialog.dismiss();
                                        application.getModelSyncManager().applyMutation(
                                                new DeleteWorkLogVideoMutation(workLogUuid, video.getValue().uuid)
                                        );
                                    })
                                    .setNegativeButton("Avbryt", (dialog, whichButton) -> {
                                        dialog.cancel();
                                    })
                                    .show();
                        });
            }
        }
    }

    /**
     * Builds a chooser whose main intent picks an image through ACTION_GET_CONTENT. Each activity
     * that handles ACTION_IMAGE_CAPTURE is added as an initial intent, and all of them get the
     * FileProvider URI of one fresh temporary file as EXTRA_OUTPUT. That file is kept in
     * currentTemporaryPhotoFile for onActivityResult.
     */
    public void runImageCapture() throws IOException {
        Uri photoURI = null;

        File tempPhotoFile = application.createTemporaryImageFile();
        currentTemporaryPhotoFile = tempPhotoFile;
        photoURI = FileProvider.getUriForFile(this,
                "no.xplorit.zapit.rapportering.fileprovider", tempPhotoFile);

        List<Intent> extraIntents = new ArrayList<>();

        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();

        List<ResolveInfo> imageCaptureActivities;
        // From API level 33, queryIntentActivities takes a ResolveInfoFlags object; older levels
        // use the int flags overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            imageCaptureActivities = packageManager.queryIntentActivities(
                    imageCapture, PackageManager.ResolveInfoFlags.of(0));
        } else {
            imageCaptureActivities = packageManager.queryIntentActivities(imageCapture, 0);
        }
        for (ResolveInfo info : imageCaptureActivities) {
            String packageName = info.activityInfo.packageName;
            // Copies the base intent and pins it to one package and activity, so the chooser lists
            // each camera app on its own, all writing to the same output URI.
            Intent customImageCapture = new Intent(imageCapture);
            customImageCapture.setComponent(new ComponentName(packageName, info.activityInfo.name));
            customImageCapture.setPackage(packageName);
            customImageCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            extraIntents.add(customImageCapture);
        }

        Intent getContent = new Intent();
        getContent.setType("image/*");
        getContent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooser = Intent.createChooser(getContent, "Velg kilde");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                extraIntents.toArray(new Parcelable[extraIntents.size()]));

        startActivityForResult(chooser, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Accepts any file type; onActivityResult checks the type through its MIME lookup. The extra
     * file-picker intent is offered only when some activity resolves its action, so the chooser
     * never lists a target that cannot start.
     */
    public void runVideoCapture() {
        Intent getContent = new Intent();
        getContent.setType("*/*");
        getContent.setAction(Intent.ACTION_GET_CONTENT);

        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");

        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooser = Intent.createChooser(getContent, "Velg kilde");

        // Supports samsung's "my files"
        if (getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{myFilesIntent});
        }
        startActivityForResult(chooser, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * Saves only the temporary photo path. The work log itself comes back from ModelSyncManager
     * when onCreate subscribes again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (currentTemporaryPhotoFile != null) {
            outState.putString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE, currentTemporaryPhotoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Decides whether the image came from a camera or a picked file. With no result intent
            // the camera path is assumed. With no action, the temporary file decides, since a
            // camera that wrote the photo leaves it as a file. With an action, only
            // ACTION_IMAGE_CAPTURE counts as the camera.
            boolean usingCamera = true;
            String action;
            if (data != null) {
                action = data.getAction();
                if (action == null) {
                    usingCamera = currentTemporaryPhotoFile.isFile();
                } else {
                    usingCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            String uuid = UUID.randomUUID().toString();
            File destFolder = application.getFileLocationForWorkLogImages(workLogUuid);
            // The camera file is renamed into this log's image folder as the new uuid with a .jpg
            // extension, then hashed for the image entry.
            if (usingCamera) {
                File newFile = new File(destFolder, uuid + ".jpg");
                currentTemporaryPhotoFile.renameTo(newFile);
                try {
                    String sha1 = FileUtil.getFileSha1Digest(newFile);
                    applyWorkLogImageMutation(uuid, newFile, sha1);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to get sha1 of photo", e);
                }
            } else {
                // Picked content is copied into the same folder as uuid plus an extension taken
                // from its MIME type, so image/png gives png. An unknown type or extension stops
                // with a toast, and the SHA-1 is computed during the copy.
                Uri uri = data.getData();
                String mimeType = getMimeTypeFromUri(uri);
                if (mimeType == null) {
                    Toast.makeText(this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Failed to get mime type for retrieved file");
                    return;
                }
                String extension = null;
                if (mimeType != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
                if (extension == null) {
                    Toast.makeText(this, "Kunne ikke finne en filendelse for filens type",
                            Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Failed to get extension for mime type " + mimeType);
                    return;
                }
                File newFile = new File(destFolder, uuid + "." + extension);
                try {
                    String sha1 = FileUtil.copyUriToFileAndCalculateSha1(this, uri, newFile);
                    applyWorkLogImageMutation(uuid, newFile, sha1);
                } catch (IOException e) {
                    Toast.makeText(this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Failed to copy uri to file", e);
                }
            }
        } else if (requestCode == REQUEST_IMAGE_EDIT && resultCode == RESULT_OK) {

            String serializedImagesAnnotated = data.getStringExtra("jtr_images_annotated");

            ImageAnnotated.deserializeImagesAnnotated(
                    application.getGson(), serializedImagesAnnotated);
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Uri videoUri = data.getData();

            // The extension comes from the MIME type, as for picked images. The size reported for
            // the URI is passed to deleteUnneededVideoFiles before the copy starts.
            String mimeType = getMimeTypeFromUri(videoUri);
            Long fileSize = getFileSizeFromUri(videoUri);
            if (mimeType == null) {
                Toast.makeText(this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to get mime type for retrieved file");
                return;
            }
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension == null) {
                Toast.makeText(this, "Kunne ikke finne en filendelse for filens type",
                        Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to get extension for mime type " + mimeType);
                return;
            }
            String uuid = UUID.randomUUID().toString();
            File destFolder = application.getFileLocationForVideos();
            String videoFilename = uuid + "." + extension;
            File newFile = new File(destFolder, videoFilename);
            application.getModelSyncManager().deleteUnneededVideoFiles(fileSize);
            // Runs when copyFileAsyncWithDialog finishes, which passes the copy's SHA-1. Two empty
            // marker files are created next to the video, named after it plus "_added" and plus
            // "_workLog_" and the log uuid; then the upload and the videos entry are queued.
            copyFileAsyncWithDialog(videoUri, fileSize, newFile, sha1 -> {
                new File(destFolder, newFile.getName() + "_added").createNewFile();
                new File(destFolder, newFile.getName() + "_workLog_" + workLogUuid).createNewFile();

                Map<String, Object> videoAttributes = new HashMap<>();
                // The display name comes from findNextName, given the names already on the log,
                // the sanitized first address line and the extension.
                videoAttributes.put("name", findNextName(getExistingNames(),
                        FileUtil.sanitizeFilename(workLog.address1), extension));
                videoAttributes.put("uuid", uuid);
                videoAttributes.put("sha1", sha1);
                videoAttributes.put("extension", extension);
                Map<String, Object> videos = new HashMap<>();
                videos.put(uuid, videoAttributes);
                FileUpload fileUpload = new FileUpload(videoFilename, sha1);
                application.getModelSyncManager().applyVideoUpload(fileUpload);
                application.getModelSyncManager().applyMutation(
                        new UpdateWorkLogValuesMutation(
                                workLogUuid, "videos", videos));
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Collects the non-null names of the log's videos; the set is empty when the log or its videos
     * map is null.
     */
    private Set<String> getExistingNames() {
        Set<String> names = new HashSet<>();
        if (workLog != null && workLog.videos != null) {
            for (Video v : workLog.videos.values()) {
                if (v != null && v.name != null) {
                    names.add(v.name);
                }
            }
        }
        return names;
    }

    /**
     * Builds an image entry with no annotations. The annotated image is the original re-encoded as
     * JPEG at quality 85, stored alongside a thumbnail. The original is recorded relative to the
     * images root, and both SHA-1 values are taken after the files are written. On IOException
     * the user is told, and nothing is queued for upload.
     */
    private void applyWorkLogImageMutation(String uuid, File file, String sha1) {
        ImageAnnotated imageAnnotated = new ImageAnnotated();
        imageAnnotated.uuid = uuid;
        File imagesFileLocation = application.getFileLocationForImages();
        imageAnnotated.imageOriginalFilename =
                FileUtil.getRelativePath(file.getPath(), imagesFileLocation.getPath());
        imageAnnotated.imageOriginalFileSha1 = sha1;
        imageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];
        try {
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(file, 0);
            BitmapUtil.writeBitmapThumbnailToFile(bitmap,
                    imageAnnotated.getImageAnnotatedThumbnailFile(imagesFileLocation));
            try (FileOutputStream fos = new FileOutputStream(
                    imageAnnotated.getImageAnnotatedFile(imagesFileLocation))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            imageAnnotated.imageAnnotatedThumbnailFileSha1 =
                    FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedThumbnailFile(imagesFileLocation));
            imageAnnotated.imageAnnotatedFileSha1 =
                    FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedFile(imagesFileLocation));
            application.getModelSyncManager().applyWorkLogImageUploadFromImageAnnotated(
                    imageAnnotated, true);
        } catch (IOException ioe) {
            Toast.makeText(this, "Kunne ikke legge til bildet", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to create thumbnail image");
        }
    }

    /**
     * Pushes the current log into the views, then enables or disables each input by status. Text
     * fields are written only when their cached value differs, so unchanged fields keep their
     * cursor. Description, order line and image sections are rebuilt only when their revision
     * counters move.
     */
    private void updateView() {
        // Fields are editable only while the log is in progress. In any other status they stay
        // visible but read-only.
        boolean enableFields = workLog.status == LightweightWorkLog.Status.in_progress;
        boolean dateChanged = !Objects.equals(dateCurrentStringValue, workLog.date);
        String addressString = "";
        if (workLog.address1 != null) {
            addressString += workLog.address1;
            if (workLog.address2 != null && workLog.address2.length() > 0) {
                addressString += ", " + workLog.address2;
            }
        }
        // Button visibility follows the status: refuse while available, start while available and
        // once the order info has been seen, complete while in progress.
        refuseWorkLogButton.setVisibility(workLog.status == LightweightWorkLog.Status.available ?
                View.VISIBLE : View.GONE);
        startWorkLogButton.setVisibility(
                workLog.status == LightweightWorkLog.Status.available && workLog.has_seen_info ?
                        View.VISIBLE : View.GONE);
        completeWorkLogButton.setVisibility(workLog.status == LightweightWorkLog.Status.in_progress ?
                View.VISIBLE : View.GONE);
        // The location shows address1, plus ", " and address2 only when address2 is non-empty, for
        // example "Main St 1, Apt 2"; a null address1 gives an empty string.
        boolean locationChange = !Objects.equals(locationCurrentValue, addressString);
        if (locationChange) {
            locationEditText.setText(locationCurrentValue = addressString);
        }

        // Skipped while the field has focus, so a sync result cannot overwrite what the user is
        // typing.
        if (!poNumberEditText.isFocused()) {
            if (!poNumberCurrentValue.equals(workLog.po_number)) {
                poNumberEditText.setText(poNumberCurrentValue = (workLog.po_number != null) ?
                        workLog.po_number :
                        "");
            }
        }

        operatorEditText.setText((workLog.operator != null) ? workLog.operator : "");
        // The stored yyyy-MM-dd string is parsed and shown in the visual format. A null or
        // unparseable date leaves the field blank, because every exception from parse or format is
        // swallowed.
        if (dateChanged) {
            dateCurrentStringValue = workLog.date;
            String visualString = "";
            try {
                visualString = visualDateFormat.format(fieldDateFormat.parse(workLog.date));
            } catch (Exception e) {}
            dateEditText.setText(visualString);
        }
        if (locationChange || dateChanged) {
            updateActionbarTitleTextViewSubValue();
        }
        String customerString = workLog.customer;
        if (!Objects.equals(customerCurrentValue, customerString)) {
            customerEditText.setText(customerCurrentValue = customerString);
        }

        // The binder created once in initializeActivity only receives the log's current count
        // here.
        additionalOperatorCountSpinnerBinder.updateValue(workLog.additional_operator_count);

        // Work rows are reconciled on every call, not gated by a revision like the descriptions
        // and order lines below.
        updateWorkRows();

        CheckBox fixedPriceCheckbox = contentView.findViewById(R.id.fixed_price_checkbox);
        createOrUpdateCheckBoxBinder(fixedPriceCheckbox, "fixed_price", workLog.fixed_price);

        CheckBox customerNoReportCheckbox = contentView.findViewById(R.id.customer_no_report_checkbox);
        createOrUpdateCheckBoxBinder(customerNoReportCheckbox, "customer_no_report",
                workLog.customer_no_report);

        // Each work type checkbox is bound to a key under work_types; a type missing from the map
        // shows unchecked.
        CheckBox workTypeLeakTestCheckbox = contentView.findViewById(R.id.work_type_checkbox_leak_test);
        createOrUpdateCheckBoxBinder(workTypeLeakTestCheckbox, "work_types.leak_test",
                workLog.work_types.containsKey("leak_test") ? workLog.work_types.get("leak_test") : false);

        CheckBox workTypePressureTestCheckbox = contentView.findViewById(R.id.work_type_checkbox_pressure_test);
        createOrUpdateCheckBoxBinder(workTypePressureTestCheckbox, "work_types.pressure_test",
                workLog.work_types.containsKey("pressure_test") ? workLog.work_types.get("pressure_test") : false);

        CheckBox workTypeDisinfectionCheckbox = contentView.findViewById(R.id.work_type_checkbox_disinfection);
        createOrUpdateCheckBoxBinder(workTypeDisinfectionCheckbox, "work_types.disinfection",
                workLog.work_types.containsKey("disinfection") ? workLog.work_types.get("disinfection") : false);

        CheckBox workTypeLaserMeasurementCheckbox = contentView.findViewById(R.id.work_type_checkbox_laser_measurement);
        createOrUpdateCheckBoxBinder(workTypeLaserMeasurementCheckbox, "work_types.laser_measurement",
                workLog.work_types.containsKey("laser_measurement") ? workLog.work_types.get("laser_measurement") : false);

        CheckBox workTypePipeInspection = contentView.findViewById(R.id.work_type_checkbox_pipe_inspection);
        createOrUpdateCheckBoxBinder(workTypePipeInspection, "work_types.pipe_inspection",
                workLog.work_types.containsKey("pipe_inspection") ? workLog.work_types.get("pipe_inspection") : false);

        CheckBox workTypeRouteSearch = contentView.findViewById(R.id.work_type_checkbox_route_search);
        createOrUpdateCheckBoxBinder(workTypeRouteSearch, "work_types.route_search",
                workLog.work_types.containsKey("route_search") ? workLog.work_types.get("route_search") : false);

        CheckBox workTypeColorant = contentView.findViewById(R.id.work_type_checkbox_colorant);
        createOrUpdateCheckBoxBinder(workTypeColorant, "work_types.colorant",
                workLog.work_types.containsKey("colorant") ? workLog.work_types.get("colorant") : false);

        CheckBox workTypeReport = contentView.findViewById(R.id.work_type_checkbox_report);
        createOrUpdateCheckBoxBinder(workTypeReport, "work_types.report",
                workLog.work_types.containsKey("report") ? workLog.work_types.get("report") : false);

        CheckBox workTypeMemoryStick = contentView.findViewById(R.id.work_type_checkbox_memory_stick);
        createOrUpdateCheckBoxBinder(workTypeMemoryStick, "work_types.memory_stick",
                workLog.work_types.containsKey("memory_stick") ? workLog.work_types.get("memory_stick") : false);

        CheckBox workTypeNeutralizing = contentView.findViewById(R.id.work_type_checkbox_neutralizing);
        createOrUpdateCheckBoxBinder(workTypeNeutralizing, "work_types.neutralizing",
                workLog.work_types.containsKey("neutralizing") ? workLog.work_types.get("neutralizing") : false);

        CheckBox workTypeCleaningPlugs = contentView.findViewById(R.id.work_type_checkbox_cleaning_plugs);
        createOrUpdateCheckBoxBinder(workTypeCleaningPlugs, "work_types.cleaning_plugs",
                workLog.work_types.containsKey("cleaning_plugs") ? workLog.work_types.get("cleaning_plugs") : false);

        CheckBox workTypeMeasuring = contentView.findViewById(R.id.work_type_checkbox_measuring);
        createOrUpdateCheckBoxBinder(workTypeMeasuring, "work_types.measuring",
                workLog.work_types.containsKey("measuring") ? workLog.work_types.get("measuring") : false);

        // Rebuilt only when the model revision is higher than the last one seen. Each update
        // method stores the new revision when it finishes.
        if (lastSeenWorkDescriptionsRevision < workLog.workDescriptionsRevision) {
            updateWorkDescriptions();
        }

        if (lastSeenOrderLinesRevision < workLog.orderLinesRevision) {
            updateOrderLines();
        }

        EditText workLogNoteEditText = contentView.findViewById(R.id.work_log_note_edittext);
        createOrUpdateTextViewBinder(workLogNoteEditText, "note", workLog.note);

        if (workLog.images != null) {
            // Images use an inequality check and a full rebuild: every thumbnail view is removed
            // and inflated again, in the map's iteration order.
            if (workLog.imagesRevision != lastSeenImagesRevision) {
                lastSeenImagesRevision = workLog.imagesRevision;

                imagesContainer.removeAllViews();
                int imageIndex = -1;
                for (Map.Entry<String, ImageAnnotated> entry : workLog.images.entrySet()) {
                    // selectedIndex is the position in the iteration order of workLog.images. A
                    // click passes the current log's values() with that index, so the browser
                    // opens on the matching image as long as the map has not changed.
                    final int selectedIndex = ++imageIndex;
                    ImageAnnotated ia = entry.getValue();
                    ImageView imageItem = (ImageView) getLayoutInflater()
                            .inflate(R.layout.imageitem_rounded_framed_light, imagesContainer, false);
                    imagesContainer.addView(imageItem);
                    File thumbnailFile = ia.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                    Picasso.get().load(thumbnailFile).into(imageItem);
                    RxView.clicks(imageItem)
                            .takeUntil(RxView.detaches(imageItem))
                            .subscribe(unit -> {
                                runImageBrowser(workLog.images.values(), selectedIndex);
                            });
                }
            }
        }

        updateVideoList();

        // The enable pass runs after all views are built, so rows and binders added in this call
        // are covered too.
        poNumberEditText.setEnabled(enableFields);

        additionalOperatorCountSpinnerBinder.setEnabled(enableFields);
        addWasteTypeSpinner.setEnabled(enableFields);
        for (Map.Entry<String, EditTextBinder> editTextBinderEntry : editTextBinders.entrySet()) {
            editTextBinderEntry.getValue().setEnabled(enableFields);
        }
        for (Map.Entry<String, CheckBoxBinder> checkBoxBinderEntry : checkBoxBinders.entrySet()) {
            checkBoxBinderEntry.getValue().setEnabled(enableFields);
        }
        for (Map.Entry<String, SpinnerBinder> spinnerBinderEntry : spinnerBinders.entrySet()) {
            spinnerBinderEntry.getValue().setEnabled(enableFields);
        }
        for (Map.Entry<String, DateSelectorBinder> dateSelectorBinderEntry : dateSelectorBinders.entrySet()) {
            dateSelectorBinderEntry.getValue().setEnabled(enableFields);
        }
        addWorkRowButton.setEnabled(enableFields);
        addWorkDescriptionButton.setEnabled(enableFields);
        // Waste type delete buttons and video row controls are found in the view tree each time
        // rather than kept in fields.
        for (int i = 0; i < wasteTypeNamesContainer.getChildCount(); i++) {
            wasteTypeNamesContainer.getChildAt(i).findViewById(R.id.waste_type_delete_button)
                    .setEnabled(enableFields);
        }
        for (int i = 0; i < imagesContainer.getChildCount(); i++) {
            imagesContainer.getChildAt(i).setEnabled(enableFields);
        }
        addImageButton.setEnabled(enableFields);
        uploadVideoButton.setEnabled(enableFields);
        for (int i = 0; i < videoContainer.getChildCount(); i++) {
            videoContainer.getChildAt(i).findViewById(R.id.video_filename_edittext).setEnabled(enableFields);
            videoContainer.getChildAt(i).findViewById(R.id.video_delete_button).setEnabled(enableFields);
        }
    }


    /**
     * Serializes the images with Gson and a TypeToken, so the element type of the collection is
     * kept, and passes the start index and an editable flag. The result comes back under
     * REQUEST_IMAGE_EDIT.
     */
    public void runImageBrowser(Collection<ImageAnnotated> images, int initialSelectedImageIndex) {
        Intent toImageBrowserIntent = new Intent(this, ImageBrowserActivity.class);

        String imagesAnnotatedSerialized = application.getGson().toJson(images,
                new TypeToken<Collection<ImageAnnotated>>(){}.getType());
        toImageBrowserIntent.putExtra("jtr_images_annotated", imagesAnnotatedSerialized);
        toImageBrowserIntent.putExtra("initial_selected_index", initialSelectedImageIndex);
        toImageBrowserIntent.putExtra("assignment_editable", true);
        startActivityForResult(toImageBrowserIntent, REQUEST_IMAGE_EDIT);
    }

    /**
     * Every createOrUpdate helper follows one pattern. The first call for a key creates a binder
     * on the given view, whose callback applies an UpdateWorkLogValuesMutation at that key; later
     * calls only pass the new model value. Once a binder exists the view argument is ignored,
     * which is why updateWorkRows drops a row's binders when it inflates a fresh view for it.
     */
    private void createOrUpdateDateSelectorBinder(TextView dateTextView, String key,
                                                  String value) {
        if (dateSelectorBinders.containsKey(key)) {
            dateSelectorBinders.get(key).updateValue(value);
        } else {
            dateSelectorBinders.put(key,
                    new DateSelectorBinder(dateTextView, value, visualDateFormat, fieldDateFormat,
                        false, (Object newValue) -> {
                        modelSyncManager.applyMutation(new UpdateWorkLogValuesMutation(
                                workLogUuid, key, newValue)
                        );
                    }));
        }
    }

    /**
     * Plain text fields send the binder's value unchanged under the key, for example
     * "work_descriptions.<uuid>.note".
     */
    private void createOrUpdateTextViewBinder(EditText editText, String key, String value) {
        if (editTextBinders.containsKey(key)) {
            editTextBinders.get(key).updateValue(value);
        } else {
            editTextBinders.put(key,
                    new EditTextBinder(editText, value, (Object newValue) -> {

                        modelSyncManager.applyMutation(
                                new UpdateWorkLogValuesMutation(workLogUuid, key, newValue));
                    }));
        }
    }

    /**
     * Numeric variant: it installs CustomDigitsKeyListener when the binder is first created and
     * turns commas into dots before storing, so "2,5" is sent as "2.5".
     */
    private void createOrUpdateNumericTextViewBinder(EditText editText, String key, String value) {
        if (editTextBinders.containsKey(key)) {
            editTextBinders.get(key).updateValue(value);
        } else {
            editText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
            editTextBinders.put(key,
                    new EditTextBinder(editText, value, (Object newValueO) -> {
                        String[] components = key.split("\\.");
                        String newValue = ((String)newValueO).replace(',','.');
                        // Only three-part keys under order_lines qualify. Work row keys such as
                        // work_rows.<uuid>.hours_1 and the four-part waste amount keys take the
                        // plain path below.
                        if (components.length == 3
                                && "order_lines".equals(components[0])
                                && ("amount".equals(components[2]) || "price".equals(components[2]))) {
                            // A changed price or amount of an order line also updates its
                            // total, sent in the same mutation.
                            Map<String, Object> data = new HashMap<>();
                            data.put(components[2], newValue);
                            try {
                                // The other factor is read from the stored order line, with commas
                                // replaced as well. For amount "2,5" and stored price "100" the
                                // total is 250.0, printed as "250". An unparseable value or a
                                // missing line skips the total, and only the edited field is sent.
                                Float price = Float.parseFloat("price".equals(components[2]) ?
                                        newValue :
                                        workLog.order_lines.get(components[1]).price.replace(',', '.'));
                                Float amount = Float.parseFloat("amount".equals(components[2]) ?
                                        newValue :
                                        workLog.order_lines.get(components[1]).amount.replace(',', '.'));
                                String recomputedTotal = String.valueOf(price * amount);
                                if (recomputedTotal.endsWith(".0")) {
                                    recomputedTotal = recomputedTotal.substring(0, recomputedTotal.length() - 2);
                                }
                                data.put("total", recomputedTotal);
                            } catch (Exception e) {
                                // Ignore. Price or amount incorrectly specified.
                            }

                            // This mutation targets the whole line, order_lines.<uuid>, with a map
                            // of the changed field and total, instead of the field's own key.
                            modelSyncManager.applyMutation(
                                    new UpdateWorkLogValuesMutation(workLogUuid, components[0] + "." + components[1], data));
                        } else {
                            modelSyncManager.applyMutation(
                                    new UpdateWorkLogValuesMutation(workLogUuid, key, newValue));
                        }
                    }));
        }
    }

    /**
     * Checkbox edits are stored as the checked state under the key, for example
     * "work_types.report".
     */
    private void createOrUpdateCheckBoxBinder(CheckBox checkBox, String key, boolean value) {
        if (checkBoxBinders.containsKey(key)) {
            checkBoxBinders.get(key).updateValue(value);
        } else {
            checkBoxBinders.put(key,
                    new CheckBoxBinder(checkBox, value, checked -> {
                        modelSyncManager.applyMutation(
                                new UpdateWorkLogValuesMutation(workLogUuid, key, checked));
                    }));
        }
    }

    private void createOrUpdateSpinnerBinder(Spinner spinner, String key,
                                             ArrayAdapter<String> stringArrayAdapter,
                                             Object value) {
        if (spinnerBinders.containsKey(key)) {
            spinnerBinders.get(key).updateValue(value);
        } else {
            spinnerBinders.put(key,
                    new SpinnerBinder(value, stringArrayAdapter, spinner,
                        newValue -> {
                            modelSyncManager.applyMutation(
                                    new UpdateWorkLogValuesMutation(workLogUuid, key, newValue));
                        }));
        }
    }

    /**
     * Variant with parallel label and value arrays and the table item layout, used for product,
     * type, material and unit spinners. The label at index i is shown for the value at index i.
     */
    private void createOrUpdateSpinnerBinder(Spinner spinner, String key, String[] aliases,
                                             Object[] choices, Object value) {
        if (spinnerBinders.containsKey(key)) {
            spinnerBinders.get(key).updateValue(value);
        } else {
            spinnerBinders.put(key,
                    new SpinnerBinder(value, aliases, choices, spinner,
                        R.layout.spinneritem_table, newValue -> {
                            modelSyncManager.applyMutation(
                                    new UpdateWorkLogValuesMutation(workLogUuid, key, newValue));
                        }));
        }
    }

    /**
     * The waste type heading columns are rebuilt on every call. Work rows are matched by position:
     * the child at each index must carry the row's uuid as its tag. Otherwise a fresh row view is
     * inserted at that index and the old one shifts right. Children left past the last model row
     * are trimmed at the end. A freshly inflated row or column view replaces the binders of its
     * keys, so it shows the row's values and sends its edits.
     */
    private void updateWorkRows() {
        // Heading columns are tagged with the log's waste type key, the same key that each row's
        // amount column uses, so headings and inputs follow the same map order.
        wasteTypeNamesContainer.removeAllViews();
        for (Map.Entry<String, WorkLog.WasteTypeDesc> e : workLog.waste_types.entrySet()) {
            View wasteTypeNameView = getLayoutInflater()
                    .inflate(R.layout.work_row_heading_waste_type_name, wasteTypeNamesContainer,
                            false);
            TextView wasteTypeNameTextView = wasteTypeNameView.findViewById(R.id.waste_type_name_textview);
            wasteTypeNameTextView.setText(e.getValue().name);
            wasteTypeNameTextView.setTag(e.getKey());
            wasteTypeNamesContainer.addView(wasteTypeNameView);

            View deleteButton = wasteTypeNameView.findViewById(R.id.waste_type_delete_button);
            RxView.clicks(deleteButton)
                    .takeUntil(RxView.detaches(deleteButton))
                    .subscribe(unit -> {
                        // Deletes the waste type by its key on the log, not by its catalogue id.
                        modelSyncManager.applyMutation(
                                new DeleteWorkLogWasteTypeMutation(workLogUuid, e.getKey()));
                    });
        }

        int existingWorkRowContainerIndex = 1;  // Start at 1 due to heading at index 0
        for (Map.Entry<String, WorkLog.WorkRow> e : workLog.work_rows.entrySet()) {
            View workRowListItemView = workRowsContainer.getChildAt(existingWorkRowContainerIndex);

            String workRowUuid = e.getKey();
            WorkLog.WorkRow wr = e.getValue();

            // A row is reused only when the child at the same position carries its uuid. Example:
            // with children heading, A, B and model rows B alone, position 1 holds A, so a new B
            // view is put there, giving heading, B, A, B; the trim after the loop then removes
            // everything from index 2 on.
            if (workRowListItemView == null || !workRowUuid.equals(workRowListItemView.getTag())) {
                workRowListItemView =
                        getLayoutInflater().inflate(R.layout.work_log_work_row, workRowsContainer,
                                false);
                workRowListItemView.setTag(workRowUuid);
                workRowsContainer.addView(workRowListItemView, existingWorkRowContainerIndex);

                View deleteButton = workRowListItemView.findViewById(R.id.delete_row_button);
                // The delete handler is attached only to a newly inflated row; a reused row keeps
                // the handler it got when it was created.
                setupDeleteWorkRowHandler(workRowUuid, deleteButton);
                // The row's binders hold its replaced view, so the fresh view gets its own
                String rowKeyPrefix = "work_rows." + workRowUuid + ".";
                editTextBinders.keySet().removeIf(k -> k.startsWith(rowKeyPrefix));
                spinnerBinders.keySet().removeIf(k -> k.startsWith(rowKeyPrefix));
                dateSelectorBinders.keySet().removeIf(k -> k.startsWith(rowKeyPrefix));
            }

            TextView dateTextview = workRowListItemView.findViewById(R.id.date_textview);
            createOrUpdateDateSelectorBinder(dateTextview, "work_rows." + workRowUuid + ".date",
                    wr.date);

            EditText noteEditText = workRowListItemView.findViewById(R.id.note_edittext);
            createOrUpdateTextViewBinder(noteEditText, "work_rows." + workRowUuid + ".note",
                    wr.note);

            EditText hours1 =
                    workRowListItemView.findViewById(R.id.hours_1_edittext);
            createOrUpdateNumericTextViewBinder(hours1, "work_rows." + workRowUuid + ".hours_1", wr.hours_1);
            EditText hours1_50pct =
                    workRowListItemView.findViewById(R.id.hours_1_50pct_edittext);
            createOrUpdateNumericTextViewBinder(hours1_50pct, "work_rows." + workRowUuid + ".hours_1_50pct", wr.hours_1_50pct);
            EditText hours1_100pct =
                    workRowListItemView.findViewById(R.id.hours_1_100pct_edittext);
            createOrUpdateNumericTextViewBinder(hours1_100pct, "work_rows." + workRowUuid + ".hours_1_100pct", wr.hours_1_100pct);
            EditText hours2 =
                    workRowListItemView.findViewById(R.id.hours_2_edittext);
            createOrUpdateNumericTextViewBinder(hours2, "work_rows." + workRowUuid + ".hours_2", wr.hours_2);
            EditText hours2_50pct =
                    workRowListItemView.findViewById(R.id.hours_2_50pct_edittext);
            createOrUpdateNumericTextViewBinder(hours2_50pct, "work_rows." + workRowUuid + ".hours_2_50pct", wr.hours_2_50pct);
            EditText hours2_100pct =
                    workRowListItemView.findViewById(R.id.hours_2_100pct_edittext);
            createOrUpdateNumericTextViewBinder(hours2_100pct, "work_rows." + workRowUuid + ".hours_2_100pct", wr.hours_2_100pct);
            EditText hours3 =
                    workRowListItemView.findViewById(R.id.hours_3_edittext);
            createOrUpdateNumericTextViewBinder(hours3, "work_rows." + workRowUuid + ".hours_3", wr.hours_3);
            EditText hours3_50pct =
                    workRowListItemView.findViewById(R.id.hours_3_50pct_edittext);
            createOrUpdateNumericTextViewBinder(hours3_50pct, "work_rows." + workRowUuid + ".hours_3_50pct", wr.hours_3_50pct);
            EditText hours3_100pct =
                    workRowListItemView.findViewById(R.id.hours_3_100pct_edittext);
            createOrUpdateNumericTextViewBinder(hours3_100pct, "work_rows." + workRowUuid + ".hours_3_100pct", wr.hours_3_100pct);
            EditText hours4 =
                    workRowListItemView.findViewById(R.id.hours_4_edittext);
            createOrUpdateNumericTextViewBinder(hours4, "work_rows." + workRowUuid + ".hours_4", wr.hours_4);
            EditText hours4_50pct =
                    workRowListItemView.findViewById(R.id.hours_4_50pct_edittext);
            createOrUpdateNumericTextViewBinder(hours4_50pct, "work_rows." + workRowUuid + ".hours_4_50pct", wr.hours_4_50pct);
            EditText hours4_100pct =
                    workRowListItemView.findViewById(R.id.hours_4_100pct_edittext);
            createOrUpdateNumericTextViewBinder(hours4_100pct, "work_rows." + workRowUuid + ".hours_4_100pct", wr.hours_4_100pct);
            EditText hours5 =
                    workRowListItemView.findViewById(R.id.hours_5_edittext);
            createOrUpdateNumericTextViewBinder(hours5, "work_rows." + workRowUuid + ".hours_5", wr.hours_5);
            EditText hours5_50pct =
                    workRowListItemView.findViewById(R.id.hours_5_50pct_edittext);
            createOrUpdateNumericTextViewBinder(hours5_50pct, "work_rows." + workRowUuid + ".hours_5_50pct", wr.hours_5_50pct);
            EditText hours5_100pct =
                    workRowListItemView.findViewById(R.id.hours_5_100pct_edittext);
            createOrUpdateNumericTextViewBinder(hours5_100pct, "work_rows." + workRowUuid + ".hours_5_100pct", wr.hours_5_100pct);
            Spinner productSpinner =
                    workRowListItemView.findViewById(R.id.product_spinner);
            createOrUpdateSpinnerBinder(productSpinner, "work_rows." + workRowUuid + ".product_no",
                    productNames, productNos, wr.product_no);

            // Extra hour groups follow the operator count: a count of 2 shows hours_2 and hours_3
            // and hides hours_4 and hours_5.
            workRowListItemView.findViewById(R.id.hours_2_container).setVisibility(
                    workLog.additional_operator_count > 0 ? View.VISIBLE : View.GONE);
            workRowListItemView.findViewById(R.id.hours_3_container).setVisibility(
                    workLog.additional_operator_count > 1 ? View.VISIBLE : View.GONE);
            workRowListItemView.findViewById(R.id.hours_4_container).setVisibility(
                    workLog.additional_operator_count > 2 ? View.VISIBLE : View.GONE);
            workRowListItemView.findViewById(R.id.hours_5_container).setVisibility(
                    workLog.additional_operator_count > 3 ? View.VISIBLE : View.GONE);
            workRowListItemView.findViewById(R.id.waste_types_input_container).setVisibility(
                    workLog.waste_types.size() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup wasteTypesInputContainer =
                    workRowListItemView.findViewById(R.id.waste_types_input_container);
            // Amount columns use the same positional matching inside each row, keyed by the waste
            // type key. A newly inflated column drops its old binder so the fresh EditText gets
            // one. A row with no amount for a column shows an empty string.
            int existingWasteTypesIndex = 0;
            for (Map.Entry<String, WorkLog.WasteTypeDesc> wasteTypeCol : workLog.waste_types.entrySet()) {
                EditText wasteTypeAmount =
                        (EditText) wasteTypesInputContainer.getChildAt(existingWasteTypesIndex);

                String wasteTypeId = wasteTypeCol.getKey();
                if (wasteTypeAmount == null || !wasteTypeId.equals(wasteTypeAmount.getTag())) {
                    wasteTypeAmount = (EditText) getLayoutInflater()
                            .inflate(R.layout.work_row_waste_type_column, workRowsContainer, false);
                    wasteTypeAmount.setTag(wasteTypeId);
                    wasteTypesInputContainer.addView(wasteTypeAmount, existingWasteTypesIndex);
                    editTextBinders.remove("work_rows." + workRowUuid + ".waste_amounts." + wasteTypeId);
                }
                createOrUpdateNumericTextViewBinder(wasteTypeAmount,
                        "work_rows." + workRowUuid + ".waste_amounts." + wasteTypeId,
                        wr.waste_amounts.containsKey(wasteTypeId) ?
                            wr.waste_amounts.get(wasteTypeId) :
                            "");

                existingWasteTypesIndex++;
            }
            // Removes amount columns left past the log's current waste types, for example after
            // one was deleted.
            if (wasteTypesInputContainer.getChildCount() > existingWasteTypesIndex) {
                wasteTypesInputContainer.removeViews(existingWasteTypesIndex,
                        wasteTypesInputContainer.getChildCount() - existingWasteTypesIndex);
            }

            existingWorkRowContainerIndex++;
        }
        if (workRowsContainer.getChildCount() > existingWorkRowContainerIndex) {
            workRowsContainer.removeViews(existingWorkRowContainerIndex, workRowsContainer.getChildCount() - existingWorkRowContainerIndex);
        }
        lastSeenWorkRowRevision = workLog.workRowsRevision;
    }

    /**
     * The note is read from the current log at click time, so the dialog names the row as it is
     * then.
     */
    private void setupDeleteWorkRowHandler(String workRowUuid, View deleteButton) {
        RxView.clicks(deleteButton)
                .takeUntil(RxView.detaches(deleteButton))
                .subscribe(unit -> {
                    new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Slette raden?")
                            .setMessage("Vil du slette raden med notat " + workLog.work_rows.get(workRowUuid).note)
                            .setPositiveButton("Slett", (dialog, which) -> {
                                modelSyncManager.applyMutation(new DeleteWorkLogWorkRowMutation(workLogUuid, workRowUuid));
                                dialog.dismiss();
                            })
                            .setNegativeButton("Behold", (dialog, which) -> {
                                dialog.cancel();
                            }).show();
                });
    }

    /**
     * Unlike work rows, existing description views are found by tag wherever they sit, skipping
     * child 0. The map holds each tag's current index; an insert shifts later indices up by one,
     * and entries still left after the loop are stale. Example: X at 1 and Y at 2, model Z then X:
     * Z goes in at 1 (X becomes 2, Y 3), X is found at 2, and Y at 3 is removed.
     */
    private void updateWorkDescriptions() {
        Map<String, Integer> existingWorkDescriptionUuids = new LinkedHashMap<>();
        for (int i = 1; i < workDescriptionsContainer.getChildCount(); i++) {
            existingWorkDescriptionUuids.put((String) workDescriptionsContainer.getChildAt(i).getTag(), i);
        }

        int index = 1;
        for (Map.Entry<String, WorkLog.WorkDescription> workDesc : workLog.work_descriptions.entrySet()) {
            String uuid = workDesc.getKey();
            View workDescriptionView;
            WorkLog.WorkDescription wd = workDesc.getValue();
            if (!existingWorkDescriptionUuids.containsKey(uuid)) {
                workDescriptionView =
                        getLayoutInflater().inflate(R.layout.work_log_work_description,
                                workDescriptionsContainer, false);
                workDescriptionView.setTag(uuid);
                workDescriptionsContainer.addView(workDescriptionView, index);

                View deleteButton = workDescriptionView.findViewById(R.id.delete_row_button);
                setupDeleteWorkDescriptionHandler(uuid, deleteButton);
                for (Map.Entry<String, Integer> scannerIndex : existingWorkDescriptionUuids.entrySet()) {
                    // Increment all entries to acknowledge the fact that there's a new entry
                    if (scannerIndex.getValue() >= index) {
                        existingWorkDescriptionUuids.put(scannerIndex.getKey(), scannerIndex.getValue() + 1);
                    }
                }
            } else {
                // Jumps index to the found view's position, so the next new description is placed
                // right after it.
                index = existingWorkDescriptionUuids.remove(uuid);
                workDescriptionView = workDescriptionsContainer.getChildAt(index);
            }

            Spinner typeSpinner = workDescriptionView.findViewById(R.id.type_spinner);
            // Labels and stored values are paired by index; the "-" entry is stored as the string
            // "-", not as null.
            createOrUpdateSpinnerBinder(typeSpinner, "work_descriptions." + uuid + ".type",
                    new String[] {"-", "OV", "SP", "AF"},
                    new Object[] {"-", "OV", "SP", "AV"},
                    wd.type);

            Spinner materialSpinner = workDescriptionView.findViewById(R.id.material_spinner);
            // Uses allMaterials as it is now; later autocomplete updates reach this spinner
            // through its ".material" key suffix.
            createOrUpdateSpinnerBinder(materialSpinner, "work_descriptions." + uuid + ".material",
                    allMaterials, allMaterials, wd.material);

            EditText dimensionEditText = workDescriptionView.findViewById(R.id.dimension_edittext);
            createOrUpdateTextViewBinder(dimensionEditText, "work_descriptions." + uuid + ".dimension", wd.dimension);

            EditText lengthEditText = workDescriptionView.findViewById(R.id.length_edittext);
            createOrUpdateTextViewBinder(lengthEditText, "work_descriptions." + uuid + ".length", wd.length);

            EditText fromEditText = workDescriptionView.findViewById(R.id.from_edittext);
            createOrUpdateTextViewBinder(fromEditText, "work_descriptions." + uuid + ".from", wd.from);

            EditText toEditText = workDescriptionView.findViewById(R.id.to_edittext);
            createOrUpdateTextViewBinder(toEditText, "work_descriptions." + uuid + ".to", wd.to);

            CheckBox extraCheckbox = workDescriptionView.findViewById(R.id.extra_checkbox);
            createOrUpdateCheckBoxBinder(extraCheckbox, "work_descriptions." + uuid + ".extra", wd.extra);

            CheckBox deviationCheckbox = workDescriptionView.findViewById(R.id.deviation_checkbox);
            createOrUpdateCheckBoxBinder(deviationCheckbox, "work_descriptions." + uuid + ".deviation", wd.deviation);

            EditText workDescriptionNoteEditText = workDescriptionView.findViewById(R.id.note_edittext);
            createOrUpdateTextViewBinder(workDescriptionNoteEditText, "work_descriptions." + uuid + ".note", wd.note);

            index++;
        }
        // Remove stale views from the highest index down so earlier removals don't shift later ones
        List<Integer> staleIndices = new ArrayList<>(existingWorkDescriptionUuids.values());
        Collections.sort(staleIndices, Collections.reverseOrder());
        for (int staleIndex : staleIndices) {
            workDescriptionsContainer.removeViewAt(staleIndex);
        }
        lastSeenWorkDescriptionsRevision = workLog.workDescriptionsRevision;
    }

    /**
     * Same confirm-then-delete flow as for work rows, naming the description by its current note.
     */
    private void setupDeleteWorkDescriptionHandler(String workDescriptionUuid, View deleteButton) {
        RxView.clicks(deleteButton)
                .takeUntil(RxView.detaches(deleteButton))
                .subscribe(unit -> {
                    new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Slette raden?")
                            .setMessage("Vil du slette raden med notat " + workLog.work_descriptions.get(workDescriptionUuid).note)
                            .setPositiveButton("Slett", (dialog, which) -> {
                                modelSyncManager.applyMutation(new DeleteWorkLogWorkDescriptionMutation(workLogUuid, workDescriptionUuid));
                                dialog.dismiss();
                            })
                            .setNegativeButton("Behold", (dialog, which) -> {
                                dialog.cancel();
                            }).show();
                });
    }

    /**
     * Same index-tracking reconciliation as updateWorkDescriptions, keyed by order line uuid and
     * skipping child 0.
     */
    private void updateOrderLines() {
        Map<String, Integer> existingOrderLineUuids = new LinkedHashMap<>();
        for (int i = 1; i < orderLinesContainer.getChildCount(); i++) {
            existingOrderLineUuids.put((String) orderLinesContainer.getChildAt(i).getTag(), i);
        }

        int index = 1;
        for (Map.Entry<String, WorkLog.OrderLine> orderLine : workLog.order_lines.entrySet()) {
            String uuid = orderLine.getKey();
            View orderLineView;
            WorkLog.OrderLine ol = orderLine.getValue();
            if (!existingOrderLineUuids.containsKey(uuid)) {
                orderLineView = getLayoutInflater().inflate(R.layout.work_log_order_line,
                        orderLinesContainer, false);
                orderLineView.setTag(uuid);
                orderLinesContainer.addView(orderLineView, index);

                View deleteButton = orderLineView.findViewById(R.id.delete_row_button);
                setupDeleteOrderLineHandler(uuid, deleteButton);
                for (Map.Entry<String, Integer> scannerIndex : existingOrderLineUuids.entrySet()) {
                    // Increment all entries to acknowledge the fact that there's a new entry
                    if (scannerIndex.getValue() >= index) {
                        existingOrderLineUuids.put(scannerIndex.getKey(), scannerIndex.getValue() + 1);
                    }
                }
            } else {
                index = existingOrderLineUuids.remove(uuid);
                orderLineView = orderLinesContainer.getChildAt(index);
            }

            // Product number, tax rate (with a percent sign) and total are plain text set on every
            // pass. The total changes only through the mutation sent with a price or amount edit.
            TextView productNoTextView = orderLineView.findViewById(R.id.product_no_textview);
            productNoTextView.setText(ol.product.no);

            EditText nameEditText = orderLineView.findViewById(R.id.product_name_edittext);
            createOrUpdateTextViewBinder(nameEditText, "order_lines." + uuid + ".name", ol.name);

            Spinner unitSpinner = orderLineView.findViewById(R.id.unit_spinner);
            createOrUpdateSpinnerBinder(unitSpinner, "order_lines." + uuid + ".unit", units, units, ol.unit);

            EditText priceEditText = orderLineView.findViewById(R.id.price_edittext);
            createOrUpdateNumericTextViewBinder(priceEditText, "order_lines." + uuid + ".price", ol.price);

            EditText amountEditText = orderLineView.findViewById(R.id.amount_edittext);
            createOrUpdateNumericTextViewBinder(amountEditText, "order_lines." + uuid + ".amount", ol.amount);

            TextView taxRateTextView = orderLineView.findViewById(R.id.tax_rate_textview);
            taxRateTextView.setText(ol.product.tax_rate + "%");

            TextView totalTextView = orderLineView.findViewById(R.id.total_textview);
            totalTextView.setText(ol.total);

            index++;
        }
        // Remove stale views from the highest index down so earlier removals don't shift later ones
        List<Integer> staleIndices = new ArrayList<>(existingOrderLineUuids.values());
        Collections.sort(staleIndices, Collections.reverseOrder());
        for (int staleIndex : staleIndices) {
            orderLinesContainer.removeViewAt(staleIndex);
        }
        lastSeenOrderLinesRevision = workLog.orderLinesRevision;
    }

    /**
     * Same confirm-then-delete flow, naming the order line by its current name.
     */
    private void setupDeleteOrderLineHandler(String orderLineUuid, View deleteButton) {
        RxView.clicks(deleteButton)
                .takeUntil(RxView.detaches(deleteButton))
                .subscribe(unit -> {
                    new AlertDialog.Builder(WorkLogActivity.this)
                            .setTitle("Slette raden?")
                            .setMessage("Vil du slette ordrelinjen med produkt " + workLog.order_lines.get(orderLineUuid).name)
                            .setPositiveButton("Slett", (dialog, which) -> {
                                modelSyncManager.applyMutation(new DeleteWorkLogOrderLineMutation(workLogUuid, orderLineUuid));
                                dialog.dismiss();
                            })
                            .setNegativeButton("Behold", (dialog, which) -> {
                                dialog.cancel();
                            }).show();
                });
    }


    /**
     * Last values written to the matching views. They start empty so the first log fills the
     * fields, and updateView compares against them to skip needless setText calls.
     */
    private String dateCurrentStringValue = "";
    private String locationCurrentValue = "";
    private String customerCurrentValue = "";
    private String poNumberCurrentValue = "";

    /**
     * Camera output file for the pending capture: set in runImageCapture, saved and restored
     * across recreation, and renamed into the log's image folder when the camera result arrives.
     */
    private File currentTemporaryPhotoFile;

    private List<LightweightWorkLog> workLogs = null;
    private WorkLog workLog = null;

    /**
     * Catalogue defaults: lists start empty and the spinner arrays hold only their index-0 entry,
     * so spinners built before the streams emit still have a valid first choice. Units start with
     * no entries at all.
     */
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private String[] allMaterials = new String[] {"-"};
    private List<Department> departments = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private String[] productNos = new String[] {null};
    private String[] productNames = new String[] {"-"};
    private String[] units = new String[] {};

    /**
     * Revision counters of the log as last rebuilt, compared with the log's own counters in
     * updateView.
     */
    private int lastSeenWorkRowRevision = 0;
    private int lastSeenWorkDescriptionsRevision = 0;
    private int lastSeenOrderLinesRevision = 0;
    private int lastSeenImagesRevision = 0;

    /**
     * Spinner adapter that mixes a placeholder string with Department objects, showing departments
     * as "code - name" and strings as they are. Each position reports its own view type, so a
     * recycled view is handed back only for the same position. The type count grows with the item
     * count, with a floor of one for an empty list.
     */
    private static final class DepartmentArrayAdapter extends ArrayAdapter<Object> {
        DepartmentArrayAdapter(Context context, List<Object> list) {
            super(context, R.layout.spinneritem_simple, list);
        }

        @Override
        public int getViewTypeCount() {
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object model = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.spinneritem_simple, parent, false);
            }
            TextView textView = (TextView) convertView;
            if (model instanceof Department) {
                Department department = (Department) model;
                textView.setText(department.code + " - " + department.name);
            } else {
                // Non-department items are the placeholder strings added by
                // updateDepartmentSpinner.
                textView.setText((String) model);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown rows use the same text as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

    /**
     * View references filled in initializeActivity, or in onCreate for the spinners and add
     * buttons. They are null until the first work log arrives, which is why updateView runs only
     * after initialization.
     */
    private EditText dateEditText;
    private AutoCompleteTextView locationEditText;
    private View navigationButton;
    private AutoCompleteTextView customerEditText;
    private View refuseWorkLogButton;
    private View startWorkLogButton;
    private View completeWorkLogButton;
    private EditText operatorEditText;
    private View addWorkRowButton;
    private View addWorkDescriptionButton;
    private View addOrderLineButton;
    private View addImageButton;
    private ViewGroup imagesContainer;
    private Spinner addWasteTypeSpinner;
    private ArrayAdapter<String> wasteTypesAdapter;
    /**
     * Created in initializeActivity with the log's count at that time, then updated from
     * updateView.
     */
    private SpinnerBinder additionalOperatorCountSpinnerBinder;
    private View actionBar;
    private Spinner selectDepartmentSpinner;
    private DepartmentArrayAdapter departmentsAdapter;

    /**
     * Product picked in the add-order-line dialog; shared between its radio listener and its Save
     * button.
     */
    private Product selectedProduct = null;

    /**
     * Keyed by model path, such as "work_rows.<uuid>.note". Entries are replaced only when a work
     * row or waste column view is inflated again, so binders of deleted rows remain and still
     * receive setEnabled.
     */
    private Map<String, DateSelectorBinder> dateSelectorBinders = new HashMap<>();
    private Map<String, EditTextBinder> editTextBinders = new HashMap<>();
    private Map<String, CheckBoxBinder> checkBoxBinders = new HashMap<>();
    /**
     * spinnerBinders is also scanned by key pattern or suffix when the product, unit or material
     * lists change.
     */
    private Map<String, SpinnerBinder> spinnerBinders = new HashMap<>();

    /**
     * One entry per video row, in container order; updateVideoList removes an entry together with
     * its view.
     */
    private List<AssignmentPartPagerAdapter.VideoViewInfo> videoViewInfos = new ArrayList<>();

    /**
     * Whole-key patterns: product spinners live under work_rows.<uuid>.product_no and unit
     * spinners under order_lines.<uuid>.unit.
     */
    private static final Pattern PRODUCT_SPINNER_KEY_PATTERN = Pattern.compile(
            "^work_rows\\..*\\.product_no$");
    private static final Pattern UNIT_SPINNER_KEY_PATTERN = Pattern.compile(
            "^order_lines\\..*\\.unit$");
}
