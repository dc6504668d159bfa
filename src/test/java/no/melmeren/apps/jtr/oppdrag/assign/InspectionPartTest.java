/*
 * Tests the inspection part page of the assignment editor by opening an inspection assignment in
 * the part pager and driving its fields, dialogs, pickers and video player. Each change is
 * confirmed by `syncUntil`, which waits until the backend's copy of the part meets a condition, or
 * by reading `backendPart`. The helpers find observation rows by the code in their heading, read
 * observations from backend JSON, and pick an hour on the clock editor by touching its dial. The
 * backend is started once before all the class's tests.
 */
package no.melmeren.apps.jtr.oppdrag.assign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.view.ClockButton;
import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;

/** The inspection part page of the assignment editor (J33–J38). */
public class InspectionPartTest extends PartPagerTestCase {

    /**
     * The uuid of the seeded observation whose row heading carries the code RB.
     */
    static final String RB_OBSERVATION = "bd79d502-5e66-4529-91ff-7a69bc8da4a3";
    /**
     * The uuid of the seeded start-of-inspection entry, whose row heading carries the code SI.
     */
    static final String SI_OBSERVATION = "5aa64ba5-d498-4c7f-9fdd-7ae4a8d9ebb1";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /** The observation row whose heading names the code, e.g. "(RB". */
    View observationRow(String code) {
        // Scans the rows in order and returns the first whose heading contains "(" followed by the
        // code. It returns null when none does.
        ViewGroup container = page().findViewById(R.id.observations_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // This is a prefix match after the parenthesis, so a code "R" would also match a
            // heading containing "(RB".
            if (((TextView) row.findViewById(R.id.heading_textview)).getText().toString().contains("(" + code)) {
                return row;
            }
        }
        return null;
    }

    static JsonObject observation(JsonObject part, String uuid) {
        // A missing "observations" object gives null here, and a missing uuid gives null through
        // Gson's `getAsJsonObject`. Deletion checks rely on that null.
        return part.has("observations") ? part.getAsJsonObject("observations").getAsJsonObject(uuid) : null;
    }

    static JsonObject observationOfType(JsonObject part, String code) {
        // Returns the first observation whose "type" equals the code, in the JSON object's
        // iteration order. It expects the part to have an "observations" object.
        for (Map.Entry<String, com.google.gson.JsonElement> e : part.getAsJsonObject("observations").entrySet()) {
            if (code.equals(str(e.getValue().getAsJsonObject(), "type"))) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** Taps the clock editor of the popup at the given hour and confirms. */
    void pickClock(View clockButton, int hour) {
        // Opening the clock button shows the editor in a popup window, which is found as the
        // latest popup.
        click(clockButton);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ClockEditor editor = popup.getContentView().findViewById(R.id.clock_editor);
        // The editor is measured and laid out at a fixed 400×400, so touch coordinates fall on a
        // dial centred at (200, 200).
        editor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 400, 400);
        // Hour 3 is at angle 0, and each hour adds π/6 clockwise on screen, since y grows
        // downward. For hour 3: cos 0 = 1, so x = 350 and y = 200, right of centre; hour 12 gives
        // angle −π/2 and the point (200, 50) at the top.
        double angle = (hour - 3) * Math.PI / 6;
        // The touch is placed 150 px from the centre, inside the 200 px half-width of the dial.
        float x = 200 + (float) (Math.cos(angle) * 150);
        float y = 200 + (float) (Math.sin(angle) * 150);
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point and time act as a tap, then the popup's OK button
        // confirms the chosen hour.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        click(popup.getContentView().findViewById(R.id.clock_edit_ok_button));
    }

    @Test
    public void inspectionFieldsOfferSuggestionsAndReachTheBackend() {
        open(INSPECTION, LightweightAssignment.Type.inspection);
        View page = page();
        EditText from = page.findViewById(R.id.from_edittext);
        AutoCompleteTextView weather = page.findViewById(R.id.weather_edittext);
        assertEquals("Kum 1", from.getText().toString());
        assertEquals("Opphold", weather.getText().toString());
        // The weather field offers three suggestions, with "Regn" asserted at index 1.
        assertEquals(3, weather.getAdapter().getCount());
        assertEquals("Regn", weather.getAdapter().getItem(1));
        from.setText("Kum 1A");
        weather.setText("Regn");
        ((EditText) page.findViewById(R.id.conclusion_edittext)).setText("Røret er i god stand");
        // All three edits must be on the backend together before this wait ends.
        syncUntil(INSPECTION, INSPECTION_PART, p -> "Kum 1A".equals(str(p, "from"))
                && "Regn".equals(str(p, "weather")) && "Røret er i god stand".equals(str(p, "conclusion")));
    }

    @Test
    public void observationsAreAddedEditedAndDeleted() {
        open(INSPECTION, LightweightAssignment.Type.inspection);

        // Add: type, position, grade and a clock from the clock editor
        assertEquals(2, ((ViewGroup) page().findViewById(R.id.observations_container)).getChildCount());
        // The page starts with the two seeded rows, so the new observation becomes a third.
        click(page().findViewById(R.id.add_observation_button));
        AlertDialog add = dialog();
        ((AutoCompleteTextView) add.findViewById(R.id.type_edittext)).setText("Sprekker (SR)");
        ((EditText) add.findViewById(R.id.position_edittext)).setText("5,5");
        ((AutoCompleteTextView) add.findViewById(R.id.grade_edittext)).setText("3");
        // An SR type needs a clock, so the dialog cannot be confirmed until one is picked.
        assertFalse("a clock type needs a clock", add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ClockButton clockButton = add.findViewById(R.id.clock_button);
        // Picking hour 3 shows as "Kl 3" on the button and is stored as clock "3".
        pickClock(clockButton, 3);
        assertEquals("Kl 3", clockButton.getText().toString());
        press(add, AlertDialog.BUTTON_POSITIVE);
        syncUntil(INSPECTION, INSPECTION_PART, p -> observationOfType(p, "SR") != null);
        JsonObject added = observationOfType(backendPart(INSPECTION, INSPECTION_PART), "SR");
        assertEquals("3", added.get("grade").getAsString());
        assertEquals("3", added.get("clock").getAsString());
        // The comma decimal "5,5" typed in the dialog is stored as the number 5.5.
        assertEquals(5.5, added.get("position").getAsDouble(), 0.001);
        // The uuid is kept so the deletion at the end can check for exactly this observation.
        String addedUuid = added.get("uuid").getAsString();

        // Edit the seeded RB observation from its row
        waitFor(() -> observationRow("SR") != null, 10);
        // Waiting for the SR row first makes sure the list has been rebuilt, so these row lookups
        // read the current views.
        click(observationRow("RB").findViewById(R.id.background_container));
        AlertDialog edit = dialog();
        EditText position = edit.findViewById(R.id.position_edittext);
        // The stored position is shown with a comma, and "13,0" typed below is stored as 13.0.
        assertEquals("12,4", position.getText().toString());
        position.setText("13,0");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // This wait reads the seeded RB entry by uuid, not by type.
        syncUntil(INSPECTION, INSPECTION_PART, p -> observation(p, RB_OBSERVATION).get("position").getAsDouble() == 13.0);

        // The start-of-inspection entry: an edited one is saved
        click(observationRow("SI").findViewById(R.id.background_container));
        AlertDialog start = dialog();
        EditText remark = start.findViewById(R.id.remark_edittext);
        assertEquals("Kum 1", remark.getText().toString());
        remark.setText("Kum 1, bunnledning");
        press(start, AlertDialog.BUTTON_POSITIVE);
        syncUntil(INSPECTION, INSPECTION_PART, p -> "Kum 1, bunnledning".equals(observation(p, SI_OBSERVATION).get("remark").getAsString()));
        // After the start entry's remark is edited, the part's title is asserted as "Kum 1 - Kum
        // 2" on the backend.
        assertEquals("Kum 1 - Kum 2", str(backendPart(INSPECTION, INSPECTION_PART), "title"));

        // Delete the added one; the start row has no delete button
        assertEquals(View.GONE, observationRow("SI").findViewById(R.id.delete_observation_button).getVisibility());
        // The start row's delete button is hidden, so only the added SR observation is deleted
        // here.
        click(observationRow("SR").findViewById(R.id.delete_observation_button));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        syncUntil(INSPECTION, INSPECTION_PART, p -> observation(p, addedUuid) == null);
    }

    @Test
    public void newObservationWithPhotoIsDroppedOnCancel() throws Exception {
        open(INSPECTION, LightweightAssignment.Type.inspection);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A registered camera activity makes the app offer a capture intent with an output URI in
        // its chooser.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        click(page().findViewById(R.id.add_observation_button));
        AlertDialog add = dialog();
        // The image button inside the add dialog starts the camera chooser before the observation
        // is confirmed.
        click(add.findViewById(R.id.add_image_button));
        // The camera app writes its shot to the output it was given and answers without data
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(120, 90, 60));
        // (the file behind the app's FileProvider output, as the camera's write lands there)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output path with its FileProvider root stripped is resolved under
        // `getExternalFilesDir(null)`, and the JPEG is written there as a camera would.
        try (OutputStream out = new FileOutputStream(new File(app().getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", "")))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with no data, so the app must take the shot from the output it handed
        // out.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // A one-element array lets the lambda pass the found uuid out, since a lambda cannot
        // assign a local variable.
        String[] uuid = new String[1];
        syncUntil(INSPECTION, INSPECTION_PART, p -> {
            for (Map.Entry<String, com.google.gson.JsonElement> e : p.getAsJsonObject("observations").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                // An observation carrying an image already reaches the backend while the add
                // dialog is still open. It is told apart by not being the seeded RB entry and by
                // having exactly one image.
                if (!e.getKey().equals(RB_OBSERVATION) && o.has("images") && o.getAsJsonObject("images").size() == 1) {
                    uuid[0] = e.getKey();
                    return true;
                }
            }
            return false;
        });
        ViewGroup images = add.findViewById(R.id.images_container);
        waitFor(() -> images.getChildCount() == 1, 30);

        // Cancelling the dialog must remove the observation that was stored with its photo.
        press(add, AlertDialog.BUTTON_NEGATIVE);
        syncUntil(INSPECTION, INSPECTION_PART, p -> observation(p, uuid[0]) == null);
    }

    @Test
    public void reopenedPageShowsNewImagesAndKeepsAnOldCodedObservation() {
        open(INSPECTION, LightweightAssignment.Type.inspection);
        // An observation stored under the old code TE (now DE) arrives, and the editor is opened again
        String old = "6f1d2c3b-8a4e-4c5d-9e7f-0a1b2c3d4e5f";
        // The mutation is applied straight to the local model, as if it had arrived by sync. It
        // stores an observation under the code TE with a secondary value of 150.
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION, "parts", Map.of(INSPECTION_PART,
                Map.of("observations", Map.of(old, Map.of("uuid", old, "type", "TE", "secondary", "150", "position", 20f))))));
        // Launching again rebuilds the editor, so the page reads the model that now holds the
        // old-coded entry.
        launch(INSPECTION, LightweightAssignment.Type.inspection);

        // A photo added to the part shows on the reopened page, in the same refresh as the remark beside it
        ViewGroup images = page().findViewById(R.id.images_container);
        // The starting count is recorded so the test can check that exactly one more image
        // appears.
        int shown = images.getChildCount();
        ImageAnnotated image = new ImageAnnotated();
        image.uuid = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";
        image.imageOriginalFilename = image.uuid + ".jpg";
        // The image and the remark arrive in one mutation, and the remark is used to tell when the
        // page has refreshed.
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION, "parts", Map.of(INSPECTION_PART,
                Map.of("images", Map.of(image.uuid, image), "remark", "Bilde av kummen"))));
        EditText remark = page().findViewById(R.id.remark_edittext);
        waitFor(() -> "Bilde av kummen".equals(remark.getText().toString()), 10);
        // Once the remark shows, the image count must already be one higher, so both changes came
        // in the same refresh.
        assertEquals(shown + 1, images.getChildCount());

        // The old observation keeps its dimension in the form
        waitFor(() -> observationRow("DE") != null, 10);
        click(observationRow("DE").findViewById(R.id.background_container));
        // The TE entry is shown as DE, and its dialog keeps the secondary value "150".
        assertEquals("150", ((EditText) dialog().findViewById(R.id.secondary_edittext)).getText().toString());
    }

    @Test
    public void inspectionPartIsDeleted() {
        String renewal = "6d965828-8199-4832-9285-62be7a763db8";
        String part = "5306f5b1-441c-458c-b681-ad911646b6e0";
        // This assignment is a post-renewal one, and deleting its inspection part should empty the
        // pager.
        open(renewal, LightweightAssignment.Type.post_renewal);
        click(page().findViewById(R.id.delete_inspection_button));
        AlertDialog confirm = dialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        app().getModelSyncManager().triggerModelSync();
        // Sync is triggered once and the backend's assignment is polled until the part's uuid is
        // gone from its parts.
        waitFor(() -> !backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(renewal).getAsJsonObject("parts").has(part), 30);
        // The pager falls to zero pages, so no other part remains for this assignment.
        waitFor(() -> pager().getAdapter().getCount() == 0, 10);
    }

    @Test
    public void videoIsUploadedRenamedWatchedAndDeleted() throws Exception {
        open(INSPECTION, LightweightAssignment.Type.inspection);
        File picked = new File(app().getCacheDir(), "kum1.mp4");
        // A 48 KiB file (49152 bytes) is filled with a varying byte pattern. The byte-for-byte
        // comparison with the blob then checks content, not only length.
        byte[] bytes = new byte[48 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(picked.toPath(), bytes);

        // A file of no known type is refused
        File unknown = new File(app().getCacheDir(), "kum1.zzq");
        // Identical bytes under an extension with no known type are refused, with a toast and no
        // upload.
        Files.write(unknown.toPath(), bytes);
        click(page().findViewById(R.id.upload_video_button));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unknown)));
        // Only the toast is checked here; the next pick then has to be the first video to reach
        // the backend.
        assertEquals("Den valgte filen hadde ukjent type", ShadowToast.getTextOfLatestToast());

        // The file picker answers with the chosen file
        click(page().findViewById(R.id.upload_video_button));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        syncUntil(INSPECTION, INSPECTION_PART, p -> p.has("videos") && p.getAsJsonObject("videos").size() == 1);
        JsonObject video = backendPart(INSPECTION, INSPECTION_PART).getAsJsonObject("videos").entrySet().iterator().next().getValue().getAsJsonObject();
        String videoUuid = video.get("uuid").getAsString();
        assertEquals("mp4", video.get("extension").getAsString());
        assertEquals("Strandgaten 12.mp4", video.get("name").getAsString());
        // Blobs are named by lowercase SHA-1, so the stored hash is lowercased to find the file.
        File blob = new File(new File(backend.dataDir(), "blobs"), video.get("sha1").getAsString().toLowerCase());
        waitFor(blob::exists, 30);
        // The uploaded blob must hold exactly the bytes written to the picked file.
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(blob.toPath())));

        // Rename
        waitFor(() -> ((ViewGroup) page().findViewById(R.id.video_list)).getChildCount() == 1, 10);
        View row = ((ViewGroup) page().findViewById(R.id.video_list)).getChildAt(0);
        ((EditText) row.findViewById(R.id.video_filename_edittext)).setText("Kum1-Kum2.mp4");
        // The rename is found by the video's uuid, so the entry itself must not be replaced.
        syncUntil(INSPECTION, INSPECTION_PART, p -> "Kum1-Kum2.mp4".equals(p.getAsJsonObject("videos").getAsJsonObject(videoUuid).get("name").getAsString()));

        // The video observation editor: the player's controls, and an observation added beside it
        View editorButton = row.findViewById(R.id.video_observation_editor_button);
        assertEquals(View.VISIBLE, editorButton.getVisibility());
        click(editorButton);
        AlertDialog player = dialog();
        assertTrue(player.isShowing());
        TextureView texture = player.findViewById(R.id.texture_video);
        // A surface listener is present while the player dialog is open.
        assertNotNull(texture.getSurfaceTextureListener());
        // Each player control is clicked once, and these clicks only have to complete without
        // failing.
        for (int id : new int[]{R.id.control_video_play, R.id.control_video_forward_10sec, R.id.control_video_back_10sec, R.id.control_video_goto_end, R.id.control_video_goto_start}) {
            click(player.findViewById(id));
        }
        click(player.findViewById(R.id.add_observation_button));
        // Adding an observation from the player hides the add button while its form is open.
        assertEquals(View.GONE, player.findViewById(R.id.add_observation_button).getVisibility());
        View save = player.findViewById(R.id.edit_observation_save);
        ViewGroup form = player.findViewById(R.id.edit_observation_form_container);
        ((AutoCompleteTextView) form.findViewById(R.id.type_edittext)).setText("Inspeksjon fullført (IF)");
        // Save stays disabled until a position is entered, and the position of 48 then enables it.
        assertFalse(save.isEnabled());
        ((EditText) form.findViewById(R.id.position_edittext)).setText("48");
        assertTrue(save.isEnabled());
        click(save);
        // Saving empties the form container, and the new IF observation reaches the backend with
        // position 48.
        assertEquals(0, form.getChildCount());
        syncUntil(INSPECTION, INSPECTION_PART, p -> observationOfType(p, "IF") != null);
        assertEquals(48.0, observationOfType(backendPart(INSPECTION, INSPECTION_PART), "IF").get("position").getAsDouble(), 0.001);
        // After the dialog's positive press, the texture view's surface listener is expected to be
        // cleared.
        press(player, AlertDialog.BUTTON_POSITIVE);
        // Closing the player lets go of its video view
        assertNull(texture.getSurfaceTextureListener());

        // Delete
        View videoRow = ((ViewGroup) page().findViewById(R.id.video_list)).getChildAt(0);
        click(videoRow.findViewById(R.id.video_delete_button));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting needs confirmation, and the video's uuid must then be gone from the backend
        // part.
        syncUntil(INSPECTION, INSPECTION_PART, p -> !p.getAsJsonObject("videos").has(videoUuid));
    }

    @Test
    public void guaranteeCertificateArrivesAsAttachment() {
        open(INSPECTION, LightweightAssignment.Type.inspection);
        View button = page().findViewById(R.id.add_guarantee_certificate_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        AlertDialog create = dialog();
        ((AutoCompleteTextView) create.findViewById(R.id.guarantee_certificate_spinner)).setText("Garantibevis rørinspeksjon");
        ((EditText) create.findViewById(R.id.gnr_edittext)).setText("167");
        // Both gnr and bnr must be filled before the certificate can be created.
        assertFalse("bnr is still missing", create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) create.findViewById(R.id.bnr_edittext)).setText("88");
        press(create, AlertDialog.BUTTON_POSITIVE);
        // The wait ends once the part has one attachment, and the gnr and bnr values are then read
        // from the part.
        syncUntil(INSPECTION, INSPECTION_PART, p -> p.has("attachments") && p.getAsJsonObject("attachments").size() == 1);
        JsonObject part = backendPart(INSPECTION, INSPECTION_PART);
        assertEquals("167", part.get("gnr").getAsString());
        assertEquals("88", part.get("bnr").getAsString());
        // The generated attachment comes back by sync, and the button goes
        app().getModelSyncManager().triggerModelSync();
        // The button only hides once the generated attachment has come back by sync, so the sync
        // is triggered and up to 30 is allowed.
        waitFor(() -> page().findViewById(R.id.add_guarantee_certificate_button).getVisibility() == View.GONE, 30);
        ViewGroup attachments = page().findViewById(R.id.inspection_attachments_container);
        // Exactly one attachment row is shown on the page when the button is gone.
        assertEquals(1, attachments.getChildCount());
    }
}
