/*
 * Shows a bottom overlay banner when a channel is switched to, then fills in programme details
 * once they arrive. show sets the channel number, name and logo, clears the programme lines and
 * schedules an auto-hide through a main-looper Handler. guide later receives a programme array for
 * a channel id and applies it only if that channel is still the one shown and the banner is still
 * visible. From that array it picks the current programme, its time range, a progress bar and the
 * following entry.
 */
package com.torlafen.plus;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** Minimal "cambio de canal" banner: number, logo, now, progress, next.
 *  Info-only; hides itself after a timeout. */
final class ZapBanner extends LinearLayout {

    private final ImageView logo;
    private final TextView name;
    private final TextView now, nowTitle, next;
    private final LinearLayout bar;
    private final View fill, rest;

    /**
     * Id of the channel last passed to show; guide compares against it to drop replies meant for a
     * channel the user has already left.
     */
    private String channelId = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the pending hide.
     */
    private final Runnable hider = () -> setVisibility(GONE);
    /**
     * Package-visible so the owner can assign its own action; the default does nothing.
     */
    Runnable onLogo = () -> {};
    private final java.text.DateFormat clock = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

    ZapBanner(Activity act) {
        super(act);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        setVisibility(GONE);
        setClickable(false);
        setFocusable(false);
        // The gradient runs from transparent at the top to near-opaque black at the bottom,
        // darkening the area behind the text.
        setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xB0000000, 0xE0000000}));
        setPadding(Ui.dp(act,28), Ui.dp(act,56), Ui.dp(act,28), Ui.dp(act,24));

        logo = new ImageView(act);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(Ui.box(0x33FFFFFF, 0));
        logo.setPadding(Ui.dp(act,6), Ui.dp(act,6), Ui.dp(act,6), Ui.dp(act,6));
        addView(logo, new LayoutParams(Ui.dp(act,84), Ui.dp(act,84)));
        logo.setClickable(true);      // logo click → onLogo callback
        logo.setFocusable(true);
        logo.setContentDescription("Cambiar de canal");
        logo.setOnClickListener(v -> onLogo.run());

        LinearLayout info = Ui.column(act);
        info.setPadding(Ui.dp(act,18), 0, 0, 0);
        addView(info, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        name = Ui.text(act, "", 26, Ui.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);

        now = Ui.text(act, "", 13, Ui.ORANGE);
        now.setTypeface(null, Typeface.BOLD);
        now.setPadding(0, Ui.dp(act,6), 0, 0);
        info.addView(now);
        nowTitle = Ui.text(act, "", 18, Ui.WHITE);
        nowTitle.setSingleLine(true);
        nowTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(nowTitle);

        bar = Ui.row(act);
        bar.setBackground(Ui.box(0x44FFFFFF, 0));
        fill = new View(act); fill.setBackgroundColor(Ui.ORANGE);
        rest = new View(act);
        // Both views have zero width, so their weights alone split the bar; guide rewrites these
        // weights.
        bar.addView(fill, new LayoutParams(0, Ui.dp(act,4), 0f));
        bar.addView(rest, new LayoutParams(0, Ui.dp(act,4), 1f));
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(act,4));
        blp.topMargin = Ui.dp(act,6); blp.bottomMargin = Ui.dp(act,8);
        info.addView(bar, blp);

        next = Ui.text(act, "", 14, 0xFFCFD8E3);
        next.setSingleLine(true);
        next.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(next);
    }

    /** Show banner for a channel (no progress until guide arrives). */
    void show(Catalog.Item channel)        { show(channel, 0); }
    void show(Catalog.Item channel, int number) {
        channelId = channel.id;
        // A positive number is prefixed with three spaces, so 7 and "News" give "7   News"; zero
        // or a negative number shows only the name.
        name.setText(number > 0 ? (number + "   " + channel.name) : channel.name);
        Images.load(logo, channel.image);
        // Clears the previous channel's programme lines and hides the bar, so nothing stale shows
        // before guide runs.
        now.setText(""); nowTitle.setText(""); next.setText("");
        bar.setVisibility(GONE);
        setVisibility(VISIBLE);
        bringToFront();
        // Each show pushes the hide deadline back, so zapping quickly keeps the banner up.
        restartTimer(5500);
    }

    void restartTimer(long ms) {
        // Removing first leaves at most one pending hide, so the newest delay replaces any earlier
        // one.
        main.removeCallbacks(hider);
        main.postDelayed(hider, ms);
    }

    void hide() { main.removeCallbacks(hider); setVisibility(GONE); }

    /** Async guide delivery (may arrive after show). */
    void guide(String forId, JSONArray progs) {
        // Late replies for another channel, or replies after the banner is hidden, are ignored.
        if (!forId.equals(channelId) || getVisibility() != VISIBLE) return;
        long nowMs = System.currentTimeMillis();
        int i = -1;
        if (progs != null) for (int k = 0; k < progs.length(); k++) {
            JSONObject p = progs.optJSONObject(k); if (p == null) continue;
            // start and stop are in seconds, hence the multiplication by 1000. The window is
            // half-open, so a programme whose stop equals now is not current, and the first match
            // wins.
            if (p.optLong("start") * 1000 <= nowMs && nowMs < p.optLong("stop") * 1000) { i = k; break; }
        }
        if (i < 0) {
            // The message appears only when there is no list at all; a list with no current entry
            // leaves the line blank.
            now.setText(progs == null || progs.length() == 0 ? "Sin guía de programación para este canal" : "");
            return;
        }
        JSONObject p = progs.optJSONObject(i);
        long start = p.optLong("start") * 1000, end = p.optLong("stop") * 1000;
        now.setText("AHORA  " + clock.format(new Date(start)) + " – " + clock.format(new Date(end)));
        nowTitle.setText(p.optString("title"));
        // For a programme from 20:00 to 21:00 at 20:15, frac = 900000 / 3600000 = 0.25.
        // Math.max(1, …) avoids dividing by zero when stop is not after start, and the clamp keeps
        // the result between 0 and 1.
        float frac = (float)(nowMs - start) / Math.max(1, end - start);
        frac = Math.max(0f, Math.min(1f, frac));
        ((LayoutParams)fill.getLayoutParams()).weight = frac;
        ((LayoutParams)rest.getLayoutParams()).weight = 1f - frac;
        // Changing the weight fields directly does not trigger a relayout by itself, so
        // requestLayout is needed for the new split to appear.
        bar.setVisibility(VISIBLE); bar.requestLayout();
        // The next programme is taken by array position rather than by time, and optJSONObject
        // yields null past the end, so the last entry leaves this line empty.
        JSONObject following = progs.optJSONObject(i + 1);
        if (following != null)
            next.setText("SIGUIENTE  " + clock.format(new Date(following.optLong("start") * 1000))
                    + "  ·  " + following.optString("title"));
    }
}
