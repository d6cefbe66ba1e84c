package ru.caltatro.b1025.protocol;

/** A press during the blank, logged against the trial about to start. */
final class ProtocolCadenceViolationEvent {
    final int trialIndex;
    final long eventMillis;
    /**
     * eventMillis is in milliseconds and nowNanos in nanoseconds; neither can be subtracted from
     * the other as they stand.
     */
    final long nowNanos;

    ProtocolCadenceViolationEvent(int trialIndex, long eventMillis, long nowNanos) {
        this.trialIndex = trialIndex;
        this.eventMillis = eventMillis;
        this.nowNanos = nowNanos;
    }
}
