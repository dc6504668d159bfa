package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image down, keeping its aspect ratio, so it fits within a maximum width and height.
 * Smaller images are left as they are.
 */
public class ImageMaxSizeTransformation implements Transformation {

    private final int maxWidth;
    private final int maxHeight;

    private ImageMaxSizeTransformation(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static ImageMaxSizeTransformation from(int maxWidth, int maxHeight) {
        return new ImageMaxSizeTransformation(maxWidth, maxHeight);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return source;
        }
        // For example, 4000x3000 within 1000x1000 gives 1000x750
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "maxSize(" + maxWidth + "," + maxHeight + ")";
    }
}
