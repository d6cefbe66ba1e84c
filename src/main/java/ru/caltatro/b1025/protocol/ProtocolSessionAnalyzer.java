/*
 * Turns a list of recorded trial events into a ProtocolSessionReport in two stages. A single pass
 * over the events drops any with an out-of-range or repeated block/index coordinate and sorts the
 * rest into per-card MutableMetrics accumulators. The totals are then compared with the planned
 * count and fixed thresholds to build quality issues, and positive frame-quality counters from the
 * snapshot add more issues. The session is technically complete only when no issue at all was
 * raised. Medians are reported in milliseconds from nanosecond samples, and all working state is
 * local to each call.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Computes descriptive per-card session metrics and technical quality issues. */
public final class ProtocolSessionAnalyzer {
    /**
     * Share of planned trials that must end as valid responses; with 100 planned trials, ceil(100
     * * 0.80) = 80 valid responses are required.
     */
    private static final double MIN_VALID_FRACTION = 0.80d;
    /**
     * Valid responses each card needs in each of the two blocks; a card with 7 valid responses in
     * block 1 gets a CARD_BLOCK_RESPONSE_COUNT issue for that block.
     */
    private static final int MIN_VALID_PER_CARD_PER_BLOCK = 8;
    /**
     * 100 ms expressed in nanoseconds. A response faster than this is treated as an error rather
     * than a valid reaction.
     */
    static final long IMPLAUSIBLY_FAST_NANOS = 100_000_000L;

    private ProtocolSessionAnalyzer() {
    }

    /**
     * Overload that supplies ProtocolFrameQualitySnapshot.empty() as the frame snapshot and
     * otherwise behaves exactly like the full analyze.
     */
    public static ProtocolSessionReport analyze(
            List<ProtocolTrialEvent> events,
            int plannedTrials,
            long startNanos,
            long endNanos
    ) {
        return analyze(events, plannedTrials, startNanos, endNanos, ProtocolFrameQualitySnapshot.empty());
    }

    /**
     * startNanos and endNanos only feed the duration; every count and issue comes from events,
     * plannedTrials and the frame snapshot.
     */
    public static ProtocolSessionReport analyze(
            List<ProtocolTrialEvent> events,
            int plannedTrials,
            long startNanos,
            long endNanos,
            ProtocolFrameQualitySnapshot frameQuality
    ) {
        int valid = 0;
        int earlyTouches = 0;
        int mistimedTouches = 0;
        int timeouts = 0;
        int implausiblyFast = 0;
        int invalidTrialCoordinates = 0;
        int duplicateTrials = 0;
        boolean allCoordinatesValid = true;
        // Pre-filling every card means the lookup below finds an accumulator even for cards with
        // no events, and the report lists cards in enum order with zero counts and -1 medians for
        // those.
        Map<ProtocolCard, MutableMetrics> byCard = new EnumMap<>(ProtocolCard.class);
        for (ProtocolCard card : ProtocolCard.values()) {
            byCard.put(card, new MutableMetrics());
        }
        // Keys have the form "block:index", for example "1:7", and mark which in-range coordinates
        // were already analyzed.
        Set<String> seenTrials = new HashSet<>();
        for (ProtocolTrialEvent event : events) {
            // Two blocks of 50 trials each
            boolean coordinateValid = event.trial.block >= 0
                    && event.trial.block < 2
                    && event.trial.indexInBlock >= 0
                    && event.trial.indexInBlock < 50;
            allCoordinatesValid &= coordinateValid;
            if (!coordinateValid) {
                invalidTrialCoordinates++;
                // Out-of-range events count neither as errors nor as valid, and they are not
                // marked as seen, so they also add to the missing-trial count.
                continue;
            }
            // Only the first event for a coordinate is analyzed. Later events with the same
            // coordinate are counted as duplicates and ignored, whatever their outcome.
            if (!seenTrials.add(event.trial.block + ":" + event.trial.indexInBlock)) {
                duplicateTrials++;
                continue;
            }
            MutableMetrics metrics = byCard.get(event.trial.card);
            if (event.outcome == ProtocolTrialEvent.Outcome.RESPONSE) {
                long reaction = event.pulseReactionNanos();
                // A negative reaction is only a card error. From 0 up to 99,999,999 ns it is an
                // error and is also tallied as implausibly fast: 80 ms gives both counts, while
                // exactly 100 ms is valid.
                if (reaction < 0L || reaction < IMPLAUSIBLY_FAST_NANOS) {
                    if (reaction >= 0L) {
                        implausiblyFast++;
                    }
                    metrics.errors++;
                    metrics.blockErrors[event.trial.block]++;
                    continue;
                }
                valid++;
                metrics.pulseReactions.add(reaction);
                metrics.blockPulseReactions[event.trial.block].add(reaction);
                // Holds are sampled only for valid responses; a negative hold is left out of the
                // hold median but the response still counts as valid.
                long hold = event.holdNanos();
                if (hold >= 0L) {
                    metrics.holds.add(hold);
                }
            } else {
                // Every non-response outcome is a card and block error; only early touches,
                // mistimed touches and timeouts also get session-wide counters.
                metrics.errors++;
                metrics.blockErrors[event.trial.block]++;
                if (event.outcome == ProtocolTrialEvent.Outcome.EARLY_TOUCH) earlyTouches++;
                if (event.outcome == ProtocolTrialEvent.Outcome.MISTIMED_TOUCH) mistimedTouches++;
                if (event.outcome == ProtocolTrialEvent.Outcome.TIMEOUT) timeouts++;
            }
        }

        List<ProtocolCardMetrics> cards = new ArrayList<>();
        List<ProtocolQualityIssue> issues = new ArrayList<>();
        // Compares the raw event count, which includes invalid and duplicate events; 101 events
        // against 100 planned raises this even when one of them is a duplicate.
        if (events.size() != plannedTrials) {
            issues.add(new ProtocolQualityIssue(
                    ProtocolQualityIssue.Code.RECORDED_TRIAL_COUNT,
                    null,
                    -1,
                    events.size(),
                    plannedTrials
            ));
        }
        if (invalidTrialCoordinates > 0) {
            issues.add(new ProtocolQualityIssue(
                    ProtocolQualityIssue.Code.INVALID_TRIAL_COORDINATE,
                    null,
                    -1,
                    invalidTrialCoordinates,
                    0
            ));
        }
        if (duplicateTrials > 0) {
            issues.add(new ProtocolQualityIssue(
                    ProtocolQualityIssue.Code.DUPLICATE_TRIAL,
                    null,
                    -1,
                    duplicateTrials,
                    0
            ));
        }
        // Counts distinct in-range coordinates; 97 unique against 100 planned gives 3 missing, and
        // a surplus is clamped to zero.
        int missingTrials = Math.max(0, plannedTrials - seenTrials.size());
        if (missingTrials > 0) {
            issues.add(new ProtocolQualityIssue(
                    ProtocolQualityIssue.Code.MISSING_TRIAL,
                    null,
                    -1,
                    missingTrials,
                    0
            ));
        }
        // With plannedTrials 0 the requirement is 0 and this check cannot fail.
        int requiredValid = (int) Math.ceil(plannedTrials * MIN_VALID_FRACTION);
        if (valid < requiredValid) {
            issues.add(new ProtocolQualityIssue(
                    ProtocolQualityIssue.Code.VALID_RESPONSE_COUNT,
                    null,
                    -1,
                    valid,
                    requiredValid
            ));
        }
        for (ProtocolCard card : ProtocolCard.values()) {
            MutableMetrics metrics = byCard.get(card);
            // The two blocks match the coordinate check above and the two-slot arrays in
            // MutableMetrics.
            for (int block = 0; block < 2; block++) {
                int validOnBlock = metrics.blockPulseReactions[block].size();
                if (validOnBlock < MIN_VALID_PER_CARD_PER_BLOCK) {
                    issues.add(new ProtocolQualityIssue(
                            ProtocolQualityIssue.Code.CARD_BLOCK_RESPONSE_COUNT,
                            card,
                            block,
                            validOnBlock,
                            MIN_VALID_PER_CARD_PER_BLOCK
                    ));
                }
            }
            // Each median is -1 when its sample list is empty.
            cards.add(new ProtocolCardMetrics(
                    card,
                    metrics.pulseReactions.size(),
                    metrics.errors,
                    metrics.blockPulseReactions[0].size(),
                    metrics.blockPulseReactions[1].size(),
                    metrics.blockErrors[0],
                    metrics.blockErrors[1],
                    medianMillis(metrics.pulseReactions),
                    medianMillis(metrics.blockPulseReactions[0]),
                    medianMillis(metrics.blockPulseReactions[1]),
                    medianMillis(metrics.holds)
            ));
        }
        // Each frame counter above zero becomes one issue carrying the count as its value and 0 as
        // its threshold.
        addFrameIssue(issues, ProtocolQualityIssue.Code.LIFECYCLE_INTERRUPTION, frameQuality.lifecycleInterruptions);
        addFrameIssue(issues, ProtocolQualityIssue.Code.SEVERE_FRAME_GAP, frameQuality.severeFrameGaps);
        addFrameIssue(issues, ProtocolQualityIssue.Code.REFRESH_STABILIZATION_TIMEOUT,
                frameQuality.refreshStabilizationTimeouts);
        addFrameIssue(issues, ProtocolQualityIssue.Code.CRITICAL_REFRESH_RATE_CHANGE,
                frameQuality.criticalRefreshRateChanges);
        addFrameIssue(issues, ProtocolQualityIssue.Code.UNSTABLE_CRITICAL_WINDOW,
                frameQuality.unstableCriticalWindows);
        addFrameIssue(issues, ProtocolQualityIssue.Code.CRITICAL_MISSED_FRAME,
                frameQuality.criticalMissedFrames);
        // An invalid coordinate always raises INVALID_TRIAL_COORDINATE, so issues.isEmpty() alone
        // already decides this.
        boolean completed = allCoordinatesValid && issues.isEmpty();
        // Whole milliseconds, truncated; -1 when the end is not after the start.
        long durationMillis = endNanos > startNanos ? (endNanos - startNanos) / 1_000_000L : -1L;
        ProtocolSessionReport.QualityStatus qualityStatus = completed
                ? ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE
                : ProtocolSessionReport.QualityStatus.INSUFFICIENT_DATA;
        return new ProtocolSessionReport(qualityStatus, plannedTrials, events.size(), valid, earlyTouches,
                mistimedTouches, timeouts, implausiblyFast, durationMillis, cards, frameQuality, issues);
    }

    /**
     * Adds an issue with no card, block -1, the counter as value and 0 as threshold, but only for
     * a positive counter.
     */
    private static void addFrameIssue(
            List<ProtocolQualityIssue> target,
            ProtocolQualityIssue.Code code,
            int value
    ) {
        if (value > 0) {
            target.add(new ProtocolQualityIssue(
                    code,
                    null,
                    -1,
                    value,
                    0
            ));
        }
    }

    /**
     * Sorts a copy so the caller's list keeps its order. An even count averages the two middle
     * values: samples 4, 1, 3 and 2 ms sort to 1, 2, 3, 4 and give 2.5 ms. Returns -1 for an empty
     * list.
     */
    private static double medianMillis(List<Long> values) {
        if (values.isEmpty()) return -1d;
        List<Long> copy = new ArrayList<>(values);
        Collections.sort(copy);
        int middle = copy.size() / 2;
        double medianNanos = copy.size() % 2 == 0
                ? (copy.get(middle - 1) + copy.get(middle)) / 2.0
                : copy.get(middle);
        return medianNanos / 1_000_000d;
    }

    /**
     * Per-card accumulators; the array slots are indexed by block 0 or 1.
     */
    private static final class MutableMetrics {
        int errors;
        final List<Long> pulseReactions = new ArrayList<>();
        final List<Long> holds = new ArrayList<>();
        final List<Long>[] blockPulseReactions;
        final int[] blockErrors = new int[2];

        MutableMetrics() {
            // Java cannot create a generic array directly, so a raw List array is created and the
            // unchecked warning is suppressed.
            @SuppressWarnings("unchecked")
            List<Long>[] values = new List[2];
            for (int block = 0; block < values.length; block++) {
                values[block] = new ArrayList<>();
            }
            blockPulseReactions = values;
        }
    }
}
