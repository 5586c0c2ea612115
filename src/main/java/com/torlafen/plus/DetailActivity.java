/*
 * Shows one catalog item, passed as JSON in the launching intent, and starts its playback in
 * PlayerActivity. build() creates the whole view tree at once. load() then fetches details on
 * app.io from one of three sources and, back on the UI thread, fills the plot, the meta line and
 * the action buttons, plus the season chips and episode rows for series. Episodes from all seasons
 * are kept in four parallel lists: choosing a season only filters which rows are drawn, and play
 * queues are cut from that flat order. Progress and favorite state are read from
 * app.catalog.personal while rendering, and onResume redraws so progress saved by the player shows
 * on return.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Detail screen: backdrop + poster, and for series an Android-TV style episode browser. */
public class DetailActivity extends Activity {

    /**
     * Set once in onCreate and used for every catalog read and write, for the io executor and for
     * the access check in launch.
     */
    private OwiApp app;
    private Catalog.Item item;
    /**
     * series comes from item.kind. wide is true on a TV or at 720dp or more and picks the
     * side-by-side layout. loaded turns true once load() finishes, whether it succeeded or failed,
     * and gates the onResume redraw and the empty-series toast text.
     */
    private boolean series, wide, loaded;

    /**
     * The sections that later calls rebuild. seasonsRow and episodesBox exist only for series, so
     * code that may run for movies checks them for null first.
     */
    private LinearLayout info, actions, seasonsRow, episodesBox;
    private TextView meta, plot;
    /**
     * Empty means unknown, and refreshMeta leaves empty parts out of the meta line.
     */
    private String trailer = "", year = "", rating = "", genre = "", duration = "";

    // Flat, ordered episode list across all seasons + current season selection.
    private final java.util.List<Catalog.Item> flat = new java.util.ArrayList<>();
    /**
     * Season key of each episode, at the same index as in flat.
     */
    private final java.util.List<String> flatSeason = new java.util.ArrayList<>();
    /**
     * Episode number from episode_num, or the 1-based array position when that field is absent.
     */
    private final java.util.List<Integer> flatNumber = new java.util.ArrayList<>();
    /**
     * Raw duration text from the episode's info object, or empty when there is none.
     */
    private final java.util.List<String> flatDuration = new java.util.ArrayList<>();
    /**
     * Season keys that have at least one episode, sorted numerically when they parse as integers.
     */
    private final java.util.List<String> seasonKeys = new java.util.ArrayList<>();
    /**
     * season is the key whose episodes are listed. resumeId overrides the catalog's last watched
     * episode and is replaced on each launchFrom, so after returning from the player "Continuar"
     * points at the episode just played.
     */
    private String season = "", resumeId = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (OwiApp) getApplication();
        // A missing or unparsable item extra leaves nothing to show, so the activity closes before
        // any view is built.
        try { item = Catalog.Item.from(new JSONObject(getIntent().getStringExtra("item"))); }
        catch (Exception e) { finish(); return; }
        resumeId = getIntent().getStringExtra("resume") == null ? "" : getIntent().getStringExtra("resume");
        series = item.kind.equals("series");

        UiModeManager mgr = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        wide = mgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
            || getResources().getConfiguration().screenWidthDp >= 720;
        // Only the wide layout goes immersive. Phones keep their system bars, and their status bar
        // gets the same background color.
        if (wide) getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF101828));
        getWindow().setStatusBarColor(0xFF101828);
        // build must run before load, because load's UI callbacks write into plot, meta, actions
        // and episodesBox.
        build();
        load();
    }

    // Backdrop: the poster scaled down (blurred when stretched) under a darkening scrim.
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101828);
        setContentView(root);

        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(
            wide ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xCC101828, 0xE6101828 }));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Shrinking the bitmap by 22 and letting CENTER_CROP stretch it back gives a cheap blur. A
        // 1000x1500 poster becomes 45x68, and each side has a floor of 8px so small images still
        // scale.
        Images.fetch(item.image, bitmap -> backdrop.setImageBitmap(
            Bitmap.createScaledBitmap(bitmap, Math.max(8, bitmap.getWidth() / 22),
                Math.max(8, bitmap.getHeight() / 22), true)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Wide puts the poster beside the info column in a row, while phones stack them centred in
        // a column.
        LinearLayout body = wide ? Ui.row(this) : Ui.column(this);
        body.setGravity(wide ? Gravity.TOP : Gravity.CENTER_HORIZONTAL);
        body.setPadding(Ui.dp(this, wide ? 56 : 18), Ui.dp(this, wide ? 36 : 26),
            Ui.dp(this, wide ? 56 : 18), Ui.dp(this, 28));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Portrait poster with a soft drop shadow.
        int pw = Ui.dp(this, wide ? 230 : 150);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable pb = new GradientDrawable();
        pb.setColor(Ui.TILE);
        pb.setCornerRadius(Ui.dp(this, 18));
        poster.setBackground(pb);
        poster.setClipToOutline(true);
        poster.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        poster.setElevation(Ui.dp(this, 12));
        Images.load(poster, item.image);
        LinearLayout.LayoutParams lpPoster =
            new LinearLayout.LayoutParams(pw, pw * 3 / 2);
        if (wide) lpPoster.rightMargin = Ui.dp(this, 40);
        else lpPoster.bottomMargin = Ui.dp(this, 16);
        body.addView(poster, lpPoster);

        info = Ui.column(this);
        // With zero width and weight 1, the info column fills whatever the poster leaves in the
        // wide row.
        body.addView(info, wide ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView btnBack = ghost("‹  Volver", this::finish);
        btnBack.setTextSize(14f);
        btnBack.setMinHeight(Ui.dp(this, 40));
        LinearLayout.LayoutParams lpBack = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpBack.bottomMargin = Ui.dp(this, 14);
        if (!wide) lpBack.gravity = Gravity.START;
        info.addView(btnBack, lpBack);

        PosterInfo pi = PosterInfo.of(item.name);
        TextView title = Ui.text(this, pi.title, wide ? 34 : 24, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(wide ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        info.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The year parsed from the name wins; load only fills year when this left it empty.
        year = pi.year;

        meta = Ui.text(this, "", 15, 0xFFD5DDEB);
        meta.setGravity(wide ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        meta.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        info.addView(meta);
        // The first call shows only the kind label and any year from the name; load calls it again
        // once the details arrive.
        refreshMeta();

        plot = Ui.text(this, "", wide ? 17 : 15, 0xFFE8EEF8);
        plot.setLineSpacing(0, 1.18f);
        plot.setMaxWidth(Ui.dp(this, wide ? 900 : 600));
        info.addView(plot);

        Ui.gap(info, 16);
        actions = Ui.row(this);
        actions.setGravity(wide ? Gravity.START : Gravity.CENTER);
        // Only the buttons inside take focus, not the row itself.
        actions.setFocusable(false);
        HorizontalScrollView actionsScroll = new HorizontalScrollView(this);
        actionsScroll.setHorizontalScrollBarEnabled(false);
        actionsScroll.addView(actions);
        info.addView(actionsScroll);

        Ui.gap(info, 18);
        // Before load returns, a series only gets a plain "Reproducir" label, and its play action
        // toasts "Cargando episodios…" because flat is still empty.
        renderActions();

        if (series) {
            seasonsRow = Ui.row(this);
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(seasonsRow);
            info.addView(hs);
            Ui.gap(info, 12);
            episodesBox = Ui.column(this);
            info.addView(episodesBox);
            // The loading placeholder stays until fillSeries or the error path clears episodesBox.
            episodesBox.addView(Ui.loading(this, "Cargando temporadas…", true, 150));
        }
    }

    /**
     * Builds a line such as "SERIE · 2019 · ★ 7.5 · 3 temporadas · Drama" from whatever fields are
     * filled. The season count appears only after fillSeries has found seasons.
     */
    private void refreshMeta() {
        java.util.List<String> parts = new java.util.ArrayList<>();
        parts.add(series ? "SERIE" : "PELÍCULA");
        if (!year.isEmpty()) parts.add(year);
        // cleanRating already turns zero into empty, so the "0" check only matters if rating is
        // set some other way.
        if (!rating.isEmpty() && !rating.equals("0")) parts.add("★ " + rating);
        if (!duration.isEmpty()) parts.add(duration);
        if (series && seasonKeys.size() > 0)
            parts.add(seasonKeys.size() + (seasonKeys.size() == 1 ? " temporada" : " temporadas"));
        if (!genre.isEmpty()) parts.add(genre);
        meta.setText(TextUtils.join("  ·  ", parts));
    }

    /**
     * A pill button that runs action on click and brightens and grows slightly while focused.
     * renderActions replaces the click listener for the favorites button, which it creates with a
     * null action.
     */
    private TextView ghost(String label, Runnable action) {
        TextView btn = Ui.text(this, label, 15, Color.WHITE);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setMinHeight(Ui.dp(this, 48));
        btn.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        btn.setFocusable(true);
        btn.setClickable(true);
        paintGhost(btn, false);
        btn.setOnClickListener(v -> action.run());
        btn.setOnFocusChangeListener((v, f) -> { paintGhost(btn, f); Ui.pulse(v, f ? 1.04f : 1f); });
        return btn;
    }

    /**
     * A new drawable is made on each call, so changing focus never changes a drawable shared with
     * another view.
     */
    private void paintGhost(View v, boolean focus) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(focus ? 0x47FFFFFF : 0x2EFFFFFF);
        d.setCornerRadius(Ui.dp(this, 14));
        if (focus) d.setStroke(Ui.dp(this, 2), Ui.BUTTON);
        v.setBackground(d);
    }

    /**
     * Runs the fetch on app.io and sends every view change back through runOnUiThread. Each
     * callback returns early if the activity is finishing, so a late reply does not touch a closed
     * screen.
     */
    private void load() {
        app.io.execute(() -> {
            try {
                org.json.JSONObject own = app.catalog.ownInfo(item.id);
                // Movies with their own catalog info skip the JSON info parsing and fill the
                // fields straight away. This path sets no duration or trailer.
                if (own != null && !series) {
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        String p = own.optString("plot");
                        plot.setText(p); plot.setVisibility(p.isEmpty() ? View.GONE : View.VISIBLE);
                        if (year.isEmpty()) year = own.optString("year");
                        rating = cleanRating(own.optString("rating"));
                        genre = own.optString("genre");
                        loaded = true; refreshMeta(); renderActions();
                    });
                    return;
                }
                JSONObject data;
                if (own != null) {
                    // Own series info is converted to the same layout as the remote replies, so
                    // the parsing below handles every source.
                    data = Catalog.ownSeriesInfo(own);
                } else if (Catalog.isSecond(item.id)) {
                    data = app.secondInfo(series ? "series" : "movie", item.id);
                    if (!series) {
                        // Movie info from the second source is flat, so it is wrapped as {"info":
                        // {...}} with year under releaseDate. The shared parsing then reads it
                        // like the API reply.
                        JSONObject raw = data;
                        data = new JSONObject().put("info", new JSONObject()
                            .put("plot", raw.optString("plot"))
                            .put("releaseDate", raw.optString("year"))
                            .put("rating", raw.optString("rating"))
                            .put("genre", raw.optString("genre"))
                            .put("duration", raw.optString("duration")));
                    }
                } else {
                    // Falls back to the service API, asking get_series_info or get_vod_info with
                    // the URL-encoded id as series_id or vod_id.
                    data = new JSONObject(Net.request(
                        app.api(series ? "get_series_info" : "get_vod_info")
                            + (series ? "&series_id=" : "&vod_id=") + Net.enc(item.id), null));
                }
                JSONObject inf = data.optJSONObject("info");
                org.json.JSONObject seasons = !series ? null
                    : EpisodeCatalog.seasons(data);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (inf != null) {
                        // Fall back to `description` when `plot` is missing.
                        String p = inf.optString("plot", inf.optString("description", ""));
                        plot.setText(p); plot.setVisibility(p.isEmpty() ? View.GONE : View.VISIBLE);
                        // Three spellings of the release-date key are tried in order. The first
                        // four characters count as the year, so "2019-05-03" gives "2019", and
                        // values shorter than four characters are ignored.
                        String rel = inf.optString("releaseDate",
                            inf.optString("releasedate", inf.optString("release_date", "")));
                        if (year.isEmpty() && rel.length() >= 4) year = rel.substring(0, 4);
                        rating = cleanRating(
                            inf.optString("rating", ""));
                        genre = inf.optString("genre", "");
                        duration = inf.optString("duration", "");
                        // Keep the duration only when it looks like H:MM(:SS).
                        if (!duration.matches("^\\d{1,2}:\\d{2}(:\\d{2})?$"))
                            duration = "";
                        trailer = trailerUrl(inf.optString("youtube_trailer", ""));
                    }
                    // Only when the episode list is built do the season chips, episode rows and
                    // "Continuar" label get real content.
                    if (series && seasons != null) fillSeries(seasons);
                    loaded = true;
                    refreshMeta();
                    renderActions();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    plot.setText("No pudimos cargar los detalles. Puedes reproducir igualmente.");
                    // The screen stays usable after a failure: loaded is set so play still works,
                    // and for series the error text replaces the loading placeholder.
                    loaded = true;
                    if (series && episodesBox != null) {
                        episodesBox.removeAllViews();
                        episodesBox.addView(
                            Ui.text(this, Net.message(e), 15, 0xFFD5DDEB));
                    }
                    renderActions();
                });
            }
        });
    }

    // Strips a "Show - S01E04 - " prefix from episode titles.
    private static String plain(String t) {
        // The lazy match stops at the first "- SxxEyy -" pattern, so "Show - S01E04 - Pilot" gives
        // "Pilot". If nothing is left after stripping, the original title is kept.
        String s = t.replaceFirst("^.*?-\\s*S\\d+E\\d+\\s*-\\s*", "").trim();
        return s.isEmpty() ? t : s;
    }

    // A zero or malformed rating becomes empty instead of showing junk.
    private static String cleanRating(String raw) {
        try {
            // Whole numbers lose the decimal part, so "7.0" gives "7", and other values keep one
            // decimal, so "6.84" gives "6.8". Locale.ROOT keeps a dot as the decimal separator on
            // every device.
            double r = Double.parseDouble(raw);
            if (r <= 0) return "";
            return r == Math.rint(r) ? String.valueOf((long) r)
                : String.format(java.util.Locale.ROOT, "%.1f", r);
        } catch (Exception e) { return ""; }
    }

    // Accepts a full https link or a bare YouTube id; anything else becomes empty.
    private static String trailerUrl(String raw) {
        String s = raw == null ? "" : raw.trim();
        // Only links that start with https pass through unchanged. An http link fails the id
        // pattern because of ':' and '/', and becomes empty.
        if (s.startsWith("https://")) return s;
        // A bare 6 to 15 character id made of letters, digits, '_' or '-' is turned into a YouTube
        // watch link.
        return s.matches("^[A-Za-z0-9_-]{6,15}$")
            ? "https://www.youtube.com/watch?v=" + s : "";
    }

    private void fillSeries(org.json.JSONObject seasons) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        java.util.Iterator<String> it = seasons.keys();
        // Seasons whose array is missing or empty are left out, so they get no chip and do not
        // count in the meta line.
        while (it.hasNext()) { String k = it.next(); if (seasons.optJSONArray(k) != null
                && seasons.optJSONArray(k).length() > 0) keys.add(k); }
        // Numeric order puts "10" after "2". If either key does not parse, the comparison falls
        // back to string order.
        java.util.Collections.sort(keys, (a, c) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(c)); }
            catch (Exception e) { return a.compareTo(c); }
        });
        seasonKeys.clear(); seasonKeys.addAll(keys);
        flat.clear(); flatSeason.clear(); flatNumber.clear(); flatDuration.clear();
        for (String k : keys) {
            org.json.JSONArray arr = seasons.optJSONArray(k);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject e = arr.optJSONObject(i);
                // Entries without an id cannot be played and are skipped. Numbering still uses
                // array positions, so a skip leaves a gap in the fallback numbers.
                if (e == null || e.optString("id").isEmpty()) continue;
                String title = e.optString("title", "").trim();
                // Each episode inherits the series poster and name, and "mp4" is used when no
                // container extension is given.
                Catalog.Item child = new Catalog.Item("episode", e.optString("id"),
                    title.isEmpty() ? "Episodio " + e.optInt("episode_num", i + 1) : title,
                    item.image, item.name, e.optString("container_extension", "mp4"));
                // The series id as parent ties each episode back to this series, which
                // lastEpisodeId is looked up by.
                child.parent = item.id;
                child.direct = e.optString("direct_source", "");
                org.json.JSONObject ei = e.optJSONObject("info");
                // flat, flatSeason, flatNumber and flatDuration are always appended together, so one
                // index addresses the same episode in all four lists. Every reader depends on that
                // alignment.
                flat.add(child); flatSeason.add(k);
                flatNumber.add(e.optInt("episode_num", i + 1));
                flatDuration.add(ei == null ? "" : ei.optString("duration", ""));
            }
        }
        // Select the season of whatever to continue, else the first.
        String lastId = resumeId.isEmpty() ? app.catalog.lastEpisodeId(item.id) : resumeId;
        // If the resume episode is not found, the lowest sorted season is selected.
        season = seasonKeys.isEmpty() ? "" : seasonKeys.get(0);
        for (int i = 0; i < flat.size(); i++)
            if (flat.get(i).id.equals(lastId)) { season = flatSeason.get(i); break; }
        renderSeasons(); renderEpisodes();
    }

    /**
     * Uses the same resumeId-or-catalog lookup as fillSeries and returns the episode's index in
     * flat, or -1 if it is not there.
     */
    private int lastIndex() {
        String lastId = resumeId.isEmpty() ? app.catalog.lastEpisodeId(item.id) : resumeId;
        for (int i = 0; i < flat.size(); i++) if (flat.get(i).id.equals(lastId)) return i;
        return -1;
    }

    private void renderActions() {
        // Guards calls made before build has created the actions row.
        if (actions == null) return;
        actions.removeAllViews();
        if (series) {
            int last = lastIndex();
            // The label names the season and episode that play will start from: the resume episode
            // if there is one, otherwise the first in flat order, as in "T1 E1".
            String label = last >= 0
                ? "▶  Continuar · T" + flatSeason.get(last) + " E" + flatNumber.get(last)
                : !flat.isEmpty() ? "▶  Reproducir · T" + flatSeason.get(0)
                    + " E" + flatNumber.get(0) : "▶  Reproducir";
            TextView play = Ui.button(this, label, () -> {
                if (flat.isEmpty()) { toast(loaded ? "Esta serie aún no tiene episodios"
                    : "Cargando episodios…"); return; }
                // The click calls lastIndex again instead of reusing the value from render time,
                // so it follows the latest resume id. -1 becomes 0, the first episode.
                playFlat(Math.max(0, lastIndex()));
            });
            actions.addView(play, spaced());
        } else {
            // As used here, p[0] == 1 marks a favorite, p[1] is the saved position and p[2] the
            // length. The position is what PosterInfo.clock formats.
            long[] p = app.catalog.personal(item);
            float frac = PosterInfo.progress(p[1], p[2]);
            TextView play = Ui.button(this, frac > 0
                    ? "▶  Continuar desde " + PosterInfo.clock(p[1]) : "▶  Reproducir",
                () -> launch(item, Collections.emptyList()));
            actions.addView(play, spaced());
            if (frac > 0) actions.addView(ghost("Desde el principio", () -> {
                // Restarting keeps the favorite flag and length but saves position 0 before
                // launching, so the player starts from the beginning.
                app.catalog.save(item, p[0] == 1, 0, p[2], false);
                launch(item, Collections.emptyList());
            }), spaced());
        }

        TextView fav = ghost(app.catalog.personal(item)[0] == 1 ? "♥  En favoritos" : "♡  Favoritos", null);
        // Reads fresh state at click time, flips only the favorite flag and redraws so the label
        // shows the new state.
        fav.setOnClickListener(v -> {
            long[] p = app.catalog.personal(item);
            app.catalog.save(item, p[0] != 1, p[1], p[2], false);
            renderActions();
        });
        actions.addView(fav, spaced());

        if (!trailer.isEmpty()) {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(trailer));
            // The trailer button is added only if some installed app can open the link;
            // startActivity is still wrapped in case it fails.
            if (in.resolveActivity(getPackageManager()) != null)
                actions.addView(ghost("▷  Tráiler", () -> {
                    try { startActivity(in); } catch (Exception e) {
                        toast("No se pudo abrir el tráiler"); }
                }), spaced());
        }
        // On TV the first action, which is play, gets D-pad focus after each redraw.
        if (wide && actions.getChildCount() > 0 && !isFinishing())
            actions.getChildAt(0).requestFocus();
    }

    /**
     * Fresh params for each child, giving a 10dp gap after every button.
     */
    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = Ui.dp(this, 10);
        return lp;
    }

    // ------------------------------------------------------------------ episodes
    private void renderSeasons() {
        seasonsRow.removeAllViews();
        // Chips are shown only when there are two or more seasons; a single season needs no
        // selector.
        if (seasonKeys.size() < 2) return;
        for (String k : seasonKeys) {
            final boolean sel = k.equals(season);
            TextView chip = Ui.text(this, "Temporada " + k, 15,
                sel ? Ui.BUTTON_TEXT : Color.WHITE);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(this, 18), Ui.dp(this, 9), Ui.dp(this, 18), Ui.dp(this, 9));
            chip.setFocusable(true); chip.setClickable(true);
            paintChip(chip, sel, false);
            chip.setOnFocusChangeListener((v, f) -> {
                // Reads season when focus changes, not the captured sel, so a chip selected later
                // is still painted as selected.
                paintChip(chip, k.equals(season), f); Ui.pulse(v, f ? 1.05f : 1f); });
            // Selecting a season rebuilds both the chips and the episode list; flat is not
            // changed.
            chip.setOnClickListener(v -> { season = k; renderSeasons(); renderEpisodes(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            seasonsRow.addView(chip, lp);
        }
    }

    private void paintChip(TextView c, boolean sel, boolean focus) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(sel ? Ui.BUTTON : (focus ? 0x47FFFFFF : 0x2EFFFFFF));
        d.setCornerRadius(Ui.dp(this, 22));
        // A selected chip is already filled with BUTTON color, so its focus ring is white to stay
        // visible.
        if (focus) d.setStroke(Ui.dp(this, 2), sel ? Color.WHITE : Ui.BUTTON);
        c.setBackground(d);
        c.setTextColor(sel ? Ui.BUTTON_TEXT : Color.WHITE);
    }

    private void renderEpisodes() {
        episodesBox.removeAllViews();
        if (flat.isEmpty()) {
            episodesBox.addView(Ui.text(this, "Esta serie aún no tiene episodios.", 15, 0xFFD5DDEB));
            return;
        }
        for (int i = 0; i < flat.size(); i++) {
            // Only rows of the selected season are built, but i stays an index into flat so play
            // and the following queue use the full list.
            if (!flatSeason.get(i).equals(season)) continue;
            final Catalog.Item ep = flat.get(i);
            final int index = i;
            long[] p = app.catalog.personal(ep);
            float frac = PosterInfo.progress(p[1], p[2]);
            // An episode counts as watched from 95% of its length. A 2700s episode is marked done
            // at 2565s or more.
            boolean done = p[2] > 0 && p[1] >= p[2] * .95;

            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            row.setFocusable(true); row.setClickable(true);
            paintGhost(row, false);

            TextView num = Ui.text(this, String.valueOf(flatNumber.get(i)), 18, 0xFFFFB37A);
            num.setTypeface(null, Typeface.BOLD);
            num.setGravity(Gravity.CENTER);
            row.addView(num, new LinearLayout.LayoutParams(Ui.dp(this, 38), WRAP_CONTENT));

            LinearLayout texts = Ui.column(this);
            TextView epTitle = Ui.text(this, plain(ep.name), 16, Color.WHITE);
            epTitle.setTypeface(null, Typeface.BOLD);
            epTitle.setMaxLines(2);
            epTitle.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(epTitle);
            String sub = flatDuration.get(i);
            // Joins duration and resume point, as in "42:10 · Te quedaste en 12:30", or shows
            // either one alone.
            if (frac > 0) sub = (sub.isEmpty() ? "" : sub + "  ·  ")
                + "Te quedaste en " + PosterInfo.clock(p[1]);
            if (!sub.isEmpty()) texts.addView(Ui.text(this, sub, 12, 0xFFD5DDEB));

            if (frac > 0) {
                FrameLayout trackBar = new FrameLayout(this);
                GradientDrawable trk = new GradientDrawable();
                trk.setColor(0x44FFFFFF);
                trk.setCornerRadius(Ui.dp(this, 2));
                trackBar.setBackground(trk);
                View fill = new View(this);
                GradientDrawable fl = new GradientDrawable();
                fl.setColor(Ui.ORANGE); fl.setCornerRadius(Ui.dp(this, 2));
                fill.setBackground(fl);
                trackBar.addView(fill, new FrameLayout.LayoutParams(
                    Math.max(Ui.dp(this, 4), Math.round(Ui.dp(this, wide ? 420 : 200) * frac)), MATCH_PARENT));
                LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(
                    Ui.dp(this, wide ? 420 : 200), Ui.dp(this, 4));
                lb.topMargin = Ui.dp(this, 6);
                texts.addView(trackBar, lb);
            }
            row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            TextView state = Ui.text(this, done ? "✓" : "▶", 16, done ? 0xFF66D9A0 : Color.WHITE);
            state.setPadding(Ui.dp(this, 10), 0, 0, 0);
            row.addView(state);

            row.setOnFocusChangeListener((v, f) -> {
                paintGhost(row, f); Ui.pulse(v, f ? 1.02f : 1f); });
            row.setOnClickListener(v -> playFlat(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 8);
            episodesBox.addView(row, lp);
        }
    }

    private void playFlat(int index) {
        Catalog.Item ep = flat.get(index);
        long[] p = app.catalog.personal(ep);
        // An episode with no saved progress starts at once; otherwise a dialog offers to continue,
        // restart or cancel.
        if (PosterInfo.progress(p[1], p[2]) <= 0) { launchFrom(index); return; }
        Ui.dialog(this).setTitle("¿Continuar viendo?")
            .setMessage("Te quedaste en " + PosterInfo.clock(p[1])
                + " de «" + plain(ep.name) + "».")
            .setPositiveButton("Continuar desde " + PosterInfo.clock(p[1]),
                (d, w) -> launchFrom(index))
            .setNegativeButton("Desde el principio", (d, w) -> {
                // Restart saves position 0 for the episode, passing false as the favorite flag,
                // before launching.
                app.catalog.save(ep, false, 0, p[2], false); launchFrom(index); })
            .setNeutralButton("Cancelar", null).show();
    }

    private void launchFrom(int index) {
        java.util.List<Catalog.Item> q = new java.util.ArrayList<>();
        // The queue is the next episodes in flat order, which crosses into later seasons, capped
        // at 40. From index 5 of 100 that is indexes 6 to 45.
        for (int i = index + 1; i < flat.size() && q.size() < 40; i++) q.add(flat.get(i));
        resumeId = flat.get(index).id;
        launch(flat.get(index), q);
    }

    private void launch(Catalog.Item target, java.util.List<Catalog.Item> queue) {
        // Nothing is launched until app.allowed() is true. A background refresh starts and the
        // user has to tap again.
        if (!app.allowed()) {
            toast("Comprobando tu servicio. Inténtalo de nuevo en unos segundos.");
            app.io.execute(() -> { try { app.refresh(); } catch (Exception ignored) {} });
            return;
        }
        JSONArray q = new JSONArray();
        for (Catalog.Item i : queue) q.put(i.json());
        // The item and its queue go to PlayerActivity as JSON strings under the same "item" key
        // this activity reads.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("item", target.json().toString())
            .putExtra("queue", q.toString()));
    }

    /**
     * onResume also runs on first start, before load has finished, and loaded skips it then. After
     * returning from the player, progress labels, the Continuar target and the episode rows are
     * redrawn.
     */
    @Override protected void onResume() {
        super.onResume();
        if (loaded) { renderActions(); if (series && episodesBox != null && !flat.isEmpty()) {
            renderSeasons(); renderEpisodes(); } }
    }

    /**
     * Long-duration toast, shared by the play, trailer and access-check messages.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
