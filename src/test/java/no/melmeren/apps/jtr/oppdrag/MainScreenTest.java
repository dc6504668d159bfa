/*
 * Exercises the main screen's lists, filters, dialogs, action bar and tenant picker against a
 * backend started again before every test, so each test starts from the seed state. Helpers read
 * the UI by shown text: shownText and click walk the view tree, and rows lays a RecyclerView out
 * at a fixed 1080 by 20000 size so every row exists as a child. Backend checks copy tenant state
 * under a lock on the backend, and waitForBackend polls until an upload appears. stopSyncing
 * clears the tenant after each test so no sync reaches the next test's backend.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.StandInBackend;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.LoginActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.activity.PreviewActivity;
import no.melmeren.apps.jtr.oppdrag.activity.WorkLogActivity;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;

/** The main screen (J05–J18) and the tenant picker (J13, J64), against a fresh stand-in backend each test. */
public class MainScreenTest extends AppTestCase {

    /**
     * Work log uuids from the seed: KARI_AVAILABLE_LOG belongs to the user logged in with
     * USER_EMAIL, OLA_LOG to the admin.
     */
    private static final String KARI_AVAILABLE_LOG = "3fd3c115-1783-4601-8720-a02648ff9cc6";
    private static final String OLA_LOG = "c7bd32e2-a252-4b7e-86ad-50fb52cd4bf7";

    /**
     * Set by openMain or by a test that builds the activity itself; helpers that read main need
     * one of these first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Before each test rather than once, so no test sees another's edits to the backend state.
     */
    @Before
    public void freshBackend() throws Exception {
        startBackend();
    }

    /** Ends this test's sync thread, so that it does not talk to the next test's backend. */
    @After
    public void stopSyncing() {
        app().unsetTenantId();
        // Runs any work posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The texts of the shown TextViews (titles, messages, labels, buttons) under the view, one a line. */
    static String shownText(View view) {
        // Depth first, in child order; buttons are TextViews, so their labels are included. Views
        // that are not shown add nothing.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when there is no dialog or the latest one is closed, so contains checks
        // fail instead of throwing.
        return dialog != null && dialog.isShowing() ? shownText(dialog.getWindow().getDecorView()) : "";
    }

    /** Clicks the shown view labelled with the text in the latest dialog. */
    static void clickInDialog(String label) {
        // Fails the test when no shown view carries the label; idling lets the click's follow-up
        // work run.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
        ShadowLooper.idleMainLooper();
    }

    private static boolean click(View view, String label) {
        // Only an exact, shown match counts. If its performClick returns false the search goes on
        // to later matches.
        if (view instanceof TextView && view.isShown() && label.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lays the list out as a tall screen would and gives the text of the view with that id in each row. */
    static List<String> rows(RecyclerView list, int textViewId) {
        // Children exist only for rows the layout placed, so the tall fixed size is what makes all
        // rows readable.
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    private static void layOut(RecyclerView list) {
        // EXACTLY specs force a 1080 by 20000 size whatever the list's own layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private List<String> planned() {
        return rows(main.findViewById(R.id.assignment_list_planned), R.id.assignment_display_id);
    }

    private List<String> completed() {
        return rows(main.findViewById(R.id.assignment_list_completed), R.id.assignment_display_id);
    }

    private List<String> workLogs() {
        return rows(main.findViewById(R.id.work_logs), R.id.work_log_address);
    }

    /**
     * viewId 0 clicks the whole row; otherwise the view with that id inside it. position is the
     * child index after layout.
     */
    private void clickRow(int listId, int position, int viewId) {
        RecyclerView list = main.findViewById(listId);
        layOut(list);
        View row = list.getChildAt(position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the main screen and waits for the first sync to fill the planned list. */
    private void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Non-empty planned list means the first sync has finished; a user with no planned
        // assignments would time out here.
        waitFor(() -> !planned().isEmpty(), 30);
    }

    private void loginAndOpenMain(String email, String password) {
        login(email, password);
        openMain();
    }

    private Intent nextStarted(Class<? extends Activity> activity) {
        // peek waits without consuming, get then takes the intent off the queue so the next call
        // sees the following one.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int tenantId() {
        // blockingFirst blocks until the observable gives a value and returns it.
        return app().getLoginStateObservable().blockingFirst().tenantId;
    }

    private View actionBar(int id) {
        return main.findViewById(R.id.custom_action_bar).findViewById(id);
    }

    private void syncNow() {
        actionBar(R.id.refresh_button).performClick();
    }

    private JsonObject backendItem(String section, String uuid) {
        synchronized (backend) {
            JsonObject item = backend.tenantState(tenantId()).getAsJsonObject(section).getAsJsonObject(uuid);
            // Null when the section has no item with that uuid; the copy lets conditions run
            // outside the lock.
            return item == null ? null : item.deepCopy();
        }
    }

    /** Waits until the backend holds the item and the condition holds for it. */
    private JsonObject waitForBackend(String section, String uuid, java.util.function.Predicate<JsonObject> condition) {
        // Checks presence first, so the condition is only tested on an existing item.
        waitFor(() -> backendItem(section, uuid) != null && condition.test(backendItem(section, uuid)), 30);
        return backendItem(section, uuid);
    }

    private View userMenu() {
        actionBar(R.id.username_textview).performClick();
        ShadowLooper.idleMainLooper();
        // The user menu is a popup window; its content view holds the status, switch and logout
        // buttons.
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private View openTankReportDialog() {
        main.findViewById(R.id.add_assignment_button).performClick();
        // The add button's type dialog leads to a second dialog for the tank report.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_new_tank_report).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().contains("Ny tankrapport"));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int statusIconColor() {
        // Index 0 of getCompoundDrawables is the left drawable, expected to be a GradientDrawable
        // whose colour is compared with a drawable resource's.
        Drawable icon = ((TextView) actionBar(R.id.username_textview)).getCompoundDrawables()[0];
        return ((GradientDrawable) icon).getColor().getDefaultColor();
    }

    private int drawableColor(int drawableId) {
        return ((GradientDrawable) app().getDrawable(drawableId)).getColor().getDefaultColor();
    }

    // ---- J05, J06, J07 ----------------------------------------------------------------------

    @Test
    public void tabsListTheSyncedAssignmentsAndWorkLogs() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // Draft and in_progress are planned, the rest completed; newest first
        assertEquals(Arrays.asList("#KN1002", "#KN1004", "#KN1003", "#KN1001"), planned());
        // Kari starts with her own only, on both tabs; Ola's completed ones show once she lets go of that filter
        assertEquals(Collections.emptyList(), completed());
        // The checkbox starts checked (mine only); one click turns the filter off and the other
        // user's completed assignments appear.
        main.findViewById(R.id.toggle_user_filter_button).performClick();
        waitFor(() -> completed().size() == 2, 5);
        assertEquals(Arrays.asList("#OA2001", "#OA2002"), completed());
        // Kari's own work logs, by execution order
        assertEquals(Arrays.asList("Strandgaten 12, 5013 Bergen", "Hausmarkveien 4, 5700 Voss"), workLogs());
    }

    @Test
    public void searchAndMineOnlyFilterTheLists() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // The mine-only filter starts on.
        assertTrue(((android.widget.CheckBox) main.findViewById(R.id.toggle_user_filter_button)).isChecked());
        ((SearchView) main.findViewById(R.id.searchview)).setQuery("Bergen", false);
        waitFor(() -> planned().size() == 2, 5);
        assertEquals(Arrays.asList("#KN1002", "#KN1001"), planned());
        // The owner filter reaches the completed tab too: Ola's are hidden
        assertEquals(Collections.emptyList(), completed());
        main.findViewById(R.id.toggle_user_filter_button).performClick();
        waitFor(() -> completed().size() == 2, 5);
        ((SearchView) main.findViewById(R.id.searchview)).setQuery("voss", false);
        // With the owner filter off, "voss" leaves one planned row and no completed ones.
        waitFor(() -> planned().size() == 1, 5);
        assertEquals(Arrays.asList("#KN1003"), planned());
        assertEquals(Collections.emptyList(), completed());
    }

    @Test
    public void openingAnAssignmentPicksEditorOrPreview() {
        // Changed before login, so the first sync already brings the assignment as completed.
        synchronized (backend) {
            // The office completes the waste disposal before Kari's first sync
            backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject("cf611301-8c29-4a28-a35c-42243a31c5de")
                    .addProperty("status", "completed");
        }
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        main.findViewById(R.id.toggle_user_filter_button).performClick();
        // Three completed: the one changed above plus the other user's two.
        waitFor(() -> completed().size() == 3, 5);
        assertEquals(Arrays.asList("#KN1004", "#OA2001", "#OA2002"), completed());

        // The top planned row opens the editor with its type as the ordinal extra.
        clickRow(R.id.assignment_list_planned, 0, 0);
        Intent editor = nextStarted(AssignmentActivity.class);
        assertEquals("6d965828-8199-4832-9285-62be7a763db8", editor.getStringExtra("assignmentUuid"));
        assertEquals(LightweightAssignment.Type.post_renewal.ordinal(), editor.getIntExtra("assignmentType", -1));

        // Brings the activity back to resumed before the next click, as when returning from the
        // opened screen.
        controller.pause().resume();
        // Completed row 1 opens PreviewActivity, while row 0, the assignment completed by the
        // backend edit, still opens the editor.
        clickRow(R.id.assignment_list_completed, 1, 0);
        assertEquals("d51365af-eb3d-4dfd-af13-73187fc6de2c", nextStarted(PreviewActivity.class).getStringExtra("assignmentUuid"));

        controller.pause().resume();
        clickRow(R.id.assignment_list_completed, 0, 0);
        assertEquals("cf611301-8c29-4a28-a35c-42243a31c5de", nextStarted(AssignmentActivity.class).getStringExtra("assignmentUuid"));
    }

    // ---- J08, J09, J10 ----------------------------------------------------------------------

    @Test
    public void newAssignmentOfEachAllowedTypeReachesTheBackend() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // Parallel arrays: buttons[i] is expected to create an assignment of types[i].
        int[] buttons = {R.id.button_new_inspection, R.id.button_new_post_renewal, R.id.button_new_flushing, R.id.button_new_pumping};
        String[] types = {"inspection", "post_renewal", "flushing", "pumping"};
        List<String> uuids = new ArrayList<>();
        for (int button : buttons) {
            main.findViewById(R.id.add_assignment_button).performClick();
            assertTrue(dialogText().contains("Velg type oppdrag"));
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            Intent intent = nextStarted(AssignmentActivity.class);
            assertTrue(intent.getBooleanExtra("isNewAssignment", false));
            uuids.add(intent.getStringExtra("assignmentUuid"));
        }
        // One sync after all four creations; the always-true condition only waits for each
        // assignment to exist at the backend.
        syncNow();
        for (int i = 0; i < types.length; i++) {
            JsonObject created = waitForBackend("assignments", uuids.get(i), a -> true);
            assertEquals(types[i], created.get("type").getAsString());
            // Each new assignment belongs to user 2, the logged-in user.
            assertEquals(2, created.get("user_id").getAsInt());
        }

        // The office takes all of Kari's rights away
        synchronized (backend) {
            // Member "2" loses every user_can_ flag, tank_report included, so after a sync the app
            // counts zero allowed types.
            JsonObject member = backend.tenantState(1).getAsJsonObject("members").getAsJsonObject("2");
            for (String right : new String[]{"inspection", "post_renewal", "flushing", "pumping", "tank_report"}) {
                member.addProperty("user_can_" + right, false);
            }
        }
        syncNow();
        waitFor(() -> app().getAllowedAssignmentTypeCount() == 0, 30);
        main.findViewById(R.id.add_assignment_button).performClick();
        ShadowLooper.idleMainLooper();
        // With no allowed type the add button shows the missing-rights text instead of the type
        // choice.
        assertTrue(dialogText().contains("Brukeren din mangler rettigheter"));
    }

    @Test
    public void tankReportFromTypedAndScannedCode() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        View dialog = openTankReportDialog();
        ((EditText) dialog.findViewById(R.id.tank_code_edittext)).setText("zz999");
        dialog.findViewById(R.id.button_lookup_tank_code).performClick();
        assertFalse(dialog.findViewById(R.id.button_create_tank_report).isEnabled());
        assertEquals("", text(dialog, R.id.tank_name_edittext));
        ((EditText) dialog.findViewById(R.id.tank_code_edittext)).setText("ab12c");
        dialog.findViewById(R.id.button_lookup_tank_code).performClick();
        assertEquals("Fettutskiller kjøkken", text(dialog, R.id.tank_name_edittext));
        assertEquals("Bryggen Restaurant AS", text(dialog, R.id.tank_customer_edittext));
        assertTrue(dialog.findViewById(R.id.button_create_tank_report).isEnabled());

        // A scanner app on the device answers the scan intent
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers an activity that resolves the scan intent, standing for a scanner app on the
        // device.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        dialog.findViewById(R.id.button_read_qr_code).performClick();
        // The recorded for-result intent is what receiveResult needs to route the answer back.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android", scan.getPackage());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // An address not in the tank form gives the invalid QR toast and leaves the fields as they
        // were.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.test/not-a-tank"));
        assertEquals("Ugyldig QR-kode", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.button_read_qr_code).performClick();
        scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://assignments.vendor-two.example/admin/tank/7XK4P2Q"));
        // The code is taken from the end of the scanned address and looked up at once.
        assertEquals("7XK4P2Q", text(dialog, R.id.tank_code_edittext));
        assertEquals("Oljeutskiller garasje", text(dialog, R.id.tank_name_edittext));

        dialog.findViewById(R.id.button_create_tank_report).performClick();
        Intent editor = nextStarted(AssignmentActivity.class);
        assertEquals(LightweightAssignment.Type.tank_report.ordinal(), editor.getIntExtra("assignmentType", -1));
        syncNow();
        // Waits until the report has at least one part, since the tank code lives in a part.
        JsonObject report = waitForBackend("assignments", editor.getStringExtra("assignmentUuid"), a -> a.getAsJsonObject("parts").size() > 0);
        assertEquals("tank_report", report.get("type").getAsString());
        assertEquals("Bryggen Restaurant AS", report.get("customer").getAsString());
        // The first part in the object's entry order.
        JsonObject part = report.getAsJsonObject("parts").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("7XK4P2Q", part.get("tank_code").getAsString());
    }

    @Test
    public void changeTankCodeReachesTheBackend() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        View dialog = openTankReportDialog();
        // The change button stays hidden until a lookup has found a tank.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_change_tank_code).getVisibility());
        ((EditText) dialog.findViewById(R.id.tank_code_edittext)).setText("AB12C");
        dialog.findViewById(R.id.button_lookup_tank_code).performClick();
        dialog.findViewById(R.id.button_change_tank_code).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tank_code_replacement_block).getVisibility());
        ((EditText) dialog.findViewById(R.id.tank_code_replacement_edittext)).setText("ab99z");
        dialog.findViewById(R.id.button_set_tank_code_replacement).performClick();
        assertEquals("AB99Z", text(dialog, R.id.tank_code_edittext));
        syncNow();
        waitFor(() -> {
            synchronized (backend) {
                // The first tank of the first agreement is expected to be the one looked up.
                return backend.tenantState(1).getAsJsonArray("tank_agreements").get(0).getAsJsonObject()
                        .getAsJsonArray("tanks").get(0).getAsJsonObject().get("code").getAsString().equals("AB99Z");
            }
        }, 30);
    }

    // ---- J11, J12, J14, J15 -----------------------------------------------------------------

    @Test
    public void syncNowShowsPendingChangesAndErrors() throws Exception {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        View networkError = actionBar(R.id.last_sync_error_icon);
        View backendError = actionBar(R.id.last_sync_error_backend_icon);
        View pending = actionBar(R.id.pending_mutations_textview);
        assertEquals(View.GONE, networkError.getVisibility());
        assertEquals(View.INVISIBLE, actionBar(R.id.synchronizing_indicator).getVisibility());

        // The backend fails with 500 answers
        JsonObject sessions = backend.sessions().deepCopy();
        stopBackend();
        // Same port, but every request gets a 500 with no body; that must show the backend error
        // icon, not the network one.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND_PORT), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        syncNow();
        waitFor(() -> backendError.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.GONE, networkError.getVisibility());

        // No backend at all: a network error, and an edit stays pending
        failing.stop(0);
        userMenu().findViewById(R.id.btn_user_status_online).performClick();
        syncNow();
        waitFor(() -> networkError.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.GONE, backendError.getVisibility());
        assertEquals(View.VISIBLE, pending.getVisibility());
        assertEquals("1", ((TextView) pending).getText().toString());

        // The backend is back with the sessions it had
        startBackend();
        // Restores the old sessions into the new backend; the sync then sends the pending change
        // and both indicators clear.
        for (Map.Entry<String, com.google.gson.JsonElement> session : sessions.entrySet()) {
            backend.sessions().add(session.getKey(), session.getValue());
        }
        syncNow();
        waitFor(() -> pending.getVisibility() == View.GONE && networkError.getVisibility() == View.GONE, 30);
        synchronized (backend) {
            assertTrue(backend.tenantState(1).getAsJsonObject("members").getAsJsonObject("2").get("user_is_online").getAsBoolean());
        }
    }

    @Test
    public void userMenuSetsOnlineAndTheIconFollows() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // Starts offline; the menu hides the offline button while offline.
        assertEquals(drawableColor(R.drawable.icon_user_status_offline), statusIconColor());
        View menu = userMenu();
        assertEquals(View.GONE, menu.findViewById(R.id.btn_user_status_offline).getVisibility());
        menu.findViewById(R.id.btn_user_status_online).performClick();
        // Right after the tap the icon shows the unknown state, and only turns online once a sync
        // has reached the backend.
        assertEquals(drawableColor(R.drawable.icon_user_status_unknown), statusIconColor());
        syncNow();
        waitFor(() -> statusIconColor() == drawableColor(R.drawable.icon_user_status_online), 30);
        synchronized (backend) {
            assertTrue(backend.tenantState(1).getAsJsonObject("members").getAsJsonObject("2").get("user_is_online").getAsBoolean());
        }
        assertEquals(View.VISIBLE, userMenu().findViewById(R.id.btn_user_status_offline).getVisibility());
    }

    @Test
    public void logoutEndsTheSessionAndShowsLogin() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // One tenant only: no switch
        View menu = userMenu();
        // With one tenant there is nothing to switch to, so the button is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_switch_tenant).getVisibility());
        menu.findViewById(R.id.btn_user_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().contains("Lokalt lagrede data knyttet til denne brukeren vil bli slettet"));
        clickInDialog("Logg ut");
        waitFor(() -> main.isFinishing(), 30);
        // Logout removes the session at the backend and clears the tenant id to 0.
        assertEquals(0, backend.sessions().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, tenantId());
    }

    @Test
    public void aboutDialogAndNewVersionNotice() throws Exception {
        // The backend reports version 46; this build is 45
        File seed = File.createTempFile("seed", ".json");
        // A copy of the seed with latest_app_version_code set to 46. If the exact text is not
        // found the copy is unchanged and the wait for the notice times out.
        Files.write(seed.toPath(), new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), "UTF-8")
                .replace("\"latest_app_version_code\": 45", "\"latest_app_version_code\": 46").getBytes("UTF-8"));
        stopBackend();
        // Assigned to the shared field, so helpers that lock on backend use this new instance.
        backend = StandInBackend.start(BACKEND_PORT, seed, Files.createTempDirectory("backend-data").toFile());

        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        // The notice appears on its own after the first sync.
        waitFor(() -> dialogText().contains("En nyere versjon av appen er tilgjengelig"), 30);
        assertEquals(View.VISIBLE, actionBar(R.id.app_update_button).getVisibility());
        clickInDialog("Lukk");

        actionBar(R.id.info_button).performClick();
        ShadowLooper.idleMainLooper();
        String about = dialogText();
        assertTrue(about, about.contains("Om " + app().getString(R.string.app_name)));
        // The about dialog shows the version name and, in brackets, the version code.
        assertTrue(about, about.contains("V7.24 (45)"));
        clickInDialog("Lukk");

        actionBar(R.id.app_update_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().contains("Den nye versjonen bør installeres så snart som mulig"));
        clickInDialog("Gå til nedlasting");
        // The download button opens the download address as the data of a started intent.
        assertEquals("https://rorservice.test/last-ned/oppdrag.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }

    // ---- J16, J17, J18 ----------------------------------------------------------------------

    @Test
    public void startingAWorkLogShowsItsInfoFirst() {
        login(ADMIN_EMAIL, ADMIN_PASSWORD);
        // Setting the tenant directly skips the picker that this user would otherwise get.
        app().setTenantId(1);
        openMain();
        waitFor(() -> workLogs().size() == 1, 30);
        clickRow(R.id.work_logs, 0, 0);
        // Starting a work log takes two confirmations: show the info, then start.
        assertTrue(dialogText().contains("Vil du se oppgaveinfo og starte kjørelisten?"));
        clickInDialog("Ja");
        waitFor(() -> dialogText().contains("Start kjørelisten"), 10);
        clickInDialog("Start kjørelisten");
        assertEquals(OLA_LOG, nextStarted(WorkLogActivity.class).getStringExtra("workLogUuid"));
        syncNow();
        // After the sync the log is in_progress at the backend and marked as seen.
        JsonObject started = waitForBackend("work_logs", OLA_LOG, w -> w.get("status").getAsString().equals("in_progress"));
        assertTrue(started.get("has_seen_info").getAsBoolean());
    }

    @Test
    public void workLogInfoMarksItSeenAndABlockedLogJustOpens() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        waitFor(() -> workLogs().size() == 2, 30);
        // Another log is in progress: no start is offered
        clickRow(R.id.work_logs, 0, 0);
        assertEquals(KARI_AVAILABLE_LOG, nextStarted(WorkLogActivity.class).getStringExtra("workLogUuid"));
        assertFalse(dialogText().contains("starte kjørelisten"));

        // The info button shows the log's info and marks it seen, which the backend gets on the
        // next sync.
        clickRow(R.id.work_logs, 0, R.id.work_log_info_button);
        waitFor(() -> dialogText().contains("Nøkkel hos vaktmester"), 10);
        syncNow();
        waitForBackend("work_logs", KARI_AVAILABLE_LOG, w -> w.get("has_seen_info").getAsBoolean());
    }

    @Test
    public void refusingAWorkLogReachesTheBackend() {
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        waitFor(() -> workLogs().size() == 2, 30);
        // Refusing asks for confirmation; once the backend has refused_by the list drops the row,
        // leaving one log.
        clickRow(R.id.work_logs, 0, R.id.work_log_refuse_button);
        assertTrue(dialogText().contains("Vil du avbryte kjørelisten?"));
        clickInDialog("Ja");
        syncNow();
        waitForBackend("work_logs", KARI_AVAILABLE_LOG, w -> w.has("refused_by"));
        waitFor(() -> workLogs().equals(Arrays.asList("Hausmarkveien 4, 5700 Voss")), 30);
    }

    @Test
    public void workLogModuleTurnedOnAfterTheScreenWasBuiltLeavesItWorking() {
        synchronized (backend) {
            // The module is removed before the first sync and added back after the screen is
            // built.
            backend.tenantState(1).getAsJsonArray("modules").remove(new JsonPrimitive("work_logs"));
        }
        loginAndOpenMain(USER_EMAIL, USER_PASSWORD);
        synchronized (backend) {
            backend.tenantState(1).getAsJsonArray("modules").add("work_logs");
        }
        syncNow();
        waitFor(() -> app().hasModule("work_logs"), 30);
        // Resumes after the module change; a planned row must still open the editor.
        controller.pause().resume();
        clickRow(R.id.assignment_list_planned, 0, 0);
        nextStarted(AssignmentActivity.class);
    }

    // ---- J64, J13 ---------------------------------------------------------------------------

    @Test
    public void severalTenantsArePickedFromAndSwitched() {
        login(ADMIN_EMAIL, ADMIN_PASSWORD);
        // Logged in but no tenant chosen yet, so the id is 0 and the main screen opens the picker.
        assertEquals(0, tenantId());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(dialogText().contains("Tankservice Øst AS"));
        pickTenant(0);
        waitFor(() -> planned().contains("#KN1001"), 30);

        View menu = userMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_switch_tenant).getVisibility());
        menu.findViewById(R.id.btn_switch_tenant).performClick();
        ShadowLooper.idleMainLooper();
        // Switching needs confirmation and resets the tenant id to 0 before the picker shows
        // again.
        assertTrue(dialogText().contains("Er du sikker på at du vil bytte kunde?"));
        clickInDialog("Bytt kunde");
        assertEquals(0, tenantId());
        // The local data of the first tenant is wiped
        waitFor(() -> planned().isEmpty(), 30);
        assertTrue(dialogText().contains("Velg kunde"));
        pickTenant(1);
        waitFor(() -> planned().equals(Arrays.asList("#OA3001")), 30);
        // Picker row 1 is tenant 2.
        assertEquals(2, tenantId());
    }

    @Test
    public void switchingTenantWarnsOfUnsentSignatures() {
        login(ADMIN_EMAIL, ADMIN_PASSWORD);
        app().setTenantId(1);
        openMain();
        // Offline, with a signature still to upload
        stopBackend();
        app().getModelSyncManager().applySignatureUpload(new FileUpload("signatur.jpg", "0123456789abcdef0123456789abcdef01234567"));
        waitFor(() -> actionBar(R.id.pending_signatureuploads_textview).getVisibility() == View.VISIBLE, 10);
        userMenu().findViewById(R.id.btn_switch_tenant).performClick();
        ShadowLooper.idleMainLooper();
        // A pending upload adds a warning that the data will be lost on switching.
        assertTrue(dialogText().contains("Disse dataene vil gå tapt dersom du bytter kunde nå."));
    }

    private void pickTenant(int position) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list item at the position; the picker must close on a pick.
        picker.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        assertFalse(picker.isShowing());
    }
}
