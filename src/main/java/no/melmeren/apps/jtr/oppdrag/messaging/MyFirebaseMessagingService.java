package no.melmeren.apps.jtr.oppdrag.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;

/**
 * Push registration. The token goes to JtrApplication, whose HTTP interceptor hands it to the
 * backend with the next request.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();

        // Started by MainActivity once Google Play services is available: fetch the current token
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> ((JtrApplication) getApplication()).updatePushToken(token))
                .addOnFailureListener(e -> Log.e("MyFirebaseMessaging", "Failed to get push token", e));
    }

    @Override
    public void onNewToken(String token) {
        ((JtrApplication) getApplication()).updatePushToken(token);
    }
}
