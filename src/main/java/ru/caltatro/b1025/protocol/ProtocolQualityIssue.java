/*
 * A quality issue pairs a code with an optional card and zero-based block index, plus observed and
 * required counts. The constructor enforces that card-block issues carry a card and a block index
 * of 0 or 1. canonical() yields a stable colon-joined key. compactRussian() renders a short
 * Russian label; count-style codes show observed/required and the others show only the observed
 * count.
 */
package ru.caltatro.b1025.protocol;

import java.util.Locale;

/** Quality issue with its observed and required counts. Pure and side-effect free. */
final class ProtocolQualityIssue {

    enum Code {
        RECORDED_TRIAL_COUNT,
        INVALID_TRIAL_COORDINATE,
        DUPLICATE_TRIAL,
        MISSING_TRIAL,
        VALID_RESPONSE_COUNT,
        CARD_BLOCK_RESPONSE_COUNT,
        LIFECYCLE_INTERRUPTION,
        SEVERE_FRAME_GAP,
        REFRESH_STABILIZATION_TIMEOUT,
        CRITICAL_REFRESH_RATE_CHANGE,
        UNSTABLE_CRITICAL_WINDOW,
        CRITICAL_MISSED_FRAME
    }

    final Code code;
    /**
     * Required only for CARD_BLOCK_RESPONSE_COUNT. Elsewhere it may be null, and canonical() then
     * writes "-".
     */
    final ProtocolCard card;
    /**
     * Zero-based. compactRussian shows it one-based, so block 0 prints as Б1.
     */
    final int blockIndex;
    final int observed;
    final int required;

    ProtocolQualityIssue(Code code, ProtocolCard card, int blockIndex, int observed, int required) {
        if (code == null) throw new IllegalArgumentException("missing quality issue code");
        // Other codes accept any card and block index without checks.
        if (code == Code.CARD_BLOCK_RESPONSE_COUNT
                && (card == null || blockIndex < 0 || blockIndex > 1)) {
            throw new IllegalArgumentException("invalid card-block quality issue");
        }
        this.code = code;
        this.card = card;
        this.blockIndex = blockIndex;
        this.observed = observed;
        this.required = required;
    }

    String canonical() {
        return code.name() + ':' + (card == null ? "-" : card.name())
                + ':' + blockIndex + ':' + observed + ':' + required;
    }

    String compactRussian() {
        // Locale.ROOT keeps the digits independent of the device locale.
        switch (code) {
            case RECORDED_TRIAL_COUNT:
                return String.format(Locale.ROOT, "исходы %d/%d", observed, required);
            case INVALID_TRIAL_COORDINATE:
                return "координаты trial: " + observed;
            case DUPLICATE_TRIAL:
                return "дубликаты trial: " + observed;
            case MISSING_TRIAL:
                return "пропущены trial: " + observed;
            case VALID_RESPONSE_COUNT:
                return String.format(Locale.ROOT, "пригодно %d/%d", observed, required);
            case CARD_BLOCK_RESPONSE_COUNT:
                // Relies on the constructor having guaranteed a non-null card for this code.
                return String.format(Locale.ROOT, "ячейка %s Б%d %d/%d",
                        card.name().toLowerCase(Locale.ROOT),
                        blockIndex + 1, observed, required);
            case LIFECYCLE_INTERRUPTION:
                return "прерывания приложения: " + observed;
            case SEVERE_FRAME_GAP:
                return "разрывы кадров >100 мс: " + observed;
            case REFRESH_STABILIZATION_TIMEOUT:
                return "таймаут стабилизации Hz: " + observed;
            case CRITICAL_REFRESH_RATE_CHANGE:
                return "смены Hz карточка→маскер: " + observed;
            case UNSTABLE_CRITICAL_WINDOW:
                return "нестабильные окна Hz: " + observed;
            case CRITICAL_MISSED_FRAME:
                return "пропуски критических кадров: " + observed;
            default:
                // Reachable only if Code gains a constant that has no case above.
                throw new IllegalStateException("unknown quality issue");
        }
    }
}
