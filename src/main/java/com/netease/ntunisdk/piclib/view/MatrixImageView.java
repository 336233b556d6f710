/*
 * An ImageView that edits a picture in place with freehand pen strokes, mosaic strokes, movable
 * and rotatable text boxes, and a crop frame that can be resized and turned in 90-degree steps.
 * The inner MatrixTouchListener first undoes the canvas rotation (cropAngle) on every finger
 * position. It then pans or zooms the image matrix, extends the live path, moves or scales a text
 * unit, or drags crop corners and edges. Finished strokes are stored in image coordinates in
 * stacks shared with PicUnit, and onDraw maps them back through the current image matrix. Call
 * setPicUnit first, then doMatrix once the view is laid out. getEditPic renders every edit onto a
 * copy of the source bitmap, then crops and rotates it.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.bumptech.glide.signature.ObjectKey;
import com.netease.ntunisdk.piclib.unit.PaintPathUnit;
import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class MatrixImageView extends ImageView {

    /**
     * Color each constructor passes to setupPaint; setColor later rebuilds the paints with another
     * color.
     */
    private static int COLOR_DEFAULT = Color.WHITE;

    /**
     * Values for state, set through setState; doDraw, appendHistory and the drawing code compare
     * against them to decide whether a stroke is pen or mosaic.
     */
    private static final int DRAW = 1;
    private static final int MOSAIC = 2;
    // 判定触点落在裁剪框点位/边上的距离
    private static final float CROP_MODE_DISTANCE_LIMIT = 48;

    /**
     * Holds DRAW, MOSAIC or whatever setState received; with any other value, including the
     * initial 0, appendHistory drops the finished path without storing it.
     */
    private int state;
    // 关于绘图
    private Matrix mImageMatrix;
    /**
     * Crop-mode starting matrix, built in doMatrix by shrinking the fitted matrix to leave a
     * 20-pixel margin; getEditPic copies mCropCurrentMatrix into it so it persists in picUnit.
     */
    private Matrix mCropMatrix;
    /**
     * Matrix that resetCrop restores, built the same way as mCropMatrix on the first doMatrix and
     * then stored in picUnit.
     */
    private Matrix resetMatrix;
    /**
     * Source image size in image units, derived in doMatrix from the first fitted matrix; it sizes
     * the mosaic bitmap and bounds crop and image checks.
     */
    private float mImageWidth;
    private float mImageHeight;
    /**
     * Size of the committed crop rectangle in image units, set by doMatrix and setRealCrop;
     * multiplied by the matrix scale it gives the crop's on-screen size.
     */
    private float mCropImageWidth;
    private float mCropImageHeight;
    private Paint drawPaint;
    /**
     * Stroke in progress, in view coordinates with the rotation removed; appendHistory converts a
     * copy to image coordinates and then replaces this with a new empty path.
     */
    private Path path = new Path();
    private Paint mosaicPaint;
    /**
     * Pixelated copy of the source, built once by makeMosaicBitmap; mosaic strokes act as a mask
     * that decides where this bitmap shows through.
     */
    private Bitmap mMosaicBitmap;
    /**
     * Pen stroke stack, shared with picUnit by setPicUnit; each entry holds a path and paint in
     * image coordinates, and undo pops from here.
     */
    private Stack<PaintPathUnit> history;
    /**
     * Mosaic stroke stack, shared with picUnit the same way and popped by mosaicUndo.
     */
    private Stack<PaintPathUnit> mosaicHistory;
    /**
     * SRC_IN mode: drawing the mosaic bitmap with it inside a layer keeps only the pixels already
     * covered by mosaic strokes.
     */
    private PorterDuffXfermode mDuffXfermode;
    // cache for matrix values
    private float[] cacheForMatrixValues = new float[9];
    /**
     * Normal-mode matrix: its scale is the floor that checkRest and isZoomChanged compare against,
     * and setCropImage rebuilds it so the committed crop fills the view.
     */
    private Matrix mMatrix = new Matrix();
    // for drawing
    private Bitmap textClosePic;
    private Paint textFramePaint;
    private TextPaint textPaint;
    /**
     * Base text size in image units, multiplied by the matrix scale and the text's own scale
     * whenever a text is laid out.
     */
    private float textSize = 60;
    /**
     * Scratch layout rebuilt for each text on every draw; setupText reads the width and height of
     * the layout it has just built.
     */
    private StaticLayout staticLayout;
    private StaticLayout.Builder builder;
    /**
     * Wrap width in image units, scaled the same way as textSize when a layout is built.
     */
    private float text_max_width = 1530;
    private DrawingCallback mCallback;
    /**
     * ACTION_DOWN enters paint mode only while this is true and the touch lies inside the
     * committed crop area.
     */
    public boolean mPaintEnable = false;
    private Uri imageUri;
    /**
     * Set by getEditPic and never cleared, so after the first export later calls skip the
     * unchanged check and always produce a bitmap.
     */
    private boolean isEdited = false;
    // 裁剪框四点在视图中的坐标
    private PointF leftTop;
    private PointF rightTop;
    private PointF leftBottom;
    private PointF rightBottom;
    // 裁剪框四点在图片坐标系中的坐标
    private PointF leftTopForReal;
    private PointF rightTopForReal;
    private PointF leftBottomForReal;
    private PointF rightBottomForReal;
    // 最后完成的四点，生成图片时使用
    private PointF leftTopForFinish;
    private PointF rightTopForFinish;
    private PointF leftBottomForFinish;
    private PointF rightBottomForFinish;
    /**
     * Used as the margin on every side, not just the left, when rotateCrop and cropCenter fit the
     * frame to the view.
     */
    private static final float marginLeftLimit = 20;
    private static final float marginTopLimit = 20;
    /**
     * Chooses the crop branch in the touch listener, onDraw and the bound checks; set only through
     * setIsCrop.
     */
    private boolean isCroping;
    /**
     * False until doMatrix runs; until then onDraw draws no crop mask and the crop branch of
     * onDraw is skipped.
     */
    private boolean mValid = false;
    private PicUnit picUnit;
    /**
     * Length of the corner handles, computed on the first crop-frame draw and kept after that even
     * when the frame is resized.
     */
    private float lengthPanel = 0;
    // arrayMap for texts
    private ArrayMap<Long, TextUnit> textUnitMap;
    // crop 点位操作
    private int cropPointIndex = -1;
    /**
     * Written by rotateCrop and by the crop-mode zoom snap in reSetMatrix as a record of the
     * current crop layout.
     */
    private Matrix mCropMatrix_Rotate= new Matrix();
    /**
     * Crop-mode matrix at the last commit; setIsCrop(true) shows it again, and setCropImage and
     * rotateCrop start from it.
     */
    private Matrix mCropCurrentMatrix = new Matrix();
    // crop 状态变量
    private int cropAngle = 0;
    /**
     * Angle at the last setRealCrop; entering crop mode and setCropImage restore cropAngle from
     * it, and getEditPic rotates the output by it.
     */
    private int cropFinishAngle = 0;
    /*
     *用于监听绘图触屏事件及状态处理
     */
    public class MatrixTouchListener implements OnTouchListener {
        // 模式
        private static final int MODE_DRAG = 1;// 拖动
        private static final int MODE_ZOOM = 2;// 缩放
        private static final int MODE_PAINT = 3;
        private static final int MODE_UNABLE = 4;// 无法操作
        private static final int MODE_TEXT_DRAG = 5;
        private static final int MODE_TEXT_ZOOM = 6;
        private static final int MODE_CROP = 7;//一旦进入crop模式，无法进入文字编辑，直接走crop四个点的判定
        /**
         * Starts at 0, which matches no case; ACTION_DOWN usually reassigns it, but a tap on a
         * delete icon leaves the previous gesture's value in place.
         */
        private int mMode = 0;// 初始状态
        /**
         * Finger distance at the last zoom step; each step scales by the ratio of the new distance
         * to this and then stores the new distance.
         */
        private float mStartDis;
        /**
         * Text position at touch down; resetText puts the text back here when the drop point falls
         * outside the crop area.
         */
        private float startTextX;
        private float startTextY;
        // 缩放最大值
        float mMaxScale = getMaxScale();
        /**
         * Time of the last touch down on a text; a release within 100 ms of it counts as a tap.
         */
        long time_down = 0;
        /**
         * Last rotation-corrected finger position; drags reset it each time a step is applied, so
         * each move is measured from the previous step.
         */
        private PointF startPoint = new PointF();
        private Matrix mCurrentMatrix = new Matrix();
        /**
         * Key of the text being handled; 0 means none.
         */
        private long curID = 0;
        /**
         * Whether the touched text was already selected at touch down: a quick tap on an
         * unselected text selects it, and a quick tap on a selected one opens the editor.
         */
        private boolean haveChacked=false;
        /**
         * Initialised from textUnitMap, so setPicUnit must have run before the listener is built
         * in construct.
         */
        private Iterator<Map.Entry<Long, TextUnit>> entries = textUnitMap.entrySet().iterator();
        /**
         * Takes the first text already marked as selected as curID, so a selection restored from
         * picUnit survives a new listener.
         */
        MatrixTouchListener() {
            while (entries.hasNext()) {
                Map.Entry<Long, TextUnit> entry = entries.next();
                long key = entry.getKey();
                boolean s = entry.getValue().isIschacked();
                if (s) {
                    curID = key;
                    break;
                }
            }
        }
        /**
         * Reads the scale of mMatrix, the normal fitted layout, and allows four times it.
         */
        private float getMaxScale() {
            float[] values = new float[9];
            mMatrix.getValues(values);
            return values[Matrix.MSCALE_X] * 4;
        }
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // In crop mode a press near a corner or edge resizes the frame, and any other
                    // press pans the image under it.
                    if(isCroping){//如果进入crop模式了，走cropping逻辑
                        cropPointIndex = getCropFrame(event);
                        if (cropPointIndex < 0) { //如果crop模式下，点位不在判定范围内，判定为移动
                            mMode = MODE_DRAG;
                        }else{
                            mMode = MODE_CROP;
                        }
                    }else{ //非crop模式走普通文字编辑模式;
                        // 文字拖动设置
                        if (textUnitMap != null && !textUnitMap.isEmpty()) {
                            entries = textUnitMap.entrySet().iterator();
                            while (entries.hasNext()) {
                                Map.Entry<Long, TextUnit> entry = entries.next();
                                long key = entry.getKey();
                                TextUnit value = entry.getValue();
                                if (value.isIschacked() && isTextDeleteValidForTextPaint2(event, key)) {
                                    //删除文字，释放内存
                                    value.recycle();
                                    // Removing through the iterator keeps the ongoing iteration
                                    // over the ArrayMap valid.
                                    entries.remove();
                                    break;
                                } else if (isTextPointValidForTextPaint2(event, key)) {
                                    curID = key;
                                    time_down = System.currentTimeMillis();
                                    mMode = MODE_TEXT_DRAG;
                                    startTextX = value.getTextX();
                                    startTextY = value.getTextY();
                                    haveChacked=value.isIschacked();
                                    break;
                                } else if (!isTextPointValidForTextPaint2(event, key)) {
                                    curID = 0;
                                    value.setIschacked(false);
                                    //关于没点选文字的逻辑在这里
                                    haveChacked=false;
                                    mMode = MODE_DRAG;
                                    if (mPaintEnable && isPointValidForPaint(event))
                                        mMode = MODE_PAINT;
                                }
                            }
                        }else {
                            // As above: a touch outside the crop area drags.
                            mMode = MODE_DRAG;
                            if (mPaintEnable && isPointValidForPaint(event))
                                mMode = MODE_PAINT;
                        }
                    }
                    // The start point is stored in rotation-corrected coordinates, like every
                    // later move point it is compared with.
                    float[] originalPoint = new float[]{event.getX(), event.getY()};
                    Matrix rotate_ = new Matrix();
                    rotate_.postRotate(-cropAngle, getWidth() / 2.0f, getHeight() / 2.0f);

                    rotate_.mapPoints(originalPoint);
                    startPoint.set(originalPoint[0], originalPoint[1]);
                    // Switches to MATRIX scale type so later setImageMatrix calls take effect, or
                    // blocks the gesture entirely while the scale type is CENTER.
                    isMatrixEnable();
                    if (MODE_PAINT == mMode) {
                        pathMoveTo(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (MODE_UNABLE == mMode)
                        return true;
                    // A second finger ends any stroke in progress so the zoom gesture does not
                    // keep drawing.
                    if (MODE_PAINT == mMode) {
                        appendHistory();
                    }
                    // A text drag becomes a text zoom when curID names a text; every other mode,
                    // including crop and paint, turns into an image zoom.
                    if (MODE_TEXT_DRAG == mMode) {
                        if (textUnitMap.get(curID) != null) {
                            mMode = MODE_TEXT_ZOOM;
                        } else {
                            Log.w("TextZoom", "can not zoom that for emojis exist.");
                        }
                    }else{
                        mMode = MODE_ZOOM;
                    }
                    // Both the finger distance and the finger angle become the baseline for the
                    // move steps that follow.
                    mStartDis = distance(event);
                    startAngle=conAngle(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (MODE_ZOOM == mMode) {
                        setZoomMatrix2(event);
                    } else if (MODE_DRAG == mMode) {
                        setDragMatrix(event);
                    }else if (MODE_PAINT == mMode) {
                        // doDraw returns true once the stroke hits the crop edge; the stroke is
                        // then stored and MODE_UNABLE ignores the rest of the gesture.
                        if (doDraw(event)) {
                            appendHistory();
                            mMode = MODE_UNABLE;
                        }
                    } else if (MODE_TEXT_DRAG == mMode) {
                        // Every move step marks only curID as selected, so the dragged text shows
                        // its frame.
                        entries = textUnitMap.entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry<Long, TextUnit> entry = entries.next();
                            long key = entry.getKey();
                            boolean s = (key == curID);
                            entry.getValue().setIschacked(s);
                        }
                        setTextDragMatrix2(event);
                    } else if (MODE_TEXT_ZOOM == mMode) {
                        setTextZoom2(event);
                    }else if (MODE_CROP == mMode) {
                        setCropPoints(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(!isCroping){//如果进入crop模式了，走cropping逻辑，否则走非cropping逻辑
                        // A release within 100 ms of touching a text is a tap: the first tap
                        // selects that text alone, and a tap on an already selected text opens the
                        // editor.
                        if (curID != 0 && System.currentTimeMillis() - time_down < 100) {
                            if(!haveChacked){
                                entries = textUnitMap.entrySet().iterator();
                                while (entries.hasNext()) {
                                    Map.Entry<Long, TextUnit> entry = entries.next();
                                    long key = entry.getKey();
                                    boolean s = (key == curID);
                                    entry.getValue().setIschacked(s);

                                }
                                haveChacked=true;
                            }else{
                                editText();
                            }

                        }else
                        if (curID != 0) {
                            haveChacked=true;
                        }
                        if (MODE_PAINT == mMode) {
                            appendHistory();
                        }
                        // The text check runs before reSetMatrix, so it measures against the
                        // matrix the user saw while dragging.
                        resetText();
                        //非crop模式下：1.检查超出放大，并回正；2.设置全局参数
                        reSetMatrix();
                        postInvalidate();
                    }else{
                        // In crop mode only a zoom gesture can leave the image smaller than the
                        // frame, so only it gets the snap; cropCenter then recenters and rescales
                        // the frame after every crop gesture.
                        if (MODE_ZOOM == mMode) {
                            reSetMatrix();
                        }
                        cropCenter();
                    }
                    break;
            }

            // Every event that is not part of a stroke and not in crop mode tells the callback
            // that no drawing is in progress.
            if (MODE_PAINT != mMode && !isCroping) {
                if (mCallback != null) {
                    mCallback.callback(false);
                }
            }

            // Returning true on every event keeps the whole gesture coming to this listener.
            return true;
        }

        /**
         * Moves the picked corner or edge. Each coordinate is kept inside the image's on-screen
         * bounds and the view, and at least 400 view pixels from the opposite side. Example:
         * dragging the left-top corner to x=900 while rightTop.x is 1000 stops it at 600. Moving a
         * corner also moves the shared coordinate of its neighbours, so the frame stays a
         * rectangle.
         */
        private void setCropPoints(MotionEvent event) {
            // 文字用一般方式移动  而crop用点的移动
            if(cropPointIndex<0) {
                return;
            }
            float[] originalPoint ;
            originalPoint= new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);
                float dx_final = originalPoint[0];
                float dy_final = originalPoint[1];
                // The image bounds come straight from the translation and scale, which only works
                // because rotation is applied to the canvas and not to this matrix.
                getImageMatrix().getValues(cacheForMatrixValues);
                float imageWidth = cacheForMatrixValues[Matrix.MSCALE_X] * mImageWidth;
                float leftBoundForImg = cacheForMatrixValues[Matrix.MTRANS_X] ;
                float imageHeight = cacheForMatrixValues[Matrix.MSCALE_Y] * mImageHeight;
                float topBoundForImg = cacheForMatrixValues[Matrix.MTRANS_Y] ;
                if (0 == cropPointIndex) { //左上角
                    dx_final = Math.max(0,Math.max(leftBoundForImg,dx_final));
                    dx_final = Math.min(rightTop.x-400, dx_final);
                    dy_final = Math.max(0,Math.max(topBoundForImg,dy_final));
                    dy_final = Math.min(leftBottom.y-400, dy_final);
                    leftTop.x = dx_final;
                    leftTop.y = dy_final;
                    leftBottom.x = dx_final;
                    rightTop.y = dy_final;
                }
                if ( 1 == cropPointIndex) {//右上角
                    // The maximum of the minimum-size limit and the finger is applied first, then
                    // the image edge and the view width, so at the image edge those limits win
                    // over the 400-pixel minimum.
                    dx_final = Math.min(leftBoundForImg+imageWidth,Math.max(leftTop.x+400,dx_final));
                    dx_final = Math.min(getWidth(), dx_final);
                    dy_final = Math.max(0,Math.max(topBoundForImg,dy_final));
                    dy_final = Math.min(rightBottom.y-400, dy_final);
                    rightTop.x = dx_final;
                    rightTop.y = dy_final;
                    rightBottom.x = dx_final;
                    leftTop.y = dy_final;
                }
                if (2 == cropPointIndex) {//左下角
                    dx_final = Math.max(0,Math.max(leftBoundForImg,dx_final));
                    dx_final = Math.min(rightBottom.x-400, dx_final);
                    dy_final = Math.max(leftTop.y+400,dy_final);
                    dy_final = Math.min(topBoundForImg+imageHeight, Math.min(getHeight(),dy_final));
                    leftBottom.x = dx_final;
                    leftBottom.y = dy_final;
                    leftTop.x = dx_final;
                    rightBottom.y = dy_final;
                }
                if (3 == cropPointIndex) {//右下角
                    dx_final = Math.min(leftBoundForImg+imageWidth,Math.max(leftBottom.x+400,dx_final));
                    dx_final = Math.min(getWidth(), dx_final);
                    dy_final = Math.max(rightTop.y+400,dy_final);
                    dy_final = Math.min(topBoundForImg+imageHeight, Math.min(getHeight(),dy_final));
                    rightBottom.x = dx_final;
                    rightBottom.y = dy_final;
                    rightTop.x = dx_final;
                    leftBottom.y = dy_final;
                }
                if (4 == cropPointIndex) {//左
                    dx_final = Math.max(0,Math.max(leftBoundForImg,dx_final));
                    dx_final = Math.min(rightTop.x-400, dx_final);
                    leftTop.x= dx_final;
                    leftBottom.x= dx_final;
                }
                if (5 == cropPointIndex) {//上
                    dy_final = Math.max(0,Math.max(topBoundForImg,dy_final));
                    dy_final = Math.min(leftBottom.y-400, dy_final);
                    leftTop.y= dy_final;
                    rightTop.y= dy_final;
                }
                if (6 == cropPointIndex) {//右
                    dx_final = Math.min(leftBoundForImg+imageWidth,Math.max(leftTop.x+400,dx_final));
                    dx_final = Math.min(getWidth(), dx_final);
                    rightTop.x= dx_final;
                    rightBottom.x= dx_final;
                }
                if (7 == cropPointIndex) {//下
                    dy_final = Math.max(rightTop.y+400,dy_final);
                    dy_final = Math.min(topBoundForImg+imageHeight, Math.min(getHeight(),dy_final));
                    leftBottom.y= dy_final;
                    rightBottom.y= dy_final;
                }
            postInvalidate();

        }

        /**
         * Corners are tested first with a 48-pixel radius, then edges with a 48-pixel band, so a
         * press near a corner never counts as an edge. Example: with leftTop at (100,100) and
         * rightBottom at (900,800), a press at (105,300) misses every corner, is 5 pixels from the
         * left edge and lies between its corners, so it returns 4.
         */
        private int getCropFrame(MotionEvent event){
            float[] originalPoint ;

            originalPoint= new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);

            float dx = originalPoint[0];
            float dy = originalPoint[1];
            if (CROP_MODE_DISTANCE_LIMIT >distancePoins(dx,dy,leftTop.x,leftTop.y) ) {
                return 0;
            }
            if (CROP_MODE_DISTANCE_LIMIT >distancePoins(dx,dy,rightTop.x,rightTop.y) ) {
                return 1;
            }
            if (CROP_MODE_DISTANCE_LIMIT >distancePoins(dx,dy,leftBottom.x,leftBottom.y) ) {
                return 2;
            }
            if (CROP_MODE_DISTANCE_LIMIT >distancePoins(dx,dy,rightBottom.x,rightBottom.y) ) {
                return 3;
            }

            // Each edge test matches only along the edge itself, between its two corners.
            boolean alongSides = dy > leftTop.y && dy < rightBottom.y;
            boolean alongTopAndBottom = dx > leftTop.x && dx < rightBottom.x;
            if (CROP_MODE_DISTANCE_LIMIT >Math.abs(dx-leftTop.x) && alongSides) {
                return 4;
            }
            if (CROP_MODE_DISTANCE_LIMIT >Math.abs(dy-leftTop.y) && alongTopAndBottom) {
                return 5;
            }
            if (CROP_MODE_DISTANCE_LIMIT >Math.abs(dx-rightBottom.x) && alongSides) {
                return 6;
            }
            if (CROP_MODE_DISTANCE_LIMIT >Math.abs(dy-rightBottom.y) && alongTopAndBottom) {
                return 7;
            }
            return -1;
        }
        /**
         * Plain Euclidean distance between two points.
         */
        private float  distancePoins(float x1,float y1,float x2,float y2) {
            float dx = x1-x2;
            float dy = y1-y2;
            return (float)Math.sqrt(dx * dx + dy * dy);
        }
        /**
         * 拖动结束后判断文字中心是否在裁剪区域内，否则回到拖动前位置
         */
        private void resetText() {
            // Only runs when a text was touched; it measures whether the centre of that text's box
            // lies inside the committed crop on screen.
            if (curID == 0)
                return;
            TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null)
                return;
            float[] value = new float[9];
            getImageMatrix().getValues(value);

            float[] textCenter = new float[]{textUnit.getTextX(), textUnit.getTextY()};
            getImageMatrix().mapPoints(textCenter);
            // The stored width and height are view pixels written by drawOthers, so they are added
            // after the position is mapped to the screen.
            textCenter[0] = textCenter[0] + textUnit.getW() / 2;
            textCenter[1] = textCenter[1] + textUnit.getH() / 2;

            float[] cropLeftTop = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y,
            leftBottomForReal.x,leftBottomForReal.y,rightBottomForReal.x,rightBottomForReal.y};
            getImageMatrix().mapPoints(cropLeftTop);
            // The crop spans mCropImageWidth times the current scale from its mapped left-top
            // corner; the same holds vertically with the height.
            if (!(textCenter[0] >= cropLeftTop[0] && textCenter[0] <= cropLeftTop[0] + mCropImageWidth * value[Matrix.MSCALE_X]))
            {
                textUnit.setTextX(startTextX);
                textUnit.setTextY(startTextY);
                return;
            }
            if (!(textCenter[1] >= cropLeftTop[1] && textCenter[1] <= cropLeftTop[1] + mCropImageHeight * value[Matrix.MSCALE_Y])) {
                textUnit.setTextX(startTextX);
                textUnit.setTextY(startTextY);
            }
        }

        /**
         * drawOthers places the delete icon so that, before rotation, its centre sits a quarter
         * icon to the right of the text's top-right corner and a quarter icon above it; this
         * rotates that point about the text centre by the text angle and counts a hit within half
         * the icon width. Both offsets use the icon width.
         */
        private boolean isTextDeleteValidForTextPaint2(MotionEvent event, Long curID) {
            TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null) {
                return false;
            }
            float[] originalPoint;
            originalPoint = new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle, getWidth() / 2.0f, getHeight() / 2.0f);
            rotate_.mapPoints(originalPoint);

            float dx = originalPoint[0];
            float dy = originalPoint[1];
            getImageMatrix().getValues(cacheForMatrixValues);
            float[] point = new float[]{textUnit.getTextX(), textUnit.getTextY()};
            getImageMatrix().mapPoints(point);
            float rect_x = point[0] + textUnit.getW() + textClosePic.getWidth() / 4.0f;
            float rect_y = point[1] - textClosePic.getWidth() / 4.0f;
            float center_x = point[0] + textUnit.getW() / 2;
            float center_y = point[1] + textUnit.getH() / 2;
            Matrix matrix_ = new Matrix();
            matrix_.postRotate(textUnit.getAngle(), center_x, center_y);
            float[] xy = {rect_x, rect_y};
            matrix_.mapPoints(xy);
            float bitmap_center_x = xy[0];
            float bitmap_center_y = xy[1];
            float dis = (float) Math.sqrt((dx - bitmap_center_x) * (dx - bitmap_center_x) + (dy - bitmap_center_y) * (dy - bitmap_center_y));
            if (dis <= textClosePic.getWidth() / 2.0f) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Builds the text box padded by a quarter of the icon size on every side, the same frame
         * drawOthers draws, rotates it about the text centre, and tests the point against it.
         */
        private boolean isTextPointValidForTextPaint2(MotionEvent event, Long curID) {
            TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null) {
                return false;
            }
            float[] originalPoint ;
            originalPoint= new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);

            float dx = originalPoint[0];
            float dy = originalPoint[1];
            Log.w("手指落点","X："+dx+" Y:"+dy);
            float [] originalText = new float[]{textUnit.getTextX(),textUnit.getTextY()};
            getImageMatrix().mapPoints(originalText);
            float center_x = originalText[0]+ textUnit.getW()/2;
            float center_y = originalText[1]+ textUnit.getH()/2;
            Matrix matrix_ = new Matrix();
            matrix_.postRotate(textUnit.getAngle(), center_x, center_y);

            float[] mapText=new float[8];
            float text_dx_=textUnit.getW() + textClosePic.getWidth() / 2.0f;
            float text_dy_=textUnit.getH() + textClosePic.getHeight() / 2.0f;

            //左上
            mapText[0]=originalText[0]-textClosePic.getWidth() / 4.0f;
            mapText[1]=originalText[1]-textClosePic.getHeight() / 4.0f;
            //右上X Y
            mapText[2]=mapText[0]+text_dx_;
            mapText[3]=mapText[1];
            //左下X Y
            mapText[4]=mapText[0];
            mapText[5]=mapText[1]+text_dy_;
            //右下 X Y
            mapText[6]=mapText[2];
            mapText[7]=mapText[5];
            matrix_.mapPoints(mapText);

            // The point lies between two opposite edges when its cross products with them, taken
            // in opposite directions, have the same sign; both pairs must agree, and a point on an
            // edge gives zero and counts as inside.
            float flag = GetCross(mapText[0],mapText[1],mapText[2],mapText[3],dx,dy) * GetCross(mapText[6],mapText[7],mapText[4],mapText[5],dx,dy);
            float flag1 = GetCross(mapText[0],mapText[1],mapText[4],mapText[5],dx,dy) * GetCross(mapText[6],mapText[7],mapText[2],mapText[3],dx,dy);
            if (flag>=0&&flag1>=0) {
                return true;
            } else {
                return false;
            }
        }
        /**
         * Returns the z component of (p2-p1) x (p4-p1); its sign tells on which side of the line
         * p1-p2 the point p4 lies.
         */
        private float GetCross(float p1x,float p1y,float p2x,float p2y,float p4x,float p4y){
            return (p2x-p1x)*(p4y-p1y)-(p4x-p1x)*(p2y-p1y);
        }
        /**
         * Finger angle at the last text-zoom step, in the same (-90, 90) range that conAngle
         * returns.
         */
        private float startAngle;
        /**
         * Returns the angle of the line through the first two pointers from the arctangent of its
         * slope, so the result lies within -90 to 90 degrees. Fingers at the same x give an
         * infinite slope and an angle of plus or minus 90.
         */
        private float conAngle(MotionEvent event) {

            float[] originalPoint ={event.getX(0),event.getY(0),event.getX(1),event.getY(1)};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth() / 2.0f, getHeight() / 2.0f);
            rotate_.mapPoints(originalPoint);

            double tan = (originalPoint[3]-originalPoint[1])/(double)(originalPoint[2]-originalPoint[0]);
           return (float) Math.toDegrees(Math.atan(tan));
        }

        private void setTextZoom2(MotionEvent event) {
            // With one finger left the gesture falls back to a text drag, and startPoint is reset
            // so the drag does not jump by the distance the fingers travelled.
            if (event.getPointerCount() < 2) {
                mMode = MODE_TEXT_DRAG;
                if (event.getPointerCount() == 1) {
                    float[] originalPoint = new float[]{event.getX(), event.getY()};
                    Matrix rotate_ = new Matrix();
                    rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
                    rotate_.mapPoints(originalPoint);
                    startPoint.set(originalPoint[0], originalPoint[1]);
                }
                return;
            }
            if (curID == 0) {
                return;
            }
            // 两个手指滑动之后的距离
            float disNew = distance(event);
            float thisAngle=conAngle(event);
            TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null)
                return;
            // Steps where the fingers are 10 pixels apart or less are ignored.
            if(disNew>10){
                float preScale = textUnit.getTextScale();
                getImageMatrix().getValues(cacheForMatrixValues);
                // Each step multiplies the current text scale by the ratio of finger distances.
                // Example: scale 1, fingers going from 200 to 220 pixels apart gives 1.1. The
                // result is capped at the text's max scale.
                float scale =preScale*(disNew/mStartDis) ;
                if(scale>=textUnit.getTextMaxScale()){
                    textUnit.setTextScale(textUnit.getTextMaxScale());
                }else{
                    textUnit.setTextScale(scale);

                    //因为图片大小已经加在矩阵里，所以这里偏移要除以矩阵里的放大倍率
                    textUnit.setTextX(textUnit.getTextX()-(disNew-mStartDis)/cacheForMatrixValues[Matrix.MSCALE_X] / 2);
                    textUnit.setTextY(textUnit.getTextY()-(disNew-mStartDis)/cacheForMatrixValues[Matrix.MSCALE_Y] / 2);

                }
                mStartDis=disNew;

                // The arctangent jumps from near +90 to near -90 as the finger line passes
                // vertical; these branches unwrap that. Example: from -85 to 85, angleChanged
                // becomes -95, a turn of -10 degrees instead of +170.
                float angleChanged;
                if(thisAngle>80&&startAngle<-80){
                    angleChanged=thisAngle-180;
                }
                else if(thisAngle<-80&&startAngle>80){
                    angleChanged=180+thisAngle;
                }
                else
                    angleChanged=thisAngle;
                //原本角度+新角度-原角度
                textUnit.setAngle((textUnit.getAngle()+angleChanged-startAngle)%360);
                startAngle=thisAngle;

                postInvalidate();
            }
        }

        /**
         * Moves the text only after the finger has travelled more than 10 pixels. Dividing by the
         * matrix scale converts view pixels to image units, so at scale 0.5 a 20-pixel move shifts
         * the text 40 units.
         */
        private void setTextDragMatrix2(MotionEvent event) {
            TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null)
                return;
            float[] originalPoint ;
            originalPoint= new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);

            float distanceX = originalPoint[0] - startPoint.x;
            float distanceY = originalPoint[1] - startPoint.y;
            if (Math.sqrt(distanceX * distanceX + distanceY * distanceY) > 10) {
                startPoint.set(originalPoint[0], originalPoint[1]);
                getImageMatrix().getValues(cacheForMatrixValues);
                //因为图片大小已经加在矩阵里，所以这里偏移要除以矩阵里的放大倍率
                textUnit.setTextX(textUnit.getTextX()+ distanceX/cacheForMatrixValues[Matrix.MSCALE_X] );
                textUnit.setTextY(textUnit.getTextY() + distanceY/cacheForMatrixValues[Matrix.MSCALE_Y] );
                postInvalidate();
            }
        }

        /**
         * Hands the text to the callback with setEditText and then calls EditTextCallBack, in that
         * order.
         */
        private void editText()
        {
            final TextUnit textUnit = textUnitMap.get(curID);
            if (textUnit == null)
                return;
            if (mCallback != null){
                mCallback.setEditText(textUnit);
                mCallback.EditTextCallBack();
            }
        }

        /**
         * With scale type CENTER every gesture is refused; any other type is switched to MATRIX.
         */
        private void isMatrixEnable(){
            if (getScaleType() == ImageView.ScaleType.CENTER)
                mMode = MODE_UNABLE;
            else {
                setScaleType(ImageView.ScaleType.MATRIX);
            }

        }

        /**
         * True when the rotation-corrected point lies inside the committed crop on screen, edges
         * included; this also refreshes cacheForMatrixValues, which doDraw relies on.
         */
        private boolean isPointValidForPaint(MotionEvent event) {
            float [] originalPoint = new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);

            float dx = originalPoint[0];
            float dy = originalPoint[1];
            getImageMatrix().getValues(cacheForMatrixValues);
            float[] cropReal = new float[]{leftTopForReal.x,leftTopForReal.y,rightTopForReal.x,rightTopForReal.y,
            leftBottomForReal.x,leftBottomForReal.y,rightBottomForReal.x,rightBottomForReal.y};
            getImageMatrix().mapPoints(cropReal);
            float left = cropReal[0];
            float width = mCropImageWidth*cacheForMatrixValues[Matrix.MSCALE_X];
            float top = cropReal[1];
            float height = mCropImageHeight*cacheForMatrixValues[Matrix.MSCALE_Y];
            return dx >= left && dx <= left + width && dy >= top && dy <= top + height;
        }

        /**
         * Starts the live path at the rotation-corrected point and tells the callback a stroke is
         * in progress.
         */
        private void pathMoveTo(MotionEvent event) {
            float[] originalPoint = new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);
            path.moveTo(originalPoint[0],originalPoint[1]);
            if (mCallback != null)
                mCallback.callback(true);
        }

        /**
         * 把路径限制在裁剪区域内，超出时返回true
         *
         * @param event 坐标

         */
        private boolean doDraw(MotionEvent event) {
            boolean isOutRect = false;

            float [] originalPoint = new float[]{event.getX(), event.getY()};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(originalPoint);

            //坐标点
            float dx = originalPoint[0];
            float dy = originalPoint[1];
            float[] cropReal = new float[]{leftTopForReal.x,leftTopForReal.y,rightTopForReal.x,rightTopForReal.y,
            leftBottomForReal.x,leftBottomForReal.y,rightBottomForReal.x,rightBottomForReal.y};
            getImageMatrix().mapPoints(cropReal);
            float left = cropReal[0];
            float width = mCropImageWidth*cacheForMatrixValues[Matrix.MSCALE_X];
            float top = cropReal[1];
            float height = mCropImageHeight*cacheForMatrixValues[Matrix.MSCALE_Y];
            if (DRAW == state) {
                if (dx < left) {
                    dx = left + drawPaint.getStrokeWidth();
                    isOutRect = true;
                }
                if (dx > left + width) {
                    dx = left + width - drawPaint.getStrokeWidth();
                    isOutRect = true;
                }
                if (dy < top) {
                    dy = top + drawPaint.getStrokeWidth();
                    isOutRect = true;
                }
                if (dy > top + height) {
                    dy = top + height - drawPaint.getStrokeWidth();
                    isOutRect = true;
                }
            } else if (MOSAIC == state) {
                float offsetWidth = mosaicPaint.getStrokeWidth() / 2;
                if (dx < left + offsetWidth) {
                    dx = left + offsetWidth;
                    isOutRect = true;
                }
                if (dx > left + width - offsetWidth) {
                    dx = left + width - offsetWidth;
                    isOutRect = true;
                }
                if (dy < top + offsetWidth) {
                    dy = top + offsetWidth;
                    isOutRect = true;
                }
                if (dy > top + height - offsetWidth) {
                    dy = top + height - offsetWidth;
                    isOutRect = true;
                }
            }

            path.lineTo(dx, dy);
            postInvalidate();

            if (mCallback != null)
                mCallback.callback(true);
            return isOutRect;
        }

        /*
         * 缩放Matrix
         */
        private void reSetMatrix() {

            if (checkRest()) {
                if(isCroping){
                    mCropMatrix_Rotate.set(getImageMatrix());
                    mCropMatrix_Rotate.setValues(cacheForMatrixValues);
                    // The image centre comes from the translation and scale in
                    // cacheForMatrixValues plus half the scaled image size.
                    float[] currentCenter =new float[]{cacheForMatrixValues[Matrix.MTRANS_X]+mImageWidth*cacheForMatrixValues[Matrix.MSCALE_X]/2,
                    cacheForMatrixValues[Matrix.MTRANS_Y]+mImageHeight*cacheForMatrixValues[Matrix.MSCALE_Y]/2};
                    mCropMatrix_Rotate.postTranslate((rightTop.x + leftTop.x) / 2 -currentCenter[0] ,
                            (leftBottom.y + leftTop.y) / 2 - currentCenter[1] );
                    float scale_x = (rightTop.x-leftTop.x)/(mImageWidth*cacheForMatrixValues[Matrix.MSCALE_X]);
                    float scale_y = (leftBottom.y-leftTop.y)/(mImageHeight*cacheForMatrixValues[Matrix.MSCALE_Y]);
                    mCropMatrix_Rotate.postScale(Math.max(scale_x,scale_y), Math.max(scale_x,scale_y),(rightTop.x + leftTop.x) / 2,(leftBottom.y + leftTop.y) / 2);
                    mCurrentMatrix.set(mCropMatrix_Rotate);
                }else
                    mCurrentMatrix.set(mMatrix);
                // 此时才真正设进去
                setImageMatrix(mCurrentMatrix);
            }
        }

        /**
         * 检测图片是否需要回正
         *
         * @return
         */
        private boolean checkRest() {
            float[] value = new float[9];
            float[] value2 = new float[9];
            getImageMatrix().getValues(value);
            float scale_x = value[Matrix.MSCALE_X];
            if (isCroping){
                float imageWidth = rightTop.x-leftTop.x;
                float imageHeight = leftBottom.y-leftTop.y;
                if(imageWidth > mImageWidth * value[Matrix.MSCALE_X]||
                imageHeight>mImageHeight*value[Matrix.MSCALE_Y])
                    return true;
                else
                return false;
            }else
                mMatrix.getValues(value2);
            if (scale_x < value2[Matrix.MSCALE_X]) {
                return true;
            }
            return false;
        }

        /*
         * 把当前路径换算回图片坐标后保存，用于undo
         */
        private void appendHistory() {
            if(path.isEmpty())
                return;
            // The copy is stored because the live path is replaced right after.
            Path pathAppend = new Path(path);
            Matrix matrixEnd = new Matrix();
            getImageMatrix().invert(matrixEnd);
            pathAppend.transform(matrixEnd);
            matrixEnd.getValues(cacheForMatrixValues);
            if (DRAW == state) {
                Paint mPaint = new Paint(drawPaint);
                mPaint.setStrokeWidth((cacheForMatrixValues[Matrix.MSCALE_Y] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2 * mPaint.getStrokeWidth());
                history.push(new PaintPathUnit(pathAppend, mPaint));
                if (mCallback != null)
                    mCallback.setUndoEnable(true);
            }
            else if (MOSAIC == state) {
                Paint mPaint = new Paint(mosaicPaint);
                mPaint.setStrokeWidth((cacheForMatrixValues[Matrix.MSCALE_Y] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2 * mPaint.getStrokeWidth());
                mosaicHistory.push(new PaintPathUnit(pathAppend, mPaint));
                if (mCallback != null)
                    mCallback.setUndoEnable(true);
            }

            path = new Path();

            if (mCallback != null)
                mCallback.callback(false);
        }

        /**
         * 缩放比例限制
         *
         * @param scale  倍率
         * @param value  数据
         * @param midPtX 中心缩放点X坐标
         * @param midPtY 中心缩放点Y坐标
         * @return
         */
        private float checkMaxScale(float scale, float[] value, float midPtX,
                                    float midPtY) {
            if (scale * value[Matrix.MSCALE_X] > mMaxScale) {
                scale = mMaxScale / value[Matrix.MSCALE_X];
            }
            mCurrentMatrix.postScale(scale, scale, midPtX, midPtY);
            return scale;
        }

        /**
         * Each step scales by the ratio of the new finger distance to the last one, about the
         * midpoint of the two fingers, starting from the matrix currently shown.
         */
        private void setZoomMatrix2(MotionEvent event) {
            if (event.getPointerCount() < 2)
                return;
            // 两个手指滑动之后的距离
            float disNew = distance(event);
            // 避免手抖形成的误差
            if (disNew > 10f) {
                // 前一次变化的倍率
                float scale = disNew / mStartDis;
                // Storing the new distance makes every step relative to the one before, so the
                // steps multiply up to the total pinch.
                mStartDis = disNew;
                mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                float[] value = new float[9];
                mCurrentMatrix.getValues(value);
                float [] originalPoint ={event.getX(0),event.getY(0),event.getX(1),event.getY(1)};
                Matrix rotate_ = new Matrix();
                rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
                rotate_.mapPoints(originalPoint);
                float cenX = (originalPoint[0] + originalPoint[2]) / 2;
                float cenY = (originalPoint[1] + originalPoint[3]) / 2;
                checkMaxScale(scale, value, cenX, cenY);
                MatrixImageView.this.setImageMatrix(mCurrentMatrix);
            }
        }

        /**
         * 移动事件
         *
         * @param event
         */
        private void setDragMatrix(MotionEvent event) {
            if(!isCroping) {//非剪切模式
                if (isZoomChanged()) {
                    float [] originalPoint = new float[]{event.getX(), event.getY()};
                    Matrix rotate_ = new Matrix();
                    rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
                    rotate_.mapPoints(originalPoint);

                    float dx = originalPoint[0] - startPoint.x;
                    float dy = originalPoint[1] - startPoint.y;

                    // 大于10f才移动
                    if (Math.sqrt(dx * dx + dy * dy) > 10f) {
                        startPoint.set(originalPoint[0], originalPoint[1]);
                        mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                        float[] value = new float[9];
                        mCurrentMatrix.getValues(value);
                        dx = checkDxBound(value, dx);
                        dy = checkDyBound(value, dy);
                        mCurrentMatrix.postTranslate(dx, dy);
                        MatrixImageView.this.setImageMatrix(mCurrentMatrix);
                    }
                }//非crop模式下，只要在缩放着，一直可以拖动
            }else{//剪切模式 不需要考虑放没放大
                float [] originalPoint = new float[]{event.getX(), event.getY()};
                Matrix rotate_ = new Matrix();
                rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
                rotate_.mapPoints(originalPoint);

                float dx = originalPoint[0] - startPoint.x;
                float dy = originalPoint[1] - startPoint.y;
                // 大于10f才移动
                if (Math.sqrt(dx * dx + dy * dy) > 10f) {
                    startPoint.set(originalPoint[0], originalPoint[1]);
                    mCurrentMatrix.set(MatrixImageView.this.getImageMatrix());
                    mCurrentMatrix.getValues(cacheForMatrixValues);
                    dx = checkDxBound(cacheForMatrixValues, dx);
                    dy = checkDyBound(cacheForMatrixValues, dy);
                    mCurrentMatrix.postTranslate(dx,dy);
                    MatrixImageView.this.setImageMatrix(mCurrentMatrix);
                }
            }
        }

        /**
         * 限定不得超出边界
         *
         * @param value
         * @param dy
         * @return
         */
        private float checkDyBound(float[] value, float dy) {
            if(!isCroping) {

                float height = getHeight(); //ImageView的高度
                float rotateDeltaY = 0;


                if (cropAngle==-90||cropAngle==-270){
                    height = getWidth();
                    rotateDeltaY = (getHeight()-getWidth())/2.0f;
                }

                // Indexes 1 and 5 hold the mapped top and bottom of the committed crop.
                float[] cropRealY = new float[]{leftTopForReal.x,leftTopForReal.y,rightTopForReal.x,rightTopForReal.y,
                        leftBottomForReal.x,leftBottomForReal.y,rightBottomForReal.x,rightBottomForReal.y};
                getImageMatrix().mapPoints(cropRealY);
                float imageHeight = mCropImageHeight * value[Matrix.MSCALE_Y];
                if (imageHeight < height)  // y轴没超出预览界面
                    return 0;
                else {
                    // y轴在最大位移值内
                    if (value[Matrix.MTRANS_Y] + dy >
                            value[Matrix.MTRANS_Y] + rotateDeltaY - cropRealY[1]) {
                        dy = rotateDeltaY - cropRealY[1];
                    } else if (value[Matrix.MTRANS_Y] + dy <
                            value[Matrix.MTRANS_Y] - cropRealY[5] + height +rotateDeltaY)
                        // y轴最小位移值内
                        dy = -cropRealY[5] + height +rotateDeltaY;
                }
                return dy;
            }else{
                // In crop mode this keeps the image covering the frame: its top may not move below
                // leftTop.y and its bottom may not rise above leftBottom.y; an image shorter than
                // the frame does not move vertically.
                float imageHeight = leftBottom.y-leftTop.y;
                //crop逻辑 不要让裁剪框超出图片范围
                if(mImageHeight*value[Matrix.MSCALE_Y]<imageHeight)
                    return 0;
                else{
                    if(value[Matrix.MTRANS_Y] + dy >
                            leftTop.y)
                        dy = 0 - value[Matrix.MTRANS_Y]+leftTop.y;
                        else if(value[Matrix.MTRANS_Y] + dy <
                            - (mImageHeight * value[Matrix.MSCALE_Y] - leftBottom.y))
                        dy = - (mImageHeight * value[Matrix.MSCALE_Y] - leftBottom.y) -value[Matrix.MTRANS_Y] ;
                }
                return dy;

            }
        }

        /**
         * 限定图片位移不超过边界
         *
         * @param value
         * @param dx
         * @return
         */
        private float checkDxBound(float[] value, float dx) {

            if(!isCroping) {
                float width = getWidth(); //ImageView的宽度
                float rotateDeltaX = 0;
                if (cropAngle==-90||cropAngle==-270){
                    width = getHeight();
                    rotateDeltaX = -(getHeight()-getWidth())/2.0f;
                }

                float[] cropRealX = new float[]{leftTopForReal.x,leftTopForReal.y,rightTopForReal.x,rightTopForReal.y,
                        leftBottomForReal.x,leftBottomForReal.y,rightBottomForReal.x,rightBottomForReal.y};

                getImageMatrix().mapPoints(cropRealX);
                float imageWidth = mCropImageWidth * value[Matrix.MSCALE_X];
                if (imageWidth < width)  // x轴没超出预览界面
                    return 0;
                else {
                    // x轴在最大位移值内
                    if (value[Matrix.MTRANS_X] + dx >
                            value[Matrix.MTRANS_X] + rotateDeltaX - cropRealX[0]) {
                        dx = rotateDeltaX - cropRealX[0];
                    } else if (value[Matrix.MTRANS_X] + dx <
                            value[Matrix.MTRANS_X] - cropRealX[6] + width+rotateDeltaX)
                        // x轴最小位移值内，6是右下点
                        dx = -cropRealX[6] + width+rotateDeltaX;
                }
                return dx;
            }else{
                // In crop mode the image's left edge may not pass leftTop.x to the right and its
                // right edge may not pass rightTop.x to the left.
                float width = rightTop.x-leftTop.x;
                //crop逻辑 不要让裁剪框超出图片范围
                if(mImageWidth*value[Matrix.MSCALE_X]<width)
                    return 0;
                 else{
                    if(value[Matrix.MTRANS_X] + dx >
                            leftTop.x)
                        dx = 0 - value[Matrix.MTRANS_X]+leftTop.x;
                    else if(value[Matrix.MTRANS_X] + dx <
                            -(mImageWidth * value[Matrix.MSCALE_X] - rightTop.x))
                        dx = -(mImageWidth * value[Matrix.MSCALE_X] - rightTop.x) - value[Matrix.MTRANS_X] ;
                }
                return dx;
            }
        }

        /**
         * 判断缩放级别是否改变
         *
         * @param
         * @return
         */
        private boolean isZoomChanged() {
            float[] value = new float[9];
            MatrixImageView.this.getImageMatrix().getValues(value);
            // 缩放比率判断
            float scale = value[Matrix.MSCALE_X];
            MatrixImageView.this.mMatrix.getValues(value);
            return (scale != value[Matrix.MSCALE_X]);
        }

        /**
         * 两点的距离
         *
         * @param event
         * @return
         */
        private float distance(MotionEvent event) {
            float[] first = new float[]{event.getX(0),event.getY(0),event.getX(1),event.getY(1)};
            Matrix rotate_ = new Matrix();
            rotate_.postRotate(-cropAngle,getWidth()/2.0f,getHeight()/2.0f);
            rotate_.mapPoints(first);

            double x = first[2] - first[0];
            double y = first[3] - first[1];
            return (float) Math.sqrt(x * x + y * y);
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Rebuilds every paint, so any stroke width set earlier also returns to the defaults in
     * setupPaint.
     */
    public void setColor(int color) {
        setupPaint(color);
    }

    /**
     * Frees the delete icon and the mosaic bitmap; the view should not be drawn or touched
     * afterwards.
     */
    public void releaseOnDestroy() {
        if (textClosePic != null)
            textClosePic.recycle();
        if (mMosaicBitmap != null)
            mMosaicBitmap.recycle();
    }

    public boolean isHistoryEmpty() {
        return history.empty();
    }

    /**
     * Returns true when the mosaic stack holds no strokes.
     */
    public boolean isMosaicHistory() {
        return mosaicHistory.empty();
    }

    /**
     * Runs the view in a software layer and creates all paints: drawPaint for pen strokes,
     * textFramePaint for the frame around a selected text, mosaicPaint as the stroke mask for
     * mosaic, thinDrawPaint for the crop outline and grid, wideDrawPaint for the corner handles,
     * and outAreaPaint and outCropAreaPaint for the dim areas in crop mode and the mask in normal
     * mode.
     */
    private void setupPaint(int color) {
        // local paint
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        drawPaint = new Paint();
        drawPaint.setColor(color);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(7f);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        textFramePaint = new Paint();
        textFramePaint.setColor(Color.WHITE);
        textFramePaint.setStrokeWidth(2f);
        textFramePaint.setAntiAlias(true);
        textFramePaint.setStyle(Paint.Style.STROKE);
        textFramePaint.setStrokeJoin(Paint.Join.MITER);
        textFramePaint.setStrokeCap(Paint.Cap.SQUARE);

        textPaint = new TextPaint();

        mDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        mosaicPaint = new Paint();
        mosaicPaint.setAntiAlias(true);
        mosaicPaint.setDither(true);
        mosaicPaint.setStyle(Paint.Style.STROKE);
        mosaicPaint.setTextAlign(Paint.Align.CENTER);
        mosaicPaint.setStrokeCap(Paint.Cap.ROUND);
        mosaicPaint.setStrokeJoin(Paint.Join.ROUND);
        mosaicPaint.setStrokeWidth(40f);

        thinDrawPaint = new Paint();
        thinDrawPaint.setColor(Color.WHITE);
        thinDrawPaint.setAntiAlias(true);
        thinDrawPaint.setStrokeWidth(2f);
        thinDrawPaint.setStyle(Paint.Style.STROKE);
        thinDrawPaint.setStrokeJoin(Paint.Join.MITER);
        thinDrawPaint.setStrokeCap(Paint.Cap.SQUARE);


        wideDrawPaint = new Paint();
        wideDrawPaint.setColor(Color.WHITE);
        wideDrawPaint.setAntiAlias(true);
        wideDrawPaint.setStrokeWidth(6f);
        wideDrawPaint.setStyle(Paint.Style.STROKE);
        wideDrawPaint.setStrokeJoin(Paint.Join.MITER);
        wideDrawPaint.setStrokeCap(Paint.Cap.SQUARE);

        outAreaPaint = new Paint();
        outAreaPaint.setColor(0xa0000000);
        outAreaPaint.setStyle(Paint.Style.FILL);

        outCropAreaPaint = new Paint();
        outCropAreaPaint.setColor(0xFF000000);
        outAreaPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Two-pixel outline and thirds grid of the crop frame.
     */
    private Paint thinDrawPaint;

    /**
     * Six-pixel corner handles of the crop frame.
     */
    private Paint wideDrawPaint;

    /**
     * Fill for the parts of the image outside the frame while cropping.
     */
    private Paint outAreaPaint;

    /**
     * Fill for everything outside the committed crop in normal mode.
     */
    private Paint outCropAreaPaint;

    public MatrixImageView(Context context) {
        super(context);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint(COLOR_DEFAULT);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRestAttr) {
        super(context, attrs, defStyle, defStyleRestAttr);
        setupPaint(COLOR_DEFAULT);
    }

    /**
     * Needs setPicUnit first and a view already laid out with its fitted matrix. On the first call
     * it derives the image size assuming equal margins: with view width 1080, x translation 40 and
     * scale 0.5, the width is (1080-80)/0.5 = 2000. It then builds or restores the crop matrices
     * and finish points, places the frame, shows mMatrix and installs the touch listener.
     */
    public void doMatrix(Uri uri) {
        mValid = true;

        if (picUnit.getmImageMatrix() == null) {
            mImageMatrix = new Matrix();
            mImageMatrix.set(getImageMatrix());
            picUnit.setmImageMatrix(mImageMatrix);

            float[] value = new float[9];
            mImageMatrix.getValues(value);
            picUnit.setOriImageWidth((getWidth() - (value[Matrix.MTRANS_X] * 2)) / value[Matrix.MSCALE_X]);
            picUnit.setOriImageHeight((getHeight() - (value[Matrix.MTRANS_Y] * 2)) / value[Matrix.MSCALE_Y]);
        } else
            mImageMatrix = picUnit.getmImageMatrix();
        mImageWidth = picUnit.getOriImageWidth();
        mImageHeight = picUnit.getOriImageHeight();
        mMatrix.set(mImageMatrix);
        if (picUnit.getmCropMatrix() == null) {
            mCropMatrix = new Matrix();
            mCropMatrix.set(getImageMatrix());
            // 四周各留出20的边距
            float scaleXRealFor40 = (this.getWidth() - 40) * 1f / (this.getWidth());
            float scaleYRealFor40 = (this.getHeight() - 40) * 1f / (this.getHeight());
            mCropMatrix.postScale(Math.min(scaleXRealFor40, scaleYRealFor40), Math.min(scaleXRealFor40, scaleYRealFor40), getWidth() >> 1, getHeight() >> 1);
            picUnit.setmCropMatrix(mCropMatrix);
        } else
            mCropMatrix = picUnit.getmCropMatrix();
        if (picUnit.getmCropResetMatrix() == null) {
            resetMatrix = new Matrix();
            resetMatrix.set(getImageMatrix());
            // 四周各留出20的边距
            float scaleXRealFor40 = (this.getWidth() - 40) * 1f / (this.getWidth());
            float scaleYRealFor40 = (this.getHeight() - 40) * 1f / (this.getHeight());
            resetMatrix.postScale(Math.min(scaleXRealFor40, scaleYRealFor40), Math.min(scaleXRealFor40, scaleYRealFor40), getWidth() >> 1, getHeight() >> 1);
            picUnit.setmCropResetMatrix(resetMatrix);
        } else
            resetMatrix = picUnit.getmCropResetMatrix();
        // Without saved finish points the crop covers the whole image, from (0,0) to the image
        // size.
        if (picUnit.getLeftTopForFinish() == null || picUnit.getRightTopForFinish() == null || picUnit.getLeftBottomForFinish() == null || picUnit.getRightBottomForFinish() == null) {
            leftTopForFinish = new PointF(0, 0);
            rightTopForFinish = new PointF(mImageWidth, 0);
            leftBottomForFinish = new PointF(0, mImageHeight);
            rightBottomForFinish = new PointF(mImageWidth, mImageHeight);
            picUnit.setLeftBottomForFinish(leftBottomForFinish);
            picUnit.setLeftTopForFinish(leftTopForFinish);
            picUnit.setRightTopForFinish(rightTopForFinish);
            picUnit.setRightBottomForFinish(rightBottomForFinish);
        } else {
            leftTopForFinish = picUnit.getLeftTopForFinish();
            rightTopForFinish = picUnit.getRightTopForFinish();
            leftBottomForFinish = picUnit.getLeftBottomForFinish();
            rightBottomForFinish = picUnit.getRightBottomForFinish();
        }
        // The real points start as separate copies, so crop edits change them without touching the
        // finish points until getEditPic copies them over.
        leftTopForReal = new PointF(leftTopForFinish.x, leftTopForFinish.y);
        rightTopForReal = new PointF(rightTopForFinish.x, rightTopForFinish.y);
        leftBottomForReal = new PointF(leftBottomForFinish.x, leftBottomForFinish.y);
        rightBottomForReal = new PointF(rightBottomForFinish.x, rightBottomForFinish.y);
        mCropMatrix.getValues(cacheForMatrixValues);
        mCropCurrentMatrix.set(mCropMatrix);
        mCropCurrentMatrix.setValues(cacheForMatrixValues);
        mCropMatrix_Rotate.set(mCropCurrentMatrix);
        // The corner objects are created here; their coordinates are overwritten below by the
        // finish points mapped through the crop matrix.
        leftTop = new PointF(cacheForMatrixValues[Matrix.MTRANS_X], cacheForMatrixValues[Matrix.MTRANS_Y]);
        rightTop = new PointF(this.getWidth() - cacheForMatrixValues[Matrix.MTRANS_X], cacheForMatrixValues[Matrix.MTRANS_Y]);
        leftBottom = new PointF(cacheForMatrixValues[Matrix.MTRANS_X], this.getHeight() - cacheForMatrixValues[Matrix.MTRANS_Y]);
        rightBottom = new PointF(this.getWidth() - cacheForMatrixValues[Matrix.MTRANS_X], this.getHeight() - cacheForMatrixValues[Matrix.MTRANS_Y]);
        float[] cropLeftTop = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y,
                leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};
        mCropCurrentMatrix.mapPoints(cropLeftTop);

        leftTop.x = cropLeftTop[0];
        leftTop.y = cropLeftTop[1];
        rightTop.x = cropLeftTop[2];
        rightTop.y = cropLeftTop[3];
        leftBottom.x = cropLeftTop[4];
        leftBottom.y = cropLeftTop[5];
        rightBottom.x = cropLeftTop[6];
        rightBottom.y = cropLeftTop[7];
        // Committed crop size in image units.
        mCropImageWidth = rightTopForReal.x - leftTopForReal.x;
        mCropImageHeight = leftBottomForReal.y - leftTopForReal.y;
        setImageMatrix(mMatrix);

        construct(uri);
        postInvalidate();
    }

    /**
     * A new listener is installed on each call, picking up the current mMatrix for its zoom limit
     * and the current texts.
     */
    private void construct(Uri uri) {
        imageUri = uri;
        // cache mosaic bitmap
        mMosaicBitmap = makeMosaicBitmap();
        // listener
        setOnTouchListener(new MatrixTouchListener());
    }

    public void enablePaint(boolean mPaintEnable) {
        this.mPaintEnable = mPaintEnable;
    }

    /**
     * Pops only pen strokes and disables undo once that stack is empty; mosaic strokes have their
     * own mosaicUndo.
     */
    public void undo() {
        if (!history.empty()) {
            history.pop();
            postInvalidate();
            // 全部撤销后禁用撤销
            if (history.empty()) {
                if (mCallback != null)
                    mCallback.setUndoEnable(false);
            }
        }
    }

    /**
     * Delegates to TextUnit with a null paint and a width of 0.
     */
    public void updateText(TextUnit textUnit) {
        textUnit.update(null, 0);
    }

    /**
     * 添加Text到控件的中心
     */
    public void addText(TextUnit textUnit) {
        long timeMillis = System.currentTimeMillis();
        if (!TextUtils.isEmpty(textUnit.getText())) {
            setupText(textUnit);
            textUnitMap.put(timeMillis, textUnit);
        }

        // others are unselected.
        for (Map.Entry<Long, TextUnit> entry : textUnitMap.entrySet()) {
            long key = entry.getKey();
            entry.getValue().setIschacked(key == timeMillis);
        }
    }

    /**
     * 设置完Text的后续属性
     *
     * @param textUnit
     */
    private void setupText(TextUnit textUnit) {
        textUnit.setAngle(-cropAngle);
        textUnit.setIschacked(false);
        textUnit.setTextScale(1f);
        textPaint.setColor(textUnit.getColor());
        textPaint.setStrokeWidth(3f);
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (!TextUtils.isEmpty(textUnit.getText())&& mMatrix != null) {
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            textPaint.setTextSize(textSize * values[Matrix.MSCALE_X]);
            Log.w("text_max_width", "" + text_max_width);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = StaticLayout.Builder.obtain(textUnit.getText(), 0, textUnit.getText().length()
                        , textPaint, (int) (text_max_width * values[Matrix.MSCALE_X])).setAlignment(Layout.Alignment.ALIGN_NORMAL);
                staticLayout = builder.build();
            } else {
                staticLayout = new StaticLayout(textUnit.getText(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X]), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }
                float testScale = Math.min(mCropImageWidth*values[Matrix.MSCALE_X] / staticLayout.getLineWidth(0)
                        , mCropImageHeight*values[Matrix.MSCALE_Y] / staticLayout.getHeight());
                if(testScale<=1) {
                    textUnit.setTextScale(testScale);
                    textPaint.setTextSize(textSize * values[Matrix.MSCALE_X] * textUnit.getTextScale());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder = StaticLayout.Builder.obtain(textUnit.getText(), 0, textUnit.getText().length()
                                , textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * textUnit.getTextScale())).setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        staticLayout = builder.build();
                    } else {
                        staticLayout = new StaticLayout(textUnit.getText(), textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * textUnit.getTextScale()), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                    }
                }
            // The max scale lets the first line grow to the view width or the layout to the view
            // height, whichever is reached first.
            textUnit.setTextMaxScale(Math.min(this.getWidth()/staticLayout.getLineWidth(0), (float)this.getHeight()/ staticLayout.getHeight()));
            Matrix matrix_ = new Matrix();
            getImageMatrix().invert(matrix_);
            float[] text_centerXY = new float[2];
            // The layout is centred in the view and its top-left corner is converted back to image
            // coordinates through the inverse matrix.
            text_centerXY[1] = (this.getHeight()- staticLayout.getHeight()) >> 1;
            text_centerXY[0] = (this.getWidth() - (int) staticLayout.getLineWidth(0)) >> 1;
            matrix_.mapPoints(text_centerXY);
            textUnit.setTextX(text_centerXY[0]);
            textUnit.setTextY(text_centerXY[1]);
            // Width and height are kept in view pixels, the unit the hit tests use.
            textUnit.setW( staticLayout.getLineWidth(0));
            textUnit.setH( staticLayout.getHeight());
            textUnit.update(textPaint, (int) (text_max_width * values[Matrix.MSCALE_X] * textUnit.getTextScale()));
        }
    }

    /**
     * 主要用于初始化
     *
     * @return
     */
    private Bitmap makeMosaicBitmap() {
        // Returns the bitmap already built, so later doMatrix calls keep the first mosaic.
        if (mMosaicBitmap != null)
            return mMosaicBitmap;
        Bitmap bmp = null;
        Drawable drawable = getDrawable();
        // The source bitmap is taken from the drawable itself or from its first layer; with any
        // other drawable no mosaic bitmap is built.
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            bmp = ((BitmapDrawable) ((LayerDrawable) getDrawable())
                    .getDrawable(0)).getBitmap();
        }
        // Shrinking by 64 and stretching back without filtering gives blocks 64 image units wide.
        // Example: 2000x1500 becomes 31x23, then 2000x1500 again. A side under 32 would round to
        // 0, which createScaledBitmap rejects, so it is kept at 1.
        int w = Math.max(1, Math.round(mImageWidth / 64));
        int h = Math.max(1, Math.round(mImageHeight / 64));

        if (bmp != null) {
            Bitmap bmp1 = Bitmap.createScaledBitmap(bmp, w, h, false);
            // Scaling back to the image size gives one pixel per image unit, so the image matrix
            // places it exactly over the picture.
            mMosaicBitmap = Bitmap.createScaledBitmap(bmp1, (int) mImageWidth, (int) mImageHeight, false);
            bmp1.recycle();
        }
        return mMosaicBitmap;
    }

    /**
     * 以正常比例在画布上绘制文字
     */
    public void drawTextOnNormalRatio(Canvas canvas) {
        drawTextOnNormalRatio(canvas, 1);
    }

    /**
     * Same layout steps as drawOthers, but without the image matrix; scaleNow multiplies size,
     * wrap width and emoji size.
     */
    public void drawTextOnNormalRatio(Canvas canvas, float scaleNow) {
        for (Long key : textUnitMap.keySet()) {
            TextUnit textUnit = textUnitMap.get(key);
            if (textUnit != null && !TextUtils.isEmpty(textUnit.getText())) {
                textPaint.setColor(textUnit.getColor());
                textPaint.setTextSize(textSize * textUnit.getTextScale() * scaleNow);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = StaticLayout.Builder.obtain(textUnit.getText(), 0, textUnit.getText().length()
                            , textPaint, (int) (text_max_width * textUnit.getTextScale() * scaleNow)).setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    staticLayout = builder.build();
                } else {
                    staticLayout = new StaticLayout(textUnit.getText(), textPaint, (int) (text_max_width * textUnit.getTextScale() * scaleNow), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                }
                canvas.save();
                float [] gap = {textUnit.getTextX(),textUnit.getTextY()};
                canvas.translate(gap[0], gap[1]);
                // Each text turns about the middle of its layout, matching the centre the hit
                // tests rotate about.
                canvas.rotate(textUnit.getAngle(), staticLayout.getLineWidth(0) / 2, staticLayout.getHeight() / 2);
                if (!textUnit.containsEmoji())
                    staticLayout.draw(canvas);
                else // emoji will work as bitmap.
                    textUnit.drawAsBitmap(canvas, textUnit.getTextScale() * scaleNow);

                canvas.restore();
            }
        }
    }

    /**
     * Mosaic twin of undo: pops the last mosaic stroke and disables undo when none remain.
     */
    public void mosaicUndo() {
        if (!mosaicHistory.empty()) {
            mosaicHistory.pop();
            postInvalidate();
            // 全部撤销后禁用撤销
            if (mosaicHistory.empty()) {
                if (mCallback != null)
                    mCallback.setUndoEnable(false);
            }
        }

    }

    /**
     * Entering crop mode restores the committed angle and the committed crop matrix; leaving shows
     * mMatrix and keeps cropAngle unchanged.
     */
    public void setIsCrop(boolean isCroping) {
        this.isCroping = isCroping;
        setScaleType(ImageView.ScaleType.MATRIX);
        if (isCroping){
            //从非剪切模式进入剪切模式，恢复上次完成时的角度
            cropAngle=cropFinishAngle;
            //保留上一次的轨迹
            setImageMatrix(mCropCurrentMatrix);
        }else
            //从剪切模式恢复非剪切模式，使用原矩阵
            setImageMatrix(mMatrix);

        postInvalidate();

    }
    /**
     * Commits the frame: its corners go through the inverse image matrix into image coordinates,
     * and the matrix, crop size and angle are saved, the angle also into picUnit. setCropImage
     * reads these values, so this runs first.
     */
    public void setRealCrop() {
        float[] lefttop = new float[]{leftTop.x, leftTop.y, rightTop.x, rightTop.y,
                leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};

        Matrix currentMatrix = new Matrix();
        getImageMatrix().invert(currentMatrix);
        currentMatrix.mapPoints(lefttop);
        leftTopForReal.x = lefttop[0];
        leftTopForReal.y = lefttop[1];
        rightTopForReal.x = lefttop[2];
        rightTopForReal.y = lefttop[3];
        leftBottomForReal.x = lefttop[4];
        leftBottomForReal.y = lefttop[5];
        rightBottomForReal.x = lefttop[6];
        rightBottomForReal.y = lefttop[7];
        mCropCurrentMatrix.set(getImageMatrix());
        mCropImageWidth = rightTopForReal.x - leftTopForReal.x;
        mCropImageHeight = leftBottomForReal.y - leftTopForReal.y;

        cropFinishAngle = cropAngle;
        picUnit.setPicAngle(cropFinishAngle);

    }
    /**
     * Rebuilds mMatrix from the committed crop matrix, scaled about the view centre so the
     * committed crop fills the view; at -90 or -270 the view sides swap. Example: crop 800 by 600
     * on a 1080 by 1920 view gives ratios 1.35 and 3.2, and 1.35 is used. It does not show the
     * matrix; setIsCrop(false) does.
     */
    public void setCropImage() {

        cropAngle =cropFinishAngle;

        float[] lefttop = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y,
                leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};

        mCropCurrentMatrix.mapPoints(lefttop);
        leftTop.x = lefttop[0];
        leftTop.y = lefttop[1];
        rightTop.x = lefttop[2];
        rightTop.y = lefttop[3];
        leftBottom.x = lefttop[4];
        leftBottom.y = lefttop[5];
        rightBottom.x = lefttop[6];
        rightBottom.y = lefttop[7];
        float scale_x=(float) getWidth()/(rightTop.x-leftTop.x);
        float scale_y=(float) getHeight()/(leftBottom.y-leftTop.y);
        if(cropAngle==-90||cropAngle==-270){
            scale_x=(float) getHeight()/(rightTop.x-leftTop.x);
            scale_y=(float) getWidth()/(leftBottom.y-leftTop.y);
        }
        Matrix currentCrop=new Matrix();
        currentCrop.set(mCropCurrentMatrix);
        currentCrop.postScale(Math.min(scale_x,scale_y), Math.min(scale_x,scale_y),(float) getWidth()/2 ,(float)getHeight()/2 );
        mMatrix.set(currentCrop);
    }

    /**
     * Only acts in crop mode: shows resetMatrix, puts the frame around the whole image and sets
     * the angle to 0, leaving cropFinishAngle as it was.
     */
    public void resetCrop() {
        if (!isCroping)
            return;
        setImageMatrix(resetMatrix);
        resetMatrix.getValues(cacheForMatrixValues);
        float[] cropAnchor = new float[]{0,0,mImageWidth,0,0,mImageHeight,mImageWidth,mImageHeight};
        resetMatrix.mapPoints(cropAnchor);

        leftTop.x = cropAnchor[0];
        leftTop.y = cropAnchor[1];
        rightTop.x = cropAnchor[2];
        rightTop.y = cropAnchor[3];
        leftBottom.x = cropAnchor[4];
        leftBottom.y = cropAnchor[5];
        rightBottom.x = cropAnchor[6];
        rightBottom.y = cropAnchor[7];
        cropAngle = 0;
        postInvalidate();
    }

    /**
     * Turns the view a further 90 degrees counter-clockwise. The frame size is taken in image
     * units, then the committed crop matrix is scaled about the view centre so the frame fits
     * inside the view minus 20-pixel margins, with width and height swapped at -90 and -270. The
     * frame is mapped back to view coordinates and cropCenter refits it.
     */
    public void rotateCrop() {
        cropAngle=cropAngle-90;
        cropAngle=cropAngle%360;
        float[] testCrop = new float[] {leftTop.x,leftTop.y,rightTop.x,rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};
        Matrix currentMatrix = new Matrix();
        getImageMatrix().invert(currentMatrix);
        currentMatrix.mapPoints(testCrop);
       // x0 and y0 are the frame's width and height in image units, read from the right-top and
       // left-bottom corners.
       float  x0= testCrop[2]-testCrop[0];
       float  y0= testCrop[5]-testCrop[1];
        currentMatrix.set(mCropCurrentMatrix);

        if (cropAngle==-90||cropAngle==-270) {
            currentMatrix.getValues(cacheForMatrixValues);
            float scale_x = ((float) this.getWidth() - marginLeftLimit * 2) / (y0 * cacheForMatrixValues[Matrix.MSCALE_Y]);
            float scale_y = ((float) this.getHeight() -marginLeftLimit * 2) / (x0 *cacheForMatrixValues[Matrix.MSCALE_X]);
            currentMatrix.postScale(Math.min(scale_x, scale_y), Math.min(scale_x, scale_y), (float) this.getWidth() / 2, (float) this.getHeight() / 2);

        }else {
            currentMatrix.getValues(cacheForMatrixValues);
            float scale_x = ((float) this.getWidth() -marginLeftLimit * 2) / (x0 * cacheForMatrixValues[Matrix.MSCALE_Y]);
            float scale_y = ((float) this.getHeight() -marginLeftLimit * 2) / (y0 * cacheForMatrixValues[Matrix.MSCALE_X]);

            currentMatrix.postScale(Math.min(scale_x, scale_y), Math.min(scale_x, scale_y), (float) this.getWidth() / 2, (float) this.getHeight() / 2);
        }

        //保存一份记录的角度
        mCropMatrix_Rotate.set(currentMatrix);
        setImageMatrix(currentMatrix);

        currentMatrix.mapPoints(testCrop);

        leftTop.x = testCrop[0];
        leftTop.y = testCrop[1];
        rightTop.x = testCrop[2];
        rightTop.y = testCrop[3];
        leftBottom.x = testCrop[4];
        leftBottom.y = testCrop[5];
        rightBottom.x = testCrop[6];
        rightBottom.y = testCrop[7];
        cropCenter();

        postInvalidate();
    }
    //居中缩放，旋转完居中
    private void cropCenter() {
        float scale_x=(float) (this.getWidth() - marginLeftLimit * 2) /(rightTop.x-leftTop.x);
        float scale_y=(float) (this.getHeight() - marginLeftLimit * 2) /(leftBottom.y-leftTop.y);
        if(cropAngle==-90||cropAngle==-270){
            scale_y=(float) (this.getWidth() - marginLeftLimit * 2) /(leftBottom.y-leftTop.y);
            scale_x=(float) (this.getHeight() - marginLeftLimit * 2) /(rightTop.x-leftTop.x);
        }
        float[] cropReal = new float[] {leftTop.x,leftTop.y,rightTop.x,rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y};
        Matrix currentMatrix = new Matrix();
        getImageMatrix().invert(currentMatrix);
        currentMatrix.mapPoints(cropReal);
        currentMatrix.set(getImageMatrix());
        //平移到图片中心对齐剪裁区域
        currentMatrix.postTranslate(this.getWidth()/2 - (int)(rightTop.x + leftTop.x)/2,this.getHeight()/2 - (int)(leftBottom.y + leftTop.y)/2);
        //放大到剪裁区域撑满视图
        currentMatrix.postScale(Math.min(scale_x, scale_y), Math.min(scale_x, scale_y), this.getWidth()>>1, this.getHeight()>>1);
        setImageMatrix(currentMatrix);
        currentMatrix.set(getImageMatrix());
        currentMatrix.mapPoints(cropReal);
        leftTop.x = cropReal[0];
        leftTop.y = cropReal[1];
        rightTop.x = cropReal[2];
        rightTop.y = cropReal[3];
        leftBottom.x = cropReal[4];
        leftBottom.y = cropReal[5];
        rightBottom.x = cropReal[6];
        rightBottom.y = cropReal[7];

    }
    /**
     * Saves the current matrices and copies the committed crop into the finish points shared with
     * picUnit. It then draws strokes and texts on a mutable copy of the source bitmap. It returns
     * null when nothing was drawn, the angle is 0, the crop is the whole image and no earlier
     * export happened; otherwise it stamps picUnit with a new ObjectKey from the current time and
     * returns the cropped, rotated bitmap.
     */
    public Bitmap getEditPic() {
        mCropMatrix.set(mCropCurrentMatrix);
        mImageMatrix.set(mMatrix);
        leftTopForFinish.x = leftTopForReal.x;
        leftTopForFinish.y = leftTopForReal.y;
        rightTopForFinish.x = rightTopForReal.x;
        leftBottomForFinish.x = leftBottomForReal.x;
        rightBottomForFinish.x = rightBottomForReal.x;
        rightTopForFinish.y = rightTopForReal.y;
        leftBottomForFinish.y = leftBottomForReal.y;
        rightBottomForFinish.y = rightBottomForReal.y;
        Bitmap bitmapOrigin;
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            bitmapOrigin = ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            bitmapOrigin = ((BitmapDrawable) ((LayerDrawable) getDrawable())
                    .getDrawable(0)).getBitmap();
        } else
            bitmapOrigin = null;
        Bitmap photoEdit = null;
        if (bitmapOrigin != null) {
            // Drawing goes onto a copy, so the bitmap shown in the view keeps its pixels; a failed
            // copy returns null.
            photoEdit = bitmapOrigin.copy(bitmapOrigin.getConfig(), true);
        }
        if (photoEdit == null)
            return null;
        Canvas canvas = new Canvas(photoEdit);

        if (!history.isEmpty()||!mosaicHistory.isEmpty()) {
            drawOnNormalRatio(canvas);
            isEdited = true;
        }

        if(!textUnitMap.isEmpty()) {
            drawTextOnNormalRatio(canvas);
            isEdited = true;
        }
        Matrix rotateMx = new Matrix();
        // Rotation about the image centre by the committed angle; createBitmap applies it to the
        // cropped region. Example: a 1000 by 700 crop turned by -90 comes out 700 by 1000.
        rotateMx.setRotate((float) cropFinishAngle,mImageWidth/2,mImageHeight/2);
        if((cropFinishAngle)!=0)
            isEdited=true;
        if (!isEdited && leftTopForFinish.x == 0 && leftTopForFinish.y == 0 && rightTopForFinish.x == mImageWidth && rightTopForFinish.y == 0&&
                leftBottomForFinish.x==0&&leftBottomForFinish.y==mImageHeight&&rightBottomForFinish.x==mImageWidth&&rightBottomForFinish.y==mImageHeight)
            //cropPic周边四点无变化
            return null;
        isEdited = true;
        picUnit.setTimeStamp(new ObjectKey(System.currentTimeMillis()));
        try {
            // Crops to the finish rectangle and rotates by the committed angle in one step. If
            // memory runs out, nothing is returned, and the save fails.
            Bitmap photoEditFinal = Bitmap.createBitmap(photoEdit, (int) leftTopForFinish.x, (int) leftTopForFinish.y
                    , (int) (rightBottomForFinish.x - leftTopForFinish.x)
                    , (int) (rightBottomForFinish.y - leftTopForFinish.y), rotateMx, true);
            photoEdit.recycle();
            photoEdit = photoEditFinal;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            photoEdit.recycle();
            photoEdit = null;
        }
        return photoEdit;
    }

    /**
     * Mosaic strokes are drawn into a layer the size of the image as a mask, then the mosaic
     * bitmap is drawn with SRC_IN so it only shows under them, and restoring the layer composites
     * the result. Pen strokes come after, so they sit above mosaic. The live path is included for
     * whichever state is current.
     */
    void drawOnNormalRatio(Canvas canvas) {
        int saveCount = canvas.saveLayer(0, 0,mImageWidth,mImageHeight, null, Canvas.ALL_SAVE_FLAG);
        for (PaintPathUnit unit : this.mosaicHistory) {
            if (unit.path.isEmpty())
                continue;
            canvas.drawPath(unit.path, unit.paint);
        }
        if (!path.isEmpty() && state == MOSAIC) {
            canvas.drawPath(path, mosaicPaint);
        }
        mosaicPaint.setXfermode(mDuffXfermode);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(mMosaicBitmap, matrix, mosaicPaint);
        mosaicPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
        for (PaintPathUnit unit : this.history) {
            if (unit.path.isEmpty())
                continue;
            canvas.drawPath(unit.path, unit.paint);
        }
        if (!path.isEmpty() && state == DRAW) {
            canvas.drawPath(path, drawPaint);
        }
    }

    /**
     * Must run before doMatrix and before any drawing or touch. It loads both angles from picUnit,
     * decodes the delete icon, and takes or creates the pen stack, mosaic stack and text map, so
     * every edit lands in picUnit.
     */
    public void setPicUnit(PicUnit picUnit) {
        this.picUnit = picUnit;
        cropAngle=this.picUnit.getPicAngle();
        cropFinishAngle = this.picUnit.getPicAngle();
        textClosePic = BitmapFactory.decodeResource(getContext().getResources(), ResUtil.getDrawableId(getContext(),"png_us_picedit_edit_text_close"));
        if (this.picUnit.getDrawHistory() == null) {
            history = new Stack<>();
            this.picUnit.setDrawHistory(history);
        } else {
            history = this.picUnit.getDrawHistory();
        }
        if (this.picUnit.getMosaicHistory() == null) {
            mosaicHistory = new Stack<>();
            this.picUnit.setMosaicHistory(mosaicHistory);
        } else {
            mosaicHistory = this.picUnit.getMosaicHistory();
        }
        if (this.picUnit.getTextEditMap() == null) {
            textUnitMap = new ArrayMap<>();
            this.picUnit.setTextEditMap(textUnitMap);
        } else {
            textUnitMap = this.picUnit.getTextEditMap();
        }

    }

    public void setDrawCallback(DrawingCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until picUnit is set, not even the image.
        if (null == picUnit)
            return;
        canvas.save();
        // Everything below, the image included, is drawn on a canvas turned by cropAngle about the
        // view centre.
        canvas.rotate(cropAngle,(float)getWidth()/2,(float)getHeight()/2);

        if (mValid && isCroping) {
            super.onDraw(canvas);
            drawOthers(canvas);
            drawCropFrame(canvas);
        } else {
            super.onDraw(canvas);
            drawOthers(canvas);
            // Before doMatrix has run, a picUnit with a saved matrix switches the scale type to
            // MATRIX.
            if (!mValid) {
                if (picUnit.getmImageMatrix() != null)
                    setScaleType(ImageView.ScaleType.MATRIX);
            }
            // Each rectangle reaches from beyond the larger of the image and the view, padded by
            // the view height so the turned canvas shows no gap, to one corner of the committed
            // crop on screen, and is filled with outCropAreaPaint.
            if (mValid) {
                // 遮住裁剪区域外的部分
                float[] values = new float[]{leftTopForReal.x, leftTopForReal.y, rightTopForReal.x, rightTopForReal.y, leftBottomForReal.x, leftBottomForReal.y, rightBottomForReal.x, rightBottomForReal.y};

                getImageMatrix().getValues(cacheForMatrixValues);
                getImageMatrix().mapPoints(values);
                float left = cacheForMatrixValues[Matrix.MTRANS_X];
                float imageWidth = mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
                float top = cacheForMatrixValues[Matrix.MTRANS_Y];
                float imageHeight = mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];

                canvas.drawRect(Math.min(0, left) - getHeight(), Math.min(0, top) - getHeight(), values[2], values[3], outCropAreaPaint);
                canvas.drawRect(values[4], values[5], Math.max(left + imageWidth, getWidth()) + getHeight(), Math.max(getHeight(), top + imageHeight) + getHeight(), outCropAreaPaint);
                canvas.drawRect(Math.min(0, left) - getHeight(), Math.max(getHeight(), top + imageHeight) + getHeight(), values[0], values[1], outCropAreaPaint);
                canvas.drawRect(Math.max(getWidth(), left + imageWidth) + getHeight(), Math.min(0, top) - getHeight(), values[6], values[7], outCropAreaPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Dims the parts of the image outside the frame with four rectangles built from the image
     * bounds and frame corners, then draws the outline, the grid lines at thirds and the four
     * L-shaped corner handles.
     */
    private void drawCropFrame(Canvas canvas){
        //根据当前矩阵算出图片的位置，用半透明遮住裁剪框外的图片区域
        getImageMatrix().getValues(cacheForMatrixValues);
            float left = cacheForMatrixValues[Matrix.MTRANS_X];
            float width = mImageWidth * cacheForMatrixValues[Matrix.MSCALE_X];
            float top = cacheForMatrixValues[Matrix.MTRANS_Y];
            float height = mImageHeight * cacheForMatrixValues[Matrix.MSCALE_Y];
            Log.w("leftright3",left+","+width+","+top+","+height);
        canvas.drawRect(left,top,rightTop.x,Math.max(leftTop.y,top),outAreaPaint);

        canvas.drawRect(Math.max(left,leftTop.x), Math.min(leftBottom.y,top+height), Math.max(left+width,rightBottom.x), Math.max(rightBottom.y,top+height), outAreaPaint);
        float leftMost = Math.max(0,left);
        float topMost = Math.min(leftTop.y,top);
        canvas.drawRect(leftMost, topMost, Math.max(left,leftBottom.x), Math.min(leftBottom.y,top+height), outAreaPaint);
        float rightX = Math.min(left+width,rightTop.x);
        float topY = Math.min(rightTop.y,top);
        canvas.drawRect(rightX, topY, Math.max(rightBottom.x,left+width),Math.max(rightBottom.y,top+height), outAreaPaint);

        float halfThin = thinDrawPaint.getStrokeWidth() / 2;
        // The outline is inset by half its stroke width on the left and right.
        canvas.drawRect(new RectF(leftTop.x + halfThin, leftTop.y, rightBottom.x - halfThin, rightBottom.y), thinDrawPaint);

        float WIDTH = rightBottom.x - leftTop.x;
        float HEIGHT = rightBottom.y - leftTop.y;
        canvas.drawLine(leftTop.x + WIDTH / 3, leftTop.y, leftTop.x + WIDTH / 3, rightBottom.y, thinDrawPaint);

        canvas.drawLine(leftTop.x + 2 * WIDTH / 3, leftTop.y, leftTop.x + 2 * WIDTH / 3, rightBottom.y, thinDrawPaint);
        canvas.drawLine(leftTop.x, leftTop.y + HEIGHT / 3, rightBottom.x, leftTop.y + HEIGHT / 3, thinDrawPaint);

        canvas.drawLine(leftTop.x, rightBottom.y - HEIGHT / 3, rightBottom.x, rightBottom.y - HEIGHT / 3, thinDrawPaint);
        // Set only on the first draw, to a fifth of a third of the frame's smaller side. Example:
        // a 900 by 600 frame gives min(300, 200)/5 = 40.
        if (0 >= lengthPanel)
            lengthPanel = Math.min(WIDTH / 3, HEIGHT / 3) / 5;

        // Handles are inset by half the wide stroke so they stay inside the frame outline.
        canvas.drawLine(leftTop.x + wideDrawPaint.getStrokeWidth() / 2, leftTop.y + wideDrawPaint.getStrokeWidth() / 2, leftTop.x + lengthPanel, leftTop.y + wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);
        canvas.drawLine(leftTop.x + wideDrawPaint.getStrokeWidth() / 2, leftTop.y + wideDrawPaint.getStrokeWidth() / 2, leftTop.x + wideDrawPaint.getStrokeWidth() / 2, leftTop.y + lengthPanel, wideDrawPaint);

        canvas.drawLine(rightTop.x - lengthPanel, rightTop.y + wideDrawPaint.getStrokeWidth() / 2, rightTop.x - wideDrawPaint.getStrokeWidth() / 2, rightTop.y + wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);
        canvas.drawLine(rightTop.x - wideDrawPaint.getStrokeWidth() / 2, rightTop.y + wideDrawPaint.getStrokeWidth() / 2, rightTop.x - wideDrawPaint.getStrokeWidth() / 2, rightTop.y + lengthPanel, wideDrawPaint);

        canvas.drawLine(leftBottom.x + wideDrawPaint.getStrokeWidth() / 2, leftBottom.y - lengthPanel, leftBottom.x + wideDrawPaint.getStrokeWidth() / 2, leftBottom.y - wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);
        canvas.drawLine(leftBottom.x + wideDrawPaint.getStrokeWidth() / 2, leftBottom.y - wideDrawPaint.getStrokeWidth() / 2, leftBottom.x + lengthPanel, leftBottom.y - wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);

        canvas.drawLine(rightBottom.x - lengthPanel, rightBottom.y - wideDrawPaint.getStrokeWidth() / 2, rightBottom.x - wideDrawPaint.getStrokeWidth() / 2, rightBottom.y - wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);
        canvas.drawLine(rightBottom.x - wideDrawPaint.getStrokeWidth() / 2, rightBottom.y - lengthPanel, rightBottom.x - wideDrawPaint.getStrokeWidth() / 2, rightBottom.y - wideDrawPaint.getStrokeWidth() / 2, wideDrawPaint);
    }
    /**
     * Draws every edit in view coordinates: mosaic first, then pen strokes, then texts, then the
     * live path. Stored paths go through the image matrix, and stroke widths are multiplied by the
     * average of the two scales. Before setPicUnit the stacks are null and nothing is drawn.
     */
    private void drawOthers(Canvas canvas){
    if (null==mosaicHistory)
            return;

        if (mosaicHistory.size()>0) {
            if (mMosaicBitmap != null) {
                // Mosaic strokes become a mask inside a layer; the mosaic bitmap drawn after with
                // SRC_IN shows only where they painted.
                int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
                for (PaintPathUnit unit : this.mosaicHistory) {
                    Path p = new Path(unit.path);
                    p.transform(getImageMatrix());

                    getImageMatrix().getValues(cacheForMatrixValues);
                    Paint paint = new Paint(unit.paint);
                    float strokeWidth = paint.getStrokeWidth();
                    float strokeWidthForMatx = strokeWidth * (cacheForMatrixValues[Matrix.MSCALE_X] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2;
                    paint.setStrokeWidth(strokeWidthForMatx);
                    canvas.drawPath(p, paint);
                }
                mosaicPaint.setXfermode(mDuffXfermode);
                Matrix matrix = new Matrix();
                // The values come from the image matrix read inside the loop, so the bitmap lines
                // up with the image in view coordinates.
                matrix.setValues(cacheForMatrixValues);
                canvas.drawBitmap(mMosaicBitmap, matrix, mosaicPaint);
                mosaicPaint.setXfermode(null);
                canvas.restoreToCount(saveCount);
            }
        }
        for (PaintPathUnit unit : this.history) {
            Path p = new Path(unit.path);
            p.transform(getImageMatrix());

            getImageMatrix().getValues(cacheForMatrixValues);
            Paint paint = new Paint(unit.paint);
            float strokeWidth = paint.getStrokeWidth();
            float strokeWidthForMatx = strokeWidth * (cacheForMatrixValues[Matrix.MSCALE_X] + cacheForMatrixValues[Matrix.MSCALE_Y]) / 2;
            paint.setStrokeWidth(strokeWidthForMatx);

            canvas.drawPath(p, paint);

        }
        if (textUnitMap != null && !textUnitMap.isEmpty()) {
            for (Long key : textUnitMap.keySet()) {
                TextUnit textUnit = textUnitMap.get(key);
                if (textUnit != null && !TextUtils.isEmpty(textUnit.getText())) {
                    getImageMatrix().getValues(cacheForMatrixValues);

                    textPaint.setColor(textUnit.getColor());
                    // Text size and wrap width follow both the view scale and the text's own
                    // scale.
                    textPaint.setTextSize(textSize * cacheForMatrixValues[Matrix.MSCALE_X] * textUnit.getTextScale());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder = StaticLayout.Builder.obtain(textUnit.getText(), 0, textUnit.getText().length()
                                , textPaint, (int) (text_max_width * cacheForMatrixValues[Matrix.MSCALE_X] * textUnit.getTextScale())).setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        staticLayout = builder.build();

                    } else {
                        staticLayout = new StaticLayout(textUnit.getText(), textPaint, (int) (text_max_width * cacheForMatrixValues[Matrix.MSCALE_X] * textUnit.getTextScale()), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                    }
                    canvas.save();

                    float [] gap = {textUnit.getTextX(),textUnit.getTextY()};
                    getImageMatrix().mapPoints(gap);
                    canvas.translate(gap[0], gap[1]);
                    canvas.rotate(textUnit.getAngle(), staticLayout.getLineWidth(0) / 2, staticLayout.getHeight() / 2);
                    if (!textUnit.containsEmoji())
                        staticLayout.draw(canvas);
                    else {
                        // emoji will work as bitmap.
                        textUnit.drawAsBitmap(canvas, cacheForMatrixValues[Matrix.MSCALE_X] * textUnit.getTextScale());
                    }
                    // Outside crop mode a selected text gets a frame padded by a quarter of the
                    // icon size and the delete icon at its top-right corner, the same places the
                    // hit tests use.
                    if (textUnit.isIschacked() && !isCroping) {
                        // the close bubble!
                        canvas.drawRect
                                (0 - textClosePic.getWidth() / 4.0f
                                        , 0 - textClosePic.getHeight() / 4.0f
                                        , staticLayout.getLineWidth(0) + textClosePic.getWidth() / 4.0f
                                        , staticLayout.getHeight() + textClosePic.getHeight() / 4.0f
                                        , textFramePaint);
                        canvas.drawBitmap
                                (textClosePic
                                        , staticLayout.getLineWidth(0) + 0 - textClosePic.getWidth() / 4.0f
                                        , 0 - textClosePic.getHeight() * 3.0f / 4
                                        , new Paint());
                    }
                    canvas.restore();
                    // Width and height are written back in view pixels for the hit tests and
                    // resetText.
                    textUnit.setW(staticLayout.getLineWidth(0));
                    textUnit.setH(staticLayout.getHeight());
                }
            }
        }

        // The live path is already in view coordinates, so it is drawn without the matrix; a live
        // mosaic stroke gets its own layer and mask.
        if (!this.path.isEmpty()) {
            if (state == DRAW) {
                canvas.drawPath(this.path, drawPaint);
            } else if (state == MOSAIC) {
                int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
                canvas.drawPath(this.path, mosaicPaint);
                mosaicPaint.setXfermode(mDuffXfermode);
                Matrix matrix = new Matrix();
                matrix.setValues(cacheForMatrixValues);
                canvas.drawBitmap(mMosaicBitmap, matrix, mosaicPaint);
                mosaicPaint.setXfermode(null);
                canvas.restoreToCount(saveCount);
            }
        }
    }
    /*
     * 绘图回调接口
     */
    public interface DrawingCallback {
        /**
         * Receives true while a stroke is being drawn and false once it ends or another gesture
         * runs.
         */
        void callback(boolean called);

        /**
         * Enabled when a stroke is stored and disabled when undo or mosaicUndo empties its stack.
         */
        void setUndoEnable(boolean enabled);

        /**
         * editText calls this with the tapped text right before EditTextCallBack.
         */
        void setEditText(TextUnit textUnit);

        void EditTextCallBack();
    }
}
