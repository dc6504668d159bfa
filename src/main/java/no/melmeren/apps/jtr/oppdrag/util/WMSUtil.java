/*
 * Builds WMS 1.3.0 GetFeatureInfo request URLs that ask for JSON, and converts between
 * latitude/longitude and EPSG:3857 coordinates. getBoundingBox reads the map's visible region into
 * a four-slot array indexed by MINX, MAXX, MINY and MAXY, the same layout WMSTileProvider
 * produces. getFormattedBoundingBox turns such an array into the minx,miny,maxx,maxy text used as
 * the BBOX value.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WMSUtil {

    /**
     * Keys left empty here are sent as empty values unless the caller's params supply them.
     */
    private static final Map<String, String> WMS_GET_FEATURE_INFO_BASE_PARAMS = new HashMap();
    protected static final int MINX = 0;
    protected static final int MAXX = 1;
    protected static final int MINY = 2;
    protected static final int MAXY = 3;

    static {
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("SERVICE", "WMS");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("VERSION", "1.3.0");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("REQUEST", "GetFeatureInfo");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("LAYERS", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("STYLES", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("CRS", "EPSG:3857");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("BBOX", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("WIDTH", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("HEIGHT", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("QUERY_LAYERS", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("INFO_FORMAT", "application/json");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("I", "");
        WMS_GET_FEATURE_INFO_BASE_PARAMS.put("J", "");
    }

    public static String getFeatureInfoUrl (String wmsUrl, Map<String, String> params) {
        Map<String, String> queryParams = new HashMap<>(WMS_GET_FEATURE_INFO_BASE_PARAMS);
        // Caller values replace base values; the query is then joined with '?' or '&' in the same
        // way as WMSTileProvider.getTileUrl.
        queryParams.putAll(params);

        StringBuilder url = new StringBuilder(wmsUrl);
        boolean initialSeparatorExists = wmsUrl.contains("?");
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            url
                    .append(initialSeparatorExists ? "&" : "?")
                    .append(URLEncoder.encode(param.getKey()))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue()));
            initialSeparatorExists = true;
        }

        return url.toString();
    }

    static String getFormattedBoundingBox(double[] bbox) {
        // Locale.US keeps '.' as the decimal separator; %f prints six decimals, so {1, 2, 3, 4}
        // becomes 1.000000,3.000000,2.000000,4.000000.
        return String.format(Locale.US, "%f,%f,%f,%f", bbox[MINX], bbox[MINY], bbox[MAXX], bbox[MAXY]);
    }

    public static double[] getBoundingBox (GoogleMap googleMap) {
        double[] bbox = new double[4];
        LatLng northeast = googleMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng southwest = googleMap.getProjection().getVisibleRegion().latLngBounds.southwest;

        bbox[MINX] = WMSUtil.convertLonToWebMercatorX(southwest.longitude);
        bbox[MAXX] = WMSUtil.convertLonToWebMercatorX(northeast.longitude);
        bbox[MINY] = WMSUtil.convertLatToWebMercatorY(southwest.latitude);
        bbox[MAXY] = WMSUtil.convertLatToWebMercatorY(northeast.latitude);

        return bbox;
    }

    public static double convertLatToWebMercatorY(double lat) {
        // Example: latitude 0 gives log(tan(π/4)) = 0; latitude -90 takes the log of 0, giving
        // negative infinity.
        return Math.log(Math.tan(Math.PI * (lat + 90) / 360)) / Math.PI * 20037508.34;
    }

    public static double convertWebMercatorYToLat(double y) {
        // Inverse of convertLatToWebMercatorY: y 0 gives atan(1)·360/π − 90 = 0.
        return Math.atan(Math.pow(Math.E, (y * Math.PI / 20037508.34))) * 360 / Math.PI - 90;
    }

    public static double convertLonToWebMercatorX(double lon) {
        // Linear scale: longitude 180 maps to 20037508.34 and longitude 90 to 10018754.17.
        return 20037508.34 * lon / 180;
    }

    public static double convertWebMercatorXToLon(double x) {
        return x * 180 / 20037508.34;
    }

}
