/*
 * Reduces a list of lab events to counts, medians and interval checks. describe makes one pass
 * over the events, collecting millisecond exposures and reactions, totals per round, and which
 * concepts of each pair were seen per round. It then counts complete pairs and computes the
 * medians and the round drift. technicallyComplete checks the result against the shape of one
 * repeatability exposure: 16 events in two rounds of four pairs.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Summary derived from technical presentation events. */
public final class NeutralSemanticLabReport {

    /**
     * Reactions above this value count as invalid and are left out of every median. They still
     * count as responses.
     */
    private static final long MAX_REACTION_MILLIS = 1_000L;

    public final int total;
    public final int responses;
    public final int missed;
    public final int completePairs;
    public final int roundOneResponses;
    public final int roundTwoResponses;
    public final int roundOneCompletePairs;
    public final int roundTwoCompletePairs;
    public final int invalidFrameIntervals;
    public final int invalidReactionIntervals;
    public final long medianReactionMillis;
    public final long roundOneMedianReactionMillis;
    public final long roundTwoMedianReactionMillis;
    public final long absoluteReactionDriftMillis;
    public final long medianExposureMillis;
    public final long maxExposureMillis;

    private NeutralSemanticLabReport(
            int total,
            int responses,
            int missed,
            int completePairs,
            int roundOneResponses,
            int roundTwoResponses,
            int roundOneCompletePairs,
            int roundTwoCompletePairs,
            int invalidFrameIntervals,
            int invalidReactionIntervals,
            long medianReactionMillis,
            long roundOneMedianReactionMillis,
            long roundTwoMedianReactionMillis,
            long absoluteReactionDriftMillis,
            long medianExposureMillis,
            long maxExposureMillis) {
        this.total = total;
        this.responses = responses;
        this.missed = missed;
        this.completePairs = completePairs;
        this.roundOneResponses = roundOneResponses;
        this.roundTwoResponses = roundTwoResponses;
        this.roundOneCompletePairs = roundOneCompletePairs;
        this.roundTwoCompletePairs = roundTwoCompletePairs;
        this.invalidFrameIntervals = invalidFrameIntervals;
        this.invalidReactionIntervals = invalidReactionIntervals;
        this.medianReactionMillis = medianReactionMillis;
        this.roundOneMedianReactionMillis = roundOneMedianReactionMillis;
        this.roundTwoMedianReactionMillis = roundTwoMedianReactionMillis;
        this.absoluteReactionDriftMillis = absoluteReactionDriftMillis;
        this.medianExposureMillis = medianExposureMillis;
        this.maxExposureMillis = maxExposureMillis;
    }

    /**
     * Throws on a null list, an empty list or a null element. Otherwise each event adds to the
     * exposure lists and to either the response or the missed tallies.
     */
    static NeutralSemanticLabReport describe(List<NeutralSemanticLabEvent> events) {
        if (events == null || events.isEmpty()) {
            throw new IllegalArgumentException("semantic lab needs events");
        }
        List<Long> reactions = new ArrayList<>();
        List<Long> roundOneReactions = new ArrayList<>();
        List<Long> roundTwoReactions = new ArrayList<>();
        List<Long> exposures = new ArrayList<>();
        int missed = 0;
        int invalidFrames = 0;
        int invalidReactions = 0;
        int roundOneResponses = 0;
        int roundTwoResponses = 0;
        long maxExposure = 0L;
        Map<String, Set<String>> pairRefs = new HashMap<>();
        for (NeutralSemanticLabEvent event : events) {
            if (event == null) {
                throw new IllegalArgumentException("null semantic event");
            }
            // Integer division truncates, so 16.9 ms counts as 16.
            long exposureMillis = event.exposureNanos() / 1_000_000L;
            exposures.add(exposureMillis);
            maxExposure = Math.max(maxExposure, exposureMillis);
            // The valid exposure window is 5 to 50 ms inclusive. Out-of-range exposures are
            // counted but still enter the exposure median and the maximum.
            if (exposureMillis < 5L || exposureMillis > 50L) {
                invalidFrames++;
            }
            // Keying by round and pair id counts the same pair separately in each round. The set
            // ignores repeated refs, and both missed and answered events add to it.
            String pairKey = event.round + ":" + event.pairId;
            Set<String> refs = pairRefs.get(pairKey);
            if (refs == null) {
                refs = new HashSet<>();
                pairRefs.put(pairKey, refs);
            }
            refs.add(event.conceptRef);
            if (event.outcome == NeutralSemanticLabEvent.Outcome.RESPONSE) {
                // Any round other than 1 is counted as round two.
                if (event.round == 1) {
                    roundOneResponses++;
                } else {
                    roundTwoResponses++;
                }
                // Truncation lets a reaction of 1000.9 ms become 1000 and stay valid.
                long reactionMillis = event.reactionNanos() / 1_000_000L;
                if (reactionMillis > MAX_REACTION_MILLIS) {
                    invalidReactions++;
                } else {
                    reactions.add(reactionMillis);
                    if (event.round == 1) {
                        roundOneReactions.add(reactionMillis);
                    } else {
                        roundTwoReactions.add(reactionMillis);
                    }
                }
            } else {
                missed++;
            }
        }
        int completePairs = 0;
        int roundOneCompletePairs = 0;
        int roundTwoCompletePairs = 0;
        for (Map.Entry<String, Set<String>> entry : pairRefs.entrySet()) {
            // A pair is complete when two distinct concept refs were seen for it in that round.
            if (entry.getValue().size() != 2) {
                continue;
            }
            completePairs++;
            // The same rule as above: keys not starting with "1:" count toward round two.
            if (entry.getKey().startsWith("1:")) {
                roundOneCompletePairs++;
            } else {
                roundTwoCompletePairs++;
            }
        }
        long roundOneMedian = median(roundOneReactions);
        long roundTwoMedian = median(roundTwoReactions);
        // Drift is -1 when either round has no valid reaction. Otherwise it is the absolute
        // difference of the medians, for example medians of 300 and 340 give 40.
        long drift = roundOneMedian < 0L || roundTwoMedian < 0L ? -1L
                : Math.abs(roundTwoMedian - roundOneMedian);
        return new NeutralSemanticLabReport(
                events.size(), events.size() - missed, missed, completePairs,
                roundOneResponses, roundTwoResponses,
                roundOneCompletePairs, roundTwoCompletePairs,
                invalidFrames, invalidReactions, median(reactions),
                roundOneMedian, roundTwoMedian, drift,
                median(exposures), maxExposure);
    }

    /**
     * Requires exactly 16 events, four complete pairs in each round, no out-of-range exposure or
     * reaction, and at least seven responses in each round.
     */
    public boolean technicallyComplete() {
        return total == 16
                && roundOneCompletePairs == 4
                && roundTwoCompletePairs == 4
                && invalidFrameIntervals == 0
                && invalidReactionIntervals == 0
                && roundOneResponses >= 7
                && roundTwoResponses >= 7;
    }

    /**
     * Returns -1 for an empty list. An odd count gives the middle value, for example [200, 250,
     * 900] gives 250. An even count averages the two middle values with truncating division, for
     * example [300, 301] gives 300.
     */
    private static long median(List<Long> values) {
        if (values.isEmpty()) {
            return -1L;
        }
        ArrayList<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
                ? (sorted.get(middle - 1) + sorted.get(middle)) / 2L
                : sorted.get(middle);
    }
}
