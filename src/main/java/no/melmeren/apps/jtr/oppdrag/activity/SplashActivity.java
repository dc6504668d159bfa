/*
 * Runs the launch screen: it checks location permissions, and on newer Android versions background
 * location and notification permissions, then opens the main or login screen. onCreate captures
 * any VIEW intent URI into qrCodeUri. If every permission in ALL_PERMISSIONS is already granted,
 * it waits two seconds and calls startApp. Otherwise requirePermissions either shows the message
 * and button or opens the system dialog. The answer comes back in onRequestPermissionsResult,
 * which starts the app, shows the button, or starts another request round. startApp reads the
 * login state from JtrApplication and forwards qrCodeUri to the next activity.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class SplashActivity extends BaseActivity {

    /**
     * onRequestPermissionsResult ignores results carrying any other code, so every request sent
     * here uses this one value.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4421;
    /**
     * Filled once in the static block, based on the running device's SDK level. hasPermissions in
     * onCreate and allPermissionsGranted both read it, so the full set is built in one place.
     */
    private static final String[] ALL_PERMISSIONS;

    /**
     * Stays null unless the launch intent is ACTION_VIEW with data; startApp copies it into the
     * next activity's intent.
     */
    private Uri qrCodeUri = null;
    private JtrApplication application = null;

    static {
        List<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location is only a separate runtime permission from API 29 (Q), and
        // POST_NOTIFICATIONS only from API 33 (TIRAMISU). Older devices get a shorter list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);

        ALL_PERMISSIONS = permissions.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // startApp needs this reference for updateLocationLogging and the login-state stream, so
        // it must be set before any path can reach startApp.
        this.application = (JtrApplication) getApplication();

        Intent intent = getIntent();
        // Only a VIEW launch carries a URI to pass on; a normal launcher start leaves qrCodeUri
        // null, and the next activity gets a plain intent.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null)
                qrCodeUri = intent.getData();
        }

        // Check if we have all the permissions needed (see static block)
        if (!this.hasPermissions(ALL_PERMISSIONS)) {
            // This only starts the request. The app continues from onRequestPermissionsResult, or
            // from a button click when the rationale UI is shown.
            requirePermissions();
        } else {
            // Display the splash screen for 2 seconds and then start the app
            Observable.just(true).delay(2000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe((n) -> startApp());
        }


        // This button is visible only after requirePermissions decides a rationale is needed, or
        // after a denial. Each click recomputes the missing set at that moment.
        RxView.clicks(findViewById(R.id.need_access_button))
                .compose(bindToLifecycle())
                .subscribe((n) -> systemRequestPermission(getPermissionsToRequest()));
    }

    /**
     * Stops at the first permission that is not granted. A null or empty argument returns true,
     * because there is nothing to check.
     */
    public boolean hasPermissions(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works on the currently missing set rather than ALL_PERMISSIONS. If Android says any of them
     * needs a rationale (typically after an earlier denial), it waits for the user to press the
     * button. Otherwise it goes straight to the system dialog.
     */
    private void requirePermissions() {
        String[] permissionsToRequest = getPermissionsToRequest();

        boolean showRequestUi = false;
        for (String permission : permissionsToRequest) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showRequestUi = true;
                break;
            }
        }
        if (showRequestUi) {
            // Show a message and a button that lets the user initiate the system
            // request.
            findViewById(R.id.need_access_message).setVisibility(View.VISIBLE);
            findViewById(R.id.need_access_button).setVisibility(View.VISIBLE);
        } else {
            systemRequestPermission(permissionsToRequest);
        }
    }

    /**
     * Builds the missing set in a fixed order. Background location is added only once coarse and
     * fine are both granted. For example, a fresh install on API 33 first asks for coarse, fine
     * and notifications, and a later round asks for background location alone.
     */
    private String[] getPermissionsToRequest() {
        List<String> permissionsToRequest = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        return permissionsToRequest.toArray(new String[0]);
    }

    /**
     * Every request uses PERMISSIONS_REQUEST_CODE, so all answers land in the one handler below.
     */
    private void systemRequestPermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Refreshes location logging for the new permission state, then routes on the login state
     * received on the main thread. A logged-in state opens MainActivity, otherwise LoginActivity.
     * finish() removes the splash from the back stack.
     */
    private void startApp() {
        application.updateLocationLogging();
        application.getLoginStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(state -> {

                    Intent intent = new Intent();
                    // Passes the captured VIEW data on unchanged, so the target screen can act on
                    // the QR code URI.
                    if (qrCodeUri != null) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(qrCodeUri);
                    }

                    if (state.loggedIn) {
                        intent.setClass(SplashActivity.this, MainActivity.class);
                    } else {
                        intent.setClass(SplashActivity.this, LoginActivity.class);
                    }

                    startActivity(intent);
                    finish();
                });
    }

    /**
     * Gives the same answer as hasPermissions(ALL_PERMISSIONS). It rechecks the whole list rather
     * than trusting the single round's grantResults.
     */
    public boolean allPermissionsGranted() {
        // Check that all required permissions are granted
        for (final String permission : ALL_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != PERMISSIONS_REQUEST_CODE)
            return;

        // An interrupted request returns empty grantResults. A round that granted all it asked
        // for goes back through requirePermissions: for example, a first round granting coarse and
        // fine is followed by a second round asking for background location. A denial shows the
        // message and button instead, so a permanent denial is not asked for again without end.
        boolean denied = false;
        // denied becomes true if any entry in this round was refused. An empty array leaves it
        // false.
        for (int result : grantResults)
            denied |= result != PackageManager.PERMISSION_GRANTED;
        // An empty grantResults fails this test and is not counted as a denial, so it falls
        // through to requirePermissions and the request is made again.
        if (grantResults.length > 0 && allPermissionsGranted())
            startApp();
        else if (denied) {
            findViewById(R.id.need_access_message).setVisibility(View.VISIBLE);
            findViewById(R.id.need_access_button).setVisibility(View.VISIBLE);
        } else
            requirePermissions();
    }


    @Override
    protected boolean requiresLogin() {
        return false;
    }
}
