/*
 * Applies its own Matrix as the image matrix and tracks a zoom factor relative to the fitted size.
 * fit resets both, zoomBy scales around a focus point, and keepInside corrects the translation
 * after each change. Touch events go to a ScaleGestureDetector for pinches and to a
 * GestureDetector for double taps and drags, and both act on the same matrix. fit runs again when
 * the drawable or the view size changes.
 */
package gmin.app.reservations.hr.free;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that shows the whole image and zooms it by pinching or by a double tap (a
 * second double tap shows the whole image again); a zoomed image is moved by dragging.
 */
public class ZoomImageView extends ImageView {

    /**
     * The only matrix applied. Changes are post-multiplied, so they act in view coordinates.
     */
    private final Matrix matrix = new Matrix();
    /**
     * 1 is the fitted size; zoomBy keeps it between 1 and maxZoom.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With maxZoom 2, the double tap passes min(2.5, 2) = 2; zoomBy then clamps the
                // result again.
                if (zoom > 1f)
                    fit();
                else
                    zoomBy(Math.min(2.5f, maxZoom), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are previous minus current position, so they are negated to
                // make the image follow the finger.
                matrix.postTranslate(-dx, -dy);
                keepInside();
                return true;
            }
        });
    }

    /** The largest zoom, as a multiple of the whole-image size. */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Refits for the new drawable. While the view has no size this does nothing, and
        // onSizeChanged fits it later.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        // A drawable with no intrinsic size can't be measured, so callers get null and leave the
        // matrix alone.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return null;
        return new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    /** Shows the whole image centred, at zoom 1. */
    private void fit() {
        RectF r = imageRect();
        if (r == null || getWidth() == 0 || getHeight() == 0)
            return;
        // CENTER keeps the aspect ratio and centres the image.
        matrix.setRectToRect(r, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 2.5 and factor 1.5 give 3.75, clamped to 3 with maxZoom 3.
        float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
        // The matrix already holds the current zoom, so only the ratio is applied: 3 / 2.5 = 1.2
        // in the example above.
        matrix.postScale(target / zoom, target / zoom, focusX, focusY);
        zoom = target;
        keepInside();
    }

    /** Centres the image where it is smaller than the view and leaves no gap at the edges where it is larger. */
    private void keepInside() {
        RectF r = imageRect();
        if (r == null)
            return;
        // Maps r in place to where the image now lies in the view.
        matrix.mapRect(r);
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        // Wider than the view: a gap at the start is closed by moving left; a gap at the end is
        // closed by moving right.
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
