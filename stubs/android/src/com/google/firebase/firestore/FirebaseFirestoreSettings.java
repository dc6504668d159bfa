// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which the registry does
// not serve: the settings object and its builder, with no settings of their own.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static class Builder {

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
