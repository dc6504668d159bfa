// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a source of map tiles. The stand-in draws no tiles, so it asks providers for none.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
