/*
 * Draws the brand mark twice: as a pale track, and over it as a colored copy clipped to show left
 * to right up to a progress fraction. setProgress switches to determinate mode and stops any
 * animation. loop switches to indeterminate mode, where an endless animator drives progress.
 * update starts that animator while the view is attached and visible and stops it otherwise, and
 * each attach, detach and visibility callback calls it again.
 */
package com.torlafen.plus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

final class LoadingMark extends View {
    private final Path letters = Brand.letters();
    private final Path plus = Brand.plus();
    private final Paint trackLetters = Brand.stroke(Color.rgb(217, 224, 234), 1f);
    private final Paint trackPlus = Brand.stroke(Color.rgb(255, 222, 196), 1f);
    private final Paint fillLetters = Brand.stroke(Ui.BLUE, 1f);
    private final Paint fillPlus = Brand.stroke(Ui.ORANGE, 1f);
    /**
     * Brand.fit fills this with the x and y translation used in onDraw.
     */
    private final float[] off = new float[2];
    private ValueAnimator animator;
    private float progress;
    /**
     * A multiplier on the stroke width, where 1 gives the normal width.
     */
    private float boost = 1f;
    private boolean determinate;
    LoadingMark(Context context) { super(context); }
    void setOnDark(boolean dark) {
        // Only three paints change; the orange plus fill keeps its color on both backgrounds.
        trackLetters.setColor(dark ? 0x40FFFFFF : Color.rgb(217, 224, 234));
        trackPlus.setColor(dark ? 0x40FF7A1A : Color.rgb(255, 222, 196));
        fillLetters.setColor(dark ? Color.WHITE : Ui.BLUE); invalidate();
    }
    /**
     * The value is clamped, so 1.3 becomes 1 and -0.2 becomes 0.
     */
    void setProgress(float value) { determinate = true; stop(); progress = Math.max(0f, Math.min(1f, value)); invalidate(); }
    /**
     * The animation starts now only if the view can be seen; otherwise a later lifecycle callback
     * starts it.
     */
    void loop() { determinate = false; update(); }
    void setBoost(float value) { boost = value; invalidate(); }
    // Runs the indeterminate animation only while the view is actually visible.
    private void update() {
        if (determinate) return;
        if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) start();
        else stop();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); update(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) { super.onVisibilityChanged(changed, visibility); update(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); update(); }
    private void start() {
        // A running animator is kept, so repeated update calls never stack animations.
        if (animator != null) return;
        // The range runs past 1, but progress is capped at 1, so the mark stays full for the tail
        // of each 1.5 s cycle before it restarts from empty.
        animator = ValueAnimator.ofFloat(0f, 1.18f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(value -> { progress = Math.min(1f, (float) value.getAnimatedValue()); invalidate(); });
        animator.start();
    }
    /**
     * The animator is dropped after cancelling, so the next start builds a new one from 0.
     */
    private void stop() { if (animator != null) { animator.cancel(); animator = null; } }
    @Override protected void onDraw(Canvas canvas) {
        float scale = Brand.fit(getWidth(), getHeight(), off);
        // A view with zero size draws nothing.
        if (scale <= 0f) return;
        Paint[] paints = new Paint[] {trackLetters, trackPlus, fillLetters, fillPlus};
        // The width is 8 units in the mark's own coordinates, times boost; the canvas scale below
        // turns units into pixels.
        for (Paint paint : paints) paint.setStrokeWidth(Brand.STROKE * boost);
        canvas.save();
        canvas.translate(off[0], off[1]);
        canvas.scale(scale, scale);
        canvas.drawPath(letters, trackLetters);
        canvas.drawPath(plus, trackPlus);
        // The filled part is revealed left to right up to the current progress.
        float x = Brand.LEFT + progress * (Brand.RIGHT - Brand.LEFT);
        canvas.save();
        // The fixed clip edges are in mark units because the canvas is already translated and
        // scaled.
        canvas.clipRect(21f, 45f, x, 135f);
        canvas.drawPath(letters, fillLetters);
        canvas.drawPath(plus, fillPlus);
        // The inner restore removes the clip, and the outer restore undoes the translate and
        // scale.
        canvas.restore();
        canvas.restore();
    }
    /**
     * The current fill fraction, 0 to 1, whether animated or set.
     */
    float progress() { return progress; }
}
