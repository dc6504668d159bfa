/*
 * Abstract base for an annotation overlay that the user drags across a parent container, its
 * position stored in the annotation as anchorX and anchorY fractions of that container.
 * onTouchEvent turns each touch into parent-relative fractions and calls onTouchEventStart on
 * down, onTouchEventUpdate on move and up, and onTouchEventCancel on cancel. Each step then
 * notifies the listener. Subclasses supply drawing and may override these hooks. getAnchorPoint
 * maps the fractions back to pixels of the image size given at construction.
 */
package no.melmeren.apps.jtr.oppdrag.view.imageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;

abstract public class ImageAnnotationView extends View {
    protected ImageAnnotated.ImageAnnotation imageAnnotation;

    protected Paint paint;

    protected double imWidth;
    protected double imHeight;
    protected double imMaxLength;

    /**
     * True from a down event until up or cancel; move, up and cancel events outside a drag are not
     * consumed.
     */
    protected boolean touchEventIsDragging = false;
    /**
     * Anchor saved when the drag begins, restored if the gesture is cancelled.
     */
    protected double touchEventInitialSavedAnchorX;
    protected double touchEventInitialSavedAnchorY;
    /**
     * Distance from the anchor to the first touch point, kept so the annotation follows the finger
     * without its anchor jumping under it.
     */
    protected double touchEventInitialAnchorOffsetX;
    protected double touchEventInitialAnchorOffsetY;

    protected ImageAnnotationViewUpdateEventListener updateEventListener;

    public ImageAnnotationView(Context context, ImageAnnotated.ImageAnnotation imageAnnotation, double imWidth, double imHeight) {
        super(context);

        this.imageAnnotation = imageAnnotation;

        this.imWidth = imWidth;
        this.imHeight = imHeight;
        this.imMaxLength = Math.max(imWidth, imHeight);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(imageAnnotation.colorForegroundRGB);
    }

    abstract protected void onDraw(Canvas canvas);

    protected void dispatchUpdateEvent(boolean transient_) {
        if (updateEventListener != null)
            updateEventListener.OnImageAnnotationViewUpdate(this, transient_);
    }

    /**
     * Anchor fractions are scaled by the image size and rounded: anchor (0.25, 0.5) on an 800x600
     * image gives (200, 300).
     */
    public Point getAnchorPoint() {
        return new Point(
                (int) Math.round(imageAnnotation.anchorX * imWidth),
                (int) Math.round(imageAnnotation.anchorY * imHeight));
    }

    /**
     * Event coordinates are local to this view; adding its left and top moves them into the
     * parent's space, and dividing by the parent size gives fractions, e.g. x 20 in a view whose
     * left is 100 inside a 600-wide parent gives 0.2. The parent must be a ViewGroup.
     */
    protected PointF convertTouchPointToParentRelative(PointF touchPoint) {
        ViewGroup container = (ViewGroup) getParent();
        float offsetX = this.getLeft();
        float offsetY = this.getTop();
        float parentWidth = container.getWidth();
        float parentHeight = container.getHeight();
        return new PointF((touchPoint.x + offsetX) / parentWidth, (touchPoint.y + offsetY) / parentHeight);
    }

    protected boolean onTouchEventStart( PointF parentRelative ) {
        touchEventInitialSavedAnchorX  = imageAnnotation.anchorX;
        touchEventInitialSavedAnchorY  = imageAnnotation.anchorY;
        touchEventInitialAnchorOffsetX = parentRelative.x - imageAnnotation.anchorX;
        touchEventInitialAnchorOffsetY = parentRelative.y - imageAnnotation.anchorY;
        return true;
    }

    protected void onTouchEventUpdate( PointF parentRelative ) {
        // The new anchor keeps the grab offset and is clamped to 0..1 so the annotation stays
        // inside the container: with offset 0.05, a touch at 1.1 gives 1.05, clamped to 1.
        imageAnnotation.anchorX = (float) Math.max(0, Math.min(1 , ( parentRelative.x - touchEventInitialAnchorOffsetX ) ) );
        imageAnnotation.anchorY = (float) Math.max(0, Math.min(1 , ( parentRelative.y - touchEventInitialAnchorOffsetY ) ) );
    }

    protected void onTouchEventCancel() {
        imageAnnotation.anchorX = touchEventInitialSavedAnchorX;
        imageAnnotation.anchorY = touchEventInitialSavedAnchorY;
    }

    public boolean onTouchEvent( MotionEvent event ) {
        float mouseX;
        float mouseY;
        PointF parentRelative;
        boolean started;

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchEventIsDragging = true;

                mouseX = event.getX();
                mouseY = event.getY();
                parentRelative = convertTouchPointToParentRelative(new PointF( mouseX, mouseY ));

                started = onTouchEventStart(parentRelative);
                // transient_ is true only for this start notification; move, release and cancel
                // report false.
                if( started ) dispatchUpdateEvent(true);

                // Returning false from down tells Android not to deliver the rest of the gesture
                // to this view, so an override of onTouchEventStart can refuse a drag.
                return started;

            case MotionEvent.ACTION_MOVE:
                if( touchEventIsDragging ) {
                    mouseX = event.getX();
                    mouseY = event.getY();
                    parentRelative = convertTouchPointToParentRelative(
                            new PointF(mouseX, mouseY));
                    onTouchEventUpdate(parentRelative);
                    dispatchUpdateEvent(false);
                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:
                if( touchEventIsDragging ) {
                    mouseX = event.getX();
                    mouseY = event.getY();
                    parentRelative = convertTouchPointToParentRelative(
                            new PointF(mouseX, mouseY));

                    // Release applies the final position once more before ending the drag.
                    onTouchEventUpdate(parentRelative);
                    touchEventIsDragging = false;

                    dispatchUpdateEvent(false);
                    return true;
                }

                return false;

            case MotionEvent.ACTION_CANCEL:
                if( touchEventIsDragging ) {
                    touchEventIsDragging = false;
                    // Cancel puts the anchor back where it was when the drag began.
                    onTouchEventCancel();

                    dispatchUpdateEvent(false);
                    return true;
                }

                return false;
        }

        return false;
    }

    public void setUpdateEventListener( ImageAnnotationViewUpdateEventListener listener ) {
        updateEventListener = listener;
    }

    public interface ImageAnnotationViewUpdateEventListener {
        void OnImageAnnotationViewUpdate(ImageAnnotationView imageAnnotationView, boolean transient_);
    }
}
