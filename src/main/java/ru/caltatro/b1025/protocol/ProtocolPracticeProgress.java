/*
 * Tracks one practice attempt of twelve exposures and decides whether it passes, earns a retry or
 * ends the practice. Callers report each exposure through recordResponse or recordTimeout and each
 * early touch through recordBlankViolation, and each of these throws once the attempt has
 * finished. After the twelfth exposure, fixed thresholds set PASS, while three consecutive
 * timeouts or blank violations end the attempt early. Once status is PASS, selectedMainBaseMillis
 * derives the main-block base interval from the last six usable calibration reactions.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Encapsulates the frozen practice gate and the selected main-block range. */
final class ProtocolPracticeProgress {
    static final long MASK_DEADLINE_MILLIS = 500L;
    static final long MIN_USABLE_REACTION_MILLIS = 100L;
    static final int EXPOSURES = 12;
    static final int GUIDED_EXPOSURES = 4;
    static final int MAX_ATTEMPTS = 2;
    static final int SELECTED_BASE_MIN_MILLIS = 260;
    static final int SELECTED_BASE_MAX_MILLIS = 420;

    enum Status { RUNNING, PASS, RETRY, PRACTICE_INCOMPLETE }

    private final int attempt;
    private Status status = Status.RUNNING;
    private int completedExposures;
    private int usableGuided;
    private int usableCalibration;
    private int usableLastFour;
    private int usableTotal;
    private int timeouts;
    private int tooFast;
    private int blankViolations;
    private int consecutiveTimeouts;
    private int consecutiveBlankViolations;
    private final List<Long> usableCalibrationReactions = new ArrayList<>();

    ProtocolPracticeProgress(int attempt) {
        // Only attempts 1 and 2 exist, so finishFailedAttempt can tell a first failure (RETRY)
        // from a final one.
        if (attempt < 1 || attempt > MAX_ATTEMPTS) throw new IllegalArgumentException("attempt out of range");
        this.attempt = attempt;
    }

    void recordResponse(long reactionMillis) {
        ensureRunning();
        // A reaction is usable in the range [100, 500) ms, so 100 counts and 500 does not; every
        // other reaction is counted in tooFast.
        boolean usable = reactionMillis >= MIN_USABLE_REACTION_MILLIS && reactionMillis < MASK_DEADLINE_MILLIS;
        // Post-increment gives the zero-based index of this exposure: the first response gets 0
        // and completedExposures becomes 1.
        int exposureIndex = completedExposures++;
        // A response breaks both streaks, so only uninterrupted timeouts or blank touches can end
        // the attempt early.
        consecutiveTimeouts = 0;
        consecutiveBlankViolations = 0;
        if (usable) {
            usableTotal++;
            if (exposureIndex < GUIDED_EXPOSURES) {
                usableGuided++;
            } else {
                usableCalibration++;
                usableCalibrationReactions.add(reactionMillis);
            }
            // Indices 8 to 11 are the last four of the twelve exposures.
            if (exposureIndex >= 8) usableLastFour++;
        } else {
            tooFast++;
        }
        evaluateIfFinished();
    }

    void recordTimeout() {
        ensureRunning();
        completedExposures++;
        timeouts++;
        consecutiveTimeouts++;
        consecutiveBlankViolations = 0;
        // A third timeout in a row ends the attempt at once, even before twelve exposures.
        if (consecutiveTimeouts >= 3) {
            finishFailedAttempt();
        } else {
            evaluateIfFinished();
        }
    }

    /**
     * Blank violations do not advance completedExposures, so they never use up one of the twelve
     * exposures.
     */
    void recordBlankViolation() {
        ensureRunning();
        blankViolations++;
        consecutiveBlankViolations++;
        if (consecutiveBlankViolations >= 3) finishFailedAttempt();
    }

    int selectedMainBaseMillis() {
        // PASS already requires at least seven usable calibration reactions, so the size check
        // only matters if the pass rule changes.
        if (status != Status.PASS || usableCalibrationReactions.size() < 6) {
            throw new IllegalStateException("practice has not passed");
        }
        List<Long> lastSix = usableCalibrationReactions.subList(usableCalibrationReactions.size() - 6, usableCalibrationReactions.size());
        List<Long> sorted = new ArrayList<>(lastSix);
        Collections.sort(sorted);
        // The median of six is the mean of the third and fourth sorted values, using integer
        // division: 300, 310, 330, 345, 360, 400 gives (330 + 345) / 2 = 337.
        long median = (sorted.get(2) + sorted.get(3)) / 2L;
        // Rounds to the nearest 10 ms: 337 + 5 = 342, then 342 / 10 * 10 = 340, and 335 becomes
        // 340 as well.
        int rounded = (int) (((median + 5L) / 10L) * 10L);
        // Clamps the result to 260..420 ms, so a median of 250 gives 260 and 450 gives 420.
        return Math.max(SELECTED_BASE_MIN_MILLIS, Math.min(SELECTED_BASE_MAX_MILLIS, rounded));
    }

    Status status() { return status; }
    int attempt() { return attempt; }
    int completedExposures() { return completedExposures; }
    int usableTotal() { return usableTotal; }
    int timeouts() { return timeouts; }
    int tooFast() { return tooFast; }
    int blankViolations() { return blankViolations; }

    private void evaluateIfFinished() {
        // Until the twelfth exposure is recorded, status stays RUNNING unless a streak has already
        // ended the attempt.
        if (completedExposures < EXPOSURES) return;
        boolean pass = usableTotal >= 10
                && usableGuided >= 3
                && usableCalibration >= 7
                && usableLastFour >= 3
                && timeouts <= 1
                && tooFast <= 1;
        if (pass) {
            status = Status.PASS;
        } else {
            finishFailedAttempt();
        }
    }

    private void finishFailedAttempt() {
        // Attempt 1 becomes RETRY and attempt 2 becomes PRACTICE_INCOMPLETE.
        status = attempt < MAX_ATTEMPTS ? Status.RETRY : Status.PRACTICE_INCOMPLETE;
    }

    private void ensureRunning() {
        // The exposure check also rejects input after twelve exposures, even if status were
        // somehow still RUNNING.
        if (status != Status.RUNNING || completedExposures >= EXPOSURES) {
            throw new IllegalStateException("practice attempt is finished");
        }
    }
}
