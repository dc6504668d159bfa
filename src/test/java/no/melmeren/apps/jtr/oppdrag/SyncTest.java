/*
 * Runs the sync manager against the backend started once for the class. Before each test it logs
 * in and waits for the assignment list. Edits and uploads are queued through the manager's apply
 * methods. The tests then poll the backend's tenant state under its lock until the change shows
 * up, and check that the manager's pending counters come back to zero. Other cases check that a
 * queued signature without a file does not block later mutations, that deletes on the device raise
 * revision numbers and cope with maps sent as null, and that Picasso fetches a missing image by
 * its hash.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAttachmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteImageMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWorkLogVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/**
 * The sync loop against the stand-in backend: an edit goes up and comes back (J57), an image goes
 * up (J58), and a missing image comes down by its hash through Picasso (J59). Deletes on the device
 * raise the revisions the screens watch.
 */
public class SyncTest extends AppTestCase {

    /**
     * These uuids are fixed entries in tenant 1's backend data: an inspection assignment with one
     * of its parts, a draft assignment with one of its parts, and a work log.
     */
    private static final String INSPECTION_UUID = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    private static final String PART_UUID = "a390534a-c259-4572-b51d-e66bd792def1";
    private static final String DRAFT_UUID = "6d965828-8199-4832-9285-62be7a763db8";
    private static final String DRAFT_PART_UUID = "5306f5b1-441c-458c-b681-ad911646b6e0";
    private static final String WORK_LOG_UUID = "443e37ed-97f2-4c26-8f26-0d36878e9d2b";
    /**
     * Base64 bytes that are written out as the image file in the upload test.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    @Before
    public void loggedInAndSynced() {
        login(USER_EMAIL, USER_PASSWORD);
        // A non-empty list means the first sync is done, so each test starts with local copies of
        // the backend's data.
        waitFor(() -> !sync().getAssignmentListObservable().blockingFirst().isEmpty(), 30);
    }

    @Test
    public void aQueuedEditReachesTheServerAndComesBackWithTheNextSync() {
        List<Assignment> seen = new CopyOnWriteArrayList<>();
        // Every emission of the assignment is collected. A copy-on-write list lets the test thread
        // read it while the subscriber appends from another thread.
        Disposable subscription = sync().getAssignmentObservable(INSPECTION_UUID).subscribe(seen::add);
        waitFor(() -> !seen.isEmpty(), 30);
        // The latest emission is the local object that the mutation will change in place.
        Assignment local = seen.get(seen.size() - 1);

        sync().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION_UUID, "address1", "Strandgaten 14"));
        // Applied on the device at once, in the list and in the open assignment
        waitFor(() -> "Strandgaten 14".equals(local.address1), 10);
        // The list entry shows the new address too, without waiting for the server.
        assertEquals("Strandgaten 14", listed(INSPECTION_UUID).address1);

        waitFor(() -> "Strandgaten 14".equals(assignmentOnServer().get("address1").getAsString()), 30);
        // The backend records who made the edit in updated_by, taken from the account the session
        // belongs to.
        assertEquals("Kari Nordmann", assignmentOnServer().get("updated_by").getAsString());
        // The server's copy replaces the local one
        waitFor(() -> seen.get(seen.size() - 1) != local, 30);
        // A different object instance shows the assignment was replaced by the server's copy, not
        // edited in place again.
        Assignment fromServer = seen.get(seen.size() - 1);
        assertNotSame(local, fromServer);
        assertEquals("Strandgaten 14", fromServer.address1);
        waitFor(() -> sync().getPendingMutationCountSubject().blockingFirst() == 0, 10);
        subscription.dispose();
    }

    @Test
    public void aQueuedImageIsUploaded() throws Exception {
        ImageAnnotated image = new ImageAnnotated();
        image.uuid = UUID.randomUUID().toString();
        // The original filename places the image under the assignment's and the part's folders.
        image.imageOriginalFilename = "assignment_" + INSPECTION_UUID + "/part_" + PART_UUID + "/" + image.uuid + ".png";
        app().getFileLocationForImages(INSPECTION_UUID, PART_UUID);
        File file = image.getImageOriginalFile(app().getFileLocationForImages());
        Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
        // The SHA-1 of the written bytes names the blob on the backend. The test waits for
        // blobs/<sha1> to appear and checks its digest again.
        image.imageOriginalFileSha1 = FileUtil.getFileSha1Digest(file);

        sync().applyAssignmentImageUploadFromImageAnnotated(image, true);
        File blob = new File(new File(backend.dataDir(), "blobs"), image.imageOriginalFileSha1);
        waitFor(blob::isFile, 30);
        assertEquals(image.imageOriginalFileSha1, FileUtil.getFileSha1Digest(blob));
        // After the blob, the part on the server must list the image's uuid, and the pending image
        // count must return to zero.
        waitFor(() -> partOnServer().getAsJsonObject("images").has(image.uuid), 30);
        waitFor(() -> sync().getPendingImageUploadCountSubject().blockingFirst() == 0, 10);
    }

    @Test
    public void aSignatureWhoseFileIsGoneDoesNotHoldUpTheSync() {
        // This queued signature names a file that was never written. The address edit queued after
        // it must still reach the server, so the missing file may not hold up the queue.
        sync().applySignatureUpload(new FileUpload("slettet.png", "da39a3ee5e6b4b0d3255bfef95601890afd80709"));
        sync().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION_UUID, "address1", "Strandgaten 16"));
        sync().triggerModelSync();
        waitFor(() -> "Strandgaten 16".equals(assignmentOnServer().get("address1").getAsString()), 30);
    }

    @Test
    public void deletesOnTheDeviceRaiseTheRevisionsAndBearMapsSentAsNull() {
        // Under the backend's lock, the draft's attachments and its part's observations are set to
        // JSON null, the part gets a video in the single video field only, and the work log gains
        // video w1.
        synchronized (backend) {
            JsonObject draft = backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(DRAFT_UUID);
            draft.add("attachments", JsonNull.INSTANCE);
            JsonObject part = draft.getAsJsonObject("parts").getAsJsonObject(DRAFT_PART_UUID);
            part.add("observations", JsonNull.INSTANCE);
            // A video held only in the older single field
            part.add("video", JsonParser.parseString("{uuid: 'v1', name: 'Kum 7', extension: 'mp4'}"));
            backend.tenantState(1).getAsJsonObject("work_logs").getAsJsonObject(WORK_LOG_UUID).getAsJsonObject("videos")
                    .add("w1", JsonParser.parseString("{uuid: 'w1', name: 'Tømming', extension: 'mp4'}"));
        }
        // Each AtomicReference keeps only the latest emission, set by the subscriber from whatever
        // thread emits.
        AtomicReference<Assignment> assignment = new AtomicReference<>();
        AtomicReference<WorkLog> workLog = new AtomicReference<>();
        Disposable assignmentSubscription = sync().getAssignmentObservable(DRAFT_UUID).subscribe(assignment::set);
        Disposable workLogSubscription = sync().getWorkLogObservable(WORK_LOG_UUID).subscribe(workLog::set);
        waitFor(() -> assignment.get() != null && workLog.get() != null, 30);
        Inspection part = (Inspection) assignment.get().parts.get(DRAFT_PART_UUID);
        WorkLog log = workLog.get();
        // The revisions are read before the deletes, so the checks after them have something to
        // compare against.
        int partRevision = part.revision;
        int workLogRevision = log.revision;

        sync().applyMutation(new DeleteVideoMutation(DRAFT_UUID, DRAFT_PART_UUID, "v1"));
        sync().applyMutation(new DeleteWorkLogVideoMutation(WORK_LOG_UUID, "w1"));
        // Both deletes change the local objects in place: the part's single video field is cleared
        // and the work log's video map loses w1.
        waitFor(() -> part.video == null && !log.videos.containsKey("w1"), 10);
        assertTrue(part.revision > partRevision);
        assertTrue(log.revision > workLogRevision);

        // Nothing to delete where the backend sent no map, and nothing fails
        sync().applyMutation(new DeleteAttachmentMutation("a1", DRAFT_UUID));
        // These deletes target maps the backend sent as null and must do nothing. The address edit
        // after them shows the queue kept running.
        sync().applyMutation(new DeleteImageMutation("i1", DRAFT_UUID, DRAFT_PART_UUID, "o1"));
        sync().applyMutation(new UpdateAssignmentValuesMutation(DRAFT_UUID, "address1", "Kalfarveien 42"));
        waitFor(() -> "Kalfarveien 42".equals(assignment.get().address1), 10);
        // A failed mutation is logged under the ModelSyncManager tag with a message starting
        // "Failed to apply mutation", so any such entry fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModelSyncManager")) {
            assertFalse(item.msg, item.msg.startsWith("Failed to apply mutation"));
        }
        assignmentSubscription.dispose();
        workLogSubscription.dispose();
    }

    @Test
    public void aMissingImageIsFetchedByItsHash() throws Exception {
        AtomicReference<Assignment> assignment = new AtomicReference<>();
        Disposable subscription = sync().getAssignmentObservable(INSPECTION_UUID).subscribe(assignment::set);
        waitFor(() -> assignment.get() != null, 30);
        // One emission is enough to reach the part, so the subscription is dropped right away.
        subscription.dispose();
        Inspection part = (Inspection) assignment.get().parts.get(PART_UUID);
        // This is the first image of a known observation. It exists on the server but has no local
        // file yet.
        ImageAnnotated image = part.observations.get("bd79d502-5e66-4529-91ff-7a69bc8da4a3").images.values().iterator().next();
        File local = image.getImageOriginalFile(app().getFileLocationForImages());
        assertFalse(local.exists());

        // As a screen loads it: Picasso on its own thread, with the hash after '#'
        AtomicReference<Object> result = new AtomicReference<>();
        // Picasso's blocking get is not allowed on the main thread, so a separate thread loads the
        // image and stores either the bitmap or the exception. join waits up to 30000 ms.
        Thread loader = new Thread(() -> {
            try {
                result.set(Picasso.get().load(image.getImageOriginalFileWithSha1(app().getFileLocationForImages())).get());
            } catch (Exception e) {
                result.set(e);
            }
        });
        loader.start();
        loader.join(30000);
        // A Bitmap result plus a local file whose SHA-1 matches the stored one shows the image was
        // downloaded by its hash and saved under its original name.
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        assertTrue(local.isFile());
        assertEquals(image.imageOriginalFileSha1, FileUtil.getFileSha1Digest(local));
    }

    private ModelSyncManager sync() {
        return app().getModelSyncManager();
    }

    /**
     * Returns the entry with the given uuid from the current list. If it is missing, an
     * AssertionError naming the uuid is thrown, so the test fails with a clear message.
     */
    private LightweightAssignment listed(String uuid) {
        for (LightweightAssignment assignment : sync().getAssignmentListObservable().blockingFirst()) {
            if (assignment.uuid.equals(uuid)) {
                return assignment;
            }
        }
        throw new AssertionError("not listed: " + uuid);
    }

    /**
     * Takes a deep copy under the backend's lock, so the caller reads a snapshot that later
     * changes do not touch.
     */
    private JsonObject assignmentOnServer() {
        synchronized (backend) {
            return backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(INSPECTION_UUID).deepCopy();
        }
    }

    /**
     * Each call takes a fresh snapshot of the assignment before picking out the part.
     */
    private JsonObject partOnServer() {
        return assignmentOnServer().getAsJsonObject("parts").getAsJsonObject(PART_UUID);
    }
}
