/*
 * Holds the timestamps and outcome of one trial and derives reaction, hold and pulse reaction
 * times from them. The shorter constructor attaches an unavailable presentation trace, so every
 * event ends up with a non-null trace. Each derived time returns -1 when a needed timestamp is
 * zero or negative, treating such values as not recorded.
 */
package ru.caltatro.b1025.protocol;

public final class ProtocolTrialEvent {
    public enum Outcome { RESPONSE, EARLY_TOUCH, MISTIMED_TOUCH, TIMEOUT }

    public final ProtocolTrial trial;
    public final long stimulusOnsetNanos;
    public final long maskOnsetNanos;
    public final long touchDownEventMillis;
    public final long touchDownNanos;
    public final long touchUpEventMillis;
    public final long touchUpNanos;
    public final int pulseIndex;
    public final long pulseOnsetNanos;
    public final Outcome outcome;
    public final ProtocolPresentationTrace presentationTrace;

    /**
     * Used when no presentation trace was captured; delegates with
     * ProtocolPresentationTrace.unavailable().
     */
    ProtocolTrialEvent(ProtocolTrial trial, long stimulusOnsetNanos, long maskOnsetNanos,
                       long touchDownEventMillis, long touchDownNanos,
                       long touchUpEventMillis, long touchUpNanos, int pulseIndex, long pulseOnsetNanos,
                       Outcome outcome) {
        this(trial, stimulusOnsetNanos, maskOnsetNanos, touchDownEventMillis, touchDownNanos,
                touchUpEventMillis, touchUpNanos, pulseIndex, pulseOnsetNanos, outcome,
                ProtocolPresentationTrace.unavailable());
    }

    ProtocolTrialEvent(ProtocolTrial trial, long stimulusOnsetNanos, long maskOnsetNanos,
                       long touchDownEventMillis, long touchDownNanos,
                       long touchUpEventMillis, long touchUpNanos, int pulseIndex, long pulseOnsetNanos,
                       Outcome outcome, ProtocolPresentationTrace presentationTrace) {
        // A trace is required here; callers without one use the shorter constructor.
        if (presentationTrace == null) {
            throw new IllegalArgumentException("missing presentation trace");
        }
        this.trial = trial;
        this.stimulusOnsetNanos = stimulusOnsetNanos;
        this.maskOnsetNanos = maskOnsetNanos;
        this.touchDownEventMillis = touchDownEventMillis;
        this.touchDownNanos = touchDownNanos;
        this.touchUpEventMillis = touchUpEventMillis;
        this.touchUpNanos = touchUpNanos;
        this.pulseIndex = pulseIndex;
        this.pulseOnsetNanos = pulseOnsetNanos;
        this.outcome = outcome;
        this.presentationTrace = presentationTrace;
    }

    /**
     * Time from stimulus onset to touch-down. For example, touch-down at 1_350_000_000 and onset
     * at 1_000_000_000 give 350_000_000 ns.
     */
    public long reactionNanos() {
        if (touchDownNanos > 0L && stimulusOnsetNanos > 0L) {
            return touchDownNanos - stimulusOnsetNanos;
        }
        return -1L;
    }

    /**
     * Needs a recorded touch-down and a touch-up not before it; a touch-up still at zero gives -1.
     */
    public long holdNanos() {
        return touchUpNanos >= touchDownNanos && touchDownNanos > 0L
                ? touchUpNanos - touchDownNanos : -1L;
    }

    /**
     * Same rule as reactionNanos but measured from the pulse onset; the snapshot's outcome recount
     * sorts RESPONSE events by this value.
     */
    public long pulseReactionNanos() {
        if (touchDownNanos > 0L && pulseOnsetNanos > 0L) {
            return touchDownNanos - pulseOnsetNanos;
        }
        return -1L;
    }
}
