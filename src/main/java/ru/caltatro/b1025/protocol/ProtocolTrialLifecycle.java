/*
 * Keeps a trial generation counter that earlier captured values can be checked against for
 * staleness, and a one-time outcome claim that each new trial reopens.
 */
package ru.caltatro.b1025.protocol;

/** Trial-local monotonic generation and single outcome claim. */
final class ProtocolTrialLifecycle {
  private int generation;
  private boolean outcomeCommitted;

  int currentGeneration() {
    return generation;
  }

  boolean isCurrent(int candidate) {
    return candidate == generation;
  }

  void advanceGeneration() {
    generation++;
  }

  void beginTrial() {
    generation++;
    outcomeCommitted = false;
  }

  boolean isOutcomeCommitted() {
    return outcomeCommitted;
  }

  /**
   * Only the first call per trial returns true; later calls return false until beginTrial resets
   * the claim.
   */
  boolean tryCommitOutcome() {
    if (outcomeCommitted) return false;
    outcomeCommitted = true;
    return true;
  }
}
