/*
 * Edits one Matrix for an ImageView. On ACTION_DOWN the current matrix is saved and DRAG starts; a
 * second finger more than 10 apart saves it again and starts ZOOM around the fingers' midpoint.
 * Each MOVE rebuilds the matrix from savedMatrix, adding the offset from start or scaling by the
 * ratio of the current spacing to oldDist. Lifting any finger sets NONE, so later moves leave the
 * matrix alone until the next down.
 */
package com.dorvevo;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch listener for an ImageView: one finger drags the image, two fingers pinch-zoom it around
 * their midpoint. Both act on the view's image matrix.
 */
public class MulitPointTouchListener implements View.OnTouchListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when ZOOM began; every move scales against it, not against the previous move.
     */
    private float oldDist = 1f;

    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The first touch takes over the matrix the scale type drew with, so the image does
            // not jump.
            if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
                matrix.set(view.getImageMatrix());
                view.setScaleType(ImageView.ScaleType.MATRIX);
            }
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // Fingers 10 or less apart keep the current mode, so a tiny divisor never drives the
            // scale.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_UP:
        // Lifting one of two fingers ends the zoom without resuming the drag.
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                matrix.set(savedMatrix);
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
            } else if (mode == ZOOM) {
                float newDist = spacing(event);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);
                    // For example, fingers that start 100 apart and are now 150 apart give a scale
                    // of 1.5 around mid.
                    float scale = newDist / oldDist;
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
            }
            break;
        }
        // The matrix is applied and the event consumed on every action, even in NONE.
        view.setImageMatrix(matrix);
        return true;
    }

    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1; for example, dx 30 and dy 40 give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
