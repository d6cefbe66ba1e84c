package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame-interval and refresh-rate tracker for one trial window.
 *
 * <p>A jank mark is timestamp evidence, not proof that a vsync was missed.
 * Missed-frame estimates use the currently reported refresh rate.
 */
final class ProtocolFrameQualityTracker {

    /** Frame interval must exceed 2.5× the expected period to count as jank. */
    private static final double JANK_MULTIPLIER = 2.5;
    /**
     * 100 ms; counted on its own, whatever the refresh rate.
     */
    private static final long SEVERE_GAP_NANOS = 100_000_000L;
    /**
     * A critical interval over 1.5 periods counts as missed; at 60 Hz that is about 25 ms.
     */
    private static final double MISSED_FRAME_MULTIPLIER = 1.5;
    /**
     * Changes of 0.5 Hz or less count as the same rate, so 59.94 and 60.0 Hz stay stable.
     */
    private static final int REFRESH_CHANGE_TOLERANCE_MILLI_HZ = 500;
    private static final int REQUIRED_STABLE_FRAMES = 5;
    /**
     * Caps the transition list so a rate that keeps flapping cannot grow it without bound.
     */
    private static final int MAX_RECORDED_TRANSITIONS = 8;

    /**
     * -1 marks that no frame has been accepted since the start or the last lifecycle interruption,
     * so the next frame yields no interval.
     */
    private long lastFrameNanos = -1L;
    private int observedFrames;
    private int jankFrames;
    private int severeFrameGaps;
    private int estimatedMissedFrames;
    private int refreshRateChanges;
    private int criticalRefreshRateChanges;
    private int unstableCriticalWindows;
    private int criticalMissedFrames;
    private int refreshStabilizationWaits;
    private int refreshStabilizationTimeouts;
    private long maxRefreshStabilizationWaitNanos;
    private int lifecycleInterruptions;
    private long maxFrameGapNanos;
    private int initialRefreshRateMilliHz;
    private int finalRefreshRateMilliHz;
    private int stableFrameCount;
    private boolean criticalWindow;
    private final List<ProtocolRefreshRateTransition> refreshTransitions = new ArrayList<>();

    /** Opens a critical window, counting it as unstable if refresh rate has not settled. */
    void beginCriticalWindow() {
        // Re-entering does nothing, so each window is counted at most once as unstable.
        if (criticalWindow) return;
        if (initialRefreshRateMilliHz == 0
                || stableFrameCount < REQUIRED_STABLE_FRAMES) {
            unstableCriticalWindows++;
        }
        criticalWindow = true;
    }

    void endCriticalWindow() {
        criticalWindow = false;
    }

    /** True after the reported refresh rate stayed constant ≥5 frames. */
    boolean isRefreshStable() {
        return initialRefreshRateMilliHz > 0
                && stableFrameCount >= REQUIRED_STABLE_FRAMES;
    }

    /** Last accepted frame timestamp. */
    long lastObservedFrameNanos() {
        return lastFrameNanos;
    }

    int currentRefreshRateMilliHz() {
        return finalRefreshRateMilliHz;
    }

    int criticalRefreshRateChanges() {
        return criticalRefreshRateChanges;
    }

    int criticalMissedFrames() {
        return criticalMissedFrames;
    }

    int unstableCriticalWindows() {
        return unstableCriticalWindows;
    }

    /** Records one refresh stabilization wait and whether it timed out. */
    void recordRefreshStabilizationWait(long waitNanos, boolean timedOut) {
        refreshStabilizationWaits++;
        // Negative waits are treated as zero so the maximum never goes below zero.
        maxRefreshStabilizationWaitNanos = Math.max(maxRefreshStabilizationWaitNanos,
                Math.max(0L, waitNanos));
        if (timedOut) {
            refreshStabilizationTimeouts++;
        }
    }

    void recordFrame(long frameTimeNanos, float refreshRateHz) {
        // Rejects non-positive timestamps and unusable rates; NaN fails no comparison, so it needs
        // its own check.
        if (frameTimeNanos <= 0L || refreshRateHz <= 0f || Float.isNaN(refreshRateHz)) return;
        int refreshRateMilliHz = Math.round(refreshRateHz * 1000f);
        if (initialRefreshRateMilliHz == 0) {
            initialRefreshRateMilliHz = refreshRateMilliHz;
            finalRefreshRateMilliHz = refreshRateMilliHz;
            stableFrameCount = 1;
        } else if (Math.abs(refreshRateMilliHz - finalRefreshRateMilliHz)
                > REFRESH_CHANGE_TOLERANCE_MILLI_HZ) {
            int previousMilliHz = finalRefreshRateMilliHz;
            refreshRateChanges++;
            if (criticalWindow) criticalRefreshRateChanges++;
            if (refreshTransitions.size() < MAX_RECORDED_TRANSITIONS) {
                refreshTransitions.add(new ProtocolRefreshRateTransition(
                        previousMilliHz, refreshRateMilliHz, criticalWindow));
            }
            finalRefreshRateMilliHz = refreshRateMilliHz;
            // Restarts the count at this frame, so five constant frames are needed again before
            // the rate is stable.
            stableFrameCount = 1;
        } else {
            stableFrameCount++;
        }
        observedFrames++;

        // Repeated or backward timestamps are skipped, but still become the new last timestamp.
        if (lastFrameNanos > 0L && frameTimeNanos > lastFrameNanos) {
            long gapNanos = frameTimeNanos - lastFrameNanos;
            maxFrameGapNanos = Math.max(maxFrameGapNanos, gapNanos);
            // The period uses the rate just updated above; 60000 mHz gives 16,666,667 ns.
            long periodNanos = Math.max(1L,
                    Math.round(1e9 / (finalRefreshRateMilliHz / 1000.0)));
            if (gapNanos > periodNanos * JANK_MULTIPLIER) jankFrames++;
            if (gapNanos > SEVERE_GAP_NANOS) severeFrameGaps++;
            if (criticalWindow
                    && gapNanos > periodNanos * MISSED_FRAME_MULTIPLIER) {
                criticalMissedFrames++;
            }
            // Rounded period count; a 50 ms interval at 60 Hz is 3 periods, so it adds 2 missed
            // frames.
            int periodsElapsed = (int) Math.round(gapNanos / (double) periodNanos);
            estimatedMissedFrames += Math.max(0, periodsElapsed - 1);
        }
        lastFrameNanos = frameTimeNanos;
    }

    /** Lifecycle callbacks break continuity; any open critical window ends. */
    void markLifecycleInterruption() {
        lifecycleInterruptions++;
        lastFrameNanos = -1L;
        criticalWindow = false;
    }

    ProtocolFrameQualitySnapshot snapshot() {
        return new ProtocolFrameQualitySnapshot(observedFrames, jankFrames,
                severeFrameGaps, estimatedMissedFrames, refreshRateChanges,
                criticalRefreshRateChanges, unstableCriticalWindows,
                criticalMissedFrames, lifecycleInterruptions, maxFrameGapNanos,
                initialRefreshRateMilliHz, finalRefreshRateMilliHz,
                refreshTransitions, refreshStabilizationWaits,
                refreshStabilizationTimeouts, maxRefreshStabilizationWaitNanos);
    }
}
