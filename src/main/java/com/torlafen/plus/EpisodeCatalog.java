/*
 * Normalizes the "episodes" field of a catalog JSON object into one JSONObject keyed by season,
 * each value a JSONArray of episodes. An object field is returned as it is; an array field is
 * regrouped into a new object, and any other value throws.
 */
package com.torlafen.plus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EpisodeCatalog {
    // Accepts episodes already keyed by season, or an array of season arrays or single episodes to group by season.
    static JSONObject seasons(JSONObject root) throws JSONException {
        Object value = root.opt("episodes");
        // The same instance is returned, so a caller's edits reach the root object.
        if (value instanceof JSONObject) return (JSONObject) value;
        if (!(value instanceof JSONArray)) throw new JSONException("Episodios ausentes");
        JSONArray items = (JSONArray) value;
        JSONObject grouped = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONArray) {
                JSONArray season = (JSONArray) item;
                if (season.length() == 0) continue;
                JSONObject first = season.optJSONObject(0);
                // The key is the first element's "season", which comes back as text even when
                // numeric, or else the array index; for example [[], [{"season":3}]] gives key
                // "3", and a bare array at index 4 gives "4". A later array with the same key
                // replaces the earlier one.
                grouped.put(first == null ? String.valueOf(i) : first.optString("season", String.valueOf(i)), season);
            } else if (item instanceof JSONObject && ((JSONObject) item).has("id")) {
                // Episodes without "season" go under "1". Items that are neither arrays nor
                // objects with an "id" are dropped.
                JSONObject episode = (JSONObject) item;
                String season = episode.optString("season", "1");
                JSONArray target = grouped.optJSONArray(season);
                if (target == null) {
                    target = new JSONArray();
                    grouped.put(season, target);
                }
                target.put(episode);
            }
        }
        return grouped;
    }
}
