package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

/**
 * Annotation type "text": the text on a light box whose top left corner is the anchor. Sizes
 * follow the image's longest side, so the text looks the same on screen and in the saved image.
 */
public class TextAnnotationView extends ImageAnnotationView {
    public static final String TYPE = "text";

    private final Paint boxPaint;

    public TextAnnotationView(Context context, ImageAnnotated.ImageAnnotation imageAnnotation, double imWidth, double imHeight) {
        super(context, imageAnnotation, imWidth, imHeight);

        paint.setTextSize((float) (imMaxLength * 0.05));
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(0xC0FFFFFF);
    }

    private float getPadding() {
        return paint.getTextSize() / 4;
    }

    private RectF getBox() {
        Point anchor = getAnchorPoint();
        float padding = getPadding();
        return new RectF(anchor.x, anchor.y,
                anchor.x + paint.measureText(imageAnnotation.text) + 2 * padding,
                anchor.y + paint.descent() - paint.ascent() + 2 * padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF box = getBox();
        canvas.drawRect(box, boxPaint);
        canvas.drawText(imageAnnotation.text, box.left + getPadding(), box.top + getPadding() - paint.ascent(), paint);
    }

    /**
     * Only a touch on the box starts a drag; other touches go to the views below.
     */
    @Override
    protected boolean onTouchEventStart(PointF parentRelative) {
        if (!getBox().contains((float) (parentRelative.x * imWidth), (float) (parentRelative.y * imHeight)))
            return false;
        return super.onTouchEventStart(parentRelative);
    }
}
