/*
 * Holds a score whose decision is always ABSTAIN. It keeps a centre value for each block and one
 * Entry per ProtocolCard with counts, block medians and contrasts, all in microseconds. The
 * constructor accepts only a map with exactly one matching entry for every card and copies it into
 * an unmodifiable EnumMap. canonical() renders everything as one pipe-separated line with cards in
 * enum declaration order. blockCenterDriftMicros() reports how the centre moved from block one to
 * block two.
 */
package ru.caltatro.b1025.protocol;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A meaning-free artifact score for one neutral diagnostic session.
 *
 * <p>Each card's block medians are contrasted with the median across all cards
 * in that block. The only decision this score carries is abstention.
 */
final class ProtocolNeutralScore {

    /**
     * Domain tag at the start of the canonical string.
     */
    static final String DOMAIN = "b1025.protocol.neutral-score.v1";
    /** Analyzer version written into the canonical form. */
    static final String ANALYZER_VERSION = "neutral-shadow-median-v1";
    /** Sentinel for a missing value. */
    static final long MISSING_MICROS = Long.MIN_VALUE;

    /**
     * Single-value enum; the constructor always assigns ABSTAIN whatever reason it receives.
     */
    enum Decision { ABSTAIN }

    enum Reason {
        METRIC_NOT_INFERENTIALLY_APPROVED,
        INSUFFICIENT_DATA
    }

    /**
     * Per-card row. A contrast is the card's block median minus that block's centre, or
     * MISSING_MICROS when either value is missing.
     */
    static final class Entry {
        final ProtocolCard card;
        final int validResponses;
        final int errors;
        final long blockOneMedianMicros;
        final long blockTwoMedianMicros;
        final long blockOneContrastMicros;
        final long blockTwoContrastMicros;

        Entry(ProtocolCard card,
              int validResponses,
              int errors,
              long blockOneMedianMicros,
              long blockTwoMedianMicros,
              long blockOneContrastMicros,
              long blockTwoContrastMicros) {
            this.card = card;
            this.validResponses = validResponses;
            this.errors = errors;
            this.blockOneMedianMicros = blockOneMedianMicros;
            this.blockTwoMedianMicros = blockTwoMedianMicros;
            this.blockOneContrastMicros = blockOneContrastMicros;
            this.blockTwoContrastMicros = blockTwoContrastMicros;
        }
    }

    final Decision decision;
    final Reason reason;
    final long blockOneCenterMicros;
    final long blockTwoCenterMicros;
    final Map<ProtocolCard, Entry> entries;

    ProtocolNeutralScore(Reason reason,
                         long blockOneCenterMicros,
                         long blockTwoCenterMicros,
                         Map<ProtocolCard, Entry> entries) {
        // With the per-card lookup below, this size check guarantees the map holds exactly one
        // entry for each card and nothing else.
        if (reason == null || entries == null
                || entries.size() != ProtocolCard.values().length) {
            throw new IllegalArgumentException("incomplete neutral score");
        }
        EnumMap<ProtocolCard, Entry> copy = new EnumMap<>(ProtocolCard.class);
        for (ProtocolCard card : ProtocolCard.values()) {
            Entry entry = entries.get(card);
            // An entry stored under the wrong key is rejected, so entry.card always equals its map
            // key.
            if (entry == null || entry.card != card) {
                throw new IllegalArgumentException("invalid neutral score card order");
            }
            copy.put(card, entry);
        }
        this.decision = Decision.ABSTAIN;
        this.reason = reason;
        this.blockOneCenterMicros = blockOneCenterMicros;
        this.blockTwoCenterMicros = blockTwoCenterMicros;
        this.entries = Collections.unmodifiableMap(copy);
    }

    Entry entry(ProtocolCard card) {
        return entries.get(card);
    }

    /**
     * For example, centres of 410000 and 425000 µs give a drift of 15000. If either centre is
     * MISSING_MICROS, the drift is missing too, rather than a huge difference.
     */
    long blockCenterDriftMicros() {
        return blockOneCenterMicros == MISSING_MICROS
                || blockTwoCenterMicros == MISSING_MICROS
                ? MISSING_MICROS
                : blockTwoCenterMicros - blockOneCenterMicros;
    }

    /** Canonical text form of the score. */
    String canonical() {
        StringBuilder b = new StringBuilder(1024);
        b.append(DOMAIN)
                .append("|version=").append(ANALYZER_VERSION)
                .append("|decision=").append(decision.name())
                .append("|reason=").append(reason.name())
                .append("|center_us=")
                .append(blockOneCenterMicros).append(':').append(blockTwoCenterMicros);
        // Iterating ProtocolCard.values() fixes the card order by enum declaration, so equal
        // scores always produce identical strings.
        for (ProtocolCard card : ProtocolCard.values()) {
            Entry entry = entries.get(card);
            b.append("|card=").append(card.name())
                    .append(':').append(entry.validResponses)
                    .append(':').append(entry.errors)
                    .append(':').append(entry.blockOneMedianMicros)
                    .append(':').append(entry.blockTwoMedianMicros)
                    .append(':').append(entry.blockOneContrastMicros)
                    .append(':').append(entry.blockTwoContrastMicros);
        }
        return b.toString();
    }
}
