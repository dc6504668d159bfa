// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// called with the map once a MapView has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
