/*
 * Supplies map tiles to Google Maps by turning each tile's x, y and zoom into a WMS 1.3.0 GetMap
 * URL for a 256-pixel transparent PNG in EPSG:3857. getTileUrl asks getBoundingBox for the tile's
 * projected corners. It merges the fixed base parameters with the caller's wmsParams and the
 * formatted BBOX, then appends them to wmsUrl as an encoded query string. The corner array uses
 * WMSUtil's index layout, which WMSUtil.getFormattedBoundingBox reorders for the request.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WMSTileProvider extends UrlTileProvider {

    /**
     * Full side of the projected square; TILE_ORIGIN is its top-left corner at minus and plus half
     * of it, so tile y grows downward.
     */
    private static final double MAP_SIZE = 4.007501669578488E07;
    private static final double[] TILE_ORIGIN = {-2.003750834789244E07, 2.003750834789244E07};
    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1; // "top" origin
    private static final Map<String, String> WMS_GET_IMAGE_BASE_PARAMS = new HashMap();
    private final String wmsUrl;
    private final Map<String, String> wmsParams;
    private String cqlString = "";

    static {
        WMS_GET_IMAGE_BASE_PARAMS.put("SERVICE", "WMS");
        WMS_GET_IMAGE_BASE_PARAMS.put("VERSION", "1.3.0");
        WMS_GET_IMAGE_BASE_PARAMS.put("REQUEST", "GetMap");
        WMS_GET_IMAGE_BASE_PARAMS.put("FORMAT", "image/png");
        WMS_GET_IMAGE_BASE_PARAMS.put("TRANSPARENT", "true");
        WMS_GET_IMAGE_BASE_PARAMS.put("LAYERS", "");
        WMS_GET_IMAGE_BASE_PARAMS.put("WIDTH", "256");
        WMS_GET_IMAGE_BASE_PARAMS.put("HEIGHT", "256");
        WMS_GET_IMAGE_BASE_PARAMS.put("CRS", "EPSG:3857");
        WMS_GET_IMAGE_BASE_PARAMS.put("STYLES", "");
    }

    public WMSTileProvider(String wmsUrl, Map<String, String> wmsParams) {
        super(256, 256);
        this.wmsUrl = wmsUrl;
        this.wmsParams = wmsParams;
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        double[] bbox = getBoundingBox(x, y, zoom);

        // Build query map
        Map<String, String> params = new HashMap<>(WMS_GET_IMAGE_BASE_PARAMS);
        // Caller parameters override the base ones, and BBOX is put last so it always replaces any
        // BBOX given in wmsParams.
        params.putAll(wmsParams);
        params.put("BBOX", WMSUtil.getFormattedBoundingBox(bbox));

        StringBuilder url = new StringBuilder(wmsUrl);
        // Starts with '&' when wmsUrl already holds a '?'; HashMap iteration gives no fixed
        // parameter order.
        boolean initialSeparatorExists = wmsUrl.contains("?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            url
                .append(initialSeparatorExists ? "&" : "?")
                .append(URLEncoder.encode(param.getKey()))
                .append('=')
                .append(URLEncoder.encode(param.getValue()));
            initialSeparatorExists = true;
        }

        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            // This can in theory only happen if the wmsUrl is malformed.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns cqlString, empty until setCql is called, in URL-encoded form.
     */
    protected String getCql () {
        return URLEncoder.encode(cqlString);
    }

    protected double[] getBoundingBox(int x, int y, int zoom) {
        // Example: zoom 1 gives a tile side of half MAP_SIZE, so tile x 1, y 0 spans x 0 to
        // 2.0037508E7 and y 0 to 2.0037508E7, the top-right quarter.
        double tileSize = MAP_SIZE / Math.pow(2, zoom);
        double minx = TILE_ORIGIN[ORIG_X] + x * tileSize;
        double maxx = TILE_ORIGIN[ORIG_X] + (x+1) * tileSize;
        double miny = TILE_ORIGIN[ORIG_Y] - (y+1) * tileSize;
        double maxy = TILE_ORIGIN[ORIG_Y] - y * tileSize;
        return new double[] {minx, maxx, miny, maxy};
    }

    public void setCql (String cql) {
        cqlString = cql;
    }

}
