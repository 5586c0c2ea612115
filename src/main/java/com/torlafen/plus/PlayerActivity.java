/*
 * Plays one catalog item, either a live channel or an on-demand title, full screen in an
 * ExoPlayer, with the whole UI built in code in onCreate. onStart creates the player and starts a
 * five-second watchdog, and onStop saves progress, returns any second-slot loan and releases the
 * player, so the player exists only while the activity is in the foreground. prepare picks
 * sources[sourceIndex] from app.streams. Second-slot URLs are first resolved through lend.
 * Playback errors and buffering stalls either advance sourceIndex or schedule a retry. switchTo
 * resets this state and increments channelGeneration, so callbacks that belong to an older item
 * are dropped. Live items add zapping by on-screen arrows, remote keys and typed channel numbers,
 * and queued episodes are offered when playback ends.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native ExoPlayer screen.
 */
@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity {

    /**
     * Application object that supplies the entitlement check (allowed), the catalog, stream
     * resolution and the io executor used for background calls.
     */
    private OwiApp app;
    /**
     * Item now playing. switchTo replaces it. It stays null only when the intent extra could not
     * be parsed, and then onCreate finishes before any UI exists.
     */
    private Catalog.Item item;
    /**
     * Non-null only between createPlayer (from onStart) and onStop, so every use outside the
     * listener checks for null first.
     */
    private ExoPlayer player;
    /**
     * Created together with the player and released in onStop before the player itself.
     */
    private MediaSession mediaSession;
    private PlayerView video;
    private FrameLayout root;
    private View toolbar;
    private LinearLayout tools;
    private StatusPill status;
    private TextView title;
    private TextView hint;
    private ZapBanner zap;
    private ChannelMenu channelMenu;
    /**
     * The up-next card while it is on screen. offerNext also uses it to avoid adding a second
     * card, and onUserLeaveHint uses it to skip picture-in-picture.
     */
    private LinearLayout nextCard;
    /**
     * Exists only for live items. Its visibility is what a single tap checks to decide between
     * showing and hiding the zap UI.
     */
    private LinearLayout channelArrows;
    /**
     * Cached live channel list whose order defines the channel numbers. It is rebuilt when the
     * catalog's policyVersion moves, and the starting value of -1 forces a build on first use.
     */
    private List<Catalog.Item> liveOrder;
    private long liveOrderVersion = -1;
    /**
     * Play-when-ready flag carried across onStop and onStart, so a title paused before going to
     * the background stays paused. switchTo sets it back to true.
     */
    private boolean playing = true;
    /**
     * True between onStart and onStop. Background results and delayed runnables check it and do
     * nothing once the activity has stopped.
     */
    private boolean foreground;
    /**
     * Resume point in milliseconds for on-demand titles. It is refreshed from the player before
     * every re-prepare. prepare passes 0 instead for live items.
     */
    private long position;
    /** Entitlement re-check interval while playing. */
    private static final long RETEST_EVERY = 25_000;
    /**
     * Retries of the current source, passed to RetryPolicy.delay. It is reset on a source change,
     * on switchTo, on retryNow, and after 20 seconds of READY playback.
     */
    private int attempts;
    /**
     * Index into sources. prepare wraps it back to 0 when it runs past the end, for example when a
     * new stream list is shorter.
     */
    private int sourceIndex;
    /**
     * Consecutive stall timeouts on the current source. StallPolicy uses it to decide the next
     * timeout and whether to switch source.
     */
    private int stalls;
    /**
     * Total buffered duration captured when the stall timer was armed. Zero means watchForStall
     * should take a fresh snapshot.
     */
    private long stallBase;
    /** Resolved stream sources and second-slot loans. */
    private List<String> sources = java.util.Collections.emptyList();
    /**
     * Maps a second-slot marker URL to the direct URL it resolved to. It is cleared by retryNow
     * and returnLoan, so the next prepare resolves it again.
     */
    private final java.util.Map<String, String> lent = new java.util.HashMap<>();
    /**
     * Marker URL of the loan currently feeding the player. While it is set, the watchdog renews it
     * roughly once a minute.
     */
    private String lentMarker;
    /**
     * elapsedRealtime of the last loan resolve or renewal, measured against the 60-second renewal
     * interval.
     */
    private long lentAt;
    /**
     * elapsedRealtime of the last entitlement refresh. It starts at 0, so the first watchdog tick
     * always refreshes.
     */
    private long lastRefresh;
    /**
     * Set while a refresh is running in the background, so a slow refresh is never started twice.
     */
    private boolean checking;
 
    /**
     * Main-thread handler for the watchdog, stall timer, retries, up-next countdown, digit entry
     * and zap auto-hide. onStop clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Most recent delayed retry. prepare and switchTo remove it so a stale retry cannot prepare a
     * second time.
     */
    private Runnable retry;
    /**
     * Seconds left on the up-next countdown, decremented once per tick.
     */
    private int nextSeconds;
 
    /** Episodes queued to play next. */
    private final java.util.List<Catalog.Item> queue = new java.util.ArrayList<>();
 
    /** Remote/D-pad channel zapper state. */
    private Catalog.Item previous;
    /**
     * Channel number typed on the remote so far, at most four digits.
     */
    private final StringBuilder digits = new StringBuilder();
    /**
     * Pending commit of the typed number. It is replaced on every digit, so the number commits 1.8
     * seconds after the last key.
     */
    private Runnable digitsDone;
 
    /**
     * Guide cache keyed by channel id. Each value is a pair of fetch time in epoch milliseconds (a
     * Long) and the programmes JSONArray.
     */
    private final java.util.Map<String, Object[]> guideCache
            = new java.util.HashMap<>();

    /**
     * Kept separate from handler because onStop clears every callback on that one. This way a
     * sleep timer keeps running while the activity is stopped, and is cancelled only by setSleep
     * or onDestroy.
     */
    private final android.os.Handler sleepHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * elapsedRealtime when the sleep timer fires, or 0 when it is off. sleepMenu uses it to show
     * the minutes remaining.
     */
    private long sleepAt;   

    /**
     * True while the end-of-playback state is showing. retryNow then restarts from position 0
     * instead of resuming.
     */
    private boolean restarting;   
    /**
     * Catalog scope captured in onCreate. If the live scope differs, the watchdog stops playback
     * and save writes nothing.
     */
    private String playbackScope;

    /**
     * Repeats every five seconds while in the foreground. It enforces entitlement, saves progress,
     * renews a second-slot loan and periodically refreshes the account state.
     */
    private final Runnable watchdog = new Runnable() {
        public void run() {
            // Returning here without re-posting ends the loop. onStart posts it again.
            if (!foreground) return;
            // Stops playback as soon as access is lost, the item is no longer visible in the
            // catalog, or the scope changed since playback began.
            if (!app.allowed() || !app.catalog.visible(item)
                    || !app.catalog.scope.equals(playbackScope)) { stopForService(); return; }
            // Periodic progress save, so a crash or kill loses at most about five seconds of
            // position.
            if (player != null) save();   
            // Renews the active loan once more than 60 seconds have passed. The time is stamped
            // before the call, so a slow or failing renewal is not fired again on the next tick,
            // and its failure is ignored.
            if (lentMarker != null
                    && SystemClock.elapsedRealtime() - lentAt > 60_000) {
                lentAt = SystemClock.elapsedRealtime();
                String[] p = StreamUrls.secondParts(lentMarker);
                app.io.execute(() -> {
                    try { app.secondPlay(p[0], p[1], p[2]); } catch (Exception e) {}
                });
            }

            // Refreshes at most once per RETEST_EVERY. Because the watchdog ticks every five
            // seconds, a refresh starts within about 30 seconds of the previous one, and checking
            // keeps two from overlapping.
            if (SystemClock.elapsedRealtime() - lastRefresh > RETEST_EVERY && !checking) {
                checking = true;
                lastRefresh = SystemClock.elapsedRealtime();
                app.io.execute(() -> {
                    try { app.refresh(); } catch (Exception e) {}   
                    // The same access checks run again on the UI thread with the refreshed state,
                    // before any notices are shown.
                    runOnUiThread(() -> {
                        checking = false;
                        if (!foreground) return;
                        if (!app.allowed() || !app.catalog.visible(item)
                                || !app.catalog.scope.equals(playbackScope)) { stopForService(); return; }
                        Notices.show(PlayerActivity.this, app);
                    });
                });
            }
            // Re-posts itself. onStop's removeCallbacksAndMessages and the foreground check above
            // are what end the cycle.
            handler.postDelayed(this, 5_000);
        }
    };
    /**
     * Posted 20 seconds after READY and cancelled by any error, so the counters clear only after
     * playback has held for that long.
     */
    private final Runnable resetAttempts = () -> { attempts = 0; stalls = 0; };
    /**
     * Runs when buffering has lasted StallPolicy.timeoutMs(stalls). It either re-arms because the
     * buffer is still growing, or counts a stall and re-prepares the same source or the next one.
     */
    private final Runnable stuck = () -> {
        if (player == null || !foreground || player.getPlaybackState() != Player.STATE_BUFFERING) return;

            // Slow but moving downloads are not stalls. With a base of 4,000 ms and 6,000 ms
            // buffered now, the gain of 2,000 is at least PROGRESS_MS, so the base moves to 6,000
            // and the timer re-arms without touching stalls.
            long nowBuffered = player.getTotalBufferedDuration();
            if (nowBuffered - stallBase >= PROGRESS_MS) {
                stallBase = nowBuffered;
                watchForStall();      
                return;
            }
            stalls++;
            // Keeps the on-demand position so the re-prepare resumes where the picture froze. Live
            // items always restart at the default position.
            if (!item.kind.equals("live")) position = player.getCurrentPosition();   
            // Moves to the next source when the policy says so and one exists, resetting all
            // per-source counters. Otherwise it re-prepares the same source, and the status
            // escalates with the stall count.
            if (StallPolicy.switchSource(stalls) && sourceIndex + 1 < sources.size()) {
                sourceIndex++;
                attempts = 0;
                stalls = 0;
                stallBase = 0;
                status.show(StatusKind.SEARCHING);
                syncMark();
                prepare();
            } else {
                // Clearing the base lets the watchForStall call inside prepare take a fresh
                // snapshot for the new attempt.
                stallBase = 0;
                prepare();   
                status.show(StatusKind.forStalls(stalls));
                syncMark();
            }
    };

    /**
     * Buffered duration in milliseconds; see stuck.
     */
    private static final long PROGRESS_MS = 1_500;

    /**
     * True once the current item has shown its first frame. save needs it, and it chooses
     * SWITCHING instead of CONNECTING for later loading states.
     */
    private boolean rendered;
    /**
     * True until the first frame of the current item. syncMark shows the big center mark only
     * while this holds, and switchTo sets it again.
     */
    private boolean intro = true;
    /**
     * Detail text of the last failure, shown by showDetail when the status has none of its own.
     */
    private String lastDetail = "";
    /**
     * Time of the last failure. Holding OK opens the detail only within four seconds of it.
     */
    private long lastFailAt;
    private LoadingMark centerMark;
    /**
     * A single runnable instance, so showZapUi and hideZapUi can cancel the previously scheduled
     * hide.
     */
    private final Runnable hideZapUiLater = this::hideZapUi;
    /**
     * Incremented on every switchTo. Asynchronous results compare it with the value captured when
     * they started and are dropped on a mismatch. openVlc treats a value above 0 as meaning the
     * item changed since launch.
     */
    private int channelGeneration;
    /**
     * Set from the UI mode at creation. It disables picture-in-picture on TV devices.
     */
    private boolean tvDevice;
    /**
     * Set after an HTTP 416, where the server refuses the resume offset, so the next retryNow
     * starts from 0.
     */
    private boolean restartFromBeginning;

    /**
     * Builds the screen entirely in code and captures the item, queue, resume position and scope.
     * The player is not created here; onStart creates it.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        app = (OwiApp) getApplication();
        // A missing or malformed item extra ends the activity before any UI is built, leaving item
        // null for onStart to skip.
        try { item = Catalog.Item.from(new JSONObject(getIntent().getStringExtra("item"))); }
        catch (Exception e) { finish(); return; }
        if (!app.allowed()) { finish(); return; }

        // On-demand items whose extension needs the other player are handed over right away,
        // before any UI or scope capture.
        if (!item.kind.equals("live") && VlcPlayerActivity.needs(item.ext)) {
            openVlc();
            return;
        }

        playbackScope = app.catalog.scope;
        tvDevice = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;
        // A malformed queue is ignored. Entries parsed before the bad one stay queued.
        try {
            String json = getIntent().getStringExtra("queue");
            if (json != null) {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) queue.add(Catalog.Item.from(arr.getJSONObject(i)));
            }
        } catch (Exception e) { }
        // A fresh launch resumes from the stored progress (the record's second and third slots,
        // the same position and duration that save writes) through RetryPolicy.resume. A recreated
        // activity uses the position from onSaveInstanceState instead.
        position = bundle == null
                ? RetryPolicy.resume(app.catalog.personal(item)[1],
                        app.catalog.personal(item)[2]) : bundle.getLong("position", 0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        video = new PlayerView(this);
        // The library's buffering spinner appears only while playback is requested, leaving the
        // idle and failure states to the status pill.
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);   

        video.setShowSubtitleButton(true);
        // Live items do not auto-show the controller, because taps and keys drive the zap UI
        // instead.
        video.setControllerAutoShow(!item.kind.equals("live"));
        // Keeps the last frame on screen while the player's media changes, so channel switches do
        // not flash black.
        video.setKeepContentOnPlayerReset(true);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = Ui.column(this);
        Ui.pad(top, 16);
        top.setBackgroundColor(0xCC080D19);

        LinearLayout row = Ui.row(this);
        row.addView(Ui.button(this, "‹", () -> finish()));
        title = Ui.text(this, item.name, 20, Color.WHITE);
        Ui.pad(title, 10);
        row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        top.addView(row);

        android.widget.HorizontalScrollView bar = new android.widget.HorizontalScrollView(this);
        bar.setHorizontalScrollBarEnabled(false);
        tools = Ui.row(this);
        bar.addView(tools);
        top.addView(bar);

        // Favorite toggle. A first slot of 1 means favorite, so the flag is saved inverted while
        // the stored position and duration are written back unchanged.
        tools.addView(Ui.button(this, "♡ Favorito", () -> {
            long[] record = app.catalog.personal(item);
            app.catalog.save(item, record[0] != 1, record[1], record[2], true);
            Toast.makeText(this, record[0] == 1 ? "Favorito eliminado" : "Añadido a favoritos",
                    Toast.LENGTH_SHORT).show();
        }));
        if (item.kind.equals("live")) {
            tools.addView(Ui.button(this, "Canales", () -> openChannels()));
            tools.addView(Ui.button(this, "Guía TV", () -> epg()));
            // Jumps back to the live edge by seeking to the default position of the live window.
            tools.addView(Ui.button(this, "En vivo", () -> {
                if (player != null) player.seekToDefaultPosition();
            }));
        }
        // Dialog positions map in order to fit, fill and zoom resize modes.
        tools.addView(Ui.button(this, "Imagen", () -> Ui.dialog(this)
                .setTitle("Formato de imagen")
                .setItems(new String[] { "Ajustar", "Llenar", "Ampliar" }, (dlg, pos) ->
                        video.setResizeMode(pos == 0
                                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                                : pos == 1 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM)).show()));
        tools.addView(Ui.button(this, "Calidad", () -> Ui.dialog(this)
                .setTitle("Calidad máxima · según disponibilidad")
                .setItems(new String[] { "Automática", "480p · Ahorro de datos", "720p · HD",
                                "1080p · Full HD", "2160p · 4K" }, (dlg, pos) -> {
                    ExoPlayer p = player;
                    if (p == null) return;
                    // Index 0 lifts the cap. For example, choosing 720p caps the height at 720
                    // while the width stays unbounded, so the track selector picks the best stream
                    // no taller than that.
                    int[] height = new int[] { Integer.MAX_VALUE, 480, 720, 1080, 2160 };
                    p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                            .setMaxVideoSize(Integer.MAX_VALUE, height[pos]).build());
                }).show()));
        tools.addView(Ui.button(this, "Audio y subtítulos", () -> {
            if (player != null) TrackMenu.show(this, player);
        }));
        tools.addView(Ui.button(this, "Dormir", () -> sleepMenu()));
        // The window button appears only where canPip allows it.
        if (canPip()) tools.addView(Ui.button(this, "Ventana", () -> enterPip()));
        if (item.kind.equals("live")) {
            tools.addView(Ui.button(this, "Reportar", () -> reportChannel()));
        }
        // Added only when the queue was non-empty at creation. playNext does nothing if the queue
        // has since been emptied.
        if (!queue.isEmpty()) tools.addView(Ui.button(this, "Siguiente ›", () -> playNext()));

        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        toolbar = top;
        // Live starts with the toolbar hidden. From then on the controller visibility listener
        // shows and hides it.
        if (item.kind.equals("live")) { top.setVisibility(View.GONE); }

        status = new StatusPill(this);
        // Tapping the pill retries at once. A long press opens the failure detail.
        status.setOnClickListener(v -> retryNow());
        status.setOnLongClickListener(v -> { showDetail(); return true; });
        // Big loading mark for the wait before the picture.
        centerMark = new LoadingMark(this);
        centerMark.setOnDark(true);
        FrameLayout.LayoutParams cm = new FrameLayout.LayoutParams(Ui.dp(this, 170), Ui.dp(this, 47.8327f), Gravity.CENTER);
        centerMark.setTranslationY(-Ui.dp(this, 40));
        root.addView(centerMark, cm);

        FrameLayout.LayoutParams spLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP);
        // On-demand places the pill lower, 120 dp, so it sits below the toolbar, which is visible
        // there.
        spLp.setMargins(0, Ui.dp(this, item.kind.equals("live") ? 22 : 120),
                Ui.dp(this, 22), 0);
        root.addView(status, spLp);

        // Large transient overlay that say uses for seek and channel-number feedback.
        hint = Ui.text(this, "", 30, Color.WHITE);
        hint.setTypeface(null, Typeface.BOLD);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(Ui.dp(this, 26), Ui.dp(this, 12), Ui.dp(this, 26), Ui.dp(this, 12));
        hint.setBackground(Ui.box(0xB3101828, 0));
        hint.setVisibility(View.GONE);
        root.addView(hint, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        final GestureDetector gesture = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is required for the detector to receive the rest of the
            // gesture and report double taps.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // Double tap on on-demand content seeks by thirds. The left 40 percent goes back 10 s,
            // the right 40 percent goes forward, and the middle band is consumed without seeking.
            // On a 1,000 px wide view, a tap at 300 px gives 0.3 and seeks back. Math.max guards a
            // zero width before layout.
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (item.kind.equals("live") || player == null) return false;
                float x = e.getX() / Math.max(1, video.getWidth());
                if (x < 0.4f) jump(-10_000);
                else if (x > 0.6f) jump(10_000);
                return true;
            }
            // On live items a single tap toggles the zap arrows and banner instead of the
            // controller.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (item == null || !item.kind.equals("live")) return false;
                if (channelArrows != null && channelArrows.getVisibility() == View.VISIBLE) {
                    hideZapUi();
                } else {
                    showZapUi();
                }
                return true;
            }
        });
        final boolean isLive = item.kind.equals("live");

        if (isLive) {
            channelArrows = new LinearLayout(this);
            channelArrows.setOrientation(LinearLayout.HORIZONTAL);
            channelArrows.setVisibility(View.GONE);

            channelArrows.addView(arrowButton("‹", () -> { zap(-1); showZapUi(); }));

            channelArrows.addView(wordButton("☰  Canales", () -> { hideZapUi(); openChannels(); }));

            channelArrows.addView(arrowButton("›", () -> { zap(1); showZapUi(); }));

            channelArrows.addView(wordButton("⋯  Más", () -> { hideZapUi(); video.showController(); }));
            FrameLayout.LayoutParams ca = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            ca.setMargins(0, 0, Ui.dp(this, 14), Ui.dp(this, 128));
            root.addView(channelArrows, ca);
        }
        // Live consumes every touch so the PlayerView never toggles its own controller. On-demand
        // returns false so the standard controller still reacts.
        video.setOnTouchListener((v, event) -> {
            gesture.onTouchEvent(event);
            return isLive;
        });
        // The toolbar follows the controller, so it appears and disappears with the playback
        // controls.
        video.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override public void onVisibilityChanged(int visibility) {
                top.setVisibility(visibility);
            }
        });

        if (item.kind.equals("live")) {
            zap = new ZapBanner(this);
            root.addView(zap, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

            // Choosing a channel calls switchTo. Closing the menu turns the controller back on,
            // which openChannels had turned off.
            channelMenu = new ChannelMenu(this, app, channel -> switchTo(channel));
            channelMenu.onClose = () -> { if (video != null) video.setUseController(true); };
            root.addView(channelMenu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            zap.onLogo = this::openChannels;
        }
    }

    /**
     * foreground must be true before createPlayer, because prepare returns early otherwise. item
     * is null when onCreate finished early.
     */
    @Override protected void onStart() {
        super.onStart();
        if (item == null) return;
        foreground = true;
        if (!app.allowed()) { stopForService(); return; }
        createPlayer();
        handler.post(watchdog);
    }

    /**
     * The sleep timer survives stop and start, so this is the only place besides setSleep that
     * cancels it.
     */
    @Override protected void onDestroy() {
        sleepHandler.removeCallbacksAndMessages(null);
        Notices.dismiss();
        super.onDestroy();
    }

    /**
     * Releases the player in a set order. foreground goes false first so pending background
     * callbacks drop out, progress is saved while the player still exists, the loan is returned,
     * and position and play-when-ready are captured for the player that onStart will create.
     */
    @Override protected void onStop() {
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        save();
        returnLoan();
        if (player != null) {
            position = player.getCurrentPosition();
            playing = player.getPlayWhenReady();   
            video.setPlayer(null);
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        // Before createPlayer runs, or after onStop, the last captured position is stored instead.
        bundle.putLong("position", player == null ? position : player.getCurrentPosition());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Builds a new player for each onStart. It uses HTTP with 12 s connect and 10 s read timeouts
     * and redirects allowed between http and https, decoder fallback, and a buffer of 15–45 s that
     * starts after 1.2 s or 2.5 s after a rebuffer. It then attaches the view and session and
     * prepares the current item.
     */
    private void createPlayer() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("OWIPlus/1.0 Android")
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(10_000)
                .setAllowCrossProtocolRedirects(true);

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 45_000, 1_200, 2_500)
                .build();
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .setLoadControl(loadControl)
                .build();
        // Passing true lets the player manage audio focus. Becoming-noisy handling pauses when
        // headphones are unplugged.
        player.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        // Applies saved audio and subtitle choices to the new player before any media is loaded.
        TrackMenu.restore(this, player);
        video.setPlayer(player);
        // A random id gives each new player a distinct session, since a session with the same id
        // must not already exist in the process.
        mediaSession = new MediaSession.Builder(this, player)
                .setId("owi-" + UUID.randomUUID())
                .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // On READY the stall timer stops, the status hides, and a counter reset is
                // scheduled for 20 seconds later unless an error intervenes.
                if (state == Player.STATE_READY) {
                    handler.removeCallbacks(stuck);
                    stallBase = 0;   
                    status.hide();   
                    syncMark();
                    handler.removeCallbacks(resetAttempts);
                    handler.postDelayed(resetAttempts, 20_000);
                } else if (state == Player.STATE_BUFFERING) {
                    // CONNECTING or SWITCHING is shown only when the pill is hidden, failed, or
                    // already showing one of those two. A visible RECONNECTING or SEARCHING stays
                    // up during the buffering that follows it.
                    if (status.failed() || status.getVisibility() != View.VISIBLE
                                || status.kind() == StatusKind.SWITCHING || status.kind() == StatusKind.CONNECTING) {
                            status.show(rendered ? StatusKind.SWITCHING : StatusKind.CONNECTING);
                        }
                        syncMark();   
                    // Every entry into buffering arms the stall timer, which READY later cancels.
                    watchForStall();   

                } else if (state == Player.STATE_ENDED) {
                    save();
                    // With queued episodes the up-next card takes over. Otherwise the ended state
                    // is shown and position resets, so OK or a tap plays again from the start.
                    if (!queue.isEmpty()) { offerNext(); return; }
                    restarting = true;
                    status.failure("Terminó", "", "Toca o pulsa OK para ver de nuevo");
                    syncMark();

                    position = 0;
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                handleError(error);
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) { }
            @Override public void onRenderedFirstFrame() {
                // Marks the item as rendered, which lets save start writing progress, and ends the
                // intro so the big center mark goes away.
                rendered = true;
                intro = false;   
                syncMark();
            }
        });
        prepare();
        loadNowPlaying();   

    }

    private String speedText() {
        long bytesPerSecond = DefaultBandwidthMeter.getSingletonInstance(this).getBitrateEstimate() / 8;
        return Math.max(1, bytesPerSecond / 1024) + " KB/s";
    }

    /**
     * Re-arms the watchdog keyed to total buffered progress.
     */
    private void watchForStall() {
        // Cancels any pending check first, so only one stall timer is ever queued.
        handler.removeCallbacks(stuck);
        // The snapshot is taken only when the base is 0. Re-arming from stuck after progress
        // therefore keeps the base that stuck has just raised.
        if (player != null && stallBase == 0) stallBase = player.getTotalBufferedDuration();
        // A timeout of 0 or less from StallPolicy leaves no timer armed.
        long after = StallPolicy.timeoutMs(stalls);
        if (after > 0) handler.postDelayed(stuck, after);
    }

    /**
     * Loads sources[sourceIndex] into the existing player and starts playback and stall watching.
     * Any exception, including an empty source list, ends in fail.
     */
    private void prepare() {
        if (player == null || !foreground) return;
        if (!app.allowed()) { stopForService(); return; }
        try {
            // A retry still pending would run prepare a second time, so it is removed.
            if (retry != null) handler.removeCallbacks(retry);
            // The stream list is resolved again on every call, so a refresh that changes the
            // catalog takes effect on the next retry.
            sources = app.streams(item);
            if (sourceIndex >= sources.size()) sourceIndex = 0;
            String url = sources.get(sourceIndex);
            // A second-slot marker cannot be played directly. Without a resolved URL, lend
            // resolves it in the background and calls prepare again, so this call stops here.
            if (StreamUrls.isSecond(url)) {
                String direct = lent.get(url);
                if (direct == null) { lend(url); return; }
                lentMarker = url;
                url = direct;
            }
            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaId(item.kind + ":" + item.id)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.name).build());
            // The HLS type is set explicitly for URLs that StreamUrls recognizes, so the media
            // source factory does not have to infer it from the URL.
            if (StreamUrls.hls(url)) builder.setMimeType(MimeTypes.APPLICATION_M3U8);

            // Live items start at 0 and on-demand items at the saved position.
            player.setMediaItem(builder.build(),
                    item.kind.equals("live") ? 0 : position);
            player.prepare();
            player.setPlayWhenReady(playing);
            // The status changes only when it is not already a loading state, or when it is
            // SWITCHING. An active SEARCHING or RECONNECTING label is preserved.
            if (!status.loading() || status.kind() == StatusKind.SWITCHING) {
                status.show(rendered ? StatusKind.SWITCHING : StatusKind.CONNECTING);
            }
            syncMark();
            watchForStall();   

        } catch (Exception error) {
            fail(StatusKind.failureLabel(0, false, false), Net.message(error), "Toca o pulsa OK para reintentar");
        }
    }

    /**
     * Resolves a second-slot marker through app.secondPlay on the io executor. A result that
     * arrives after a stop or a channel change is discarded by the generation check.
     */
    private void lend(String url) {
        status.show(rendered ? StatusKind.SWITCHING : StatusKind.CONNECTING);
        syncMark();
        final int generation = channelGeneration;
        String[] p = StreamUrls.secondParts(url);
        app.io.execute(() -> {
            String direct;
            Exception error;
            try { direct = app.secondPlay(p[0], p[1], p[2]); error = null; }
            catch (Exception e) { direct = null; error = e; }
            final String resolved = direct;
            final Exception failure = error;
            runOnUiThread(() -> {
                if (!foreground || generation != channelGeneration) return;
                // On success the direct URL is cached and prepare runs again. On failure the next
                // source is tried. When none is left, an HTTP 429 gets a high-demand message and
                // other errors a generic one.
                if (resolved != null) {
                    lent.put(url, resolved);
                    lentAt = SystemClock.elapsedRealtime();
                    prepare();
                } else if (sourceIndex + 1 < sources.size()) {
                    sourceIndex++;
                    prepare();
                } else {
                    boolean busy = failure instanceof Net.Failure
                            && ((Net.Failure) failure).status == 429;
                    fail(busy ? "Mucha demanda" : StatusKind.failureLabel(0, false, false),
                            busy ? "En este momento hay muchas personas viendo este contenido. Intenta de nuevo en unos minutos."
                            : Net.message(failure), "Toca o pulsa OK para reintentar");
                }
            });
        });
    }

    /**
     * Releases the second slot with one secondStop call and forgets every resolved URL. It does
     * nothing when no loan was made.
     */
    private void returnLoan() {
        if (lentMarker == null && lent.isEmpty()) return;
        app.secondStop();
        lentMarker = null;
        lent.clear();
    }

    /**
     * Hands playback to VlcPlayerActivity, forwarding the original intent extras, and closes this
     * screen.
     */
    private void openVlc() {
        Intent vlc = new Intent(this, VlcPlayerActivity.class).putExtras(getIntent());
        // After a switch to a queued episode, VLC gets that episode and what is left of the queue.
        if (channelGeneration > 0) {
            JSONArray rest = new JSONArray();
            for (Catalog.Item next : queue) rest.put(next.json());
            vlc.putExtra("item", item.json().toString()).putExtra("queue", rest.toString());
        }
        startActivity(vlc);
        finish();
    }

    /**
     * Sorts a playback error into one of four outcomes: hand-off to VlcPlayerActivity, a switch to
     * the next source, a delayed retry of the same source, or a final failure message.
     */
    private void handleError(PlaybackException error) {
    // On-demand container and decoder failures hand off to VlcPlayerActivity after saving the
    // position. Only live items go past this point with those errors.
    if (!item.kind.equals("live") && (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
        || (error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        && error.errorCode <= PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED))) {
        position = player == null ? position : player.getCurrentPosition();
        save();
        openVlc();
        return;
    }
    // Any error cancels the pending counter reset, so attempts keeps growing across rapid
    // failures.
    handler.removeCallbacks(resetAttempts);

    int code = 0;
    // Walks the cause chain for an HTTP response code. Code stays 0 when the failure was not an
    // HTTP status.
    for (Throwable t = error; t != null; t = t.getCause()) {
        if (t instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
            code = ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) t).responseCode;
            break;
        }
    }

    // Access-denied, not-found and unsupported-media responses move on to the next source after
    // 500 ms without spending retries. The generation check drops the retry if the channel changed
    // in the meantime.
    if ((code == 401 || code == 403 || code == 404 || code == 415 || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        && sourceIndex + 1 < sources.size()) {
        position = player == null ? position : player.getCurrentPosition();
        sourceIndex++;
        attempts = 0;
        status.show(StatusKind.SEARCHING); syncMark();
        final int generation = channelGeneration;
        retry = () -> { if (foreground && generation == channelGeneration) prepare(); };
        handler.postDelayed(retry, 500);
        return;
    }

    // Connection failures, timeouts, 5xx responses and falling behind the live window count as
    // network trouble for RetryPolicy.
    boolean network = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || code >= 500 || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    long delay = RetryPolicy.delay(code, attempts, network);
    position = player == null ? position : player.getCurrentPosition();
    // A negative delay means no retry of this source. The next source is tried unless the code is
    // 416, which is a position problem that another source would not help.
    if (delay < 0 && code != 416 && sourceIndex + 1 < sources.size()) {
        sourceIndex++;
        attempts = 0;
        status.show(StatusKind.SEARCHING); syncMark();
        final int generation = channelGeneration;
        retry = () -> { if (foreground && generation == channelGeneration) prepare(); };
        handler.postDelayed(retry, 500);
        return;
    }
    // Retries the same source after the policy's delay and counts the attempt.
    if (delay >= 0) {
        attempts++;
        status.show(StatusKind.RECONNECTING); syncMark();
        final int generation = channelGeneration;
        retry = () -> { if (foreground && generation == channelGeneration) prepare(); };
        handler.postDelayed(retry, delay);
        return;
    }

    // The failure message depends on the error kind. AVI is detected from the URL's extension,
    // allowing an optional query string.
    boolean unsupportedContainer = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
    boolean aviHit = unsupportedContainer && sources != null && sourceIndex < sources.size()
            && sources.get(sourceIndex).toLowerCase(java.util.Locale.ROOT).matches(".*\\.avi(\\?.*)?$");
    boolean decoding = error.errorCode >= 4000 && error.errorCode < 5000;

    restartFromBeginning = (code == 416);
    String headline, help;
    if (code == 416) {
        headline = "El servidor no permite retomar esta posición. Pulsa para reproducir desde el principio.";
        help = "Toca o pulsa OK para reiniciar";
    } else if (unsupportedContainer) {
        headline = aviHit
                ? "Este título está en formato AVI y la app todavía no puede reproducirlo. Prueba otro título."
                : "Lamentamos el inconveniente: este título no está disponible por ahora. Nuestro equipo ya trabaja para resolverlo; mientras tanto, prueba otro título.";
        help = "Toca o pulsa OK para reintentar";
    } else if (code == 401 || code == 403) {
        headline = "No pudimos validar tu acceso a este contenido. Puede que tu servicio esté por renovarse o que se esté usando en otro equipo al mismo tiempo. Escríbenos y lo revisamos contigo.";
        help = "Toca o pulsa OK para reintentar";
    } else if (code == 404 || code == 410) {
        headline = "Lamentamos el inconveniente: este contenido no está disponible por ahora.";
        help = "Toca o pulsa OK para reintentar";
    } else if (decoding) {
        headline = "Este dispositivo no puede decodificar este contenido.";
        help = "Toca o pulsa OK para reintentar";
    } else {
        headline = "No pudimos reproducir. Revisa tu conexión a internet e intenta de nuevo.";
        help = "Toca o pulsa OK para reintentar";
    }

    // The detail adds the HTTP code when there is one, the error name, and the source position,
    // for example "fuente 2/3".
    String detail = headline + "\n\n[Detalle: " + (code > 0 ? "HTTP " + code + " · " : "")
            + error.getErrorCodeName() + " · fuente " + (sourceIndex + 1) + "/"
            + Math.max(1, sources.size()) + "]";
    // An unsupported container that is not AVI is labelled as a 404, so it reads as unavailable
    // content.
    fail(StatusKind.failureLabel(unsupportedContainer ? (aviHit ? code : 404) : code, unsupportedContainer && aviHit,
            decoding),
            detail, help);
}

    /**
     * Records the failure for showDetail and the held-OK shortcut. It clears restarting, so the
     * next retry resumes instead of restarting from 0.
     */
    private void fail(String label, String detail, String help) {
        lastDetail = detail;
        lastFailAt = SystemClock.elapsedRealtime();
        restarting = false;
        status.failure(label, detail, help);
        syncMark();
    }

    /** Big loading mark: only during the initial wait before the picture. */
    private void syncMark() {
        if (centerMark == null) return;
        centerMark.setVisibility(intro && status.loading() ? View.VISIBLE : View.GONE);
    }

    /**
     * Manual retry that starts over from the first source with fresh counters. Clearing lent
     * forces second-slot URLs to be resolved again.
     */
    private void retryNow() {
        attempts = 0;
        sourceIndex = 0;
        stalls = 0;
        lent.clear();

    // Position resets only after the end of playback or an HTTP 416. Any other failure resumes
    // where it stopped.
    if (restartFromBeginning || restarting) {
        position = 0;
        restartFromBeginning = false;
        restarting = false;
    }

    status.show(StatusKind.CONNECTING); syncMark();
    prepare();
    }

    private void showDetail() {
        // Prefers the status pill's own detail and falls back to the last failure's detail. With
        // neither, no dialog appears.
        if (lastDetail.isEmpty() && status.detail().isEmpty()) return;
        AlertDialog.Builder b = Ui.dialog(this)
                .setTitle("Detalle de la conexión")
                .setMessage(status.detail().isEmpty() ? lastDetail : status.detail())
                .setPositiveButton("Cerrar", null);
        if (item.kind.equals("live")) {
            b.setNeutralButton("Reportar canal", (dlg, which) -> reportChannel());
        }
        b.show();
    }

    /**
     * Writes nothing before the first frame or after a scope change. The favorite flag is kept.
     * Live always stores position 0. An unknown duration (C.TIME_UNSET), as while a new player
     * loads, keeps the stored one.
     */
    private void save() {
        if (player == null || item == null || !rendered
                || !app.catalog.scope.equals(playbackScope)) return;   

        long[] current = app.catalog.personal(item);   

        app.catalog.save(item, current[0] == 1, item.kind.equals("live") ? 0 : player.getCurrentPosition(),
                player.getDuration() == C.TIME_UNSET ? current[2] : Math.max(0, player.getDuration()), true);
    }

    /**
     * Stops the player and closes the screen with a prompt to check the account. It is used
     * whenever access or scope checks fail.
     */
    private void stopForService() {
        if (player != null) player.stop();
        Toast.makeText(this, "Tu servicio necesita verificación. Consulta Mi cuenta.", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Moves the same player to another item. The outgoing item's progress is saved while item and
     * player still refer to it, then the loan is returned and every per-item state is reset before
     * prepare.
     */
    private void switchTo(Catalog.Item next) {
        save();
        dismissNext();
        returnLoan();
        // Only a switch from one live channel to a different one records previous, so the 0 key
        // and the last-channel key go back to it.
        if (item != null && item.kind.equals("live") && next.kind.equals("live")
                && !next.id.equals(item.id)) {
            previous = item;
        }
        // Invalidates every retry, loan and guide callback started for the old item.
        channelGeneration++;   
        if (retry != null) handler.removeCallbacks(retry);

        handler.removeCallbacks(resetAttempts);
        item = next;
        rendered = false;
        stalls = 0;
        handler.removeCallbacks(stuck);
        intro = true;
        restarting = false;
        status.hide();
        restartFromBeginning = false;
        position = 0;
        attempts = 0;
        sourceIndex = 0;
        playing = true;
        title.setText(item.name);
        prepare();
        loadNowPlaying();   
    }

    /**
     * While the channel menu is open the controller is disabled, so keys and taps reach the menu.
     * Its onClose turns the controller back on.
     */
    private void openChannels() {
        if (channelMenu == null) return;

        video.hideController();
        video.setUseController(false);
        if (toolbar != null) toolbar.setVisibility(View.GONE);
        if (zap != null) zap.hide();
        // The menu opens on the current channel's category, or on all channels when the item has
        // none.
        channelMenu.open(item.id, item.category == null || item.category.isEmpty()
                ? "Todas" : item.category);
    }

    private List<Catalog.Item> channels() {
        if (liveOrder == null || liveOrderVersion != app.catalog.policyVersion) {
            // Loads up to 10,000 live channels from every category. Their order here is the
            // numbering used by the banner, typed numbers and zapping.
            liveOrder = app.catalog.query("live", "Todas", "", 0, 10_000);
            liveOrderVersion = app.catalog.policyVersion;
        }
        return liveOrder;
    }

    /**
     * 1-based position of the channel in channels(), or 0 when it is not in the list.
     */
    private int numberOf(Catalog.Item channel) {
        List<Catalog.Item> all = channels();
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(channel.id)) return i + 1;
        return 0;
    }

    /** Translucent text tab: white text on a light-glass pill. */
    private TextView wordButton(String label, Runnable action) {
        TextView b = Ui.text(this, label, 16, Color.WHITE);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setClickable(true);
        b.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this, 46));
        lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        b.setLayoutParams(lp);
        b.setBackground(Ui.box(0x99000000, 0x66FFFFFF));   
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private TextView arrowButton(String glyph, Runnable action) {
        // Square 46 dp button that matches the height and background of the word tabs.
        TextView b = Ui.text(this, glyph, 26, Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setClickable(true);
        int size = Ui.dp(this, 46);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(size, size);
        clp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);   
        b.setLayoutParams(clp);
        b.setBackground(Ui.box(0x99000000, 0x66FFFFFF));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** Shows the zap arrows + now strip (live only). */
    private void showZapUi() {
        if (channelArrows == null || item == null || !item.kind.equals("live")) return;
        channelArrows.setVisibility(View.VISIBLE);
        loadNowPlaying();   
        // Each show restarts the 4.5-second auto-hide timer.
        handler.removeCallbacks(hideZapUiLater);
        handler.postDelayed(hideZapUiLater, 4_500);
    }

    private void hideZapUi() {
        handler.removeCallbacks(hideZapUiLater);
        if (channelArrows != null) channelArrows.setVisibility(View.GONE);
        if (zap != null) zap.hide();
    }

    /**
     * Steps through channels() with wraparound. With 50 channels, going -1 from index 0 gives (0 -
     * 1 + 50) % 50 = 49, the last one. Nothing happens when the current channel is not in the
     * list.
     */
    private void zap(int direction) {
        List<Catalog.Item> all = channels();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(item.id)) {
                switchTo(all.get((i + direction + all.size()) % all.size()));
                return;
            }
        }
    }

    /**
     * Fetches the full guide on a plain thread. The result is dropped if the activity stopped or
     * the channel changed meanwhile, and an empty channel name falls back to the item's name.
     */
    private void epg() {
        final String channelId = item.id;
        new Thread(() -> {
            try {
                JSONObject r = app.epg(channelId);
                JSONArray p = r.optJSONArray("programmes");
                String name = r.optString("channel");
                runOnUiThread(() -> {
                    if (!foreground || !item.id.equals(channelId)) return;
                    showGuide(name.isEmpty() ? item.name : name, p);
                });
            } catch (Exception error) {
                runOnUiThread(() -> { if (foreground)
                    Toast.makeText(this, Net.message(error), Toast.LENGTH_LONG).show(); });
            }
        }, "owi-guide").start();
    }

    /**
     * Lists programmes whose start and stop are epoch seconds, converted to milliseconds. The
     * entry airing now is highlighted and allows up to five description lines instead of two.
     */
    private void showGuide(String channelName, JSONArray programmes) {
        DateFormat hour = DateFormat.getTimeInstance(DateFormat.SHORT);
        long nowMs = System.currentTimeMillis();
        ScrollView s = new ScrollView(this);
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 12);
        s.addView(box);
        if (programmes == null || programmes.length() == 0) {
            box.addView(Ui.text(this,
                    "Todavía no tenemos la guía de programación de este canal. Muy pronto la agregaremos.",
                    15, Ui.MUTED));
        } else {
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject e = programmes.optJSONObject(i);
                if (e == null) continue;
                long startMs = e.optLong("start") * 1000;
                long stopMs = e.optLong("stop") * 1000;
                boolean now = startMs <= nowMs && nowMs < stopMs;
                LinearLayout entry = Ui.column(this);
                Ui.pad(entry, 10);
                entry.setFocusable(true);
                entry.setBackground(Ui.box(now ? Ui.SELECT : Color.TRANSPARENT, 0));
                TextView when = Ui.text(this, hour.format(new Date(startMs)) + " – "
                        + hour.format(new Date(stopMs)) + (now ? "   ● AHORA" : ""),
                        12, now ? Ui.ORANGE : Ui.MUTED);
                when.setTypeface(null, Typeface.BOLD);
                entry.addView(when);
                TextView name = Ui.text(this, e.optString("title"), 17, Ui.INK);
                name.setTypeface(null, now ? Typeface.BOLD : Typeface.NORMAL);

                entry.addView(name);

                String desc = e.optString("desc");
                if (!desc.isEmpty()) {
                    TextView dsc = Ui.text(this, desc, 13, Ui.MUTED);
                    dsc.setMaxLines(now ? 5 : 2);
                    dsc.setEllipsize(TextUtils.TruncateAt.END);
                    entry.addView(dsc);
                }
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                ilp.bottomMargin = Ui.dp(this, 4);
                box.addView(entry, ilp);

            }
        }
        Ui.dialog(this).setTitle("Guía · " + channelName).setView(s)
                .setPositiveButton("Cerrar", null).show();
    }

    /** Per-channel guide fetch, cached for five minutes. */
    private void guideFor(String id, java.util.function.Consumer<JSONArray> done) {
        // A cache hit younger than 300,000 ms (five minutes) answers synchronously. Otherwise the
        // callback runs later on the UI thread.
        Object[] hit = guideCache.get(id);
        if (hit != null && System.currentTimeMillis() - (Long) hit[0] < 300_000) {
            done.accept((JSONArray) hit[1]);
            return;
        }
        new Thread(() -> {
            JSONArray p = null;
            try { p = app.epg(id).optJSONArray("programmes"); } catch (Exception e) {}
            final JSONArray fp = p;
            runOnUiThread(() -> {
                // Failed fetches are not cached, so the next call tries again. The callback still
                // runs, with null.
                if (fp != null) guideCache.put(id, new Object[] { System.currentTimeMillis(), fp });
                done.accept(fp);
            });
        }, "owi-now").start();
    }

    /**
     * Shows the channel banner and looks up the programme airing now for live items. When one is
     * found, the title reads as the channel name followed by that programme's title.
     */
    private void loadNowPlaying() {
        if (item == null || !item.kind.equals("live")) return;   
        final String id = item.id;
        final String name = item.name;
        if (video != null) video.hideController();   

        // The banner stays hidden while the channel menu is open.
        if (zap != null && (channelMenu == null || !channelMenu.isOpen())) zap.show(item, numberOf(item));
        guideFor(id, p -> {
            // Drops the answer if the activity stopped or the channel changed before the guide
            // arrived.
            if (!foreground || item == null || !item.id.equals(id)) return;
            if (zap != null) zap.guide(id, p);   

            if (p == null) return;
            long now = System.currentTimeMillis();
            for (int i = 0; i < p.length(); i++) {
                JSONObject e = p.optJSONObject(i);
                if (e == null) continue;
                if (e.optLong("start") * 1000 <= now && now < e.optLong("stop") * 1000) {
                    if (title != null) title.setText(name + "  ·  " + e.optString("title"));
                    return;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private static String decode(String b64) {
        try { return new String(Base64.decode(b64, Base64.DEFAULT), "UTF-8"); }
        catch (Exception e) { return b64; }
    }

    /**
     * A single instance, so say can cancel the hide it scheduled earlier.
     */
    private final Runnable hideHint = () -> { if (hint != null) hint.setVisibility(View.GONE); };

    /**
     * Shows text on the hint overlay and restarts its hide timer, so the newest message gets its
     * full duration.
     */
    private void say(String text, long durationMs) {
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
        hint.removeCallbacks(hideHint);
        hint.postDelayed(hideHint, durationMs);
    }

    /**
     * Seeks relative to the current position, clamped to 0 and to the duration. At 5,000 ms a jump
     * of -10,000 lands on 0. With an unknown duration there is no upper bound.
     */
    private void jump(long ms) {
        if (player == null) return;
        long maxPos = player.getDuration() == C.TIME_UNSET ? Long.MAX_VALUE : player.getDuration();
        player.seekTo(Math.max(0, Math.min(maxPos, player.getCurrentPosition() + ms)));
        say(ms < 0 ? "‹‹  10 s" : "10 s  ››", 700);

    }

    /**
     * Key code whose ACTION_DOWN was handled here. Its matching ACTION_UP is consumed so the view
     * never gets a release without a press. -1 means none.
     */
    private int swallowed = -1;

    /**
     * Collects remote digits into a channel number that commits 1.8 seconds after the last key.
     * Typing 1 then 2 commits 12, the twelfth entry of channels(). A 0 as the first digit goes
     * back to the previous channel, and a fifth digit starts a new number.
     */
    private void typeDigit(int value) {
        if (digits.length() == 0 && value == 0) { backToPrevious(); return; }
        if (digits.length() >= 4) digits.setLength(0);
        digits.append(value);
        say("Canal " + digits, 2200);
        // Cancels the pending commit. With none pending, it removes a new lambda that was never
        // posted, which has no effect.
        handler.removeCallbacks(digitsDone != null ? digitsDone : () -> {});
        digitsDone = () -> {
            int n = Integer.parseInt(digits.toString());
            digits.setLength(0);
            List<Catalog.Item> all = channels();
            // Numbers outside 1 to the channel count only show a message.
            if (n < 1 || n > all.size()) { say("No existe el canal " + n, 1500); return; }
            switchTo(all.get(n - 1));
        };
        handler.postDelayed(digitsDone, 1800);
    }

    private void backToPrevious() {
        if (previous == null) { say("Aún no hay canal anterior", 1400); return; }
        switchTo(previous);
    }

    /**
     * Reports the item that was playing when the report was requested, even if the channel changes
     * before the request finishes.
     */
    private void reportChannel() {
        final Catalog.Item target = item;
        app.io.execute(() -> {
            String message;
            try {
                app.report(target);
                message = "Gracias por avisarnos. Lamentamos el inconveniente: nuestro equipo ya está trabajando para mejorarlo.";
            } catch (Exception error) { message = Net.message(error); }
            final String shown = message;
            runOnUiThread(() -> Toast.makeText(this, shown, Toast.LENGTH_LONG).show());
        });
}

    private Runnable countdown;

    /**
     * Shows one up-next card for the head of the queue and counts down to playing it.
     */
    private void offerNext() {
        if (queue.isEmpty() || nextCard != null || root == null) return;
        final Catalog.Item next = queue.get(0);
        nextSeconds = 10;

        LinearLayout card = nextCard = Ui.column(this);
        Ui.pad(card, 16);
        card.setBackground(Ui.box(0xF0101828, Ui.ORANGE));

        TextView kicker = Ui.text(this, "SIGUIENTE EPISODIO", 11, Ui.ORANGE);
        kicker.setTypeface(null, Typeface.BOLD);
        kicker.setLetterSpacing(0.12f);
        card.addView(kicker);

        // Removes everything up to the first "S01E02 - " style marker. "Show - S01E02 - Pilot"
        // becomes "Pilot". Names without that pattern are kept whole.
        String name = next.name.replaceFirst("^.*?-\\s*S\\d+E\\d+\\s*-\\s*", "");
        TextView episodeTitle = Ui.text(this, name, 17, Color.WHITE);
        episodeTitle.setTypeface(null, Typeface.BOLD);
        episodeTitle.setMaxLines(2);
        episodeTitle.setEllipsize(TextUtils.TruncateAt.END);
        episodeTitle.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 2));
        card.addView(episodeTitle);

        final TextView timer = Ui.text(this, "", 13, 0xFFD5DDEB);
        card.addView(timer);
        Ui.gap(card, 12);

        LinearLayout row = Ui.row(this);
        TextView now = Ui.button(this, "▶  Ver ahora", () -> playNext());
        TextView later = Ui.soft(Ui.button(this, "Cancelar", () -> cancelNext()));
        row.addView(now, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        l2.leftMargin = Ui.dp(this, 8);
        row.addView(later, l2);
        card.addView(row);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(this, 340), WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, Ui.dp(this, 24), Ui.dp(this, 70));

        root.addView(card, lp);
        now.requestFocus();
        countdown = new Runnable() {
            @Override public void run() {
                if (nextCard == null) return;
                timer.setText("Empieza en " + nextSeconds + " s");
                // Post-decrement shows 10 down to 0. The tick that shows 0 calls playNext, so
                // about ten seconds pass. The null check stops the loop once the card is
                // dismissed.
                if (nextSeconds-- <= 0) playNext(); else handler.postDelayed(this, 1000);


            }
        };
        handler.post(countdown);
    }

    /**
     * Stops the countdown and removes the card. Both steps are skipped when nothing is showing.
     */
    private void dismissNext() {
        if (countdown != null) handler.removeCallbacks(countdown);
        if (nextCard != null && root != null) {
            root.removeView(nextCard);
            nextCard = null;
        }
    }


    /**
     * Declining the next episode leaves the same ended state as having no queue, so OK plays the
     * current one again from 0.
     */
    private void cancelNext() {
        dismissNext();
        restarting = true;
        status.failure("Terminó", "", "Toca o pulsa OK para ver de nuevo");
        syncMark();

        position = 0;
    }

    /**
     * Takes the head of the queue off and plays it. The card is dismissed first so its countdown
     * cannot fire again.
     */
    private void playNext() {
        dismissNext();
        if (queue.isEmpty()) return;
        switchTo(queue.remove(0));
    }

    private void sleepMenu() {
        // The fourth entry turns the timer off and shows the minutes left, never less than 1. The
        // first three choices map to (which + 1) * 30, giving 30, 60 or 90 minutes.
        String running = sleepAt > 0
                ? "Desactivar (" + Math.max(1, (sleepAt - SystemClock.elapsedRealtime()) / 60_000) + " min restantes)"
                : "Desactivado";
        Ui.dialog(this)
                .setTitle("Temporizador para dormir")
                .setItems(new String[] { "En 30 minutos", "En 60 minutos", "En 90 minutos", running },
                        (dlg, which) -> setSleep(which < 3 ? (which + 1) * 30 : 0))
                .show();
    }

    /**
     * Any earlier timer is cancelled first, so only the latest choice stays active. Zero or less
     * turns the timer off.
     */
    private void setSleep(int minutes) {
        sleepHandler.removeCallbacksAndMessages(null);
        String message;
        int length;
        if (minutes <= 0) { sleepAt = 0; message = "Temporizador desactivado"; length = Toast.LENGTH_SHORT; }
        else {
            sleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L;
            sleepHandler.postDelayed(this::sleepNow, minutes * 60_000L);
            message = "La reproducción se cerrará en " + minutes + " minutos";
            length = Toast.LENGTH_LONG;
        }
        Toast.makeText(this, message, length).show();
    }

    /** Warns, then stops after 30 silent seconds. */
    private void sleepNow() {
        // Pauses and asks before closing. The dialog cannot be dismissed by back or by tapping
        // outside, and only the continue button cancels the 30-second close.
        sleepAt = 0;
        if (isFinishing() || isDestroyed()) return;
        if (player != null) player.pause();
        final AlertDialog dialog = Ui.dialog(this)
                .setTitle("¿Sigues ahí?")
                .setMessage("Cerraremos la reproducción en 30 segundos para no gastar tu conexión.")
                .setCancelable(false)
                .setPositiveButton("Seguir viendo", (dlg, which) -> {
                    sleepHandler.removeCallbacksAndMessages(null);
                    if (player != null) player.play();
                }).create();
        dialog.show();
        sleepHandler.postDelayed(() -> {
            try { dialog.dismiss(); } catch (Exception ignored) { }
            finish();
        }, 30_000);
    }

    /**
     * Picture-in-picture needs API 26, a device that is not a TV, and the system feature.
     */
    private boolean canPip() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !tvDevice
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @TargetApi(26)
    private void enterPip() {
        // Enters a 16:9 window. A refusal from the system is ignored and playback continues in
        // full screen.
        if (!canPip() || player == null) return;
        try {
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(new android.util.Rational(16, 9)).build());
        } catch (Exception e) { }
    }

    /**
     * Leaving the app while something plays moves it into a window, except while the up-next card
     * is waiting for a choice.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (player != null && player.isPlaying() && nextCard == null) enterPip();
    }

    @Override
    @TargetApi(26)
    public void onPictureInPictureModeChanged(boolean in, Configuration conf) {
        super.onPictureInPictureModeChanged(in, conf);
        // The controller and the overlays are turned off inside the small window. The up-next card
        // is dismissed there, which also stops its countdown.
        if (video != null) video.setUseController(!in);
        if (in) {   
            if (toolbar != null) toolbar.setVisibility(View.GONE);
            if (zap != null) zap.hide();
            dismissNext();
        }
    }

    /**
     * Handles keys in priority order. First come swallowed releases, then OK on a failure, then
     * the open channel menu, then live zapping keys, and finally the PlayerView and the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        boolean live = item != null && item.kind.equals("live");
        // Consumes the release of a key whose press this method already handled.
        if (event.getAction() == android.view.KeyEvent.ACTION_UP && event.getKeyCode() == swallowed) {
            swallowed = -1;
            return true;
        }

        // Outside the channel menu, the first OK press on a failed status retries. An OK held into
        // its first repeat within four seconds of a failure opens the detail.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)) {
        if (channelMenu == null || !channelMenu.isOpen()) {
            if (event.getRepeatCount() == 0 && status != null && status.failed()) {
                retryNow();
                swallowed = event.getKeyCode();
                return true;
            }

            if (event.getRepeatCount() == 1 && !lastDetail.isEmpty()
                    && SystemClock.elapsedRealtime() - lastFailAt < 4000) {
                showDetail();
                swallowed = event.getKeyCode();
                return true;
            }
        }
    }
    // While the channel menu is open it gets every key first.
    if (live && channelMenu != null && channelMenu.isOpen()) {
            return channelMenu.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
    if (live && event.getAction() == android.view.KeyEvent.ACTION_DOWN && channelMenu != null) {
        int key = event.getKeyCode();
        // Up and down zap only when the controller is not fully visible, so they still move focus
        // among the controls when it is.
        boolean controls = video != null && video.isControllerFullyVisible();
        boolean plus = key == android.view.KeyEvent.KEYCODE_CHANNEL_UP
                || key == android.view.KeyEvent.KEYCODE_MEDIA_NEXT
                || key == android.view.KeyEvent.KEYCODE_PAGE_UP
                || key == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                || (!controls && key == android.view.KeyEvent.KEYCODE_DPAD_UP);
            boolean minus = key == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || key == android.view.KeyEvent.KEYCODE_PAGE_DOWN
                || key == android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
                || (!controls && key == android.view.KeyEvent.KEYCODE_DPAD_DOWN);
            if (key >= android.view.KeyEvent.KEYCODE_0 && key <= android.view.KeyEvent.KEYCODE_9) {
                typeDigit(key - android.view.KeyEvent.KEYCODE_0); swallowed = key; return true;
            }
            if (key == android.view.KeyEvent.KEYCODE_LAST_CHANNEL) {
                backToPrevious(); swallowed = key; return true;
            }

            if (plus)  { zap(1);  swallowed = key; return true; }
            if (minus) { zap(-1); swallowed = key; return true; }
            // With the controls hidden, OK and left open the channel menu and right or menu show
            // the controller.
            if (!controls && (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    || key == android.view.KeyEvent.KEYCODE_ENTER
                    || key == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                    || key == android.view.KeyEvent.KEYCODE_DPAD_LEFT)) {
                openChannels();
                swallowed = key;
                return true;
            }
            if (key == android.view.KeyEvent.KEYCODE_INFO) {
                loadNowPlaying();
                swallowed = key;
                return true;
            }
            if (!controls && (key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == android.view.KeyEvent.KEYCODE_MENU)) {
        video.showController();
        swallowed = key;
        return true;
    }
            if (key == android.view.KeyEvent.KEYCODE_GUIDE) {
                epg();
                swallowed = key;
                return true;
            }

    }
    // The PlayerView gets remaining keys before the default handling, so media and seek keys work
    // on-demand.
    if (video != null && video.dispatchKeyEvent(event)) return true;
    return super.dispatchKeyEvent(event);
}

    /**
     * Back closes the innermost layer first: up-next card, channel menu, then the live controller.
     * Only after that does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (nextCard != null) { cancelNext(); return; }
        if (channelMenu != null && channelMenu.isOpen()) { channelMenu.close(); return; }
    if (item != null && item.kind.equals("live")
            && video != null && video.isControllerFullyVisible()) {
        video.hideController();
        return;
    }
    finish();
}
}
