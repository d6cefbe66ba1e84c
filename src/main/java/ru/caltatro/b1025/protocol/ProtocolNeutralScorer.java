/*
 * Turns a session report into a ProtocolNeutralScore in three passes. First it indexes the
 * report's card metrics by card, rejecting null, duplicate or missing cards. Next it converts each
 * card's two block medians from milliseconds to microseconds and takes, per block, the median over
 * all cards as the centre. Last it builds one entry per card with its contrast to each centre. The
 * reason is INSUFFICIENT_DATA unless the report is TECHNICALLY_COMPLETE, and for a complete report
 * a missing centre is an error.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Builds the neutral score from a session report; its decision is always abstention. */
final class ProtocolNeutralScorer {

    /**
     * Private constructor; the class offers only static methods.
     */
    private ProtocolNeutralScorer() {}

    static ProtocolNeutralScore score(ProtocolSessionReport report) {
        if (report == null || report.cards == null) {
            throw new IllegalArgumentException("missing neutral report");
        }
        Map<ProtocolCard, ProtocolCardMetrics> byCard =
                new EnumMap<>(ProtocolCard.class);
        for (ProtocolCardMetrics metrics : report.cards) {
            // Map.put returns the previous value, so a non-null result means a second metrics row
            // for the same card.
            if (metrics == null || metrics.card == null
                    || byCard.put(metrics.card, metrics) != null) {
                throw new IllegalArgumentException("duplicate or invalid neutral card");
            }
        }
        // Together with the duplicate check, this ensures each card appears exactly once.
        if (byCard.size() != ProtocolCard.values().length) {
            throw new IllegalArgumentException("missing neutral card");
        }

        List<Long> blockOneMedians = new ArrayList<>();
        List<Long> blockTwoMedians = new ArrayList<>();
        for (ProtocolCard card : ProtocolCard.values()) {
            ProtocolCardMetrics metrics = byCard.get(card);
            blockOneMedians.add(toMicros(metrics.blockOneMedianPulseMillis));
            blockTwoMedians.add(toMicros(metrics.blockTwoMedianPulseMillis));
        }
        long blockOneCenter = median(blockOneMedians);
        long blockTwoCenter = median(blockTwoMedians);
        // A complete report must have both block centres present; if either is missing, the data
        // contradict the status and scoring throws.
        if (report.qualityStatus == ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE
                && (blockOneCenter == ProtocolNeutralScore.MISSING_MICROS
                || blockTwoCenter == ProtocolNeutralScore.MISSING_MICROS)) {
            throw new IllegalArgumentException("complete report has missing median");
        }

        EnumMap<ProtocolCard, ProtocolNeutralScore.Entry> entries =
                new EnumMap<>(ProtocolCard.class);
        for (ProtocolCard card : ProtocolCard.values()) {
            ProtocolCardMetrics metrics = byCard.get(card);
            long one = toMicros(metrics.blockOneMedianPulseMillis);
            long two = toMicros(metrics.blockTwoMedianPulseMillis);
            // Each card is compared with the median over all cards of the same block.
            entries.put(card, new ProtocolNeutralScore.Entry(card,
                    metrics.validResponses, metrics.errors, one, two,
                    contrast(one, blockOneCenter), contrast(two, blockTwoCenter)));
        }
        // Every status other than TECHNICALLY_COMPLETE maps to INSUFFICIENT_DATA; the score
        // abstains in both cases.
        ProtocolNeutralScore.Reason reason =
                report.qualityStatus == ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE
                ? ProtocolNeutralScore.Reason.METRIC_NOT_INFERENTIALLY_APPROVED
                : ProtocolNeutralScore.Reason.INSUFFICIENT_DATA;
        return new ProtocolNeutralScore(reason, blockOneCenter, blockTwoCenter, entries);
    }

    private static long toMicros(double millis) {
        if (!Double.isFinite(millis)) throw new IllegalArgumentException("invalid median");
        // NaN and infinities throw above, and a negative median marks absence and becomes
        // MISSING_MICROS. For example, 412.3456 ms becomes 412345.6 and rounds to 412346 µs.
        return millis < 0d ? ProtocolNeutralScore.MISSING_MICROS
                : Math.round(millis * 1_000d);
    }

    /** Median of the fixed neutral-card vector; rejects partial sessions. */
    private static long median(List<Long> values) {
        if (values.size() != ProtocolCard.values().length) {
            throw new IllegalArgumentException("invalid neutral-card median count");
        }
        List<Long> sorted = new ArrayList<>(values);
        // A single missing card median makes the whole block centre missing.
        if (sorted.contains(ProtocolNeutralScore.MISSING_MICROS)) {
            return ProtocolNeutralScore.MISSING_MICROS;
        }
        Collections.sort(sorted);
        // Takes the element at index size/2, so for an even count it returns the upper of the two
        // middle values, not their mean; for example, 3, 5, 7, 9 gives 7.
        return sorted.get(sorted.size() / 2);
    }

    /**
     * Difference from the block centre; missing when either side is missing.
     */
    private static long contrast(long value, long reference) {
        return value == ProtocolNeutralScore.MISSING_MICROS
                || reference == ProtocolNeutralScore.MISSING_MICROS
                ? ProtocolNeutralScore.MISSING_MICROS
                : value - reference;
    }
}
