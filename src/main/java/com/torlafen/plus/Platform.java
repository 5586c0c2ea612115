package com.torlafen.plus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A streaming platform card: key, display name, brand colour and optional https logo. */
final class Platform {
    /** Card colour when the panel gives none or an unreadable one. */
    static final int DEFAULT_COLOR = 0xff1b2333;

    final String key, name, logo;
    final int color;
    final boolean moviesOnly;

    private Platform(String key, String name, int color, String logo, boolean moviesOnly) {
        this.key = key;
        this.name = name;
        this.color = color;
        this.logo = logo;
        this.moviesOnly = moviesOnly;
    }

    /** One platform for each key of ContentPolicy.BUILT_IN_WORDS, in that order. */
    static List<Platform> defaults() {
        List<Platform> out = new ArrayList<>();
        for (String key : ContentPolicy.BUILT_IN_WORDS.keySet()) {
            switch (key) {
                case "netflix": out.add(new Platform(key, "Netflix", 0xff141414, "", false)); break;
                case "disney": out.add(new Platform(key, "Disney+", 0xff0b2a6f, "", false)); break;
                case "amazon": out.add(new Platform(key, "Prime Video", 0xff00a8e1, "", false)); break;
                case "apple": out.add(new Platform(key, "Apple TV+", 0xff1c1c1e, "", false)); break;
                case "hbo": out.add(new Platform(key, "HBO Max", 0xff5b2d8f, "", false)); break;
                case "paramount": out.add(new Platform(key, "Paramount+", 0xff0064ff, "", false)); break;
                case "vix": out.add(new Platform(key, "ViX", 0xffff5a00, "", false)); break;
                case "crunchyroll": out.add(new Platform(key, "Crunchyroll", 0xfff47521, "", false)); break;
                case "star": out.add(new Platform(key, "Star+", 0xff2b0a3d, "", false)); break;
                default: out.add(new Platform(key, key, DEFAULT_COLOR, "", false));
            }
        }
        return out;
    }

    /**
     * Reads the panel's platforms: {"key", "name", "color": "#rrggbb", "logo": https URL,
     * "movies_only": boolean}. Entries without key or name are skipped; null gives the defaults.
     */
    static List<Platform> parse(JSONArray array) {
        if (array == null) return defaults();
        List<Platform> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value == null) continue;
            String key = value.optString("key").trim(), name = value.optString("name").trim();
            if (key.isEmpty() || name.isEmpty()) continue;
            // Branding.of keeps only an https logo of at most 500 characters, and so does this.
            String logo = Branding.of(null, null, value.optString("logo")).logo;
            out.add(new Platform(key, name, Branding.parseColor(value.optString("color"), DEFAULT_COLOR),
                    logo, value.optBoolean("movies_only")));
        }
        return out;
    }
}
