/*
 * Keeps a per-user local SQLite catalog of live, movie and series items, along with per-user
 * favorites and playback progress, and rewrites each item's display fields from a downloaded JSON
 * content policy. Provider downloads enter through replace, the policy through applyPolicy, a
 * secondary title list through applySecond, and dead or recovered titles through applyTitles. Each
 * of these writes raw values and then calls evaluate, which asks ContentPolicy for a decision per
 * row and updates only the rows whose stored result differs. The original_* columns keep the
 * source values, so a new policy can be reapplied without downloading again. Every query filters
 * on the volatile scope field, and the write methods copy it into a local first, so one call never
 * mixes two scopes.
 */
package com.torlafen.plus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog extends SQLiteOpenHelper {
    /**
     * Each method reads this when it runs, and setScope changes it. Volatile makes a new value
     * from one thread visible to calls on another thread.
     */
    volatile String scope = "unassigned";
    /**
     * Changes only after applyPolicy or applySecond has committed, so a value read before and
     * after a call shows whether new committed policy data exists.
     */
    volatile long policyVersion;
    /**
     * When false, query and subfolders add adult=0. Query with category "Todas" excludes adult
     * rows even when this is true.
     */
    volatile boolean adultUnlocked;

    Catalog(Context context) {
        // Version 11: onUpgrade runs every step whose number is above the stored version, so
        // raising this number needs a matching branch there and in onCreate. Write-ahead logging
        // lets reads on other threads proceed while a write transaction is open.
        super(context, "catalog.db", null, 11);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Row handed out by the query methods. For kind "episode", parent holds the series id, and in
     * favorites or recent results category carries the episode's own saved name. Position and
     * duration are filled only by those two lists.
     */
    static final class Item {
        String kind, id, name, image, category, ext;
        String parent = "", direct = "";
        long added;
        long position, duration;

        Item(String kind, String id, String name, String image, String category, String ext) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.image = image;
            this.category = category;
            this.ext = ext;
        }

        /**
         * Writes the eight string fields but not added, position or duration, so those come back
         * as 0 through from. The catch means this never throws.
         */
        JSONObject json() {
            JSONObject value = new JSONObject();
            try {
                value.put("kind", kind).put("id", id).put("name", name).put("image", image).put("category", category).put("ext", ext).put("parent", parent).put("direct", direct);
            } catch (Exception ignored) {
            }
            return value;
        }

        /**
         * Reverse of json: missing keys become empty strings through optString, and ext falls back
         * to "mp4".
         */
        static Item from(JSONObject value) {
            Item item = new Item(value.optString("kind"), value.optString("id"), value.optString("name"), value.optString("image"), value.optString("category"), value.optString("ext", "mp4"));
            item.parent = value.optString("parent");
            item.direct = value.optString("direct");
            return item;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Creates the base tables and then runs every upgrade step in the same order as onUpgrade,
        // so a fresh install and an upgraded one end with the same schema. The order matters:
        // upgradePolicy creates the policy table that later steps clear, and the ALTER steps need
        // item to exist.
        database.execSQL("CREATE TABLE item(scope TEXT,kind TEXT,id TEXT,name TEXT,image TEXT,category TEXT,ext TEXT,PRIMARY KEY(scope,kind,id))");
        database.execSQL("CREATE INDEX category_index ON item(scope,kind,category,name)");
        database.execSQL("CREATE TABLE personal(scope TEXT,kind TEXT,id TEXT,favorite INTEGER DEFAULT 0,position INTEGER DEFAULT 0,duration INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,name TEXT,image TEXT,ext TEXT,PRIMARY KEY(scope,kind,id))");
        database.execSQL("CREATE TABLE sync(scope TEXT,kind TEXT,updated INTEGER,PRIMARY KEY(scope,kind))");
        upgradePolicy(database);
        upgradeFolders(database);
        upgradeNames(database);
        upgradeSort(database);
        upgradeLogos(database);
        upgradeAdult(database);
        upgradeDead(database);
        upgradeSub(database);
        upgradeListed(database);
        upgradeSecond(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Setting sync.updated to 0 makes updated() report each kind as never synced after the new
        // columns are added.
        if (oldVersion < 2) {
            upgradePolicy(database);
            database.execSQL("UPDATE sync SET updated=0");
        }
        // Each step runs once, only when the stored version is below that step's number. The steps
        // stay cumulative, so a database at version 3 runs the steps for 4 through 11.
        if (oldVersion < 3) upgradeFolders(database);
        if (oldVersion < 4) upgradeNames(database);
        if (oldVersion < 5) upgradeSort(database);
        if (oldVersion < 6) upgradeLogos(database);
        if (oldVersion < 7) upgradeAdult(database);
        if (oldVersion < 8) upgradeDead(database);
        if (oldVersion < 9) upgradeSub(database);
        if (oldVersion < 10) upgradeListed(database);
        if (oldVersion < 11) upgradeSecond(database);
    }

    private void upgradeSecond(SQLiteDatabase database) {
        // Same shape as the policy table: one row per scope holding the secondary list's revision
        // and raw JSON body.
        database.execSQL("CREATE TABLE IF NOT EXISTS extra(scope TEXT PRIMARY KEY,revision TEXT NOT NULL,body TEXT NOT NULL)");
    }

    private void upgradeListed(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN listed INTEGER NOT NULL DEFAULT 1");
        // Clearing every stored policy defeats applyPolicy's same-revision early return. The next
        // download then re-evaluates every row and fills the new column. Until then, policy() sees
        // no row and returns an empty ContentPolicy.
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeSub(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN sub TEXT NOT NULL DEFAULT ''");
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeDead(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS dead(scope TEXT,kind TEXT,id TEXT,PRIMARY KEY(scope,kind,id))");
    }

    private void upgradeSort(SQLiteDatabase database) {
        // Rows get 0 here; evaluate later writes decision.sort into this column, and query orders
        // by it.
        database.execSQL("ALTER TABLE item ADD COLUMN sort_key INTEGER NOT NULL DEFAULT 0");
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeAdult(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN adult INTEGER NOT NULL DEFAULT 0");
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeLogos(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN original_image TEXT NOT NULL DEFAULT ''");
        // Copies the current image into the new source column, so existing rows keep a logo to
        // derive from. Without it, evaluate would compute logos from ''.
        database.execSQL("UPDATE item SET original_image=image");
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeNames(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN original_name TEXT NOT NULL DEFAULT ''");
        // Seeds original_name from the current name. Evaluate treats an empty original_name as
        // "keep the stored name" and then never writes name.
        database.execSQL("UPDATE item SET original_name=name");
        database.execSQL("DELETE FROM policy");
    }

    private void upgradeFolders(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN original_category TEXT NOT NULL DEFAULT ''");
        // Seeds original_category from the current category. Resetting sync.updated further down
        // makes each kind look unsynced.
        database.execSQL("UPDATE item SET original_category=category");
        database.execSQL("ALTER TABLE item ADD COLUMN direct_source TEXT NOT NULL DEFAULT ''");
        database.execSQL("DELETE FROM policy");
        database.execSQL("UPDATE sync SET updated=0");
    }

    /**
     * Version-2 step: adds the policy-driven columns, the policy table and an index on (scope,
     * visible, kind, platform, added), which the platform listing filters and sorts by.
     */
    private void upgradePolicy(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE item ADD COLUMN category_id TEXT NOT NULL DEFAULT ''");
        database.execSQL("ALTER TABLE item ADD COLUMN platform TEXT NOT NULL DEFAULT ''");
        database.execSQL("ALTER TABLE item ADD COLUMN visible INTEGER NOT NULL DEFAULT 1");
        database.execSQL("ALTER TABLE item ADD COLUMN added INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE personal ADD COLUMN parent_id TEXT NOT NULL DEFAULT ''");
        database.execSQL("CREATE TABLE policy(scope TEXT PRIMARY KEY,revision TEXT NOT NULL,body TEXT NOT NULL)");
        database.execSQL("CREATE INDEX platform_index ON item(scope,visible,kind,platform,added)");
    }

    /**
     * Returns the empty string when the current scope has no stored policy.
     */
    String storedRevision() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT revision FROM policy WHERE scope=?", new String[]{scope})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Builds a ContentPolicy from the raw body. Malformed or missing parts are skipped through the
     * opt* getters instead of throwing, so a partial body still yields a usable policy.
     */
    private static ContentPolicy parsePolicy(JSONObject body) {
        ContentPolicy policy = new ContentPolicy();
        // True only when live_mode is exactly "allow". A missing key gives "", which means false.
        policy.selectedLiveOnly = body.optString("live_mode").equals("allow");
        JSONArray rules = body.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Rules are keyed "kind:target:id". For example, {kind:"movie", target:"item",
            // id:"42", visible:0} is stored under "movie:item:42" with visible 0. A missing
            // visible becomes -1, and a later rule with the same key replaces an earlier one.
            if (rule != null)
                policy.rules.put(rule.optString("kind") + ":" + rule.optString("target") + ":" + rule.optString("id"), new ContentPolicy.Rule(rule.optInt("visible", -1), rule.optString("platform")));
        }
        JSONArray platforms = body.optJSONArray("platforms");
        for (int i = 0; platforms != null && i < platforms.length(); i++) {
            JSONObject platform = platforms.optJSONObject(i);
            JSONArray words = platform == null ? null : platform.optJSONArray("keywords");
            // A platform is skipped when it has no keywords array or an empty key.
            if (words == null || platform.optString("key").isEmpty()) continue;
            List<String> keywords = new ArrayList<>();
            for (int j = 0; j < words.length(); j++) {
                // Keywords are trimmed and upper-cased with Locale.ROOT, so the device language
                // cannot change the mapping. For example, [" abc ", ""] becomes ["ABC"].
                String value = words.optString(j).trim().toUpperCase(Locale.ROOT);
                if (!value.isEmpty()) keywords.add(value);
            }
            policy.platformKeywords.put(platform.optString("key"), keywords);
            String cover = platform.optString("cover");
            if (cover.startsWith("https://")) policy.platformCovers.put(platform.optString("key"), cover);
        }
        // Only live gets a top-level fallback view, taken from live_view. Movie and series pass
        // "", so their foldersOnly is true only when their own object says "folders".
        parseOrg(policy.live, body.optJSONObject("live_organization"), body.optString("live_view"));
        parseOrg(policy.movie, body.optJSONObject("movie_organization"), "");
        parseOrg(policy.series, body.optJSONObject("series_organization"), "");
        return policy;
    }

    /**
     * Fills one organization section. foldersOnly is set from the fallback first, so it is correct
     * even when the section is missing, and invalidate is called on both exits.
     */
    private static void parseOrg(ContentPolicy.Org org, JSONObject source, String fallbackView) {
        org.foldersOnly = fallbackView.equals("folders");
        if (source == null) {
            org.invalidate();
            return;
        }
        org.foldersOnly = source.optString("view", fallbackView).equals("folders");
        JSONObject folders = source.optJSONObject("folders");
        JSONObject assignments = source.optJSONObject("assignments");
        JSONObject names = source.optJSONObject("names");
        JSONObject logos = source.optJSONObject("logos");
        JSONObject place = source.optJSONObject("order");
        // Folder ids listed in folder_order come first, then any remaining keys of folders in
        // iteration order. For example, folder_order ["b"] with folders {a, b} gives b, a. Ids in
        // folder_order that have no folders entry are dropped by the null check below.
        if (folders != null) {
            List<String> ids = new ArrayList<>();
            JSONArray wanted = source.optJSONArray("folder_order");
            for (int i = 0; wanted != null && i < wanted.length(); i++) ids.add(wanted.optString(i));
            for (Iterator<String> keys = folders.keys(); keys.hasNext(); ) {
                String id = keys.next();
                if (!ids.contains(id)) ids.add(id);
            }
            for (String id : ids) {
                JSONObject folder = folders.optJSONObject(id);
                // Folder defaults: visible -1 when absent, adult false, parent "".
                if (folder != null)
                    org.folders.put(id, new ContentPolicy.Folder(folder.optString("name"), folder.optInt("visible", -1), folder.optBoolean("adult", false), folder.optString("parent", "")));
            }
        }
        if (assignments != null) {
            for (Iterator<String> keys = assignments.keys(); keys.hasNext(); ) {
                String id = keys.next();
                // Maps an item id to the id of the folder it is assigned to. The order step below
                // relies on this map.
                org.assignments.put(id, assignments.optString(id));
            }
        }
        JSONObject hidden = source.optJSONObject("category_hidden");
        // Only the keys of category_hidden are read; its values are ignored.
        if (hidden != null)
            for (Iterator<String> keys = hidden.keys(); keys.hasNext(); ) org.listHidden.add(keys.next());
        JSONObject cnames = source.optJSONObject("category_names");
        if (cnames != null)
            for (Iterator<String> keys = cnames.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String v = cnames.optString(key);
                // Empty category names are skipped. The names map below keeps empty strings as
                // they are.
                if (!v.isEmpty()) org.categoryNames.put(key, v);
            }
        if (names != null)
            for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
                String id = keys.next();
                org.names.put(id, names.optString(id));
            }
        if (logos != null)
            for (Iterator<String> keys = logos.keys(); keys.hasNext(); ) {
                String id = keys.next();
                org.logos.put(id, logos.optString(id));
            }
        JSONObject covers = source.optJSONObject("folder_covers");
        if (covers != null)
            for (Iterator<String> keys = covers.keys(); keys.hasNext(); ) {
                String id = keys.next();
                String url = covers.optString(id);
                // As with platform covers, only https URLs are kept.
                if (url.startsWith("https://")) org.folderCovers.put(id, url);
            }
        // A position is recorded only for ids whose assignment matches the folder whose array
        // lists them. For example, assignments {x:"f1"} with order {f1:["y","x"], f2:["x"]} gives
        // x the position 1. The entry under f2 is ignored, and y is skipped unless it is assigned
        // to f1.
        if (place != null)
            for (Iterator<String> keys = place.keys(); keys.hasNext(); ) {
                String folder = keys.next();
                JSONArray values = place.optJSONArray(folder);
                if (values == null) continue;
                for (int i = 0; i < values.length(); i++) {
                    String id = values.optString(i);
                    if (folder.equals(org.assignments.get(id))) org.place.put(id, i);
                }
            }
        JSONObject backups = source.optJSONObject("alts");
        if (backups != null)
            for (Iterator<String> keys = backups.keys(); keys.hasNext(); ) {
                String id = keys.next();
                JSONArray values = backups.optJSONArray(id);
                if (values == null) continue;
                List<String> kept = new ArrayList<>();
                // At most two alternates are kept per entry
                for (int i = 0; i < values.length() && kept.size() < 2; i++) {
                    // Empty strings do not count toward the limit. For example, ["", "a", "b",
                    // "c"] keeps ["a", "b"].
                    String alternate = values.optString(i);
                    if (!alternate.isEmpty()) kept.add(alternate);
                }
                // Ids with no usable alternate get no entry, so alts() returns an empty list for
                // them.
                if (!kept.isEmpty())
                    org.alts.put(id, kept);
            }
        org.invalidate();
    }

    // Own titles use 13-character ids starting with '9'
    static boolean isOwn(String id) {
        // SQL filters elsewhere express the same test as length(id)=13 AND id LIKE '9%', so a
        // change here must be made there too.
        return id != null && id.length() == 13 && id.charAt(0) == '9';
    }

    // Secondary catalog titles use 13-character ids starting with '8'
    static boolean isSecond(String id) {
        // The SQL filters use length(id)=13 AND id LIKE '8%' for this test and must stay in step
        // with it.
        return id != null && id.length() == 13 && id.charAt(0) == '8';
    }

    /**
     * Returns the empty string when the current scope has no stored secondary list.
     */
    String secondRevision() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT revision FROM extra WHERE scope=?", new String[]{scope})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * An empty or missing revision deletes the stored list, and mergeSecond then removes every
     * secondary row, so that empty revision clears the secondary titles. The policy is parsed
     * before the transaction, so invalid stored policy JSON throws IllegalStateException before
     * anything is written.
     */
    void applySecond(JSONObject body) {
        String userScope = scope;
        SQLiteDatabase database = getWritableDatabase();
        ContentPolicy policy = policy(database, userScope);
        database.beginTransaction();
        try {
            if (body.optString("revision").isEmpty()) database.delete("extra", "scope=?", new String[]{userScope});
            else {
                ContentValues row = new ContentValues();
                row.put("scope", userScope);
                row.put("revision", body.optString("revision"));
                row.put("body", body.toString());
                database.insertWithOnConflict("extra", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            mergeSecond(database, userScope);
            // Re-applies the policy only to 13-character ids starting with '8', the rows
            // mergeSecond has just written with raw names and default display columns.
            evaluate(database, userScope, policy, " AND length(id)=13 AND id LIKE '8%'");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // This is incremented only after the transaction commits, so readers see a new version
        // only for committed data.
        policyVersion++;
    }

    /**
     * Rebuilds the secondary movie and series rows from the stored extra body. The delete runs
     * first, so a missing body or one that fails to parse leaves no secondary rows. Entries whose
     * id fails isSecond are skipped.
     */
    private void mergeSecond(SQLiteDatabase database, String userScope) {
        database.delete("item", "scope=? AND kind IN ('movie','series') AND length(id)=13 AND id LIKE '8%'", new String[]{userScope});
        JSONObject body = null;
        try (Cursor cursor = database.rawQuery("SELECT body FROM extra WHERE scope=?", new String[]{userScope})) {
            if (cursor.moveToFirst()) body = new JSONObject(cursor.getString(0));
        } catch (JSONException ignored) {
            return;
        }
        if (body == null) return;
        for (String kind : new String[]{"movie", "series"}) {
            JSONArray values = body.optJSONArray(kind);
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                if (item == null || !isSecond(item.optString("id"))) continue;
                ContentValues row = new ContentValues();
                row.put("scope", userScope);
                row.put("kind", kind);
                row.put("id", item.optString("id"));
                row.put("name", item.optString("name"));
                row.put("original_name", item.optString("name"));
                row.put("image", item.optString("image"));
                row.put("original_image", item.optString("image"));
                // original_category is set to the same group so that ContentPolicy.decide sees it
                // as the source group. A missing category falls back to a fixed group name.
                String group = item.optString("category", "Más contenido");
                row.put("category", group);
                row.put("original_category", group);
                // A fixed group id, passed to decide as the category id of every secondary row.
                row.put("category_id", "owi_second");
                // Only movies carry a container extension (defaulting to "mp4"); series rows store
                // an empty ext.
                row.put("ext", kind.equals("movie") ? item.optString("ext", "mp4") : "");
                row.put("direct_source", "");
                row.put("added", item.optLong("added", 0));
                row.put("visible", 1);
                row.put("platform", "");
                // sort_key, adult, sub and listed are not set, so they take their column defaults
                // until evaluate runs.
                database.insertWithOnConflict("item", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Returns null both when there is no row and when the body is not valid JSON. Unlike policy(),
     * this never throws on a bad body.
     */
    private JSONObject storedPolicy(SQLiteDatabase database, String userScope) {
        try (Cursor cursor = database.rawQuery("SELECT body FROM policy WHERE scope=?", new String[]{userScope})) {
            if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * For each kind, deletes the own rows first and then re-inserts them from body.own, so titles
     * removed from the policy disappear. A body without "own" only deletes.
     */
    private void mergeOwn(SQLiteDatabase database, String userScope, JSONObject body) {
        JSONObject own = body.optJSONObject("own");
        for (String kind : new String[]{"movie", "series"}) {
            database.delete("item", "scope=? AND kind=? AND length(id)=13 AND id LIKE '9%'", new String[]{userScope, kind});
            JSONArray values = own == null ? null : own.optJSONArray(kind);
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) continue;
                String id = value.optString("id"), direct = value.optString("url");
                // A movie needs a URL that StreamUrls.playable accepts, and a series needs a
                // non-empty episodes array. Anything else, including an id failing isOwn, is
                // skipped.
                if (!isOwn(id) || (kind.equals("movie") && !StreamUrls.playable(direct)) || (kind.equals("series") && (value.optJSONArray("episodes") == null || value.optJSONArray("episodes").length() == 0)))
                    continue;
                ContentValues row = new ContentValues();
                row.put("scope", userScope);
                row.put("kind", kind);
                row.put("id", id);
                row.put("name", value.optString("name"));
                row.put("original_name", value.optString("name"));
                row.put("image", value.optString("image"));
                row.put("original_image", value.optString("image"));
                row.put("category", "Lo nuevo en OWI+");
                row.put("original_category", "Lo nuevo en OWI+");
                row.put("category_id", "owi_own");
                row.put("ext", kind.equals("movie") ? value.optString("ext", "mp4") : "");
                // Only own movies keep their URL here. Own series episode URLs are read later from
                // the stored policy through ownInfo and ownSeriesInfo.
                row.put("direct_source", kind.equals("movie") ? direct : "");
                row.put("added", value.optLong("added", 0));
                row.put("visible", 1);
                row.put("platform", "");
                database.insertWithOnConflict("item", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Returns the raw JSON entry for an own id by scanning the stored policy of the current scope.
     * The result is null for ids failing isOwn, for a missing or unparsable policy, or when no
     * entry matches.
     */
    JSONObject ownInfo(String id) {
        if (!isOwn(id)) return null;
        JSONObject body = storedPolicy(getReadableDatabase(), scope);
        JSONObject own = body == null ? null : body.optJSONObject("own");
        for (String kind : new String[]{"movie", "series"}) {
            JSONArray values = own == null ? null : own.optJSONArray(kind);
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null && id.equals(value.optString("id"))) return value;
            }
        }
        return null;
    }

    /**
     * Turns a stored own-series entry into an object with "info" and "episodes", where episodes
     * are grouped under season-number keys, season 1 by default. For example, {season:2,
     * episode:3, title:"X"} lands under "2" with title "Episodio 3 · X". A missing episode number
     * gives 0.
     */
    static JSONObject ownSeriesInfo(JSONObject stored) throws JSONException {
        JSONObject seasons = new JSONObject();
        JSONArray values = stored.optJSONArray("episodes");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) continue;
            String season = String.valueOf(value.optInt("season", 1));
            JSONArray episodes = seasons.optJSONArray(season);
            if (episodes == null) {
                episodes = new JSONArray();
                seasons.put(season, episodes);
            }
            String title = value.optString("title");
            // The title is "Episodio N" alone when title is empty. ext defaults to "mp4", and the
            // episode's url becomes direct_source.
            episodes.put(new JSONObject().put("id", value.optString("id")).put("episode_num", value.optInt("episode")).put("season", value.optInt("season", 1)).put("title", title.isEmpty() ? "Episodio " + value.optInt("episode") : "Episodio " + value.optInt("episode") + " · " + title).put("container_extension", value.optString("ext", "mp4")).put("direct_source", value.optString("url")));
        }
        return new JSONObject()
                .put("info", new JSONObject().put("plot", stored.optString("plot")).put("releaseDate", stored.optString("year")).put("rating", stored.optString("rating")).put("genre", stored.optString("genre")))
                .put("episodes", seasons);
    }

    /**
     * Parses the stored policy on every call. A missing row gives an empty ContentPolicy, and
     * invalid JSON throws IllegalStateException, which blocks any write method that calls this.
     */
    private ContentPolicy policy(SQLiteDatabase database, String userScope) {
        try (Cursor cursor = database.rawQuery("SELECT body FROM policy WHERE scope=?", new String[]{userScope})) {
            if (cursor.moveToFirst())
                return parsePolicy(new JSONObject(cursor.getString(0)));
        } catch (JSONException e) {
            throw new IllegalStateException("Política de contenido inválida", e);
        }
        return new ContentPolicy();
    }

    void applyPolicy(JSONObject body) {
        // Without a "revision" key, the whole body text acts as the revision, so an unchanged body
        // is still recognised as already applied.
        String userScope = scope, revision = body.optString("revision", body.toString());
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT revision FROM policy WHERE scope=?", new String[]{userScope})) {
            // Same revision as stored: returns without writing anything and without bumping
            // policyVersion. The upgrade steps clear the policy table to force past this check.
            if (cursor.moveToFirst() && cursor.getString(0).equals(revision)) return;
        }
        ContentPolicy policy = parsePolicy(body);
        database.beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("scope", userScope);
            row.put("revision", revision);
            row.put("body", body.toString());
            database.insertWithOnConflict("policy", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            // Own titles come from the policy body itself; the secondary rows are rebuilt too
            // because evaluate below covers every row of the scope.
            mergeOwn(database, userScope, body);
            mergeSecond(database, userScope);
            evaluate(database, userScope, policy);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Bumped after the commit, so readers only see a new version for committed data.
        policyVersion++;
    }

    private void evaluate(SQLiteDatabase database, String userScope, ContentPolicy policy) {
        evaluate(database, userScope, policy, "");
    }

    /**
     * extra is SQL appended to the WHERE clause and must start with " AND". extraArgs are bound
     * after the scope, for example (" AND kind=? AND id=?", "movie", "42").
     */
    private void evaluate(SQLiteDatabase database, String userScope, ContentPolicy policy, String extra, String... extraArgs) {
        Set<String> deadKeys = deadSet(database, userScope);

        String[] args = new String[extraArgs.length + 1];
        args[0] = userScope;
        System.arraycopy(extraArgs, 0, args, 1, extraArgs.length);
        try (Cursor cursor = database.rawQuery("SELECT kind,id,category_id,original_category,original_name,original_image,visible,platform,category,sort_key,adult,name,image,sub,listed FROM item WHERE scope=?" + extra, args)) {
            while (cursor.moveToNext()) {
                String kind = cursor.getString(0), id = cursor.getString(1);
                ContentPolicy.Decision decision = policy.decide(kind, id, cursor.getString(2), cursor.getString(3));
                // A row is visible only when the policy allows it and its "kind:id" key is absent
                // from the dead table.
                int visible = decision.visible && !deadKeys.contains(kind + ":" + id) ? 1 : 0;

                // An empty original_name keeps the stored name (column 11). Otherwise the name is
                // derived from the source name. For example, original_name "Foo" gives
                // policy.displayName(kind, id, "Foo").
                String name = cursor.getString(4).isEmpty() ? cursor.getString(11) : policy.displayName(kind, id, cursor.getString(4));
                String image = policy.displayLogo(kind, id, cursor.getString(5), decision.platform);
                // Skips rows whose nine stored display columns already match the decision, so a
                // policy with no effect on a row writes nothing.
                if (cursor.getInt(6) == visible && eq(cursor.getString(7), decision.platform) && eq(cursor.getString(8), decision.category) && cursor.getLong(9) == decision.sort && cursor.getInt(10) == (decision.adult ? 1 : 0) && eq(cursor.getString(11), name) && eq(cursor.getString(12), image) && eq(cursor.getString(13), decision.sub) && cursor.getInt(14) == (decision.listed ? 1 : 0))
                    continue;
                ContentValues row = new ContentValues();
                row.put("visible", visible);
                row.put("platform", decision.platform);
                row.put("category", decision.category);
                row.put("sub", decision.sub);
                row.put("listed", decision.listed ? 1 : 0);
                row.put("sort_key", decision.sort);
                row.put("adult", decision.adult ? 1 : 0);

                // Rows without a source name keep whatever name they have. Every other column is
                // rewritten.
                if (!cursor.getString(4).isEmpty())
                    row.put("name", name);
                row.put("image", image);
                database.update("item", row, "scope=? AND kind=? AND id=?", new String[]{userScope, kind, id});
            }
        }
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns the dead titles of one scope as "kind:id" keys, the same format evaluate, replace
     * and applyTitles look up.
     */
    private Set<String> deadSet(SQLiteDatabase database, String userScope) {
        Set<String> deadKeys = new HashSet<>();
        try (Cursor cursor = database.rawQuery("SELECT kind,id FROM dead WHERE scope=?", new String[]{userScope})) {
            while (cursor.moveToNext()) deadKeys.add(cursor.getString(0) + ":" + cursor.getString(1));
        }
        return deadKeys;
    }

    /**
     * Dead and alive entries are strings "m:<id>" for movies and "<any other letter>:<id>" for
     * series. For example, "m:12" is movie 12 and "s:7" is series 7. Strings shorter than 3 or
     * without ':' at index 1 are skipped. With reset, the dead list replaces the stored one and
     * "alive" is ignored; without it, dead entries are added and alive entries removed.
     */
    void applyTitles(JSONObject body) {
        SQLiteDatabase database = getWritableDatabase();
        String userScope = scope;
        JSONArray dead = body.optJSONArray("dead");
        ContentPolicy policy = policy(database, userScope);
        database.beginTransaction();
        try {
            boolean reset = body.optBoolean("reset");
            // The old dead set is read only on reset, before the table is cleared, so titles
            // dropped from the new list can be found.
            Set<String> before = reset ? deadSet(database, userScope) : Collections.emptySet(),
                    alive = new HashSet<>();
            if (reset) database.delete("dead", "scope=?", new String[]{userScope});
            // OR IGNORE makes duplicates in the list, and keys that are already dead, harmless.
            SQLiteStatement insert = database.compileStatement("INSERT OR IGNORE INTO dead(scope,kind,id) VALUES(?,?,?)");
            for (int i = 0; dead != null && i < dead.length(); i++) {
                String value = dead.optString(i);
                if (value.length() < 3 || value.charAt(1) != ':') continue;
                String kind = value.charAt(0) == 'm' ? "movie" : "series", id = value.substring(2);
                insert.bindString(1, userScope);
                insert.bindString(2, kind);
                insert.bindString(3, id);
                insert.executeInsert();
                if (reset) alive.add(kind + ":" + id);
            }
            insert.close();
            // Hides every dead row in one statement instead of evaluating each one. visible<>0
            // skips rows that are already hidden.
            database.execSQL("UPDATE item SET visible=0 WHERE scope=? AND visible<>0 AND EXISTS(SELECT 1 FROM dead d WHERE d.scope=item.scope AND d.kind=item.kind AND d.id=item.id)", new Object[]{userScope});
            List<String> changed = new ArrayList<>();
            // On reset, a key that was dead before but is missing from the new list counts as
            // revived and is re-evaluated.
            if (reset) for (String key : before)
                if (!alive.contains(key)) changed.add(key);
            JSONArray recovered = body.optJSONArray("alive");
            for (int i = 0; !reset && recovered != null && i < recovered.length(); i++) {
                String value = recovered.optString(i);
                if (value.length() < 3 || value.charAt(1) != ':') continue;
                String kind = value.charAt(0) == 'm' ? "movie" : "series", id = value.substring(2);
                database.delete("dead", "scope=? AND kind=? AND id=?", new String[]{userScope, kind, id});
                // Each alive key is re-evaluated even if it was never dead. Evaluate then only
                // writes when something differs.
                changed.add(kind + ":" + id);
            }
            // Above 300 changed keys, one pass over the whole scope replaces one query per key.
            if (changed.size() > 300) evaluate(database, userScope, policy);
            else
                for (String key : changed) {
                    int mark = key.indexOf(':');
                    // Splits at the first ':'. Kinds never contain one, so an id that contains ':'
                    // stays whole.
                    evaluate(database, userScope, policy, " AND kind=? AND id=?", key.substring(0, mark), key.substring(mark + 1));
                }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    boolean visible(Item item) {
        // An episode is checked through its parent series row, since episodes have no item rows.
        // Anything else is checked through its own row.
        String kind = item.kind.equals("episode") ? "series" : item.kind, id = item.kind.equals("episode") ? item.parent : item.id;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM item WHERE scope=? AND kind=? AND id=? AND visible=1", new String[]{scope, kind, id})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Replaces every row of one kind with a provider download. categories maps category_id to
     * category_name, and getJSONObject throws on a non-object entry. Any throw inside the
     * transaction rolls back, so the previous rows stay.
     */
    void replace(String kind, JSONArray data, JSONArray categories) throws Exception {
        Map<String, String> groups = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject group = categories.getJSONObject(i);
            groups.put(group.optString("category_id"), group.optString("category_name"));
        }
        // An empty download never wipes a catalog that already has provider rows. The throw keeps
        // the previous content. A first load with no rows still goes through.
        if (data.length() == 0 && count(kind) > 0)
            throw new IOException("No pudimos actualizar el contenido; seguimos mostrándote el anterior");
        SQLiteDatabase database = getWritableDatabase();
        String userScope = scope;
        ContentPolicy policy = policy(database, userScope);
        Set<String> deadKeys = deadSet(database, userScope);
        database.beginTransaction();
        try {
            // This delete also removes own and secondary rows of this kind, which the non-live
            // branch below rebuilds.
            database.delete("item", "scope=? AND kind=?", new String[]{userScope, kind});
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                // The id comes from series_id for series and from stream_id for every other kind.
                // A missing id or name fails the whole download.
                String id = row.optString(kind.equals("series") ? "series_id" : "stream_id", "");
                if (id.isEmpty() || row.optString("name").isEmpty())
                    throw new JSONException("Contenido sin identificador");
                ContentValues values = new ContentValues();
                values.put("scope", userScope);
                values.put("kind", kind);
                values.put("id", id);
                values.put("original_name", row.getString("name"));
                values.put("name", policy.displayName(kind, id, row.getString("name")));
                String image = row.optString(kind.equals("series") ? "cover" : "stream_icon");
                values.put("original_image", image);
                values.put("category", groups.getOrDefault(row.optString("category_id"), "Sin categoría"));
                values.put("ext", row.optString("container_extension", "mp4"));
                String groupId = row.optString("category_id");
                // An unknown or missing category_id falls back to a fixed "no category" name,
                // which decide then receives as the source group.
                String group = groups.getOrDefault(groupId, "Sin categoría");
                ContentPolicy.Decision decision = policy.decide(kind, id, groupId, group);
                values.put("image", policy.displayLogo(kind, id, image, decision.platform));
                values.put("original_category", group);
                values.put("category", decision.category);
                values.put("sub", decision.sub);
                values.put("listed", decision.listed ? 1 : 0);
                values.put("direct_source", row.optString("direct_source", ""));
                values.put("category_id", groupId);
                values.put("platform", decision.platform);
                values.put("sort_key", decision.sort);
                values.put("adult", decision.adult ? 1 : 0);
                values.put("visible", decision.visible && !deadKeys.contains(kind + ":" + id) ? 1 : 0);
                // Uses "added" when present, then last_modified, then 0.
                values.put("added", row.optLong("added", row.optLong("last_modified", 0)));
                if (database.insertWithOnConflict("item", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                    throw new SQLiteException("No se pudo guardar el catálogo");
            }
            // mergeOwn and mergeSecond only produce movie and series rows, so a live download has
            // nothing to rebuild.
            if (!kind.equals("live")) {
                JSONObject body = storedPolicy(database, userScope);
                if (body != null) mergeOwn(database, userScope, body);
                mergeSecond(database, userScope);
                // The merged rows hold raw values, so only 13-character '9' and '8' ids are
                // re-evaluated here.
                evaluate(database, userScope, policy, " AND length(id)=13 AND (id LIKE '9%' OR id LIKE '8%')");
            }
            ContentValues done = new ContentValues();
            done.put("scope", userScope);
            done.put("kind", kind);
            done.put("updated", System.currentTimeMillis());
            // Records the sync time inside the same transaction, so updated() never reports a
            // download that rolled back.
            database.insertWithOnConflict("sync", null, done, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * This counts hidden rows too, unlike visibleCount and listedCount, but only the provider's:
     * own ('9') and secondary ('8') rows are left out.
     */
    int count(String kind) {
        // COUNT(*) always returns exactly one row, even when nothing matches, so moveToFirst is
        // not checked.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM item WHERE scope=? AND kind=? AND NOT (length(id)=13 AND (id LIKE '9%' OR id LIKE '8%'))", new String[]{scope, kind})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Looks up by the item's own kind and id in the current scope and returns "" when no row
     * matches.
     */
    String directSource(Item item) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT direct_source FROM item WHERE scope=? AND kind=? AND id=?", new String[]{scope, item.kind, item.id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Parses the whole stored policy on each call. Any RuntimeException, including the
     * IllegalStateException for invalid policy JSON, yields an empty list.
     */
    List<String> alts(String kind, String id) {
        try {
            return policy(getReadableDatabase(), scope).org(kind).alts.getOrDefault(id, Collections.emptyList());
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns {ext, direct_source} for the row, or null when the row does not exist.
     */
    String[] extAndDirect(String kind, String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ext,direct_source FROM item WHERE scope=? AND kind=? AND id=?", new String[]{scope, kind, id})) {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        }
    }

    /**
     * Counts rows that are visible, listed and not adult, whatever adultUnlocked says.
     */
    int listedCount(String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM item WHERE scope=? AND kind=? AND visible=1 AND listed=1 AND adult=0", new String[]{scope, kind})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Keys are display categories. Adult rows are counted too, unlike listedCount.
     */
    Map<String, Integer> folderCounts(String kind) {
        Map<String, Integer> counts = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT category,COUNT(*) FROM item WHERE scope=? AND kind=? AND visible=1 AND listed=1 GROUP BY category", new String[]{scope, kind})) {
            while (cursor.moveToNext()) counts.put(cursor.getString(0), cursor.getInt(1));
        }
        return counts;
    }

    /**
     * Counts every visible row, including unlisted and adult ones.
     */
    int visibleCount(String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM item WHERE scope=? AND kind=? AND visible=1", new String[]{scope, kind})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Returns 0 when the kind has never synced, or after an upgrade step has reset the sync rows.
     */
    long updated(String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT updated FROM sync WHERE scope=? AND kind=?", new String[]{scope, kind})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Builds "Todas" first, then policy folder names in the order org.folders yields them (when
     * present among the visible listed categories), then the rest case-insensitively. For example,
     * rest [A, B, C] with folders named C and X gives [Todas, C, A, B]. An invalid policy skips
     * the folder step.
     */
    List<String> categories(String kind) {
        List<String> rest = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT category FROM item WHERE scope=? AND kind=? AND visible=1 AND listed=1 ORDER BY category COLLATE NOCASE", new String[]{scope, kind})) {
            while (cursor.moveToNext()) rest.add(cursor.getString(0));
        }
        List<String> ordered = new ArrayList<>();
        ordered.add("Todas");
        try {
            for (ContentPolicy.Folder folder : policy(getReadableDatabase(), scope).org(kind).folders.values())
                if (rest.remove(folder.name)) ordered.add(folder.name);
        } catch (RuntimeException ignored) {
        }
        ordered.addAll(rest);
        return ordered;
    }

    /**
     * Live only. True when any row in that category is adult, whether or not it is visible.
     */
    boolean isAdultFolder(String folder) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM item WHERE scope=? AND kind='live' AND category=? AND adult=1 LIMIT 1", new String[]{scope, folder})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Same as the full query with no subfolder filter.
     */
    List<Item> query(String kind, String category, String search, int offset, int limit) { return query(kind, category, "", search, offset, limit); }

    /**
     * Returns sub names ordered by the smallest sort_key among their rows. "Todas" has no
     * subfolders, and adult rows count only when adultUnlocked is true.
     */
    List<String> subfolders(String kind, String folder) {
        List<String> out = new ArrayList<>();
        if (folder.equals("Todas")) return out;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT sub,MIN(sort_key) m FROM item WHERE scope=? AND kind=? AND visible=1 AND listed=1 AND category=? AND sub<>''" + (adultUnlocked ? "" : " AND adult=0") + " GROUP BY sub ORDER BY m", new String[]{scope, kind, folder})) {
            while (cursor.moveToNext()) out.add(cursor.getString(0));
        }
        return out;
    }

    /**
     * Two modes. "favorites" and "recent" read the personal table; any other kind lists catalog
     * rows. In catalog mode, adult rows are excluded unless adultUnlocked is set and a specific
     * category is chosen. Search escapes \, % and _, so "50%" becomes the pattern "%50\%%".
     * Results are ordered by sort_key, then name.
     */
    List<Item> query(String kind, String category, String subfolder, String search, int offset, int limit) {
        List<Item> out = new ArrayList<>();String sql;List<String> args=new ArrayList<>();args.add(scope);
        // Personal rows show the current catalog name and image when the item still exists, and
        // their own saved values otherwise. Episodes take the series name, with the episode name
        // in the category column. A row appears only while its item, or its parent series, is
        // visible and not adult. Rows are ordered by most recently seen.
        if(kind.equals("favorites")||kind.equals("recent")) sql="SELECT p.kind,p.id,CASE WHEN p.kind='episode' THEN COALESCE((SELECT s.name FROM item s WHERE s.scope=p.scope AND s.kind='series' AND s.id=p.parent_id),p.name) ELSE COALESCE((SELECT i.name FROM item i WHERE i.scope=p.scope AND i.kind=p.kind AND i.id=p.id),p.name) END,COALESCE((SELECT i.image FROM item i WHERE i.scope=p.scope AND i.kind=p.kind AND i.id=p.id),p.image),CASE WHEN p.kind='episode' THEN p.name ELSE '' END AS category,p.ext,p.parent_id,COALESCE((SELECT i.added FROM item i WHERE i.scope=p.scope AND i.kind=p.kind AND i.id=p.id),0),p.position,p.duration FROM personal p WHERE p.scope=? AND "+(kind.equals("favorites")?"p.favorite=1":"p.seen>0")+" AND EXISTS(SELECT 1 FROM item i WHERE i.scope=p.scope AND i.visible=1 AND i.adult=0 AND ((i.kind=p.kind AND i.id=p.id) OR (p.kind='episode' AND i.kind='series' AND i.id=p.parent_id))) ORDER BY p.seen DESC";
        else{sql="SELECT kind,id,name,image,category,ext,'' AS parent_id,added,0,0 FROM item WHERE scope=? AND kind=? AND visible=1 AND listed=1";args.add(kind);if(!adultUnlocked||category.equals("Todas"))sql+=" AND adult=0";if(!category.equals("Todas")){sql+=" AND category=?";args.add(category);if(!subfolder.isEmpty()){sql+=" AND sub=?";args.add(subfolder);}}if(!search.isEmpty()){sql+=" AND name LIKE ? ESCAPE '\\'";args.add("%"+search.replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%");}sql+=" ORDER BY sort_key,name COLLATE NOCASE";}
        // Both modes share the same paging clause, with limit bound before offset.
        sql+=" LIMIT ? OFFSET ?";args.add(""+limit);args.add(""+offset);
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Item item = new Item(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                // In catalog mode, position and duration are selected as literal 0, and parent is
                // "".
                item.parent = cursor.getString(6); item.added = cursor.getLong(7); item.position = cursor.getLong(8); item.duration = cursor.getLong(9);out.add(item);
            }
        }
        return out;
    }

    /**
     * Returns {favorite, position, duration}, or all zeros when no personal row exists.
     */
    long[] personal(Item item) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT favorite,position,duration FROM personal WHERE scope=? AND kind=? AND id=?", new String[]{scope, item.kind, item.id})) {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : new long[]{0, 0, 0};
        }
    }

    /**
     * Includes unlisted and adult rows, and sorts with the default case-sensitive collation,
     * unlike categories.
     */
    List<String> platformCategories(String kind, String platform) {
        List<String> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT category FROM item WHERE scope=? AND kind=? AND platform=? AND visible=1 ORDER BY category", new String[]{scope, kind, platform})) {
            while (cursor.moveToNext()) out.add(cursor.getString(0));
        }
        return out;
    }

    /**
     * Defaults: newest first, no category filter.
     */
    List<Item> platform(String kind, String platform, String search, int offset, int limit) { return platform(kind, platform, search, "", true, offset, limit); }

    /**
     * A non-empty platform matches that platform whether or not the rows are listed. An empty
     * platform lists listed rows of any platform. Adult rows are always excluded. SQLite's
     * built-in lower() folds only ASCII letters, so accented letters in a search match only in the
     * same case.
     */
    List<Item> platform(String kind, String platform, String search, String category, boolean newest, int offset, int limit) {
        List<String> args = new ArrayList<>(Arrays.asList(scope, kind));String sql;
        if(!platform.isEmpty()){sql="SELECT kind,id,name,image,category,ext,added FROM item WHERE scope=? AND kind=? AND visible=1 AND adult=0 AND platform=?";args.add(platform);}else sql="SELECT kind,id,name,image,category,ext,added FROM item WHERE scope=? AND kind=? AND visible=1 AND adult=0 AND listed=1";
        if(!category.isEmpty()){sql+=" AND category=?";args.add(category);}
        if(!search.isEmpty()){sql+=" AND instr(lower(name),lower(?))>0";args.add(search);}
        // With newest, rows sort by added descending and then by name; otherwise by name only.
        sql+=" ORDER BY "+(newest?"added DESC,":"")+"name COLLATE NOCASE LIMIT ? OFFSET ?";args.add(String.valueOf(limit));args.add(String.valueOf(offset));
        List<Item> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Item item = new Item(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                item.added = cursor.getLong(6);
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Returns null when the series is missing or hidden in the current scope.
     */
    Item seriesOf(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT kind,id,name,image,category,ext,added FROM item WHERE scope=? AND kind='series' AND id=? AND visible=1", new String[]{scope, id})) {
            if (!cursor.moveToFirst()) return null;
            Item item = new Item(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            item.added = cursor.getLong(6);
            return item;
        }
    }

    /**
     * Returns the most recently seen episode of the series, or "" when none has been seen.
     */
    String lastEpisodeId(String seriesId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM personal WHERE scope=? AND kind='episode' AND parent_id=? AND seen>0 ORDER BY seen DESC LIMIT 1", new String[]{scope, seriesId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Searches all categories from offset 0. Because "Todas" is passed, adult rows are excluded.
     */
    List<Item> search(String kind, String query, int limit) {
        return query(kind, "Todas", query, 0, limit);
    }

    /**
     * Updates the row and falls back to insert when nothing matched. favorite is always written,
     * so callers must pass the current flag. Negative position or duration is clamped to 0. seen
     * is stamped with the current time only when true; otherwise an update keeps the old value and
     * an insert gets 0.
     */
    void save(Item item, boolean favorite, long position, long duration, boolean seen) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("kind", item.kind);
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("image", item.image);
        values.put("ext", item.ext);
        values.put("parent_id", item.parent);
        values.put("favorite", favorite ? 1 : 0);
        values.put("position", Math.max(0, position));
        values.put("duration", Math.max(0, duration));
        if (seen) values.put("seen", System.currentTimeMillis());
        SQLiteDatabase database = getWritableDatabase();
        if (database.update("personal", values, "scope=? AND kind=? AND id=?", new String[]{scope, item.kind, item.id}) == 0)
            database.insertOrThrow("personal", null, values);
    }

    /**
     * Moves no data: later calls read and write the rows of the new scope, while write calls
     * already running keep the copy they took.
     */
    void setScope(String value) {
        scope = value;
    }
}
