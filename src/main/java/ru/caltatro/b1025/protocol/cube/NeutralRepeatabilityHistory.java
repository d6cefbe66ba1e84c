/*
 * Collects up to three per-session lab reports in the order they are added, and derives
 * cross-session summary figures from them. Only reports that are technically complete, and whose
 * chosen value is non-negative, feed the medians and the drift range. When nothing qualifies, each
 * figure is `-1`. A full history reports that it cannot repeat, and `add` then refuses further
 * reports.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure cross-session summary for the up-to-three-session C0 lab. */
public final class NeutralRepeatabilityHistory {
    public static final int MAX_SESSIONS = 3;

    private final List<NeutralSemanticLabReport> reports = new
            ArrayList<NeutralSemanticLabReport>();

    /**
     * Rejects a null report, and any report once three are stored. A caller should check
     * `canRepeat()` first to avoid the exception.
     */
    public void add(NeutralSemanticLabReport report) {
        if (report == null || reports.size() >= MAX_SESSIONS) {
            throw new IllegalArgumentException("invalid repeatability report");
        }
        reports.add(report);
    }

    public int size() {
        return reports.size();
    }

    public boolean canRepeat() {
        return reports.size() < MAX_SESSIONS;
    }

    /**
     * Callers must add at least one report before calling this.
     */
    public NeutralSemanticLabReport latest() {
        if (reports.isEmpty()) {
            throw new IllegalStateException("repeatability history is empty");
        }
        return reports.get(reports.size() - 1);
    }

    public int technicallyCompleteSessions() {
        int result = 0;
        for (NeutralSemanticLabReport report : reports) {
            if (report.technicallyComplete()) {
                result++;
            }
        }
        return result;
    }

    public long medianRoundOneReactionMillis() {
        return median(validValues(Value.ROUND_ONE));
    }

    public long medianRoundTwoReactionMillis() {
        return median(validValues(Value.ROUND_TWO));
    }

    public long medianAbsoluteDriftMillis() {
        return median(validValues(Value.DRIFT));
    }

    public long minAbsoluteDriftMillis() {
        List<Long> values = validValues(Value.DRIFT);
        return values.isEmpty() ? -1L : Collections.min(values);
    }

    public long maxAbsoluteDriftMillis() {
        List<Long> values = validValues(Value.DRIFT);
        return values.isEmpty() ? -1L : Collections.max(values);
    }

    /**
     * Pulls one measure from each qualifying report. For example, reports with drift values 40, -1
     * (incomplete) and 25 yield [40, 25] if the first and third are technically complete.
     */
    private List<Long> validValues(Value value) {
        List<Long> result = new ArrayList<Long>();
        for (NeutralSemanticLabReport report : reports) {
            if (!report.technicallyComplete()) {
                continue;
            }
            // The nested ternary picks a field by enum value; `DRIFT` is the fallthrough case.
            long candidate = value == Value.ROUND_ONE
                    ? report.roundOneMedianReactionMillis
                    : value == Value.ROUND_TWO
                    ? report.roundTwoMedianReactionMillis
                    : report.absoluteReactionDriftMillis;
            if (candidate >= 0L) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Sorts a copy so the caller's list is untouched. For an even count it averages the two middle
     * values with integer division: [200, 301] gives 250, while [10, 25, 40] gives 25.
     */
    private static long median(List<Long> values) {
        if (values.isEmpty()) {
            return -1L;
        }
        List<Long> sorted = new ArrayList<Long>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
                ? (sorted.get(middle - 1) + sorted.get(middle)) / 2L
                : sorted.get(middle);
    }

    private enum Value {
        ROUND_ONE,
        ROUND_TWO,
        DRIFT
    }
}
