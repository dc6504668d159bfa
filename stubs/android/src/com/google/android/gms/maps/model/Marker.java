// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a marker on a GoogleMap; the map does the work.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Stand-in only: what the owning map does for its markers. */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Host host;

    public Marker(Host host) {
        this.host = host;
    }

    public void remove() {
        host.remove(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
