package com.torlafen.plus;

import java.util.Locale;

/** Pure decisions for the built-in updater: parse a server offer, check dismissals, and size it up. */
final class UpdatePolicy {
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long SNOOZE_MS = 24L * 60 * 60 * 1000;
    /** Largest download size that is accepted. */
    static final long MAX_BYTES = 100L * 1024 * 1024;

    static final class Offer {
        final int code;
        final String name;
        final String url;
        final String sha256;
        final String notes;
        final long size;
        final boolean required;

        Offer(int code, String name, String url, String sha256, String notes, long size, boolean required) {
            this.code = code;
            this.name = name;
            this.url = url;
            this.sha256 = sha256;
            this.notes = notes;
            this.size = size;
            this.required = required;
        }
    }

    /** Returns null when there is nothing valid and newer to offer. Plain http only when allowed. */
    static Offer parse(int code, String name, String url, String sha256, long size, String notes, boolean required,
                       int currentCode, boolean allowPlainHttp) {
        // Only a strictly higher version code is offered. A missing url or digest rejects the
        // offer.
        if (code <= currentCode || url == null || sha256 == null) {
            return null;
        }
        if (!(url.startsWith("https://") || (allowPlainHttp && url.startsWith("http://")))) {
            return null;
        }
        // Lowercased before the check, so uppercase hex is accepted and stored lowercase.
        String digest = sha256.toLowerCase(Locale.ROOT);
        // Size must be from 1 byte up to 100 MiB (104,857,600 bytes).
        if (!digest.matches("^[0-9a-f]{64}$") || size <= 0 || size > MAX_BYTES) {
            return null;
        }
        // Falls back to the version code as text, and is capped at 40 characters.
        String safeName = (name == null || name.isEmpty()) ? String.valueOf(code) : name;
        if (safeName.length() > 40) {
            safeName = safeName.substring(0, 40);
        }
        return new Offer(code, safeName, url, digest, notes == null ? "" : notes, size, required);
    }

    /** A dismissal hides an optional offer for a day per version. */
    static boolean shouldAsk(Offer offer, int dismissedCode, long dismissedAt, long now) {
        if (offer.required) {
            return true;
        }
        // Suppressed only inside [dismissedAt, dismissedAt + 24 h) for the same code. A clock
        // earlier than the dismissal asks again.
        return !(dismissedCode == offer.code && now - dismissedAt >= 0 && now - dismissedAt < SNOOZE_MS);
    }

    static String sizeText(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
        }
        // Whole KB rounded down but at least 1: 500 bytes shows "1 KB". 1,572,864 bytes shows "1.5
        // MB".
        return Math.max(1, bytes / 1024) + " KB";
    }
}
