/*
 * Draws the brand mark as stroked paths inside a fixed design box, 263 wide and 74 tall, whose
 * top-left corner sits at (29, 53). fit scales that box into any area and returns offsets that
 * center it. Placeholder uses fit to draw the mark over a flat tile. tile() renders one
 * Placeholder into a 240×240 bitmap on the first call and returns the same cached bitmap on later
 * calls.
 */
package com.torlafen.plus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Dibujo geométrico de la marca y su imagen de reserva. */
final class Brand {
    static final float RATIO = 74f / 263f;
    static final float STROKE = 8f;
    static final float LEFT = 29f, TOP = 53f, RIGHT = 29f + 263f, BOTTOM = 53f + 74f;
    private static Bitmap tile;

    static Path letters() { Path p = new Path(); p.addCircle(66f, 90f, 29f, Path.Direction.CW);
        p.moveTo(112f, 61f); p.lineTo(126f, 119f); p.lineTo(146f, 74f); p.lineTo(166f, 119f); p.lineTo(180f, 61f);
        p.moveTo(206f, 61f); p.lineTo(206f, 119f); return p; }
    static Path plus() { Path p = new Path(); p.moveTo(260f, 66f); p.lineTo(260f, 114f); p.moveTo(236f, 90f); p.lineTo(284f, 90f); return p; }
    static Paint stroke(int color, float scale) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(STROKE * scale); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setColor(color); return p; }
    /**
     * The scale is uniform, taken as the smaller of the two ratios, and the offsets also cancel
     * the box's origin. For an area of 526×74, scale = min(2, 1) = 1, offset x = (526−263)/2 − 29
     * = 102.5 and offset y = 0 − 53 = −53.
     */
    static float fit(float width, float height, float[] offset) { float scale = Math.min(width / (RIGHT - LEFT), height / (BOTTOM - TOP));
        offset[0] = (width - (RIGHT - LEFT) * scale) / 2f - LEFT * scale; offset[1] = (height - (BOTTOM - TOP) * scale) / 2f - TOP * scale; return scale; }
    /**
     * Synchronized, so that calls racing on the first use create only one bitmap.
     */
    static synchronized Bitmap tile() { if (tile == null) { tile = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888); Drawable d = new Placeholder(); d.setBounds(0, 0, 240, 240); d.draw(new Canvas(tile)); } return tile; }

    /** Recuadro de reserva con la marca dibujada al centro. */
    static final class Placeholder extends Drawable {
        private final Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG), owi = stroke(Ui.BLUE, 1f), plus = stroke(Ui.ORANGE, 1f);
        private final Path letters = letters(), plusPath = plus();
        private final float[] off = new float[2];
        Placeholder() { tile.setColor(Ui.TILE); owi.setColor(Color.rgb(159, 181, 214)); }
        /**
         * The mark is fitted into the middle 56% of the bounds and shifted by 22% on each axis,
         * which leaves equal margins on both sides. Empty bounds draw nothing. The 1.5 × STROKE
         * width is set before the canvas is scaled, so the line grows along with the mark.
         */
        @Override public void draw(Canvas c) { Rect r = getBounds(); if (r.width() <= 0 || r.height() <= 0) return; c.drawRect(r, tile);
            float s = fit(r.width() * .56f, r.height() * .56f, off); if (s <= 0f) return; owi.setStrokeWidth(STROKE * 1.5f); plus.setStrokeWidth(STROKE * 1.5f);
            c.save(); c.translate(r.left + r.width() * .22f + off[0], r.top + r.height() * .22f + off[1]); c.scale(s, s); c.drawPath(letters, owi); c.drawPath(plusPath, plus); c.restore(); }
        /**
         * Alpha and color filters are ignored, and the tile always reports itself as opaque.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
