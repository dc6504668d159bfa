// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// the map behind a MapView. It keeps the camera, the markers with their info window, the map type
// and the tile overlays, and answers taps on the view. It draws a plain ground colour and the
// markers; tiles are not drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            if (marker == infoWindowMarker) {
                hideInfoWindow();
            }
            markers.remove(marker);
            view.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    // The stand-in does not animate: the camera moves at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    // Kept, not drawn: the stand-in fetches no tiles.
    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost);
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    /**
     * Shows the adapter's window, or its contents on white. With neither, and as markers here have
     * no title, no window is shown.
     */
    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
            if (window != null) {
                window.setBackgroundColor(Color.WHITE);
            }
        }
        if (window != null) {
            window.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            infoWindowMarker = marker;
            infoWindowView = window;
            view.invalidate();
        }
    }

    private void hideInfoWindow() {
        if (infoWindowMarker != null) {
            Marker marker = infoWindowMarker;
            infoWindowMarker = null;
            infoWindowView = null;
            view.invalidate();
            if (onInfoWindowCloseListener != null) {
                onInfoWindowCloseListener.onInfoWindowClose(marker);
            }
        }
    }

    /** The marker's icon on screen, anchored at its bottom centre. Without an icon a 24 dp dot. */
    private RectF iconRect(Projection projection, MarkerOptions options) {
        Point point = projection.toScreenLocation(options.getPosition());
        Bitmap icon = options.getIcon() != null ? options.getIcon().getBitmap() : null;
        float size = 24 * view.getResources().getDisplayMetrics().density;
        float width = icon != null ? icon.getWidth() : size;
        float height = icon != null ? icon.getHeight() : size;
        return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
    }

    /** The info window sits with its bottom centre at the marker's info window anchor. */
    private RectF infoWindowRect(Projection projection) {
        MarkerOptions options = markers.get(infoWindowMarker);
        RectF icon = iconRect(projection, options);
        float x = icon.left + options.getInfoWindowAnchorU() * icon.width();
        float y = icon.top + options.getInfoWindowAnchorV() * icon.height();
        return new RectF(x - infoWindowView.getWidth() / 2f, y - infoWindowView.getHeight(), x + infoWindowView.getWidth() / 2f, y);
    }

    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF3E5B3A : 0xFFEDE9E0);
        Projection projection = getProjection();
        for (MarkerOptions options : markers.values()) {
            paint.setColor(0xFFD93025);
            paint.setAlpha(Math.round(255 * options.getAlpha()));
            RectF rect = iconRect(projection, options);
            if (options.getIcon() != null) {
                canvas.drawBitmap(options.getIcon().getBitmap(), null, rect, paint);
            } else {
                canvas.drawOval(rect, paint);
            }
        }
        if (infoWindowView != null) {
            RectF rect = infoWindowRect(projection);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            infoWindowView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A tap on the shown info window clicks it; a tap on a marker shows the marker's info window;
     * any other tap closes the info window and clicks the map at the tapped point.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (infoWindowView != null && infoWindowRect(projection).contains(x, y)) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Marker tapped = null;
        for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
            // The last one drawn lies on top.
            if (iconRect(projection, entry.getValue()).contains(x, y)) {
                tapped = entry.getKey();
            }
        }
        if (tapped != null) {
            showInfoWindow(tapped);
            return;
        }
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
