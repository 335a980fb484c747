/*
 * Drives the view's image matrix from one Matrix field. fit resets it to centre the drawable
 * whenever the bitmap or the view size changes and records that scale as fitScale; a pinch scales
 * around its focus point, clamped between fitScale and MAX_ZOOM times it; a one-finger move
 * translates by the distance since the point kept in last. After every scale or move keepInView
 * shifts the mapped image back and applies the matrix.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that zooms with two fingers (up to MAX_ZOOM times the fitted size)
 * and pans with one, never leaving a gap at an edge it could cover.
 */
public class TouchImageView extends ImageView {

    /**
     * A multiple of fitScale, not of the image's own pixel size.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF last = new PointF();
    /**
     * Stays 1 until the first fit that has both a drawable and a laid-out size.
     */
    private float fitScale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the MATRIX scale type makes the view draw with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The factor is clamped so that the new scale stays between fitScale and fitScale
                // * MAX_ZOOM: with fitScale 0.5, scale 2.4 and a gesture of 1.2, the upper limit
                // is 0.5 * 5 / 2.4 = 1.0417, so the scale ends at 2.5, exactly five times the
                // fitted one.
                float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * MAX_ZOOM / scale));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is already current when a move is
        // handled.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch or with several fingers only update last, so the image does
                // not jump when panning resumes.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // pan on from the finger that stays
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Before layout the width is 0, and a drawable without an intrinsic size reports -1;
        // onSizeChanged calls fit again once the view has a size.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitScale = getScale();
        setImageMatrix(matrix);
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read; setRectToRect with CENTER and the uniform postScale calls keep
        // x and y scales equal.
        return values[Matrix.MSCALE_X];
    }

    // centres a side smaller than the view, else keeps its edges outside the view
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Applied after every scale or pan, so the view never shows the image past the limits
        // offset enforces.
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // A side that fits is centred: start 100 and end 300 in a 600 px view move by (600 - 100 -
        // 300) / 2 = 100, to 200 and 400. A larger side is shifted only to close a gap at the
        // start or at the end.
        if (end - start <= size)
            return (size - start - end) / 2;
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
