/*
 * Decides, per item of a kind ("live", "movie" or anything else, treated as series), whether it is
 * shown, which streaming platform it belongs to, the category and subfolder it appears under, its
 * sort key, its adult flag and whether it is listed. Each kind has its own Org of user folders,
 * item-to-folder assignments and display overrides, while the rules map, keyed by kind plus a
 * category or item id, holds overrides shared by all kinds. decide() combines folder visibility,
 * rules, platform detection and the lazily cached folder ranking in sortKey(); that cache must be
 * cleared with invalidate() whenever folders change.
 */
package com.torlafen.plus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reglas de visibilidad y organización por tipo de contenido. */
final class ContentPolicy {
    /**
     * Sort key for items without a folder; it stays above every folder-based key while there are
     * fewer than 90,000 top-level folders, so unfiled items sort last.
     */
    static final long UNFILED = 9_000_000_000_000L;
    /**
     * Insertion order matters: detect() returns the first platform whose keyword matches, so a
     * title containing both "DISNEY" and "STAR+" yields "disney".
     */
    static final Map<String, List<String>> BUILT_IN_WORDS = new LinkedHashMap<>();
    static {
        BUILT_IN_WORDS.put("netflix", Arrays.asList("NETFLIX"));
        BUILT_IN_WORDS.put("disney", Arrays.asList("DISNEY"));
        BUILT_IN_WORDS.put("amazon", Arrays.asList("AMAZON", "PRIME VIDEO"));
        BUILT_IN_WORDS.put("apple", Arrays.asList("APPLE TV"));
        BUILT_IN_WORDS.put("hbo", Arrays.asList("HBO"));
        BUILT_IN_WORDS.put("paramount", Arrays.asList("PARAMOUNT"));
        BUILT_IN_WORDS.put("vix", Arrays.asList("VIX"));
        BUILT_IN_WORDS.put("crunchyroll", Arrays.asList("CRUNCHYROLL", "CRUCHYROLL"));
        BUILT_IN_WORDS.put("star", Arrays.asList("STAR+"));
    }

    /**
     * visible 0 hides and 1 shows, while any other value leaves visibility as is; platform ""
     * keeps the detected one and "none" clears it.
     */
    static final class Rule {
        final int visible; final String platform;
        Rule(int visible, String platform) { this.visible = visible; this.platform = platform; }
    }
    /**
     * visible -1 means the folder inherits from its parent; parent "" marks a top-level folder,
     * and a null parent becomes "".
     */
    static final class Folder {
        final String name;
        final int visible;
        final boolean adult;
        final String parent;
        Folder(String name, int visible) {
            this(name, visible, false, "");
        }
        Folder(String name, int visible, boolean adult) {
            this(name, visible, adult, "");
        }
        Folder(String name, int visible, boolean adult, String parent) {
            this.name = name;
            this.visible = visible;
            this.adult = adult;
            this.parent = parent == null ? "" : parent;
        }
    }
    static final class Org {
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, String> assignments = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
        /**
         * Provider category ids whose unfiled items get listed=false in decide().
         */
        final Set<String> listHidden = new HashSet<>();
        final Map<String, String> categoryNames = new HashMap<>();
        final Map<String, String> logos = new HashMap<>();
        final Map<String, String> folderCovers = new HashMap<>();
        /**
         * When foldersOnly is true, decide() hides every item that has no folder.
         */
        final Map<String, Integer> place = new HashMap<>(); boolean foldersOnly;
        final Map<String, List<String>> alts = new HashMap<>();
        /**
         * Ranks are built once: top-level folders (or those whose parent is missing) get
         * n×100,000,000 in insertion order, and each child gets its parent's rank plus
         * k×1,000,000, counting k from 1. With folders A, B, then A1 and A2 under A: A=0,
         * B=100,000,000, A1=1,000,000, A2=2,000,000. An item in A1 with place 3 gets 1,000,003; an
         * item in A with no place gets 500,000.
         */
        long sortKey(String folder, String id) {
            if (folder == null) return UNFILED;
            Map<String, Long> r = rank;
            if (r == null) {
                rank = r = new HashMap<>(); long n = 0;
                for (Map.Entry<String, Folder> e : folders.entrySet())
                    if (e.getValue().parent.isEmpty() || !folders.containsKey(e.getValue().parent))
                        r.put(e.getKey(), n++ * 100_000_000L);
                Map<String, Integer> c = new HashMap<>();
                for (Map.Entry<String, Folder> e : folders.entrySet()) {
                    String p = e.getValue().parent;
                    if (!p.isEmpty() && folders.containsKey(p))
                        r.put(e.getKey(), r.get(p) + c.merge(p, 1, Integer::sum) * 1_000_000L);
                }
            }
            // A folder id absent from the ranking counts as rank 0.
            Long f = r.get(folder); Integer p = place.get(id);
            return (f != null ? f : 0) + (p == null ? 500_000 : p);
        }
        /**
         * Null until first use; invalidate() forces sortKey to rebuild it.
         */
        private Map<String, Long> rank;
        void invalidate() { rank = null; }
    }

    final Org live = new Org(), movie = new Org(), series = new Org();
    final Map<String, Rule> rules = new HashMap<>();
    /** Palabras clave por plataforma; si está vacío, detect() usa BUILT_IN_WORDS. */
    final Map<String, List<String>> platformKeywords = new LinkedHashMap<>();
    /** Portadas asignadas a cada plataforma. */
    final Map<String, String> platformCovers = new HashMap<>();
    /**
     * When set, live items start hidden and need a folder or rule to become visible.
     */
    boolean selectedLiveOnly;

    Org org(String kind) {
        return kind.equals("live") ? live : kind.equals("movie") ? movie : series;
    }

    Decision decide(String kind, String id, String categoryId, String title) {
        Org o = org(kind);
        boolean v = !kind.equals("live") || !selectedLiveOnly;
        String platform = detect(title);
        String folderId = o.assignments.get(id);
        Folder folder = folderId == null ? null : o.folders.get(folderId);
        Folder parentFolder = folder == null || folder.parent.isEmpty()
                ? null : o.folders.get(folder.parent);
        // Una subcarpeta no puede estar visible si su carpeta padre está oculta.
        int folderVisible = folder == null ? -1
                : parentFolder != null && parentFolder.visible == 0 ? 0
                : folder.visible != -1 ? folder.visible
                : parentFolder != null ? parentFolder.visible : -1;
        // The category rule runs first and the item rule second, so an item rule overrides its
        // category. Folder visibility is applied just before the item rule, which can still change
        // it.
        for (String key : new String[] { kind + ":category:" + categoryId, kind + ":item:" + id }) {
            if (key.equals(kind + ":item:" + id) && folder != null && folderVisible != -1)
                v = folderVisible == 1;
            Rule r = rules.get(key);
            if (r != null) {
                if (r.visible == 0 || r.visible == 1) v = r.visible == 1;
                if (!r.platform.isEmpty()) platform = r.platform.equals("none") ? "" : r.platform;
            }
        }
        // A hidden folder or parent wins over any rule.
        if (folder != null && folderVisible == 0) v = false;
        if (o.foldersOnly && folder == null) v = false;
        // Subfolder items report the parent's name as category and their own folder's name as sub;
        // unfiled items use the provider category name, falling back to the title.
        return new Decision(v, platform,
                folder == null ? o.categoryNames.getOrDefault(categoryId, title)
                        : parentFolder != null ? parentFolder.name : folder.name,
                o.sortKey(folder == null ? null : folderId, id),
                folder != null && (folder.adult || (parentFolder != null && parentFolder.adult)),
                parentFolder != null ? folder.name : "",
                // Lo asignado a una carpeta siempre se lista; lo demás, salvo que su
                // categoría del proveedor esté oculta.
                folder != null || !o.listHidden.contains(categoryId));
    }

    String displayName(String kind, String id, String original) {
        String name = org(kind).names.get(id);
        return name == null || name.isEmpty() ? original : name;
    }
    String displayLogo(String kind, String id, String original) {
        return displayLogo(kind, id, original, "");
    }
    /**
     * Priority: the item's own https logo, its folder cover, the parent folder's cover (checked
     * only when the folder has no cover entry), the platform cover, then the original.
     */
    String displayLogo(String kind, String id, String original, String platform) {
        Org o = org(kind); String v = o.logos.get(id);
        if (v != null && v.startsWith("https://")) return v;
        String folder = o.assignments.get(id);
        if (folder != null && !folder.isEmpty()) {
            v = o.folderCovers.get(folder);
            if (v == null) { Folder f = o.folders.get(folder);
                if (f != null && !f.parent.isEmpty()) v = o.folderCovers.get(f.parent); }
            if (v != null && v.startsWith("https://")) return v;
        }
        // La carátula de plataforma solo se usa si no hay logo propio ni portada de carpeta.
        v = platform == null || platform.isEmpty() ? null : platformCovers.get(platform);
        return v != null && v.startsWith("https://") ? v : original;
    }

    /**
     * Titles are upper-cased with the root locale, so keywords only match when written in upper
     * case. Any user-defined keyword map replaces the built-in words entirely.
     */
    String detect(String title) {
        String n = title.toUpperCase(Locale.ROOT);
        Map<String, List<String>> source = platformKeywords.isEmpty()
                ? BUILT_IN_WORDS : platformKeywords;
        for (Map.Entry<String, List<String>> e : source.entrySet())
            for (String k : e.getValue()) if (matches(n, k)) return e.getKey();
        return "";
    }

    /** Las palabras clave cortas (menos de 5 caracteres) solo cuentan como palabra completa. */
    static boolean matches(String title, String keyword) {
        // Example: "HBO" matches "HBO MAX" because a space follows it, but not "THBOX"; "NETFLIX",
        // at seven characters, matches anywhere as a substring.
        if (keyword.isEmpty()) return false;
        if (keyword.length() >= 5) return title.contains(keyword);
        // The search resumes one character after each hit, so a later whole-word occurrence is
        // still found after a partial one.
        for (int i = title.indexOf(keyword); i >= 0; i = title.indexOf(keyword, i + 1)) {
            int end = i + keyword.length();
            boolean left = i == 0 || !Character.isLetterOrDigit(title.charAt(i - 1));
            boolean right = end >= title.length() || !Character.isLetterOrDigit(title.charAt(end));
            if (left && right) return true;
        }
        return false;
    }

    static final class Decision {
        final boolean visible; final String platform, category; final long sort; final boolean adult;
        final String sub; final boolean listed;
        /**
         * Defaults to no subfolder and listed=true.
         */
        Decision(boolean v, String p, String c, long s, boolean adult) {
            this(v, p, c, s, adult, "", true);
        }
        Decision(boolean v, String p, String c, long s, boolean adult, String sub, boolean l) {
            visible = v; platform = p; category = c; sort = s; this.adult = adult;
            this.sub = sub == null ? "" : sub; listed = l;
        }
    }
}
