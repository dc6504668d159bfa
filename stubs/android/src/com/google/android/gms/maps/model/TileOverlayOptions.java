// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a tile layer for a map; the map keeps it but does not draw it.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
