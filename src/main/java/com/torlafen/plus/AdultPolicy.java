/*
 * Pure rules for the adult PIN: the four-digit format, salted SHA-256 hashing, byte comparison,
 * ordering of remote resets and the wait after repeated failures.
 */
package com.torlafen.plus;

import java.security.MessageDigest;

/** Reglas puras del PIN de adultos y de su restablecimiento remoto. */
final class AdultPolicy {
    static final String DEFAULT_PIN = "2026";
    static final int OPEN_MINUTES = 15;

    static boolean valid(String pin) { return pin != null && pin.matches("^\\d{4}$"); }
    static String hash(String salt, String pin) {
        // Hashes the salt, a colon and the PIN as UTF-8, giving 64 lowercase hex characters.
        try { byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pin).getBytes("UTF-8"));
            StringBuilder s = new StringBuilder(); for (byte b : d) s.append(String.format("%02x", b & 255)); return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static boolean same(String a, String b) { return a != null && b != null && MessageDigest.isEqual(a.getBytes(), b.getBytes()); }
    /**
     * A reset applies once per number: the requested number must be positive and greater than the
     * stored one.
     */
    static boolean resetRequested(long stored, long requested) { return requested > 0 && requested > stored; }
    /**
     * From 1 to 4 failures the wait is 0 s, from 5 to 7 it is 30 s, and from 8 on it is 120 s.
     */
    static int waitSeconds(int fails) { return fails < 5 ? 0 : fails < 8 ? 30 : 120; }
}
