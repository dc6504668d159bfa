// Stand-in for the Google Places SDK (not served by the registry):
// groups one user's autocomplete requests. Sessions only matter for billing, which the stand-in
// does not do.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
