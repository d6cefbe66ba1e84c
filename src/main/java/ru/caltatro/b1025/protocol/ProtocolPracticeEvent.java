/*
 * Records the timing of one practice exposure: attempt and exposure numbers, stage, mask onset and
 * touch-down and touch-up times in nanoseconds, and whether it ended in a response or a timeout.
 * The fields are final and set once; reactionNanos() derives the onset-to-touch interval from
 * them.
 */
package ru.caltatro.b1025.protocol;

/** Metadata-only timing of one practice exposure. */
public final class ProtocolPracticeEvent {

    public enum Stage { GUIDED, CALIBRATION }
    public enum Outcome { RESPONSE, TIMEOUT }

    public final int attempt;
    public final int exposureIndex;
    public final Stage stage;
    public final long maskOnsetNanos;
    public final long touchDownNanos;
    public final long touchUpNanos;
    public final Outcome outcome;

    ProtocolPracticeEvent(int attempt,
                          int exposureIndex,
                          Stage stage,
                          long maskOnsetNanos,
                          long touchDownNanos,
                          long touchUpNanos,
                          Outcome outcome) {
        this.attempt = attempt;
        this.exposureIndex = exposureIndex;
        this.stage = stage;
        this.maskOnsetNanos = maskOnsetNanos;
        this.touchDownNanos = touchDownNanos;
        this.touchUpNanos = touchUpNanos;
        this.outcome = outcome;
    }

    /** Onset-to-first-touch interval, or -1 when either timestamp is missing. */
    public long reactionNanos() {
        // Zero or negative timestamps count as missing. For example, an onset of 1000 and a
        // touch-down of 251000 give 250000 ns.
        return maskOnsetNanos > 0L && touchDownNanos > 0L
                ? touchDownNanos - maskOnsetNanos : -1L;
    }
}
