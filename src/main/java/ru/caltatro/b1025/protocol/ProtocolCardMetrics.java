/*
 * An immutable result record for one card. It is built only inside the protocol package but can be
 * read anywhere through its public final fields.
 */
package ru.caltatro.b1025.protocol;

/** Per-card session counts and medians; a median of -1 means there was no value. */
public final class ProtocolCardMetrics {
    public final ProtocolCard card;
    /**
     * validResponses and errors are the session totals, and the block fields hold the same
     * measures for block one and block two.
     */
    public final int validResponses;
    public final int errors;
    public final int blockOneValidResponses;
    public final int blockTwoValidResponses;
    public final int blockOneErrors;
    public final int blockTwoErrors;
    public final double medianPulseMillis;
    public final double blockOneMedianPulseMillis;
    public final double blockTwoMedianPulseMillis;
    public final double medianHoldMillis;

    ProtocolCardMetrics(ProtocolCard card,
                        int validResponses,
                        int errors,
                        int blockOneValidResponses,
                        int blockTwoValidResponses,
                        int blockOneErrors,
                        int blockTwoErrors,
                        double medianPulseMillis,
                        double blockOneMedianPulseMillis,
                        double blockTwoMedianPulseMillis,
                        double medianHoldMillis) {
        this.card = card;
        this.validResponses = validResponses;
        this.errors = errors;
        this.blockOneValidResponses = blockOneValidResponses;
        this.blockTwoValidResponses = blockTwoValidResponses;
        this.blockOneErrors = blockOneErrors;
        this.blockTwoErrors = blockTwoErrors;
        this.medianPulseMillis = medianPulseMillis;
        this.blockOneMedianPulseMillis = blockOneMedianPulseMillis;
        this.blockTwoMedianPulseMillis = blockTwoMedianPulseMillis;
        this.medianHoldMillis = medianHoldMillis;
    }
}
