// Stand-in for the Google Maps SDK (needs Google Play services, which these machines lack):
// a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Stand-in only: the map draws this bitmap.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
