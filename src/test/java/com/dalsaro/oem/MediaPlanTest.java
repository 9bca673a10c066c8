/*
 * MediaPlan's rules: the bitrate budget, the time fields and the clip bounds.
 */
package com.dalsaro.oem;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaPlanTest {
    private static String rejection(Runnable call) {
        try { call.run(); } catch (IllegalArgumentException e) { return e.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void videoBitrateSpendsTheBudgetAndRejectsTooLittle() {
        assertEquals(1_072_000, MediaPlan.videoBitrate(10_000_000, 60_000, true));
        assertEquals(40_000_000, MediaPlan.videoBitrate(1_000_000_000, 1_000, false));
        assertEquals("Choose a valid size and video.", rejection(() -> MediaPlan.videoBitrate(99_999, 60_000, true)));
        assertEquals("Choose a valid size and video.", rejection(() -> MediaPlan.videoBitrate(10_000_000, 0, true)));
        assertTrue(rejection(() -> MediaPlan.videoBitrate(1_000_000, 600_000, true)).startsWith("That size is too small"));
    }

    @Test public void secondsMustBeNumbersWithinTheRecording() {
        assertEquals(12_500, MediaPlan.parseSeconds(" 12.5 ", 20_000));
        assertEquals("Enter times in seconds, such as 12.500.", rejection(() -> MediaPlan.parseSeconds("soon", 20_000)));
        assertEquals("Time must be within this recording.", rejection(() -> MediaPlan.parseSeconds("-1", 20_000)));
        assertEquals("Time must be within this recording.", rejection(() -> MediaPlan.parseSeconds("20.001", 20_000)));
    }

    @Test public void aClipIsAtLeastATenthOfASecondWithinTheRecording() {
        MediaPlan.validateClip(0, 100, 100);
        assertNotNull(rejection(() -> MediaPlan.validateClip(0, 99, 100)));
        assertNotNull(rejection(() -> MediaPlan.validateClip(0, 101, 100)));
    }
}
