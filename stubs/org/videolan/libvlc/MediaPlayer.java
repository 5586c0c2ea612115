// Stand-in for libVLC's MediaPlayer: the real engine is native and can't load on this JVM host. It
// decodes and draws nothing. play() requests the media's address over HTTP(S) off the main thread
// and reports Playing, or EncounteredError when the request fails or answers other than 2xx; the
// time is a plain clock that runs while playing and that setTime moves. Events reach the listener
// on the main thread. There are no tracks and no known length.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        // libVLC's media player event numbers.
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        // The stand-in sends no Buffering, TimeChanged or LengthChanged events.
        public float getBuffering() {
            return 0f;
        }

        public long getTimeChanged() {
            return 0L;
        }

        public long getLengthChanged() {
            return 0L;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;
    private Media media;
    private boolean reached;
    private boolean wanted;
    private boolean playing;
    private long time;
    private long since;

    public MediaPlayer(LibVLC library) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(Media media) {
        this.media = media;
        reached = false;
        wanted = false;
        playing = false;
        time = 0L;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        wanted = true;
        if (reached) {
            start();
            return;
        }
        Media asked = media;
        Thread thread = new Thread(() -> {
            boolean ok = reach(asked);
            main.post(() -> {
                if (asked != media) return;
                if (!ok) {
                    wanted = false;
                    send(Event.EncounteredError);
                    return;
                }
                reached = true;
                if (wanted && !playing) start();
            });
        }, "vlc-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void start() {
        playing = true;
        since = SystemClock.elapsedRealtime();
        send(Event.Playing);
    }

    public void pause() {
        wanted = false;
        if (!playing) return;
        time = getTime();
        playing = false;
        send(Event.Paused);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? time + SystemClock.elapsedRealtime() - since : time;
    }

    public void setTime(long time) {
        this.time = Math.max(0L, time);
        since = SystemClock.elapsedRealtime();
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setSpuTrack(int id) {
        return false;
    }

    public void setVideoScale(ScaleType type) {
    }

    public void release() {
        listener = null;
        media = null;
        playing = false;
        wanted = false;
    }

    private void send(int type) {
        main.post(() -> {
            EventListener target = listener;
            if (target != null) target.onEvent(new Event(type));
        });
    }

    // Opens the address and reads its first bytes; any failure or a status other than 2xx is false.
    private static boolean reach(Media media) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(media.uri.toString()).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            String agent = media.option(":http-user-agent=");
            if (agent != null) connection.setRequestProperty("User-Agent", agent);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) return false;
            try (InputStream in = connection.getInputStream()) {
                in.read(new byte[8192]);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
