package com.torlafen.plus;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Title and year of a poster, and the watched fraction and clock of its progress. */
final class PosterInfo {
    /** A trailing "(1999)" or "(2017)", with a title before it. */
    private static final Pattern YEAR = Pattern.compile("^(.*\\S)\\s*\\(((?:19|20)\\d\\d)\\)$");

    final String title;
    final String year;

    private PosterInfo(String title, String year) { this.title = title; this.year = year; }

    /** "El viaje (2017)" gives "El viaje" and "2017"; a name without a year stays whole with "". */
    static PosterInfo of(String name) {
        String value = name == null ? "" : name.trim();
        Matcher m = YEAR.matcher(value);
        return m.matches() ? new PosterInfo(m.group(1), m.group(2)) : new PosterInfo(value, "");
    }

    /** Watched fraction, 0..1; 0 without a duration. */
    static float progress(long position, long duration) {
        if (duration <= 0 || position <= 0) return 0f;
        return Math.min(1f, (float) position / duration);
    }

    /** "m:ss", or "h:mm:ss" from one hour; 65 000 ms gives "1:05". */
    static String clock(long ms) {
        long s = Math.max(0, ms / 1000);
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
