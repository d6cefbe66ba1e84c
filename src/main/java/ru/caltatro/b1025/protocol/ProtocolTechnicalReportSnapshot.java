/*
 * Builds a sealed technical summary of one session whose decision is always to abstain. The static
 * create method checks its inputs first. It requires non-null parts and an ABSTAIN score, and
 * checks that the score matches the evidence lock's score and digest. It also checks the manifest,
 * the form of each digest, the report counts, evidence verification over a copy of the raw events,
 * and a recount of outcomes from those events. Only then does the private constructor copy values
 * into the nested row and summary types and derive the unclassified remainder, block drift and
 * trace statistics. The last step hashes the canonical text of all other fields into
 * snapshotDigestHex.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.caltatro.b1025.protocol.cube.NeutralSessionManifest;

/**
 * All fields are final and both lists are wrapped unmodifiable, so the values read after
 * construction are the ones the digest was computed over.
 */
final class ProtocolTechnicalReportSnapshot {
    /**
     * The schema id, version and decision are written first into the canonical text, so they are
     * part of every snapshot digest.
     */
    static final String SCHEMA_ID = "b1025.protocol.technical-report-snapshot";
    static final int SCHEMA_VERSION = 2;
    /**
     * Fixed because create rejects any score whose decision is not ABSTAIN.
     */
    static final String DECISION = "ABSTAIN";

    /**
     * Mirrors the report's quality status by constant name; the constructor maps it with valueOf,
     * which throws IllegalArgumentException if a report status name has no match here.
     */
    enum TechnicalStatus {
        TECHNICALLY_COMPLETE,
        INSUFFICIENT_DATA
    }

    /**
     * Mapped by name from the score reason; validateReportShape pairs TECHNICALLY_COMPLETE with
     * METRIC_NOT_INFERENTIALLY_APPROVED and any other status with INSUFFICIENT_DATA.
     */
    enum ScoreReason {
        METRIC_NOT_INFERENTIALLY_APPROVED,
        INSUFFICIENT_DATA
    }

    /**
     * One quality issue flattened for the canonical text, written as
     * code:card:block:observed:required.
     */
    static final class QualityIssueRow {
        final String code;
        final String card;
        final int blockIndex;
        final int observed;
        final int required;

        private QualityIssueRow(ProtocolQualityIssue issue) {
            code = issue.code.name();
            // An issue with no card is written as "-", so every issue row keeps the same five
            // parts.
            card = issue.card == null ? "-" : issue.card.name();
            blockIndex = issue.blockIndex;
            observed = issue.observed;
            required = issue.required;
        }
    }

    /**
     * Copies the report's frame quality counters into final fields, which the canonical "frames"
     * entry joins with ':' in declaration order.
     */
    static final class FrameSummary {
        final int observedFrames;
        final int jankFrames;
        final int severeFrameGaps;
        final int estimatedMissedFrames;
        final int refreshRateChanges;
        final int criticalRefreshRateChanges;
        final int unstableCriticalWindows;
        final int criticalMissedFrames;
        final int refreshStabilizationWaits;
        final int refreshStabilizationTimeouts;
        final long maxRefreshStabilizationWaitNanos;
        final int lifecycleInterruptions;
        final long maxFrameGapNanos;
        final int initialRefreshRateMilliHz;
        final int finalRefreshRateMilliHz;

        private FrameSummary(ProtocolFrameQualitySnapshot snapshot) {
            observedFrames = snapshot.observedFrames;
            jankFrames = snapshot.jankFrames;
            severeFrameGaps = snapshot.severeFrameGaps;
            estimatedMissedFrames = snapshot.estimatedMissedFrames;
            refreshRateChanges = snapshot.refreshRateChanges;
            criticalRefreshRateChanges = snapshot.criticalRefreshRateChanges;
            unstableCriticalWindows = snapshot.unstableCriticalWindows;
            criticalMissedFrames = snapshot.criticalMissedFrames;
            refreshStabilizationWaits = snapshot.refreshStabilizationWaits;
            refreshStabilizationTimeouts = snapshot.refreshStabilizationTimeouts;
            maxRefreshStabilizationWaitNanos = snapshot.maxRefreshStabilizationWaitNanos;
            lifecycleInterruptions = snapshot.lifecycleInterruptions;
            maxFrameGapNanos = snapshot.maxFrameGapNanos;
            initialRefreshRateMilliHz = snapshot.initialRefreshRateMilliHz;
            finalRefreshRateMilliHz = snapshot.finalRefreshRateMilliHz;
        }
    }

    /**
     * Presentation statistics rebuilt from the raw events themselves rather than taken from the
     * report.
     */
    static final class TraceSummary {
        /**
         * Used for min, median and max when no trial gave a usable value; kept values are never
         * negative, so -1 cannot be confused with data.
         */
        static final long MISSING = -1L;

        final int totalTrials;
        final int appObservedTrials;
        final int completeTrials;
        final int unavailableTrials;
        final int stableStartTrials;
        final int refreshFaultTrials;
        final int missedFrameTrials;
        final long stimulusMaskMinMicros;
        final long stimulusMaskMedianMicros;
        final long stimulusMaskMaxMicros;
        final long touchDispatchMinMillis;
        final long touchDispatchMedianMillis;
        final long touchDispatchMaxMillis;

        private TraceSummary(List<ProtocolTrialEvent> events) {
            final List<Long> maskMicros = new ArrayList<Long>();
            final List<Long> dispatchMillis = new ArrayList<Long>();
            int observed = 0;
            int complete = 0;
            int unavailable = 0;
            int stable = 0;
            int refreshFaults = 0;
            int missedFrames = 0;
            for (ProtocolTrialEvent event : events) {
                // A null event, trace or outcome aborts the whole snapshot instead of being
                // skipped.
                if (event == null || event.presentationTrace == null || event.outcome == null) {
                    throw new IllegalArgumentException("invalid presentation trace event");
                }
                final ProtocolPresentationTrace trace = event.presentationTrace;
                // Only app-observed traces feed the counts and timings; any other source only
                // raises unavailableTrials, so appObservedTrials plus unavailableTrials equals
                // totalTrials.
                if (trace.source == ProtocolPresentationTrace.Source.APP_OBSERVED) {
                    observed++;
                    if (trace.stableAtStart) {
                        stable++;
                    }
                    if (trace.criticalRefreshRateChanges > 0) {
                        refreshFaults++;
                    }
                    if (trace.criticalMissedFrames > 0) {
                        missedFrames++;
                    }
                    // Completeness is judged by the trace against this event's own outcome.
                    if (trace.isCompleteFor(event.outcome)) {
                        complete++;
                    }
                    // A negative result from the trace means no value and is left out. Nanoseconds
                    // become microseconds by truncating division, e.g. 16_666_667 ns gives 16_666
                    // us.
                    final long maskNanos = trace.stimulusMaskFrameDeltaNanos();
                    if (maskNanos >= 0L) {
                        maskMicros.add(maskNanos / 1_000L);
                    }
                    final long dispatchMs = trace.touchDispatchLagMillis();
                    if (dispatchMs >= 0L) {
                        dispatchMillis.add(dispatchMs);
                    }
                } else {
                    unavailable++;
                }
            }
            // Sorting ascending lets minimum, median and maximum read values by position.
            Collections.sort(maskMicros);
            Collections.sort(dispatchMillis);
            totalTrials = events.size();
            appObservedTrials = observed;
            completeTrials = complete;
            unavailableTrials = unavailable;
            stableStartTrials = stable;
            refreshFaultTrials = refreshFaults;
            missedFrameTrials = missedFrames;
            stimulusMaskMinMicros = minimum(maskMicros);
            stimulusMaskMedianMicros = median(maskMicros);
            stimulusMaskMaxMicros = maximum(maskMicros);
            touchDispatchMinMillis = minimum(dispatchMillis);
            touchDispatchMedianMillis = median(dispatchMillis);
            touchDispatchMaxMillis = maximum(dispatchMillis);
        }

        /**
         * Expects a list sorted ascending; an empty list gives MISSING.
         */
        private static long minimum(List<Long> values) {
            return values.isEmpty() ? MISSING : values.get(0);
        }

        private static long maximum(List<Long> values) {
            return values.isEmpty() ? MISSING : values.get(values.size() - 1);
        }

        /**
         * An odd size returns the middle element, e.g. [10, 20, 30] gives 20. An even size
         * averages the two middle ones with truncation, e.g. [10, 15, 20, 40] gives (15 + 20) / 2
         * = 17.
         */
        private static long median(List<Long> values) {
            if (values.isEmpty()) {
                return MISSING;
            }
            final int middle = values.size() / 2;
            if ((values.size() & 1) == 1) {
                return values.get(middle);
            }
            return (values.get(middle - 1) + values.get(middle)) / 2L;
        }
    }

    /**
     * Joins a report card's counts with the same card's timing values from the score entry; the
     * constructor first checks that both agree on card, valid responses and errors.
     */
    static final class CardRow {
        final String card;
        final int validResponses;
        final int errors;
        final int blockOneValidResponses;
        final int blockTwoValidResponses;
        final int blockOneErrors;
        final int blockTwoErrors;
        final long blockOneMedianMicros;
        final long blockTwoMedianMicros;
        final long blockOneContrastMicros;
        final long blockTwoContrastMicros;

        private CardRow(ProtocolCardMetrics metrics, ProtocolNeutralScore.Entry score) {
            card = metrics.card.name();
            validResponses = metrics.validResponses;
            errors = metrics.errors;
            blockOneValidResponses = metrics.blockOneValidResponses;
            blockTwoValidResponses = metrics.blockTwoValidResponses;
            blockOneErrors = metrics.blockOneErrors;
            blockTwoErrors = metrics.blockTwoErrors;
            blockOneMedianMicros = score.blockOneMedianMicros;
            blockTwoMedianMicros = score.blockTwoMedianMicros;
            blockOneContrastMicros = score.blockOneContrastMicros;
            blockTwoContrastMicros = score.blockTwoContrastMicros;
        }
    }

    final TechnicalStatus technicalStatus;
    final ScoreReason scoreReason;
    final int plannedTrials;
    final int recordedTrials;
    final int validResponses;
    final int earlyTouches;
    final int mistimedTouches;
    final int timeouts;
    final int implausiblyFastResponses;
    final int unclassifiedOutcomes;
    final long durationMillis;
    final long blockOneCenterMicros;
    final long blockTwoCenterMicros;
    final long blockCenterDriftMicros;
    final List<CardRow> cards;
    final List<QualityIssueRow> qualityIssues;
    final FrameSummary frames;
    final TraceSummary trace;
    /**
     * Each input digest here is checked in create to be 64 lowercase hex characters.
     */
    final String manifestDigestHex;
    final String sessionEvidenceDigestHex;
    final String targetCommitmentDigestHex;
    final String planDigestHex;
    final String rawDigestHex;
    final String traceDigestHex;
    final String scoreDigestHex;
    final String analysisDigestHex;
    final String evidenceDigestHex;
    /**
     * Computed last from canonical(), which does not include this field itself.
     */
    final String snapshotDigestHex;

    private ProtocolTechnicalReportSnapshot(
            ProtocolSessionReport report,
            ProtocolNeutralScore score,
            NeutralSessionManifest manifest,
            String sessionEvidenceDigestHex,
            ProtocolTargetCommitment commitment,
            ProtocolSessionEvidenceLock evidence,
            List<ProtocolTrialEvent> rawEvents) {
        // valueOf bridges the two enums by constant name.
        technicalStatus = TechnicalStatus.valueOf(report.qualityStatus.name());
        scoreReason = ScoreReason.valueOf(score.reason.name());
        plannedTrials = report.plannedTrials;
        recordedTrials = report.recordedTrials;
        validResponses = report.validResponses;
        earlyTouches = report.earlyTouches;
        mistimedTouches = report.mistimedTouches;
        timeouts = report.timeouts;
        implausiblyFastResponses = report.implausiblyFastResponses;
        // Whatever the five counts do not cover is the remainder, e.g. 100 recorded minus 80
        // valid, 5 early, 5 mistimed, 5 timeouts and 3 fast leaves 2. A negative remainder means
        // the counts exceed the recorded trials.
        unclassifiedOutcomes = report.recordedTrials - report.validResponses - report.earlyTouches
                - report.mistimedTouches - report.timeouts - report.implausiblyFastResponses;
        if (unclassifiedOutcomes < 0) {
            throw new IllegalArgumentException("invalid outcome conservation remainder");
        }
        durationMillis = report.durationMillis;
        blockOneCenterMicros = score.blockOneCenterMicros;
        blockTwoCenterMicros = score.blockTwoCenterMicros;
        blockCenterDriftMicros = score.blockCenterDriftMicros();

        final Map<ProtocolCard, ProtocolCardMetrics> metricRows = new EnumMap<ProtocolCard, ProtocolCardMetrics>(
                ProtocolCard.class);
        for (ProtocolCardMetrics metrics : report.cards) {
            // EnumMap.put returns the previous value, so a second row for the same card is caught
            // as a duplicate.
            if (metrics == null || metrics.card == null || metricRows.put(metrics.card, metrics) != null) {
                throw new IllegalArgumentException("invalid report card rows");
            }
        }
        // With duplicates already rejected, an equal size means each card appears exactly once.
        if (metricRows.size() != ProtocolCard.values().length) {
            throw new IllegalArgumentException("incomplete report card rows");
        }
        final List<CardRow> cardRows = new ArrayList<CardRow>(ProtocolCard.values().length);
        // Iterating ProtocolCard.values() instead of the report list fixes row order to
        // declaration order, so the canonical text does not depend on how the report ordered its
        // cards.
        for (ProtocolCard card : ProtocolCard.values()) {
            final ProtocolNeutralScore.Entry scored = score.entry(card);
            final ProtocolCardMetrics metrics = metricRows.get(card);
            if (scored == null || scored.card != card || scored.validResponses != metrics.validResponses
                    || scored.errors != metrics.errors) {
                throw new IllegalArgumentException("report and score card mismatch");
            }
            cardRows.add(new CardRow(metrics, scored));
        }
        cards = Collections.unmodifiableList(cardRows);

        // Issues keep the report's order, so that order is part of the digest.
        final List<QualityIssueRow> issueRows = new ArrayList<QualityIssueRow>(report.qualityIssues.size());
        for (ProtocolQualityIssue issue : report.qualityIssues) {
            if (issue == null) {
                throw new IllegalArgumentException("null quality issue");
            }
            issueRows.add(new QualityIssueRow(issue));
        }
        qualityIssues = Collections.unmodifiableList(issueRows);

        frames = new FrameSummary(report.frameQuality);
        // Built from the copied events that create has already verified and recounted.
        trace = new TraceSummary(rawEvents);
        manifestDigestHex = manifest.digestHex();
        this.sessionEvidenceDigestHex = sessionEvidenceDigestHex;
        targetCommitmentDigestHex = commitment.digestHex;
        planDigestHex = commitment.planDigestHex;
        rawDigestHex = evidence.rawDigestHex;
        traceDigestHex = evidence.traceDigestHex;
        scoreDigestHex = evidence.scoreDigestHex;
        analysisDigestHex = evidence.analysisDigestHex;
        evidenceDigestHex = evidence.evidenceDigestHex;
        // Must stay last because canonical() reads every field assigned above.
        snapshotDigestHex = ProtocolTargetCommitment.sha256(canonical());
    }

    /**
     * The only way to build a snapshot; any failed check throws IllegalArgumentException and
     * nothing is returned.
     */
    static ProtocolTechnicalReportSnapshot create(
            ProtocolSessionReport report,
            ProtocolNeutralScore score,
            NeutralSessionManifest manifest,
            ProtocolTargetCommitment targetCommitment,
            ProtocolSessionEvidenceLock evidence,
            String sessionEvidenceDigestHex,
            List<ProtocolTrialEvent> rawEvents) {
        if (report == null || score == null || manifest == null || targetCommitment == null || evidence == null
                || rawEvents == null || report.qualityStatus == null || report.cards == null
                || report.qualityIssues == null || report.frameQuality == null) {
            throw new IllegalArgumentException("missing technical report input");
        }
        if (score.decision != ProtocolNeutralScore.Decision.ABSTAIN) {
            throw new IllegalArgumentException("technical report decision must abstain");
        }
        // The score must equal the one held in the evidence lock both as canonical text and by its
        // SHA-256 digest, so a score differing from the locked one is rejected.
        if (!score.canonical().equals(evidence.neutralScore.canonical())
                || !ProtocolTargetCommitment.sha256(score.canonical()).equals(evidence.scoreDigestHex)) {
            throw new IllegalArgumentException("score is not evidence locked");
        }
        // Checks the manifest against the digest it computes for itself.
        if (!manifest.matchesDigest(manifest.digestHex())) {
            throw new IllegalArgumentException("invalid neutral manifest");
        }
        validateDigest(sessionEvidenceDigestHex, "session evidence manifest");
        // The session evidence digest must equal the manifest digest recorded in the target
        // commitment, tying the two together.
        if (!sessionEvidenceDigestHex.equals(targetCommitment.manifestDigestHex)) {
            throw new IllegalArgumentException("session evidence is not commitment bound");
        }
        validateDigest(targetCommitment.digestHex, "target commitment");
        validateDigest(targetCommitment.planDigestHex, "plan");
        validateDigest(targetCommitment.manifestDigestHex, "session evidence manifest");
        validateDigest(evidence.rawDigestHex, "raw evidence");
        validateDigest(evidence.traceDigestHex, "presentation trace");
        validateDigest(evidence.scoreDigestHex, "score");
        validateDigest(evidence.analysisDigestHex, "analysis");
        validateDigest(evidence.evidenceDigestHex, "evidence");
        validateReportShape(report, score);
        // The copy is what gets verified, recounted and summarised, so later changes to the
        // caller's list do not reach the snapshot; null elements are rejected before verify sees
        // them.
        final List<ProtocolTrialEvent> copiedEvents = new ArrayList<ProtocolTrialEvent>(rawEvents);
        if (copiedEvents.contains(null) || !evidence.verify(copiedEvents, report, targetCommitment)) {
            throw new IllegalArgumentException("evidence verification failed");
        }
        verifyOutcomeConservation(copiedEvents, report);
        return new ProtocolTechnicalReportSnapshot(report, score, manifest, sessionEvidenceDigestHex,
                targetCommitment, evidence, copiedEvents);
    }

    /**
     * Rejects negative counts or duration, and valid plus fast responses above recorded trials;
     * the other counts are bounded later by the remainder check in the constructor.
     */
    private static void validateReportShape(ProtocolSessionReport report, ProtocolNeutralScore score) {
        if (report.plannedTrials < 0 || report.recordedTrials < 0 || report.validResponses < 0
                || report.earlyTouches < 0 || report.mistimedTouches < 0 || report.timeouts < 0
                || report.implausiblyFastResponses < 0
                || report.validResponses + report.implausiblyFastResponses > report.recordedTrials
                || report.durationMillis < 0L) {
            throw new IllegalArgumentException("invalid technical report counts");
        }
        final ProtocolNeutralScore.Reason expectedReason =
                report.qualityStatus == ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE
                        ? ProtocolNeutralScore.Reason.METRIC_NOT_INFERENTIALLY_APPROVED
                        : ProtocolNeutralScore.Reason.INSUFFICIENT_DATA;
        if (score.reason != expectedReason) {
            throw new IllegalArgumentException("quality and score reason mismatch");
        }
    }

    /**
     * Recounts outcomes from the raw events and requires them to agree with the report.
     */
    private static void verifyOutcomeConservation(List<ProtocolTrialEvent> events, ProtocolSessionReport report) {
        // Keys of the form block:index detect a trial position that occurs more than once.
        final Set<String> keys = new HashSet<String>();
        int responses = 0;
        int fastResponses = 0;
        int early = 0;
        int mistimed = 0;
        int timeouts = 0;
        int unclassified = 0;
        for (ProtocolTrialEvent event : events) {
            if (event == null || event.trial == null || event.trial.card == null || event.outcome == null) {
                throw new IllegalArgumentException("invalid raw event");
            }
            // Two blocks of at most 50 trials each.
            final boolean bounded = event.trial.block >= 0 && event.trial.block < 2
                    && event.trial.indexInBlock >= 0 && event.trial.indexInBlock < 50;
            // An out-of-range or repeated position counts as unclassified, and its outcome is then
            // not counted anywhere else.
            final String key = event.trial.block + ":" + event.trial.indexInBlock;
            if (!bounded || !keys.add(key)) {
                unclassified++;
                continue;
            }
            switch (event.outcome) {
                case RESPONSE:
                    // A RESPONSE at or above the analyzer's threshold is valid, one between zero
                    // and the threshold is fast, and one of -1 (no usable timestamps) lands in
                    // neither count.
                    final long reactionNanos = event.pulseReactionNanos();
                    // Reactions under 100 ms count as implausibly fast.
                    if (reactionNanos >= ProtocolSessionAnalyzer.IMPLAUSIBLY_FAST_NANOS) {
                        responses++;
                    } else if (reactionNanos >= 0L) {
                        fastResponses++;
                    }
                    break;
                case EARLY_TOUCH:
                    early++;
                    break;
                case MISTIMED_TOUCH:
                    mistimed++;
                    break;
                case TIMEOUT:
                    timeouts++;
                    break;
                // An outcome outside the four handled aborts the check.
                default:
                    throw new IllegalArgumentException("unsupported raw outcome");
            }
        }
        // Each count must match the report. The full sum is required only when nothing was
        // unclassified; otherwise the constructor's remainder absorbs the extra events. For
        // example, 100 events with 2 repeated positions need recordedTrials of 100, while the
        // outcome counts come from the other 98.
        if (events.size() != report.recordedTrials || responses != report.validResponses
                || fastResponses != report.implausiblyFastResponses || early != report.earlyTouches
                || mistimed != report.mistimedTouches || timeouts != report.timeouts
                || unclassified == 0 && report.recordedTrials != responses + fastResponses + early + mistimed + timeouts) {
            throw new IllegalArgumentException("raw outcome conservation mismatch");
        }
    }

    private static void validateDigest(String value, String label) {
        // Accepts exactly 64 lowercase hexadecimal characters, the hex length of a SHA-256 digest;
        // null and uppercase are rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid " + label + " digest");
        }
    }

    /**
     * Builds the text that snapshotDigestHex hashes. Field names, order and separators are all
     * part of it, so changing any of them changes every digest.
     */
    private String canonical() {
        final StringBuilder builder = new StringBuilder(4096);
        field(builder, "schema", SCHEMA_ID);
        field(builder, "schema_version", Integer.toString(SCHEMA_VERSION));
        field(builder, "decision", DECISION);
        field(builder, "technical_status", technicalStatus.name());
        field(builder, "score_reason", scoreReason.name());
        field(builder, "planned", Integer.toString(plannedTrials));
        field(builder, "recorded", Integer.toString(recordedTrials));
        field(builder, "valid", Integer.toString(validResponses));
        field(builder, "early", Integer.toString(earlyTouches));
        field(builder, "mistimed", Integer.toString(mistimedTouches));
        field(builder, "timeouts", Integer.toString(timeouts));
        field(builder, "fast", Integer.toString(implausiblyFastResponses));
        field(builder, "unclassified", Integer.toString(unclassifiedOutcomes));
        field(builder, "duration_ms", Long.toString(durationMillis));
        field(builder, "center_b1_us", Long.toString(blockOneCenterMicros));
        field(builder, "center_b2_us", Long.toString(blockTwoCenterMicros));
        field(builder, "drift_us", Long.toString(blockCenterDriftMicros));
        // Cards appear in ProtocolCard declaration order, as set by the constructor.
        for (CardRow row : cards) {
            field(builder, "card", row.card + ':' + row.validResponses + ':' + row.errors + ':'
                    + row.blockOneValidResponses + ':' + row.blockTwoValidResponses + ':'
                    + row.blockOneErrors + ':' + row.blockTwoErrors + ':' + row.blockOneMedianMicros
                    + ':' + row.blockTwoMedianMicros + ':' + row.blockOneContrastMicros + ':'
                    + row.blockTwoContrastMicros);
        }
        for (QualityIssueRow issue : qualityIssues) {
            field(builder, "quality_issue", issue.code + ':' + issue.card + ':' + issue.blockIndex
                    + ':' + issue.observed + ':' + issue.required);
        }
        field(builder, "frames", frames.observedFrames + ":" + frames.jankFrames + ":"
                + frames.severeFrameGaps + ":" + frames.estimatedMissedFrames + ":"
                + frames.refreshRateChanges + ":" + frames.criticalRefreshRateChanges + ":"
                + frames.unstableCriticalWindows + ":" + frames.criticalMissedFrames + ":"
                + frames.refreshStabilizationWaits + ":" + frames.refreshStabilizationTimeouts + ":"
                + frames.maxRefreshStabilizationWaitNanos + ":" + frames.lifecycleInterruptions
                + ":" + frames.maxFrameGapNanos + ":" + frames.initialRefreshRateMilliHz + ":"
                + frames.finalRefreshRateMilliHz);
        field(builder, "trace", trace.totalTrials + ":" + trace.appObservedTrials + ":"
                + trace.completeTrials + ":" + trace.unavailableTrials + ":" + trace.stableStartTrials
                + ":" + trace.refreshFaultTrials + ":" + trace.missedFrameTrials + ":"
                + trace.stimulusMaskMinMicros + ":" + trace.stimulusMaskMedianMicros + ":"
                + trace.stimulusMaskMaxMicros + ":" + trace.touchDispatchMinMillis + ":"
                + trace.touchDispatchMedianMillis + ":" + trace.touchDispatchMaxMillis);
        field(builder, "manifest", manifestDigestHex);
        field(builder, "session_evidence", sessionEvidenceDigestHex);
        field(builder, "target_commitment", targetCommitmentDigestHex);
        field(builder, "plan", planDigestHex);
        field(builder, "raw", rawDigestHex);
        field(builder, "presentation_trace", traceDigestHex);
        field(builder, "score", scoreDigestHex);
        field(builder, "analysis", analysisDigestHex);
        field(builder, "evidence", evidenceDigestHex);
        return builder.toString();
    }

    /**
     * Each value is prefixed with its length, e.g. name "valid" and value "80" give valid=2:80 and
     * a newline, so values containing ':' or newlines cannot blur field boundaries.
     */
    private static void field(StringBuilder builder, String name, String value) {
        builder.append(name).append('=').append(value.length()).append(':').append(value).append('\n');
    }

}
