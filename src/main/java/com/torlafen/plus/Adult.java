/*
 * Keeps the app's own adult PIN, with its salted hash in the "adult" shared preferences; while no
 * hash is saved, the default PIN with an empty salt is accepted. Wrong PINs are counted and, from
 * the fifth one on, start a wait on the elapsed-realtime clock during which every check is
 * refused. unlock() opens adult content for OPEN_MINUTES through catalog.adultUnlocked, and
 * unlocked() locks it again once that time has passed. applyPanel wipes the saved PIN when the
 * session carries a newer reset number.
 */
package com.torlafen.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.security.SecureRandom;

import org.json.JSONObject;

/** Restricción de adultos propia de la app y su reseteo remoto. */
final class Adult {
    private final Catalog catalog;
    private final SharedPreferences prefs;
    private long openUntil;
    private int failures;
    private long waitUntil;

    Adult(Context context, Catalog catalog) {
        prefs = context.getSharedPreferences("adult", Context.MODE_PRIVATE);
        this.catalog = catalog;
    }

    private boolean isDefault() { return !prefs.contains("hash"); }
    boolean usesDefault() { return isDefault(); }
    private String stored() { return isDefault() ? AdultPolicy.hash("", AdultPolicy.DEFAULT_PIN) : prefs.getString("hash", ""); }
    private String salt() { return isDefault() ? "" : prefs.getString("salt", ""); }

    /**
     * Rounds the remaining wait up to whole seconds. With 1,500 ms left, (1500+999)/1000 gives 2,
     * and the result is 0 once waitUntil has passed.
     */
    synchronized int waiting() { long seconds = (waitUntil - SystemClock.elapsedRealtime() + 999) / 1000; return seconds > 0 ? (int) seconds : 0; }
    synchronized boolean check(String pin) { if (waiting() > 0 || !AdultPolicy.valid(pin)) return false;
        boolean ok = AdultPolicy.same(AdultPolicy.hash(salt(), pin), stored());
        // Only a correct PIN or a remote reset clears failures. The 5th miss therefore waits 30 s,
        // and the 8th and every later miss wait 120 s.
        if (ok) failures = 0; else { int s = AdultPolicy.waitSeconds(++failures); if (s > 0) waitUntil = SystemClock.elapsedRealtime() + s * 1000L; }
        return ok; }
    synchronized void unlock() { openUntil = SystemClock.elapsedRealtime() + AdultPolicy.OPEN_MINUTES * 60_000L; catalog.adultUnlocked = true; }
    synchronized void lock() { openUntil = 0L; catalog.adultUnlocked = false; }
    synchronized boolean unlocked() { if (catalog.adultUnlocked && SystemClock.elapsedRealtime() > openUntil) lock(); return catalog.adultUnlocked; }
    synchronized boolean change(String current, String next) { if (!AdultPolicy.valid(next) || !check(current)) return false;
        // Each change draws a fresh 8-byte random salt and stores it as hex next to the new hash.
        byte[] raw = new byte[8]; new SecureRandom().nextBytes(raw); String salt = OwiApp.hex(raw);
        prefs.edit().putString("salt", salt).putString("hash", AdultPolicy.hash(salt, next)).apply(); return true; }

    synchronized void applyPanel(JSONObject session) {
        long epoch = session == null ? 0L : session.optLong("reset", 0L);
        if (!AdultPolicy.resetRequested(prefs.getLong("reset", 0L), epoch)) return;
        prefs.edit().remove("hash").remove("salt").putLong("reset", epoch).apply(); failures = 0; waitUntil = 0L;
    }
}
