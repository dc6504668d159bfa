// Stand-in for the Google Places SDK (not served by the registry):
// an area that predictions must lie in.
package com.google.android.libraries.places.api.model;

public interface LocationRestriction {
}
