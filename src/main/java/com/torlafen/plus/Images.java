/*
 * Loads remote images into bitmaps on a pool of three worker threads and keeps them in a shared
 * in-memory cache keyed by URL. fetch passes the bitmap to a callback; load first shows a
 * placeholder tile on an ImageView and then replaces it. Both download only on HTTP 200, cap the
 * body size, read the bounds first to choose a power-of-two sample size, and decode JPEG as
 * RGB_565. They then cache the result and deliver it on the main thread. On any failure nothing is
 * delivered, and the exception is swallowed.
 */
package com.torlafen.plus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class Images {
    /**
     * Size is counted in bytes of pixel memory, so the limit is 16 MiB of bitmaps, not 16 entries.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * When all three threads are busy and 100 tasks are waiting, the oldest queued download is
     * discarded, and its caller never hears back.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(100), new ThreadPoolExecutor.DiscardOldestPolicy());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Only http(s) URLs are loaded, and lyngsat.com hosts are skipped.
    static boolean usable(String url) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return false;
        String host = url.replaceFirst("^https?://", "").replaceFirst("[/?#:].*$", "").toLowerCase(Locale.ROOT);
        return !host.equals("lyngsat.com") && !host.endsWith(".lyngsat.com");
    }
    static void fetch(String url, Consumer<Bitmap> callback) {
        if (!usable(url)) return;
        Bitmap cached = CACHE.get(url);
        // A cache hit runs the callback at once on the calling thread, while a download posts it
        // to the main thread.
        if (cached != null) { callback.accept(cached); return; }
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(7000); conn.setReadTimeout(10000);
                if (conn.getResponseCode() != 200) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte buffer[] = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // A body over 2 MiB is abandoned before the write that would exceed the
                        // cap.
                        if (output.size() + read > 2 * 1024 * 1024) return;
                        output.write(buffer, 0, read);
                    }
                }
                byte bytes[] = output.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                while (options.outWidth / (options.inSampleSize * 2) >= 1280) options.inSampleSize *= 2;
                // JPEG has no alpha, so 2-byte RGB_565 halves memory compared with the default
                // 4-byte format.
                if ("image/jpeg".equals(options.outMimeType)) options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                CACHE.put(url, bitmap);
                MAIN.post(() -> callback.accept(bitmap));
            } catch (Exception ignored) {
            } finally {
                // The connection is released on every exit path, including the early returns.
                if (conn != null) conn.disconnect();
            }
        });
    }

    static void load(ImageView view, String url) {
        // The tag records the URL this view last asked for; the posted result checks it before
        // showing anything.
        view.setTag(url);
        // The placeholder appears at once, and it stays when the URL is unusable or the download
        // fails.
        view.setImageBitmap(Brand.tile());
        if (!usable(url)) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(7000); conn.setReadTimeout(10000);
                if (conn.getResponseCode() != 200) return;
                // Redirects to unusable hosts or hotlink placeholders are dropped.
                String finalUrl = conn.getURL().toString();
                if (!usable(finalUrl) || finalUrl.toLowerCase(Locale.ROOT).contains("hotlink")) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte buffer[] = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Views allow a larger body cap, 4 MiB.
                        if (output.size() + read > 4 * 1024 * 1024) return;
                        output.write(buffer, 0, read);
                    }
                }
                byte bytes[] = output.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                // Halving continues while both halved sides stay at least 360x480. A 2000x3000
                // image passes at 2 (1000x1500) and 4 (500x750), fails at 8 (250x375), and decodes
                // at 500x750.
                while (options.outWidth / (options.inSampleSize * 2) >= 360 &&
                        options.outHeight / (options.inSampleSize * 2) >= 480) options.inSampleSize *= 2;
                if ("image/jpeg".equals(options.outMimeType)) options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                // The bitmap is cached under the requested URL, not the final redirected one.
                CACHE.put(url, bitmap);
                // If another load retagged the view in the meantime, the bitmap is not shown but
                // stays cached.
                MAIN.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }
}
