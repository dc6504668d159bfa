/*
 * Login screen that sends email and password to the application's login and opens the main screen
 * on success. A view-action URI from the launching intent is kept and passed on to the main
 * screen. While a login is pending, the button is hidden and a spinner shown. Both are restored on
 * failure, with a toast telling a network error apart from bad credentials.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jakewharton.rxbinding4.view.RxView;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class LoginActivity extends BaseActivity {

    private Uri qrCodeUri = null;

    private JtrApplication application = null;

    private EditText emailInput = null;
    private EditText passwordInput = null;
    private View loginButton = null;
    private View spinner = null;

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Only a view action carrying data is kept; any other launch leaves qrCodeUri null, and
        // the main screen starts without data.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            qrCodeUri = intent.getData();
        }

        setContentView(R.layout.activity_login);

        application = (JtrApplication) getApplication();

        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        loginButton = findViewById(R.id.login_button);
        spinner = findViewById(R.id.spinner);

    }

    @Override
    protected void onResume() {

        super.onResume();

        RxView.clicks(loginButton).compose(bindToLifecycle()).subscribe(x -> {
            // Hiding the button keeps a second login from starting while one is pending.
            loginButton.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            application.login(emailInput.getText().toString(), passwordInput.getText().toString(), (loginSuccess, networkFailure) -> {
                // View.post runs the result on the UI thread, whatever thread the login callback
                // arrives on.
                spinner.post(() -> {
                    if (loginSuccess) {
                        spinner.setVisibility(View.GONE);
                        Intent activityIntent = new Intent(LoginActivity.this, MainActivity.class);
                        if (qrCodeUri != null) {
                            activityIntent.setData(qrCodeUri);
                        }
                        startActivity(activityIntent);
                        // Finishing removes the login screen, so Back from the main screen does
                        // not return here.
                        finish();
                    } else if (networkFailure) {
                        loginButton.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        Toast.makeText(this, "Nettverksfeil", Toast.LENGTH_SHORT).show();
                    } else {
                        loginButton.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        Toast.makeText(this, "Ugyldig brukernavn/passord", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

    }

}
