/*
 * Builds the app's views and dialogs from a colour palette kept in static fields. apply() copies a
 * Branding palette into these fields, and the static initializer calls it once, so every field is
 * set before any builder runs. Builders read the fields when they are called. Focus listeners read
 * them again on each focus change, so they paint with whatever palette is current at that moment.
 * The helpers return plain framework views, drawables and dialog builders for callers to put into
 * layouts.
 */
package com.torlafen.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int WHITE = 0xffffffff;
    static final int BLUE = 0xff1f63e0;
    static final int BLUE_DARK = 0xff164cb5;
    static final int ORANGE = 0xffff7a1a;
    /**
     * Not final, because apply() replaces this starting grey with a value based on the palette.
     */
    static int TILE = Color.rgb(228, 233, 240);
    static Branding brand = new Branding();
    static boolean animations = true;

    static int BG;
    static int PANEL;
    static int CHIP;
    static int INK;
    static int MUTED;
    static int LINE;
    static int SELECT;
    static int BUTTON;
    static int BUTTON_TEXT;

    static {
        // Fills BG, PANEL and the other palette fields from a fresh Branding before any other
        // static method can read them, so they never stay zero.
        apply(new Branding());
    }

    static void pulse(View view, float scale) {
        // With animations off, the requested scale is ignored and the view is reset to 1, so a
        // focused view never stays enlarged.
        if (animations) {
            view.animate().scaleX(scale).scaleY(scale).setDuration(130).start();
        } else {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    /** Switches every surface to a new brand palette. */
    static void apply(Branding branding) {
        brand = branding;
        Branding.Palette palette = branding.palette();
        // Dark backgrounds get a tile colour that blends the background with white (weight 0.12).
        // Light backgrounds keep the fixed grey.
        TILE = Branding.dark(palette.background)
                ? Branding.mix(palette.background, WHITE, 0.12f)
                : Color.rgb(228, 233, 240);
        BG = palette.background;
        PANEL = palette.panel;
        CHIP = palette.chip;
        INK = palette.ink;
        MUTED = palette.muted;
        LINE = palette.line;
        SELECT = palette.select;
        BUTTON = palette.button;
        BUTTON_TEXT = palette.buttonText;
    }

    static AlertDialog.Builder dialog(Context context) {
        // The two player activities always get the dark dialog style. Any other context falls back
        // to the application's own setting.
        boolean dark = context instanceof PlayerActivity || context instanceof VlcPlayerActivity;
        if (!dark) {
            // Any exception while checking the application is swallowed, which leaves the light
            // dialog style.
            try {
                Context app = context.getApplicationContext();
                dark = app instanceof OwiApp && ((OwiApp) app).dark();
            } catch (Exception ignored) {
            }
        }
        return new AlertDialog.Builder(context, dark ? R.style.OwiDialogDark : R.style.OwiDialog);
    }

    static int dp(Context context, float value) {
        // Scales by screen density and adds 0.5 before the int cast truncates. For example, 18 dp
        // at density 2.625 gives 47.25 + 0.5 = 47.75, which becomes 47 px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable box(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The corner radius and stroke width are raw pixels, not scaled by dp().
        drawable.setCornerRadius(16);
        // Color.TRANSPARENT is 0, so passing it skips the border entirely instead of drawing an
        // invisible one.
        if (stroke != 0) {
            drawable.setStroke(2, stroke);
        }
        return drawable;
    }

    static GradientDrawable gradient() {
        // Three stops, top-left to bottom-right: the background mixed with white at 0.75, then
        // 0.35, then with the button colour at 0.14.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Branding.mix(BG, WHITE, 0.75f), Branding.mix(BG, WHITE, 0.35f), Branding.mix(BG, BUTTON, 0.14f)});
        drawable.setCornerRadius(22);
        drawable.setStroke(2, LINE);
        return drawable;
    }

    static TextView text(Context context, String value, int size, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        return text;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static void pad(View view, int dp) {
        int value = dp(view.getContext(), dp);
        view.setPadding(value, value, value, value);
    }

    static TextView button(Context context, String value, Runnable action) {
        TextView button = text(context, value, 15, BUTTON_TEXT);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(box(BUTTON, Color.TRANSPARENT));
        button.setOnClickListener(view -> action.run());
        // A new drawable is built on every focus change, so focus painting follows a later
        // apply().
        button.setOnFocusChangeListener((view, focused) -> {
            // When focused, the fill is the button colour mixed with black at 0.12 and gets an INK
            // border. When unfocused, it returns to the plain button fill with no border.
            view.setBackground(box(focused ? Branding.mix(BUTTON, Color.BLACK, 0.12f) : BUTTON,
                    focused ? INK : Color.TRANSPARENT));
            pulse(view, focused ? 1.025f : 1f);
        });
        return button;
    }

    /**
     * Currently the same as button(), so primary and ordinary buttons look identical.
     */
    static TextView primary(Context context, String value, Runnable action) {
        return button(context, value, action);
    }

    static TextView soft(TextView view) {
        paintTab(view, false, false);
        view.setTypeface(null, Typeface.NORMAL);
        // Replaces any focus listener already set, such as the one from button(), so the view
        // stops pulsing and repaints as an inactive tab.
        view.setOnFocusChangeListener((button, focused) -> paintTab(view, false, focused));
        return view;
    }

    static void paintTab(TextView view, boolean active, boolean focused) {
        // Fill is BUTTON when active, SELECT when focused but inactive, and CHIP otherwise. A
        // border appears only with focus: INK on an active tab, BUTTON on an inactive one.
        view.setBackground(box(active ? BUTTON : (focused ? SELECT : CHIP), focused ? (active ? INK : BUTTON) : Color.TRANSPARENT));
        view.setTextColor(active ? BUTTON_TEXT : INK);
    }

    /** Brand logo block: the branded mark by default, the brand's own logo once it loads. */
    static View brandLogo(Context context, int width) {
        FrameLayout frame = new FrameLayout(context);
        LoadingMark mark = brandMark(context, width);
        frame.addView(mark, new FrameLayout.LayoutParams(dp(context, width), dp(context, width * Brand.RATIO)));
        // With no logo address, the block holds only the mark and nothing is fetched.
        if (brand.logo.isEmpty()) {
            return frame;
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setAdjustViewBounds(true);
        // Hidden until the fetch delivers a bitmap. Its height is at least 36 dp, or 1.6 times the
        // mark's height if that is larger.
        image.setVisibility(View.GONE);
        frame.addView(image, new FrameLayout.LayoutParams(dp(context, width),
                dp(context, Math.max(36f, width * Brand.RATIO * 1.6f))));
        // Once a bitmap loads, the mark is hidden and the image shown. If the callback never runs,
        // the mark stays.
        Images.fetch(brand.logo, loaded -> {
            image.setImageBitmap(loaded);
            image.setVisibility(View.VISIBLE);
            mark.setVisibility(View.GONE);
        });
        return frame;
    }

    /** The brand mark at full progress, boosted at small widths. */
    static LoadingMark brandMark(Context context, int width) {
        LoadingMark mark = new LoadingMark(context);
        mark.setProgress(1f);
        // Widths under 150 dp get a 1.6 boost.
        mark.setBoost(width < 150 ? 1.6f : 1f);
        // In brandLogo() these params are replaced by the FrameLayout params passed to addView.
        mark.setLayoutParams(new LinearLayout.LayoutParams(dp(context, width), dp(context, width * Brand.RATIO)));
        return mark;
    }

    /** Branded loading block: animated mark plus a stage message. */
    static LinearLayout loading(Context context, String message, boolean onDark, int width) {
        LinearLayout box = column(context);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        LoadingMark mark = new LoadingMark(context);
        mark.setOnDark(onDark);
        box.addView(mark, new LinearLayout.LayoutParams(dp(context, width),
                dp(context, width * Brand.RATIO)));
        // A null or empty message leaves just the animated mark.
        if (message != null && !message.isEmpty()) {
            TextView text = text(context, message, 14, onDark ? WHITE : MUTED);
            text.setGravity(android.view.Gravity.CENTER);
            text.setPadding(0, dp(context, 12), 0, 0);
            box.addView(text);
        }
        return box;
    }

    static void gap(LinearLayout parent, int dp) {
        // A 1-pixel-wide empty view whose height, converted from dp, acts as vertical spacing.
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, dp(parent.getContext(), dp)));
    }
}
