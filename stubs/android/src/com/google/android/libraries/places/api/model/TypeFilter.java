// Stand-in for the Google Places SDK (not served by the registry):
// the kind of place to predict. The address data file holds addresses only.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
