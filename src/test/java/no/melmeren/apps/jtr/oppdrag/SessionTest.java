/*
 * Exercises the login session against the backend started once for the class. It covers restoring
 * a stored session after a simulated process restart, keeping a queued edit on disk across that
 * restart, and keeping a queued signature from going up when an account of another tenant logs in.
 * It also covers refusing a bad password, reporting an uncaught exception and sending the device
 * location along with requests. restartProcess imitates process death by stopping the sync thread
 * through reflection and running the application's onCreate again. Changes to backend sessions and
 * members happen inside synchronized(backend) blocks.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.comm.LoginState;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.LocationTrackingService;

/**
 * The session against the stand-in backend: it is restored when the process starts again, a
 * queued edit outlives the process, another account starts from a clean queue, a wrong password is
 * refused, crashes are reported (J60) and the location goes along while the user is online (J61).
 */
public class SessionTest extends AppTestCase {

    /**
     * This uuid is the inspection assignment in tenant 1 that these tests edit and look up.
     */
    private static final String INSPECTION_UUID = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    @Test
    public void aStoredSessionIsRestoredWhenTheProcessStartsAgain() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        // A non-empty assignment list means the first sync has written the offline store that the
        // restart below must read back.
        waitFor(() -> !app().getModelSyncManager().getAssignmentListObservable().blockingFirst().isEmpty(), 30);

        restartProcess();
        // These user values are checked right after onCreate runs again, before the wait below for
        // the backend to confirm the login.
        assertEquals("KN", app().getUserInitials());
        assertEquals("Kari Nordmann", app().getUserName());
        assertEquals(2, app().getJtrUserId());
        assertTrue(app().hasModule("chat"));
        assertTrue(app().getUserCanTankReport());
        assertFalse(app().getUserAdmin());
        // The offline store is there before the backend answers
        assertFalse(app().getModelSyncManager().getAssignmentListObservable().blockingFirst().isEmpty());
        // confirmed turns true once the backend has accepted the restored session. Only after that
        // are the tenant id and the tenant list checked.
        waitFor(() -> app().getLoginStateObservable().blockingFirst().confirmed, 20);
        LoginState state = app().getLoginStateObservable().blockingFirst();
        assertTrue(state.loggedIn);
        assertEquals(1, state.tenantId);
        assertEquals(1, app().getTenantsObservable().blockingFirst().get(0).id);
    }

    @Test
    public void aQueuedEditOutlivesTheProcessAndReachesTheBackendAfterTheNextLogin() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        waitFor(() -> !app().getModelSyncManager().getAssignmentListObservable().blockingFirst().isEmpty(), 30);
        // The session expires on the server, so the edit cannot go out
        synchronized (backend) {
            // Copying the keys first avoids changing the map while iterating over it. With every
            // session gone, the backend refuses the app's next request, which logs the app out
            // while the edit is still queued.
            for (String token : new ArrayList<>(backend.sessions().keySet())) {
                backend.sessions().remove(token);
            }
        }
        // The mutation is applied locally and queued. The forced sync then runs into the removed
        // session, so the wait below sees loggedIn drop to false.
        app().getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(INSPECTION_UUID, "description", "Kø over omstart"));
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> !app().getLoginStateObservable().blockingFirst().loggedIn, 30);
        // The queue lives in mutations.json in the app's file location. The wait proves the edit
        // reached disk before the restart, which is the only way it can outlive restartProcess.
        File queue = new File(app().getFileLocation(), "mutations.json");
        waitFor(() -> read(queue).contains("\"mutation\":\"UpdateAssignmentValuesMutation\""), 20);

        restartProcess();
        // After the restart, the count of one can only come from the file that was just checked.
        assertEquals(1, (int) app().getModelSyncManager().getPendingMutationCountSubject().blockingFirst());
        login(USER_EMAIL, USER_PASSWORD);
        app().getModelSyncManager().triggerModelSync();
        // A fresh login plus a triggered sync sends the surviving edit. The pending count falling
        // to 0 then shows it left the queue after it succeeded.
        waitFor(() -> "Kø over omstart".equals(assignmentOnServer().get("description").getAsString()), 30);
        waitFor(() -> app().getModelSyncManager().getPendingMutationCountSubject().blockingFirst() == 0, 10);
    }

    @Test
    public void anotherAccountOfAnotherTenantUploadsNoneOfTheQueuedSignatures() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        ModelSyncManager sync = app().getModelSyncManager();
        waitFor(() -> listed(sync, INSPECTION_UUID), 30);
        File signature = new File(app().getFileLocationForSignatures(), "kari.png");
        Files.write(signature.toPath(), "Kari Nordmann".getBytes(StandardCharsets.UTF_8));
        String sha1 = FileUtil.getFileSha1Digest(signature);
        JsonObject members = backend.tenantState(1).getAsJsonObject("members");
        JsonElement ola;
        synchronized (backend) {
            // Kari's session expires, so her signature stays queued; Ola belongs to the second tenant alone
            backend.sessions().entrySet().clear();
            // Removing member "1" from tenant 1 takes that membership away for the rest of the
            // test. The finally block puts it back, so later tests see the original members.
            ola = members.remove("1");
        }
        try {
            sync.applySignatureUpload(new FileUpload("kari.png", sha1));
            // One pending signature upload confirms the signature is queued before the account
            // switch.
            waitFor(() -> sync.getPendingSignatureUploadCountSubject().blockingFirst() == 1, 10);

            login(ADMIN_EMAIL, ADMIN_PASSWORD);
            // The second account lands on tenant 2. Its list must not contain tenant 1's
            // assignment, and no blob named by the signature's SHA-1 may exist on the backend.
            assertEquals(2, app().getLoginStateObservable().blockingFirst().tenantId);
            waitFor(() -> listed(sync, "7bc141c5-6e60-4ee7-8b97-9f8a45f202dc"), 30);
            assertFalse(listed(sync, INSPECTION_UUID));
            assertFalse(new File(new File(backend.dataDir(), "blobs"), sha1).exists());
        } finally {
            synchronized (backend) {
                members.add("1", ola);
            }
        }
    }

    /**
     * Reads the current assignment list once and reports whether any entry has the given uuid. An
     * empty list gives false.
     */
    private static boolean listed(ModelSyncManager sync, String uuid) {
        for (LightweightAssignment assignment : sync.getAssignmentListObservable().blockingFirst()) {
            if (assignment.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Boolean[] answer = new Boolean[2];
        // The array lets the callback hand back both success and networkError. A null first slot
        // means no answer has come yet.
        app().login(USER_EMAIL, "kari124", (success, networkError) -> {
            answer[0] = success;
            answer[1] = networkError;
        });
        waitFor(() -> answer[0] != null, 20);
        assertFalse(answer[0]);
        // networkError being false tells a refused password apart from a backend that could not be
        // reached.
        assertFalse(answer[1]);
        assertFalse(app().getLoginStateObservable().blockingFirst().loggedIn);
        // No session was kept, so the user initials stay empty.
        assertEquals("", app().getUserInitials());
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheBackend() throws Exception {
        // This thread dies with an unhandled exception. The test expects the backend's errors.log
        // to end up with the thread name, the exception class and the message.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("Testkrasj i bakgrunnen");
        }, "crash-thread");
        crashing.start();
        // join waits up to 20000 ms before the log is read. read returns an empty string for a
        // missing file, so the assertions fail with the log text as their message instead of
        // throwing.
        crashing.join(20000);
        String log = read(new File(backend.dataDir(), "errors.log"));
        assertTrue(log, log.contains("crash-thread"));
        assertTrue(log, log.contains("java.lang.IllegalStateException"));
        assertTrue(log, log.contains("Testkrasj i bakgrunnen"));
    }

    @Test
    public void theLocationGoesWithTheNextRequestWhileTheUserIsOnline() {
        // Fine location permission and an enabled GPS provider are set before login, so the
        // tracking service that login starts can register for GPS updates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        login(ADMIN_EMAIL, ADMIN_PASSWORD);
        assertTrue(app().getUserIsOnline());
        // Robolectric only records that a service was started. The test checks the recorded intent
        // and then builds and starts the service from that same intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.39);
        location.setLongitude(5.32);
        location.setAccuracy(8f);
        location.setTime(1748001600000L);
        // simulateLocation delivers the fix to the registered listeners. Idling the main looper
        // runs their callbacks.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // The wait looks for a session whose location reads latitude|longitude|accuracy|time. The
        // millisecond time 1748001600000 appears there as 1748001600 seconds, and the accuracy 8f
        // appears as 8.0.
        app().setTenantId(1);
        waitFor(() -> {
            synchronized (backend) {
                for (Map.Entry<String, JsonElement> session : backend.sessions().entrySet()) {
                    JsonElement sent = session.getValue().getAsJsonObject().get("location");
                    if (sent != null && sent.getAsString().equals("60.39|5.32|8.0|1748001600")) {
                        return true;
                    }
                }
                return false;
            }
        }, 20);
    }

    /**
     * Returns a deep copy of the inspection assignment, taken under the backend's lock. Callers
     * can read it after the lock is released without seeing later changes.
     */
    private JsonObject assignmentOnServer() {
        synchronized (backend) {
            return backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(INSPECTION_UUID).deepCopy();
        }
    }

    /**
     * Android kills the process, and the sync thread with it, then starts the application again:
     * the sync thread is stopped as its loop allows, Picasso's singleton let go, and onCreate run
     * once more.
     */
    private void restartProcess() throws Exception {
        ModelSyncManager old = app().getModelSyncManager();
        // tenantId and modelSyncThread are private fields of the sync manager, so reflection is
        // needed to reach them.
        Field tenantId = ModelSyncManager.class.getDeclaredField("tenantId");
        tenantId.setAccessible(true);
        Field thread = ModelSyncManager.class.getDeclaredField("modelSyncThread");
        thread.setAccessible(true);
        Thread syncThread;
        synchronized (old) {
            // Setting tenantId to 0 and interrupting the thread both happen under the manager's
            // own monitor, so the thread sees both at once.
            tenantId.setInt(old, 0);
            syncThread = (Thread) thread.get(old);
            if (syncThread != null) {
                syncThread.interrupt();
            }
        }
        // The join happens after the synchronized block, so the sync thread can take the manager's
        // monitor while it winds down. It waits at most 30000 ms.
        if (syncThread != null) {
            syncThread.join(30000);
        }
        releaseProcessState();
        // onCreate runs again on the same application object, so the second start has to rebuild
        // its state from what is on disk.
        app().onCreate();
    }

    /**
     * Returns the file's text as UTF-8, or an empty string when no regular file exists, so waits
     * can poll a file that has not been written yet. An I/O error is rethrown unchecked, so
     * lambdas can call this method.
     */
    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
