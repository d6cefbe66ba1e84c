/*
 * Immutable result of ProtocolSessionAnalyzer. It holds the session-wide counts, the duration,
 * per-card metrics, the frame snapshot the session was judged with, and the quality issues. The
 * two lists are unmodifiable views over the lists passed in, not copies, so the caller must not
 * change those lists afterwards.
 */
package ru.caltatro.b1025.protocol;

import java.util.Collections;
import java.util.List;

/** Descriptive session summary. */
public final class ProtocolSessionReport {
    /**
     * The analyzer sets TECHNICALLY_COMPLETE only when it raised no quality issue.
     */
    public enum QualityStatus {
        TECHNICALLY_COMPLETE,
        INSUFFICIENT_DATA
    }

    public final QualityStatus qualityStatus;
    public final int plannedTrials;
    public final int recordedTrials;
    public final int validResponses;
    public final int earlyTouches;
    public final int mistimedTouches;
    public final int timeouts;
    public final int implausiblyFastResponses;
    /**
     * -1 when the analyzer's end time was not after its start time.
     */
    public final long durationMillis;
    public final List<ProtocolCardMetrics> cards;
    public final ProtocolFrameQualitySnapshot frameQuality;
    /**
     * Package-private, unlike the other fields; the evidence lock reads it through
     * issue.canonical().
     */
    final List<ProtocolQualityIssue> qualityIssues;

    ProtocolSessionReport(
            QualityStatus qualityStatus,
            int plannedTrials,
            int recordedTrials,
            int validResponses,
            int earlyTouches,
            int mistimedTouches,
            int timeouts,
            int implausiblyFastResponses,
            long durationMillis,
            List<ProtocolCardMetrics> cards,
            ProtocolFrameQualitySnapshot frameQuality,
            List<ProtocolQualityIssue> qualityIssues
    ) {
        this.qualityStatus = qualityStatus;
        this.plannedTrials = plannedTrials;
        this.recordedTrials = recordedTrials;
        this.validResponses = validResponses;
        this.earlyTouches = earlyTouches;
        this.mistimedTouches = mistimedTouches;
        this.timeouts = timeouts;
        this.implausiblyFastResponses = implausiblyFastResponses;
        this.durationMillis = durationMillis;
        // Collections.unmodifiableList wraps the given list without copying it.
        this.cards = Collections.unmodifiableList(cards);
        this.frameQuality = frameQuality;
        this.qualityIssues = Collections.unmodifiableList(qualityIssues);
    }

    /**
     * Overload for reports built without issues; it stores an empty issue list.
     */
    ProtocolSessionReport(
            QualityStatus qualityStatus,
            int plannedTrials,
            int recordedTrials,
            int validResponses,
            int earlyTouches,
            int mistimedTouches,
            int timeouts,
            int implausiblyFastResponses,
            long durationMillis,
            List<ProtocolCardMetrics> cards,
            ProtocolFrameQualitySnapshot frameQuality
    ) {
        this(qualityStatus, plannedTrials, recordedTrials, validResponses, earlyTouches,
                mistimedTouches, timeouts, implausiblyFastResponses, durationMillis, cards,
                frameQuality, Collections.emptyList());
    }
}
