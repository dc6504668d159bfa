// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a tile source that names each tile's URL. The stand-in draws no tiles, so no URL is fetched.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
