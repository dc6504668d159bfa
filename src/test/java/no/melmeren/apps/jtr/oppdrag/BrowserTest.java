/*
 * Exercises the image browser and the attachment browser end to end against a backend started once
 * for the class. Each test logs in, waits for the assignment to sync, and opens a browser from the
 * intent that AssignmentActivity starts for a result. It then acts through the browser's views,
 * pushes the queued mutations with triggerModelSync, and polls the backend's tenant state until
 * the change appears there. A queued() counter is always subscribed before the click that should
 * enqueue a mutation.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.AttachmentBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.activity.ImageBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/** The image browser (J24) and the attachment browser (J26), opened as AssignmentActivity opens them. */
public class BrowserTest extends AppTestCase {

    /**
     * ASSIGNMENT reuses LaunchTest's inspection uuid, and the other ids are looked up under it in
     * both the synced model and the backend JSON.
     */
    static final String ASSIGNMENT = LaunchTest.INSPECTION_UUID;
    static final String PART = "a390534a-c259-4572-b51d-e66bd792def1";
    static final String OBSERVATION = "bd79d502-5e66-4529-91ff-7a69bc8da4a3";
    static final String IMAGE = "2f630c04-a888-4882-afa8-289f7489c346";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /**
     * A one-element array holds the latest emission because the lambda can only capture an
     * effectively final variable. Waiting until PART is present keeps callers from reading
     * parts.get(PART) on an assignment that has loaded without its parts.
     */
    private Assignment syncedAssignment() {
        Assignment[] assignment = new Assignment[1];
        app().getModelSyncManager().getAssignmentObservable(ASSIGNMENT).subscribe(a -> assignment[0] = a);
        waitFor(() -> assignment[0] != null && assignment[0].parts.containsKey(PART), 30);
        return assignment[0];
    }

    /**
     * setup() runs the activity through create, start and resume, so its views are ready to query
     * and click.
     */
    private ActivityController<AssignmentActivity> openAssignment() {
        return Robolectric.buildActivity(AssignmentActivity.class, new Intent(app(), AssignmentActivity.class)
                .putExtra("assignmentUuid", ASSIGNMENT)).setup();
    }

    /** The highest number of queued mutations seen from now on. */
    private AtomicInteger queued() {
        AtomicInteger most = new AtomicInteger();
        // skip(1) drops the first emission, so a count present at subscribe time is not taken as
        // new work. Keeping the maximum means a count that goes 0 → 1 → 0 during a quick sync
        // still reads 1.
        app().getModelSyncManager().getPendingMutationCountSubject().skip(1).subscribe(n -> most.accumulateAndGet(n, Math::max));
        return most;
    }

    private static JsonObject backendAssignment() {
        // The assignment is read from tenant 1's state, where the parts and attachments objects
        // used below live.
        return backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(ASSIGNMENT);
    }

    private static JsonObject backendObservationImages() {
        return backendAssignment().getAsJsonObject("parts").getAsJsonObject(PART).getAsJsonObject("observations")
                .getAsJsonObject(OBSERVATION).getAsJsonObject("images");
    }

    /**
     * Idling the main looper lets work posted by the button's click run before the caller asserts
     * on the outcome, such as isFinishing().
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void imageBrowserSavesAnAnnotatedImageAndDeletesIt() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        Inspection part = (Inspection) syncedAssignment().parts.get(PART);
        ActivityController<AssignmentActivity> assignment = openAssignment();
        // Index 0 is the image the browser starts on, and the observation holds one image, so the
        // position label reads "1 / 1".
        assignment.get().runImageBrowser(part.observations.get(OBSERVATION).images.values(), 0);
        // Robolectric records the started intent instead of launching it, so the browser is built
        // here from that same intent.
        Intent browserIntent = shadowOf(assignment.get()).getNextStartedActivityForResult().intent;
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browserIntent).setup().get();
        assertEquals("1 / 1", ((TextView) browser.findViewById(R.id.position_textview)).getText().toString());
        // The original reaches the device from the backend by its SHA-1
        String original = part.observations.get(OBSERVATION).images.get(IMAGE).imageOriginalFilename;
        // The original file must be on disk before annotating, because the annotated copy is made
        // from it.
        waitFor(() -> new File(app().getFileLocationForImages(), original).isFile(), 20);

        ModelSyncManager sync = app().getModelSyncManager();
        AtomicInteger queued = queued();
        browser.findViewById(R.id.add_arrow_button).performClick();
        browser.findViewById(R.id.save_button).performClick();
        // The save button is disabled as soon as it is clicked, before the save has finished.
        assertFalse(browser.findViewById(R.id.save_button).isEnabled());
        waitFor(() -> queued.get() > 0, 10);
        sync.triggerModelSync();
        // The single add_arrow click should show up as exactly one annotation on the backend.
        waitFor(() -> backendObservationImages().getAsJsonObject(IMAGE).getAsJsonArray("imageAnnotations").size() == 1, 30);
        String annotatedSha1 = backendObservationImages().getAsJsonObject(IMAGE).get("imageAnnotatedFileSha1").getAsString();
        // For example, "x.png" becomes "x_annotated.jpg". The local file's SHA-1 must equal the
        // one the backend recorded.
        String annotatedFilename = original.replace(".png", "_annotated.jpg");
        assertEquals(FileUtil.getFileSha1Digest(new File(app().getFileLocationForImages(), annotatedFilename)), annotatedSha1);
        // The backend stores the uploaded blob under the lowercase form of the SHA-1.
        waitFor(() -> new File(backend.dataDir(), "blobs/" + annotatedSha1.toLowerCase()).isFile(), 30);

        AtomicInteger queuedDelete = queued();
        browser.findViewById(R.id.delete_button).performClick();
        confirmLatestDialog();
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // "[]" is the image list that remains once the only image has been deleted.
        assertEquals("[]", result.getStringExtra("jtr_images_annotated"));
        // The result is handed back to AssignmentActivity, which queues the delete that the next
        // wait observes.
        shadowOf(assignment.get()).receiveResult(browserIntent, Activity.RESULT_OK, result);
        waitFor(() -> queuedDelete.get() > 0, 10);
        sync.triggerModelSync();
        waitFor(() -> backendObservationImages().size() == 0, 30);
    }

    @Test
    public void attachmentBrowserDeletesAnAttachment() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        syncedAssignment();
        // An attachment the app holds, as J25 leaves it: a file under the assignment's attachments
        Attachment attachment = new Attachment();
        attachment.uuid = UUID.randomUUID().toString();
        attachment.name = "Tegning.pdf";
        attachment.attachmentOriginalFilename = "assignment_" + ASSIGNMENT + "/" + attachment.uuid + ".pdf";
        File file = attachment.getAttachmentOriginalFile(app().getFileLocationForAttachments());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4 tegning".getBytes(StandardCharsets.UTF_8));
        // The SHA-1 is computed after the bytes are written, so it matches the file that will be
        // uploaded.
        attachment.attachmentOriginalFileSha1 = FileUtil.getFileSha1Digest(file);
        app().getModelSyncManager().applyAttachmentUploadFromAttachment(attachment);
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> backendAssignment().getAsJsonObject("attachments").has(attachment.uuid), 30);

        ActivityController<AssignmentActivity> assignment = openAssignment();
        // The container fills asynchronously, and a single child is the row for this attachment.
        waitFor(() -> ((android.view.ViewGroup) assignment.get().findViewById(R.id.attachments_container)).getChildCount() == 1, 10);
        ((android.view.ViewGroup) assignment.get().findViewById(R.id.attachments_container)).getChildAt(0).performClick();
        Intent browserIntent = shadowOf(assignment.get()).getNextStartedActivityForResult().intent;
        AttachmentBrowserActivity browser = Robolectric.buildActivity(AttachmentBrowserActivity.class, browserIntent).setup().get();
        assertEquals("Tegning.pdf", ((TextView) browser.findViewById(R.id.attachment_name_textview)).getText().toString());

        AtomicInteger queued = queued();
        browser.findViewById(R.id.delete_button).performClick();
        confirmLatestDialog();
        assertTrue(browser.isFinishing());
        // The attachment list returned is empty once its only attachment has been deleted.
        assertEquals("[]", shadowOf(browser).getResultIntent().getStringExtra("jtr_attachments"));
        waitFor(() -> queued.get() > 0, 10);
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> !backendAssignment().getAsJsonObject("attachments").has(attachment.uuid), 30);
    }
}
