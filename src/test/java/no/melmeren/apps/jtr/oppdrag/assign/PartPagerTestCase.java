package no.melmeren.apps.jtr.oppdrag.assign;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import no.melmeren.apps.jtr.oppdrag.AppTestCase;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

/** Opens the assignment editor on a seeded assignment as MainActivity does, and reaches into the part pager and the backend. */
abstract class PartPagerTestCase extends AppTestCase {

    static final String INSPECTION = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    static final String INSPECTION_PART = "a390534a-c259-4572-b51d-e66bd792def1";
    static final String PUMPING = "2e520ad2-c4f0-4902-9feb-aec65e54aa2e";
    static final String PUMPING_PART = "26a9011c-b1e3-4d16-9aa4-bc79bdae5e19";

    AssignmentActivity activity;

    /** Logs kari in, waits for the assignment list and opens the editor on the assignment. */
    AssignmentActivity open(String uuid, LightweightAssignment.Type type) {
        login(USER_EMAIL, USER_PASSWORD);
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> {
            for (LightweightAssignment a : app().getModelSyncManager().getAssignmentListObservable().blockingFirst()) {
                if (a.uuid.equals(uuid)) {
                    return true;
                }
            }
            return false;
        }, 30);
        return launch(uuid, type);
    }

    /** Opens the editor on the assignment with the extras MainActivity gives it. */
    AssignmentActivity launch(String uuid, LightweightAssignment.Type type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignmentActivity.class)
                .putExtra("assignmentUuid", uuid)
                .putExtra("assignmentType", type.ordinal());
        ActivityController<AssignmentActivity> controller = Robolectric.buildActivity(AssignmentActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> page() != null, 30);
        return activity;
    }

    ViewPager pager() {
        return activity.findViewById(R.id.assignments_parts_pager);
    }

    /** The view of the pager's current page. */
    View page() {
        ViewPager pager = pager();
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return null;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (pager.getAdapter().isViewFromObject(child, child.getTag(R.id.assignments_parts_pager))
                    || child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /** The part as the backend holds it now. */
    JsonObject backendPart(String assignmentUuid, String partUuid) {
        JsonObject a = backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(assignmentUuid);
        return a == null || !a.has("parts") ? null : a.getAsJsonObject("parts").getAsJsonObject(partUuid);
    }

    /** Runs a sync pass now and waits until the backend's part satisfies the condition. */
    void syncUntil(String assignmentUuid, String partUuid, java.util.function.Predicate<JsonObject> condition) {
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> {
            JsonObject part = backendPart(assignmentUuid, partUuid);
            return part != null && condition.test(part);
        }, 30);
    }

    /** The dialog shown last, as the user sees it. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button and lets the main looper run. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitFor(() -> true, 1);
    }

    /** Clicks a view and lets the main looper run. */
    static void click(View view) {
        view.performClick();
        waitFor(() -> true, 1);
    }

    /** A field of a backend object as text, null when absent. */
    static String str(JsonObject object, String key) {
        return object == null || object.get(key) == null || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }
}
