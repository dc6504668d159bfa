/*
 * Drives AssignmentActivity under Robolectric as a logged-in user, then reads the backend's JSON
 * state for tenant 1 to see what each action stored. The backend starts once for the whole class
 * from the seed data, so the tests share it, and changes made to the seeded records through the
 * fixed uuids stay for later tests. A test opens the editor with open and acts through type,
 * latestDialog, page and the picker and camera helpers. It then calls waitForServer, which starts
 * a sync and runs the main looper until the backend's copy passes a predicate.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.PreviewActivity;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment.Type;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/** The assignment editor's own fields, dialogs and buttons (J19–J32), each edit checked on the backend. */
public class AssignmentEditorTest extends AppTestCase {

    /**
     * Uuids of records in the seed data. Tests open these records and may change them, and the
     * changes persist across the class because the backend is not restarted between tests.
     */
    private static final String INSPECTION = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    private static final String PART = "a390534a-c259-4572-b51d-e66bd792def1";
    private static final String OBSERVATION = "bd79d502-5e66-4529-91ff-7a69bc8da4a3";
    private static final String PUMPING = "2e520ad2-c4f0-4902-9feb-aec65e54aa2e";
    private static final String COMPLETED_FLUSHING = "d51365af-eb3d-4dfd-af13-73187fc6de2c";
    private static final String WASTE_DISPOSAL = "cf611301-8c29-4a28-a35c-42243a31c5de";

    /** The controller of the editor open() opened last. */
    private ActivityController<AssignmentActivity> controller;

    /**
     * Runs once per class, so new parts, uploaded files and changed fields written by one test are
     * still there for the next; AppTestCase stops the backend after the class.
     */
    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /** Opens the editor the way MainActivity does and waits until the assignment is shown. */
    private AssignmentActivity open(String uuid, Type type, boolean isNew) {
        // The type is passed as the ordinal of Type, not its name.
        Intent intent = new Intent(app(), AssignmentActivity.class)
                .putExtra("assignmentUuid", uuid)
                .putExtra("assignmentType", type.ordinal());
        if (isNew) {
            intent.putExtra("isNewAssignment", true);
        }
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // controller is kept in a field so a test can recreate the activity later.
        controller = Robolectric.buildActivity(AssignmentActivity.class, intent).setup();
        AssignmentActivity activity = controller.get();
        // A filled date field shows that the assignment was loaded from the model and bound to the
        // views; a missing field or empty text keeps the loop waiting for up to 20 s.
        waitFor(() -> activity.findViewById(R.id.date_edittext) != null
                && ((TextView) activity.findViewById(R.id.date_edittext)).length() > 0, 20);
        return activity;
    }

    /** A new draft as MainActivity's "new assignment" makes it. */
    private String newDraft(Type type) {
        return app().getModelSyncManager().createAssignmentDraft(type);
    }

    private static JsonObject serverAssignment(String uuid) {
        // Gson's getAsJsonObject returns null for an absent member, so this is null until the
        // assignment has reached the backend; waitForServer checks for that before testing.
        return backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(uuid);
    }

    /** Syncs now and waits until the backend's copy of the assignment passes the check. */
    private void waitForServer(String uuid, Predicate<JsonObject> check) {
        // triggerModelSync only starts a pass. The waitFor loop then idles the main looper every
        // 50 ms so callbacks and further passes run, and it fails after 30 s.
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> {
            JsonObject a = serverAssignment(uuid);
            return a != null && check.test(a);
        }, 30);
    }

    private static String str(JsonObject o, String key) {
        // Gives null both for a missing key and for a JSON null. Numbers come back as strings, so
        // a waste_type_id stored as the number 2 reads as "2".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static void type(View view, String text) {
        ((TextView) view).setText(text);
        // setText fires the view's TextWatchers at once; a waitFor with an always-true condition
        // skips its loop and idles the main looper exactly once, so work those watchers posted
        // (filtering, saving) runs before the next step.
        waitFor(() -> true, 1);
    }

    /** Whether a TextView under root shows exactly this text. */
    private static boolean shows(View root, String text) {
        // Only whole texts match: a view showing "Nr. 12" does not count as showing "12".
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Robolectric keeps the latest dialog even after it is dismissed, so callers must act before
     * another dialog appears. The cast assumes the app builds AppCompat's AlertDialog.
     */
    private static AlertDialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view with this id whose subtree shows the text. */
    private static View find(View root, int id, String text) {
        // The search is depth-first with the parent before its children, so the outermost matching
        // view is returned.
        if (root.getId() == id && shows(root, text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pager's page that shows the text. */
    private static View page(AssignmentActivity activity, String text) {
        ViewPager pager = activity.findViewById(R.id.assignments_parts_pager);
        // Only the pager itself has the pager's id, so this find waits until the text appears
        // anywhere in the pager, meaning the adapter has built the page. The loop then picks the
        // direct child that holds it and returns null if the text sits on none of them.
        waitFor(() -> find(pager, pager.getId(), text) != null, 10);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shows(pager.getChildAt(i), text)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A real image file, as a camera or gallery writes it. */
    private static void writeJpeg(OutputStream out) throws IOException {
        // A 64×48 solid blue bitmap at JPEG quality 90 is small but decodes, so the app's image
        // handling and thumbnails work on real pixels.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream passed in is closed here, so callers hand over a new stream and need no
        // try-with-resources.
        out.close();
    }

    /** The file picker, gallery or camera chooser the activity started. */
    private static Intent chooser(AssignmentActivity activity) {
        // getNextStartedActivityForResult removes the entry it returns, so each call consumes one
        // started activity; it fails if the app started its picker without ACTION_CHOOSER.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** The camera app: writes a JPEG to the EXTRA_OUTPUT uri and returns no data. */
    private void answerCamera(AssignmentActivity activity) throws IOException {
        Intent chooser = chooser(activity);
        // The camera capture intent is expected as the first of the chooser's initial intents.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shoot(capture);
        // The result carries no data, as with a camera given EXTRA_OUTPUT, so the app has to read
        // the file from the uri it created itself.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** The camera writes its JPEG to the EXTRA_OUTPUT uri; the FileProvider's root there is the external files dir. */
    private void shoot(Intent capture) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The first path segment names the FileProvider root; only with that check does the
        // mapping below hold.
        assertEquals("external_files", output.getPathSegments().get(0));
        // The root prefix is stripped from the uri path and the rest is resolved under the
        // external files dir: "/external_files/a/b.jpg" becomes external files dir + "a/b.jpg".
        writeJpeg(new FileOutputStream(new File(app().getExternalFilesDir(null), output.getPath().substring("/external_files/".length()))));
    }

    /** A picker (gallery or files) that hands back the uri of a real file. */
    private void answerPicker(AssignmentActivity activity, File file) {
        Intent chooser = chooser(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static boolean uploaded(JsonObject fileEntry, String sha1Key) {
        // The backend stores each uploaded file under dataDir/blobs, named by the sha1 the entry
        // records, so the file's existence shows the upload has finished.
        return new File(new File(backend.dataDir(), "blobs"), str(fileEntry, sha1Key)).isFile();
    }

    /** The entries of a map (images, attachments) that the backend holds and whose file reached it. */
    private static int uploadedEntries(JsonObject holder, String map, String sha1Key) {
        int count = 0;
        // Entries whose file has not arrived are not counted, so a wait on an exact count passes
        // only once all the expected uploads are done.
        for (Map.Entry<String, JsonElement> e : holder.getAsJsonObject(map).entrySet()) {
            if (uploaded(e.getValue().getAsJsonObject(), sha1Key)) {
                count++;
            }
        }
        return count;
    }


    /** The list of the popup menu that is showing (a window of its own). */
    private static ListView popupList() {
        // One idle lets the popup's window attach before the window list is read.
        waitFor(() -> true, 1);
        try {
            // WindowManagerGlobal is not public API, so it is reached by reflection; its mViews
            // list holds the root view of every window in the process, popup windows included.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied before it is scanned, so the scan does not run over the window
            // manager's own list.
            List<?> roots = new ArrayList<>((List<?>) views.get(global));
            // The scan runs from the end, so the most recently added window (the popup on top) is
            // searched before the activity's window.
            for (int i = roots.size() - 1; i >= 0; i--) {
                ListView list = listIn((View) roots.get(i));
                if (list != null) {
                    return list;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no popup list showing");
    }

    private static ListView listIn(View root) {
        // Returns the first ListView found depth-first, or null.
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) root).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** A draft with address, customer and contact filled in, as J19 leaves it; opening it starts it. */
    private String filledDraft(Type type) {
        String uuid = newDraft(type);
        // The values are applied to the local model directly as a mutation, without the UI; the
        // backend gets them at the next sync.
        Map<String, Object> values = new HashMap<>();
        values.put("address1", "Storgata 12");
        values.put("address2", "0155 Oslo");
        values.put("customer", "Bryggen Restaurant AS");
        values.put("contact", "Anne Lund");
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(uuid, values));
        return uuid;
    }

    /** Adds a part through the editor's "add part" dialog; returns the new part as the backend has it. */
    private JsonObject addPart(AssignmentActivity activity, String uuid, String title, String secondary) {
        activity.findViewById(R.id.add_assignment_part_button).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog.findViewById(R.id.assignment_part_title_edittext), title);
        type(dialog.findViewById(R.id.secondary_edittext), secondary);
        // The dialog has to accept the title and the secondary value before it is confirmed.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsonObject[] part = new JsonObject[1];
        // Every part is scanned for the title; if several parts share the title, the last one in
        // iteration order is kept.
        waitForServer(uuid, a -> {
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("parts").entrySet()) {
                if (title.equals(str(e.getValue().getAsJsonObject(), "title"))) {
                    part[0] = e.getValue().getAsJsonObject();
                }
            }
            return part[0] != null;
        });
        ViewPager pager = activity.findViewById(R.id.assignments_parts_pager);
        // After a part is added, the pager is expected to move to the new part's tab, which is
        // identified by its page title.
        waitFor(() -> title.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString()), 5);
        return part[0];
    }

    @Test
    public void editFieldsWithSuggestionsStartsTheDraft() {
        login(USER_EMAIL, USER_PASSWORD);
        String uuid = newDraft(Type.inspection);
        AssignmentActivity activity = open(uuid, Type.inspection, true);
        // The title combines the new-assignment label with the type's text.
        assertEquals("Nytt oppdrag (Rørinspeksjon)",
                ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());

        // The date picker opens on the date field; the picked day is stored at 12:00 GMT
        activity.findViewById(R.id.date_edittext).requestFocus();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog") != null, 5);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is zero-based, as in Calendar, so 5 is the sixth month. Calling
        // notifyOnDateListener delivers the picked date to the activity as a tap on OK would.
        picker.onDayOfMonthSelected(2025, 5, 3);
        picker.notifyOnDateListener();
        picker.dismiss();
        waitFor(() -> ((TextView) activity.findViewById(R.id.date_edittext)).getText().toString().contains("03."), 5);

        // Customer suggestions come from the synced register; a known customer brings its default contact
        AutoCompleteTextView customer = activity.findViewById(R.id.customer_edittext);
        // The seeded register has two customers, and the first is the one typed below.
        waitFor(() -> customer.getAdapter().getCount() == 2, 20);
        assertEquals("Bergen kommune VA", customer.getAdapter().getItem(0));
        type(customer, "Bergen kommune VA");
        AutoCompleteTextView contact = activity.findViewById(R.id.contact_edittext);
        assertEquals("Per Hansen", contact.getText().toString());
        // The contact suggestions are the customer's contacts
        type(contact, "Jo");
        // The contact adapter filters on the typed prefix within the chosen customer's contacts,
        // so exactly one match is expected.
        waitFor(() -> contact.getAdapter().getCount() == 1 && "Jon Vik".equals(contact.getAdapter().getItem(0)), 5);
        type(contact, "Jon Vik");
        type(activity.findViewById(R.id.phone_edittext), "55512345");
        type(activity.findViewById(R.id.reference_edittext), "Sak 1");
        type(activity.findViewById(R.id.po_number_edittext), "PO-1");
        type(activity.findViewById(R.id.description_edittext), "Kontroll");
        type(activity.findViewById(R.id.personnel_edittext), "Kari");
        waitForServer(uuid, a -> "Jon Vik".equals(str(a, "contact")) && "Kari".equals(str(a, "personnel")));
        TextView email = activity.findViewById(R.id.email_edittext);
        // The email is never typed; the app fills it from the chosen contact, and the wait gives
        // that lookup time.
        waitFor(() -> "jon.vik@bergen-va.test".equals(email.getText().toString()), 15);
        JsonObject a = serverAssignment(uuid);
        // The address is still empty here, so the assignment stays a draft.
        assertEquals("draft", str(a, "status"));
        // date is in epoch seconds. Dividing by 3600 and multiplying back drops minutes and
        // seconds; 1748952000 is 20242 × 86400 + 43200, that is noon GMT on the picked day.
        assertEquals(1748952000L, a.get("date").getAsLong() / 3600 * 3600);

        // Address, customer and contact filled: the draft starts
        type(activity.findViewById(R.id.location_edittext), "Strandgaten 18, 5013 Bergen");
        waitForServer(uuid, s -> "in_progress".equals(str(s, "status")));
        a = serverAssignment(uuid);
        assertEquals("Bergen kommune VA", str(a, "customer"));
        assertEquals("jon.vik@bergen-va.test", str(a, "email"));
        assertEquals("55512345", str(a, "phone"));
        assertEquals("Sak 1", str(a, "reference"));
        assertEquals("PO-1", str(a, "po_number"));
        assertEquals("Kontroll", str(a, "description"));
        // The single location text "street, postcode city" is split at the comma into address1 and
        // address2.
        assertEquals("Strandgaten 18", str(a, "address1"));
        assertEquals("5013 Bergen", str(a, "address2"));
    }

    @Test
    public void addressAutocompleteAndNavigation() {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity activity = open(INSPECTION, Type.inspection, false);
        AutoCompleteTextView location = activity.findViewById(R.id.location_edittext);
        assertEquals("Strandgaten 12, 5013 Bergen", location.getText().toString());
        location.requestFocus();
        type(location, "Kong Osc");
        // Suggestions come from a lookup on the typed text, and one hit is expected for this
        // prefix.
        waitFor(() -> location.getAdapter().getCount() == 1, 10);
        // The suggestion row, then picking it: the list writes the item's text into the field
        View row = location.getAdapter().getView(0, null, (ViewGroup) location.getParent());
        assertTrue(shows(row, "Kong Oscars gate 40") && shows(row, "5017 Bergen, Norge"));
        Object picked = location.getAdapter().getItem(0);
        // convertResultToString gives the text the dropdown would insert, and typing it replaces a
        // tap on a row of the popup window.
        type(location, ((Filterable) location.getAdapter()).getFilter().convertResultToString(picked).toString());
        assertEquals("Kong Oscars gate 40, 5017 Bergen", location.getText().toString());
        waitForServer(INSPECTION, a -> "Kong Oscars gate 40".equals(str(a, "address1")) && "5017 Bergen".equals(str(a, "address2")));

        activity.findViewById(R.id.navigation_button).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // A geo uri with 0,0 and a q query makes a maps app search for the address; the two
        // address lines are joined by a comma with no space.
        assertEquals("geo:0,0?q=Kong Oscars gate 40,5017 Bergen", maps.getData().toString());
    }

    @Test
    public void addPartsOfEachKindAndRefuseOnDraft() {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity draft = open(newDraft(Type.inspection), Type.inspection, true);
        draft.findViewById(R.id.add_assignment_part_button).performClick();
        // A draft without address, customer and contact does not accept parts.
        assertTrue(shows(latestDialog().getWindow().getDecorView(), "Oppdraget mangler informasjon"));
        latestDialog().dismiss();
        // Someone else's completed assignment can't take new parts
        AssignmentActivity completed = open(COMPLETED_FLUSHING, Type.flushing, false);
        completed.findViewById(R.id.add_assignment_part_button).performClick();
        assertTrue(shows(latestDialog().getWindow().getDecorView(), "Opppdraget er fullført"));
        latestDialog().dismiss();

        AssignmentActivity activity = open(INSPECTION, Type.inspection, false);
        JsonObject inspection = addPart(activity, INSPECTION, "Kum 2 - Kum 3", "Stikkledning");
        assertEquals("inspection", str(inspection, "type"));
        assertEquals("Kum 2 - Kum 3", str(inspection, "from"));
        // The first observation of the new part is its starting one, at position 0; its type and
        // secondary codes follow the assignment type and the secondary value chosen in the dialog.
        JsonObject start = inspection.getAsJsonObject("observations").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("SI", str(start, "type"));
        assertEquals("SL", str(start, "secondary"));
        assertEquals(0.0, start.get("position").getAsDouble(), 0.0);

        String flushingUuid = filledDraft(Type.flushing);
        AssignmentActivity flushing = open(flushingUuid, Type.flushing, true);
        // A filled draft turns in_progress after its first sync, and only then are parts added to
        // it.
        waitForServer(flushingUuid, a -> "in_progress".equals(str(a, "status")));
        JsonObject run = addPart(flushing, flushingUuid, "Spyling 1", "Hovedledning");
        JsonObject runStart = run.getAsJsonObject("observations").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("SS", str(runStart, "type"));
        assertEquals("HL", str(runStart, "secondary"));

        String pumpingUuid = filledDraft(Type.pumping);
        AssignmentActivity pumping = open(pumpingUuid, Type.pumping, true);
        waitForServer(pumpingUuid, a -> "in_progress".equals(str(a, "status")));
        JsonObject tank = addPart(pumping, pumpingUuid, "Tank 1", "Sjekkliste slamtømming");
        assertEquals("pumping", str(tank, "type"));
        // The checklist is chosen in the dialog by its description; the backend part records its
        // id, its description and one entry per checklist field.
        assertEquals(3, tank.get("checklist_id").getAsInt());
        assertEquals("Sjekkliste slamtømming", str(tank, "checklist_description"));
        assertEquals(new HashSet<>(Arrays.asList("lid_ok", "deviations", "deviation_note")), tank.getAsJsonObject("checklist_fields").keySet());
    }

    @Test
    public void photosOnAssignmentPartAndObservation() throws IOException {
        login(USER_EMAIL, USER_PASSWORD);
        // A camera app is installed
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // The package manager now resolves ACTION_IMAGE_CAPTURE, so a query for a camera activity
        // finds one.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AssignmentActivity activity = open(INSPECTION, Type.inspection, false);

        activity.findViewById(R.id.add_image_button).performClick();
        answerCamera(activity);
        // Both the original file and the annotated thumbnail the app makes from it must reach the
        // backend.
        waitForServer(INSPECTION, a -> uploadedEntries(a, "images", "imageOriginalFileSha1") == 1
                && uploadedEntries(a, "images", "imageAnnotatedThumbnailFileSha1") == 1);
        ViewGroup thumbnails = activity.findViewById(R.id.images_container);
        waitFor(() -> thumbnails.getChildCount() == 1, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.add_image_button).getVisibility());

        // The part's page is found by a text it shows.
        View page = page(activity, "12,4m");
        page.findViewById(R.id.add_image_button).performClick();
        File gallery = new File(app().getCacheDir(), "gallery.jpg");
        writeJpeg(new FileOutputStream(gallery));
        answerPicker(activity, gallery);
        // A gallery pick on the part page ends up as the part's annotated image file.
        waitForServer(INSPECTION, a -> uploadedEntries(a.getAsJsonObject("parts").getAsJsonObject(PART), "images", "imageAnnotatedFileSha1") == 1);

        // The camera app takes the memory: the editor is destroyed while it runs, and the open
        // observation dialog comes back with the photo
        find(page, R.id.background_container, "12,4m").performClick();
        latestDialog().findViewById(R.id.add_image_button).performClick();
        // Opening the observation takes the focus off the fields without landing on the date field
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog"));
        Intent chooser = chooser(activity);
        // recreate destroys the activity and builds a new one from its saved state, so the pending
        // photo result has to be handled by the new instance.
        controller.recreate();
        AssignmentActivity recreated = controller.get();
        shoot((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        // callOnActivityResult delivers the result straight to the recreated instance, which never
        // started an activity of its own that receiveResult could match.
        shadowOf(recreated).callOnActivityResult(55, Activity.RESULT_OK, null);
        // The observation dialog has to be showing again in the recreated activity.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Endre observasjon"), 10);
        waitForServer(INSPECTION, a -> uploadedEntries(a.getAsJsonObject("parts").getAsJsonObject(PART)
                .getAsJsonObject("observations").getAsJsonObject(OBSERVATION), "images", "imageOriginalFileSha1") == 2);
    }

    @Test
    public void attachFilesToAssignmentAndPart() throws IOException {
        login(USER_EMAIL, USER_PASSWORD);
        File pdf = new File(app().getExternalFilesDir(null), "befaring.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 befaring".getBytes("UTF-8"));
        AssignmentActivity activity = open(INSPECTION, Type.inspection, false);

        // The file picker answers with a content:// uri
        activity.findViewById(R.id.add_attachment_button).performClick();
        shadowOf(activity).receiveResult(chooser(activity), Activity.RESULT_OK, new Intent()
                .setData(FileProvider.getUriForFile(app(), "no.xplorit.zapit.rapportering.fileprovider", pdf)));
        waitForServer(INSPECTION, a -> uploadedEntries(a, "attachments", "attachmentOriginalFileSha1") == 1);
        JsonObject attachment = serverAssignment(INSPECTION).getAsJsonObject("attachments").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("befaring.pdf", str(attachment, "name"));
        ViewGroup tiles = activity.findViewById(R.id.attachments_container);
        // The attachment tile shows the file's type as text.
        waitFor(() -> shows(tiles, "PDF"), 5);
        // A file of a type the device doesn't know is refused
        File unknown = new File(app().getCacheDir(), "data.zzq");
        Files.write(unknown.toPath(), new byte[]{1});
        activity.findViewById(R.id.add_attachment_button).performClick();
        answerPicker(activity, unknown);
        assertEquals("Den valgte filen hadde ukjent type", ShadowToast.getTextOfLatestToast());

        page(activity, "12,4m").findViewById(R.id.add_inspection_attachment_button).performClick();
        answerPicker(activity, pdf);
        waitForServer(INSPECTION, a -> uploadedEntries(a.getAsJsonObject("parts").getAsJsonObject(PART), "attachments", "attachmentOriginalFileSha1") == 1);
    }

    @Test
    public void supportDocumentsAndRecipients() throws IOException {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity activity = open(INSPECTION, Type.inspection, false);

        // Support documents of the type open in a viewer, straight from the backend
        View support = activity.findViewById(R.id.btn_menu_support);
        // The support button becomes visible only once the type's documents have been loaded.
        waitFor(() -> support.getVisibility() == View.VISIBLE, 10);
        support.performClick();
        ListView menu = popupList();
        assertEquals("Kodeverk rørinspeksjon", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        // performItemClick with a null view goes straight to the popup's item click handling.
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer is given an http url on the backend, so the test opens that url itself to
        // check what it serves.
        try (InputStream in = new URL(viewer.getData().toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("Kodeverk for rørinspeksjon"));
        }

        // The type's preset recipient, checked as the assignment has it; unchecking and checking reach the backend
        ViewGroup recipients = activity.findViewById(R.id.recipients_container);
        waitFor(() -> recipients.getChildCount() > 0, 10);
        // The first row is the type's preset recipient; its check state reflects the assignment's
        // recipients array.
        CheckBox archive = recipients.getChildAt(0).findViewById(R.id.checkbox);
        assertEquals("Rapportarkiv", archive.getText().toString());
        assertTrue(archive.isChecked());
        archive.performClick();
        // Unchecking removes the recipient from the array altogether, and checking again adds it
        // back with its email.
        waitForServer(INSPECTION, a -> a.getAsJsonArray("recipients").size() == 0);
        archive.performClick();
        waitForServer(INSPECTION, a -> a.getAsJsonArray("recipients").size() == 1
                && "rapport@rorservice.test".equals(str(a.getAsJsonArray("recipients").get(0).getAsJsonObject(), "email")));
    }

    @Test
    public void wasteDisposalsOnTheAssignment() {
        login(USER_EMAIL, USER_PASSWORD);
        String uuid = filledDraft(Type.flushing);
        AssignmentActivity activity = open(uuid, Type.flushing, true);
        activity.findViewById(R.id.add_disposal_button).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.waste_disposal_add_button).performClick();

        // A waste type limits the disposal sites to those that take it
        AutoCompleteTextView wasteType = dialog.findViewById(R.id.waste_type_edittext);
        AutoCompleteTextView site = dialog.findViewById(R.id.disposal_location_edittext);
        // The seed has three waste types; the wait covers loading them into the adapter.
        waitFor(() -> wasteType.getAdapter().getCount() == 3, 10);
        type(wasteType, "Fettavfall");
        // Choosing a waste type refilters the site adapter at once, leaving only the sites that
        // take it.
        assertEquals(1, site.getAdapter().getCount());
        assertEquals("Mottak Kvam", site.getAdapter().getItem(0));
        type(site, "Mottak Kvam");
        type(dialog.findViewById(R.id.amount_edittext), "2.5");
        type(dialog.findViewById(R.id.comment_edittext), "Kum 3");
        dialog.findViewById(R.id.save_button).performClick();
        waitForServer(uuid, a -> a.getAsJsonObject("waste_disposals").size() == 1);
        JsonObject disposal = serverAssignment(uuid).getAsJsonObject("waste_disposals").entrySet().iterator().next().getValue().getAsJsonObject();
        // str turns a number into its string form, so the id compares as "2" whether the backend
        // stores it as a number or as a string.
        assertEquals("2", str(disposal, "waste_type_id"));
        assertEquals(1, disposal.get("disposal_location_id").getAsInt());
        assertEquals("2.5", str(disposal, "amount"));
        assertEquals("Kum 3", str(disposal, "comment"));
        ViewGroup list = dialog.findViewById(R.id.waste_disposal_list);
        // The row summary reads: waste type, "levert på", site, " - ", amount with "tonn", and the
        // comment in parentheses.
        waitFor(() -> shows(list, "Fettavfall levert på Mottak Kvam - 2.5 tonn (Kum 3)"), 5);

        // Editing the row keeps the entry
        list.getChildAt(0).findViewById(R.id.edit_button).performClick();
        // In edit mode the row has its own amount field, which the lookups here find inside the
        // row.
        type(list.getChildAt(0).findViewById(R.id.amount_edittext), "3");
        list.getChildAt(0).findViewById(R.id.save_button).performClick();
        // The edit is checked under the same uuid and the map still has one entry, so the edit
        // updated the entry rather than adding a new one.
        waitForServer(uuid, a -> a.getAsJsonObject("waste_disposals").size() == 1
                && "3".equals(str(a.getAsJsonObject("waste_disposals").getAsJsonObject(str(disposal, "uuid")), "amount")));
        waitFor(() -> shows(list, "Fettavfall levert på Mottak Kvam - 3 tonn (Kum 3)"), 5);

        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        // After delete the backend's map is empty.
        waitForServer(uuid, a -> a.getAsJsonObject("waste_disposals").size() == 0);
    }

    @Test
    public void sendReportOnlyWhenChecklistsAreFilled() {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity activity = open(PUMPING, Type.pumping, false);
        ViewGroup recipients = activity.findViewById(R.id.recipients_container);
        waitFor(() -> recipients.getChildCount() > 0, 10);
        activity.findViewById(R.id.send_button).performClick();
        // With every checklist filled, send opens PreviewActivity for this assignment.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(PUMPING, preview.getStringExtra("assignmentUuid"));

        // A new pumping part has its checklist still empty: the send names it and stays
        addPart(activity, PUMPING, "Tank 2", "Sjekkliste slamtømming");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("Du må fylle ut sjekklisten for slamtømming i fanen \"Tank 2\"", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so after the preview intent was taken
        // above, null here means send started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void completeWasteDisposalAssignment() {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity activity = open(WASTE_DISPOSAL, Type.waste_disposal, false);
        // A waste disposal assignment sends no report: the send button and the PO number row are
        // hidden and the complete button is shown instead.
        assertEquals(View.GONE, activity.findViewById(R.id.send_button).getVisibility());
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.po_number_edittext).getParent().getParent()).getVisibility());
        View complete = activity.findViewById(R.id.complete_button);
        assertEquals(View.VISIBLE, complete.getVisibility());
        complete.performClick();
        // The editor finishes at once; the completed status reaches the backend only with a later
        // sync.
        assertTrue(activity.isFinishing());
        waitForServer(WASTE_DISPOSAL, a -> "completed".equals(str(a, "status")));
    }

    @Test
    public void backOnUntouchedNewAssignmentOffersToDeleteIt() {
        login(USER_EMAIL, USER_PASSWORD);
        AssignmentActivity activity;
        String discarded;
        // The backend answers once the editor is open, as when the draft waits for the next pass; that answer is no edit
        synchronized (backend) {
            discarded = newDraft(Type.inspection);
            activity = open(discarded, Type.inspection, true);
        }
        waitForServer(discarded, a -> true);
        // Back is pressed only once no sync is running, so no answer can arrive while the question
        // is showing.
        waitFor(() -> !app().getModelSyncManager().getCurrentlySynchronizingSubject().blockingFirst().currentlySynchronizing, 10);
        activity.onBackPressed();
        AlertDialog question = latestDialog();
        assertTrue(shows(question.getWindow().getDecorView(), "Slette oppdraget?"));
        // The positive button deletes the draft and the negative one keeps it; both close the
        // editor.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing, 5);

        String kept = newDraft(Type.inspection);
        AssignmentActivity second = open(kept, Type.inspection, true);
        second.onBackPressed();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(second::isFinishing, 5);

        // Once something is typed, Back just leaves
        String edited = newDraft(Type.inspection);
        AssignmentActivity third = open(edited, Type.inspection, true);
        type(third.findViewById(R.id.reference_edittext), "Sak 2");
        // The typed reference must be in the local model before Back, or the draft would still
        // count as untouched.
        waitFor(() -> "Sak 2".equals(app().getModelSyncManager().getAssignmentObservable(edited).blockingFirst().reference), 5);
        Dialog before = ShadowDialog.getLatestDialog();
        third.onBackPressed();
        assertTrue(third.isFinishing());
        // The latest dialog is still the object from before Back, so no question was shown.
        assertTrue(before == ShadowDialog.getLatestDialog());

        // Deletion is soft: the record stays on the backend with a positive deleted_at.
        waitForServer(discarded, a -> a.get("deleted_at").getAsLong() > 0);
        waitForServer(kept, a -> true);
        // The kept draft has deleted_at 0.
        assertEquals(0, serverAssignment(kept).get("deleted_at").getAsLong());
        // The deleted draft must also drop out of the local assignment list.
        waitFor(() -> app().getModelSyncManager().getAssignmentListObservable().blockingFirst().stream()
                .noneMatch(a -> a.uuid.equals(discarded)), 10);
    }
}
