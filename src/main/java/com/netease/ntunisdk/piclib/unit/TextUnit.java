package com.netease.ntunisdk.piclib.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.netease.ntunisdk.piclib.utils.OtherUtils;

/**
 * A text on the picture: its top-left corner in image units, scale and the limit of it, angle
 * about its centre, and width and height as last drawn on screen. Text with emoji is drawn from a
 * bitmap that update renders.
 */
public class TextUnit {
    /**
     * The text size at scale 1, in image units, as MatrixImageView draws text.
     */
    private static final float TEXT_SIZE = 60;

    private String text;
    private int color;
    private float textX;
    private float textY;
    private float textScale = 1f;
    private float textMaxScale;
    private float angle;
    private float w;
    private float h;
    private boolean ischacked;
    private TextPaint paint;
    private int layoutWidth;
    private Bitmap bitmap;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getTextX() {
        return textX;
    }

    public void setTextX(float textX) {
        this.textX = textX;
    }

    public float getTextY() {
        return textY;
    }

    public void setTextY(float textY) {
        this.textY = textY;
    }

    public float getTextScale() {
        return textScale;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    public float getTextMaxScale() {
        return textMaxScale;
    }

    public void setTextMaxScale(float textMaxScale) {
        this.textMaxScale = textMaxScale;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public boolean isIschacked() {
        return ischacked;
    }

    public void setIschacked(boolean ischacked) {
        this.ischacked = ischacked;
    }

    public boolean containsEmoji() {
        return OtherUtils.containsEmoji(text);
    }

    /**
     * Renders text with emoji into the bitmap, with the paint and layout width given, or, when the
     * paint is null, with the last ones given, so that a changed text or colour shows.
     */
    public void update(TextPaint textPaint, int width) {
        if (textPaint != null) {
            paint = new TextPaint(textPaint);
            layoutWidth = width;
        }
        recycle();
        if (paint == null || !containsEmoji()) {
            return;
        }
        paint.setColor(color);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth).build();
        bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(layout.getLineWidth(0))), Math.max(1, layout.getHeight()),
                Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
    }

    /**
     * Draws the rendered text at the origin, sized for the text size TEXT_SIZE * scale.
     */
    public void drawAsBitmap(Canvas canvas, float scale) {
        if (bitmap == null) {
            return;
        }
        float factor = TEXT_SIZE * scale / paint.getTextSize();
        canvas.save();
        canvas.scale(factor, factor);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
