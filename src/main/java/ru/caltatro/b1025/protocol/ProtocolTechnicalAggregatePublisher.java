/*
 * Hands a canonical JSON text of a technically complete report snapshot to a single process-wide
 * sink, gated by feature flags. The sink and an optional pending preregistration are static state,
 * and every method that changes them is synchronized on the class. The expected order is
 * installDebugSink once, an optional preregister, and then publish. publish calls replace when no
 * binding is pending. When one is pending and its manifest matches, it calls replacePreregistered
 * with a completion time and drops the binding. An incomplete snapshot or any runtime failure
 * clears the sink instead.
 */
package ru.caltatro.b1025.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ProtocolTechnicalAggregatePublisher {

    /**
     * The constructor lowercases all three digests and rejects any that are not 64 hex characters.
     * It also requires a start time of zero or more and a completion time no earlier than the
     * start.
     */
    static final class Binding {
        final String planDigest;
        final String slotIdDigest;
        final String manifestDigest;
        final long sessionStartedAtMs;
        final long sessionCompletedAtMs;

        Binding(String planDigest, String slotIdDigest, String manifestDigest,
                long sessionStartedAtMs, long sessionCompletedAtMs) {
            this.planDigest = digest(planDigest);
            this.slotIdDigest = digest(slotIdDigest);
            this.manifestDigest = digest(manifestDigest);
            if (sessionStartedAtMs < 0L || sessionCompletedAtMs < sessionStartedAtMs) {
                throw new IllegalArgumentException("invalid preregistered session time");
            }
            this.sessionStartedAtMs = sessionStartedAtMs;
            this.sessionCompletedAtMs = sessionCompletedAtMs;
        }
    }

    interface Sink {
        void replace(byte[] canonicalAggregate);

        /**
         * A sink that does not override this method throws here, so publish with a pending binding
         * then clears the sink.
         */
        default void replacePreregistered(byte[] canonicalAggregate, Binding binding) {
            throw new IllegalStateException("preregistered aggregate sink is unavailable");
        }

        void clear();
    }
    static final String SCHEMA = "b1025.protocol.technical-report-source.v0.1";
    static final int REVISION = 1;
    static final String STUDY_ID = "closed-beta-neutral-01";

    /**
     * The inert sink discards everything, and installDebugSink also uses its identity to tell
     * whether a sink has already been installed.
     */
    private static final Sink INERT_SINK = new Sink() {
        @Override public void replace(byte[] canonicalAggregate) {}
        @Override public void clear() {}
    };

    private static Sink sink = INERT_SINK;
    /**
     * This is set by preregister and consumed by a successful publish. safeClear drops it after a
     * failed or incomplete publish, and resetSinkForTests drops it as well.
     */
    private static Binding pendingBinding;

    private ProtocolTechnicalAggregatePublisher() {
    }

    static synchronized void installDebugSink(Sink replacement) {
        if (!ProtocolFeatureGate.isTechnicalAggregateHandoffEnabled()) {
            throw new IllegalStateException("technical aggregate handoff is disabled");
        }
        // Only one installation is allowed, so a second call throws until resetSinkForTests
        // restores the inert sink.
        if (replacement == null || sink != INERT_SINK) {
            throw new IllegalStateException("invalid technical aggregate sink installation");
        }
        sink = replacement;
    }

    static synchronized void publish(ProtocolTechnicalReportSnapshot snapshot) {
        // When the handoff flag is off, publish returns without clearing the sink or the pending
        // binding.
        if (!ProtocolFeatureGate.isTechnicalAggregateHandoffEnabled()) return;
        if (snapshot == null
                || snapshot.technicalStatus != ProtocolTechnicalReportSnapshot.TechnicalStatus
                        .TECHNICALLY_COMPLETE) {
            safeClear();
            return;
        }
        try {
            byte[] bytes = canonical(snapshot).getBytes(StandardCharsets.UTF_8);
            if (pendingBinding == null) {
                sink.replace(bytes);
            } else if (pendingBinding.manifestDigest.equals(digest(snapshot.manifestDigestHex))) {
                // The completion time is taken at publish. If the clock reads earlier than the
                // start, the Binding constructor throws, and the catch below clears the sink.
                Binding binding = new Binding(pendingBinding.planDigest, pendingBinding.slotIdDigest,
                        pendingBinding.manifestDigest, pendingBinding.sessionStartedAtMs,
                        System.currentTimeMillis());
                sink.replacePreregistered(bytes, binding);
                // The binding is dropped only after the sink accepts it, so one preregistration
                // serves exactly one successful publish.
                pendingBinding = null;
            } else {
                throw new IllegalStateException("preregistered manifest changed");
            }
        } catch (RuntimeException error) {
            safeClear();
        }
    }

    static synchronized void preregister(String planDigest, String slotIdDigest,
                                         String manifestDigest, long sessionStartedAtMs) {
        // A second preregistration while one is pending throws.
        if (!ProtocolFeatureGate.isPreregisteredSessionEnabled() || pendingBinding != null) {
            throw new IllegalStateException("preregistered session is unavailable");
        }
        safeClear();
        // The start time is passed for both times so that the constructor's range check passes,
        // and publish later replaces the completion time.
        pendingBinding = new Binding(planDigest, slotIdDigest, manifestDigest,
                sessionStartedAtMs, sessionStartedAtMs);
    }

    static String canonical(ProtocolTechnicalReportSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("missing snapshot");
        }
        // The keys are in alphabetical order with no spaces. The status fields are constants
        // because publish passes only technically complete snapshots, and both digests are written
        // in lowercase.
        return "{"
                + "\"completionStatus\":\"TECHNICALLY_COMPLETE\","
                + "\"decisionPolicy\":\"ABSTAIN\","
                + "\"durationMs\":" + snapshot.durationMillis + ","
                + "\"evidenceDigest\":\"" + digest(snapshot.evidenceDigestHex) + "\","
                + "\"manifestDigest\":\"" + digest(snapshot.manifestDigestHex) + "\","
                + "\"plannedOutcomes\":" + snapshot.plannedTrials + ","
                + "\"qualityStatus\":\"DATA_TECHNICALLY_COMPLETE\","
                + "\"recordedOutcomes\":" + snapshot.recordedTrials + ","
                + "\"revision\":1,"
                + "\"schema\":\"" + SCHEMA + "\","
                + "\"studyId\":\"" + STUDY_ID + "\","
                + "\"usableOutcomes\":" + snapshot.validResponses
                + "}";
    }

    static synchronized void resetSinkForTests() {
        sink = INERT_SINK;
        pendingBinding = null;
    }

    private static void safeClear() {
        // The binding is dropped first, so it is gone even if sink.clear throws, and that
        // exception is swallowed.
        pendingBinding = null;
        try {
            sink.clear();
        } catch (RuntimeException ignored) {
        }
    }

    private static String digest(String value) {
        // Either letter case is accepted, and the result is lowercase, so a digest starting "AB"
        // is returned starting "ab".
        if (value == null || !value.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("invalid aggregate digest");
        }
        return value.toLowerCase(Locale.ROOT);
    }
}
