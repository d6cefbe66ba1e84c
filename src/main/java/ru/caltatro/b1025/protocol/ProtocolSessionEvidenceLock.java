/*
 * Produces SHA-256 digests that pin a session's evidence. Separate digests cover the raw event
 * fields with their traces, the presentation traces alone, the neutral score derived from the
 * report, and the report's analysis together with that score. A final digest chains all of these
 * with the target commitment's digests and the score decision. Every canonical string starts with
 * a versioned domain tag and joins fields with '|' and ':', and each trace is prefixed with its
 * length. verify recomputes a fresh lock from the same inputs and compares all five digests.
 */
package ru.caltatro.b1025.protocol;

import java.util.List;

/** Digest lock over a session's raw events, presentation traces, analysis and neutral score. */
final class ProtocolSessionEvidenceLock {
    /**
     * Domain tags prefix each canonical string, so equal payloads hashed for different purposes
     * give different digests. Changing a tag changes every digest of that kind.
     */
    private static final String EVIDENCE_DOMAIN = "b1025.protocol.evidence.v5";
    private static final String RAW_DOMAIN = "b1025.protocol.raw-events.v2";
    private static final String TRACE_DOMAIN = "b1025.protocol.presentation-traces.v1";
    private static final String ANALYSIS_DOMAIN = "b1025.protocol.analysis.v3";

    /**
     * Lowercase hex SHA-256 values as returned by ProtocolTargetCommitment.sha256.
     */
    final String rawDigestHex;
    final String traceDigestHex;
    final String scoreDigestHex;
    final String analysisDigestHex;
    final String evidenceDigestHex;
    /**
     * The score is recomputed from the report inside lock; verify does not compare this field.
     */
    final ProtocolNeutralScore neutralScore;

    private ProtocolSessionEvidenceLock(String raw, String trace, String score, String analysis,
            String evidence, ProtocolNeutralScore neutralScore) {
        rawDigestHex = raw;
        traceDigestHex = trace;
        scoreDigestHex = score;
        analysisDigestHex = analysis;
        evidenceDigestHex = evidence;
        this.neutralScore = neutralScore;
    }

    static ProtocolSessionEvidenceLock lock(
            List<ProtocolTrialEvent> events,
            ProtocolSessionReport report,
            ProtocolTargetCommitment target
    ) {
        // Null fields inside events or the report are rejected later, while the canonical strings
        // are built.
        if (events == null || report == null || target == null) {
            throw new IllegalArgumentException("missing evidence lock input");
        }
        String rawDigest = ProtocolTargetCommitment.sha256(rawCanonical(events));
        String traceDigest = ProtocolTargetCommitment.sha256(traceCanonical(events));
        // The score is derived from the report, so it and its digest change whenever the report
        // does.
        ProtocolNeutralScore neutralScore = ProtocolNeutralScorer.score(report);
        String scoreDigest = ProtocolTargetCommitment.sha256(neutralScore.canonical());
        String analysisDigest = ProtocolTargetCommitment.sha256(analysisCanonical(report, neutralScore));
        // The target's commit, plan and manifest digests are bound together with the four session
        // digests and the decision name, so a change to any one of them changes this digest.
        String evidenceDigest = ProtocolTargetCommitment.sha256(EVIDENCE_DOMAIN
                + "|target_commit=" + target.digestHex
                + "|plan=" + target.planDigestHex
                + "|manifest=" + target.manifestDigestHex
                + "|raw=" + rawDigest
                + "|trace=" + traceDigest
                + "|score=" + scoreDigest
                + "|analysis=" + analysisDigest
                + "|decision=" + neutralScore.decision.name());
        return new ProtocolSessionEvidenceLock(rawDigest, traceDigest, scoreDigest,
                analysisDigest, evidenceDigest, neutralScore);
    }

    /**
     * Returns true only if all five stored digests equal those recomputed from the given inputs.
     */
    boolean verify(
            List<ProtocolTrialEvent> events,
            ProtocolSessionReport report,
            ProtocolTargetCommitment target
    ) {
        // Going through lock means missing or malformed inputs raise IllegalArgumentException
        // instead of returning false.
        ProtocolSessionEvidenceLock expected = lock(events, report, target);
        return rawDigestHex.equals(expected.rawDigestHex)
                && traceDigestHex.equals(expected.traceDigestHex)
                && scoreDigestHex.equals(expected.scoreDigestHex)
                && analysisDigestHex.equals(expected.analysisDigestHex)
                && evidenceDigestHex.equals(expected.evidenceDigestHex);
    }

    /**
     * The capacity is only an initial size hint; the builder grows as needed.
     */
    private static String rawCanonical(List<ProtocolTrialEvent> events) {
        StringBuilder out = new StringBuilder(24_000)
                .append(RAW_DOMAIN).append("|count=").append(events.size());
        for (ProtocolTrialEvent event : events) {
            // Any null event or null required field aborts the whole digest instead of being
            // skipped.
            if (event == null || event.trial == null || event.trial.card == null
                    || event.outcome == null || event.presentationTrace == null) {
                throw new IllegalArgumentException("invalid raw event");
            }
            String trace = event.presentationTrace.canonical();
            // The field order is part of the format. The trace is written after its length, so a
            // ':' inside it cannot be confused with a field boundary.
            out.append('|').append(event.trial.block)
                    .append(':').append(event.trial.indexInBlock)
                    .append(':').append(event.trial.card.name())
                    .append(':').append(event.stimulusOnsetNanos)
                    .append(':').append(event.maskOnsetNanos)
                    .append(':').append(event.touchDownEventMillis)
                    .append(':').append(event.touchDownNanos)
                    .append(':').append(event.touchUpEventMillis)
                    .append(':').append(event.touchUpNanos)
                    .append(':').append(event.pulseIndex)
                    .append(':').append(event.pulseOnsetNanos)
                    .append(':').append(event.outcome.name())
                    .append(':').append(trace.length())
                    .append(':').append(trace);
        }
        return out.toString();
    }

    /**
     * Traces are labelled by list position, so reordering the events changes this digest even when
     * the set of traces is unchanged.
     */
    private static String traceCanonical(List<ProtocolTrialEvent> events) {
        StringBuilder out = new StringBuilder(16_000)
                .append(TRACE_DOMAIN).append("|count=").append(events.size());
        for (int index = 0; index < events.size(); index++) {
            ProtocolTrialEvent event = events.get(index);
            if (event == null || event.presentationTrace == null) {
                throw new IllegalArgumentException("invalid presentation trace");
            }
            String trace = event.presentationTrace.canonical();
            out.append("|trace[").append(index).append("]=")
                    .append(trace.length()).append(':').append(trace);
        }
        return out.toString();
    }

    /**
     * report.qualityStatus and report.cards must also be non-null, or building the string fails.
     */
    private static String analysisCanonical(ProtocolSessionReport report,
            ProtocolNeutralScore neutralScore) {
        ProtocolFrameQualitySnapshot quality = report.frameQuality;
        if (quality == null) {
            throw new IllegalArgumentException("missing frame quality");
        }
        StringBuilder out = new StringBuilder(4_096).append(ANALYSIS_DOMAIN)
                .append("|quality=").append(report.qualityStatus.name())
                .append("|planned=").append(report.plannedTrials)
                .append("|recorded=").append(report.recordedTrials)
                .append("|valid=").append(report.validResponses)
                .append("|early=").append(report.earlyTouches)
                .append("|mistimed=").append(report.mistimedTouches)
                .append("|timeouts=").append(report.timeouts)
                .append("|fast=").append(report.implausiblyFastResponses)
                .append("|duration_ms=").append(report.durationMillis);
        // Doubles are written as their IEEE bit patterns, so the text depends on the exact bits
        // rather than on decimal formatting; the -1 used for an empty median is encoded the same
        // way.
        for (ProtocolCardMetrics metrics : report.cards) {
            out.append("|card=").append(metrics.card.name())
                    .append(':').append(metrics.validResponses)
                    .append(':').append(metrics.errors)
                    .append(':').append(metrics.blockOneValidResponses)
                    .append(':').append(metrics.blockTwoValidResponses)
                    .append(':').append(metrics.blockOneErrors)
                    .append(':').append(metrics.blockTwoErrors)
                    .append(':').append(Double.doubleToLongBits(metrics.medianPulseMillis))
                    .append(':').append(Double.doubleToLongBits(metrics.blockOneMedianPulseMillis))
                    .append(':').append(Double.doubleToLongBits(metrics.blockTwoMedianPulseMillis))
                    .append(':').append(Double.doubleToLongBits(metrics.medianHoldMillis));
        }
        // Issues are written in report order, and that order is part of the digest.
        for (ProtocolQualityIssue issue : report.qualityIssues) {
            out.append("|quality_issue=").append(issue.canonical());
        }
        out.append("|frames=").append(quality.observedFrames)
                .append(':').append(quality.jankFrames)
                .append(':').append(quality.severeFrameGaps)
                .append(':').append(quality.estimatedMissedFrames)
                .append(':').append(quality.refreshRateChanges)
                .append(':').append(quality.criticalRefreshRateChanges)
                .append(':').append(quality.unstableCriticalWindows)
                .append(':').append(quality.criticalMissedFrames)
                .append(':').append(quality.refreshStabilizationWaits)
                .append(':').append(quality.refreshStabilizationTimeouts)
                .append(':').append(quality.maxRefreshStabilizationWaitNanos)
                .append(':').append(quality.lifecycleInterruptions)
                .append(':').append(quality.maxFrameGapNanos)
                .append(':').append(quality.initialRefreshRateMilliHz)
                .append(':').append(quality.finalRefreshRateMilliHz);
        // Each refresh-rate transition is written as from>to with 1 or 0 for its critical-window
        // flag.
        for (ProtocolRefreshRateTransition transition : quality.refreshTransitions) {
            out.append("|hz=").append(transition.fromMilliHz)
                    .append('>').append(transition.toMilliHz)
                    .append(':').append(transition.criticalWindow ? 1 : 0);
        }
        return out.append("|neutral_score=").append(neutralScore.canonical()).toString();
    }
}
