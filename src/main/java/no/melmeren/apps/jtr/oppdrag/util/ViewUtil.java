package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Sets the left drawable at its own size and keeps the other three. Null removes it.
     */
    public static void setDrawableLeft(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }
}
