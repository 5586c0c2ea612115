package com.torlafen.plus;

import android.content.Context;
import android.content.SharedPreferences;

/** Private app storage for the device identity and its secret. */
final class Vault {
    private final SharedPreferences store;

    Vault(Context context) {
        store = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when there is none. */
    String get(String key) {
        return store.getString(key, "");
    }

    /** Written at once, so the value survives a restart right after. */
    void put(String key, String value) {
        store.edit().putString(key, value).commit();
    }
}
