/*
 * Picks which signer fingerprint an update archive must match, based on the Android API level.
 */
package ru.caltatro.b1025;

final class UpdateSignerPolicy {
    static final int SIGNING_LINEAGE_API = 28;

    private UpdateSignerPolicy() {}

    static boolean requiresSigningLineage(int androidApi) {
        return androidApi >= SIGNING_LINEAGE_API;
    }

    /**
     * Example: API 28 or above returns the current fingerprint; API 27 returns the rotated one.
     */
    static String expectedArchiveSigner(int androidApi, String currentSignerFingerprint, String rotatedSignerFingerprint) {
        return requiresSigningLineage(androidApi) ? currentSignerFingerprint : rotatedSignerFingerprint;
    }
}
