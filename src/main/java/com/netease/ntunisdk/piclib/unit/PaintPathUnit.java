package com.netease.ntunisdk.piclib.unit;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One finished stroke in image units, with the paint it is drawn with.
 */
public class PaintPathUnit {
    public final Path path;
    public final Paint paint;

    public PaintPathUnit(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }
}
