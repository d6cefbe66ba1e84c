/*
 * Holds one visible pulse of the backward mask: its trial, its pulse index, its onset in
 * nanoseconds, and its visible duration and following gap in milliseconds. All fields are final
 * and set once by the package-private constructor.
 */
package ru.caltatro.b1025.protocol;

/** One metadata-only visible pulse of the backward mask. */
public final class ProtocolMaskPulseEvent {

    public final ProtocolTrial trial;
    public final int pulseIndex;
    /** Onset time of this visible pulse. */
    public final long visibleOnsetNanos;
    public final int visibleDurationMillis;
    public final int followingGapMillis;

    ProtocolMaskPulseEvent(ProtocolTrial trial,
                           int pulseIndex,
                           long visibleOnsetNanos,
                           int visibleDurationMillis,
                           int followingGapMillis) {
        this.trial = trial;
        this.pulseIndex = pulseIndex;
        this.visibleOnsetNanos = visibleOnsetNanos;
        this.visibleDurationMillis = visibleDurationMillis;
        this.followingGapMillis = followingGapMillis;
    }
}
