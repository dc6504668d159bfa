/*
 * Main screen of the app. It lists assignments in a started tab and a finished tab, and adds a
 * work log tab when the work_logs module is present; it also offers new assignments, tank reports
 * found by QR code, search, an owner filter and a user menu for status, tenant switching and
 * logout. onCreate connects the views to observables from the application object and
 * ModelSyncManager, and caches their latest values in fields that click handlers and dialogs read
 * later. Assignment lists pass through two BehaviorSubjects, so a search or filter change can
 * re-emit the cached list and run the filter again. User actions become mutations passed to
 * ModelSyncManager.applyMutation, or intents that open other activities with a uuid and a type
 * ordinal. Tank report state (dialog, view, selected tank) lives in fields that
 * showTankReportDialog sets, lookups and scan results in onActivityResult update, and the dialog's
 * dismiss listener clears.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxSearchView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.messaging.MyFirebaseMessagingService;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import no.melmeren.apps.jtr.oppdrag.sync.ChangeTankCodeMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ChangeUserStatusMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.RefuseWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.sync.StartWorkLogMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateWorkLogValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.AndroidEnvironmentUtil;
import no.melmeren.apps.jtr.oppdrag.util.AssignmentsAdapter;
import no.melmeren.apps.jtr.oppdrag.util.LayoutListPagerAdapter;
import no.melmeren.apps.jtr.oppdrag.util.ViewUtil;
import no.melmeren.apps.jtr.oppdrag.util.WorkLogUtil;
import no.melmeren.apps.jtr.oppdrag.util.WorkLogsAdapter;

/**
 * Holds cached stream values (modules, tenants, pending counts, online state) in fields, so popups
 * and dialogs built later can read the current state without subscribing again.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code for the Play services error dialog. startRegistrationService also passes it
     * straight to onActivityResult when services are available. The three request codes must stay
     * distinct because onActivityResult branches on them.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 42;
    /**
     * A scan under this code fills the main tank code field and triggers a lookup of that code.
     */
    private static final int REQUEST_QR_CODE = 33;
    /**
     * A scan under this code fills only the replacement code field, with no lookup; the change is
     * applied later by the set button.
     */
    private static final int REQUEST_QR_CODE_REPLACEMENT = 37;

    private JtrApplication application;
    /**
     * Assignment, work log and tank agreement lists come from this manager, and user actions are
     * handed to it as mutations through applyMutation.
     */
    private ModelSyncManager modelSyncManager;
    private TabLayout tabBarView;
    private View actionBarView;
    private TextView chatMessagesBadge;
    private View chatMessagesButton;
    /**
     * The adapters are created in onCreate, and onResume subscribes to their click observables, so
     * onResume relies on onCreate having run. workLogListAdapter stays null when the work log page
     * was not built.
     */
    private AssignmentsAdapter plannedAssignmentListAdapter;
    private AssignmentsAdapter completedAssignmentListAdapter;
    private WorkLogsAdapter workLogListAdapter;
    /**
     * Hold the latest split lists. A filter change re-emits them through getValue, so the adapters
     * update without waiting for a new sync emission.
     */
    private BehaviorSubject<List<LightweightAssignment>> plannedAssignmentsSubject;
    private BehaviorSubject<List<LightweightAssignment>> completedAssignmentsSubject;
    /**
     * Lowercased search text. It is null until the first search event, and a null or empty value
     * means no text filter.
     */
    private String currentFilterString;
    /**
     * When true, only assignments matching the current user id from getJtrUserId pass the filter.
     * It starts true for non-admin users.
     */
    private boolean currentFilterOwner;

    /**
     * Cached from the module and online observables, and read by updateUserStatus,
     * setUnknownUserStatus and the user popup.
     */
    private boolean hasUserStatusModule;
    private boolean userIsOnline;
    private boolean hasChatModule;
    /**
     * Cached tenant list. The user menu offers tenant switching only when it holds more than one
     * entry.
     */
    private List<Tenant> tenants;

    /**
     * Non-null only while a tank report dialog exists. showTankReportDialog sets both fields and
     * the dismiss listener nulls them; the scan helpers check the view before writing to it.
     */
    private View tankReportDialogView = null;
    private Dialog tankReportDialog = null;
    /**
     * Starts as an empty list, so a lookup before the first emission finds nothing and clears the
     * fields instead of failing.
     */
    private List<TankAgreement> tankAgreements = new ArrayList<>();
    /**
     * A successful lookup sets these and a failed lookup or a dismissal clears them; the create
     * button passes them to createAndOpenTankReportAssignment.
     */
    private TankAgreement currentSelectedTankAgreement = null;
    private TankAgreement.Tank currentSelectedTank = null;

    /**
     * Data URI of the launching intent. onResume handles it once and then sets it back to null.
     */
    private Uri qrCodeUri = null;
    private boolean isScanningQRCode = false;

    /**
     * Latest unread chat count; updateMessagesBadge caps its display at "9+".
     */
    private int chatMessagesCount = 0;
    /**
     * Latest pending counts. Their sum decides which warning text the logout and tenant switch
     * dialogs show.
     */
    private int pendingMutationCount = 0;
    private int pendingImageUploadCount = 0;
    private int pendingSignatureUploadCount = 0;
    private int pendingAttachmentUploadCount = 0;
    private int pendingVideoUploadCount = 0;

    private boolean hasWorkLogs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the views are set up so that onResume can open a tank report dialog for a
        // launching link.
        qrCodeUri = getIntent().getData();
        setContentView(R.layout.activity_main);
        application = (JtrApplication) getApplication();
        modelSyncManager = application.getModelSyncManager();

        // The bundle is null only on first creation and not when the activity is recreated with
        // saved state, so registration runs once per fresh start.
        if (savedInstanceState == null) {
            startRegistrationService();
        }
        // The pager pages and the work log list are built from this value during onCreate. The
        // module subscription below only rewrites the field afterwards, so onResume goes by the
        // work log list built here.
        hasWorkLogs = application.hasModule("work_logs");

        // Set up action bar
        actionBarView = findViewById(R.id.custom_action_bar);
        View appUpdateButton = actionBarView.findViewById(R.id.app_update_button);
        // A click always offers the new version dialog; the button's visibility is set by the
        // upgrade observable further down.
        RxView.clicks(appUpdateButton).compose(bindToLifecycle())
                .subscribe(n -> application.displayNewAppVersionDialog(this));
        // Only the latest list is kept; the popup reads it when it opens, so a change arriving
        // later shows the next time the menu opens.
        application.getTenantsObservable().compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> this.tenants = t);
        // Logged in without a tenant (several to choose from, or after "Bytt kunde"): the user
        // picks one, and setTenantId starts the sync.
        Observable.combineLatest(application.getLoginStateObservable(), application.getTenantsObservable(),
                        (state, t) -> state.loggedIn && state.tenantId == 0 ? t : Collections.<Tenant>emptyList())
                .compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .filter(t -> !t.isEmpty())
                .subscribe(this::showTenantPicker);
        application
                .getUpgradeRequiredObservable().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(upgradeRequired -> {
                    // The update button is visible only while an upgrade is required.
                    appUpdateButton.setVisibility(upgradeRequired ? View.VISIBLE : View.GONE);
                    // The dialog opens by itself only while hasDisplayedNewAppVersionDialog
                    // returns false, so later emissions leave it to the button.
                    if (upgradeRequired && !application.hasDisplayedNewAppVersionDialog()) {
                        application.displayNewAppVersionDialog(this);
                    }
                });
        application
                .getUserIsOnlineObservable().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isOnline -> {
                    // Both this flag and the module flag feed updateUserStatus, so an emission
                    // from either stream redraws the status icon.
                    userIsOnline = isOnline;
                    updateUserStatus();
                });
        application
                .getTenantModulesObservable().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(modules -> {
                    // All three module flags are refreshed from the same emission and the
                    // dependent views redrawn at once; hasWorkLogs no longer affects the pager at
                    // this point.
                    hasUserStatusModule = modules.contains("user_status");
                    updateUserStatus();
                    hasChatModule = modules.contains("chat");
                    updateMessagesBadge();
                    hasWorkLogs = modules.contains("work_logs");
                });
        chatMessagesButton = actionBarView.findViewById(R.id.chat_messages_button);
        chatMessagesBadge = actionBarView.findViewById(R.id.chat_messages_button_badge);
        modelSyncManager
                .getUnreadChatMessageCountSubject().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    // Both the count and the chat module flag feed the badge, so either emission
                    // redraws it.
                    this.chatMessagesCount = count;
                    updateMessagesBadge();
                });
        RxView.clicks(chatMessagesButton).compose(bindToLifecycle())
                .subscribe(n -> startActivity(new Intent(this, ChatMessagesActivity.class)));
        TextView usernameTextView = actionBarView.findViewById(R.id.username_textview);
        // The initials label also works as the button that opens the user menu.
        usernameTextView.setText(application.getUserInitials());
        RxView.clicks(usernameTextView).compose(bindToLifecycle())
                .subscribe(n -> {
                    // The popup is inflated anew on each click, so its buttons and click
                    // subscriptions start clean every time it opens.
                    View view = getLayoutInflater().inflate(R.layout.popup_user_menu, null);
                    // The final true makes the popup focusable, so a tap outside it or the back
                    // key closes it.
                    PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.showAsDropDown(usernameTextView);

                    // Only the button for the opposite of the cached state is shown: offline while
                    // online, online while offline.
                    if (hasUserStatusModule) {
                        view.findViewById(R.id.user_status_actions).setVisibility(View.VISIBLE);
                        if (userIsOnline) {
                            View offlineButton = view.findViewById(R.id.btn_user_status_offline);
                            offlineButton.setVisibility(View.VISIBLE);
                            // takeUntil on the view's detach event ends the subscription when the
                            // popup closes, so clicks from earlier popups do not pile up.
                            RxView.clicks(offlineButton).takeUntil(RxView.detaches(view))
                                    .subscribe(v -> {
                                        // Shows the unknown icon at once; the real icon returns
                                        // when the online observable emits and updateUserStatus
                                        // runs.
                                        setUnknownUserStatus();
                                        // The mutation carries the desired state and the request
                                        // time in milliseconds from System.currentTimeMillis.
                                        modelSyncManager.applyMutation(new ChangeUserStatusMutation(false, System.currentTimeMillis()));
                                        popupWindow.dismiss();
                                    });
                        } else {
                            View onlineButton = view.findViewById(R.id.btn_user_status_online);
                            onlineButton.setVisibility(View.VISIBLE);
                            RxView.clicks(onlineButton).takeUntil(RxView.detaches(view))
                                    .subscribe(v -> {
                                        setUnknownUserStatus();
                                        modelSyncManager.applyMutation(new ChangeUserStatusMutation(true, System.currentTimeMillis()));
                                        popupWindow.dismiss();
                                    });
                        }
                    }

                    View switchTenantButton = view.findViewById(R.id.btn_switch_tenant);
                    // Hidden when the tenant list has not arrived yet (null) or holds one tenant.
                    switchTenantButton.setVisibility(tenants != null && tenants.size() > 1 ? View.VISIBLE : View.GONE);

                    View logoutButton = view.findViewById(R.id.btn_user_logout);
                    RxView.clicks(logoutButton).takeUntil(RxView.detaches(view)).subscribe(v -> {
                        popupWindow.dismiss();
                        String bodyText = "Lokalt lagrede data knyttet til denne brukeren vil bli slettet når du logger ut";
                        // Any pending mutation or upload of the five kinds switches to the data
                        // loss warning; for example 0 mutations and 2 image uploads sum to 2,
                        // which is greater than 0.
                        if (pendingMutationCount + pendingImageUploadCount + pendingSignatureUploadCount + pendingAttachmentUploadCount + pendingVideoUploadCount > 0) {
                            bodyText = "Du har lokale endringer som ikke er lagret sentralt ennå. Disse dataene vil gå tapt dersom du logger ut nå.";
                        }
                        new AlertDialog.Builder(this)
                                .setTitle("Er du sikker på at du vil logge ut?")
                                .setMessage(bodyText)
                                .setPositiveButton("Logg ut", (dialog, which) -> {
                                    dialog.dismiss();
                                    // Logout happens only after the confirmation; the negative
                                    // button just closes the dialog.
                                    application.logout();
                                })
                                .setNegativeButton("Avbryt", (dialog, i) -> dialog.dismiss())
                                .show();
                    });

                    View switchTenantBtn = view.findViewById(R.id.btn_switch_tenant);
                    RxView.clicks(switchTenantBtn).takeUntil(RxView.detaches(view)).subscribe(v -> {
                        popupWindow.dismiss();
                        String bodyText = "Lokalt lagrede data knyttet til denne kunden vil bli slettet når du bytter kunde";
                        // Same sum as for logout, with text about switching tenant instead.
                        if (pendingMutationCount + pendingImageUploadCount + pendingSignatureUploadCount + pendingAttachmentUploadCount + pendingVideoUploadCount > 0) {
                            bodyText = "Du har lokale endringer som ikke er lagret sentralt ennå. Disse dataene vil gå tapt dersom du bytter kunde nå.";
                        }
                        new AlertDialog.Builder(this)
                                .setTitle("Er du sikker på at du vil bytte kunde?")
                                .setMessage(bodyText)
                                .setPositiveButton("Bytt kunde", (dialog, which) -> {
                                    dialog.dismiss();
                                    // Clears the tenant on the application object after
                                    // confirmation; the tenant picker subscription above reacts to
                                    // login state changes.
                                    application.unsetTenantId();
                                })
                                .setNegativeButton("Avbryt", (dialog, i) -> dialog.dismiss())
                                .show();
                    });
                });

        // Set up tab layout
        tabBarView = findViewById(R.id.tab_bar_view);
        ViewPager viewPager = findViewById(R.id.pager);
        // Layouts and tab titles are paired by index. The work log page exists only when
        // hasWorkLogs was true at this point in onCreate.
        LayoutListPagerAdapter pagerAdapter = hasWorkLogs ?
                new LayoutListPagerAdapter(viewPager, new int[]{
                        R.layout.page_assignments_planned,
                        R.layout.page_assignments_completed,
                        R.layout.page_work_logs
                }, new String[]{
                        "PÅBEGYNT", "FULLFØRT", "KJØRELISTER"
                }) :
                new LayoutListPagerAdapter(viewPager, new int[]{
                        R.layout.page_assignments_planned,
                        R.layout.page_assignments_completed
                }, new String[]{
                        "PÅBEGYNT", "FULLFØRT"
                });
        viewPager.setAdapter(pagerAdapter);
        // Tab labels come from the titles given to the pager adapter.
        tabBarView.setupWithViewPager(viewPager);

        // Set up action bar sync indicators
        View lastSyncErrorIcon = actionBarView.findViewById(R.id.last_sync_error_icon);
        View lastSyncErrorBackendIcon = actionBarView.findViewById(R.id.last_sync_error_backend_icon);
        View synchronizingIndicator = actionBarView.findViewById(R.id.synchronizing_indicator);
        // The two error icons and the progress indicator are passed on for the shared sync status
        // display.
        setupModelSyncIndicators(lastSyncErrorIcon, lastSyncErrorBackendIcon, synchronizingIndicator);
        TextView pendingMutationTextView = actionBarView.findViewById(R.id.pending_mutations_textview);
        TextView pendingImageUploadTextView = actionBarView.findViewById(R.id.pending_imageuploads_textview);
        TextView pendingSignatureUploadTextView = actionBarView.findViewById(R.id.pending_signatureuploads_textview);
        TextView pendingAttachmentUploadTextView = actionBarView.findViewById(R.id.pending_attachmentuploads_textview);
        TextView pendingVideoUploadTextView = actionBarView.findViewById(R.id.pending_videouploads_textview);
        modelSyncManager.getPendingMutationCountSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(count -> {
                    // Each count updates the cached field that the logout warning uses and a label
                    // that is hidden at zero.
                    pendingMutationCount = count;
                    pendingMutationTextView.setText(String.valueOf(count));
                    pendingMutationTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });
        modelSyncManager.getPendingImageUploadCountSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(count -> {
                    pendingImageUploadCount = count;
                    pendingImageUploadTextView.setText(String.valueOf(count));
                    pendingImageUploadTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });
        modelSyncManager.getPendingSignatureUploadCountSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(count -> {
                    pendingSignatureUploadCount = count;
                    pendingSignatureUploadTextView.setText(String.valueOf(count));
                    pendingSignatureUploadTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });
        modelSyncManager.getPendingAttachmentUploadCountSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(count -> {
                    pendingAttachmentUploadCount = count;
                    pendingAttachmentUploadTextView.setText(String.valueOf(count));
                    pendingAttachmentUploadTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });
        modelSyncManager.getPendingVideoUploadCountSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(count -> {
                    pendingVideoUploadCount = count;
                    pendingVideoUploadTextView.setText(String.valueOf(count));
                    pendingVideoUploadTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });

        // Set up refresh button
        View refreshButton = actionBarView.findViewById(R.id.refresh_button);
        // Asks the sync manager for a sync right away.
        RxView.clicks(refreshButton).compose(bindToLifecycle()).subscribe(v -> modelSyncManager.triggerModelSync());

        // Set up info button
        View infoButton = actionBarView.findViewById(R.id.info_button);
        RxView.clicks(infoButton).compose(bindToLifecycle())
                .subscribe(n -> {
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_about, null);
                    TextView versionTextView = dialogView.findViewById(R.id.about_version);
                    // Shows the version name followed by the version code in parentheses, for
                    // example "1.2 (34)".
                    versionTextView.setText(AndroidEnvironmentUtil.getAppVersion(this) + " (" + AndroidEnvironmentUtil.getAppVersionCode(this) + ")");
                    // Weekday, day, month and time, formatted in the application's locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd. MMM HH:mm", application.getLocale());
                    // The build time resource must hold epoch milliseconds as plain digits;
                    // otherwise Long.parseLong throws NumberFormatException and the click handler
                    // fails.
                    Date buildTime = new Date(Long.parseLong(getResources().getString(R.string.app_build_time)));
                    TextView buildTimeTextView = dialogView.findViewById(R.id.about_date);
                    buildTimeTextView.setText(sdf.format(buildTime));
                    new AlertDialog.Builder(this)
                            .setTitle("Om " + getResources().getString(R.string.app_name))
                            .setView(dialogView)
                            .setPositiveButton("Lukk", (dialog, which) -> dialog.dismiss())
                            .show();
                });

        // Set up assignment lists
        RecyclerView plannedAssignmentListView = (RecyclerView) pagerAdapter.findViewInPageById(R.layout.page_assignments_planned, R.id.assignment_list_planned);
        // The page views already exist here because findViewInPageById looks them up by layout id
        // in the pager adapter.
        plannedAssignmentListView.setAdapter(plannedAssignmentListAdapter = new AssignmentsAdapter(application, false, application.getUserAdmin()));
        plannedAssignmentListView.setHasFixedSize(true);
        plannedAssignmentListView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView completedAssignmentListView = (RecyclerView) pagerAdapter.findViewInPageById(R.layout.page_assignments_completed, R.id.assignment_list_completed);
        completedAssignmentListView.setAdapter(completedAssignmentListAdapter = new AssignmentsAdapter(application, application.getUserAdmin(), application.getUserAdmin()));
        completedAssignmentListView.setHasFixedSize(true);
        completedAssignmentListView.setLayoutManager(new LinearLayoutManager(this));
        if (hasWorkLogs) {
            // Only runs when the work log page was added to the pager, so the lookup finds the
            // list.
            RecyclerView workLogsListView = (RecyclerView) pagerAdapter.findViewInPageById(R.layout.page_work_logs, R.id.work_logs);
            workLogsListView.setAdapter(workLogListAdapter = new WorkLogsAdapter(this, application.getLocale()));
            workLogsListView.setHasFixedSize(true);
            workLogsListView.setLayoutManager(new LinearLayoutManager(this));
        }
        plannedAssignmentsSubject = BehaviorSubject.create();
        completedAssignmentsSubject = BehaviorSubject.create();
        currentFilterString = null;
        // Non-admin users start with the own-assignments filter on; admins start with it off.
        currentFilterOwner = !application.getUserAdmin();
        modelSyncManager.getAssignmentListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(assignments -> {
                    List<LightweightAssignment> plannedAssignments = new ArrayList<>();
                    List<LightweightAssignment> completedAssignments = new ArrayList<>();
                    for (LightweightAssignment assignment : assignments) {
                        // Draft and in-progress assignments go to the started tab; any other
                        // status goes to the finished tab.
                        if (assignment.status == LightweightAssignment.Status.draft || assignment.status == LightweightAssignment.Status.in_progress) {
                            plannedAssignments.add(assignment);
                        } else {
                            completedAssignments.add(assignment);
                        }
                    }
                    // Sorted by date descending: dates 5 and 9 come out as 9, 5, so the newest is
                    // first.
                    Collections.sort(plannedAssignments, (a1, a2) -> Long.compare(a2.date, a1.date));
                    Collections.sort(completedAssignments, (a1, a2) -> Long.compare(a2.date, a1.date));
                    // Emitting to the subjects rather than to the adapters lets the subscribers
                    // below apply the current search and owner filter.
                    plannedAssignmentsSubject.onNext(plannedAssignments);
                    completedAssignmentsSubject.onNext(completedAssignments);
                });
        plannedAssignmentsSubject
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(allPlannedAssignments -> {
                    // With no text and the owner filter off the whole list is shown; an empty
                    // query counts as no text.
                    if ((currentFilterString == null || currentFilterString.length() <= 0) && !currentFilterOwner) {
                        plannedAssignmentListAdapter.updateAssignments(allPlannedAssignments);
                    } else {
                        // The user id is passed only when the owner filter is on, and null
                        // otherwise, so filter receives only the criteria that are active.
                        plannedAssignmentListAdapter.updateAssignments(
                                LightweightAssignment.filter(allPlannedAssignments,
                                        currentFilterString,
                                        currentFilterOwner ? application.getJtrUserId() : null));
                    }
                });
        completedAssignmentsSubject
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(allCompletedAssignments -> {
                    if ((currentFilterString == null || currentFilterString.length() <= 0) && !currentFilterOwner) {
                        completedAssignmentListAdapter.updateAssignments(allCompletedAssignments);
                    } else {
                        completedAssignmentListAdapter.updateAssignments(
                                LightweightAssignment.filter(allCompletedAssignments,
                                        currentFilterString,
                                        currentFilterOwner ? application.getJtrUserId() : null));
                    }
                });
        if (hasWorkLogs) {
            modelSyncManager.getWorkLogListObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(workLogs -> {
                        // Copied before sorting, so the list emitted by the sync manager is left
                        // unchanged.
                        List<LightweightWorkLog> sorted = new ArrayList<>(workLogs);
                        // Active logs (available or in progress) sort by execution_order, with a
                        // missing order counted as 10000. Other logs use 10000000000 minus
                        // created_at, so a later created_at sorts earlier; created_at 1000 and
                        // 2000 give 9999999000 and 9999998000. Both land after active logs with
                        // orders 2 or 10000.
                        Collections.sort(sorted, (wl1, wl2) -> {
                            long order1 = wl1.status == LightweightWorkLog.Status.available || wl1.status == LightweightWorkLog.Status.in_progress ?
                                    (wl1.execution_order != null ? wl1.execution_order : 10000) :
                                    10000000000L - wl1.created_at;
                            long order2 = wl2.status == LightweightWorkLog.Status.available || wl2.status == LightweightWorkLog.Status.in_progress ?
                                    (wl2.execution_order != null ? wl2.execution_order : 10000) :
                                    10000000000L - wl2.created_at;
                            return Long.compare(order1, order2);
                        });
                        workLogListAdapter.updateWorkLogs(sorted);
                    });
        }
        // Taken at once, not posted, so that a tank link handled in onResume finds the tanks.
        modelSyncManager.getTankAgreementListObservable()
                .compose(bindToLifecycle())
                .subscribe(tankAgreements -> this.tankAgreements = tankAgreements);

        // Set up "New assignment" button
        RxView.clicks(findViewById(R.id.add_assignment_button)).compose(bindToLifecycle())
                .subscribe(n -> {
                    // With at most one allowed type there is no chooser: the first permitted type
                    // in the order inspection, post renewal, flushing, pumping, tank report is
                    // created directly.
                    if (application.getAllowedAssignmentTypeCount() <= 1) {
                        LightweightAssignment.Type type = null;
                        if (application.getUserCanInspection()) {
                            type = LightweightAssignment.Type.inspection;
                        } else if (application.getUserCanPostRenewal()) {
                            type = LightweightAssignment.Type.post_renewal;
                        } else if (application.getUserCanFlushing()) {
                            type = LightweightAssignment.Type.flushing;
                        } else if (application.getUserCanPumping()) {
                            type = LightweightAssignment.Type.pumping;
                        } else if (application.getUserCanTankReport()) {
                            // Tank report permission on this path creates a waste_disposal draft
                            // directly, while the chooser below opens the tank report dialog for
                            // the same permission.
                            type = LightweightAssignment.Type.waste_disposal;
                        }
                        if (type != null) {
                            this.createAndOpenAssignment(type);
                        } else {
                            // The user has none of the checked permissions, so only a notice is
                            // shown.
                            new AlertDialog.Builder(this)
                                    .setTitle("Brukeren din mangler rettigheter")
                                    .setMessage("Brukeren din har ikke rettigheter til å opprette noen oppdragstyper.")
                                    .setPositiveButton("Lukk", (dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    } else {
                        // Chooser dialog: each permitted type gets a click subscription and each
                        // button for a type without permission is hidden.
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_assignment, null);
                        Dialog dialog = new AlertDialog.Builder(this)
                                .setTitle("Velg type oppdrag")
                                .setView(dialogView)
                                .create();
                        if (application.getUserCanInspection()) {
                            // These subscriptions use bindToLifecycle rather than the view's
                            // detach event that the popup and tank dialog buttons use.
                            RxView.clicks(dialogView.findViewById(R.id.button_new_inspection)).compose(this.bindToLifecycle())
                                    .subscribe(v -> {
                                        dialog.dismiss();
                                        this.createAndOpenAssignment(LightweightAssignment.Type.inspection);
                                    });
                        } else {
                            dialogView.findViewById(R.id.button_new_inspection).setVisibility(View.GONE);
                        }
                        if (application.getUserCanPostRenewal()) {
                            RxView.clicks(dialogView.findViewById(R.id.button_new_post_renewal)).compose(this.bindToLifecycle())
                                    .subscribe(v -> {
                                        dialog.dismiss();
                                        this.createAndOpenAssignment(LightweightAssignment.Type.post_renewal);
                                    });
                        } else {
                            dialogView.findViewById(R.id.button_new_post_renewal).setVisibility(View.GONE);
                        }
                        if (application.getUserCanFlushing()) {
                                    RxView.clicks(dialogView.findViewById(R.id.button_new_flushing)).compose(this.bindToLifecycle())
                                            .subscribe(v -> {
                                                dialog.dismiss();
                                                this.createAndOpenAssignment(LightweightAssignment.Type.flushing);
                                            });
                        } else {
                            dialogView.findViewById(R.id.button_new_flushing).setVisibility(View.GONE);
                        }
                        if (application.getUserCanPumping()) {
                            RxView.clicks(dialogView.findViewById(R.id.button_new_pumping)).compose(this.bindToLifecycle())
                                    .subscribe(v -> {
                                        dialog.dismiss();
                                        this.createAndOpenAssignment(LightweightAssignment.Type.pumping);
                                    });
                        } else {
                            dialogView.findViewById(R.id.button_new_pumping).setVisibility(View.GONE);
                        }
                        if (application.getUserCanTankReport()) {
                            RxView.clicks(dialogView.findViewById(R.id.button_new_tank_report)).compose(this.bindToLifecycle())
                                    .subscribe(v -> {
                                        dialog.dismiss();
                                        // Opens the tank lookup dialog instead of creating a draft
                                        // at once; the draft is created after a tank is found.
                                        this.showTankReportDialog();
                                    });
                        } else {
                            dialogView.findViewById(R.id.button_new_tank_report).setVisibility(View.GONE);
                        }
                        dialog.show();
                    }
                });

        // Set up "Toggle user filter" button
        AppCompatCheckBox toggleFilterOwnerButton = findViewById(R.id.toggle_user_filter_button);
        // The checkbox mirrors the field. The click handler flips the field and then sets the box
        // from it, so the two stay in step.
        toggleFilterOwnerButton.setChecked(currentFilterOwner);
        RxView.clicks(toggleFilterOwnerButton).compose(bindToLifecycle())
                .subscribe(n -> {
                    currentFilterOwner = !currentFilterOwner;
                    toggleFilterOwnerButton.setChecked(currentFilterOwner);
                    // getValue is null before the first assignment emission. Re-emitting the
                    // cached lists runs the filter subscribers above with the new owner setting.
                    if (plannedAssignmentsSubject.getValue() != null) {
                        plannedAssignmentsSubject.onNext(plannedAssignmentsSubject.getValue());
                    }
                    if (completedAssignmentsSubject.getValue() != null) {
                        completedAssignmentsSubject.onNext(completedAssignmentsSubject.getValue());
                    }
                });

        // Set up assignment search
        SearchView searchView = findViewById(R.id.searchview);
        // Waits until typing has paused for 200 ms. debounce emits on RxJava's computation
        // scheduler, so the result is moved back to the main thread before the adapters are
        // touched.
        RxSearchView.queryTextChangeEvents(searchView).compose(bindToLifecycle())
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.d("JtrApplication", "searchView is now [" + event.getQueryText() + "]");
                    // Lowercased once here, before the filter is applied to both lists.
                    currentFilterString = event.getQueryText().toString().toLowerCase();
                    if (plannedAssignmentsSubject.getValue() != null) {
                        plannedAssignmentsSubject.onNext(plannedAssignmentsSubject.getValue());
                    }
                    if (completedAssignmentsSubject.getValue() != null) {
                        completedAssignmentsSubject.onNext(completedAssignmentsSubject.getValue());
                    }
                });
    }

    /**
     * Names and tenants are paired by index, so the tapped row picks tenantList.get(which). The
     * dialog cannot be cancelled; it closes only when a tenant is picked.
     */
    private void showTenantPicker(List<Tenant> tenantList) {
        String[] names = new String[tenantList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tenantList.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("Velg kunde")
                .setCancelable(false)
                .setItems(names, (dialog, which) -> application.setTenantId(tenantList.get(which).id))
                .show();
    }

    /**
     * Three icon states: online, offline, or no icon when the user_status module is absent.
     */
    private void updateUserStatus() {
        TextView usernameTextView = actionBarView.findViewById(R.id.username_textview);
        if (hasUserStatusModule) {
            if (userIsOnline) {
                ViewUtil.setDrawableLeft(usernameTextView, getResources().getDrawable(R.drawable.icon_user_status_online));
            } else {
                ViewUtil.setDrawableLeft(usernameTextView, getResources().getDrawable(R.drawable.icon_user_status_offline));
            }
        } else {
            ViewUtil.setDrawableLeft(usernameTextView, null);
        }
    }

    /**
     * Counts up to 9 show as the number and anything higher as "9+", so 12 shows "9+". At zero the
     * badge is INVISIBLE and keeps its layout space; without the chat module the whole button is
     * GONE.
     */
    private void updateMessagesBadge() {
        if (hasChatModule) {
            chatMessagesButton.setVisibility(View.VISIBLE);
            chatMessagesBadge.setText(chatMessagesCount > 9 ? "9+" : String.valueOf(chatMessagesCount));
            chatMessagesBadge.setVisibility(chatMessagesCount > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            chatMessagesButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only drawn with the status module; without it the label keeps no icon.
     */
    private void setUnknownUserStatus() {
        if (hasUserStatusModule) {
            TextView usernameTextView = actionBarView.findViewById(R.id.username_textview);
            ViewUtil.setDrawableLeft(usernameTextView, getResources().getDrawable(R.drawable.icon_user_status_unknown));
        }
    }

    /**
     * Does nothing once the dialog is gone, so a late scan result is dropped. Otherwise it fills
     * the code field and looks the code up, which sets or clears the selection.
     */
    private void showTankCodeInTankReportDialog(String tankCode) {
        if (tankReportDialogView != null) {
            EditText tankCodeEditText = tankReportDialogView.findViewById(R.id.tank_code_edittext);
            tankCodeEditText.setText(tankCode);
            lookupTankCode(tankCode);
        }
    }

    /**
     * Fills only the replacement field; nothing is sent until the set button is pressed.
     */
    private void showTankCodeReplacementInTankReportDialog(String tankCode) {
        if (tankReportDialogView != null) {
            EditText tankCodeEditText = tankReportDialogView.findViewById(R.id.tank_code_replacement_edittext);
            tankCodeEditText.setText(tankCode);
        }
    }

    /**
     * Clears any earlier selection first, so the create action only uses a tank found in this
     * dialog. Each button subscription ends when the dialog view detaches.
     */
    private void showTankReportDialog() {
        currentSelectedTank = null;
        currentSelectedTankAgreement = null;
        tankReportDialogView = getLayoutInflater().inflate(R.layout.dialog_new_tank_report, null);
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_read_qr_code))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> scanQrCode(REQUEST_QR_CODE));
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_lookup_tank_code))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> {
                    EditText tankCodeEditText = tankReportDialogView.findViewById(R.id.tank_code_edittext);
                    // Looks up whatever code is typed in the field, without trimming or changing
                    // case.
                    lookupTankCode(tankCodeEditText.getText().toString());
                });
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_create_tank_report))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> {
                    // Closes the dialog and creates a tank report draft for the selected agreement
                    // and tank.
                    tankReportDialog.dismiss();
                    createAndOpenTankReportAssignment(currentSelectedTankAgreement, currentSelectedTank);
                });
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_change_tank_code))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> {
                    // Swaps the change button for the replacement input block.
                    tankReportDialogView.findViewById(R.id.button_change_tank_code).setVisibility(View.GONE);
                    tankReportDialogView.findViewById(R.id.tank_code_replacement_block).setVisibility(View.VISIBLE);
                });
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_read_qr_code_replacement))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> scanQrCode(REQUEST_QR_CODE_REPLACEMENT));
        RxView.clicks(tankReportDialogView.findViewById(R.id.button_set_tank_code_replacement))
                .takeUntil(RxView.detaches(tankReportDialogView))
                .subscribe(n -> {
                    // Both codes are uppercased before they go into the mutation.
                    String currentCode = ((EditText) tankReportDialogView.findViewById(R.id.tank_code_edittext)).getText().toString().toUpperCase();
                    String replacementCode = ((EditText) tankReportDialogView.findViewById(R.id.tank_code_replacement_edittext)).getText().toString().toUpperCase();
                    modelSyncManager.applyMutation(new ChangeTankCodeMutation(currentCode, replacementCode));
                    ((EditText) tankReportDialogView.findViewById(R.id.tank_code_edittext)).setText(replacementCode);
                    // Back to the normal view: change button visible, replacement block hidden.
                    tankReportDialogView.findViewById(R.id.button_change_tank_code).setVisibility(View.VISIBLE);
                    tankReportDialogView.findViewById(R.id.tank_code_replacement_block).setVisibility(View.GONE);
                });
        // The dismiss listener nulls the dialog, its view and the selection, which makes later
        // scan results do nothing.
        tankReportDialog = new AlertDialog.Builder(this)
                .setTitle("Ny tankrapport")
                .setView(tankReportDialogView)
                .setOnDismissListener(di -> {
                    tankReportDialog = null;
                    tankReportDialogView = null;
                    currentSelectedTankAgreement = null;
                    currentSelectedTank = null;
                })
                .create();
        tankReportDialog.show();
    }

    /**
     * Uses an external scanner app through the zxing SCAN intent action. If no known scanner is
     * installed, it offers to install one instead.
     */
    private void scanQrCode(int requestCode) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String targetAppPackage = findTargetAppPackage(intent);
        if (targetAppPackage == null) {
            Log.d("JTRApplication", "Barcode Scanner not installed");
            showDownloadBarcodeScannerDialog();
        } else {
            Log.d("JTRApplication", "Starting Barcode Scanner");
            // Restricts scanning to QR codes.
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
            // Pins the intent to the package found above, so only that scanner receives it.
            intent.setPackage(targetAppPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            isScanningQRCode = true;
            // The result returns to onActivityResult with the given request code, which decides
            // which field gets the code.
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Requires tankReportDialogView to be non-null. It checks every tank of every agreement and
     * compares codes without regard to case; the first match fills the fields, enables create,
     * shows the change button and selects the tank. With no match, including a null or empty list,
     * the fields are cleared, create is disabled and the selection is reset.
     */
    private void lookupTankCode(String tankCode) {
        if (tankAgreements != null) {
            for (TankAgreement tankAgreement : tankAgreements) {
                for (TankAgreement.Tank tank : tankAgreement.tanks) {
                    if (tank.code.equalsIgnoreCase(tankCode)) {
                        EditText nameEditText = tankReportDialogView.findViewById(R.id.tank_name_edittext);
                        nameEditText.setText(tank.name);
                        EditText customerEditText = tankReportDialogView.findViewById(R.id.tank_customer_edittext);
                        customerEditText.setText(tankAgreement.customer_name);
                        EditText addressEditText = tankReportDialogView.findViewById(R.id.tank_address_edittext);
                        addressEditText.setText(tank.address);
                        EditText typeEditText = tankReportDialogView.findViewById(R.id.tank_type_edittext);
                        typeEditText.setText(tank.getTypeString());
                        tankReportDialogView.findViewById(R.id.button_create_tank_report).setEnabled(true);
                        tankReportDialogView.findViewById(R.id.button_change_tank_code).setVisibility(View.VISIBLE);
                        currentSelectedTankAgreement = tankAgreement;
                        currentSelectedTank = tank;
                        // The return skips the clearing below.
                        return;
                    }
                }
            }
        }
        EditText nameEditText = tankReportDialogView.findViewById(R.id.tank_name_edittext);
        nameEditText.setText("");
        EditText customerEditText = tankReportDialogView.findViewById(R.id.tank_customer_edittext);
        customerEditText.setText("");
        EditText addressEditText = tankReportDialogView.findViewById(R.id.tank_address_edittext);
        addressEditText.setText("");
        EditText typeEditText = tankReportDialogView.findViewById(R.id.tank_type_edittext);
        typeEditText.setText("");
        tankReportDialogView.findViewById(R.id.button_create_tank_report).setEnabled(false);
        currentSelectedTankAgreement = null;
        currentSelectedTank = null;
    }

    /**
     * Tries three known scanner packages in order of preference and returns the first that handles
     * the intent; returns null when none does.
     */
    private String findTargetAppPackage(Intent intent) {
        PackageManager pm = getPackageManager();
        // MATCH_DEFAULT_ONLY lists only activities that accept CATEGORY_DEFAULT, the category
        // added in scanQrCode.
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (String possibleTarget : new String[]{
                    "com.srowen.bs.android",
                    "com.srowen.bs.android.simple",
                    "com.google.zxing.client.android"
            }) {
                if (containsApp(availableApps, possibleTarget)) {
                    return possibleTarget;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by package name over the resolved activities.
     */
    private static boolean containsApp(Iterable<ResolveInfo> availableApps, String packageName) {
        for (ResolveInfo availableApp : availableApps) {
            if (packageName.equals(availableApp.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the scanner app's store page. Without a store app the intent fails with
     * ActivityNotFoundException, which is only logged.
     */
    private AlertDialog showDownloadBarcodeScannerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Installer Barcode Scanner?");
        builder.setMessage("Denne operasjonen krever appen \"Barcode Scanner\". Vil du installere den?");
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.w("JTRApplication", "Google Play is not installed; cannot install com.google.zxing.client.android");
                }
            }
        });
        // A null listener means the negative button just closes the dialog.
        builder.setNegativeButton("Nei, ikke nå", null);
        builder.setCancelable(true);
        return builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Play services branch: RESULT_OK starts the messaging service. It is reached both from
        // the resolution dialog and from startRegistrationService directly.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            if (resultCode == RESULT_OK) {
                startService(new Intent(this, MyFirebaseMessagingService.class));
            }
        } else if (requestCode == REQUEST_QR_CODE) {
            // The flag is reset whatever the scan result is.
            isScanningQRCode = false;
            if (resultCode == RESULT_OK) {
                // group(1) of the returned matcher is used as the tank code once find succeeds.
                Matcher matcher = getQrCodeMatcherFromActivityResult(data);
                if (matcher.find()) {
                    showTankCodeInTankReportDialog(matcher.group(1));
                } else {
                    Toast.makeText(this, "Ugyldig QR-kode", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A cancelled scan or any other non-OK result only shows a toast.
                Toast.makeText(this, "Fant ingen QR-kode", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_QR_CODE_REPLACEMENT) {
            isScanningQRCode = false;
            if (resultCode == RESULT_OK) {
                Matcher matcher = getQrCodeMatcherFromActivityResult(data);
                if (matcher.find()) {
                    showTankCodeReplacementInTankReportDialog(matcher.group(1));
                } else {
                    Toast.makeText(this, "Ugyldig QR-kode", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Fant ingen QR-kode", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    private Matcher getQrCodeMatcherFromActivityResult(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
        // Integer.MIN_VALUE is the default for a missing orientation; it becomes null only for the
        // log line.
        int rawOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        Integer orientation = rawOrientation == Integer.MIN_VALUE ? null : rawOrientation;
        String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
        Log.d("JTRApplication", "QR Code result: " + contents + ", " + formatName + ", " + orientation
                + ", " + errorCorrectionLevel);
        // Pattern.matcher throws on null, so missing contents become an empty string and the
        // matching goes ahead.
        if (contents == null) {
            contents = "";
        }
        // JTR links are matched with the JTR pattern, and all other contents with the general
        // one. Callers take group(1) as the tank code.
        return JtrApplication.QR_CODE_JTR_PATTERN.matcher(contents).find()
                ? JtrApplication.QR_CODE_JTR_PATTERN.matcher(contents)
                : JtrApplication.QR_CODE_PATTERN.matcher(contents);
    }

    /**
     * When services are available it calls onActivityResult with RESULT_OK directly. For a
     * user-resolvable error it shows the error dialog fragment, whose result comes back under
     * REQUEST_GOOGLE_PLAY_SERVICES; otherwise it shows the error text in a toast.
     */
    private void startRegistrationService() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int playServicesAvailable = apiAvailability.isGooglePlayServicesAvailable(this);
        if (playServicesAvailable == ConnectionResult.SUCCESS) {
            this.onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
        } else {
            if (apiAvailability.isUserResolvableError(playServicesAvailable)) {
                if (apiAvailability.showErrorDialogFragment(this, playServicesAvailable, REQUEST_GOOGLE_PLAY_SERVICES)) {
                    // The dialog was shown, so its result is awaited instead of showing the toast.
                    return;
                }
            }
            Toast.makeText(this, apiAvailability.getErrorString(playServicesAvailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Click subscriptions are made on each resume, and take(1) ends each one after a single
        // click. Opening the next activity pauses this one, and the next resume subscribes again,
        // so a second tap before then is ignored.
        plannedAssignmentListAdapter.getViewClickedObservable().compose(bindToLifecycle())
                .take(1)
                .subscribe(this::openAssignmentEditor);
        // A finished waste_disposal assignment opens the editor; any other type opens the report
        // preview.
        completedAssignmentListAdapter.getViewClickedObservable().compose(bindToLifecycle())
                .take(1)
                .subscribe(assignment -> {
                    if (assignment.type == LightweightAssignment.Type.waste_disposal) {
                        openAssignmentEditor(assignment);
                    } else {
                        openAssignmentReportPreview(assignment);
                    }
                });
        // The edit action on a finished item always opens the editor, whatever its type.
        completedAssignmentListAdapter.getItemEditObservable().compose(bindToLifecycle())
                .take(1)
                .subscribe(this::openAssignmentEditor);
        // Only when the work log page was built in onCreate. These subscriptions have no take(1)
        // and react to every click.
        if (workLogListAdapter != null) {
            workLogListAdapter.getViewClickedObservable().compose(bindToLifecycle())
                    .subscribe(this::editWorkLog);
            workLogListAdapter.getItemEditObservable().compose(bindToLifecycle())
                    .subscribe(this::editWorkLog);
            workLogListAdapter.getItemInfoObservable().compose(bindToLifecycle())
                    .subscribe(workLog -> showWorkLogInfo(workLog, false));
            workLogListAdapter.getItemRefuseObservable().compose(bindToLifecycle())
                    .subscribe(workLog -> {
                        // Asks for confirmation first; only the positive button applies the refuse
                        // mutation for the log's uuid.
                        new AlertDialog.Builder(this)
                                .setTitle("Vil du avbryte kjørelisten?")
                                .setPositiveButton("Ja", (di, i) -> {
                                    modelSyncManager.applyMutation(new RefuseWorkLogMutation(workLog.uuid));
                                    di.dismiss();
                                })
                                .setNegativeButton("Avbryt", (di, i) ->
                                        di.cancel())
                                .show();
                    });
        }
        if (qrCodeUri != null) {
            // The URI is tried against the general pattern and then the JTR pattern; each match
            // opens a tank report dialog and fills in group(1) as the code.
            Matcher matcher = JtrApplication.QR_CODE_PATTERN.matcher(qrCodeUri.toString());
            if (matcher.find()) {
                showTankReportDialog();
                showTankCodeInTankReportDialog(matcher.group(1));
            }
            matcher = JtrApplication.QR_CODE_JTR_PATTERN.matcher(qrCodeUri.toString());
            if (matcher.find()) {
                showTankReportDialog();
                showTankCodeInTankReportDialog(matcher.group(1));
            }
            // Cleared so that later resumes do not handle the same link again.
            qrCodeUri = null;
        }
    }

    /**
     * Only an available log that the sync manager reports as startable gets a start prompt; any
     * other log opens the editor at once. If its info was already seen, the start dialog follows;
     * otherwise the user can view the info and start, or go straight to the editor.
     */
    private void editWorkLog(LightweightWorkLog workLog) {
        ModelSyncManager.WorkLogStartableResponse startable = modelSyncManager.isWorkLogStartable(workLog);
        if (workLog.status == LightweightWorkLog.Status.available && startable.startable) {
            if (workLog.has_seen_info) {
                showStartWorkLogDialog(workLog);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Vil du se oppgaveinfo og starte kjørelisten?")
                        .setPositiveButton("Ja", (di, i) -> {
                            // Opens the info with a start action; has_seen_info is set there, so
                            // the next edit goes straight to the start dialog.
                            showWorkLogInfo(workLog, true);
                        })
                        .setNegativeButton("Nei", (di, i) -> {
                            di.dismiss();
                            openWorkLogEditor(workLog);
                        })
                        .show();
            }
        } else {
            openWorkLogEditor(workLog);
        }
    }

    /**
     * "Ja" first sets the user online if the application reports offline, then applies the start
     * mutation. The dismiss listener opens the editor however the dialog closes, whether after
     * starting, after "Nei" or after a cancel.
     */
    private void showStartWorkLogDialog(LightweightWorkLog workLog) {
        new AlertDialog.Builder(this)
                .setTitle("Vil du starte kjørelisten?")
                .setPositiveButton("Ja", (di, i) -> {
                    if (!application.getUserIsOnline()) {
                        modelSyncManager.applyMutation(new ChangeUserStatusMutation(true, System.currentTimeMillis()));
                    }
                    modelSyncManager.applyMutation(new StartWorkLogMutation(workLog.uuid));
                    di.dismiss();
                })
                .setNegativeButton("Nei", (di, i) -> di.dismiss())
                .setOnDismissListener((di) -> openWorkLogEditor(workLog))
                .show();
    }

    /**
     * Loads the full log once, applies a mutation that sets has_seen_info to true on each call,
     * and shows the order info. With startWorkLog true, the info dialog also gets a start action.
     */
    private void showWorkLogInfo(LightweightWorkLog workLog, boolean startWorkLog) {
        modelSyncManager
                .getWorkLogObservable(workLog.uuid)
                .compose(bindToLifecycle())
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullWorkLog -> {
                    modelSyncManager.applyMutation(new UpdateWorkLogValuesMutation(fullWorkLog.uuid, "has_seen_info", true));
                    if (startWorkLog) {
                        WorkLogUtil.showOrderInfo(this, application.getTranslator(), fullWorkLog,
                                "Start kjørelisten",
                                () -> {
                                    if (!application.getUserIsOnline()) {
                                        modelSyncManager.applyMutation(new ChangeUserStatusMutation(true, System.currentTimeMillis()));
                                    }
                                    modelSyncManager.applyMutation(new StartWorkLogMutation(fullWorkLog.uuid));
                                    openWorkLogEditor(fullWorkLog);
                                },
                                "Lukk",
                                null);
                    } else {
                        // Info only, with no start action.
                        WorkLogUtil.showOrderInfo(this, application.getTranslator(), fullWorkLog);
                    }
                });
    }

    /**
     * The type travels as its enum ordinal, so the receiving activity must decode it with the same
     * LightweightAssignment.Type order; reordering the enum changes what the receiver reads.
     */
    private void openAssignmentReportPreview(LightweightAssignment assignment) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("assignmentUuid", assignment.uuid);
        intent.putExtra("assignmentType", assignment.type.ordinal());
        startActivity(intent);
    }

    /**
     * Same extras as the preview, sent to the assignment editor.
     */
    private void openAssignmentEditor(LightweightAssignment assignment) {
        Intent intent = new Intent(this, AssignmentActivity.class);
        intent.putExtra("assignmentUuid", assignment.uuid);
        intent.putExtra("assignmentType", assignment.type.ordinal());
        startActivity(intent);
    }

    /**
     * The sync manager creates the draft first; its uuid is then opened as a tank_report
     * assignment.
     */
    private void createAndOpenTankReportAssignment(TankAgreement tankAgreement, TankAgreement.Tank tank) {
        String uuid = modelSyncManager.createTankReportAssignmentDraft(tankAgreement, tank);
        Intent intent = new Intent(this, AssignmentActivity.class);
        intent.putExtra("assignmentUuid", uuid);
        intent.putExtra("assignmentType", LightweightAssignment.Type.tank_report.ordinal());
        startActivity(intent);
    }

    /**
     * Also sets isNewAssignment, which the other ways of opening the editor leave out.
     */
    private void createAndOpenAssignment(LightweightAssignment.Type type) {
        String uuid = modelSyncManager.createAssignmentDraft(type);
        Intent intent = new Intent(this, AssignmentActivity.class);
        intent.putExtra("assignmentUuid", uuid);
        intent.putExtra("assignmentType", type.ordinal());
        intent.putExtra("isNewAssignment", true);
        startActivity(intent);
    }

    /**
     * The work log editor gets only the uuid.
     */
    private void openWorkLogEditor(LightweightWorkLog workLog) {
        Intent intent = new Intent(this, WorkLogActivity.class);
        intent.putExtra("workLogUuid", workLog.uuid);
        startActivity(intent);
    }

}
