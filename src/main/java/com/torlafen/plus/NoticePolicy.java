/*
 * Holds the rules for server notices: a countdown length parsed from the type, a
 * suspended-or-expired check, and a 72-hour freshness test.
 */
package com.torlafen.plus;

final class NoticePolicy {
    static final long MAX_AGE_SECONDS = 72 * 60 * 60;

    static int seconds(String type) {
        if (type == null || !type.startsWith("timed:")) return 0;
        try {
            // Skips the six-character "timed:" prefix and clamps to 5..600, so "timed:2" gives 5
            // and "timed:900" gives 600; a non-number gives 40.
            return Math.max(5, Math.min(600, Integer.parseInt(type.substring(6).trim())));
        } catch (NumberFormatException error) {
            return 40;
        }
    }

    // Bloquea el uso cuando el backend entregó la señal explícita de suspensión o expiración.
    static boolean blocked(String status) {
        return "suspended".equals(status) || "expired".equals(status);
    }

    static boolean fresh(long createdAt, long serverTime) {
        // A missing time on either side counts as fresh.
        return serverTime <= 0 || createdAt <= 0 || serverTime - createdAt <= MAX_AGE_SECONDS;
    }
}
