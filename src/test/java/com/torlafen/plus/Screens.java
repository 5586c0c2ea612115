package com.torlafen.plus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper while background work finishes, and read what a screen shows. */
final class Screens {
    /**
     * Runs the main looper until the condition holds, for up to 20 s of real time. Each round moves
     * the clock by 5 ms so that drawing frames (layout, window visibility) run too.
     */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        fail("Timed out waiting for " + what);
    }

    /** Texts of every shown TextView under the root, in tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static boolean shows(View root, String text) {
        for (String value : texts(root)) if (value.contains(text)) return true;
        return false;
    }

    /** The first shown view whose text contains the given text. */
    static TextView find(View root, String text) {
        return firstText(root, value -> value.contains(text));
    }

    /** The first shown TextView whose whole text is the given one. */
    static TextView exact(View root, String text) {
        return firstText(root, value -> value.equals(text));
    }

    private static TextView firstText(View root, java.util.function.Predicate<String> match) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && match.test(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = firstText(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view that shows the text, failing when there is none. */
    static void click(View root, String text) {
        TextView view = find(root, text);
        if (view == null) fail("No view shows \"" + text + "\" among " + texts(root));
        // A label inside a clickable card or navigation item clicks its container.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    /** Types digits on the PIN keypad of the dialog on top. */
    static void pin(String digits) {
        View keypad = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (char digit : digits.toCharArray()) exact(keypad, String.valueOf(digit)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given class under the root. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
