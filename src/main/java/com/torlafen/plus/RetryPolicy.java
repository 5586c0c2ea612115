package com.torlafen.plus;

/** Where playback resumes, and how long to wait before trying the same source again. */
final class RetryPolicy {
    /** Network failures get this many retries of the same source. */
    static final int NETWORK_TRIES = 3;

    /**
     * The stored position, or 0 with none, with an unknown length, or from 95% of the length, the
     * point where DetailActivity counts a title as watched.
     */
    static long resume(long position, long duration) {
        if (position <= 0 || duration <= 0 || position >= duration * .95) return 0;
        return position;
    }

    /**
     * Network failures (no connection, timeouts, 5xx, behind the live window) retry after 1, 2
     * and 4 s. Other failures without an HTTP answer retry once after 1 s. Any other HTTP code
     * gives -1: the same source is not tried again.
     */
    static long delay(int httpCode, int attempts, boolean network) {
        if (network) return attempts < NETWORK_TRIES ? 1_000L << attempts : -1;
        return httpCode == 0 && attempts < 1 ? 1_000 : -1;
    }
}
