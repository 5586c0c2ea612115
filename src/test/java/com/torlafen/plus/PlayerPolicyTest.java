/*
 * Pins the player's pure decision rules without an Android runtime: RetryPolicy picks the resume
 * point and the retry wait, StallPolicy the stall timeouts and source switch, StatusKind the
 * status and failure labels, and PosterInfo the title/year split, progress fraction and clock
 * text. Each test calls static helpers with chosen inputs and compares exact results.
 */
package com.torlafen.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's rules: resume point, retry waits, stall watch and status texts. */
public class PlayerPolicyTest {
    @Test public void resumesStoredProgressUnlessNoneOrNearlyFinished() {
        assertEquals(60_000, RetryPolicy.resume(60_000, 100_000));
        assertEquals(0, RetryPolicy.resume(0, 100_000));
        assertEquals(0, RetryPolicy.resume(60_000, 0));
        // At 95,000 of 100,000 ms the title counts as finished, so it starts over; at 60% it
        // resumes.
        assertEquals(0, RetryPolicy.resume(95_000, 100_000));
    }

    @Test public void networkFailuresBackOffThenGiveUpWhileHttpRefusalsNeverRetry() {
        // Network failures (code 0) and 503 with the third flag true double each attempt: 1 s, 2
        // s, 4 s, then a negative wait means give up.
        assertEquals(1_000, RetryPolicy.delay(0, 0, true));
        assertEquals(2_000, RetryPolicy.delay(503, 1, true));
        assertEquals(4_000, RetryPolicy.delay(0, 2, true));
        assertTrue(RetryPolicy.delay(0, 3, true) < 0);
        // With the flag false only the first attempt waits 1 s; the second already gives up.
        assertEquals(1_000, RetryPolicy.delay(0, 0, false));
        assertTrue(RetryPolicy.delay(0, 1, false) < 0);
        // These refusals give up even on the first attempt.
        for (int code : new int[] { 401, 403, 404, 416 }) assertTrue(RetryPolicy.delay(code, 0, false) < 0);
    }

    @Test public void stallsWaitLongerThenSwitchSourceAndFinallyStopWatching() {
        // A negative or zero timeout at MAX_STALLS means the watch stops.
        assertTrue(StallPolicy.timeoutMs(0) > 12_000);
        assertTrue(StallPolicy.timeoutMs(1) > StallPolicy.timeoutMs(0));
        assertTrue(StallPolicy.timeoutMs(StallPolicy.MAX_STALLS) <= 0);
        // The source is switched only from the second stall on.
        assertFalse(StallPolicy.switchSource(1));
        assertTrue(StallPolicy.switchSource(2));
        assertEquals(StatusKind.SLOW, StatusKind.forStalls(1));
        assertEquals(StatusKind.RECONNECTING, StatusKind.forStalls(2));
        assertEquals(StatusKind.OFFLINE, StatusKind.forStalls(StallPolicy.MAX_STALLS));
    }

    @Test public void failureTitlesFollowTheCause() {
        // The format flags win over the status code: a 404 with the second flag still reads as a
        // format problem.
        assertEquals("Formato AVI no compatible", StatusKind.failureLabel(0, true, false));
        assertEquals("Formato no compatible", StatusKind.failureLabel(404, false, true));
        assertEquals("Sin conexión", StatusKind.failureLabel(0, false, false));
        assertEquals("No disponible", StatusKind.failureLabel(404, false, false));
        assertEquals("Acceso denegado", StatusKind.failureLabel(403, false, false));
        assertEquals("Error del servidor", StatusKind.failureLabel(502, false, false));
        // Every kind has a label except SWITCHING, whose label is empty.
        for (StatusKind kind : StatusKind.values())
            assertEquals(kind == StatusKind.SWITCHING, kind.label.isEmpty());
    }

    @Test public void posterInfoSplitsTheYearAndFormatsProgress() {
        PosterInfo info = PosterInfo.of("El viaje (2017)");
        assertEquals("El viaje", info.title);
        assertEquals("2017", info.year);
        assertEquals("Sin año", PosterInfo.of("Sin año").title);
        assertEquals("", PosterInfo.of("Sin año").year);
        // A bare year with nothing before it stays whole as the title.
        assertEquals("(2017)", PosterInfo.of("(2017)").title);
        assertEquals(0.25f, PosterInfo.progress(25, 100), 1e-6);
        // Zero length gives 0 rather than dividing by zero; a position past the length clamps to
        // 1.
        assertEquals(0f, PosterInfo.progress(25, 0), 0);
        assertEquals(1f, PosterInfo.progress(150, 100), 0);
        // Seconds are two digits; hours appear only from one hour up.
        assertEquals("1:05", PosterInfo.clock(65_000));
        assertEquals("1:01:05", PosterInfo.clock(3_665_000));
    }
}
