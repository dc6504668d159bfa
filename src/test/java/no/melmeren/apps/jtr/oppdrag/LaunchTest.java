/*
 * Checks which activity the manifest's launcher starts, where it routes with and without a
 * session, and that each screen stays open when built from a hand-made intent. launch resolves
 * MAIN/LAUNCHER through the package manager instead of naming a class, so the test follows
 * whatever the manifest declares. grantRequestedPermissions answers the permission requests
 * Robolectric recorded by feeding a granted result back through the activity's result dispatch.
 * nextStarted reads the recorded intent. The backend starts once for the class, and login comes
 * from AppTestCase.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.AttachmentBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.activity.ChatMessagesActivity;
import no.melmeren.apps.jtr.oppdrag.activity.ImageBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.activity.LoginActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.activity.PreviewActivity;
import no.melmeren.apps.jtr.oppdrag.activity.WorkLogActivity;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

/** The launcher from the manifest routes by session (J01); every screen opens from its intent. */
public class LaunchTest extends AppTestCase {

    /**
     * Uuids expected in the backend's seed data; INSPECTION_UUID also forms the file paths in the
     * image and attachment extras.
     */
    static final String INSPECTION_UUID = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    static final String WORK_LOG_UUID = "3fd3c115-1783-4601-8720-a02648ff9cc6";

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    /** The activity the home screen starts: MAIN/LAUNCHER resolved from the manifest. */
    static ActivityController<? extends Activity> launch(JtrApplication app) throws Exception {
        // setPackage restricts resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An explicit component makes the built activity receive the same intent the home screen
        // would send.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * Answers each system permission dialog the activity raises by granting all it asks for; the result reaches the
     * activity the way the system delivers it.
     */
    static void grantRequestedPermissions(JtrApplication app, Activity activity) {
        ShadowActivity.PermissionsRequest answered = null;
        ShadowActivity.PermissionsRequest request;
        // Granting one request can make the activity raise another. The loop stops when nothing is
        // recorded or when the latest request is the object already answered, so one request is
        // never answered twice.
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED per requested name, in the same order as the names.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // The extras and the "@android:requestPermissions:" target carry the answer to the
            // request code as a system permission result.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, Activity.RESULT_OK, answer);
        }
        // The system dialogs were activities of the permission controller
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when the activity started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashRoutesToLoginWithoutSessionAndToMainWithOne() throws Exception {
        ActivityController<? extends Activity> splash = launch(app());
        // Without granted permissions the first launch must ask for them.
        assertTrue(shadowOf(splash.get()).getLastRequestedPermission() != null);
        // Once the user has granted everything the app starts at once
        grantRequestedPermissions(app(), splash.get());
        waitFor(() -> splash.get().isFinishing(), 10);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash.get()));
        // Destroyed so this splash cannot route again while the second launch runs.
        splash.pause().stop().destroy();

        // With the permissions held, the splash shows for 2 s
        login(USER_EMAIL, USER_PASSWORD);
        // Timed from just before the launch; the 1900 ms bound leaves 100 ms of slack under the 2
        // s splash.
        long start = System.currentTimeMillis();
        ActivityController<? extends Activity> again = launch(app());
        // The grants from the first launch still hold, so no request is made this time.
        assertNull(shadowOf(again.get()).getLastRequestedPermission());
        waitFor(() -> again.get().isFinishing(), 10);
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertEquals(MainActivity.class.getName(), nextStarted(again.get()));
    }

    @Test
    public void everyScreenOpensFromItsIntent() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        // JSON for the browser screens; each filename puts the file under the inspection's
        // assignment folder.
        String images = "[{\"uuid\":\"i1\",\"imageOriginalFilename\":\"assignment_" + INSPECTION_UUID + "/i1.png\","
                + "\"imageOriginalFileSha1\":\"0\",\"imageAnnotations\":[]}]";
        String attachments = "[{\"uuid\":\"a1\",\"name\":\"Tegning\",\"attachmentOriginalFilename\":\"assignment_"
                + INSPECTION_UUID + "/a1.pdf\",\"attachmentOriginalFileSha1\":\"0\"}]";
        // Each intent carries the extras its screen reads at startup.
        Intent[] intents = {
                new Intent(app(), LoginActivity.class),
                new Intent(app(), MainActivity.class),
                new Intent(app(), AssignmentActivity.class).putExtra("assignmentUuid", INSPECTION_UUID)
                        .putExtra("assignmentType", LightweightAssignment.Type.inspection.ordinal()),
                new Intent(app(), PreviewActivity.class).putExtra("assignmentUuid", INSPECTION_UUID),
                new Intent(app(), WorkLogActivity.class).putExtra(WorkLogActivity.INTENT_EXTRA_WORK_LOG_UUID, WORK_LOG_UUID),
                new Intent(app(), ChatMessagesActivity.class),
                new Intent(app(), ImageBrowserActivity.class).putExtra("jtr_images_annotated", images)
                        .putExtra("initial_selected_index", 0).putExtra("assignment_editable", true),
                new Intent(app(), AttachmentBrowserActivity.class).putExtra("jtr_attachments", attachments)
                        .putExtra("initial_selected_index", 0).putExtra("assignment_editable", true),
        };
        ActivityController<? extends Activity> splash = launch(app());
        // The splash is only checked to be still running, then destroyed so it is not left alive
        // next to the screens built below.
        assertFalse(splash.get().isFinishing());
        splash.pause().stop().destroy();
        for (Intent intent : intents) {
            // The activity class is taken from the intent's own component.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            waitFor(() -> true, 1);
            // The message names the screen that finished.
            assertFalse(intent.getComponent().getClassName(), screen.get().isFinishing());
            // Each screen is destroyed before the next one is built.
            screen.pause().stop().destroy();
        }
    }
}
