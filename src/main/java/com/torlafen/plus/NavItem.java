/*
 * Builds a focusable, clickable navigation entry: a horizontal row holding an icon tile, a
 * one-line label and a count, with a thin accent bar laid over the start edge. The compact flag
 * fixes sizes at construction and also changes later painting and count handling. paint is the one
 * place that restyles every child from the selected and focused flags. The focus listener passes
 * in the new focus state while keeping the stored selection, so callers set selection through
 * paint and focus changes preserve it. setIconsOnly hides the text for a narrow layout and adds a
 * long-press toast instead.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// Ítem de navegación como píldora: fondo-gradiente, borde al enfocar, icono dentro de baldosa y contador.
final class NavItem extends FrameLayout {
    /**
     * Set once; besides sizes, it blanks the count, suppresses the accent bar and elevation, and
     * removes the tile background while unselected.
     */
    private final boolean compact;
    private final View bar;
    private final FrameLayout tile;
    private final IconView icon;
    private final TextView label;
    private final TextView count;
    private LinearLayout line;
    /**
     * Last state given to paint; the focus listener reuses selected so gaining or losing focus
     * keeps the selection look.
     */
    private boolean selected;
    private boolean focused;

    NavItem(Context context, String path, String text, boolean compact, Runnable onClick) {
        super(context);
        this.compact = compact;
        setFocusable(true); setClickable(true); setOnClickListener(v -> onClick.run());
        int tileSize = Ui.dp(context, compact ? 24 : 32);
        line = Ui.row(context);
        line.setPadding(Ui.dp(context, compact ? 10 : 8), 0, Ui.dp(context, compact ? 14 : 12), 0);
        addView(line, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        tile = new FrameLayout(context);
        icon = new IconView(context, path, Ui.INK);
        tile.addView(icon, new FrameLayout.LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20), Gravity.CENTER));
        line.addView(tile, new LinearLayout.LayoutParams(tileSize, tileSize));
        label = Ui.text(context, text, compact ? 14 : 15, Ui.INK);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 4), 0);
        // Non-compact labels take all leftover width with weight 1, pushing the count to the row's
        // end; compact labels only wrap their text.
        line.addView(label, compact
                ? new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        count = Ui.text(context, "", 11, Ui.MUTED); count.setTypeface(null, Typeface.BOLD);
        line.addView(count);
        bar = new View(context);
        GradientDrawable accent = new GradientDrawable();
        accent.setColor(Ui.BLUE);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the right
        // corners are rounded and the square side sits against the item's start edge.
        accent.setCornerRadii(new float[]{0, 0, Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), 0, 0});
        bar.setBackground(accent);
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(Ui.dp(context, 4), Ui.dp(context, 22), Gravity.START | Gravity.CENTER_VERTICAL));
        setOnFocusChangeListener((view, hasFocus) -> { focused = hasFocus; paint(selected, hasFocus); });
        // Gives the unselected, unfocused look before any caller supplies state.
        paint(false, false);
    }

    void setIconsOnly(boolean enabled) {
        label.setVisibility(enabled ? GONE : VISIBLE);
        count.setVisibility(enabled ? GONE : VISIBLE);
        line.setGravity(enabled ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        // Text mode restores start and end padding of 8 and 12; icons-only removes it so the
        // centered tile sits in the middle.
        line.setPadding(enabled ? 0 : Ui.dp(getContext(), 8), 0, enabled ? 0 : Ui.dp(getContext(), 12), 0);
        // While the label is hidden, a long press shows its text in a toast; passing null removes
        // that listener when text returns.
        setOnLongClickListener(enabled ? v -> { Toast.makeText(getContext(), label.getText(), Toast.LENGTH_SHORT).show(); return true; } : null);
    }

    /**
     * Compact items always show an empty count, whatever value is passed.
     */
    void setCount(String value) { count.setText(compact ? "" : value); }

    void paint(boolean isSelected, boolean hasFocus) {
        selected = isSelected;
        focused = hasFocus;
        Context context = getContext();
        // Selected items get a left-to-right gradient ending in the button color; unselected ones
        // use SELECT when focused and color 0, which is fully transparent, otherwise.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, selected
                ? new int[]{Branding.mix(Ui.BUTTON, Ui.WHITE, 0.22f), Ui.BUTTON}
                : new int[]{focused ? Ui.SELECT : 0, focused ? Ui.SELECT : 0});
        background.setCornerRadius(Ui.dp(context, compact ? 22 : 14));
        // The border color flips with selection so focus stays visible on both the filled and the
        // plain background.
        if (focused) background.setStroke(Ui.dp(context, 2), selected ? Ui.INK : Ui.BUTTON);
        setBackground(background);
        setElevation(selected && !compact ? Ui.dp(context, 3) : 0);
        int tileColor = selected ? 0x8cffffff : Ui.CHIP;
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setColor(tileColor);
        tileBg.setCornerRadius(Ui.dp(context, compact ? 12 : 10));
        // Compact unselected tiles have no background at all; every other case gets the rounded
        // tile fill.
        tile.setBackground(compact && !selected ? null : tileBg);
        icon.tint(selected ? Ui.BUTTON_TEXT : Branding.mix(Ui.INK, Ui.BG, 0.25f));
        label.setTextColor(selected ? Ui.BUTTON_TEXT : Ui.INK);
        label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        count.setTextColor(selected ? Branding.mix(Ui.BUTTON_TEXT, Ui.BUTTON, 0.25f) : Ui.MUTED);
        // The accent bar only appears on a selected, non-compact item, matching the elevation rule
        // above.
        bar.setVisibility(selected && !compact ? VISIBLE : GONE);
    }

}
