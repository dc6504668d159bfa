/*
 * Drives the entry screens under Robolectric: the splash screen's permission rounds, a tank link
 * carried through login into the main screen, the login form, and a stored session the backend
 * rejects. A fresh backend is started before each test, and the tenant is unset after each so that
 * the test's sync thread stops. answerPermissions answers permission requests by feeding the
 * splash activity a result intent it builds itself. nextStarted skips started intents that have no
 * component, so it finds the activity that was really launched.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import no.melmeren.apps.jtr.oppdrag.activity.LoginActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;
import no.melmeren.apps.jtr.oppdrag.activity.SplashActivity;

/** The way into the app: permissions (J02), a tank link (J03), logging in (J04) and a stored session (J56). */
public class StartupTest extends AppTestCase {

    /**
     * These are the four permissions the splash asks for. Background location is asked for in a
     * round of its own.
     */
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    /** The app as a previous run left it: a session token the backend has since revoked. */
    public static class RevokedSessionApplication extends JtrApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the revoked token and tenant 1 are in the prefs file
            // before super.onCreate runs.
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putString("auth_access_token", "revoked-token").putInt("auth_tenant_id", 1).commit();
            super.onCreate();
        }
    }

    @Before
    public void freshBackend() throws Exception {
        startBackend();
    }

    /** Ends this test's sync thread, so that it does not talk to the next test's backend. */
    @After
    public void stopSyncing() {
        app().unsetTenantId();
        // Idling the main looper runs any main-thread work still queued, so it finishes within
        // this test.
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started, past the system's permission dialogs. */
    private static Intent nextStarted(Activity from, Class<? extends Activity> activity) {
        waitFor(() -> {
            // Started intents without a component are removed in a loop. The first one left with a
            // component is the real navigation.
            while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
            }
            return shadowOf(from).peekNextStartedActivity() != null;
        }, 10);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the launched activity is the expected class.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The system permission dialog answers the last request, granting or denying all it asked for. */
    private void answerPermissions(SplashActivity splash, boolean grant) {
        // Builds the result the system dialog would give: every requested name gets the same grant
        // or deny code. Granting also marks the permissions as granted on the application, so
        // direct permission checks agree with the result.
        String[] names = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(names);
        }
        // The result is delivered to the intent the activity started for the request. The
        // permission names and results go in the two request-permissions extras.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void splashAsksForPermissionsUntilAllAreGranted() {
        // When a rationale is wanted for fine location, the splash shows its message and button
        // instead of asking at once. Nothing is requested until the button is clicked.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View button = splash.findViewById(R.id.need_access_button);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.need_access_message).getVisibility());
        assertTrue(((TextView) splash.findViewById(R.id.need_access_message)).getText().toString().contains("posisjon og varsler"));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(splash).getLastRequestedPermission());

        button.performClick();
        // The first round asks for coarse location, fine location and notifications together, in
        // that order.
        assertArrayEquals(new String[]{COARSE, FINE, NOTIFICATIONS}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        answerPermissions(splash, false);
        // After a denial the splash stays open, so the user can try again.
        assertFalse(splash.isFinishing());

        button.performClick();
        answerPermissions(splash, true);
        // Background location comes in a round of its own
        assertArrayEquals(new String[]{BACKGROUND}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // The splash stays open between the two rounds.
        assertFalse(splash.isFinishing());
        // Once the background round is granted too, the splash moves on to login, because no
        // session is stored.
        answerPermissions(splash, true);
        nextStarted(splash, LoginActivity.class);
    }

    @Test
    public void splashStopsAskingWhenThePermissionsAreDeniedForGood() {
        // No rationale: the system dialog comes at once, and it answers "don't ask again"
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a rationale the request is made as the splash is created, so it can be answered
        // at once. After the denial no second request follows, and the message and button remain.
        answerPermissions(splash, false);
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.need_access_message).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.need_access_button).getVisibility());
    }

    @Test
    public void tankLinkOpensTheTankReportDialogWithTheCodeLookedUp() {
        // With all four permissions granted up front, the splash goes straight to navigation.
        shadowOf(app()).grantPermissions(COARSE, FINE, BACKGROUND, NOTIFICATIONS);
        Uri link = Uri.parse("https://admin.vendor-one.example/admin/tank/AB12C");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // No stored session: the link goes through the login screen
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.email_input)).setText(USER_EMAIL);
        ((EditText) login.findViewById(R.id.password_input)).setText(USER_PASSWORD);
        // Login passes the link on as the intent data, so the main screen gets the same Uri the
        // splash was opened with.
        login.findViewById(R.id.login_button).performClick();
        Intent toMain = nextStarted(login, MainActivity.class);
        assertEquals(link, toMain.getData());

        // The tank agreements are synced before MainActivity is built, because the tank name shown
        // in the dialog is expected to come from that list.
        waitFor(() -> !app().getModelSyncManager().getTankAgreementListObservable().blockingFirst().isEmpty(), 30);
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(MainScreenTest.shownText(dialog).contains("Ny tankrapport"));
        // AB12C is the last path segment of the link. The dialog shows that code and the name
        // found for it, and its create button is enabled.
        assertEquals("AB12C", ((TextView) dialog.findViewById(R.id.tank_code_edittext)).getText().toString());
        assertEquals("Fettutskiller kjøkken", ((TextView) dialog.findViewById(R.id.tank_name_edittext)).getText().toString());
        assertTrue(dialog.findViewById(R.id.button_create_tank_report).isEnabled());
    }

    @Test
    public void loginRefusesAWrongPasswordThenOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_button);
        ((EditText) login.findViewById(R.id.email_input)).setText(USER_EMAIL);
        ((EditText) login.findViewById(R.id.password_input)).setText("feil");
        // A wrong password brings the error toast and leaves the button visible. The backend holds
        // no session afterwards.
        button.performClick();
        waitFor(() -> "Ugyldig brukernavn/passord".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(0, backend.sessions().size());

        ((EditText) login.findViewById(R.id.password_input)).setText(USER_PASSWORD);
        button.performClick();
        // The button is hidden as soon as the click returns, before any answer from the backend.
        assertEquals(View.GONE, button.getVisibility());
        nextStarted(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // Exactly one session exists after success, and its user_id is 2.
        assertEquals(1, backend.sessions().size());
        assertEquals(2, backend.sessions().entrySet().iterator().next().getValue().getAsJsonObject().get("user_id").getAsInt());
    }

    @Test
    @Config(application = RevokedSessionApplication.class)
    public void revokedStoredSessionLeadsToLogin() {
        // The app was created with a revoked token, so it has to learn from the backend that the
        // session is gone and fall back to logged out. Waiting for that before building the splash
        // keeps the splash from acting on the stale login.
        waitFor(() -> !app().getLoginStateObservable().blockingFirst().loggedIn, 20);
        shadowOf(app()).grantPermissions(COARSE, FINE, BACKGROUND, NOTIFICATIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        nextStarted(splash, LoginActivity.class);
        // The tenant list is emptied together with the session.
        assertTrue(app().getTenantsObservable().blockingFirst().isEmpty());
    }
}
