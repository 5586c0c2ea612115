/*
 * Plays one catalog item, then any items queued after it, through LibVLC in a full-screen activity
 * with its own overlay of controls. onCreate reads the item and queue from intent extras, works
 * out the resume position, builds the views and creates the player. onStart attaches the video
 * layout and opens media on first start, and onStop saves progress and pauses. open asks the app
 * for the item's sources and plays the current one; player errors step to the next source, and end
 * of media marks the item complete and moves on through the queue. A sleep timer,
 * picture-in-picture and D-pad key handling sit on top of the same player and overlay.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcPlayerActivity extends Activity {
    /**
     * Container names are kept in lower case; needs lower-cases its input before comparing against
     * them.
     */
    private static final String[] FORMATS = {"avi", "wmv", "divx", "rm", "rmvb", "asf"};

    /**
     * Carries the hide, autosave and source-retry callbacks; onDestroy clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Items to play after the current one, consumed from the front by finished; filled only in
     * onCreate.
     */
    private final List<Catalog.Item> queue = new ArrayList<>();

    private LibVLC lib;
    private MediaPlayer player;
    private VLCVideoLayout layout;
    private boolean attached;
    private OwiApp app;
    private Catalog.Item item;
    /**
     * Replaced on every open by the list from app.streams; a resolved direct URL may replace one
     * entry, but the size stays the same, so problem's index checks still hold.
     */
    private List<String> sources = Collections.emptyList();
    /**
     * Catalog scope captured at creation; save writes nothing once the catalog's scope differs
     * from it.
     */
    private String scope = "";
    private int sourceIndex;
    /**
     * Milliseconds: the resume target before playback starts, then the last time reported by
     * TimeChanged.
     */
    private long position;
    private long length;
    /**
     * Reset by open and set on the first Playing event after it; gates both the resume seek and
     * every save.
     */
    private boolean resumed;
    /**
     * Set when the player could not be created or every source failed; it stops onStart from
     * resuming and hides buffering notices.
     */
    private boolean failed;
    private boolean paused;

    private FrameLayout root;
    private FrameLayout controls;
    private LinearLayout tools;
    private TextView pause;
    private TextView favorite;
    private TextView notice;
    private TextView title;
    private SeekBar bar;
    private TextView clock;
    /**
     * True while the seek thumb is dragged, so TimeChanged events do not move the bar under the
     * finger.
     */
    private boolean seeking;
    private boolean tvDevice;
    private boolean inWindow;
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime deadline of the sleep timer, or 0 when no timer is set.
     */
    private long sleepAt;

    private final Runnable hide = () -> {
        // Focus is cleared first so no hidden button keeps D-pad focus and onToolbar stops
        // treating keys as toolbar navigation.
        View focused = getCurrentFocus();
        if (focused != null) focused.clearFocus();
        controls.setVisibility(View.GONE);
    };

    /**
     * Reposts itself every 15 s; onStart starts the chain and onStop removes it.
     */
    private final Runnable autosave = new Runnable() {
        @Override public void run() {
            save();
            handler.postDelayed(this, 15_000L);
        }
    };

    /**
     * Matches the container name against FORMATS ignoring case, so "AVI" gives true, "mp4" gives
     * false and null gives false.
     */
    static boolean needs(String container) {
        if (container == null) return false;
        String key = container.toLowerCase(Locale.ROOT);
        for (String candidate : FORMATS) if (candidate.equals(key)) return true;
        return false;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (OwiApp) getApplication();
        try {
            // Any exception while reading or parsing the item extra ends the activity before
            // anything is built.
            item = Catalog.Item.from(new JSONObject(getIntent().getStringExtra("item")));
        } catch (Exception e) {
            finish();
            return;
        }
        // Checked again in open, so a later start also stops when access is no longer allowed.
        if (!app.allowed()) {
            finish();
            return;
        }
        scope = app.catalog.scope;
        // Television mode turns off the picture-in-picture button through canPip.
        tvDevice = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        try {
            String raw = getIntent().getStringExtra("queue");
            if (raw != null) {
                JSONArray array = new JSONArray(raw);
                // A parse error stops the loop; items added before it stay in the queue.
                for (int i = 0; i < array.length(); i++) queue.add(Catalog.Item.from(array.getJSONObject(i)));
            }
        } catch (Exception ignored) {}
        // A recreated activity keeps its saved position; otherwise the stored position and length
        // (personal entries 1 and 2, as written by save) go through RetryPolicy.resume.
        position = saved != null ? saved.getLong("position", 0L) : RetryPolicy.resume(app.catalog.personal(item)[1], app.catalog.personal(item)[2]);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Views are built before the player so that say can show the error if the player cannot be
        // created.
        build();
        try {
            ArrayList<String> args = new ArrayList<>();
            args.add("--http-reconnect");
            args.add("--no-drop-late-frames");
            args.add("--no-skip-frames");
            lib = new LibVLC(this, args);
            player = new MediaPlayer(lib);
        } catch (Throwable cause) {
            // On failure player stays null; onStart returns early and the other actions check for
            // null.
            say("No se pudo iniciar el reproductor en este equipo.\n\n[Detalle: " + cause.getClass().getSimpleName() + "]");
            failed = true;
            return;
        }
        player.setEventListener(this::onEvent);
    }

    /**
     * Builds the view tree: black root, the video layout, a centered notice, and a translucent
     * overlay with the header, a scrolling tools rail, the seek row and transport buttons.
     */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);
        layout = new VLCVideoLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        notice = Ui.text(this, "", 16, Ui.WHITE);
        notice.setGravity(Gravity.CENTER);
        Ui.pad(notice, 24);
        notice.setVisibility(View.GONE);
        root.addView(notice, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        controls = new FrameLayout(this);
        controls.setBackgroundColor(0x66000000);
        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(top, 12);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(button("‹", this::finish));
        title = Ui.text(this, item.name, 18, Ui.WHITE);
        title.setSingleLine(true);
        title.setPadding(Ui.dp(this, 14), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(head);
        HorizontalScrollView railScroll = new HorizontalScrollView(this);
        railScroll.setHorizontalScrollBarEnabled(false);
        tools = new LinearLayout(this);
        railScroll.addView(tools);
        top.addView(railScroll);
        favorite = button(isFavorite() ? "♥ Favorito" : "♡ Favorito", this::toggleFavorite);
        tools.addView(favorite);
        tools.addView(button("Imagen", this::pictureMenu));
        tools.addView(button("Audio", this::audioMenu));
        tools.addView(button("Subtítulos", this::subtitleMenu));
        tools.addView(button("Dormir", this::sleepMenu));
        // tvDevice is already set because build runs after it in onCreate.
        if (canPip()) tools.addView(button("Ventana", this::enterWindow));
        tools.addView(button("Reportar", this::report));
        // Added only when the queue is non-empty at build time; once the queue runs out, the
        // button leads finished to close the activity.
        if (!queue.isEmpty()) tools.addView(button("Siguiente ›", this::finished));
        controls.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout lower = new LinearLayout(this);
        lower.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(lower, 14);
        LinearLayout seekRow = new LinearLayout(this);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        bar = new SeekBar(this);
        // Progress is per mille of length: with length 600000 ms, progress 250 means 150000 ms.
        bar.setMax(1000);
        // Kept out of focus so D-pad left and right reach onKeyDown and jump instead of moving the
        // thumb.
        bar.setFocusable(false);
        seekRow.addView(bar, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        clock = Ui.text(this, "0:00 / 0:00", 13, Ui.WHITE);
        clock.setPadding(Ui.dp(this, 12), 0, 0, 0);
        seekRow.addView(clock);
        lower.addView(seekRow);
        LinearLayout transport = new LinearLayout(this);
        transport.setGravity(Gravity.CENTER);
        transport.addView(button("« 10 s", () -> jump(-10_000L)));
        pause = button("Pausa", this::toggle);
        transport.addView(pause);
        transport.addView(button("10 s »", () -> jump(10_000L)));
        lower.addView(transport);
        controls.addView(lower, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int value, boolean user) {
                // Only previews the target time while dragging; the seek itself waits for the
                // thumb to be released.
                if (user && length > 0) clock.setText(format(length * value / 1000L) + " / " + format(length));
            }
            @Override public void onStartTrackingTouch(SeekBar seek) {
                seeking = true;
                handler.removeCallbacks(hide);
            }
            @Override public void onStopTrackingTouch(SeekBar seek) {
                seeking = false;
                // With length 600000 and progress 250 this seeks to 150000 ms; with no known
                // length nothing happens.
                if (player != null && length > 0) player.setTime(length * seek.getProgress() / 1000L);
                showControls();
            }
        });
        // Tapping the video toggles the overlay, and tapping the overlay's own background hides
        // it.
        root.setOnClickListener(view -> {
            if (controls.getVisibility() == View.VISIBLE) controls.setVisibility(View.GONE);
            else showControls();
        });
        controls.setOnClickListener(view -> controls.setVisibility(View.GONE));
    }

    /**
     * Wraps each action so every press also shows the overlay again and restarts its hide timer.
     */
    private TextView button(String label, Runnable action) {
        TextView view = Ui.button(this, label, () -> {
            action.run();
            showControls();
        });
        view.setFocusable(true);
        view.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
        view.setLayoutParams(params);
        return view;
    }

    private void showControls() {
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        // Any earlier hide is dropped first, so the overlay stays 4.5 s after the latest
        // interaction.
        handler.postDelayed(hide, 4500L);
    }

    private static String format(long milliseconds) {
        // 3725000 ms gives 3725 s and "1:02:05"; 65000 ms gives "1:05"; negative values show as
        // "0:00".
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60) : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override protected void onStart() {
        super.onStart();
        if (player == null) return;
        if (!attached) {
            // attached tracks whether the layout is bound, since onStop detaches it and the next
            // onStart binds it again.
            player.attachViews(layout, null, true, false);
            attached = true;
        }
        // The media is opened only on the first start. Later starts resume playback unless the
        // user had paused or it failed.
        if (player.getMedia() == null) open();
        else if (!paused && !failed) player.play();
        // Periodic saving runs only between onStart and onStop.
        handler.postDelayed(autosave, 15_000L);
        showControls();
    }

    @Override protected void onStop() {
        if (player != null) {
            // Saves before pausing, while getTime still gives the current playback time.
            save();
            player.pause();
            handler.removeCallbacks(autosave);
            if (attached) {
                player.detachViews();
                attached = false;
            }
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (item != null) {
            // Items that isSecond matches get app.secondStop when the activity ends.
            if (Catalog.isSecond(item.id)) app.secondStop();
        }
        handler.removeCallbacksAndMessages(null);
        sleepHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                // The listener is dropped before release so no event reaches the views during
                // teardown; the player is released before the LibVLC instance it was built from.
                player.setEventListener(null);
                player.release();
            } catch (Throwable ignored) {}
        }
        if (lib != null) {
            try { lib.release(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Without a player the last known position is kept, so a recreated activity can still
        // resume.
        state.putLong("position", player == null ? position : player.getTime());
        super.onSaveInstanceState(state);
    }

    private void open() {
        if (!app.allowed()) {
            finish();
            return;
        }
        try {
            // If the sources cannot be fetched, the error is shown and nothing plays.
            sources = app.streams(item);
        } catch (Exception e) {
            say(Net.message(e));
            return;
        }
        // An index left over from a previous, longer list starts again from the first source.
        if (sourceIndex >= sources.size()) sourceIndex = 0;
        // Clearing resumed makes the next Playing event seek to position again for this source or
        // item.
        resumed = false;
        failed = false;
        say("Cargando…");
        title.setText(item.name);
        String source = sources.get(sourceIndex);
        if (StreamUrls.isSecond(source)) {
            String[] parts = StreamUrls.secondParts(source);
            // Sources that need resolving are handled on app.io; the direct URL is applied back on
            // the UI thread.
            app.io.execute(() -> {
                try {
                    String direct = app.secondPlay(parts[0], parts[1], parts[2]);
                    runOnUiThread(() -> {
                        // The activity may be closing or have no player by the time resolution
                        // finishes.
                        if (isFinishing() || player == null) return;
                        // Copied before replacing the entry, so the list returned by streams is
                        // not modified.
                        sources = new ArrayList<>(sources);
                        sources.set(sourceIndex, direct);
                        playUrl(direct);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> say(Net.message(e)));
                }
            });
            return;
        }
        playUrl(source);
    }

    private void playUrl(String url) {
        // Each open builds a new Media with a 4000 ms network cache and its own user agent.
        Media media = new Media(lib, Uri.parse(url));
        media.addOption(":network-caching=4000");
        media.addOption(":http-user-agent=OWIPlus/1.0 Android");
        player.setMedia(media);
        // The local Media reference is released once it has been handed to the player.
        media.release();
        player.play();
    }

    private void onEvent(MediaPlayer.Event event) {
        // Routes player events to the views and to the retry, next-item and resume logic.
        switch (event.type) {
            case MediaPlayer.Event.LengthChanged:
                length = event.getLengthChanged();
                break;
            case MediaPlayer.Event.TimeChanged:
                position = event.getTimeChanged();
                if (!seeking && length > 0) {
                    // With position 150000 and length 600000 the bar shows 250.
                    bar.setProgress((int) (position * 1000 / length));
                    clock.setText(format(position) + " / " + format(length));
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                problem();
                break;
            case MediaPlayer.Event.EndReached:
                finished();
                break;
            case MediaPlayer.Event.Playing:
                notice.setVisibility(View.GONE);
                failed = false;
                paused = false;
                pause.setText("Pausa");
                if (!resumed) {
                    resumed = true;
                    // Seeks only once per open and only when the target is past 5 s, so short
                    // stored positions play from the start.
                    if (position > 5_000L) player.setTime(position);
                }
                break;
            case MediaPlayer.Event.Paused:
                // The pause that onStop makes arrives after it, detached: it is not the user's, so
                // the next onStart still resumes.
                if (attached) paused = true;
                pause.setText("Reanudar");
                break;
            case MediaPlayer.Event.Buffering:
                // Shows the buffering percentage while it is below 100 and not paused; at 100 the
                // notice is hidden unless an error message is showing.
                if (!failed && event.getBuffering() < 100 && !paused) say("Cargando… " + Math.round(event.getBuffering()) + "%");
                else if (!failed) notice.setVisibility(View.GONE);
                break;
        }
    }

    private void problem() {
        // Moves to the next source after 400 ms; once none are left, it marks the failure and
        // waits for a tap on the notice.
        if (sourceIndex + 1 < sources.size()) {
            sourceIndex++;
            say("Buscando otra fuente…");
            handler.postDelayed(() -> {
                if (player != null && !isFinishing()) open();
            }, 400L);
        } else {
            failed = true;
            say("Lamentamos el inconveniente: este título no se pudo reproducir. Nuestro equipo ya está al pendiente.\n\nToca la pantalla para volver a intentar.");
            notice.setOnClickListener(view -> {
                // The listener is removed first so one tap starts one retry from the first source.
                notice.setOnClickListener(null);
                sourceIndex = 0;
                open();
            });
        }
    }

    private void finished() {
        // Saves with complete set, which stores the full length as the position, before item
        // changes.
        save(true);
        if (queue.isEmpty()) finish();
        else {
            item = queue.remove(0);
            favorite.setText(isFavorite() ? "♥ Favorito" : "♡ Favorito");
            // The next item resumes from its own stored position and starts from its first source.
            position = RetryPolicy.resume(app.catalog.personal(item)[1], app.catalog.personal(item)[2]);
            sourceIndex = 0;
            open();
        }
    }

    private void say(String message) {
        notice.setText(message);
        notice.setVisibility(View.VISIBLE);
    }

    private void save() {
        save(false);
    }

    private void save(boolean complete) {
        // Nothing is written without a player or item, after a scope change, or before playback
        // has started for this open.
        if (player == null || item == null || !app.catalog.scope.equals(scope) || !resumed) return;
        long current = complete ? length : player.getTime();
        // A zero time is skipped for periodic saves but still written for a completed item.
        if (current <= 0 && !complete) return;
        long[] personal = app.catalog.personal(item);
        // The favorite flag is read back and written unchanged, so saving progress never toggles
        // it.
        app.catalog.save(item, personal[0] == 1L, current, Math.max(0L, length), true);
    }

    private void toggle() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
    }

    private void jump(long delta) {
        if (player != null && length > 0) {
            // Clamped to 0 and length minus 1 s: with length 600000 and time 595000, +10000 lands
            // on 599000, not past the end.
            player.setTime(Math.max(0, Math.min(length - 1_000L, player.getTime() + delta)));
        }
    }

    /**
     * Receives the id of the track chosen in the tracks dialog.
     */
    private interface Pick {
        void use(int id);
    }

    private void audioMenu() {
        MediaPlayer.TrackDescription[] tracks = player == null ? null : player.getAudioTracks();
        tracks("Idioma del audio", tracks, player == null ? -1 : player.getAudioTrack(), id -> player.setAudioTrack(id));
    }

    private void subtitleMenu() {
        MediaPlayer.TrackDescription[] tracks = player == null ? null : player.getSpuTracks();
        tracks("Subtítulos", tracks, player == null ? -1 : player.getSpuTrack(), id -> player.setSpuTrack(id));
    }

    /**
     * Lists the tracks in a single-choice dialog, pre-checking the current one, or the first when
     * none matches; id -1 is labelled as disabled.
     */
    private void tracks(String titleText, MediaPlayer.TrackDescription[] tracks, int current, Pick picked) {
        if (tracks == null || tracks.length == 0) {
            Toast.makeText(this, "Este título no trae opciones.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[tracks.length];
        int checked = 0;
        for (int i = 0; i < tracks.length; i++) {
            labels[i] = tracks[i].id == -1 ? "Desactivado" : tracks[i].name;
            // When no track has the current id, the first row stays checked.
            if (tracks[i].id == current) checked = i;
        }
        Ui.dialog(this).setTitle(titleText).setSingleChoiceItems(labels, checked, (dialog, index) -> {
            picked.use(tracks[index].id);
            dialog.dismiss();
        }).show();
    }

    private boolean isFavorite() {
        return app.catalog.personal(item)[0] == 1L;
    }

    private void toggleFavorite() {
        // Flips the flag while keeping the stored position and length; the label and the toast
        // both follow from the old value.
        long[] personal = app.catalog.personal(item);
        app.catalog.save(item, personal[0] != 1L, personal[1], personal[2], true);
        favorite.setText(personal[0] != 1L ? "♥ Favorito" : "♡ Favorito");
        Toast.makeText(this, personal[0] == 1L ? "Favorito eliminado" : "Añadido a favoritos", Toast.LENGTH_SHORT).show();
    }

    private void pictureMenu() {
        Ui.dialog(this).setTitle("Formato de imagen").setItems(new String[]{"Ajustar", "Llenar", "Ampliar"}, (dialog, index) -> {
            // Rows 0, 1 and 2 map to best fit, fill and fit screen.
            if (player != null) player.setVideoScale(index == 0 ? MediaPlayer.ScaleType.SURFACE_BEST_FIT : index == 1 ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
        }).show();
    }

    private void report() {
        // Captured before the background task, since finished may replace item while the report is
        // sent.
        Catalog.Item current = item;
        app.io.execute(() -> {
            String text;
            try {
                app.report(current);
                text = "Gracias por avisarnos. Lamentamos el inconveniente: nuestro equipo ya está trabajando para mejorarlo.";
            } catch (Exception e) {
                text = Net.message(e);
            }
            final String message = text;
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        });
    }

    private void sleepMenu() {
        // The last row shows remaining whole minutes, at least 1: 45 min left shows 45, 20 s left
        // shows 1.
        String[] options = {"En 30 minutos", "En 60 minutos", "En 90 minutos", sleepAt > 0 ? "Desactivar (" + Math.max(1, (sleepAt - SystemClock.elapsedRealtime()) / 60_000L) + " min restantes)" : "Desactivado"};
        // Rows 0 to 2 give 30, 60 and 90 minutes; the last row gives 0, which turns the timer off.
        Ui.dialog(this).setTitle("Temporizador para dormir").setItems(options, (dialog, which) -> setSleep(which < 3 ? (which + 1) * 30 : 0)).show();
    }

    private void setSleep(int minutes) {
        // Drops any earlier timer or pending close before setting the new state.
        sleepHandler.removeCallbacksAndMessages(null);
        String text;
        int duration;
        if (minutes <= 0) {
            sleepAt = 0;
            text = "Temporizador desactivado";
            duration = Toast.LENGTH_SHORT;
        } else {
            sleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L;
            sleepHandler.postDelayed(this::sleepNow, minutes * 60_000L);
            text = "La reproducción se cerrará en " + minutes + " minutos";
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(this, text, duration).show();
    }

    private void sleepNow() {
        // Pauses and asks the user; unless they choose to keep watching within 30 s, the dialog
        // closes and the activity finishes.
        sleepAt = 0;
        if (isFinishing() || isDestroyed()) return;
        if (player != null) player.pause();
        AlertDialog dialog = Ui.dialog(this)
                .setTitle("¿Sigues ahí?")
                .setMessage("Cerraremos la reproducción en 30 segundos para no gastar tu conexión.")
                .setCancelable(false)
                .setPositiveButton("Seguir viendo", (d, which) -> {
                    // Cancels the pending close before playback resumes.
                    sleepHandler.removeCallbacksAndMessages(null);
                    if (player != null) player.play();
                })
                .create();
        dialog.show();
        sleepHandler.postDelayed(() -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {}
            finish();
        }, 30_000L);
    }

    private boolean canPip() {
        // Requires Android O or later, a non-television device and the picture-in-picture system
        // feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !tvDevice && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void enterWindow() {
        if (!canPip()) return;
        try {
            // Requests a 16:9 window.
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
        } catch (Exception ignored) {}
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app during playback moves it into a small window; a paused player does not.
        if (player != null && player.isPlaying()) enterWindow();
    }

    @Override public void onPictureInPictureModeChanged(boolean active, Configuration config) {
        super.onPictureInPictureModeChanged(active, config);
        // In window mode the overlay is hidden and its timer dropped, so it does not cover the
        // small video.
        inWindow = active;
        if (active) {
            handler.removeCallbacks(hide);
            controls.setVisibility(View.GONE);
        }
    }

    private boolean onToolbar() {
        View focused = getCurrentFocus();
        // True only when the overlay is visible and a focusable TextView other than root has
        // focus, which matches the buttons made by button.
        return focused != null && controls.getVisibility() == View.VISIBLE && focused != root && focused.isFocusable() && focused instanceof TextView;
    }

    @Override public boolean onKeyDown(int code, KeyEvent key) {
        // While a visible control button has focus, navigation keys are left to the default focus handling.
        if ((code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN) && onToolbar()) {
            showControls();
            return false;
        }
        // Space, media play-pause and, when no toolbar button has focus, Enter and D-pad center
        // toggle playback.
        if (code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_DPAD_CENTER) {
            toggle();
            showControls();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (player != null) player.play();
            showControls();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (player != null) player.pause();
            showControls();
            return true;
        }
        // Without toolbar focus, left and right seek by 10 s; fast forward and rewind below use 30
        // s.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            jump(-10_000L);
            showControls();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            jump(10_000L);
            showControls();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) {
            showControls();
            // Menu and D-pad up put focus on the first tool, the favorite button, to start toolbar
            // navigation.
            if (tools.getChildCount() > 0) tools.getChildAt(0).requestFocus();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            showControls();
            if (tools.getChildCount() > 0) tools.getChildAt(0).requestFocus();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            showControls();
            // D-pad down puts focus on the pause button in the transport row.
            pause.requestFocus();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            jump(30_000L);
            showControls();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            jump(-30_000L);
            showControls();
            return true;
        }
        return super.onKeyDown(code, key);
    }
}
