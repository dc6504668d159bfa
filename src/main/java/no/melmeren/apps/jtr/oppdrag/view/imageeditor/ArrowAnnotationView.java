package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

/**
 * Annotation type "arrow": the tip is at the anchor and the shaft runs down to the right. Sizes
 * follow the image's longest side, so the arrow looks the same on screen and in the saved image.
 */
public class ArrowAnnotationView extends ImageAnnotationView {
    public static final String TYPE = "arrow";

    public ArrowAnnotationView(Context context, ImageAnnotated.ImageAnnotation imageAnnotation, double imWidth, double imHeight) {
        super(context, imageAnnotation, imWidth, imHeight);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float) (imMaxLength * 0.012));
    }

    private double getLength() {
        return imMaxLength * 0.12;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point tip = getAnchorPoint();
        float length = (float) getLength();
        float head = length / 3;
        canvas.drawLine(tip.x, tip.y, tip.x + length, tip.y + length, paint);
        canvas.drawLine(tip.x, tip.y, tip.x + head, tip.y, paint);
        canvas.drawLine(tip.x, tip.y, tip.x, tip.y + head, paint);
    }

    /**
     * Only a touch on the arrow's box starts a drag; other touches go to the views below.
     */
    @Override
    protected boolean onTouchEventStart(PointF parentRelative) {
        Point tip = getAnchorPoint();
        double x = parentRelative.x * imWidth - tip.x;
        double y = parentRelative.y * imHeight - tip.y;
        double margin = imMaxLength * 0.03;
        if (x < -margin || y < -margin || x > getLength() + margin || y > getLength() + margin)
            return false;
        return super.onTouchEventStart(parentRelative);
    }
}
