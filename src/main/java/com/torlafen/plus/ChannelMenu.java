package com.torlafen.plus;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Menú "Cambiar canal" in-player. Se dibuja como un panel que entra desde la izquierda
 * sobre el vídeo (overlay).
 *
 * Filosofía: "muestra una cosa a la vez".
 *  - Arriba una fila con las carpetas; ◄ ► desde la lista cambia de carpeta.
 *  - Si la carpeta tiene SUB-categorías (ver {@link Catalog#subfolders}), una segunda fila
 *    con los chips de sub-cat para acotar. Solo se muestra si las hay.
 *  - Debajo, los canales de esa (sub-)carpeta en una lista vertical grande.
 *  - El foco inicial va al canal actual de la lista; atrás cierra el menú (onClose).
 */
final class ChannelMenu extends FrameLayout {

    /**
     * Called after close(), so the menu is already hidden when the new channel starts.
     */
    interface Pick { void channel(Catalog.Item it); }

    private final Activity activity;
    private final OwiApp app;
    private final Pick pick;

    private final LinearLayout chipRow;   // fila 1: carpetas
    private final LinearLayout subRow;    // fila 2: sub-cat de la carpeta (solo si las tiene)
    private final android.view.View subScroll;
    private final TextView count;
    private final RecyclerView list;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final List<Catalog.Item> channels = new ArrayList<>();
    private final List<TextView> chips = new ArrayList<>();
    private List<String> folders = new ArrayList<>();

    private String folder = "Todas";   // carpeta elegida (una a la vez)
    private String sub = "";           // sub-cat elegida; "" = todas las de la carpeta
    private String currentId = "";
    /**
     * Every load() and close() bumps this. A background query only applies its result if its
     * captured value still matches, so results for an older folder or a closed menu are dropped.
     */
    private int generation;

    Runnable onClose = () -> { };

    ChannelMenu(Activity activity, OwiApp app, Pick pick) {
        super(activity);
        this.activity = activity;
        this.app = app;
        this.pick = pick;
        setVisibility(GONE);
        setClickable(true);
        // A tap on the area outside the panel closes the menu.
        setOnClickListener(v -> close());

        LinearLayout panel = Ui.column(activity);
        panel.setBackgroundColor(0xE60B1220);
        Ui.pad(panel, 16);
        // Clickable so taps inside the panel stop here and don't reach the outer close listener.
        panel.setClickable(true);
        // Estrecho: ocupa solo lo necesario, no roba dos tercios de pantalla.
        int width = Math.min(Ui.dp(activity, 420), (int) (activity.getResources()
                .getDisplayMetrics().widthPixels * 0.88f));
        addView(panel, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT,
                Gravity.START));

        TextView title = Ui.text(activity, "Cambiar canal", 22, Ui.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        panel.addView(title);

        TextView hint = Ui.text(activity,
                "▲ ▼ elige canal  ·  ◀ ▶ cambia de carpeta  ·  OK reproduce", 12, 0xFFB7C3D6);
        hint.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 10));
        panel.addView(hint);

        // Fila 1: carpetas. Se hace scroll horizontal solo al enfocar un chip.
        HorizontalScrollView chipScroll = new HorizontalScrollView(activity);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipRow = Ui.row(activity);
        chipScroll.addView(chipRow);
        panel.addView(chipScroll);

        // Fila 2: sub-cat de la carpeta (opcional). Solo se muestra si la carpeta las tiene.
        HorizontalScrollView subScroll = new HorizontalScrollView(activity);
        subScroll.setHorizontalScrollBarEnabled(false);
        subRow = Ui.row(activity);
        subScroll.addView(subRow);
        subScroll.setPadding(0, Ui.dp(activity, 8), 0, 0);
        subScroll.setVisibility(GONE);
        this.subScroll = subScroll;
        panel.addView(subScroll);

        count = Ui.text(activity, "", 12, 0xFFB7C3D6);
        count.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 6));
        panel.addView(count);

        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemViewCacheSize(16);
        list.setAdapter(new Rows());
        panel.addView(list, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Abre el menú sobre el vídeo con la carpeta indicada seleccionada. */
    void open(String currentId, String folder) {
        this.currentId = currentId;
        // Works on a copy, so removing adult folders below doesn't touch the catalog's list.
        folders = new ArrayList<>(app.catalog.categories("live"));
        if (!app.adult.unlocked()) {
            // Sin PIN no se listan carpetas para adultos ni se ofrecen sus canales.
            for (Iterator<String> iterator = folders.iterator(); iterator.hasNext(); ) {
                if (app.catalog.isAdultFolder(iterator.next())) iterator.remove();
            }
        }
        // Carpeta inicial = la del canal en reproducción si existe; si no, "Todas".
        this.folder = (folder != null && folders.contains(folder)) ? folder : "Todas";
        this.sub = "";
        buildChips();         // fila 1 de carpetas
        fillSubs();           // fila 2 de sub-cat de la carpeta (oculta si no tiene)
        setVisibility(VISIBLE);
        bringToFront();
        load(true);
    }

    void close() {
        if (!isOpen()) return;
        setVisibility(GONE);
        // Invalidates any load still running, so its result can't refill a hidden menu.
        generation++;
        // Runs only on a real open-to-closed change, because of the early return above.
        onClose.run();
    }

    /** Crea la fila de carpetas y pinta selección/foco. */
    private void buildChips() {
        chipRow.removeAllViews();
        chips.clear();
        for (String value : folders) {
            TextView chip = Ui.text(activity, value, 14, Ui.WHITE);
            chip.setGravity(Gravity.CENTER);
            // Una sola línea elipsada + ancho acotado. minHeight fijo: sin ello, con algún
            // item que se va de línea la altura de la fila crece y empuja la lista.
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setMaxWidth(Ui.dp(activity, 200));
            chip.setMinHeight(Ui.dp(activity, 40));
            chip.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 6),
                    Ui.dp(activity, 14), Ui.dp(activity, 6));
            // Focables por mando; el foco inicial lo pone load() en la lista.
            chip.setFocusable(true);
            chip.setClickable(true);
            // paint() compares this tag with the selected folder. It is set before the first
            // paint(), so getTag() is never null there.
            chip.setTag(value);
            paint(chip, false);
            chip.setOnFocusChangeListener((v, hasFocus) -> paint((TextView) v, hasFocus));
            chip.setOnClickListener(v -> {
                folder = value;
                // Sub-categories belong to the previous folder, so the filter resets to "" (all).
                sub = "";
                repaintChips();
                fillSubs();
                load(false);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dp(activity, 8);
            chipRow.addView(chip, params);
            chips.add(chip);
        }
    }

    private void paint(TextView chip, boolean focused) {
        // Marco blanco delgado para el foco, color de marca para el seleccionado.
        boolean selected = chip.getTag().equals(folder);
        // The fill shows selection, and selection wins over focus. The white border shows focus
        // only, so a focused selected chip gets both.
        chip.setBackground(Ui.box(selected ? Ui.BUTTON : focused ? 0x55FFFFFF : 0x22FFFFFF,
                focused ? Ui.WHITE : 0));
        chip.setTextColor(selected ? Ui.BUTTON_TEXT : Ui.WHITE);
    }

    /**
     * Rellena la fila de sub-cat de la carpeta actual. Solo se muestra si la carpeta tiene
     * sub-categorías (ver {@link Catalog#subfolders}). "" = todas las de la carpeta.
     */
    private void fillSubs() {
        subRow.removeAllViews();
        List<String> subs = app.catalog.subfolders("live", folder);
        subScroll.setVisibility(subs.isEmpty() ? GONE : VISIBLE);
        if (subs.isEmpty()) return;

        List<String> values = new ArrayList<>();
        values.add("");                       // chip "Todo" (todas las sub-cat de la carpeta)
        values.addAll(subs);
        for (String value : values) {
            TextView chip = Ui.text(activity, value.isEmpty() ? "Todo" : value, 13, Ui.WHITE);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setMaxWidth(Ui.dp(activity, 180));
            chip.setMinHeight(Ui.dp(activity, 36));
            chip.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 5),
                    Ui.dp(activity, 12), Ui.dp(activity, 5));
            chip.setFocusable(true);
            chip.setClickable(true);
            chip.setTag(value);
            paintSub(chip, false);
            chip.setOnFocusChangeListener((v, hasFocus) -> paintSub((TextView) v, hasFocus));
            chip.setOnClickListener(v -> {
                sub = value;
                repaintSubs();
                load(false);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dp(activity, 8);
            subRow.addView(chip, params);
        }
    }

    private void paintSub(TextView chip, boolean focused) {
        boolean selected = chip.getTag().equals(sub);
        chip.setBackground(Ui.box(selected ? Ui.BUTTON : focused ? 0x55FFFFFF : 0x22FFFFFF,
                focused ? Ui.WHITE : 0));
        chip.setTextColor(selected ? Ui.BUTTON_TEXT : Ui.WHITE);
    }

    private void repaintSubs() {
        for (int i = 0; i < subRow.getChildCount(); i++) {
            paintSub((TextView) subRow.getChildAt(i), false);
        }
    }

    private void repaintChips() {
        for (TextView chip : chips) paint(chip, false);
    }

    /** ◄/► : salta a la carpeta anterior/siguiente y la carga. */
    private void step(int delta) {
        // Example: folders [A, B, C] with B selected and delta -1 gives index 0, which is A. A
        // folder not in the list counts as index 0. There is no wrap-around; at either end the key
        // does nothing.
        int i = Math.max(0, folders.indexOf(folder)) + delta;
        if (i < 0 || i >= folders.size()) return;
        folder = folders.get(i);
        sub = "";
        repaintChips();
        fillSubs();
        load(false);
        // Mantén el chip nuevo a la vista (la fila hace scroll horizontal).
        android.view.View chip = chips.get(i);
        ((HorizontalScrollView) chipRow.getParent())
                .requestChildRectangleOnScreen(chip,
                        new Rect(0, 0, chip.getWidth(), chip.getHeight()), false);
    }

    private void load(boolean focusList) {
        // Folder and sub are copied now, so the query uses the values at call time even if the
        // user moves on.
        final int gen = ++generation;
        final String value = folder;
        final String subfolder = sub;
        new Thread(() -> {
            // Runs off the main thread and is capped at 10000 rows. The result is handed back
            // through the main-thread handler.
            List<Catalog.Item> items = app.catalog.query("live", value, subfolder, "", 0, 10000);
            main.post(() -> {
                // Skips the result if a newer load or a close() has happened since, or if the menu
                // is hidden.
                if (gen != generation || !isOpen()) return;
                channels.clear();
                channels.addAll(items);
                list.getAdapter().notifyDataSetChanged();
                // Examples: "1 canal · Deportes" and "12 canales · Deportes › Fútbol".
                count.setText(items.size() + (items.size() == 1 ? " canal" : " canales")
                        + " · " + value + (subfolder.isEmpty() ? "" : " › " + subfolder));
                // Salta directo al canal que se está viendo.
                int current = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id.equals(currentId)) { current = i; break; }
                }
                list.scrollToPosition(current);
                // A final copy, so the delayed lambda can capture it.
                int focus = current;
                // El foco inicial va a la fila del canal actual (o a la primera visible), solo con
                // focusList. postDelayed (no post) espera a que el RecyclerView termine su layout.
                if (focusList) list.postDelayed(() -> {
                    // The holder is null while that row is not laid out. Focus then goes to the
                    // first attached row, and to nothing if the list is empty.
                    android.view.View row = list.findViewHolderForAdapterPosition(focus) != null
                            ? list.findViewHolderForAdapterPosition(focus).itemView
                            : (list.getChildCount() > 0 ? list.getChildAt(0) : null);
                    if (row != null) row.requestFocus();
                }, 90);
            });
        }, "owi-channels").start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here. Key-up and all keys while closed go through the normal
        // path.
        if (!isOpen() || event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        View focused = findFocus();
        // True only when the focused view is a row directly under the list. Left and right on the
        // chip rows keep their normal focus movement.
        boolean inList = (focused != null && list.indexOfChild(focused) >= 0)
                || focused != null && focused.getParent() == list;
        // Consumed, so the Activity does not also handle back while the menu is open.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            close();
            return true;
        }
        // ◄/► en la lista: carpeta anterior/siguiente.
        if (inList && code == KeyEvent.KEYCODE_DPAD_LEFT) {
            step(-1);
            return true;
        }
        if (inList && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step(1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    String folder() {
        return folder;
    }

    /** Lista de canales de la carpeta actual. Solo canal + logo; sin textos secundarios. */
    private final class Rows extends RecyclerView.Adapter<Row> {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = Ui.row(activity);
            row.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6),
                    Ui.dp(activity, 10), Ui.dp(activity, 6));
            // Focable por mando (▲▼ mueven el foco entre las filas).
            row.setFocusable(true);
            row.setClickable(true);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    LayoutParams.MATCH_PARENT, Ui.dp(activity, 56)));
            ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(logo, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 60), LayoutParams.MATCH_PARENT));
            TextView name = Ui.text(activity, "", 16, Ui.WHITE);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(Ui.dp(activity, 12), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            return new Row(row, logo, name);
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            // Holders are recycled, so both listeners are set again on every bind for the item now
            // shown.
            Catalog.Item item = channels.get(position);
            boolean isCurrent = item.id.equals(currentId);
            row.name.setText((isCurrent ? "▶  " : "") + item.name);
            row.name.setTypeface(null, isCurrent ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);
            Images.load(row.logo, item.image);
            paintRow(row, false, isCurrent);
            row.itemView.setOnFocusChangeListener((v, hasFocus) ->
                    paintRow(row, hasFocus, item.id.equals(currentId)));
            row.itemView.setOnClickListener(v -> {
                close();
                pick.channel(item);
            });
        }

        private void paintRow(Row row, boolean focused, boolean current) {
            row.itemView.setBackground(Ui.box(
                    focused ? Ui.BUTTON : current ? 0x33FFFFFF : 0, 0));
            row.name.setTextColor(focused ? Ui.BUTTON_TEXT : Ui.WHITE);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }

    private static final class Row extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;

        Row(View itemView, ImageView logo, TextView name) {
            super(itemView);
            this.logo = logo;
            this.name = name;
        }
    }
}
