/*
 * Loads image files as upright bitmaps and writes small JPEG thumbnails, with both paths sharing
 * one downscale helper that keeps the aspect ratio. Loading decodes the file, optionally shrinks
 * it, then rotates it by its EXIF orientation tag. Writing a thumbnail shrinks the image only when
 * it is larger than the limit.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    // Longest side of a thumbnail, in pixels
    private static final int THUMBNAIL_SIZE = 250;

    private BitmapUtil() {
    }

    /**
     * Decodes the image file, turned upright by its EXIF orientation. With maxSize above 0 the
     * image is scaled down so its longest side is at most maxSize; 0 keeps the full size.
     */
    public static Bitmap getBitmapFromFile(File file, int maxSize) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("Could not decode image " + file);
        }
        // Scaling before rotating still meets the limit, because a 90 or 270 degree turn swaps
        // width and height but keeps the longest side.
        if (maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            bitmap = scaleToFit(bitmap, maxSize);
        }

        int rotation;
        // The orientation is read from the file again because the decoded bitmap carries no EXIF
        // data; mirrored or missing tags fall to the default and are not rotated.
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The filter flag smooths resampling; for 90 and 270 degrees the new bitmap has width
            // and height swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Writes a JPEG thumbnail whose longest side is at most THUMBNAIL_SIZE.
     */
    public static void writeBitmapThumbnailToFile(Bitmap bitmap, File file) throws IOException {
        Bitmap thumbnail = Math.max(bitmap.getWidth(), bitmap.getHeight()) > THUMBNAIL_SIZE
                ? scaleToFit(bitmap, THUMBNAIL_SIZE)
                : bitmap;
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxSize) {
        // For example, 4000x3000 with maxSize 1000 gives scale 0.25 and 1000x750; the floor of 1
        // keeps a very thin image from getting a zero-length side.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
