/*
 * Feeds a RecyclerView with catalog items, drawn as poster cards or as live-channel tiles, or with
 * a fixed count of pulsing placeholder blocks while skeleton is above zero. The view type chosen
 * for each position decides which holder onCreateViewHolder builds. onBindViewHolder fills that
 * holder and sends clicks to the Opener. While skeleton is positive, items is never read.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  interface Opener { void open(Catalog.Item item); }

  final List<Catalog.Item> items;
  final boolean horizontal;
  final int posterWidth;
  final Opener opener;
  /**
   * Number of placeholder blocks to show; any positive value hides the real items.
   */
  int skeleton = 0;

  CardAdapter(List<Catalog.Item> items, boolean horizontal, int posterWidth, Opener opener) {
    this.items = items;
    this.horizontal = horizontal;
    this.posterWidth = posterWidth;
    this.opener = opener;
    setHasStableIds(true);
  }

  @Override public long getItemId(int position) {
    // Placeholders get ids -1, -2, -3 and so on by position. Real items hash the kind and id
    // together, so the same id under two kinds gives a different key string.
    if (skeleton > 0) return -1 - position;
    Catalog.Item item = items.get(position);
    return (item.kind + ":" + item.id).hashCode();
  }

  static final int LIVE = 0, POSTER = 1, SKELETON = 2;

  @Override public int getItemViewType(int position) {
    if (skeleton > 0) return SKELETON;
    // Only kind "live" gets the tile layout; every other kind, unknown ones included, is drawn as
    // a poster. kind must not be null.
    return items.get(position).kind.equals("live") ? LIVE : POSTER;
  }

  @Override public int getItemCount() { return skeleton > 0 ? skeleton : items.size(); }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    int gap = Ui.dp(context, 4);

    if (viewType == POSTER) {
      PosterCard card = new PosterCard(context, posterWidth);
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
        WRAP_CONTENT, WRAP_CONTENT
      );

      params.setMargins(gap, gap, gap, Ui.dp(context, 10));
      card.setLayoutParams(params);

      return new Poster(card);
    }

    if (viewType == SKELETON) {
      View block = new View(context);
      GradientDrawable shape = new GradientDrawable();

      shape.setColor(Ui.CHIP);
      shape.setCornerRadius(Ui.dp(context, 14));
      block.setBackground(shape);

      // Height is 1.5 times the width, so a poster width of 120 px gives a 120 x 180 block.
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(posterWidth, posterWidth * 3 / 2);

      params.setMargins(gap, gap, gap, Ui.dp(context, 10));
      block.setLayoutParams(params);

      return new Skeleton(block);
    }

    LinearLayout card = Ui.column(context);
    Ui.pad(card, 8);

    // Live tiles are a fixed 210 dp wide in horizontal rows and fill the width otherwise.
    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
      horizontal ? Ui.dp(context, 210) : MATCH_PARENT,
      Ui.dp(context, horizontal ? 170 : 180)
    );

    params.setMargins(4, 4, 4, 8);
    card.setLayoutParams(params);
    card.setBackground(Ui.box(Ui.PANEL, 0));
    card.setFocusable(true);
    card.setClickable(true);
    card.setClipToOutline(true);

    ImageView image = new ImageView(context);

    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setBackground(Ui.box(Ui.TILE, 0));
    Ui.pad(image, 8);
    // Zero height with weight 1 lets the image take whatever height the title and badge leave.
    card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

    TextView title = Ui.text(context, "", 14, Ui.INK);

    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    Ui.gap(card, 8);
    card.addView(title);
    card.addView(Ui.text(context, "● EN VIVO", 10, Ui.BLUE));

    // The focused card gets the selection fill with a button-colored border and grows slightly;
    // losing focus restores both.
    card.setOnFocusChangeListener((view, focused) -> {
      view.setBackground(Ui.box(focused ? Ui.SELECT : Ui.PANEL, focused ? Ui.BUTTON : 0));
      Ui.pulse(view, focused ? 1.025f : 1f);
    });

    return new Live(card, image, title);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof Skeleton) {
      ((Skeleton) holder).start();
      return;
    }

    Catalog.Item item = items.get(position);

    if (holder instanceof Poster) {
      Poster poster = (Poster) holder;

      poster.card.bind(item, System.currentTimeMillis() / 1000);
      // Listeners are set again on every bind because holders are reused for other positions; each
      // lambda captures this bind's item.
      poster.card.setOnClickListener(v -> opener.open(item));
    } else {
      Live live = (Live) holder;

      live.title.setText(item.name);
      Images.load(live.image, item.image);
      live.itemView.setContentDescription(item.name);
      live.itemView.setOnClickListener(v -> opener.open(item));
    }
  }

  @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
    // Cancels the infinite pulse so it does not keep running on a recycled view.
    if (holder instanceof Skeleton) ((Skeleton) holder).stop();
  }

  private static final class Poster extends RecyclerView.ViewHolder {
    final PosterCard card;

    Poster(PosterCard card) {
      super(card);
      this.card = card;
    }
  }

  private static final class Live extends RecyclerView.ViewHolder {
    final ImageView image;
    final TextView title;

    Live(View root, ImageView image, TextView title) {
      super(root);
      this.image = image;
      this.title = title;
    }
  }

  private static final class Skeleton extends RecyclerView.ViewHolder {
    private ValueAnimator pulse;

    Skeleton(View root) {
      super(root);
    }

    void start() {
      // Stopping first means a rebind replaces the animator instead of adding a second one.
      stop();
      if (!Ui.animations) { itemView.setAlpha(0.7f); return; }

      // Alpha swings between 0.45 and 0.95 over 900 ms each way, so one full pulse lasts 1.8 s.
      pulse = ValueAnimator.ofFloat(0.45f, 0.95f);
      pulse.setDuration(900);
      pulse.setRepeatMode(ValueAnimator.REVERSE);
      pulse.setRepeatCount(ValueAnimator.INFINITE);
      pulse.addUpdateListener(a -> itemView.setAlpha((float) a.getAnimatedValue()));
      pulse.start();
    }

    void stop() {
      if (pulse != null) {
        pulse.cancel();
        pulse = null;
      }

      // Restores full opacity so a reused view does not keep a faded alpha.
      itemView.setAlpha(1f);
    }
  }
}
