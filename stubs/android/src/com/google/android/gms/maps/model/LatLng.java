// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    // As in the SDK, latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180).
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
