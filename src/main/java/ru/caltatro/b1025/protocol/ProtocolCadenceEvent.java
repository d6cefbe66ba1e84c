/*
 * Records one trial, the reaction time that set the next blank, and the delay ProtocolCadence
 * chose from it.
 */
package ru.caltatro.b1025.protocol;

/** The cadence delay chosen after one trial. */
final class ProtocolCadenceEvent {
    final ProtocolTrial trial;
    final long reactionMillis;
    final ProtocolCadence.Delay delay;

    ProtocolCadenceEvent(ProtocolTrial trial, long reactionMillis, ProtocolCadence.Delay delay) {
        this.trial = trial;
        this.reactionMillis = reactionMillis;
        this.delay = delay;
    }
}
