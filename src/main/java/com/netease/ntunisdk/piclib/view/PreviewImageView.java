/*
 * Pinch-zooms, drags and double-tap-zooms its image by editing the image matrix. doMatrix records
 * the current matrix as the base and derives the image's unscaled size from it, assuming a centred
 * image. Touches go first to a GestureDetector for double and single taps. The rest drive a mode
 * switch: a press inside the image drags, a second finger zooms, and lifting snaps back to the
 * base if zoomed below it. Parent interception is blocked while the image is at least as wide as
 * the view, and given back at the side edges or when not zoomed.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PreviewImageView extends ImageView implements View.OnTouchListener {

    private float[] values;
    private float mMaxScale; // 最大缩放比例
    private float mStartDis; // 双指按下时两指间的距离
    private PointF startPoint  = new PointF(); // 拖动起点
    /**
     * Starts at 0, which matches none of the modes below. ACTION_UP and ACTION_CANCEL set
     * MODE_PIC_UNABLE, and only a press inside the image sets MODE_PIC_DRAG.
     */
    private int    mMode       = 0;          // 当前触摸模式
    private Matrix mMatrix, pMatrix, curMatrix;
    private static final int     MODE_PIC_DRAG   = 1;
    private static final int     MODE_PIC_ZOOM   = 2;
    private static final int     MODE_PIC_UNABLE = 3;
    private myMatrixTouchListener mListener;
    private GestureDetector       detector;
    private float mImageWidth, mImageHeight;
    private boolean isNeedResetMatrix;
    private boolean haveDoubleTap;

    private float[] cacheForMatrixValues = new float[9];
    private Context context;

    public PreviewImageView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        construct();
    }

    public void construct() {
        mMatrix = new Matrix();
        pMatrix = new Matrix();
        curMatrix = new Matrix();
        values = new float[9];

        mListener = new myMatrixTouchListener();
        detector = new GestureDetector(context, mListener);
        this.setOnTouchListener(this);
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        mListener.setListener(listener);
    }

    /**
     * 记录初始matrix，并据此算出图片的原始宽高
     */
    public void doMatrix() {
        // Must run after layout with the drawable set, since it reads getWidth, getHeight and the
        // image matrix. onTouch calls it on a press only while the scale type is not yet MATRIX.
        if (getScaleType() != ScaleType.MATRIX) setScaleType(ScaleType.MATRIX);
        mMatrix.set(getImageMatrix());
        mMatrix.getValues(values);

        // 图片居中显示，两侧留白相等
        float paddingLeft    = values[Matrix.MTRANS_X];
        // Example: a 1080-wide view with translate x 0 and scale 0.5 gives (1080 - 0) / 0.5 =
        // 2160. A 1920-high view with translate y 420 gives (1920 - 840) / 0.5 = 2160.
        mImageWidth = (getWidth() - paddingLeft * 2) / values[Matrix.MSCALE_X];

        float paddingTop = values[Matrix.MTRANS_Y];
        mImageHeight = (getHeight() - paddingTop * 2) / values[Matrix.MSCALE_Y];

        mMaxScale = getMaxScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private float getMaxScale() {
        float[] maxValues = new float[9];
        mMatrix.getValues(maxValues);
        return maxValues[Matrix.MSCALE_X] * 4;
    }

    // 两指间的距离
    private float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) (Math.sqrt(x * x + y * y));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A double tap is handled on its second press, and a single tap's lift returns true from
        // onSingleTapUp, so those events skip the switch. After a single tap the UP branch does
        // not run and mMode stays as it was.
        if (detector.onTouchEvent(event)) return true;

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (getScaleType() != ScaleType.MATRIX) {
                    setScaleType(ScaleType.MATRIX);
                    doMatrix();
                }

                if (isPointValidForPaint(event)) {
                    mMode = MODE_PIC_DRAG;
                    // startPoint is the anchor setDragMatrix measures from; it moves only after a
                    // drag step passes 10 px.
                    startPoint.set(event.getX(), event.getY());
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reSetMatrix();
                mMode = MODE_PIC_UNABLE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (mMode == MODE_PIC_UNABLE) return true;
                if (MODE_PIC_DRAG == mMode) {
                    mMode = MODE_PIC_ZOOM;
                }
                mStartDis = distance(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float[] values = new float[9];
                getImageMatrix().getValues(values);
                // Example: at base scale 0.5, an image 2160 wide fills a 1080 view exactly, so
                // even an unzoomed full-width image blocks the parent here. setDragMatrix gives
                // interception back while not zoomed.
                if (mImageWidth * values[Matrix.MSCALE_X] >= getWidth())
                    // 图片宽于控件时，不让父控件拦截触摸事件
                    getParent().requestDisallowInterceptTouchEvent(true);

                if (mMode == MODE_PIC_ZOOM) setZoomMatrix(event);
                else if (mMode == MODE_PIC_DRAG) setDragMatrix(event);
                break;
        }
        return true;
    }

    /**
     * 缩小到初始比例以下时恢复初始matrix
     */
    private void reSetMatrix() {
        // Only a zoom below the base x scale snaps back; a larger zoom is kept after the fingers
        // lift.
        if (checkRest()) {
            curMatrix.set(mMatrix);
            setImageMatrix(curMatrix);
        }
    }

    // 当前缩放比例是否小于初始比例
    private boolean checkRest() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float     currentScale = values[Matrix.MSCALE_X];
        mMatrix.getValues(values);
        return currentScale < values[Matrix.MSCALE_X];
    }

    /**
     * 双指缩放
     */
    private void setZoomMatrix(MotionEvent event) {
        if (event.getPointerCount() < 2) return;
        float distance = distance(event);
        // Fingers 10 px or less apart are ignored and do not update mStartDis.
        if (distance > 10f) {
            // The factor is relative to the last move, not the first press: going from 200 px to
            // 220 px scales by 1.1, and mStartDis then becomes 220.
            float scare = distance / mStartDis;
            mStartDis = distance;
            curMatrix.set(getImageMatrix());

            float[] values = new float[9];
            curMatrix.getValues(values);
            scare = checkMaxScale(scare, values, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            setImageMatrix(curMatrix);
        }
    }

    private float checkMaxScale(float scare, float[] values, float midPiontX, float midPiontY) {
        // Only the upper limit is enforced. At scale 1.8 with max 2.0, a factor of 1.2 would reach
        // 2.16, so it becomes 2.0 / 1.8 ≈ 1.11. Shrinking below the base is allowed until the lift
        // restores it.
        if (scare * values[Matrix.MSCALE_X] > mMaxScale) scare = mMaxScale / values[Matrix.MSCALE_X];
        curMatrix.postScale(scare, scare, midPiontX, midPiontY);
        return scare;
    }

    /**
     * 单指拖动
     */
    private void setDragMatrix(MotionEvent event) {
        // With the scale exactly at the base, drags are left to the parent instead of moving the
        // image.
        if (isZoomChanged()) {
            float dx = event.getX() - startPoint.x;
            float dy = event.getY() - startPoint.y;

            float[] values = new float[9];
            getImageMatrix().getValues(values);

            // 已拖到左右边缘且继续向外拖时，交还给父控件处理
            if ((values[Matrix.MTRANS_X] == 0 && dx >= 30) || (values[Matrix.MTRANS_X] == (getWidth() - mImageWidth * values[Matrix.MSCALE_X]) && dx <= -30))
                getParent().requestDisallowInterceptTouchEvent(false);

            // 移动距离超过10才拖动
            if (Math.sqrt(dx * dx + dy * dy) > 10) {
                startPoint.set(event.getX(), event.getY());
                curMatrix.set(getImageMatrix());

                // Both deltas are clamped against the matrix read before this step, so an image
                // larger than the view keeps its edges outside the view.
                dx = checkDxBound(values, dx);
                dy = checkDyBound(values, dy);

                curMatrix.postTranslate(dx, dy);
                setImageMatrix(curMatrix);
            }
        } else {
            // 未缩放时交给父控件处理
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    // 当前缩放比例是否与初始比例不同
    private boolean isZoomChanged() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float     currentScale = values[Matrix.MSCALE_X];
        mMatrix.getValues(values);
        return currentScale != values[Matrix.MSCALE_X];
    }

    private float checkDyBound(float[] values, float dy) {

        float height = getHeight();
        // 图片高度小于控件时不做上下移动
        if (mImageHeight * values[Matrix.MSCALE_Y] < height) {
            return 0;
        }
        if (values[Matrix.MTRANS_Y] + dy > 0) {
            dy = -values[Matrix.MTRANS_Y];
        } else if (values[Matrix.MTRANS_Y] + dy < -(mImageHeight * values[Matrix.MSCALE_Y] - height)) {
            dy = -(mImageHeight * values[Matrix.MSCALE_Y] - height) - values[Matrix.MTRANS_Y];
        }
        return dy;
    }

    private float checkDxBound(float[] values, float dx) {
        float width = getWidth();
        // 图片宽度小于控件时不做左右移动
        if (mImageWidth * values[Matrix.MSCALE_X] < width) {
            return 0;
        }
        // Example: a view 1080 wide with a scaled image 2160 wide, translate x -1000 and dx -200
        // gives -1200. That is past the limit -(2160 - 1080) = -1080, so dx becomes -1080 + 1000 =
        // -80.
        if (values[Matrix.MTRANS_X] + dx > 0) {
            dx = -values[Matrix.MTRANS_X];
        } else if (values[Matrix.MTRANS_X] + dx < -(mImageWidth * values[Matrix.MSCALE_X] - width)) {
            dx = -(mImageWidth * values[Matrix.MSCALE_X] - width) - values[Matrix.MTRANS_X];
        }

        return dx;
    }

    /**
     * 触摸点是否落在图片区域内
     */
    private boolean isPointValidForPaint(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Reuses one array to avoid allocating on every press. The bounds rely on mImageWidth and
        // mImageHeight, which are 0 until doMatrix has run.
        getImageMatrix().getValues(cacheForMatrixValues);
        float left   = cacheForMatrixValues[Matrix.MTRANS_X];
        float right  = left + mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
        float top    = cacheForMatrixValues[Matrix.MTRANS_Y];
        float bottom = top + mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

        return x >= left && x <= right && y >= top && y <= bottom;

    }

    public interface OnSingleTapUpListener {
        void onSingleTapUp();
    }

    /**
     * 双击缩放与单击回调
     */
    private class myMatrixTouchListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Set through setOnSingleTapUpListener; when it is null, taps still return true and are
         * consumed.
         */
        public OnSingleTapUpListener listener;

        public myMatrixTouchListener() {
        }

        public void setListener(OnSingleTapUpListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isPointValidForPaint(e)) {
                // 处于初始比例时放大，否则恢复初始比例
                float[] values = new float[9];
                getImageMatrix().getValues(values);
                // The outer values still hold the base matrix from doMatrix, so this asks whether
                // the image is at the base scale.
                if (values[Matrix.MSCALE_X] == PreviewImageView.this.values[Matrix.MSCALE_X]) {
                    pMatrix.set(mMatrix);
                    // Example: a base scale of 0.5 is not above 1, so the image is scaled by 1 /
                    // 0.5 = 2 to 1.0, one image pixel per screen pixel. A base of 1.5 is doubled
                    // to 3.0. Both scale around the tap point.
                    if (PreviewImageView.this.values[Matrix.MSCALE_X] > 1)
                        pMatrix.postScale(2, 2, e.getX(), e.getY());
                    else
                        pMatrix.postScale(1 / PreviewImageView.this.values[Matrix.MSCALE_X], 1 / PreviewImageView.this.values[Matrix.MSCALE_Y], e.getX(), e.getY());
                    setImageMatrix(pMatrix);
                    PreviewImageView.this.postInvalidate();
                } else {
                    // Any other scale, larger or smaller, goes straight back to the base matrix.
                    setImageMatrix(mMatrix);
                }

            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (listener != null) listener.onSingleTapUp();
            return true;
        }
    }
}
