/*
 * Records one presented plan item with its stimulus frame time, masker frame time and response
 * time in nanoseconds, validated on construction. Exposure is masker minus stimulus. Reaction is
 * response minus masker, or -1 when missed.
 */
package ru.caltatro.b1025.protocol.cube;

final class NeutralSemanticLabEvent {

    final int sequence;
    final int round;
    final String cubeId;
    final String pairId;
    final String conceptRef;
    final long stimulusFrameNanos;
    final long maskerFrameNanos;
    final long responseNanos;
    final Outcome outcome;

    NeutralSemanticLabEvent(
            NeutralSemanticPlan.Item item,
            long stimulusFrameNanos,
            long maskerFrameNanos,
            long responseNanos,
            Outcome outcome) {
        // Rejects events where the stimulus time is not positive, the masker is not strictly
        // later, a response comes before the masker, or a missed event has a non-zero response
        // time. For example, stimulus 1_000_000 and masker 17_000_000 give a 16 ms exposure.
        if (item == null || stimulusFrameNanos <= 0L || maskerFrameNanos <= stimulusFrameNanos
                || outcome == null || (outcome == Outcome.RESPONSE && responseNanos < maskerFrameNanos)
                || (outcome == Outcome.MISSED && responseNanos != 0L)) {
            throw new IllegalArgumentException("invalid semantic lab event");
        }
        this.sequence = item.sequence;
        this.round = item.round;
        this.cubeId = item.cubeId;
        this.pairId = item.pairId;
        this.conceptRef = item.conceptRef;
        this.stimulusFrameNanos = stimulusFrameNanos;
        this.maskerFrameNanos = maskerFrameNanos;
        this.responseNanos = responseNanos;
        this.outcome = outcome;
    }

    long exposureNanos() {
        return maskerFrameNanos - stimulusFrameNanos;
    }

    long reactionNanos() {
        // -1 is the sentinel for a missed event. A RESPONSE always yields a value of zero or more,
        // because of the constructor check.
        return outcome == Outcome.RESPONSE ? responseNanos - maskerFrameNanos : -1L;
    }

    enum Outcome {
        RESPONSE,
        MISSED
    }
}
