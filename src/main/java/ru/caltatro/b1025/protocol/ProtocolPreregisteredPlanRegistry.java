/*
 * Checks a plan registration against fixed identities. accepts returns true only when the plan and
 * manifest hashes match their constants, the slot hash matches one of two slots, the version and
 * country codes match fixed strings, and the registration time is not earlier than FROZEN_AT_MS.
 */
package ru.caltatro.b1025.protocol;

/** Immutable identities for the frozen plan and artefact slots. */
final class ProtocolPreregisteredPlanRegistry {
    private static final String PLAN = "49a019d71ec001b670052d39d075930c08df612c4246b8104371e0d35ee8099d";
    private static final String SLOT_ONE = "51112d26a45621a4991f8335fdb22266871565694f884c8949848d1e4cabe2fd";
    private static final String SLOT_TWO = "0f3cf4c0b6f1f0daca522fb74e7065637a4b8ac8a0071c1cb81dac95a92d3933";
    private static final String MANIFEST = "cb2fcc252628866855cc7c018887d057a9f276ab957bd29d065f78f6ea47562e";
    private static final long FROZEN_AT_MS = 1_788_254_443_298L;

    /**
     * A private constructor, since only the static check is used.
     */
    private ProtocolPreregisteredPlanRegistry() {}

    static boolean accepts(
            String planHash,
            String slotHash,
            String manifestHash,
            String versionCode,
            String countryCode,
            long registrationMillis
    ) {
        // Calling equals on the constants makes null arguments yield false instead of throwing.
        return PLAN.equals(planHash)
                && (SLOT_ONE.equals(slotHash) || SLOT_TWO.equals(slotHash))
                && MANIFEST.equals(manifestHash)
                && "10252027".equals(versionCode)
                && "ru".equals(countryCode)
                && registrationMillis >= FROZEN_AT_MS;
    }
}
