/*
 * Tests the work-log screen end to end, opening it for a given work log, editing it through its
 * views and dialogs, and checking each change on the backend. Each test starts a fresh backend and
 * logs in, opens the screen with `open`, acts on the views, and then calls `onBackend`.
 * `onBackend` starts a model sync and polls the backend's copy of the work log until a condition
 * holds. The `controller` and `activity` fields are shared by the helpers and reset by each
 * `open`. One test re-reads `activity` after the activity is recreated.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.gcacace.signaturepad.views.SignaturePad;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import java.util.function.Predicate;

import no.melmeren.apps.jtr.oppdrag.activity.WorkLogActivity;

/** The work-log screen (J47–J53), opened as MainActivity opens it, with every edit checked on the backend. */
public class WorkLogActivityTest extends AppTestCase {

    /** Kari's work log in progress: one waste type, one work row, one order line. */
    static final String IN_PROGRESS = "443e37ed-97f2-4c26-8f26-0d36878e9d2b";
    /** Kari's available work log, first in execution order. */
    static final String AVAILABLE = "3fd3c115-1783-4601-8720-a02648ff9cc6";

    /**
     * Set by each `open` and kept so a test can recreate the activity and reach the new instance.
     */
    private ActivityController<WorkLogActivity> controller;
    /**
     * The instance that `view` and the dialog lookups act on; it must be reassigned after
     * `controller.recreate()`.
     */
    private WorkLogActivity activity;

    /**
     * Runs before every test, so each test starts with its own backend and a logged-in session.
     */
    @Before
    public void freshBackend() throws Exception {
        startBackend();
        login(USER_EMAIL, USER_PASSWORD);
    }

    /**
     * Builds the launch intent with the work-log uuid as an extra and runs the activity through
     * `setup()`, which creates, starts and resumes it. It then waits until the screen shows its
     * data before any test touches the views.
     */
    private WorkLogActivity open(String uuid) {
        Intent intent = new Intent(app(), WorkLogActivity.class)
                .putExtra(WorkLogActivity.INTENT_EXTRA_WORK_LOG_UUID, uuid);
        // Overwrites the fields on every call, so a second `open` in one test leaves the earlier
        // activity unreachable through `view`.
        controller = Robolectric.buildActivity(WorkLogActivity.class, intent).setup();
        activity = controller.get();
        // An empty operator field means the work log has not been bound to the views yet, so up to
        // 20 is allowed for it to fill.
        waitFor(() -> ((EditText) activity.findViewById(R.id.operator_edittext)).getText().length() > 0, 20);
        return activity;
    }

    /** The backend's copy of the work log, once it matches after a sync. */
    private JsonObject onBackend(String uuid, Predicate<JsonObject> condition) {
        // One sync is triggered before polling. Later edits that reach the backend during the wait
        // are only seen if the sync manager sends them without a further trigger.
        app().getModelSyncManager().triggerModelSync();
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            // Reads the shared backend state under its own lock, so the condition and the copy see
            // one consistent snapshot.
            synchronized (backend) {
                JsonObject w = backend.tenantState(1).getAsJsonObject("work_logs").getAsJsonObject(uuid);
                if (condition.test(w)) {
                    // A deep copy is taken inside the lock because the live object can still
                    // change after the lock is released. The array cell carries it out of the
                    // lambda, which cannot assign a local variable.
                    found[0] = w.deepCopy();
                    return true;
                }
                return false;
            }
        }, 30);
        return found[0];
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The always-true condition ends this `waitFor` on its first check. It is called only for
        // the work `waitFor` does around that check.
        waitFor(() -> true, 1);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns null for a null object, a missing key or a JSON null. Otherwise it returns the
     * value's string form, so a number stored as 1.5 comes back as "1.5".
     */
    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    @Test
    public void generalFieldsReachTheBackendAndExtraOperatorsShowHourColumns() {
        open(IN_PROGRESS);
        TextView subtitle = activity.getSupportActionBar().getCustomView().findViewById(R.id.title_textview_sub);
        assertTrue(subtitle.getText().toString().startsWith("Hausmarkveien 4, 5700 Voss ("));
        // The seeded work row sits at child index 1 of the container, and new rows are appended
        // after it.
        View row = ((ViewGroup) view(R.id.work_rows_container)).getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.hours_2_container).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.hours_3_container).getVisibility());

        ((EditText) view(R.id.po_number_edittext)).setText("PO-77");
        ((Spinner) view(R.id.department_spinner)).setSelection(2);
        ((Spinner) view(R.id.extra_operator_count_spinner)).setSelection(3);
        view(R.id.fixed_price_checkbox).performClick();
        view(R.id.customer_no_report_checkbox).performClick();
        view(R.id.work_type_checkbox_leak_test).performClick();
        view(R.id.work_type_checkbox_cleaning_plugs).performClick();
        ((EditText) view(R.id.work_log_note_edittext)).setText("Ny merknad");
        // Raising the extra-operator count to 3 adds hour columns up to the fourth: columns 1 to 4
        // show, while 5 stays hidden. With the seeded count, only column 2 shows beyond the first.
        waitFor(() -> row.findViewById(R.id.hours_4_container).getVisibility() == View.VISIBLE, 5);
        assertEquals(View.GONE, row.findViewById(R.id.hours_5_container).getVisibility());

        // The note is the last field edited, so the test waits on it and then checks every other
        // field on that same copy.
        JsonObject w = onBackend(IN_PROGRESS, o -> "Ny merknad".equals(str(o, "note")));
        assertEquals("PO-77", str(w, "po_number"));
        assertEquals(3, w.get("additional_operator_count").getAsInt());
        assertTrue(w.get("fixed_price").getAsBoolean());
        assertTrue(w.get("customer_no_report").getAsBoolean());
        assertTrue(w.getAsJsonObject("work_types").get("leak_test").getAsBoolean());
        // `performClick` toggles the checkbox, so false here means the seeded value was true
        // before the click.
        assertFalse(w.getAsJsonObject("work_types").get("cleaning_plugs").getAsBoolean());
        // Spinner position 2 is asserted to send department id 1, so positions and ids are not the
        // same numbers.
        assertEquals(1, w.getAsJsonObject("department").get("id").getAsInt());
    }

    @Test
    public void completingSendsTheSubOrderFlagAndStartingMakesTheNextEditable() {
        open(IN_PROGRESS);
        View complete = activity.getSupportActionBar().getCustomView().findViewById(R.id.complete_button);
        assertEquals(View.VISIBLE, complete.getVisibility());
        // Completing asks for confirmation in a dialog that also carries the sub-order checkbox.
        // Only the positive button sends the status change.
        complete.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.work_log_sub_order_completed_checkbox)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The screen closes as soon as completion is confirmed, before the backend has the new
        // status.
        assertTrue(activity.isFinishing());
        JsonObject done = onBackend(IN_PROGRESS, o -> "completed".equals(str(o, "status")));
        assertTrue(done.get("sub_order_completed").getAsBoolean());

        // The available work log is read-only until the user has seen its info and started it
        open(AVAILABLE);
        View actionBar = activity.getSupportActionBar().getCustomView();
        // Editing fields are disabled while the work log has not been started.
        assertFalse(view(R.id.po_number_edittext).isEnabled());
        assertFalse(view(R.id.fixed_price_checkbox).isEnabled());
        assertEquals(View.GONE, actionBar.findViewById(R.id.start_button).getVisibility());
        // The start button only appears after the order info has been opened.
        view(R.id.order_info_button).performClick();
        waitFor(() -> actionBar.findViewById(R.id.start_button).getVisibility() == View.VISIBLE, 5);
        actionBar.findViewById(R.id.start_button).performClick();
        // Starting also asks for confirmation. After the positive press the fields become editable
        // and the complete button shows.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> view(R.id.po_number_edittext).isEnabled(), 5);
        assertTrue(view(R.id.fixed_price_checkbox).isEnabled());
        assertEquals(View.VISIBLE, actionBar.findViewById(R.id.complete_button).getVisibility());
        // Both the status and the seen-info flag must reach the backend together for this wait to
        // end.
        onBackend(AVAILABLE, o -> "in_progress".equals(str(o, "status")) && o.get("has_seen_info").getAsBoolean());
    }

    @Test
    public void signatureByTheOperatorIsUploadedAndNamedInTheWorkLog() {
        open(IN_PROGRESS);
        // Ticking "no report" asks for a signature, also when the tick's own edit reaches the model first
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The single scheduler is swapped for the trampoline for this click alone, so any
        // single-scheduler work the tick starts runs at once on the calling thread. That lets the
        // tick's own edit reach the model before the signature prompt is decided.
        view(R.id.customer_no_report_checkbox).performClick();
        // Clearing the handler returns the single scheduler to normal for the rest of the test,
        // which the later signature upload relies on.
        RxJavaPlugins.setSingleSchedulerHandler(null);
        assertTrue(MainScreenTest.dialogText().contains("Innhent signatur"));
        press(DialogInterface.BUTTON_NEGATIVE);

        view(R.id.sign_work_log_button).performClick();
        AlertDialog sign = (AlertDialog) ShadowDialog.getLatestDialog();
        SignaturePad pad = sign.findViewById(R.id.signature_pad);
        // The pad must have a size before touches can draw on it, so the test waits for its
        // layout.
        waitFor(() -> pad.getWidth() > 0, 5);
        // Confirming stays disabled while the pad is empty.
        assertFalse(sign.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        long t = SystemClock.uptimeMillis();
        // One stroke is drawn: down, two moves and up, 50 ms apart and inside the pad's area. That
        // is enough to enable the positive button.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 40, 0));
        assertTrue(sign.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) sign.findViewById(R.id.signing_type_operator)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);

        // The wait ends once exactly one signature is stored, and the only entry is then read
        // back.
        JsonObject w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("signatures").size() == 1);
        JsonObject signature = w.getAsJsonObject("signatures").entrySet().iterator().next().getValue().getAsJsonObject();
        assertTrue(signature.get("signed_by_operator").getAsBoolean());
        assertFalse(signature.get("signed_before_completed").getAsBoolean());
        assertEquals(2, signature.get("user_id").getAsInt());
        // Uploaded files are stored under `blobs` and named by the signature's SHA-1, so the
        // file's presence shows the image bytes arrived, not just the metadata.
        File blob = new File(backend.dataDir(), "blobs/" + str(signature, "signature_file_sha1"));
        // Sync is triggered on every check because the upload can take more passes than the
        // metadata.
        waitFor(() -> {
            app().getModelSyncManager().triggerModelSync();
            return blob.isFile();
        }, 30);
    }

    @Test
    public void workRowsWithHoursProductAndWasteAmountsAddAndDelete() {
        open(IN_PROGRESS);
        ViewGroup rows = view(R.id.work_rows_container);
        ViewGroup headings = view(R.id.waste_type_names_container);
        Spinner addWasteType = view(R.id.add_waste_type_spinner);
        // The add spinner offers three entries before a type is added and two after. A chosen
        // waste type leaves the offer list.
        assertEquals(3, addWasteType.getCount());
        addWasteType.setSelection(1);
        waitFor(() -> headings.getChildCount() == 2, 5);
        assertEquals(2, addWasteType.getCount());
        view(R.id.add_work_row_button).performClick();
        // Two children are there before the add, so the new row is the third.
        waitFor(() -> rows.getChildCount() == 3, 5);

        // The new row's tag holds its uuid, which is also its key in the backend's `work_rows`.
        View row = rows.getChildAt(2);
        ((EditText) row.findViewById(R.id.note_edittext)).setText("Spyling");
        ((EditText) row.findViewById(R.id.hours_1_edittext)).setText("7,5");
        ((EditText) row.findViewById(R.id.hours_2_100pct_edittext)).setText("1,5");
        ((Spinner) row.findViewById(R.id.product_spinner)).setSelection(1);
        // Each row has one amount field per waste-type column. Index 1 is the newly added type,
        // because the seeded type is at index 0.
        ViewGroup amounts = row.findViewById(R.id.waste_types_input_container);
        ((EditText) amounts.getChildAt(1)).setText("2");
        row.findViewById(R.id.date_textview).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `updateDate` takes a zero-based month, so the month number stored on the backend is one
        // higher than the number passed here.
        picker.updateDate(2025, 4, 27);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) row.findViewById(R.id.date_textview)).getText().length() > 0, 5);

        // The seeded row and the seeded waste type go
        rows.getChildAt(1).findViewById(R.id.delete_row_button).performClick();
        // Deleting a work row needs confirmation, while deleting a waste-type heading below takes
        // effect on the click alone.
        press(DialogInterface.BUTTON_POSITIVE);
        headings.getChildAt(0).findViewById(R.id.waste_type_delete_button).performClick();
        waitFor(() -> rows.getChildCount() == 2 && headings.getChildCount() == 1, 5);
        // The row left shows its values and still takes edits
        View kept = rows.getChildAt(1);
        // With the seeded type gone, the new type's amount moves from index 1 to index 0 of the
        // row's amount fields.
        EditText keptAmount = (EditText) ((ViewGroup) kept.findViewById(R.id.waste_types_input_container)).getChildAt(0);
        assertEquals("Spyling", ((EditText) kept.findViewById(R.id.note_edittext)).getText().toString());
        assertEquals("2", keptAmount.getText().toString());
        ((EditText) kept.findViewById(R.id.hours_1_edittext)).setText("8");
        // Both the comma typed earlier ("1,5") and the dot typed here are asserted below to reach
        // the backend with a dot.
        keptAmount.setText("2.5");

        // The hours value of "8" is the last edit, so waiting for it makes sure the later edits,
        // not the first ones, are what the copy holds.
        JsonObject w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("work_rows").size() == 1
                && o.getAsJsonObject("waste_types").size() == 1
                && "8".equals(str(o.getAsJsonObject("work_rows").getAsJsonObject((String) row.getTag()), "hours_1")));
        String wasteTypeUuid = w.getAsJsonObject("waste_types").keySet().iterator().next();
        assertEquals("Fettavfall", str(w.getAsJsonObject("waste_types").getAsJsonObject(wasteTypeUuid), "name"));
        JsonObject r = w.getAsJsonObject("work_rows").getAsJsonObject((String) row.getTag());
        assertEquals("Spyling", str(r, "note"));
        // The comma decimal "1,5" typed earlier arrives as "1.5".
        assertEquals("1.5", str(r, "hours_2_100pct"));
        assertEquals("1001", str(r, "product_no"));
        assertEquals("2025-05-27", str(r, "date"));
        // Waste amounts are keyed by waste-type uuid inside the row.
        assertEquals("2.5", str(r.getAsJsonObject("waste_amounts"), wasteTypeUuid));
    }

    @Test
    public void workDescriptionsAddEditAndDelete() {
        open(IN_PROGRESS);
        ViewGroup descriptions = view(R.id.work_descriptions_container);
        view(R.id.add_work_description_button).performClick();
        // A new description is appended after child 0, and its tag is its uuid in the backend's
        // `work_descriptions`.
        waitFor(() -> descriptions.getChildCount() == 2, 5);
        View d = descriptions.getChildAt(1);
        ((Spinner) d.findViewById(R.id.type_spinner)).setSelection(3);
        ((Spinner) d.findViewById(R.id.material_spinner)).setSelection(1);
        ((EditText) d.findViewById(R.id.dimension_edittext)).setText("160");
        ((EditText) d.findViewById(R.id.length_edittext)).setText("12");
        ((EditText) d.findViewById(R.id.from_edittext)).setText("K1");
        ((EditText) d.findViewById(R.id.to_edittext)).setText("K2");
        d.findViewById(R.id.extra_checkbox).performClick();
        d.findViewById(R.id.deviation_checkbox).performClick();
        ((EditText) d.findViewById(R.id.note_edittext)).setText("Rotinntrenging");

        // The note is set last, so the wait is on that note together with the description count.
        JsonObject w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("work_descriptions").size() == 1
                && "Rotinntrenging".equals(str(o.getAsJsonObject("work_descriptions").getAsJsonObject((String) d.getTag()), "note")));
        JsonObject saved = w.getAsJsonObject("work_descriptions").getAsJsonObject((String) d.getTag());
        assertEquals("AV", str(saved, "type"));
        assertEquals("PVC", str(saved, "material"));
        assertEquals("160", str(saved, "dimension"));
        assertEquals("12", str(saved, "length"));
        assertEquals("K1", str(saved, "from"));
        assertEquals("K2", str(saved, "to"));
        assertTrue(saved.get("extra").getAsBoolean());
        assertTrue(saved.get("deviation").getAsBoolean());

        d.findViewById(R.id.delete_row_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> descriptions.getChildCount() == 1, 5);
        // After the confirmed delete the backend map must be empty, not merely lack the note.
        onBackend(IN_PROGRESS, o -> o.getAsJsonObject("work_descriptions").size() == 0);
    }

    @Test
    public void orderLineFromAProductWithUnitAndTotalAndDelete() {
        open(IN_PROGRESS);
        ViewGroup lines = view(R.id.order_lines_container);
        view(R.id.add_order_line_button).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog cannot be confirmed until a product is chosen.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RadioGroup) add.findViewById(R.id.products_radio_group)).getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The seeded order line sits at index 1, and the new line from the chosen product is
        // appended at index 2.
        waitFor(() -> lines.getChildCount() == 3, 5);

        View line = lines.getChildAt(2);
        // The chosen product's price is asserted as "45.5", and the starting total shows that same
        // figure.
        assertEquals("45.5", ((TextView) line.findViewById(R.id.total_textview)).getText().toString());
        ((EditText) line.findViewById(R.id.amount_edittext)).setText("10");
        ((Spinner) line.findViewById(R.id.unit_spinner)).setSelection(2);
        // The total is recomputed from amount and price: 10 × 45.5 = 455, shown without a decimal
        // part.
        waitFor(() -> "455".equals(((TextView) line.findViewById(R.id.total_textview)).getText().toString()), 5);
        // The seeded line is deleted, so the backend should end with only the new line.
        lines.getChildAt(1).findViewById(R.id.delete_row_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lines.getChildCount() == 2, 5);

        // Unit spinner position 2 is asserted to send "time", and the wait also requires the
        // seeded line to be gone.
        JsonObject w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("order_lines").size() == 1
                && "time".equals(str(o.getAsJsonObject("order_lines").getAsJsonObject((String) line.getTag()), "unit")));
        JsonObject saved = w.getAsJsonObject("order_lines").getAsJsonObject((String) line.getTag());
        assertEquals("Rørinspeksjon", str(saved, "name"));
        assertEquals("45.5", str(saved, "price"));
        assertEquals("10", str(saved, "amount"));
        assertEquals("455", str(saved, "total"));
        assertEquals("1002", str(saved.getAsJsonObject("product"), "no"));
    }

    @Test
    public void photoFromTheCameraAndVideoFromThePickerAreUploadedRenamedAndDeleted() throws Exception {
        // A camera app is installed; the chooser offers it with the FileProvider output
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering an activity for the image-capture action lets the app find a camera, so its
        // chooser carries a capture intent in `EXTRA_INITIAL_INTENTS`.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open(IN_PROGRESS);
        view(R.id.add_image_button).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = shot.intent;
        // The capture intent carries the output URI the camera must write to, which the test reads
        // back.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes its photo into the file the URI names (FileProvider's external_files root)
        File photoFile = new File(app().getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The system recreated the screen while the camera app was open
        controller.recreate();
        // After `recreate` the controller holds a new activity instance, so `activity` must be
        // re-read before the result is delivered.
        activity = controller.get();
        // The result goes to the recreated activity with the original request code and no data.
        // The photo can only be found if the output location survived recreation.
        shadowOf(activity).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        ViewGroup images = view(R.id.images_container);
        waitFor(() -> images.getChildCount() == 1, 10);

        // The gallery hands over a picture already on the device; its type gives the extension
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // The extension map is set up so the picked files get their extensions from the file type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "kum.png");
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.add_image_button).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery answers with a file URI in the result data rather than writing to an output
        // URI.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> images.getChildCount() == 2, 10);
        JsonObject w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("images").size() == 2);
        Set<String> originals = new HashSet<>();
        // The greedy pattern drops everything up to the last dot, so a filename such as "a.b.png"
        // gives "png". The set then has to be exactly one JPEG and one PNG.
        for (Map.Entry<String, JsonElement> image : w.getAsJsonObject("images").entrySet()) {
            originals.add(str(image.getValue().getAsJsonObject(), "imageOriginalFilename").replaceAll("^.*\\.", ""));
        }
        assertEquals(new HashSet<>(Arrays.asList("jpg", "png")), originals);
        JsonObject image = w.getAsJsonObject("images").entrySet().iterator().next().getValue().getAsJsonObject();
        File imageBlob = new File(backend.dataDir(), "blobs/" + str(image, "imageAnnotatedFileSha1"));

        // The file picker hands over the path of a video on the device
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "kum.mp4");
        picked.getParentFile().mkdirs();
        // The content is arbitrary bytes; only the file's extension and its upload are checked.
        Files.write(picked.toPath(), "not really a video".getBytes("UTF-8"));
        view(R.id.upload_video_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ViewGroup videos = view(R.id.video_list);
        waitFor(() -> videos.getChildCount() == 1, 10);
        EditText name = videos.getChildAt(0).findViewById(R.id.video_filename_edittext);
        // A picked video is given a default name built from the work log's site name and the
        // file's extension.
        assertEquals("Hausmarkveien 4.mp4", name.getText().toString());
        w = onBackend(IN_PROGRESS, o -> o.getAsJsonObject("videos").size() == 1);
        JsonObject video = w.getAsJsonObject("videos").entrySet().iterator().next().getValue().getAsJsonObject();
        File videoBlob = new File(backend.dataDir(), "blobs/" + str(video, "sha1"));
        // The blob files for both the image and the video are awaited, triggering a sync on each
        // check as the uploads may take several passes.
        waitFor(() -> {
            app().getModelSyncManager().triggerModelSync();
            return imageBlob.isFile() && videoBlob.isFile();
        }, 30);

        // The user types on while the model still answers an earlier keystroke
        CountDownLatch firstApplied = new CountDownLatch(1);
        // `firstApplied` signals that the single-scheduler thread has reached the blocker, so the
        // work the first keystroke queued ahead of it has already run. `hold` then keeps that
        // thread blocked while the second keystroke is typed.
        CountDownLatch hold = new CountDownLatch(1);
        // Focus is on the field, so the edits count as typing in progress.
        name.requestFocus();
        name.setText("Kum 1.mp4");
        // The blocker is queued after the first keystroke's work on the same single thread, so it
        // only starts once that work is done.
        Schedulers.single().scheduleDirect(() -> {
            firstApplied.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The second keystroke is made while the single thread is held, so its own model work has
        // not run yet.
        name.setText("Kum 12.mp4");
        // This wait ensures the first edit has been applied before main-thread callbacks are
        // flushed.
        firstApplied.await();
        // This runs the main-thread callbacks answering the first keystroke. The field must keep
        // "Kum 12.mp4" rather than being reset to the older "Kum 1.mp4".
        ShadowLooper.idleMainLooper();
        hold.countDown();
        // The check comes after the hold is released, and the backend must then end with the later
        // name too.
        assertEquals("Kum 12.mp4", name.getText().toString());
        onBackend(IN_PROGRESS, o -> o.getAsJsonObject("videos").size() == 1
                && "Kum 12.mp4".equals(str(o.getAsJsonObject("videos").entrySet().iterator().next().getValue().getAsJsonObject(), "name")));
        videos.getChildAt(0).findViewById(R.id.video_delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> videos.getChildCount() == 0, 5);
        onBackend(IN_PROGRESS, o -> o.getAsJsonObject("videos").size() == 0);
    }
}
