package com.torvoria.fastscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page with a four-corner selection over it. Corners are kept in the coordinates of the
 * bitmap shown, in the order top-left, top-right, bottom-right, bottom-left, and a drag near a
 * corner moves that corner within the bitmap.
 */
public class QuadrilateralSelectionImageView extends AppCompatImageView {

    // How near, in view pixels, a touch has to land to pick up a corner.
    private static final float TOUCH_RADIUS = 48f;
    private static final float HANDLE_RADIUS = 12f;
    private final List<PointF> mPoints = new ArrayList<>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF mDragged;

    public QuadrilateralSelectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(Color.parseColor("#1565C0"));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4f);
        mHandlePaint.setColor(Color.parseColor("#FF8F00"));
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Takes the corners as tl, tr, br, bl. Null, as findPoints gives when it finds no sheet,
     * selects the whole bitmap.
     */
    public void setPoints(List<PointF> points) {
        if (points == null) {
            setDefaultSelection();
            return;
        }
        mPoints.clear();
        for (PointF point : points) {
            mPoints.add(new PointF(point.x, point.y));
        }
        invalidate();
    }

    /**
     * Selects the whole bitmap shown; without one the selection is left as it is.
     */
    public void setDefaultSelection() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        mPoints.clear();
        mPoints.add(new PointF(0, 0));
        mPoints.add(new PointF(w, 0));
        mPoints.add(new PointF(w, h));
        mPoints.add(new PointF(0, h));
        invalidate();
    }

    public List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        for (PointF point : mPoints) {
            points.add(new PointF(point.x, point.y));
        }
        return points;
    }

    /**
     * Maps bitmap coordinates to view coordinates, or the reverse when inverse is set.
     */
    private float[] map(float x, float y, boolean inverse) {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        if (inverse) {
            matrix.invert(matrix);
        }
        float[] xy = {x, y};
        matrix.mapPoints(xy);
        return xy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPoints.size() != 4) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < 4; i++) {
            float[] xy = map(mPoints.get(i).x, mPoints.get(i).y, false);
            if (i == 0) {
                path.moveTo(xy[0], xy[1]);
            } else {
                path.lineTo(xy[0], xy[1]);
            }
            canvas.drawCircle(xy[0], xy[1], HANDLE_RADIUS, mHandlePaint);
        }
        path.close();
        canvas.drawPath(path, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        if (drawable == null || mPoints.size() != 4) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest corner within reach is picked up.
                mDragged = null;
                float best = TOUCH_RADIUS;
                for (PointF point : mPoints) {
                    float[] xy = map(point.x, point.y, false);
                    float distance = (float) Math.hypot(xy[0] - event.getX(), xy[1] - event.getY());
                    if (distance <= best) {
                        best = distance;
                        mDragged = point;
                    }
                }
                return mDragged != null;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) {
                    float[] xy = map(event.getX(), event.getY(), true);
                    mDragged.x = Math.max(0, Math.min(xy[0], drawable.getIntrinsicWidth()));
                    mDragged.y = Math.max(0, Math.min(xy[1], drawable.getIntrinsicHeight()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragged = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
