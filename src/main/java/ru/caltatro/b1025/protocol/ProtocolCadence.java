package ru.caltatro.b1025.protocol;

import java.util.Random;

/** Adaptive blank before the next trial: a base that follows the reaction time, plus jitter. */
final class ProtocolCadence {
    /** Same bounds as the main test's starting base. */
    static final int MIN_BASE_MILLIS = 220;
    static final int MAX_BASE_MILLIS = 450;
    /** Same jitter as the practice's first-attempt fixed pauses, 0 to 80 ms inclusive. */
    static final int JITTER_MILLIS = 80;

    static final class Delay {
        final int baseMillis;
        final int totalMillis;

        Delay(int baseMillis, int totalMillis) {
            this.baseMillis = baseMillis;
            this.totalMillis = totalMillis;
        }
    }

    private ProtocolCadence() {}

    /**
     * A measured reaction becomes the next base; -1 (error or timeout) keeps the current base.
     * Either way the base is clamped to 220..450 ms, e.g. a 312 ms reaction gives a 312 ms base
     * and a blank of 312 to 392 ms.
     */
    static Delay nextDelay(Random random, long reactionMillis, int baseMillis) {
        // A 0 ms reaction counts as measured; only negative values keep the current base.
        final long target = reactionMillis < 0 ? baseMillis : reactionMillis;
        // Clamped, e.g. a 150 ms reaction gives a 220 ms base and a 600 ms one gives 450 ms.
        final int base = (int) Math.max(MIN_BASE_MILLIS, Math.min(MAX_BASE_MILLIS, target));
        // nextInt's bound is exclusive, hence the +1 that makes 80 ms reachable.
        return new Delay(base, base + random.nextInt(JITTER_MILLIS + 1));
    }
}
