// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// how a marker looks and where it stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    // Without an icon the map draws a plain dot.
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Where the info window's bottom centre sits, as fractions of the icon from its top left. */
    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }
}
