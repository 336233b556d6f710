/*
 * Holds the editing state of one picture: URIs, sample size, angle, matrices, paint and mosaic
 * paths, text edits and four finish points. A static map from string keys to units keeps these
 * records across screens. Most members are plain accessors over stored references. snapshotHistory
 * copies the paint, mosaic and text containers aside and revertHistory swaps those copies back in,
 * so a snapshot must be taken before any edits that may be undone; reset recycles every live text
 * unit in the map and then empties it.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.Serializable;
import java.util.Stack;

/**
 * <pre>
 * 单张图片对应的 state
 * </pre>
 */
@SuppressWarnings("unused")
public class PicUnit implements Serializable {

    /**
     * Static fields are not serialized, so these records do not travel with a serialized unit; the
     * map is built by whichever static method runs first.
     */
    private static ArrayMap<String, PicUnit> sUnitRecordMap;

    // 缩略图
    private Uri sampleUri;
    // 马赛克效果图
    private Uri mosaicUri;

    private int picAngle;

    // 缩略图缩放比
    private int sampleSize;
    // 图片时间戳
    private ObjectKey timeStamp;
    // 图片是否选中
    private boolean isChooseed;

    private Matrix mImageMatrix;

    private Matrix mCropMatrix;

    private Matrix mCropResetMatrix;

    // 绘制的线段路径
    private Stack<PaintPathUnit> drawHistory;
    private Stack<PaintPathUnit> mosaicHistory;
    // 编辑文字
    private ArrayMap<Long, TextUnit> textEditMap;

    /**
     * Filled only by snapshotHistory and read only by revertHistory.
     */
    private Stack<PaintPathUnit> preDrawHistory;
    private Stack<PaintPathUnit> preMosaicHistory;

    private ArrayMap<Long, TextUnit> preTextEditMap;

    //output
    private PointF leftTopForFinish;
    private PointF rightTopForFinish;
    private PointF leftBottomForFinish;
    private PointF rightBottomForFinish;

    private File saveImagePath;

    private Uri saveImageUri;

    private float mOriImageWidth;
    private float mOriImageHeight;

    private float picScale;

    /**
     * Sample size starts at 1; every other field keeps its Java default, so the stacks, text map
     * and matrices stay null until they are set.
     */
    public PicUnit() {
        sampleSize = 1;
    }

    /**
     * A repeated key replaces the earlier unit.
     */
    public static void appendRecord(String key, PicUnit unit) {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        sUnitRecordMap.put(key, unit);
    }

    /**
     * Returns null for an unknown key; the map is created here as well, so a lookup before any
     * append does not fail.
     */
    public static PicUnit getRecord(String key) {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        return sUnitRecordMap.get(key);
    }

    public static void reset() {
        if (sUnitRecordMap == null) {
            sUnitRecordMap = new ArrayMap<>();
        }
        // Only text units in each unit's live map are recycled; text units held only by a snapshot
        // map are not reached, and the units themselves are simply dropped.
        for (PicUnit unit : sUnitRecordMap.values()) {
            if (unit.getTextEditMap() != null) {
                for (TextUnit textUnit : unit.getTextEditMap().values()) {
                    if (textUnit != null) {
                        textUnit.recycle();
                    }
                }
            }
        }
        sUnitRecordMap.clear();
    }

    public boolean isChooseed() {
        return isChooseed;
    }

    public void setChooseed(boolean choosed) {
        isChooseed = choosed;
    }

    public ObjectKey getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(ObjectKey timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float getPicScale() {
        return picScale;
    }

    public void setPicScale(float picScale) {
        this.picScale = picScale;
    }

    public Matrix getmCropResetMatrix() {
        return mCropResetMatrix;
    }

    public void setmCropResetMatrix(Matrix mCropResetMatrix) {
        this.mCropResetMatrix = mCropResetMatrix;
    }

    public File getSaveImagePath() {
        return saveImagePath;
    }

    public void setSaveImagePath(File saveImagePath) {
        this.saveImagePath = saveImagePath;
    }

    public Uri getSaveImageUri() {
        return saveImageUri;
    }

    public void setSaveImageUri(Uri saveImageUri) {
        this.saveImageUri = saveImageUri;
    }

    public float getOriImageWidth() {
        return mOriImageWidth;
    }

    public void setOriImageWidth(float mOriImageWidth) {
        this.mOriImageWidth = mOriImageWidth;
    }

    public float getOriImageHeight() {
        return mOriImageHeight;
    }

    public void setOriImageHeight(float mOriImageHeight) {
        this.mOriImageHeight = mOriImageHeight;
    }

    public PointF getLeftTopForFinish() {
        return leftTopForFinish;
    }

    public void setLeftTopForFinish(PointF leftTopForFinish) {
        this.leftTopForFinish = leftTopForFinish;
    }

    public PointF getRightTopForFinish() {
        return rightTopForFinish;
    }

    public void setRightTopForFinish(PointF rightTopForFinish) {
        this.rightTopForFinish = rightTopForFinish;
    }

    public PointF getLeftBottomForFinish() {
        return leftBottomForFinish;
    }

    public void setLeftBottomForFinish(PointF leftBottomForFinish) {
        this.leftBottomForFinish = leftBottomForFinish;
    }

    public PointF getRightBottomForFinish() {
        return rightBottomForFinish;
    }

    public void setRightBottomForFinish(PointF rightBottomForFinish) {
        this.rightBottomForFinish = rightBottomForFinish;
    }

    public Matrix getmImageMatrix() {
        return mImageMatrix;
    }

    public void setmImageMatrix(Matrix mImageMatrix) {
        this.mImageMatrix = mImageMatrix;
    }

    public Matrix getmCropMatrix() {
        return mCropMatrix;
    }

    public void setmCropMatrix(Matrix mCropMatrix) {
        this.mCropMatrix = mCropMatrix;
    }

    /**
     * Returns the live stack, not a copy, so pushes made through it change this unit and what the
     * next snapshotHistory copies.
     */
    public Stack<PaintPathUnit> getDrawHistory() {
        return drawHistory;
    }

    public void setDrawHistory(Stack<PaintPathUnit> drawHistory) {
        this.drawHistory = drawHistory;
    }

    public Stack<PaintPathUnit> getMosaicHistory() {
        return mosaicHistory;
    }

    public void setMosaicHistory(Stack<PaintPathUnit> mosaicHistory) {
        this.mosaicHistory = mosaicHistory;
    }

    public ArrayMap<Long, TextUnit> getTextEditMap() {
        return textEditMap;
    }

    public void setTextEditMap(ArrayMap<Long, TextUnit> textEditMap) {
        this.textEditMap = textEditMap;
    }

    public int getPicAngle() {
        return picAngle;
    }

    public void setPicAngle(int picAngle) {
        this.picAngle = picAngle;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public Uri getSampleUri() {
        return sampleUri;
    }

    public void setSampleUri(Uri sampleUri) {
        this.sampleUri = sampleUri;
    }

    public Uri getMosaicUri() {
        return mosaicUri;
    }

    public void setMosaicUri(Uri mosaicUri) {
        this.mosaicUri = mosaicUri;
    }

    // 快照上一次对图片的修改操作
    public void snapshotHistory() {
        if (drawHistory != null) {
            // Stack.clone is shallow: cloning a stack of 3 paths and then pushing one more leaves
            // the live stack with 4 and the snapshot with 3, but changes made inside a shared path
            // show in both.
            preDrawHistory = (Stack<PaintPathUnit>) drawHistory.clone();
        } else {
            preDrawHistory = null;
        }
        if (mosaicHistory != null) {
            preMosaicHistory = (Stack<PaintPathUnit>) mosaicHistory.clone();
        } else {
            preMosaicHistory = null;
        }
        if (textEditMap != null) {
            // The text edits get the same shallow copy: a new map holding the same TextUnit
            // values.
            preTextEditMap = new ArrayMap<>(textEditMap);
        } else {
            preTextEditMap = null;
        }
    }

    // 恢复到快照时的修改操作
    public void revertHistory() {
        // The live containers are separate objects from the snapshot copies, so clearing them
        // leaves the snapshot intact; if no snapshot was taken, or a field was null when it was,
        // that field becomes null here.
        if (drawHistory != null) {
            drawHistory.clear();
        }
        drawHistory = preDrawHistory;
        if (mosaicHistory != null) {
            mosaicHistory.clear();
        }
        mosaicHistory = preMosaicHistory;
        if (textEditMap != null) {
            textEditMap.clear();
        }
        // Afterwards the live and snapshot fields share the same containers, so edits made before
        // the next snapshotHistory also change what a second revert restores.
        textEditMap = preTextEditMap;
    }
}
