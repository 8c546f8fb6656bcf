package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical column of page views that the user pans and pinch-zooms. The children keep their
 * normal layout positions; one matrix maps those positions to the screen and the children are drawn
 * through it. Every change of the matrix is reported with the first and last child on screen, and a
 * tap is reported as a point on the page under it.
 */
public class ZoomableLinearLayout extends LinearLayout {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    public interface OnMatrixChangedListener {
        /**
         * The matrix maps child layout coordinates to screen coordinates. Children firstChild to
         * lastChild are at least partly on screen; lastChild is below firstChild when none is.
         */
        void onMatrixChanged(Matrix matrix, int firstChild, int lastChild);
    }

    public interface OnSingleTapListener {
        /** pagePoint is in PDF points from the page's bottom-left corner, y pointing up. */
        void onSingleTap(PointF pagePoint, int page);

        void onDoubleTap();
    }

    /** Zero-based page shown at the top on the first layout. */
    int initialPage;

    private final Matrix matrix = new Matrix();
    private float scaleFactor = 1f;
    private boolean laidOut;

    private OnMatrixChangedListener matrixListener;
    private OnSingleTapListener tapListener;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total scale to 1–4 and applies only the ratio. For example, 3.5 times
                // a pinch of 1.5 gives 5.25, clamped to 4, so the change is 4 / 3.5 ≈ 1.14.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scaleFactor * detector.getScaleFactor()));
                float change = newScale / scaleFactor;
                scaleFactor = newScale;
                // Scaling about the focus keeps the content under the fingers in place.
                matrix.postScale(change, change, detector.getFocusX(), detector.getFocusY());
                matrixChanged();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch moves its focus too; the scale gesture handles that.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are the previous position minus the current one, so they are
                // negated to move the content with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                matrixChanged();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onDoubleTap();
                }
                return true;
            }
        });
    }

    void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    void setOnSingleTapListener(OnSingleTapListener listener) {
        tapListener = listener;
    }

    float[] getMatrixValues() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    float getScaleFactor() {
        return scaleFactor;
    }

    /** Takes a matrix saved by getMatrixValues; before the first layout it waits for the layout. */
    void restoreMatrix(float[] values, float scaleFactor) {
        // scaleFactor must match the matrix's scale, because onScale treats it as the current
        // zoom.
        matrix.setValues(values);
        this.scaleFactor = scaleFactor;
        // Before layout the size is zero and clamping would reset the translation to 0.
        if (laidOut) {
            matrixChanged();
        }
    }

    /** Lays the children out again and reports the matrix anew. Safe from any thread. */
    void relayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                matrixChanged();
            }
        });
    }

    /** Puts view in place of the child at index, keeping its layout parameters. */
    void replaceView(View view, int index) {
        View old = getChildAt(index);
        removeViewAt(index);
        // The old parameters are read before removal so the new view gets the same size and
        // margins.
        addView(view, index, old.getLayoutParams());
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is current when onScroll
        // checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consuming the event keeps the whole gesture coming to this view.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) {
            return;
        }

        if (!laidOut) {
            laidOut = true;
            // ProtocolFragment sets either initialPage or a restored matrix, never both.
            if (initialPage > 0 && initialPage < getChildCount()) {
                // Moves the page's top to the view's top. Page 0 needs no change, and an index out
                // of range is ignored.
                matrix.setTranslate(0, -getChildAt(initialPage).getTop());
                scaleFactor = 1f;
            }
            matrixChanged();
        } else if (changed) {
            matrixChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore keep the matrix from applying to anything drawn after the children.
        canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private void matrixChanged() {
        // Clamping comes first, so listeners and drawing never see content pulled away from the
        // edges.
        clampMatrix();
        invalidate();

        if (matrixListener == null || getChildCount() == 0) {
            return;
        }

        int first = -1;
        int last = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float[] points = {0f, child.getTop(), 0f, child.getBottom()};
            matrix.mapPoints(points);
            // Only vertical overlap counts. A child that merely touches an edge is not on screen.
            if (points[3] > 0 && points[1] < getHeight()) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // Gives first 0 and last -1 when nothing is visible, so a loop from first to last runs
        // zero times.
        if (first < 0) {
            first = 0;
            last = -1;
        }
        matrixListener.onMatrixChanged(matrix, first, last);
    }

    /** Keeps the content covering the view: no gap at the top or left, none at the bottom or right. */
    private void clampMatrix() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read; postScale always scales x and y alike.
        float scale = values[Matrix.MSCALE_X];

        float contentWidth = getWidth() * scale;
        float contentHeight = 0;
        if (getChildCount() > 0) {
            // For example, last bottom 3000 at scale 2 gives 6000; in a 1000-high view the
            // translation stays within -5000 to 0.
            contentHeight = (getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom()) * scale;
        }

        values[Matrix.MTRANS_X] = clampTranslation(values[Matrix.MTRANS_X], getWidth() - contentWidth);
        values[Matrix.MTRANS_Y] = clampTranslation(values[Matrix.MTRANS_Y], getHeight() - contentHeight);
        matrix.setValues(values);
    }

    // Content smaller than the view stays at the top left.
    private static float clampTranslation(float translation, float min) {
        if (min >= 0) {
            return 0;
        }
        return Math.max(min, Math.min(0, translation));
    }

    /** Maps a screen point to the page under it and reports it in PDF points, y up. */
    private void tap(float x, float y) {
        if (tapListener == null) {
            return;
        }

        Matrix inverse = new Matrix();
        // A singular matrix, such as a restored scale of 0, drops the tap.
        if (!matrix.invert(inverse)) {
            return;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);

        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a ProtocolPageView, or this cast throws.
            ProtocolPageView page = (ProtocolPageView) getChildAt(i);
            // Right and bottom are exclusive, so a point on a shared edge belongs to one page. A
            // tap between pages reports nothing.
            if (point[0] < page.getLeft() || point[0] >= page.getRight()
                    || point[1] < page.getTop() || point[1] >= page.getBottom()) {
                continue;
            }

            float pageX = (point[0] - page.getLeft()) * page.pageWidth / page.getWidth();
            // For example, 150 px down a 600 px page of 842 points gives 842 − 210.5 = 631.5.
            float pageY = page.pageHeight - (point[1] - page.getTop()) * page.pageHeight / page.getHeight();
            tapListener.onSingleTap(new PointF(pageX, pageY), i);
            return;
        }
    }
}
