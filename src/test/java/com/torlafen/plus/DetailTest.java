/*
 * Checks DetailActivity for movies and series by opening it the way MainActivity does. A
 * MainActivity that is only created must start DetailActivity from open(item), and that intent
 * then builds the screen under test. Before each test the session is granted and the movie and
 * series lists are filled from the provider data. Playback is checked with played(), which joins
 * the started PlayerActivity item id with its queue ids. Stored state is read through
 * catalog.personal, whose indexes 0, 1 and 2 hold the favourite flag, position and duration.
 */
package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The detail screen for movies and series, opened as MainActivity opens it, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DetailTest {
    private TestApp app;
    private Activity detail;
    private View root;

    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /** Begins behind the licence check with the provider's line, and its catalogue as a sync stores it. */
    @Before public void catalog() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(TestApp.active());
        JSONObject data = StandIns.data("provider");
        app.catalog.replace("movie", data.getJSONArray("vod_streams"), data.getJSONArray("vod_categories"));
        app.catalog.replace("series", data.getJSONArray("series"), data.getJSONArray("series_categories"));
    }

    /**
     * Takes the first result of a search with limit 1; get(0) throws when nothing matches.
     */
    private Catalog.Item find(String kind, String name) {
        return app.catalog.search(kind, name, 1).get(0);
    }

    /** MainActivity.open hands the item to DetailActivity, which then shows. */
    private void open(Catalog.Item item) {
        // create() is enough for open to start DetailActivity. The captured intent must target
        // DetailActivity, and the detail activity is then fully set up from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.open(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        root = detail.getWindow().getDecorView();
    }

    /** The item and queue ids DetailActivity handed to the player. */
    private String played() throws Exception {
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The item and queue extras are JSON strings. The ids are joined with spaces, so "40002
        // 40003 40011 40012" means the item 40002 followed by three queued episodes.
        StringBuilder ids = new StringBuilder(new JSONObject(intent.getStringExtra("item")).getString("id"));
        JSONArray queue = new JSONArray(intent.getStringExtra("queue"));
        for (int i = 0; i < queue.length(); i++) ids.append(' ').append(queue.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    @Test public void movieShowsItsInfoKeepsAFavouriteOffersTheTrailerAndPlays() throws Exception {
        Catalog.Item movie = find("movie", "último viaje");
        open(movie);
        until("the movie's info", () -> shows(root, "Un piloto retirado acepta un último vuelo al norte."));
        // The meta line joins kind, year, rating, length and genres with " · " separators.
        assertTrue(shows(root, "PELÍCULA  ·  2021  ·  ★ 7.4  ·  1:52:00  ·  Acción, Aventura"));
        // No app opens the trailer link yet, so there is no button for it.
        assertFalse(shows(root, "Tráiler"));

        click(root, "Favoritos");
        // The first Favoritos click sets the favourite flag to 1, and the second click, on "En
        // favoritos", sets it back to 0.
        assertEquals(1, app.catalog.personal(movie)[0]);
        assertTrue(shows(root, "♥  En favoritos"));

        Intent trailer = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=owiTrailer1"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.Watch";
        // A viewer is registered for this exact trailer intent, so from here the "Tráiler" button
        // is there to click and starts an intent with the same data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(trailer, viewer);
        click(root, "En favoritos");
        assertEquals(0, app.catalog.personal(movie)[0]);
        click(root, "Tráiler");
        assertEquals(trailer.getData(), shadowOf(detail).getNextStartedActivity().getData());

        click(root, "Reproducir");
        // A movie plays alone, with an empty queue.
        assertEquals("2001", played());
    }

    @Test public void storedProgressOffersToContinueOrToStartOver() throws Exception {
        Catalog.Item movie = find("movie", "bosque");
        // 65 000 ms is 1:05, which the continue button shows. The stored length is 5 400 000 ms.
        app.catalog.save(movie, true, 65_000, 5_400_000, true);
        open(movie);
        until("the info", () -> shows(root, "Una niña descubre"));
        click(root, "Continuar desde 1:05");
        assertEquals("2004", played());
        // Continuing leaves the stored position at 65 000.
        assertEquals(65_000, app.catalog.personal(movie)[1]);

        click(root, "Desde el principio");
        assertEquals("2004", played());
        long[] kept = app.catalog.personal(movie);
        assertEquals(1, kept[0]);
        // Starting over resets only the position, to 0. The favourite flag and the length 5 400
        // 000 stay.
        assertEquals(0, kept[1]);
        assertEquals(5_400_000, kept[2]);
    }

    @Test public void failedInfoStillLetsPlayWhichFirstChecksTheService() throws Exception {
        Catalog.Item gone = new Catalog.Item("movie", "2999", "Perdida (2000)", "", "", "mp4");
        open(gone);
        // An id missing from the provider's catalog makes the info fail, but play stays available.
        until("the failure", () -> shows(root, "No pudimos cargar los detalles. Puedes reproducir igualmente."));
        // The lease has run out and the panel (never active) answers next.
        app.granted = null;
        app.validUntil = 0;
        click(root, "Reproducir");
        // With no granted session and an expired lease, play starts nothing. It shows the
        // service-check toast and leads to a panel answer with state "pending".
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("Comprobando tu servicio. Inténtalo de nuevo en unos segundos.", ShadowToast.getTextOfLatestToast());
        until("the panel's answer", () -> app.session.optString("state").equals("pending"));
    }

    @Test public void seriesListsSeasonsContinuesTheLastEpisodeAndQueuesTheFollowing() throws Exception {
        Catalog.Item series = find("series", "casa del lago");
        Catalog.Item watched = new Catalog.Item("episode", "40002", "La casa del lago - S01E02 - El muelle", "", series.name, "mp4");
        watched.parent = series.id;
        // The saved episode 40002 is at 60 000 ms of 2 760 000, which shows as "0:46:00  ·  Te
        // quedaste en 1:00" and a continue button for T1 E2.
        app.catalog.save(watched, false, 60_000, 2_760_000, true);
        open(series);
        until("the episodes", () -> shows(root, "El muelle"));
        assertTrue(shows(root, "SERIE  ·  2020  ·  ★ 8.1  ·  2 temporadas  ·  Drama"));
        assertTrue(shows(root, "La llegada") && shows(root, "Secretos") && !shows(root, "Invierno"));
        assertTrue(shows(root, "0:46:00  ·  Te quedaste en 1:00") && shows(root, "Continuar · T1 E2"));

        click(root, "Temporada 2");
        assertTrue(shows(root, "Invierno") && shows(root, "El deshielo") && !shows(root, "La llegada"));
        click(root, "Invierno");
        // Picking an episode queues the episodes after it. For the first episode of season 2, that
        // is its own id followed by 40012.
        assertEquals("40011 40012", played());

        // An episode with stored progress asks first.
        click(root, "Temporada 1");
        click(root, "El muelle");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Continuar desde 1:00", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the dialog click runs and starts the player.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Continuing season 1's episode 2 queues the rest of season 1 and then all of season 2.
        assertEquals("40002 40003 40011 40012", played());
    }

    @Test public void anEpisodeOpensItsSeriesAtThatEpisode() throws Exception {
        Catalog.Item series = find("series", "casa del lago");
        Catalog.Item watched = new Catalog.Item("episode", "40002", "El muelle", "", series.name, "mp4");
        watched.parent = series.id;
        app.catalog.save(watched, false, 60_000, 2_760_000, true);
        Catalog.Item episode = new Catalog.Item("episode", "40011", "Invierno", "", series.name, "mp4");
        episode.parent = series.id;
        // Opening an episode of the series shows that episode's season and offers continuing it,
        // even though another episode holds stored progress.
        open(episode);
        until("the episodes", () -> shows(root, "Invierno"));
        assertFalse(shows(root, "El muelle"));
        click(root, "Continuar · T2 E1");
        assertEquals("40011 40012", played());
    }

    @Test public void secondListAndOwnTitlesTakeTheirInfoFromThePanelAndThePolicy() throws Exception {
        // The id is not in the provider catalog, yet its info loads.
        open(new Catalog.Item("movie", "8000000000001", "El faro (2019)", "", "Más contenido", "mp4"));
        until("the second list's info", () -> shows(root, "Dos guardianes quedan aislados en una isla."));
        assertTrue(shows(root, "PELÍCULA  ·  2019  ·  ★ 7.5  ·  1:49:00  ·  Drama"));

        String url = "https://provider.example:8443/series/owi-demo/x/";
        // The own series carries two episodes. The second has no title, and both share the url
        // prefix.
        app.catalog.applyPolicy(new JSONObject().put("own", new JSONObject().put("series", new JSONArray().put(new JSONObject()
                .put("id", "9000000000301").put("name", "Taller propio").put("plot", "Hecho en casa.").put("year", "2024")
                .put("episodes", new JSONArray()
                        .put(new JSONObject().put("id", "9000000000311").put("episode", 1).put("title", "Inicio").put("url", url + "1.mp4"))
                        .put(new JSONObject().put("id", "9000000000312").put("episode", 2).put("url", url + "2.mp4")))))));
        open(new Catalog.Item("series", "9000000000301", "Taller propio", "", "", ""));
        until("the own episodes", () -> shows(root, "Episodio 1 · Inicio"));
        // With only one season there is no season tab, and the meta line reads "1 temporada".
        assertTrue(shows(root, "Hecho en casa.") && shows(root, "SERIE  ·  2024  ·  1 temporada") && !shows(root, "Temporada 1"));
        click(root, "Episodio 1 · Inicio");
        // Playing the first own episode queues the second by its own id.
        assertEquals("9000000000311 9000000000312", played());
    }
}
