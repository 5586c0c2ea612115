package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/** The on-demand and live player and losing the licence while playing, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PlayerTest {
    /**
     * First %s is the kind, second the file name; the doubled percent signs come out of
     * String.format as single ones, so expected URLs keep the percent-encoded segment.
     */
    static final String LINE = "https://provider.example:8443/%s/owi-demo/prueba%%202026%%2B/%s";
    TestApp app;
    /**
     * Set by play(); tests that open a second player destroy this one first.
     */
    ActivityController<PlayerActivity> controller;
    View root;

    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /** Begins behind the licence check, with the provider's catalogue as a sync stores it. */
    @Before public void catalog() throws Exception {
        // The cast holds because @Config names TestApp as the application.
        app = (TestApp) RuntimeEnvironment.getApplication();
        // The licence is granted before any activity opens, so the player starts past the check.
        app.grant(TestApp.active());
        JSONObject data = StandIns.data("provider");
        // The panel's curation is stored before the three lists.
        app.catalog.applyPolicy(StandIns.data("panel").getJSONObject("curation"));
        app.catalog.replace("live", data.getJSONArray("live_streams"), data.getJSONArray("live_categories"));
        app.catalog.replace("movie", data.getJSONArray("vod_streams"), data.getJSONArray("vod_categories"));
        app.catalog.replace("series", data.getJSONArray("series"), data.getJSONArray("series_categories"));
    }

    /** ExoPlayer keeps the decoders it found for the process; a test's own ones go with it. */
    @After public void forgetDecoders() { MediaCodecUtil.clearDecoderInfoCache(); }

    /**
     * Queries the kind under "Todas" with an empty search and returns the entry with this id; a
     * missing id fails the test naming kind and id.
     */
    Catalog.Item item(String kind, String id) {
        for (Catalog.Item item : app.catalog.query(kind, "Todas", "", 0, 100)) if (item.id.equals(id)) return item;
        throw new AssertionError(kind + " " + id);
    }

    /** The player as the app opens it: the item and the JSON queue of what follows. */
    PlayerActivity play(Catalog.Item item, Catalog.Item... queue) {
        // Queued items are serialized as one JSON array string, the form the activity reads from
        // its "queue" extra.
        JSONArray next = new JSONArray();
        for (Catalog.Item value : queue) next.put(value.json());
        // setup() takes the activity through create, start, resume and visible, so it is already
        // loading when play() returns.
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("item", item.json().toString()).putExtra("queue", next.toString())).setup();
        // Views are searched from the activity's decor view; dialogs have their own windows and
        // are read through dialog().
        root = controller.get().getWindow().getDecorView();
        return controller.get();
    }

    /**
     * Read from the first PlayerView each time, so it follows whatever player the view holds.
     */
    Player player() { return Screens.first(root, PlayerView.class).getPlayer(); }

    /**
     * Throws when nothing is loaded yet; the loan test waits for a media item before calling it.
     */
    String url() { return player().getCurrentMediaItem().localConfiguration.uri.toString(); }

    /**
     * The pill's shown texts joined with single spaces, so a title and its hint line compare as
     * one string.
     */
    String pill() { return String.join(" ", texts(Screens.first(root, StatusPill.class))); }

    /** Moves the clock in steps with a short real pause, so ExoPlayer's loads and the app's threads go on. */
    static void run(String what, long stepMs, BooleanSupplier condition) {
        // The 30 s cap is real time, independent of the simulated clock.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            // idleFor moves the simulated clock by stepMs and runs due tasks; the 2 ms sleep gives
            // ExoPlayer's playback and loader threads real time. The condition is checked before
            // the first step, so nothing runs if it already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    void ready() { run("playback", 20, () -> player().getPlaybackState() == Player.STATE_READY); }

    /** Shows the controller, whose visibility the tool bar follows, then clicks a tool. */
    void tool(String name) {
        // Without this the tool bar is hidden and click() would not find the tool, since Screens
        // skips views that are not visible.
        Screens.first(root, PlayerView.class).showController();
        click(root, name);
    }

    /**
     * The latest dialog Robolectric saw; null before any dialog has opened, which the guide wait
     * checks.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    JSONObject device() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(StandIns.work(), "state.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject(new JSONObject(app.vault.get("identity")).getString("id"));
    }

    @Test public void theFirstCandidatePlaysToTheEnd() throws Exception {
        Catalog.Item movie = item("movie", "2001");
        play(movie);
        assertEquals(String.format(LINE, "movie", "2001.mp4"), url());
        // The URL matches both the template and the first of app.streams(movie), so the first
        // candidate was used.
        assertEquals(app.streams(movie).get(0), url());
        run("the end", 20, () -> player().getPlaybackState() == Player.STATE_ENDED);
        assertEquals("Terminó Toca o pulsa OK para ver de nuevo", pill());
        // OK on the ended pill plays again from the start.
        Screens.first(root, StatusPill.class).performClick();
        // Checked right after the click, before any looper step: the restart seeks to 0 at once.
        assertEquals(0, player().getCurrentPosition());
        ready();
    }

    @Test public void aDeadSourceMovesToTheNextAndAfterTheLastTheNoticeShows() throws Exception {
        play(item("movie", "2002"));
        // The mirror is the first candidate; the run below waits for the fallback to the
        // provider's own line.
        assertEquals("https://provider.example:8443/movie/espejo/caido/2002.mp4", url());
        run("the next source", 20, () -> url().equals(String.format(LINE, "movie", "2002.mp4")));
        ready();
        // The first player is destroyed before a second one opens in the same test.
        controller.pause().stop().destroy();

        play(item("movie", "2005"));
        // 2005 has a single source that answers 404, so after it the notice shows with no further
        // source.
        run("the notice", 20, () -> Screens.first(root, StatusPill.class).failed());
        assertEquals("No disponible Toca o pulsa OK para reintentar", pill());
        // A long click on the failed pill opens the detail dialog whose message ends with status,
        // error code and source count.
        Screens.first(root, StatusPill.class).performLongClick();
        assertTrue(shadowOf(dialog()).getMessage().toString()
                .endsWith("[Detalle: HTTP 404 · ERROR_CODE_IO_BAD_HTTP_STATUS · fuente 1/1]"));
    }

    /** Another device's call to the panel's second list. */
    static void other(String device, String action) throws Exception {
        // Imitates another device on the panel's second-list endpoint: "second_play" takes one
        // place, "second_stop" gives it back.
        Net.request("https://api.control.example/api/native.php", new JSONObject().put("action", action)
                .put("device_id", device).put("secret", "s").put("kind", "movie").put("id", "8000000000002").put("ext", "mp4"));
    }

    @Test public void aSecondListTitleBorrowsItsUrlFromThePanelAndGivesItBack() throws Exception {
        // Installs the panel's second list under its own revision, so the title below exists.
        app.catalog.applySecond(new JSONObject().put("revision", "segunda-1")
                .put("movie", StandIns.data("panel").getJSONObject("second").getJSONArray("movie")));
        // Both places are taken: the panel refuses the loan.
        for (String device : new String[] { "otro-1", "otro-2" }) other(device, "second_play");
        // Both places are held, so the panel refuses this device's loan.
        play(item("movie", "8000000000001"));
        run("the refusal", 20, () -> Screens.first(root, StatusPill.class).failed());
        assertEquals("Mucha demanda Toca o pulsa OK para reintentar", pill());
        // The places are given back so the retry can get a loan.
        for (String device : new String[] { "otro-1", "otro-2" }) other(device, "second_stop");

        // Clicking the failed pill retries.
        Screens.first(root, StatusPill.class).performClick();
        run("the loan", 20, () -> player().getCurrentMediaItem() != null);
        // The loaned URL points at a different path and file id than the title's own id.
        assertEquals("https://provider.example:8443/movie/owi-segunda/lista-b/2001.mp4", url());
        assertEquals("8000000000001", device().getJSONObject("loan").getString("id"));
        ready();
        controller.pause().stop().destroy();
        // Destroying the player gives the loan back; reads that throw count as not yet, so the
        // wait carries on.
        Screens.until("the loan to come back", () -> { try { return !device().has("loan"); } catch (Exception e) { return false; } });
    }

    /** Robolectric has no decoders: a pass-through one lets a track play (video also needs a surface). */
    static void decoder(String name, MediaFormat format, int... colours) {
        // Cleared first so ExoPlayer queries the codec list again and sees the added decoder.
        MediaCodecUtil.clearDecoderInfoCache();
        // Each buffer is copied from input to output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // Registered with the format it decodes and any colour formats; the audio decoder passes
        // none.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(colours).build()).build());
    }

    @Test public void progressIsSavedAndResumedNextTime() throws Exception {
        decoder("test.avc", MediaFormat.createVideoFormat("video/avc", 1920, 1080), CodecCapabilities.COLOR_FormatYUV420Flexible);
        Catalog.Item movie = item("movie", "2004");
        // Seeds stored progress of 600 ms into a 2,000 ms length for this movie.
        app.catalog.save(movie, true, 600, 2_000, true);
        play(movie);
        Surface surface = new Surface(new SurfaceTexture(false));
        // Video only advances once it has a surface to render to.
        player().setVideoSurface(surface);
        // 600 of 2,000 ms is 30%, not near the end, so playback resumes there.
        assertTrue(player().getCurrentPosition() >= 600);
        run("some progress", 20, () -> player().getCurrentPosition() >= 1_200);
        // Stopping the activity saves the progress read below.
        controller.pause().stop();
        long[] saved = app.catalog.personal(movie);
        // The first slot is 1 here, as it is after the Favorito tool; the position lies past the
        // 1,200 ms waited for and below the length.
        assertEquals(1, saved[0]);
        assertTrue(saved[1] >= 1_200 && saved[1] < 1_900);
        assertEquals(2_000, saved[2]);
        // Back while the line fails, then gone again: the length stays known.
        JSONObject line = app.granted.getJSONObject("provider");
        String password = line.getString("password");
        line.put("password", "otra");
        controller.start();
        run("the failure", 20, () -> Screens.first(root, StatusPill.class).failed());
        controller.stop();
        // The failed load leaves the stored length of 2,000 ms as it was.
        assertEquals(2_000, app.catalog.personal(movie)[2]);
        // The password is restored so the last open plays again.
        line.put("password", password);
        controller.destroy();
        play(movie);
        // A fresh player opens exactly at the position saved before the failure.
        assertEquals(saved[1], player().getCurrentPosition());
        surface.release();
    }

    @Test public void atTheEndTheNextEpisodeCardCountsDownAndPlaysIt() throws Exception {
        Catalog.Item[] episodes = new Catalog.Item[3];
        String[][] rows = { { "40002", "La casa del lago - S01E02 - El muelle" }, { "40011", "La casa del lago - S02E01 - Invierno" },
                { "40012", "La casa del lago - S02E02 - El deshielo" } };
        for (int i = 0; i < 3; i++) {
            // Episodes are built by hand under series 3001; the first plays and the other two form
            // the queue.
            episodes[i] = new Catalog.Item("episode", rows[i][0], rows[i][1], "", "La casa del lago", "mp4");
            episodes[i].parent = "3001";
        }
        play(episodes[0], episodes[1], episodes[2]);
        assertEquals(String.format(LINE, "series", "40002.mp4"), url());
        // The card appears near the end of the first episode.
        run("the card", 20, () -> shows(root, "SIGUIENTE EPISODIO"));
        // The card names the next episode and starts its countdown at 10 s.
        assertTrue(shows(root, "Invierno") && shows(root, "Empieza en 10 s"));
        run("the countdown", 20, () -> shows(root, "Empieza en 3 s"));
        // When the countdown ends the first queued episode loads and the card goes away.
        run("the next episode", 20, () -> url().equals(String.format(LINE, "series", "40011.mp4")));
        assertFalse(shows(root, "SIGUIENTE EPISODIO"));
        ready();
    }

    @Test public void aQueuedEpisodeExoPlayerCannotReadGoesToVlcAsThatEpisode() throws Exception {
        String[][] rows = { { "40001", "La llegada" }, { "40002", "El muelle" }, { "40011", "Invierno" } };
        Catalog.Item[] episodes = new Catalog.Item[3];
        for (int i = 0; i < 3; i++) {
            episodes[i] = new Catalog.Item("episode", rows[i][0], rows[i][1], "", "La casa del lago", "mp4");
            episodes[i].parent = "3001";
        }
        // The second episode's own link answers with no media at all.
        episodes[1].direct = "https://provider.example:8443/player_api.php?username=owi-demo&password=prueba%202026%2B";
        PlayerActivity activity = play(episodes[0], episodes[1], episodes[2]);
        // Skips to the second episode, whose link carries no media.
        tool("Siguiente ›");
        // The player hands over by starting another activity, polled until it is requested.
        run("the hand-over", 20, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent vlc = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), vlc.getComponent().getClassName());
        // VLC gets that episode as its item and only the episode after it as its queue; the first,
        // already played, is not passed on.
        assertEquals("40002", new JSONObject(vlc.getStringExtra("item")).getString("id"));
        JSONArray rest = new JSONArray(vlc.getStringExtra("queue"));
        assertEquals(1, rest.length());
        assertEquals("40011", rest.getJSONObject(0).getString("id"));
    }

    @Test public void toolsOpenAndApply() throws Exception {
        // Only an audio decoder is added, enough for the track dialog to list one audio track.
        decoder("test.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2));
        Catalog.Item movie = item("movie", "2001");
        PlayerActivity activity = play(movie);
        ready();
        tool("♡ Favorito");
        assertEquals("Añadido a favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.catalog.personal(movie)[0]);

        tool("Imagen");
        // Item 1 of the picture dialog sets fill resize mode.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, Screens.first(root, PlayerView.class).getResizeMode());
        tool("Calidad");
        // Item 2 of the quality dialog caps video at 720 lines.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(720, player().getTrackSelectionParameters().maxVideoHeight);

        tool("Audio y subtítulos");
        View tracks = dialog().getWindow().getDecorView();
        // subList(1, 6) skips the dialog's first shown text.
        assertEquals(Arrays.asList("AUDIO", "●  Pista 1", "SUBTÍTULOS", "●  Apagados", "Este contenido no trae subtítulos."),
                texts(tracks).subList(1, 6));
        // Choosing the track closes the dialog, adds one override and stores its language "und"
        // under "audio" in the "tracks" preferences.
        click(tracks, "Pista 1");
        assertFalse(dialog().isShowing());
        assertEquals(1, player().getTrackSelectionParameters().overrides.size());
        assertEquals("und", app.getSharedPreferences("tracks", Context.MODE_PRIVATE).getString("audio", ""));

        tool("Dormir");
        // Item 0 sets the 30-minute sleep timer.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("La reproducción se cerrará en 30 minutos", ShadowToast.getTextOfLatestToast());
        // Steps of 1 s of simulated time; before closing, the player asks whether someone is still
        // there.
        run("the sleep question", 1_000, () -> dialog().isShowing() && "¿Sigues ahí?".equals(shadowOf(dialog()).getTitle().toString()));
        // The question alone does not close the player.
        assertFalse(activity.isFinishing());
        // Left unanswered, the activity finishes.
        run("the close", 1_000, activity::isFinishing);
    }

    @Test public void losingTheLicenceWhilePlayingStopsWithTheMessage() throws Exception {
        PlayerActivity activity = play(item("movie", "2001"));
        ready();
        // The grant is dropped while playing.
        app.granted = null;
        // The refresh count and lease end are recorded so the stop can be tied to the player's own
        // refresh.
        int before = app.refreshes;
        long lease = app.validUntil;
        run("the stop", 100, activity::isFinishing);
        // The player's own refresh stopped it, before the lease it held ran out.
        assertTrue(app.refreshes > before && SystemClock.elapsedRealtime() < lease);
        assertEquals("Tu servicio necesita verificación. Consulta Mi cuenta.", ShadowToast.getTextOfLatestToast());
        // The player is left idle, not merely paused.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    /** The id of the channel or title now loaded, from its URL. */
    String playing() { return url().replaceAll(".*/|\\..*", ""); }

    static void key(PlayerActivity activity, int code) {
        // Down then up, as a remote sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void aChannelPlaysFromItsLiveUrlWithTheBannerTheGuideAndReport() throws Exception {
        List<Catalog.Item> all = app.catalog.query("live", "Todas", "", 0, 10_000);
        // The channel number is the 1-based position of channel 101 in the full live list; the
        // banner shows that number.
        int number = 1;
        while (!all.get(number - 1).id.equals("101")) number++;
        play(all.get(number - 1));
        assertEquals(String.format(LINE, "live", "101.m3u8"), url());
        View zap = Screens.first(root, ZapBanner.class);
        // The guide data arrives in the background, so the banner is polled until it shows the
        // current programme.
        Screens.until("now and next", () -> shows(zap, "Noticiero estelar"));
        // Number and name are separated by three spaces on the banner.
        assertTrue(shows(zap, number + "   Noticias 24") && shows(zap, "AHORA") && shows(zap, "SIGUIENTE"));
        assertTrue(shows(zap, "Análisis político"));
        ready();

        tool("Guía TV");
        Screens.until("the guide", () -> dialog() != null && "Guía · Noticias 24".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        List<String> guide = texts(dialog().getWindow().getDecorView());
        // The text just before the current programme ends with the "now" marker.
        assertTrue(guide.get(guide.indexOf("Noticiero estelar") - 1).endsWith("● AHORA"));
        assertTrue(guide.contains("Reportajes especiales") && guide.contains("Noticiero nocturno"));
        dialog().dismiss();

        tool("Reportar");
        Screens.until("the thanks", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Gracias por avisarnos."));
        List<String> log = Files.readAllLines(new File(StandIns.work(), "panel.log").toPath());
        JSONObject line = new JSONObject(log.get(log.size() - 1));
        assertEquals("report 101 Noticias 24 live", line.getString("action") + " " + line.getString("stream_id")
                + " " + line.getString("name") + " " + line.getString("kind"));
    }

    @Test public void channelKeysAndNumbersZapThroughTheListAndZeroGoesBack() {
        List<Catalog.Item> all = app.catalog.query("live", "Todas", "", 0, 10_000);
        // Five channels, so the zapping below wraps around the list.
        assertEquals(5, all.size());
        PlayerActivity activity = play(all.get(0));
        // Channel up moves from index 0 to 1.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(all.get(1).id, playing());
        key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Two downs go from index 1 to 0 and then wrap to 4, the last.
        key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(all.get(4).id, playing());
        key(activity, KeyEvent.KEYCODE_1);
        key(activity, KeyEvent.KEYCODE_2);
        // Typing 1 then 2 asks for channel 12, which the five-channel list lacks, and the notice
        // shows.
        run("the missing number", 20, () -> shows(root, "No existe el canal 12"));
        key(activity, KeyEvent.KEYCODE_3);
        // After the missing number, typing 3 alone tunes the third channel.
        run("channel 3", 20, () -> playing().equals(all.get(2).id));
        key(activity, KeyEvent.KEYCODE_0);
        // Zero goes back to the channel before the last switch, index 4.
        assertEquals(all.get(4).id, playing());
    }

    @Test public void theChannelMenuListsFoldersAndChannelsAndSwitches() throws Exception {
        // The panel puts Deportes MX in a Fútbol subfolder of Deportes.
        JSONObject curation = StandIns.data("panel").getJSONObject("curation").put("revision", "cur-futbol");
        JSONObject live = curation.getJSONObject("live_organization");
        live.getJSONObject("folders").put("deportes", new JSONObject().put("name", "Deportes"))
                .put("futbol", new JSONObject().put("name", "Fútbol").put("parent", "deportes"));
        // Channel 102 is assigned to the Fútbol folder, whose parent is Deportes.
        live.getJSONObject("assignments").put("102", "futbol");
        app.catalog.applyPolicy(curation);
        play(item("live", "101"));
        tool("Canales");
        ChannelMenu menu = Screens.first(root, ChannelMenu.class);
        // It opens on the channel's own folder, with the channel marked.
        run("the channels", 20, () -> shows(menu, "1 canal · Noticias") && shows(menu, "▶  Noticias 24"));
        // subList(2, 6) skips the menu's first two shown texts and reads the folder names in
        // order.
        assertEquals(Arrays.asList("Todas", "Deportes", "Entretenimiento", "Noticias"), texts(menu).subList(2, 6));
        click(menu, "Deportes");
        run("the folder", 20, () -> shows(menu, "1 canal · Deportes") && shows(menu, "Deportes MX"));
        click(menu, "Fútbol");
        // The header joins the folder path with "›".
        run("the subfolder", 20, () -> shows(menu, " · Deportes › Fútbol"));
        assertTrue(shows(menu, "1 canal · Deportes › Fútbol") && shows(menu, "Deportes MX"));
        // Picking a channel closes the menu and plays it.
        click(menu, "Deportes MX");
        assertFalse(menu.isOpen());
        assertEquals(String.format(LINE, "live", "102.m3u8"), url());
        // The .m3u8 URL is tried first and the player then moves to the .ts one.
        run("the other container", 20, () -> url().equals(String.format(LINE, "live", "102.ts")));
        ready();

        // Unlocking adult content makes the Adultos folder appear the next time the menu opens.
        app.adult.unlock();
        tool("Canales");
        run("the adult folder", 20, () -> shows(menu, "Adultos"));
    }
}
