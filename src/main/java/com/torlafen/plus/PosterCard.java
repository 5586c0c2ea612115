package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Poster card of a fixed width: a 2:3 image with a "Nuevo" mark and a progress bar over it, then
 * the title and its year. Focus paints it and grows it like the other cards.
 */
final class PosterCard extends FrameLayout {
    /** A title added within the last 7 days (in epoch seconds) is marked "Nuevo". */
    static final long NEW_FOR = 7 * 24 * 60 * 60;

    private final int width;
    private final ImageView image;
    private final TextView mark, title, year;
    private final FrameLayout track;
    private final View fill;

    PosterCard(Context context, int width) {
        super(context);
        this.width = width;
        setFocusable(true);
        setClickable(true);
        setClipToOutline(true);
        setBackground(Ui.box(Ui.PANEL, 0));
        LinearLayout column = Ui.column(context);
        addView(column, new LayoutParams(width, WRAP_CONTENT));

        FrameLayout art = new FrameLayout(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.addView(image, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        mark = Ui.text(context, "Nuevo", 10, Color.WHITE);
        mark.setTypeface(null, Typeface.BOLD);
        mark.setPadding(Ui.dp(context, 6), Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2));
        mark.setBackground(Ui.box(Ui.ORANGE, 0));
        LayoutParams markLp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        markLp.setMargins(Ui.dp(context, 6), Ui.dp(context, 6), 0, 0);
        art.addView(mark, markLp);
        track = new FrameLayout(context);
        track.setBackgroundColor(0x66000000);
        fill = new View(context);
        fill.setBackgroundColor(Ui.ORANGE);
        track.addView(fill, new LayoutParams(0, MATCH_PARENT));
        art.addView(track, new LayoutParams(MATCH_PARENT, Ui.dp(context, 4), Gravity.BOTTOM));
        column.addView(art, new LinearLayout.LayoutParams(width, width * 3 / 2));

        title = Ui.text(context, "", 13, Ui.INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(Ui.dp(context, 6), Ui.dp(context, 6), Ui.dp(context, 6), 0);
        column.addView(title);
        // The year line stays even when empty, so cards in a row keep one height.
        year = Ui.text(context, "", 11, Ui.MUTED);
        year.setPadding(Ui.dp(context, 6), 0, Ui.dp(context, 6), Ui.dp(context, 6));
        column.addView(year);

        setOnFocusChangeListener((view, focused) -> {
            view.setBackground(Ui.box(focused ? Ui.SELECT : Ui.PANEL, 0));
            // The ring is drawn over the image, which would hide a background stroke.
            setForeground(focused ? Ui.box(Color.TRANSPARENT, Ui.BUTTON) : null);
            Ui.pulse(view, focused ? 1.05f : 1f);
        });
    }

    /** Shows the item; now is the current time in epoch seconds. */
    void bind(Catalog.Item item, long now) {
        PosterInfo info = PosterInfo.of(item.name);
        title.setText(info.title);
        year.setText(info.year);
        setContentDescription(item.name);
        Images.load(image, item.image);
        float done = PosterInfo.progress(item.position, item.duration);
        track.setVisibility(done > 0 ? VISIBLE : GONE);
        fill.setLayoutParams(new LayoutParams(Math.round(width * done), MATCH_PARENT));
        mark.setVisibility(item.added > 0 && now - item.added < NEW_FOR ? VISIBLE : GONE);
    }
}
