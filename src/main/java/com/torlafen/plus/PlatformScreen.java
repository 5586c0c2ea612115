/*
 * Builds a platform-browsing screen inside the supplied LinearLayout and rebuilds every view from
 * scratch on each render() call. With no platform selected it shows a hero banner, a row of
 * platform cards, filter buttons and movie and series shelves. Choosing a platform, by tapping a
 * card or calling choose(), narrows the shelves to that platform and adds category, sort and
 * search controls; back() returns to the overview. Shelves and the movies-only grid fetch catalog
 * pages of 40 on app.io and apply the results on the UI thread. Each render bumps revision, and
 * every loader captures it so results from an older render are discarded.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class PlatformScreen {
    private final Activity activity;
    private final OwiApp app;
    private final LinearLayout target;
    private final boolean wide;
    private final Open open;
    private final Runnable refresh;
    /**
     * Key of the selected platform; the empty string means the overview with the platform cards is
     * shown.
     */
    private String platform = "";
    /**
     * Tab actually in effect for the current render; render() sets it from picked, or forces
     * "movie" for a movies-only platform.
     */
    private String tab = "all";
    /** The tab the user picked; a movies-only platform shows "movie" without changing it. */
    private String picked = "all";
    private String query = "";
    private String category = "";
    /**
     * Sort order passed to the catalog: true for most recent first, false for title A–Z.
     */
    private boolean newest = true;
    /**
     * Incremented at the start of every render; background loads compare their captured copy
     * against it to detect that their views were thrown away.
     */
    private int revision;

    /**
     * Renders immediately, so target must already be usable when the screen is constructed.
     */
    PlatformScreen(Activity activity, LinearLayout target, boolean wide, Open open, Runnable refresh) {
        this.activity = activity;
        this.app = (OwiApp) activity.getApplication();
        this.target = target;
        this.wide = wide;
        this.open = open;
        this.refresh = refresh;
        render();
    }

    /**
     * Clears the search and category so filters from the previously shown platform do not carry
     * over; the picked tab and sort order are kept.
     */
    void choose(String key) {
        platform = key;
        query = "";
        category = "";
        render();
    }

    /**
     * Returns false on the overview so the caller can handle the back action itself; otherwise it
     * returns to the overview and consumes the action.
     */
    boolean back() {
        if (platform.isEmpty()) return false;
        platform = "";
        query = "";
        category = "";
        render();
        return true;
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    private TextView label(String value, int sp, int color) {
        return Ui.text(activity, value, sp, color);
    }

    private void render() {
        // Bumped before anything is rebuilt, so any page request still running for the old views
        // fails its token check and drops its results.
        revision++;
        target.removeAllViews();
        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout screen = Ui.column(activity);
        scroll.addView(screen);
        target.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Desktop layout needs both the wide flag and at least 1100dp of width; for example the
        // hero is 84dp on the desktop overview and 210dp for a selected platform on a narrow
        // screen.
        boolean desktop = wide && activity.getResources().getConfiguration().screenWidthDp >= 1100;
        FrameLayout hero = new FrameLayout(activity);
        screen.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT,
                dp(platform.isEmpty() ? (desktop ? 84 : 116) : (desktop ? 178 : 210))));
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.platform_hero);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAlpha(1.0f);
        hero.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD0101828, 0x80101828}));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View mist = new View(activity);
        // Masking Ui.BG with 0x00FFFFFF keeps its colour but sets alpha to zero, so the bottom
        // 36dp of the hero fade from transparent into the page background.
        mist.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Ui.BG & 0x00FFFFFF, Ui.BG}));
        hero.addView(mist, new FrameLayout.LayoutParams(MATCH_PARENT, dp(36), Gravity.BOTTOM));
        LinearLayout heroText = Ui.column(activity);
        hero.addView(heroText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        if (!platform.isEmpty()) {
            TextView back = label("‹  Plataformas / " + platformName(), 12, 0xFFDBE4F0);
            back.setMinHeight(dp(38));
            back.setGravity(Gravity.CENTER_VERTICAL);
            back.setFocusable(true);
            back.setOnClickListener(v -> back());
            heroText.addView(back);
            TextView title = label(platformName(), 30, platform.equals("netflix") ? 0xFFFF3B3B : Color.WHITE);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            heroText.addView(title);
            Ui.gap(heroText, 8);
        }
        TextView subtitle = label(platform.isEmpty() ? "Tu cine. Tus series. Tu mundo." : "Historias que te atrapan",
                wide ? 30 : 24, Color.WHITE);
        subtitle.setTypeface(null, Typeface.BOLD);
        heroText.addView(subtitle);
        Ui.gap(heroText, 7);
        heroText.addView(label(platform.isEmpty()
                        ? "Explora el catálogo OWI por plataforma"
                        : "Selección disponible en OWI+",
                wide ? 17 : 14, 0xFFDBE4F0));

        // Platform cards appear only on the overview, between the hero and the filter row.
        if (platform.isEmpty()) platforms(screen);

        LinearLayout filters = Ui.row(activity);
        // A platform counts as movies-only if any entry with the selected key has the flag; on the
        // overview only an entry with an empty key could match.
        boolean moviesOnly = false;
        for (Platform item : app.platforms)
            if (item.key.equals(platform) && item.moviesOnly) moviesOnly = true;
        // Movies-only platforms force the movie tab while shown; the picked tab comes back on the
        // others. The tab buttons are then omitted, and categories() gathers only movie categories.
        tab = moviesOnly ? "movie" : picked;
        // Each button stores its option in picked and re-renders; picked survives visits to
        // movies-only platforms because only tab is overwritten there.
        if (!moviesOnly) for (String option : new String[]{"all", "movie", "series"}) {
            TextView button = Ui.button(activity, option.equals("all") ? "Todo"
                    : option.equals("movie") ? "Películas" : "Series", () -> {
                picked = option;
                render();
            });
            button.setMinHeight(dp(42));
            Ui.paintTab(button, tab.equals(option), false);
            // Repaints with the same selected state, adding the focus highlight when the button
            // gains focus.
            button.setOnFocusChangeListener((view, focus) -> Ui.paintTab(button, tab.equals(option), focus));
            LinearLayout.LayoutParams filterLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
            filterLayout.rightMargin = dp(8);
            filters.addView(button, filterLayout);
        }
        // On wide screens a weight-1 spacer pushes the category, sort and search buttons to the
        // right end of the row.
        if (wide) filters.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        if (!platform.isEmpty()) {
            filters.addView(Ui.soft(Ui.button(activity, "Categorías ▾", this::categories)),
                    new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
            // Dialog index 0 maps to newest and index 1 to A–Z; picking either re-renders, which
            // restarts every shelf from offset 0.
            filters.addView(Ui.soft(Ui.button(activity, newest ? "Más recientes ▾" : "A–Z ▾", () ->
                    Ui.dialog(activity).setTitle("Ordenar colección")
                            .setSingleChoiceItems(new String[]{"Más recientes", "Título A–Z"},
                                    newest ? 0 : 1, (dialog, choice) -> {
                                        newest = choice == 0;
                                        dialog.dismiss();
                                        render();
                                    }).show())), new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        }
        TextView search = Ui.soft(Ui.button(activity, "⌕", this::search));
        search.setContentDescription("Buscar en esta colección");
        filters.addView(search, new LinearLayout.LayoutParams(dp(50), dp(44)));
        // Wide layouts add the filter row directly; narrow ones wrap it in a horizontal scroller
        // so the buttons can overflow.
        if (wide) screen.addView(filters);
        else { HorizontalScrollView strip = new HorizontalScrollView(activity);
            strip.setHorizontalScrollBarEnabled(false);
            strip.addView(filters); screen.addView(strip); }
        Ui.gap(screen, 18);
        if (!query.isEmpty()) {
            screen.addView(label("Resultados para «" + query + "»", 14, Ui.BLUE));
            Ui.gap(screen, 12);
        }
        // Movies-only platforms get an inline search box and a paged grid; otherwise tab "all"
        // shows both shelves, "movie" only the movie shelf and "series" only the series shelf.
        if (moviesOnly) {
            searchBox(screen);
            gridShelf(screen);
        } else {
            if (!tab.equals("series")) shelf(screen, platform.isEmpty() ? "Películas destacadas" : "Películas", "movie");
            if (!tab.equals("movie")) shelf(screen, platform.isEmpty() ? "Series para descubrir" : "Series", "series");
        }
        screen.addView(Ui.button(activity, "↻  Actualizar catálogo", refresh),
                new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        Ui.gap(screen, 18);
    }

    /**
     * Falls back to "OWI+" when no platform matches the key, which includes the overview's empty
     * key.
     */
    private String platformName() {
        for (Platform item : app.platforms)
            if (item.key.equals(platform)) return item.name;
        return "OWI+";
    }

    /**
     * TreeSet removes duplicates across movie and series categories and sorts them; "Todas" is
     * inserted at index 0, so choice 0 clears the filter and any other index maps straight into
     * options.
     */
    private void categories() {
        Set<String> values = new TreeSet<>();
        for (String kind : new String[]{"movie", "series"})
            if (tab.equals("all") || tab.equals(kind))
                values.addAll(app.catalog.platformCategories(kind, platform));
        List<String> options = new ArrayList<>();
        options.add("Todas");
        options.addAll(values);
        Ui.dialog(activity).setTitle("Categorías de " + platformName())
                .setItems(options.toArray(new String[0]), (dialog, choice) -> {
                    category = choice == 0 ? "" : options.get(choice);
                    render();
                }).show();
    }

    /**
     * The query is trimmed, so submitting only spaces clears the search just like "Limpiar";
     * "Cancelar" leaves the current query unchanged.
     */
    private void search() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(query);
        input.setHint("Título de película o serie");
        Ui.dialog(activity).setTitle("Buscar en " + platformName()).setView(input)
                .setPositiveButton("Buscar", (dialog, i) -> {
                    query = input.getText().toString().trim();
                    render();
                }).setNeutralButton("Limpiar", (dialog, i) -> {
                    query = "";
                    render();
                }).setNegativeButton("Cancelar", null).show();
    }

    private void platforms(LinearLayout screen) {
        List<Platform> items = app.platforms;
        // Cards stretch to share the row only on desktop width with at most six platforms;
        // otherwise each card is 146dp wide inside a horizontal scroller.
        boolean expand = wide && activity.getResources().getConfiguration().screenWidthDp >= 1100
                && items.size() <= 6;
        LinearLayout row = Ui.row(activity);
        for (Platform item : items) {
            String key = item.key;
            int color = item.color;
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(Ui.box(color, 0));
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(item.name);
            // Bundled artwork exists for four keys; 0 means none, and it is used only when the
            // platform has no remote logo.
            int brand = key.equals("amazon") ? R.drawable.brand_primevideo
                    : key.equals("apple") ? R.drawable.brand_appletv
                    : key.equals("hbo") ? R.drawable.brand_hbo
                    : key.equals("paramount") ? R.drawable.brand_paramountplus : 0;
            FrameLayout.LayoutParams content = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            content.setMargins(dp(14), dp(10), dp(14), dp(10));
            // The name is inserted at index 0 so it sits beneath the logo image, and it is hidden
            // once the fetched bitmap arrives; until then, or if nothing is delivered, the name
            // stays visible.
            if (!item.logo.isEmpty()) {
                ImageView logo = new ImageView(activity);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(logo, content);
                TextView fallback = label(item.name, wide ? 22 : 20, Branding.textOn(color));
                fallback.setTypeface(null, Typeface.BOLD);
                fallback.setGravity(Gravity.CENTER);
                card.addView(fallback, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                Images.fetch(item.logo, bitmap -> {
                    logo.setImageBitmap(bitmap);
                    fallback.setVisibility(View.GONE);
                });
            } else if (brand != 0) {
                ImageView artwork = new ImageView(activity);
                artwork.setImageResource(brand);
                artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                logoLayout.setMargins(dp(18), dp(12), dp(18), dp(12));
                card.addView(artwork, logoLayout);
            } else {
                // Cards without a logo or bundled artwork show the name as text, with special
                // styling for the "netflix" and "disney" keys.
                boolean netflix = key.equals("netflix");
                TextView text = label(netflix ? "NETFLIX" : item.name, wide ? 24 : 22,
                        netflix ? 0xFFE50914 : Branding.textOn(color));
                text.setTypeface(netflix ? Typeface.create("sans-serif-condensed", Typeface.BOLD)
                        : Typeface.create("sans-serif-medium",
                                key.equals("disney") ? Typeface.BOLD_ITALIC : Typeface.BOLD));
                if (!netflix) text.setLetterSpacing(0.03f);
                text.setGravity(Gravity.CENTER);
                text.setMaxLines(2);
                card.addView(text, content);
            }
            // Same state change as choose(), resetting search and category for the new platform.
            card.setOnClickListener(v -> {
                platform = key;
                query = "";
                category = "";
                render();
            });
            // Focus draws an orange border and scales the card to 103.5 percent; losing focus
            // restores both.
            card.setOnFocusChangeListener((view, focus) -> {
                view.setBackground(Ui.box(color, focus ? Ui.ORANGE : 0));
                Ui.pulse(view, focus ? 1.035f : 1f);
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    expand ? 0 : dp(146), dp(88), expand ? 1f : 0f);
            layout.rightMargin = dp(10);
            row.addView(card, layout);
        }
        if (expand) screen.addView(row);
        else {
            HorizontalScrollView scroller = new HorizontalScrollView(activity);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(row);
            screen.addView(scroller);
        }
        Ui.gap(screen, 16);
    }

    /**
     * Shown only for movies-only platforms, this edits query directly instead of using the search
     * dialog.
     */
    private void searchBox(LinearLayout root) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Buscar en " + platformName() + "…");
        input.setText(query);
        // Places the cursor after any existing query text so typing continues it.
        input.setSelection(input.getText().length());
        input.setTextColor(Ui.INK);
        input.setHintTextColor(Ui.MUTED);
        input.setBackground(Ui.box(Ui.PANEL, 0));
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Every editor action applies the trimmed text and re-renders; returning true consumes the
        // action.
        input.setOnEditorActionListener((view, action, event) -> {
            query = input.getText().toString().trim();
            render();
            return true;
        });
        root.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        Ui.gap(root, 14);
    }

    /**
     * Fills a wrapping grid with movies for the selected platform, 40 per page, adding more only
     * when "Mostrar más" is tapped.
     */
    private void gridShelf(LinearLayout root) {
        TextView title = label("Películas", 20, Ui.INK);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title); Ui.gap(root, 10);
        TextView status = label("", 14, Ui.MUTED);
        LinearLayout loading = Ui.loading(activity, null, false, 96);
        root.addView(loading); root.addView(status);
        LinearLayout grid = Ui.column(activity);
        root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Filters and revision are copied into locals so the background request uses the values of
        // this render even if fields change later.
        String selected = platform, term = query, selectedCategory = category;
        boolean recent = newest;
        int token = revision;
        int cardWidth = dp(wide ? 118 : 106);
        // At least three cards per row; for example, if dp(36) were 108px and dp(106) 318px with
        // dp(10) 30px, a 1080px screen gives (1080 − 108) / 348 = 2, raised to 3.
        int perRow = Math.max(3, (activity.getResources().getDisplayMetrics().widthPixels
                - dp(wide ? 260 : 36)) / (cardWidth + dp(10)));
        // One-element arrays let the lambdas below update the counters, the current row and the
        // busy flag.
        int[] loaded = {0}, column = {0};
        boolean[] busy = {false};
        LinearLayout[] row = {null};
        Runnable[] append = new Runnable[1];
        // Calls through the array because append is assigned only after the button is created.
        TextView more = Ui.button(activity, "Mostrar más", () -> {
            if (append[0] != null) append[0].run();
        });
        more.setVisibility(View.GONE);
        append[0] = () -> {
            // Skips a tap while a page is in flight, and skips entirely once the screen has
            // re-rendered.
            if (busy[0] || token != revision) return;
            busy[0] = true;
            int offset = loaded[0];
            app.io.execute(() -> {
                List<Catalog.Item> values = app.catalog.platform("movie", selected,
                        term, selectedCategory, recent, offset, 40);
                activity.runOnUiThread(() -> {
                    // Stale results are dropped without touching views, since those views were
                    // already removed by the newer render.
                    if (token != revision || activity.isDestroyed()) return;
                    busy[0] = false;
                    loaded[0] += values.size();
                    loading.setVisibility(View.GONE);
                    long now = System.currentTimeMillis() / 1000;
                    for (Catalog.Item item : values) {
                        // Starts a new row when none exists yet or the current one already holds
                        // perRow cards.
                        if (row[0] == null || column[0] >= perRow) {
                            row[0] = Ui.row(activity); grid.addView(row[0]); column[0] = 0;
                        }
                        PosterCard card = new PosterCard(activity, cardWidth);
                        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        cardLayout.rightMargin = dp(10); cardLayout.bottomMargin = dp(10);
                        card.bind(item, now); card.setOnClickListener(v -> open.item(item));
                        row[0].addView(card, cardLayout); column[0]++;
                    }
                    // The empty message appears only when no movie has been loaded across all
                    // pages, with separate wording when a search term is active.
                    status.setText(loaded[0] == 0 ? (term.isEmpty()
                            ? "Aún no hay películas en esta colección."
                            : "Sin resultados para «" + term + "».") : "");
                    // The button stays visible only after a full page of 40; if the catalog ends
                    // exactly on a page boundary, the next tap returns nothing and hides it.
                    more.setVisibility(values.size() == 40 ? View.VISIBLE : View.GONE);
                });
            });
        };
        root.addView(more, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48))); Ui.gap(root, 22);
        append[0].run();
    }

    /**
     * Adds a titled horizontal shelf of one kind that pages in more posters as the user scrolls
     * toward its end.
     */
    private void shelf(LinearLayout root, String name, String kind) {
        TextView title = label(name, 20, Ui.INK);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title); Ui.gap(root, 10);
        TextView status = label("", 14, Ui.MUTED);
        LinearLayout loading = Ui.loading(activity, null, false, 96);
        root.addView(loading); root.addView(status);
        RecyclerView row = new RecyclerView(activity);
        row.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        row.setClipToPadding(false);
        // Nested scrolling is turned off for the horizontal list inside the outer ScrollView.
        row.setNestedScrollingEnabled(false);
        Posters adapter = new Posters(kind, status);
        adapter.loader = loading;
        row.setAdapter(adapter);
        // Height is card width × 1.5 plus 92dp, for example 106 × 1.5 + 92 = 251dp on narrow
        // screens.
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp((wide ? 118 : 106) * 1.5f + 92)));
        Ui.gap(root, 22);
        row.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Requests the next page once the last visible poster is within 8 of the end;
                // load() ignores repeats while a page is in flight or after the last page.
                if (((LinearLayoutManager) recycler.getLayoutManager()).findLastVisibleItemPosition()
                        >= adapter.items.size() - 8) adapter.load();
            }
        });
        adapter.load();
    }

    /**
     * Field initialisers copy platform, query, category, sort order and revision when the adapter
     * is created, so each shelf keeps the filters of the render that built it.
     */
    private final class Posters extends RecyclerView.Adapter<Poster> {
        final List<Catalog.Item> items = new ArrayList<>();
        final String kind;
        final String selected = platform;
        final String term = query;
        final String selectedCategory = category;
        final boolean byRecent = newest;
        final int token = revision;
        final TextView status;
        View loader;
        boolean loading;
        boolean more = true;

        Posters(String kind, TextView status) { this.kind = kind; this.status = status; }

        void load() {
            // Returns early while a page is in flight, after a short page ended the list, or once
            // a newer render has replaced this shelf.
            if (loading || !more || token != revision) return;
            loading = true;
            int offset = items.size();
            app.io.execute(() -> {
                List<Catalog.Item> values = app.catalog.platform(kind, selected, term,
                        selectedCategory, byRecent, offset, 40);
                activity.runOnUiThread(() -> {
                    if (token != revision || activity.isDestroyed()) return;
                    loading = false;
                    // A page shorter than 40 marks the end of the list, so no further load() call
                    // fetches anything.
                    more = values.size() == 40;
                    int before = items.size(); items.addAll(values);
                    // Notifies only the new range starting at the old size, so existing posters
                    // are not rebound.
                    notifyItemRangeInserted(before, values.size());
                    if (loader != null) loader.setVisibility(View.GONE);
                    status.setText(items.isEmpty() ? "Aún no hay títulos clasificados en esta colección." : "");
                    status.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            });
        }

        /**
         * Cards use the same width that shelf() uses to compute the row height.
         */
        @NonNull @Override public Poster onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            PosterCard card = new PosterCard(activity, dp(wide ? 118 : 106));
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            layout.rightMargin = dp(10); layout.bottomMargin = dp(6); card.setLayoutParams(layout);
            return new Poster(card);
        }
        @Override public void onBindViewHolder(@NonNull Poster holder, int position) {
            Catalog.Item item = items.get(position);
            // The current time in seconds is passed to each bind.
            holder.card.bind(item, System.currentTimeMillis() / 1000);
            holder.card.setOnClickListener(v -> open.item(item));
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Holds the PosterCard so binding can reach it without a cast.
     */
    private static final class Poster extends RecyclerView.ViewHolder {
        final PosterCard card;
        Poster(PosterCard card) { super(card); this.card = card; }
    }

    /**
     * Callback the host supplies to open a tapped catalog item.
     */
    interface Open { void item(Catalog.Item item); }
}
