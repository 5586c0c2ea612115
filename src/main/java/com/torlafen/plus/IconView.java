/*
 * Draws one stroked outline icon, picked by key from a fixed table of path strings in a 24-unit
 * square, scaled to the view's smaller side and centered. Parsed paths are built on first use and
 * shared by all instances through a static cache. An optional second key is drawn over the first
 * in the orange accent color. The setters change state and request a redraw.
 */
package com.torlafen.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.core.graphics.PathParser;

import java.util.HashMap;
import java.util.Map;

final class IconView extends View {
    /**
     * Filled lazily by path() and read or written only inside its synchronized block.
     */
    private static final Map<String, Path> PATHS = new HashMap<>();
    /**
     * Each subpath starts with an absolute M and is preceded by one space, which path() relies on
     * when splitting.
     */
    private static final Map<String, String> DATA = new HashMap<>();
    static {
        DATA.put("home", "M3 11l9-8 9 8v9a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z");
        DATA.put("live", "M5 6h14a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z M8 3l4 3 4-3 M9 22h6");
        DATA.put("movie", "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z M10 8.5l6 3.5-6 3.5z");
        DATA.put("series", "M6 9h12a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2z M7 6h10 M9.5 3h5");
        DATA.put("platforms", "M6 4h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M15 4h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M6 13h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2z M15 13h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2z");
        DATA.put("favorites", "M12 20s-7-4.4-7-10a4 4 0 0 1 7-2.6A4 4 0 0 1 19 10c0 5.6-7 10-7 10z");
        DATA.put("recent", "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z M12 7v5l3 2");
        DATA.put("account", "M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8z M4 21c0-4 4-6 8-6s8 2 8 6");
        DATA.put("lock", "M6 11h12a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1v-8a1 1 0 0 1 1-1z M8 11V8a4 4 0 0 1 8 0v3");
        DATA.put("wifi", "M2 8.8a15 15 0 0 1 20 0 M5 12.5a10 10 0 0 1 14 0 M8.5 16a5 5 0 0 1 7 0 M12 19.5l0.01 0");
        DATA.put("slash", "M3 3l18 18");
        DATA.put("back", "M15 5l-7 7 7 7");
        DATA.put("search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14z M20 20l-4-4");
        DATA.put("moon", "M20 14.5A8.5 8.5 0 1 1 9.5 4a7 7 0 0 0 10.5 10.5z");
        DATA.put("play", "M7 4l13 8-13 8z");
        DATA.put("sleep", "M5 5h6l-6 7h6 M14 11h5l-5 6h5");
    }
    // Parses each subpath separately and caches the combined 24x24 path.
    private static Path path(String key) {
        synchronized (PATHS) {
            Path cached = PATHS.get(key);
            if (cached != null) return cached;
            Path path = new Path();
            // Splitting on a space followed by M keeps each M with its own subpath, e.g. "M1 1h2
            // M3 3v4" gives "M1 1h2" and "M3 3v4". An unknown key makes DATA.get return null, and
            // split then throws.
            for (String part : DATA.get(key).split(" (?=M)")) {
                Path converted = PathParser.createPathFromPathData(part);
                // A subpath that parses to null is left out, and the rest of the icon is still
                // drawn.
                if (converted != null) path.addPath(converted);
            }
            // The cached Path is shared, so callers must not change it; onDraw only transforms it
            // into its own buffer.
            PATHS.put(key, path);
            return path;
        }
    }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * The transform target is reused on every draw, so drawing allocates no new Path.
     */
    private final Path scaled = new Path();
    private String name;
    private int color;
    /**
     * An empty value means no overlay; overlay(null) would throw in onDraw.
     */
    private String extra = "";

    IconView(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void set(String name, int color) { this.name = name; this.color = color; invalidate(); }
    void tint(int color) { this.color = color; invalidate(); }
    void overlay(String extraIcon) { this.extra = extraIcon; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        // The smaller side keeps the icon square: a 48x32 view gives size 32, scale 32/24 ≈ 1.33
        // and offsets (8, 0).
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0f) return;
        float scale = size / 24f;
        paint.setColor(color);
        // The stroke is 1.9 units scaled, but never thinner than 1.4 px; at scale 0.5 it would be
        // 0.95, so 1.4 is used.
        paint.setStrokeWidth(Math.max(1.4f, 1.9f * scale));
        matrix.setScale(scale, scale);
        // Scaling first and then shifting by half the spare space centers the icon along the
        // longer side.
        matrix.postTranslate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        scaled.reset();
        path(name).transform(matrix, scaled);
        canvas.drawPath(scaled, paint);
        if (!extra.isEmpty()) {
            scaled.reset();
            path(extra).transform(matrix, scaled);
            // The overlay uses the same matrix and stroke width. Its color is overwritten here,
            // and the main icon is unaffected because each draw sets the color again first.
            paint.setColor(Ui.ORANGE);
            canvas.drawPath(scaled, paint);
        }
    }
}
