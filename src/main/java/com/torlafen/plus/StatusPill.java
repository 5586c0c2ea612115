/*
 * Shows a rounded playback status pill made of a loading mark, an optional Wi-Fi glyph, an
 * animated Indicator and a bold label whose trailing dots cycle on a main-thread timer. show(kind)
 * sets every child for a StatusKind and posts the 420 ms tick. failure(...) switches to a
 * clickable, focusable error state with a hint and keeps the subtitle for detail(). The tick reads
 * the shared base, dots, failed and kind fields, so show, failure, hide and detaching each remove
 * any pending tick before changing them. Indicator runs its own ValueAnimator, which starts and
 * stops as the indicator attaches, detaches or changes visibility.
 */
package com.torlafen.plus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A single playback status message: optional Wi-Fi glyph, an animated signal
 * indicator, and the message itself with the ellipsis cycling in place. The
 * pill is pinned to the width of its longest state, so cycling the ellipsis
 * never makes it resize.
 */
final class StatusPill extends LinearLayout {
  private final LoadingMark mark;
  private final IconView wifi;
  private final Indicator indicator;
  private final TextView label;
  private final TextView hint;
  /**
   * Bound to the main looper, so the tick always runs on the UI thread, whichever thread calls
   * show().
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!isShown() || failed || kind == StatusKind.SWITCHING) {
        // No ellipsis cycling while hidden, failed or switching.
        return;
      }
      // Phases run 0, 1, 2, 3 and wrap; from phase 3 the next tick gives (3 + 1) % 4 = 0, so the
      // label returns to the bare base text.
      dots = (dots + 1) % 4;
      label.setText(base + dots(dots));
      // The tick reschedules itself, so the chain ends only when the guard above returns or a
      // removeCallbacks call drops the pending post.
      handler.postDelayed(this, 420);
    }
  };

  /**
   * show() compares against this value to skip repeats; it stays CONNECTING until the first show.
   */
  private StatusKind kind = StatusKind.CONNECTING;
  /**
   * The label text without dots; the tick appends zero to three dots to it.
   */
  private String base = "";
  /**
   * Subtitle of the last failure, empty when null was passed; show() and hide() leave it as it is.
   */
  private String detail = "";
  private int dots;
  /**
   * True from failure() until the next show() or hide(); it stops the tick and makes loading()
   * false.
   */
  private boolean failed;

  StatusPill(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(Ui.dp(context, 10), Ui.dp(context, 8), Ui.dp(context, 15), Ui.dp(context, 8));
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(0x990E1626);
    pill.setCornerRadius(Ui.dp(context, 26));
    pill.setStroke(Ui.dp(context, 1), 0x24FFFFFF);
    setBackground(pill);

    mark = new LoadingMark(context);
    mark.setOnDark(true);
    mark.setBoost(1.9f);
    addView(mark, new LayoutParams(Ui.dp(context, 46), Ui.dp(context, 12.9429655f)));

    // The slashed Wi-Fi glyph stays hidden until an OFFLINE show or a failure.
    wifi = new IconView(context, "wifi", Color.WHITE);
    wifi.overlay("slash");
    wifi.setVisibility(GONE);
    LayoutParams wifiLp = new LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18));
    wifiLp.leftMargin = Ui.dp(context, 10);
    addView(wifi, wifiLp);

    indicator = new Indicator(context);
    LayoutParams indLp = new LayoutParams(Ui.dp(context, 20), Ui.dp(context, 18));
    indLp.leftMargin = Ui.dp(context, 9);
    addView(indicator, indLp);

    label = Ui.text(context, "", 13, Color.WHITE);
    label.setTypeface(null, Typeface.BOLD);
    label.setSingleLine(true);
    label.setPadding(Ui.dp(context, 9), 0, 0, 0);
    addView(label);

    hint = Ui.text(context, "", 11, 0xB3FFFFFF);
    hint.setSingleLine(true);
    hint.setPadding(Ui.dp(context, 8), 0, 0, 0);
    hint.setVisibility(GONE);
    addView(hint);

    // The pill starts hidden; only show() or failure() make it visible.
    setVisibility(GONE);
  }

  /**
   * Replaces the background with a more opaque fill and no stroke; later calls to show() or
   * failure() keep this background.
   */
  void solid() {
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(0xF20E1626);
    pill.setCornerRadius(Ui.dp(getContext(), 26));
    setBackground(pill);
  }

  boolean loading() {
    return getVisibility() == VISIBLE && !failed;
  }

  void show(StatusKind kind) {
    // Asking for the kind already on screen does nothing, so the dot cycle is not restarted. A
    // failed pill is always rebuilt, even for the same kind.
    if (getVisibility() == VISIBLE && !failed && this.kind == kind) {
      return;
    }
    failed = false;
    this.kind = kind;
    // Drop any pending tick before resetting dots, so two tick chains never run at once.
    handler.removeCallbacks(tick);
    // Only the failure state takes focus.
    setFocusable(false);
    hint.setVisibility(GONE);
    mark.setVisibility(VISIBLE);
    mark.loop();
    wifi.setVisibility(kind == StatusKind.OFFLINE ? VISIBLE : GONE);
    // SEARCHING and SLOW get the two bar modes, RECONNECTING the pulse, and OFFLINE and SWITCHING
    // the ring. Any other kind hides the indicator.
    indicator.setMode(kind == StatusKind.SEARCHING ? Indicator.BARS
        : kind == StatusKind.SLOW ? Indicator.BARS_SLOW
        : kind == StatusKind.RECONNECTING ? Indicator.PULSE
        : kind == StatusKind.OFFLINE || kind == StatusKind.SWITCHING ? Indicator.SPIN
        : Indicator.NONE);

    base = kind.label;
    dots = 0;
    // An empty label is hidden, and no tick is posted for it below, since there is nothing to
    // cycle.
    label.setVisibility(base.isEmpty() ? GONE : VISIBLE);
    // Pin the pill to its longest state so the ellipsis cycle never resizes it.
    label.setMinWidth(base.isEmpty() ? 0
        : (int) (label.getPaint().measureText(base + "...") + label.getPaddingLeft()));
    // Start at phase 0, the bare text; the first tick adds one dot after 420 ms.
    label.setText(base);

    setVisibility(VISIBLE);
    if (!base.isEmpty()) {
      handler.postDelayed(tick, 420);
    }
  }

  /**
   * Hides the loading mark and indicator, shows the slashed Wi-Fi glyph and makes the pill
   * clickable and focusable. kind keeps its last shown value. A null or empty retryHint hides the
   * hint line.
   */
  void failure(String title, String subtitle, String retryHint) {
    failed = true;
    detail = subtitle == null ? "" : subtitle;
    handler.removeCallbacks(tick);
    indicator.setMode(Indicator.NONE);
    mark.setVisibility(GONE);
    wifi.setVisibility(VISIBLE);
    base = title;
    label.setVisibility(VISIBLE);
    // No ellipsis cycles in this state, so the minimum width is cleared and the pill fits the
    // title.
    label.setMinWidth(0);
    label.setText(title);
    hint.setText(retryHint);
    hint.setVisibility(retryHint != null && !retryHint.isEmpty() ? VISIBLE : GONE);
    setFocusable(true);
    setClickable(true);
    setVisibility(VISIBLE);
  }

  /**
   * Cancels the tick and clears failed; kind, base and detail are kept for the next show.
   */
  void hide() {
    handler.removeCallbacks(tick);
    failed = false;
    setVisibility(GONE);
  }

  @Override protected void onDetachedFromWindow() {
    // Removing the tick here ends the chain at once, without waiting for the tick's own isShown()
    // check.
    handler.removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  /**
   * Phase 0 gives no dots and 1 or 2 give that many dots; any other value gives three.
   */
  private static String dots(int phase) {
    return phase == 0 ? "" : phase == 1 ? "." : (phase == 2 ? ".." : "...");
  }

  String detail() {
    return detail;
  }

  boolean failed() {
    return failed;
  }

  StatusKind kind() {
    return kind;
  }

  /**
   * Animated status glyph: four lighting bars, two pulsing bars, a pulsing dot,
   * or a spinning ring.
   */
  private static final class Indicator extends View {
    /**
     * Drawing modes. SPIN alone uses a 900 ms cycle; the other modes use 1200 ms.
     */
    static final int NONE = 0;
    static final int BARS = 1;
    static final int BARS_SLOW = 2;
    static final int PULSE = 3;
    static final int SPIN = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private ValueAnimator animator;
    private int mode;
    /**
     * Animated fraction from 0 to 1, written each frame and read by onDraw.
     */
    private float phase;

    Indicator(Context context) {
      super(context);
      paint.setStrokeCap(Paint.Cap.ROUND);
      setVisibility(GONE);
    }

    void setMode(int mode) {
      // The speed is set when the animator starts, so a change of speed starts it anew.
      if ((mode == SPIN) != (this.mode == SPIN)) stop();
      this.mode = mode;
      setVisibility(mode == NONE ? GONE : VISIBLE);
      // setVisibility already triggers onVisibilityChanged and so update(); this second call finds
      // the animator running and start() returns at once.
      update();
      invalidate();
    }

    /**
     * The animator runs only while a mode is set and the view is attached and shown, so a hidden
     * pill schedules no frames.
     */
    private void update() {
      if (mode == NONE || !isAttachedToWindow() || !isShown()) {
        stop();
      } else {
        start();
      }
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      update();
    }

    @Override protected void onDetachedFromWindow() {
      stop();
      super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
      super.onVisibilityChanged(changed, visibility);
      update();
    }

    /**
     * Hiding the window stops the animation, and showing it again restarts it through update().
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      update();
    }

    /**
     * The animator starts only once; its duration is taken from the mode at this moment.
     */
    private void start() {
      if (animator != null) {
        return;
      }
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(mode == SPIN ? 900 : 1200);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setInterpolator(new LinearInterpolator());
      animator.addUpdateListener(a -> {
        phase = (float) a.getAnimatedValue();
        invalidate();
      });
      animator.start();
    }

    private void stop() {
      if (animator != null) {
        animator.cancel();
        animator = null;
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      final float w = getWidth();
      final float h = getHeight();
      // Nothing is drawn before layout has given the view a width.
      if (w <= 0) {
        return;
      }
      if (mode == BARS || mode == BARS_SLOW) {
        final int bars = 4;
        // Each bar is an eighth of the width with a gap of 0.8 bar. The last bar ends at 3 × 1.8 +
        // 0.3 + 1 = 6.7 bar widths, so all four bars fit inside the 8 available.
        float barW = w / 8f;
        float gap = barW * 0.8f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < bars; i++) {
          // Bar heights grow from left to right: 34%, 56%, 78% and 100% of the view height.
          float fraction = 0.34f + i * 0.22f;
          float alpha;
          if (mode == BARS) {
            // A wave lights bar i while phase × 5 lies in [0.7i, 0.7i + 2.2). At phase 0.3, bar 0
            // has a pulse of 1.5 and is lit, while bar 3 has −0.6 and stays dim.
            float pulse = phase * 5f - i * 0.7f;
            alpha = pulse < 0 || pulse >= 2.2f ? 0.25f : 1f;
          } else {
            // Two bars stay lit; the rest sit dim behind them.
            alpha = i < 2 ? 0.45f + 0.55f * (float) Math.abs(Math.sin(phase * Math.PI)) : 0.2f;
          }
          // In BARS_SLOW only the first two bars take the animated accent color; the others get a
          // fixed faint color.
          paint.setColor(i < 2 || mode == BARS ? argb(alpha) : 0x33FFFFFF);
          float left = i * (barW + gap) + barW * 0.3f;
          box.set(left, h - fraction * h, left + barW, h);
          canvas.drawRoundRect(box, barW / 2f, barW / 2f, paint);
        }
      } else if (mode == PULSE) {
        // The dot's radius swings between 22% and 38% of the shorter side and its alpha between
        // 140 and 255. Both peak at phase 0.5, giving one beat per cycle.
        float scale = 0.22f + 0.16f * (float) Math.abs(Math.sin(phase * Math.PI));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (140 + 115 * Math.abs(Math.sin(phase * Math.PI))),
            0xFF, 0x9A, 0x3D));
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) * scale, paint);
      } else if (mode == SPIN) {
        // The ring is inset 3 dp from the shorter side, which leaves room for the 2.4 dp stroke,
        // half of which lies outside the path.
        float size = Math.min(w, h) - Ui.dp(getContext(), 3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 2.4f));
        box.set(w / 2f - size / 2f, h / 2f - size / 2f,
            w / 2f + size / 2f, h / 2f + size / 2f);
        paint.setColor(0x47FFFFFF); // full background ring
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(Color.rgb(0xFF, 0x9A, 0x3D));
        // The start angle turns a full circle in each 900 ms cycle.
        canvas.drawArc(box, phase * 360f, 100, false, paint); // one active arc, rotating
      }
    }

    /**
     * Scales an alpha from 0–1 to 0–255, using the same accent channels as the pulse and the ring.
     */
    private int argb(float alpha) {
      return Color.argb((int) (255 * alpha), 0xFF, 0x9A, 0x3D);
    }
  }
}
