/*
 * Shows a rotating banner of slides from a JSON array, keeping only entries whose image is an
 * https address. Every slide's picture is fetched at construction and cached by index. The banner
 * first appears when slide 0's picture arrives, and a late picture repaints only if its slide is
 * current. A main-looper Handler reposts tick every interval while update() finds the view
 * attached, shown, window-visible and holding at least two slides; swipes move the slide and
 * restart the countdown. Slides flagged tmdb show stars and three buttons reported through
 * onAction, while clicking any other slide passes its link to onLink.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Carousel extends FrameLayout {
  private final List<JSONObject> slides = new ArrayList<>();
  /**
   * Pictures keyed by slide index; a missing key means that fetch has not delivered yet.
   */
  private final Map<Integer, Bitmap> pictures = new HashMap<>();
  /**
   * back holds the current picture. front sits on top at alpha 0 and is visible only during a
   * cross-fade.
   */
  private final ImageView front, back;
  private final TextView title, stars, subtitle;
  private final LinearLayout dots, actions;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final GestureDetector swipe;
  private final long interval;
  /**
   * Index of the slide on display, or -1 before anything has been shown.
   */
  private int at = -1;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!running) return;

      // No mover el carrusel si el usuario está ahora en un botón,
      // para no saltar debajo de su enfoque.
      if (!actions.hasFocus()) move(1);
      // Reposts even when the move was skipped, so the countdown goes on while a button holds
      // focus.
      main.postDelayed(this, interval);
    }
  };
  private BiConsumer<String, JSONObject> onAction;
  private Consumer<String> onLink;

  private void onPicture(int index, Bitmap picture) {
    pictures.put(index, picture);
    // Only slide 0 can trigger the first display. Other pictures are cached silently and drawn
    // when the rotation reaches them.
    if (at < 0 && index == 0) show(0, false);
    else if (at == index) paint(index, false);
  }

  boolean hasTmdb() {
    for (JSONObject slide : slides) if (slide.optBoolean("tmdb")) return true;
    return false;
  }

  private TextView action(Activity activity, String text, String type) {
    TextView button = Ui.text(activity, text, 13, Ui.WHITE);

    button.setTypeface(null, android.graphics.Typeface.BOLD);
    button.setGravity(Gravity.CENTER);
    button.setSingleLine(true);
    button.setMinHeight(Ui.dp(activity, 38));
    button.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 6), Ui.dp(activity, 14), Ui.dp(activity, 6));
    button.setFocusable(true);
    button.setClickable(true);
    button.setTag(type);
    button.setBackground(Ui.box(0x66000000, 0x88ffffff));

    button.setOnFocusChangeListener((view, focused) -> view.setBackground(
      Ui.box(focused ? Ui.BUTTON : 0x66000000, focused ? Ui.WHITE : 0x88ffffff)
    ));

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      WRAP_CONTENT, WRAP_CONTENT
    );

    params.rightMargin = Ui.dp(activity, 8);
    button.setLayoutParams(params);
    button.setOnClickListener(view -> {
      // A click does nothing before any slide is shown or when no listener is set.
      if (onAction != null && at >= 0 && at < slides.size()) {
        // A dimmed trailer button stays clickable; with no trailer it shows a toast instead of
        // calling onAction.
        if (type.equals("trailer") && slides.get(at).optString("trailer").isEmpty()) {
          Toast.makeText(activity, "Este título no tiene tráiler disponible.", Toast.LENGTH_SHORT).show();
          return;
        }
        onAction.accept(type, slides.get(at));
      }
    });

    return button;
  }

  void setOnAction(BiConsumer<String, JSONObject> action) { onAction = action; }

  // Las diapositivas sin TMDb abren su enlace al pulsarlas.
  void setOnLink(Consumer<String> link) {
    onLink = link;
    // Makes the whole banner a click target, so taps routed through performClick and key presses
    // reach the handler below.
    setClickable(true);
    setFocusable(true);
    setOnClickListener(view -> {
      if (at < 0 || at >= slides.size()) return;

      // Los títulos TMDb abren su ficha de información.
      if (slides.get(at).optBoolean("tmdb")) {
        // Slides flagged tmdb go to onAction as "info" even when onLink is unset.
        if (onAction != null) onAction.accept("info", slides.get(at));
        return;
      }

      if (onLink == null) return;
      String value = slides.get(at).optString("link");
      if (!value.isEmpty()) onLink.accept(value);
    });

    setOnFocusChangeListener((view, focused) -> {
      // Focus draws a 3 dp ring as the foreground over a transparent fill; losing focus clears it
      // with null.
      GradientDrawable ring = null;
      if (focused) {
        ring = new GradientDrawable();
        ring.setColor(0);
        ring.setCornerRadius(Ui.dp(getContext(), 16));
        ring.setStroke(Ui.dp(getContext(), 3), Ui.BUTTON);
      }
      setForeground(ring);
    });
  }

  int count() { return slides.size(); }

  private void move(int direction) {
    if (slides.size() < 2) return;
    // Java's % keeps the sign of the dividend, so the size is added back before a second modulo.
    // Example: with 4 slides, moving -1 from slide 0 gives ((0 - 1) % 4 + 4) % 4 = 3. While at is
    // -1, stepping counts from slide 0, so the first tick shows slide 1.
    show((((at < 0 ? 0 : at) + direction) % slides.size() + slides.size()) % slides.size(), true);
  }

  private void show(int index, boolean animated) {
    // at is set before painting so button clicks and onPicture see the new slide.
    at = index;
    paint(index, animated);
  }

  private void paint(int index, boolean animated) {
    Bitmap picture = pictures.get(index);
    JSONObject slide = slides.get(index);

    // Without a cached picture the previous image stays on screen while the text changes.
    if (picture != null) {
      if (animated) {
        front.setImageBitmap(picture);
        front.setAlpha(0f);
        // Cross-fade: front fades in over back, then back takes the same bitmap and front is
        // hidden again, ready for the next change. With animations off the duration is 0.
        front.animate().alpha(1f).setDuration(Ui.animations ? 450 : 0).withEndAction(() -> {
          back.setImageBitmap(picture);
          front.setAlpha(0f);
        }).start();
      } else back.setImageBitmap(picture);
    }

    boolean tmdb = slide.optBoolean("tmdb");
    actions.setVisibility(tmdb ? VISIBLE : GONE);
    stars.setVisibility(tmdb ? VISIBLE : GONE);

    if (tmdb) {
      // The rating is halved and rounded to give filled stars out of 5. Example: 7.6 gives 3.8, so
      // 4 filled stars, shown as ★★★★☆  7.6.
      int filled = (int) Math.round(slide.optDouble("rating", 0) / 2.0);
      StringBuilder text = new StringBuilder();

      for (int i = 0; i < 5; i++) text.append(i < filled ? '★' : '☆');
      text.append("  ").append(String.format(Locale.US, "%.1f", slide.optDouble("rating", 0)));
      if (slide.optInt("year", 0) > 0) text.append("  ·  ").append(slide.optInt("year"));

      this.stars.setText(text);
      // Child 1 is the trailer button, by its add order in the constructor.
      actions.getChildAt(1).setAlpha(slide.optString("trailer").isEmpty() ? 0.45f : 1f);
    }

    title.setText(slide.optString("title"));
    title.setVisibility(slide.optString("title").isEmpty() ? GONE : VISIBLE);
    subtitle.setText(slide.optString("subtitle"));
    subtitle.setVisibility(slide.optString("subtitle").isEmpty() ? GONE : VISIBLE);

    // Rebuilds every dot with only the current one bright. With a single slide there are no dots
    // and the loop does nothing.
    for (int i = 0; i < dots.getChildCount(); i++) {
      GradientDrawable dot = new GradientDrawable();
      dot.setShape(GradientDrawable.OVAL);
      dot.setColor(i == index ? Ui.WHITE : 0x66ffffff);
      dots.getChildAt(i).setBackground(dot);
    }
  }

  /**
   * Resets the countdown after a manual swipe, so auto-advance waits a full interval.
   */
  private void restart() {
    main.removeCallbacks(tick);
    if (running && slides.size() > 1) main.postDelayed(tick, interval);
  }

  Carousel(Activity activity, JSONArray source, int seconds) {
    super(activity);

    // Entries that are not objects or lack an https image are dropped, so every index from here on
    // refers to the filtered list.
    for (int i = 0; source != null && i < source.length(); i++) {
      JSONObject slide = source.optJSONObject(i);
      if (slide != null && slide.optString("image").startsWith("https://")) slides.add(slide);
    }

    // Clamped to 3..30 seconds: 1 gives 3000 ms and 45 gives 30000 ms.
    interval = Math.max(3, Math.min(30, seconds)) * 1000L;
    setBackground(Ui.box(Ui.TILE, 0));
    setClipToOutline(true);

    // Children stack in the order they are added: back, front, shade, text block, then dots, each
    // drawn over the one before.
    back = new ImageView(activity);
    back.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(back, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

    front = new ImageView(activity);
    front.setScaleType(ImageView.ScaleType.CENTER_CROP);
    front.setAlpha(0f);
    addView(front, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

    View shade = new View(activity);

    shade.setBackground(new GradientDrawable(
      GradientDrawable.Orientation.TOP_BOTTOM,
      new int[] { 0x00000000, 0xb3000000, 0xe6000000 }
    ));
    addView(shade, new LayoutParams(MATCH_PARENT, Ui.dp(activity, 210), Gravity.BOTTOM));

    LinearLayout copy = Ui.column(activity);

    copy.setPadding(Ui.dp(activity, 22), 0, Ui.dp(activity, 22), Ui.dp(activity, 34));
    title = Ui.text(activity, "", 26, Ui.WHITE);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(title);

    stars = Ui.text(activity, "", 16, 0xffffc83d);
    stars.setTypeface(null, android.graphics.Typeface.BOLD);
    stars.setVisibility(GONE);
    copy.addView(stars);

    subtitle = Ui.text(activity, "", 15, 0xffe6edf5);
    subtitle.setMaxLines(2);
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(subtitle);

    actions = Ui.row(activity);
    actions.setVisibility(GONE);
    actions.setPadding(0, Ui.dp(activity, 8), 0, 0);
    actions.addView(action(activity, "▶  Ver", "watch"));
    actions.addView(action(activity, "Tráiler", "trailer"));
    actions.addView(action(activity, "ℹ  Información", "info"));
    copy.addView(actions);
    addView(copy, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

    dots = Ui.row(activity);
    dots.setGravity(Gravity.CENTER);

    LayoutParams pager = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);

    pager.setMargins(0, 0, Ui.dp(activity, 18), Ui.dp(activity, 12));
    addView(dots, pager);

    // Dots are created only when there are at least two slides.
    for (int i = 0; i < slides.size() && slides.size() > 1; i++) {
      View dot = new View(activity);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 8), Ui.dp(activity, 8));
      params.leftMargin = Ui.dp(activity, 5);
      dots.addView(dot, params);
    }

    swipe = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
      // Returning true on down lets the detector see the later fling and tap events.
      @Override public boolean onDown(MotionEvent event) { return true; }
      @Override public boolean onSingleTapUp(MotionEvent event) { performClick(); return true; }
      @Override public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
        // Only a mostly horizontal fling of at least 400 px per second counts. A leftward fling
        // (negative vx) goes to the next slide.
        if (Math.abs(vx) < Math.abs(vy) || Math.abs(vx) < 400) return false;
        move(vx < 0 ? 1 : -1);
        restart();
        return true;
      }
    });

    for (int i = 0; i < slides.size(); i++) {
      final int index = i;
      Images.fetch(slides.get(i).optString("image"), picture -> onPicture(index, picture));
    }

    if (!slides.isEmpty()) at = -1;
  }

  @Override public boolean onTouchEvent(MotionEvent event) { return swipe.onTouchEvent(event) || super.onTouchEvent(event); }

  private void update() {
    // Auto-advance runs only when the view is attached, shown and in a visible window, with two or
    // more slides.
    boolean run = isAttachedToWindow() && isShown()
      && getWindowVisibility() == VISIBLE && slides.size() > 1;
    // Acting only on a change keeps repeated visibility callbacks from resetting the countdown.
    if (run == running) return;
    running = run;
    main.removeCallbacks(tick);
    if (running) main.postDelayed(tick, interval);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    update();
  }

  @Override protected void onDetachedFromWindow() {
    // Stops directly instead of going through update, since the view is leaving the window.
    running = false;
    main.removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  @Override protected void onVisibilityChanged(View view, int visibility) {
    super.onVisibilityChanged(view, visibility);
    update();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    update();
  }
}
