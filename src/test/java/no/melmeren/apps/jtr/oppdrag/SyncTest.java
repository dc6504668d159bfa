package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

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
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/**
 * The sync loop against the stand-in backend: an edit goes up and comes back (J57), an image goes
 * up (J58), and a missing image comes down by its hash through Picasso (J59).
 */
public class SyncTest extends AppTestCase {

    private static final String INSPECTION_UUID = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    private static final String PART_UUID = "a390534a-c259-4572-b51d-e66bd792def1";
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    @Before
    public void loggedInAndSynced() {
        login(USER_EMAIL, USER_PASSWORD);
        waitFor(() -> !sync().getAssignmentListObservable().blockingFirst().isEmpty(), 30);
    }

    @Test
    public void aQueuedEditReachesTheServerAndComesBackWithTheNextSync() {
        List<Assignment> seen = new CopyOnWriteArrayList<>();
        Disposable subscription = sync().getAssignmentObservable(INSPECTION_UUID).subscribe(seen::add);
        waitFor(() -> !seen.isEmpty(), 30);
        Assignment local = seen.get(seen.size() - 1);

        sync().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION_UUID, "address1", "Strandgaten 14"));
        // Applied on the device at once, in the list and in the open assignment
        waitFor(() -> "Strandgaten 14".equals(local.address1), 10);
        assertEquals("Strandgaten 14", listed(INSPECTION_UUID).address1);

        waitFor(() -> "Strandgaten 14".equals(assignmentOnServer().get("address1").getAsString()), 30);
        assertEquals("Kari Nordmann", assignmentOnServer().get("updated_by").getAsString());
        // The server's copy replaces the local one
        waitFor(() -> seen.get(seen.size() - 1) != local, 30);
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
        image.imageOriginalFilename = "assignment_" + INSPECTION_UUID + "/part_" + PART_UUID + "/" + image.uuid + ".png";
        app().getFileLocationForImages(INSPECTION_UUID, PART_UUID);
        File file = image.getImageOriginalFile(app().getFileLocationForImages());
        Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
        image.imageOriginalFileSha1 = FileUtil.getFileSha1Digest(file);

        sync().applyAssignmentImageUploadFromImageAnnotated(image, true);
        File blob = new File(new File(backend.dataDir(), "blobs"), image.imageOriginalFileSha1);
        waitFor(blob::isFile, 30);
        assertEquals(image.imageOriginalFileSha1, FileUtil.getFileSha1Digest(blob));
        waitFor(() -> partOnServer().getAsJsonObject("images").has(image.uuid), 30);
        waitFor(() -> sync().getPendingImageUploadCountSubject().blockingFirst() == 0, 10);
    }

    @Test
    public void aMissingImageIsFetchedByItsHash() throws Exception {
        AtomicReference<Assignment> assignment = new AtomicReference<>();
        Disposable subscription = sync().getAssignmentObservable(INSPECTION_UUID).subscribe(assignment::set);
        waitFor(() -> assignment.get() != null, 30);
        subscription.dispose();
        Inspection part = (Inspection) assignment.get().parts.get(PART_UUID);
        ImageAnnotated image = part.observations.get("bd79d502-5e66-4529-91ff-7a69bc8da4a3").images.values().iterator().next();
        File local = image.getImageOriginalFile(app().getFileLocationForImages());
        assertFalse(local.exists());

        // As a screen loads it: Picasso on its own thread, with the hash after '#'
        AtomicReference<Object> result = new AtomicReference<>();
        Thread loader = new Thread(() -> {
            try {
                result.set(Picasso.get().load(image.getImageOriginalFileWithSha1(app().getFileLocationForImages())).get());
            } catch (Exception e) {
                result.set(e);
            }
        });
        loader.start();
        loader.join(30000);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        assertTrue(local.isFile());
        assertEquals(image.imageOriginalFileSha1, FileUtil.getFileSha1Digest(local));
    }

    private ModelSyncManager sync() {
        return app().getModelSyncManager();
    }

    private LightweightAssignment listed(String uuid) {
        for (LightweightAssignment assignment : sync().getAssignmentListObservable().blockingFirst()) {
            if (assignment.uuid.equals(uuid)) {
                return assignment;
            }
        }
        throw new AssertionError("not listed: " + uuid);
    }

    private JsonObject assignmentOnServer() {
        synchronized (backend) {
            return backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(INSPECTION_UUID).deepCopy();
        }
    }

    private JsonObject partOnServer() {
        return assignmentOnServer().getAsJsonObject("parts").getAsJsonObject(PART_UUID);
    }
}
