/*
 * Holds the frame-quality counters of one measurement window as public final fields, set once
 * through a chain of package-private constructors. The two shorter constructors delegate to the
 * full one. They pass zero for the counters they do not take, and the first also passes an empty
 * transition list. The full constructor copies the transition list into a new list and wraps it as
 * unmodifiable, so later additions or removals on the caller's list do not show through. empty()
 * yields a snapshot whose counters, gap and refresh rates are all zero and whose transition list
 * is empty.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable frame-quality snapshot for a measurement window.
 *
 * <p>Critical counters cover two gates: refresh rate must have stayed constant
 * for five frames, and refresh stabilization waits are counted together with
 * their timeouts.
 */
public final class ProtocolFrameQualitySnapshot {
    public final int observedFrames;
    public final int jankFrames;
    public final int severeFrameGaps;
    public final int estimatedMissedFrames;
    public final int refreshRateChanges;
    /** Refresh rate changes observed inside a critical window. */
    public final int criticalRefreshRateChanges;
    /** Critical windows entered before five constant frames were observed. */
    public final int unstableCriticalWindows;
    /** Frames inside critical windows whose interval exceeded 1.5× the current period. */
    public final int criticalMissedFrames;
    /** Refresh stabilization waits recorded. */
    public final int refreshStabilizationWaits;
    /** Subset of {@link #refreshStabilizationWaits} that timed out. */
    public final int refreshStabilizationTimeouts;
    public final long maxRefreshStabilizationWaitNanos;
    public final int lifecycleInterruptions;
    public final long maxFrameGapNanos;
    /**
     * Refresh rates are in thousandths of a hertz, so 60 Hz is 60000 and 59.94 Hz is 59940; zero
     * means no rate was recorded, as in the snapshot from empty().
     */
    public final int initialRefreshRateMilliHz;
    public final int finalRefreshRateMilliHz;
    /**
     * Unmodifiable copy made in the constructor, so holders of the snapshot cannot add or remove
     * transitions.
     */
    public final List<ProtocolRefreshRateTransition> refreshTransitions;

    /**
     * Takes no critical counters, transitions or stabilization data and passes zero or an empty
     * list for them. Note that lifecycleInterruptions comes directly after refreshRateChanges
     * here, while the longer constructors place the three critical counters between them.
     */
    ProtocolFrameQualitySnapshot(int observedFrames,
                                 int jankFrames,
                                 int severeFrameGaps,
                                 int estimatedMissedFrames,
                                 int refreshRateChanges,
                                 int lifecycleInterruptions,
                                 long maxFrameGapNanos,
                                 int initialRefreshRateMilliHz,
                                 int finalRefreshRateMilliHz) {
        this(observedFrames, jankFrames, severeFrameGaps, estimatedMissedFrames,
                refreshRateChanges, 0, 0, 0, lifecycleInterruptions, maxFrameGapNanos,
                initialRefreshRateMilliHz, finalRefreshRateMilliHz,
                Collections.emptyList(), 0, 0, 0L);
    }

    /**
     * Adds the critical counters and the transition list but passes zero for stabilization waits,
     * timeouts and the longest wait.
     */
    ProtocolFrameQualitySnapshot(int observedFrames,
                                 int jankFrames,
                                 int severeFrameGaps,
                                 int estimatedMissedFrames,
                                 int refreshRateChanges,
                                 int criticalRefreshRateChanges,
                                 int unstableCriticalWindows,
                                 int criticalMissedFrames,
                                 int lifecycleInterruptions,
                                 long maxFrameGapNanos,
                                 int initialRefreshRateMilliHz,
                                 int finalRefreshRateMilliHz,
                                 List<ProtocolRefreshRateTransition> refreshTransitions) {
        this(observedFrames, jankFrames, severeFrameGaps, estimatedMissedFrames,
                refreshRateChanges, criticalRefreshRateChanges, unstableCriticalWindows,
                criticalMissedFrames, lifecycleInterruptions, maxFrameGapNanos,
                initialRefreshRateMilliHz, finalRefreshRateMilliHz, refreshTransitions,
                0, 0, 0L);
    }

    /**
     * Every other constructor ends here. refreshTransitions must not be null, because copying it
     * into a new ArrayList throws NullPointerException on null.
     */
    ProtocolFrameQualitySnapshot(int observedFrames,
                                 int jankFrames,
                                 int severeFrameGaps,
                                 int estimatedMissedFrames,
                                 int refreshRateChanges,
                                 int criticalRefreshRateChanges,
                                 int unstableCriticalWindows,
                                 int criticalMissedFrames,
                                 int lifecycleInterruptions,
                                 long maxFrameGapNanos,
                                 int initialRefreshRateMilliHz,
                                 int finalRefreshRateMilliHz,
                                 List<ProtocolRefreshRateTransition> refreshTransitions,
                                 int refreshStabilizationWaits,
                                 int refreshStabilizationTimeouts,
                                 long maxRefreshStabilizationWaitNanos) {
        this.observedFrames = observedFrames;
        this.jankFrames = jankFrames;
        this.severeFrameGaps = severeFrameGaps;
        this.estimatedMissedFrames = estimatedMissedFrames;
        this.refreshRateChanges = refreshRateChanges;
        this.criticalRefreshRateChanges = criticalRefreshRateChanges;
        this.unstableCriticalWindows = unstableCriticalWindows;
        this.criticalMissedFrames = criticalMissedFrames;
        this.refreshStabilizationWaits = refreshStabilizationWaits;
        this.refreshStabilizationTimeouts = refreshStabilizationTimeouts;
        this.maxRefreshStabilizationWaitNanos = maxRefreshStabilizationWaitNanos;
        this.lifecycleInterruptions = lifecycleInterruptions;
        this.maxFrameGapNanos = maxFrameGapNanos;
        this.initialRefreshRateMilliHz = initialRefreshRateMilliHz;
        this.finalRefreshRateMilliHz = finalRefreshRateMilliHz;
        this.refreshTransitions = Collections.unmodifiableList(
                new ArrayList<>(refreshTransitions));
    }

    /**
     * Maps onto the first constructor's argument order: every counter, the longest gap and both
     * refresh rates are zero, and there are no transitions.
     */
    static ProtocolFrameQualitySnapshot empty() {
        return new ProtocolFrameQualitySnapshot(0, 0, 0, 0, 0, 0, 0L, 0, 0);
    }
}
