/*
 * Checks that after markLifecycleInterruption the next frame's gap is ignored: three seconds away
 * count as no jank, no severe gap and no missed frames, and the largest gap stays one frame.
 */
package ru.caltatro.b1025.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolFrameQualityTrackerTest {
    /**
     * One 60 Hz frame in nanoseconds.
     */
    private static final long FRAME = 16_666_667L;

    @Test
    public void theGapAcrossALifecycleInterruptionCountsAsNoFrameLoss() {
        final ProtocolFrameQualityTracker tracker = new ProtocolFrameQualityTracker();
        tracker.recordFrame(FRAME, 60f);
        tracker.recordFrame(2 * FRAME, 60f);
        tracker.markLifecycleInterruption();
        // A three-second gap right after the interruption.
        tracker.recordFrame(2 * FRAME + 3_000_000_000L, 60f);
        final ProtocolFrameQualitySnapshot snapshot = tracker.snapshot();
        assertEquals(3, snapshot.observedFrames);
        assertEquals(0, snapshot.jankFrames);
        assertEquals(0, snapshot.severeFrameGaps);
        assertEquals(0, snapshot.estimatedMissedFrames);
        assertEquals(FRAME, snapshot.maxFrameGapNanos);
    }
}
