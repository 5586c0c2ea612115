/*
 * Plays a movie through VlcPlayerActivity using the provider data and the active session that
 * TestApp grants. Before each test the movie catalog is filled from the provider's data and
 * "Noches de Madrid" is picked. play goes detail, then PlayerActivity, then VlcPlayerActivity,
 * checking that PlayerActivity forwards the item with an empty queue and finishes. Progress is
 * read back through catalog.personal, whose second value is the saved position in milliseconds.
 */
package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.find;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The VLC player for the containers ExoPlayer leaves to it, through the libVLC stand-in and the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VlcPlayerTest {
    private TestApp app;
    private Catalog.Item avi;

    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    @Before public void catalog() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // Each test starts with an active session on the provider's first line; a test can change
        // it by granting again.
        app.grant(TestApp.active());
        JSONObject data = StandIns.data("provider");
        app.catalog.replace("movie", data.getJSONArray("vod_streams"), data.getJSONArray("vod_categories"));
        // get(0) throws when the title is not in the catalog, so a change to the provider data
        // fails here first.
        avi = app.catalog.search("movie", "Noches de Madrid", 1).get(0);
    }

    /** The detail's play button starts PlayerActivity, which hands the item on to VlcPlayerActivity. */
    private ActivityController<VlcPlayerActivity> play(Catalog.Item item) {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("item", item.json().toString())).setup().get();
        click(detail.getWindow().getDecorView(), "Reproducir");
        Intent toPlayer = shadowOf(detail).getNextStartedActivity();
        // Only create is run: PlayerActivity is expected to forward the item and finish during
        // creation, so a full setup is not needed.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, toPlayer).create().get();
        Intent toVlc = shadowOf(player).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), toVlc.getComponent().getClassName());
        assertEquals(toPlayer.getStringExtra("item"), toVlc.getStringExtra("item"));
        assertEquals("[]", toVlc.getStringExtra("queue"));
        assertTrue(player.isFinishing());
        // The VLC activity gets the full setup, so it starts loading at once.
        return Robolectric.buildActivity(VlcPlayerActivity.class, toVlc).setup();
    }

    /** Moves the clock on a little, so the 400 ms wait before the next source passes. */
    private static boolean later() {
        // Returning true lets this sit inside an until condition, so each poll also moves the
        // clock by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    @Test public void aviPlaysThroughVlcAndSavesProgress() throws Exception {
        ActivityController<VlcPlayerActivity> vlc = play(avi);
        View root = vlc.get().getWindow().getDecorView();
        until("playing", () -> !shows(root, "Cargando"));
        // 40 s of looper time at normal speed should leave the saved position between 40 and 45
        // seconds once the activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        vlc.pause().stop();
        long saved = app.catalog.personal(avi)[1];
        assertTrue("saved " + saved, saved >= 40_000 && saved < 45_000);
        // Back from the background, playback goes on by itself.
        shadowOf(Looper.getMainLooper()).idle();
        vlc.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // "Pausa" on screen means the player is running again after resume.
        assertTrue(shows(root, "Pausa"));
    }

    @Test public void aFailedSourceGivesWayToTheNextAndTheLastShowsTheNotice() throws Exception {
        // The direct address is changed and the line's password altered, and the test expects
        // every source to fail in turn.
        avi.direct = "https://provider.example:8443/movie/espejo/caido/2003.avi";
        JSONObject wrongLine = TestApp.active();
        wrongLine.getJSONObject("provider").put("password", "otra");
        app.grant(wrongLine);
        ActivityController<VlcPlayerActivity> vlc = play(avi);
        View root = vlc.get().getWindow().getDecorView();
        until("the next source", () -> shows(root, "Buscando otra fuente…"));
        // later() is called on each poll so the 400 ms waits between sources pass and the final
        // notice is reached.
        until("the notice", () -> later() && shows(root, "este título no se pudo reproducir"));

        // Away and back, then a tap starts again from the first source; the right line now plays
        // its second one, and its progress is saved as it plays.
        vlc.pause().stop().start().resume();
        // The correct line is granted again before the tap, so the retry can play.
        app.grant(TestApp.active());
        click(root, "Toca la pantalla para volver a intentar");
        until("playing", () -> later() && find(root, "Toca la pantalla") == null && !shows(root, "Cargando") && !shows(root, "Buscando"));
        // Just after playback starts again, the saved position is still 0.
        assertEquals(0, app.catalog.personal(avi)[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s of looper time the position must be saved while playing, without stopping the
        // activity.
        assertTrue(app.catalog.personal(avi)[1] > 5_000);
    }
}
