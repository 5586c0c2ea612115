package com.torlafen.plus;

/** When buffering without progress counts as a stall, and when stalls move to another source. */
final class StallPolicy {
    /** Stalls after which the watch stops and only the player's own errors remain. */
    static final int MAX_STALLS = 5;

    /**
     * 15 s for the first wait, longer than the 12 s connect timeout so a dead connection ends as a
     * player error first, then 5 s more per stall: 15, 20, 25, 30, 35 s. From MAX_STALLS it is 0.
     */
    static long timeoutMs(int stalls) {
        return stalls >= MAX_STALLS ? 0 : 15_000 + 5_000L * Math.max(0, stalls);
    }

    /** Two stalls on one source are enough to try the next. */
    static boolean switchSource(int stalls) {
        return stalls >= 2;
    }
}
