/*
 * Checks two behaviours against the backend that is started once for the class. First, a push
 * token handed to the messaging service is carried to a backend session by the next model sync.
 * Second, video files are removed only when they carry an uploaded marker. Each video is a data
 * file plus empty sibling marker files, so the deletion test sets each video's age, upload state
 * and assignment through the file system alone, before logging in.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.JsonElement;

import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.messaging.MyFirebaseMessagingService;

/** Push registration (J62) and freeing room by deleting uploaded videos (J63). */
public class PushAndVideoStorageTest extends AppTestCase {

    /**
     * These are assignment uuids from the backend's data. The deletion test relies on the backend
     * treating the first as completed and the second as still in progress.
     */
    private static final String COMPLETED = "d51365af-eb3d-4dfd-af13-73187fc6de2c";
    private static final String IN_PROGRESS = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /** Play services are absent: the main screen says so. A token handed to the messaging service reaches the backend's session. */
    @Test
    public void pushTokenReachesTheBackendWithoutPlayServices() {
        login(USER_EMAIL, USER_PASSWORD);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without Play services the main activity opens a dialog saying so. The token is fed only
        // after that dialog has appeared, which shows the token path still works in that state.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && PreviewTest.shows(ShadowDialog.getLatestDialog(), "won't run without Google Play services"), 10);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("push-token-kari");
        // The token reaches the backend only with a sync, so one is triggered explicitly. The wait
        // then polls the backend's session store, not the app.
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> "push-token-kari".equals(sessionPushToken()), 30);
    }

    /**
     * Returns the first non-null push_token found in any backend session, or null while none has
     * one. It holds the backend's monitor during the loop, as every access to backend state in
     * these tests does.
     */
    private static String sessionPushToken() {
        synchronized (backend) {
            for (Map.Entry<String, JsonElement> s : backend.sessions().entrySet()) {
                JsonElement token = s.getValue().getAsJsonObject().get("push_token");
                if (token != null && !token.isJsonNull()) {
                    return token.getAsString();
                }
            }
            return null;
        }
    }

    /**
     * Creates a three-byte video in the app's video folder together with its marker files:
     * name_added, name_assignment_<uuid>, and name_uploaded only when uploaded is true.
     */
    private File video(String name, String assignmentUuid, boolean uploaded, long ageDays) throws IOException {
        File dir = app().getFileLocationForVideos();
        File video = new File(dir, name);
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        new File(dir, name + "_added").createNewFile();
        new File(dir, name + "_assignment_" + assignmentUuid).createNewFile();
        if (uploaded) {
            new File(dir, name + "_uploaded").createNewFile();
        }
        // Backdates the video by ageDays days. For 40 days that is 40*24*3600*1000 = 3,456,000,000
        // ms before now.
        video.setLastModified(System.currentTimeMillis() - ageDays * 24 * 3600 * 1000L);
        return video;
    }

    /** The first assignment list deletes the uploaded videos of completed assignments and old ones; a need for room takes the rest; a video not uploaded stays. */
    @Test
    public void onlyUploadedVideosAreDeleted() throws IOException {
        File completedUploaded = video("completed.mp4", COMPLETED, true, 0);
        File completedNotUploaded = video("completed_new.mp4", COMPLETED, false, 40);
        File oldUploaded = video("old.mp4", IN_PROGRESS, true, 40);
        File recentUploaded = video("recent.mp4", IN_PROGRESS, true, 1);
        File recentNotUploaded = video("recent_new.mp4", IN_PROGRESS, false, 1);

        // Logging in fetches the first assignment list, and the cleanup pass runs then. Waiting
        // for the completed, uploaded video to vanish gives that pass time to finish before the
        // other files are checked.
        login(USER_EMAIL, USER_PASSWORD);
        waitFor(() -> !completedUploaded.exists(), 30);
        // The marker files go with the video, so no _uploaded or _assignment marker is left behind
        // for a deleted video.
        assertFalse(new File(completedUploaded.getPath() + "_uploaded").exists());
        assertFalse(new File(completedUploaded.getPath() + "_assignment_" + COMPLETED).exists());
        // old.mp4 belongs to an assignment in progress, but it is uploaded and 40 days old, so age
        // alone makes it removable. recent.mp4 is one day old and survives this pass.
        assertFalse(oldUploaded.exists());
        assertTrue(recentUploaded.exists());
        // completed_new.mp4 stays even though its assignment is completed and it is 40 days old,
        // because it has no _uploaded marker.
        assertTrue(completedNotUploaded.exists());
        assertTrue(recentNotUploaded.exists());

        // Asking for Long.MAX_VALUE, the largest amount that can be requested, pushes the pass to
        // delete every uploaded video it finds. It must still spare the videos that were not
        // uploaded, together with their _added markers.
        app().getModelSyncManager().deleteUnneededVideoFiles(Long.MAX_VALUE);
        assertFalse(recentUploaded.exists());
        assertTrue(completedNotUploaded.exists());
        assertTrue(recentNotUploaded.exists());
        assertTrue(new File(recentNotUploaded.getPath() + "_added").exists());
    }
}
