/*
 * Exercises MainActivity's browsing screens under Robolectric with native graphics. Tests store a
 * session through TestApp.grant, often fill the catalog first with sync, replace or applyPolicy,
 * then launch and move by index through the NavItems of the navigation bar. Cards on screen are
 * read back as Catalog.Item objects from every CardAdapter-backed RecyclerView, so assertions
 * compare catalog data rather than drawn text. The indexes follow the order checked in the first
 * test: 1 search, 2 live TV, 3 movies, 4 series, 5 platforms, 6 favourites, 7 continue watching.
 */
package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, sections, search, platforms, lists and opening titles, behind the licence check by the test's own grant. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    private TestApp app;
    private ActivityController<MainActivity> controller;
    private View root;

    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    @After public void closeNotices() { Notices.dismiss(); }

    /**
     * Matches AccountTest's launch, with one extra step: after setup, when the decor view has a
     * ViewRootImpl, dispatchAppVisibility(true) is called on it through ReflectionHelpers.
     */
    private MainActivity launch(JSONObject session) throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(session);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        // Robolectric leaves the window hidden from its views; the system shows it on a device.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "dispatchAppVisibility",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        until("the home shell", () -> Screens.first(root, NavItem.class) != null);
        return controller.get();
    }

    /** Items of every list on screen, in tree order. */
    private List<Catalog.Item> cards() {
        List<Catalog.Item> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Recurses into every ViewGroup, including those inside a matched RecyclerView. Any nested
     * CardAdapter lists are gathered too.
     */
    private static void collect(View view, List<Catalog.Item> out) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof CardAdapter) {
            CardAdapter adapter = (CardAdapter) ((RecyclerView) view).getAdapter();
            // An adapter whose skeleton count is not 0 is left out. This lets until conditions on
            // cards() wait for real items instead of placeholders.
            if (adapter.skeleton == 0) out.addAll(adapter.items);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private boolean showsCard(String name) {
        for (Catalog.Item item : cards()) if (item.name.equals(name)) return true;
        return false;
    }

    /**
     * Collects only the NavItem children of the first NavItem's parent, in child order. Other
     * children are skipped, so an index counts NavItems only.
     */
    private List<NavItem> navItems() {
        List<NavItem> out = new ArrayList<>();
        ViewGroup bar = (ViewGroup) Screens.first(root, NavItem.class).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof NavItem) out.add((NavItem) bar.getChildAt(i));
        return out;
    }

    /**
     * The w960dp-h540dp qualifier gives a wide screen, where the rail shows a text label as each
     * NavItem's first text.
     */
    @Test @Config(qualifiers = "w960dp-h540dp")
    public void wideRailListsEverySectionAndBackReturnsHome() throws Exception {
        MainActivity activity = launch(TestApp.active());
        List<String> labels = new ArrayList<>();
        for (NavItem item : navItems()) labels.add(Screens.texts(item).get(0));
        assertEquals(java.util.Arrays.asList("Inicio", "Buscar", "TV en vivo", "Películas", "Series", "Plataformas",
                "Favoritos", "Seguir viendo", "Mi cuenta"), labels);
        navItems().get(3).performClick();
        until("the movies", () -> showsCard("El último viaje (2021)"));
        // The counts show beside the sections once synced.
        until("the count", () -> Screens.texts(navItems().get(3)).contains(String.valueOf(app.catalog.listedCount("movie"))));
        // The first back press leaves movies for home, which has no "↻  Actualizar". The second
        // back press finishes the activity.
        activity.onBackPressed();
        assertFalse(shows(root, "↻  Actualizar"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * On the default phone size the live TV item shows no label text. Opening it waits for a
     * synced channel and the "live" sync status.
     */
    @Test public void phoneShowsCompactIconsAndSectionsSyncWithStatus() throws Exception {
        launch(TestApp.active());
        assertFalse(shows(navItems().get(2), "TV en vivo"));
        navItems().get(2).performClick();
        until("the synced channels", () -> showsCard("Noticias 24"));
        assertTrue(shows(root, app.syncStatus.get("live")));
        assertTrue(app.syncStatus.get("live").contains("disponibles"));
        // A folder chip shows its name, two spaces and its count. Clicking it narrows the list to
        // that one card.
        assertTrue(shows(root, "Noticias  1"));
        click(root, "Noticias  1");
        until("the folder", () -> cards().size() == 1);
        // A failing sync keeps the previous catalog and says why.
        app.granted.getJSONObject("provider").put("password", "otra");
        // The stored provider password was changed just before this sync is started from the
        // screen.
        click(root, "Actualizar");
        until("the error", () -> shows(root, "No pudimos validar tu acceso"));
        // After the error, the cards from the earlier sync are still listed.
        until("the previous catalog", () -> showsCard("Noticias 24"));
    }

    @Test public void adultFolderAsksThePinThenOpens() throws Exception {
        launch(TestApp.active());
        // The live list is synced and the panel's curation applied before navigating, so the adult
        // folder is present when the screen opens.
        app.sync("live");
        app.catalog.applyPolicy(StandIns.data("panel").getJSONObject("curation"));
        navItems().get(2).performClick();
        until("the adult folder", () -> shows(root, "Adultos"));
        click(root, "Adultos");
        Screens.pin("1111");
        // A wrong PIN keeps the dialog open with its error, and adult channels stay hidden until
        // the default PIN is entered.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PIN incorrecto."));
        Screens.pin(AdultPolicy.DEFAULT_PIN);
        until("the adult channels", () -> showsCard("Noche Roja"));
        assertTrue(app.adult.unlocked());
    }

    @Test public void policyTitleUpdatesAndTheSecondListShowInTheSections() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(TestApp.active());
        app.sync("movie");
        app.sync("series");
        // Fed the way refresh does: the policy (with an own title), then the second list and the
        // title updates that the panel serves.
        String cover = "https://provider.example:8443/img/e50914-300x450.png";
        // The policy carries one own movie with its id, name and url, and one platform with a
        // keyword list and a cover image.
        app.catalog.applyPolicy(new JSONObject().put("revision", "own-1").put("own", new JSONObject().put("movie",
                new org.json.JSONArray().put(new JSONObject().put("id", "9000000000001").put("name", "Estreno propio")
                        .put("url", "https://provider.example:8443/movie/owi-demo/x/2001.mp4"))))
                .put("platforms", new org.json.JSONArray().put(new JSONObject().put("key", "netflix")
                        .put("keywords", new org.json.JSONArray().put("NETFLIX")).put("cover", cover))));
        // The platform's cover stays on its titles through the next sync.
        app.sync("movie");
        // search with limit 1 takes the first match for the name, whose image must be the platform
        // cover after the re-sync.
        assertEquals(cover, app.catalog.search("movie", "La frontera", 1).get(0).image);
        // identity() is called so that the vault holds an "identity" JSON. Its id and secret form
        // the device object for the panel requests below.
        app.identity();
        JSONObject identity = new JSONObject(app.vault.get("identity"));
        String panel = "https://api.control.example/api/native.php";
        JSONObject device = new JSONObject().put("device_id", identity.getString("id")).put("secret", identity.getString("secret"));
        // A plain request with only the device is sent first, and its answer is not used.
        Net.request(panel, device);
        // The device is copied through toString before each action is added, so the base device
        // object never carries an action or other keys.
        app.catalog.applySecond(new JSONObject(Net.request(panel, new JSONObject(device.toString()).put("action", "second_catalog"))));
        app.catalog.applyTitles(new JSONObject(Net.request(panel, new JSONObject(device.toString())
                .put("action", "titles").put("since", 0).put("epoch", 0))));
        // Launched only after all catalog feeding, so the first screens read the stored lists.
        launch(TestApp.active());
        navItems().get(4).performClick();
        until("the series", () -> showsCard("La casa del lago"));
        // The listed series cards must not include this name.
        assertFalse(showsCard("HBO: Código Rojo"));
        navItems().get(3).performClick();
        until("the movies", () -> showsCard("El faro (2019)") && showsCard("Estreno propio"));
        assertTrue(shows(root, "Lo nuevo en OWI+"));
    }

    /**
     * Builds 130 movie rows directly with replace and empty categories. The first page must show
     * 60 cards, and scrolling to position 59, the last card of that page, must load a second page
     * for 120. The remaining 10 are not expected yet.
     */
    @Test public void gridPagesAsItScrolls() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        org.json.JSONArray rows = new org.json.JSONArray();
        for (int i = 1; i <= 130; i++) rows.put(new JSONObject().put("stream_id", i).put("name", String.format("Película %03d", i)));
        app.catalog.replace("movie", rows, new org.json.JSONArray());
        launch(TestApp.active());
        navItems().get(3).performClick();
        until("the first page", () -> cards().size() == 60);
        RecyclerView grid = Screens.first(root, RecyclerView.class);
        grid.scrollToPosition(59);
        until("the second page", () -> cards().size() == 120);
    }

    @Test public void homeShowsPromosAndRowsAndItsLinksOpen() throws Exception {
        JSONObject session = TestApp.active().put("promos", StandIns.data("panel").getJSONObject("promos"));
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(session);
        app.sync("movie");
        app.sync("live");
        // The session was granted and both lists synced before launch, which grants the same
        // session again, so the home rows have data at once.
        MainActivity activity = launch(session);
        Carousel carousel = Screens.first(root, Carousel.class);
        assertNotNull(carousel);
        until("the rows", () -> shows(root, "Películas nuevas") && shows(root, "Canales"));
        // The link slide opens its platform.
        until("the first slide", () -> shows(carousel, "Estrenos de la semana"));
        // Clicking the carousel while the link slide shows opens that platform's screen. Two back
        // presses return to home.
        carousel.performClick();
        until("the platform", () -> shows(root, "Plataformas / Netflix"));
        activity.onBackPressed();
        until("the platform list", () -> !shows(root, "Plataformas / Netflix"));
        activity.onBackPressed();
        // TMDb slides: watch plays the movie from the catalog, info opens its detail, trailer its link.
        Carousel home = Screens.first(root, Carousel.class);
        until("the first slide", () -> shows(home, "Estrenos de la semana"));
        // Advances the main looper's clock by 8 s, so the carousel moves on to its next slide
        // before the text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        until("the second slide", () -> shows(home, "El último viaje"));
        click(home, "Ver");
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        // The player's item extra is JSON, and the quoted "2001" in it shows that the catalog
        // movie, not the slide, is being played.
        assertTrue(played.getStringExtra("item").contains("\"2001\""));
        click(home, "Información");
        assertEquals(DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(home, "Tráiler");
        // The trailer button opens exactly the trailer link of the panel data's slide at index 1.
        assertEquals(StandIns.data("panel").getJSONObject("promos").getJSONArray("slides").getJSONObject(1).getString("trailer"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The series of the third slide was never synced: it is not in the catalog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        until("the third slide", () -> shows(home, "La casa del lago"));
        click(home, "Ver");
        // Watching a slide whose title is not in the catalog gives a toast and opens nothing.
        assertEquals("Este título aún no está en tu catálogo.", ShadowToast.getTextOfLatestToast());
        // The platforms' own button syncs movies and series.
        navItems().get(5).performClick();
        click(root, "Actualizar catálogo");
        // The platforms screen's own button syncs, and the series catalog must then have a nonzero
        // update time.
        until("the platforms' sync", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("disponibles"));
        assertTrue(app.catalog.updated("series") > 0);
    }

    @Test public void searchFindsTitlesAndSaysWhenNothingMatches() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(TestApp.active());
        app.sync("movie");
        launch(TestApp.active());
        navItems().get(1).performClick();
        android.widget.EditText field = Screens.first(root, android.widget.EditText.class);
        field.setText("lisboa");
        // Advances the looper 400 ms after each text change, so delayed search work from typing
        // can run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        until("the result", () -> showsCard("Amor en Lisboa (2018)"));
        // Only one movie matches "lisboa", so exactly one card shows.
        assertEquals(1, cards().size());
        field.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        until("the empty message", () -> shows(root, "No encontramos nada con «zzz»."));
    }

    @Test public void listsAndOpeningTitles() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(TestApp.active());
        app.sync("movie");
        app.sync("series");
        MainActivity activity = launch(TestApp.active());
        navItems().get(6).performClick();
        until("the empty favourites", () -> shows(root, "Aún no tienes favoritos"));
        Catalog.Item movie = app.catalog.search("movie", "Lisboa", 1).get(0);
        // Stored as a favourite with no progress. The episode below is stored at 60 000 ms of 1
        // 800 000, which is 1:00 of 30:00, with parent series 3001.
        app.catalog.save(movie, true, 0, 0, false);
        Catalog.Item episode = new Catalog.Item("episode", "40002", "Capítulo 2", "", "", "mp4");
        episode.parent = "3001";
        app.catalog.save(episode, false, 60_000, 1_800_000, true);
        navItems().get(6).performClick();
        until("the favourite", () -> showsCard(movie.name));
        navItems().get(7).performClick();
        until("the episode", () -> cards().size() == 1);
        // An episode opens the detail of its series, resuming that episode.
        activity.open(cards().get(0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("40002", detail.getStringExtra("resume"));
        assertTrue(detail.getStringExtra("item").contains("\"3001\""));
        // A live channel skips the detail screen and opens the player directly.
        activity.open(new Catalog.Item("live", "101", "Noticias 24", "", "Noticias", ""));
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Without an allowed session nothing opens.
        app.validUntil = 0;
        activity.open(movie);
        assertEquals("Comprobando tu servicio. Inténtalo de nuevo en unos segundos.", ShadowToast.getTextOfLatestToast());
    }
}
