/*
 * Decides whether one network's flags qualify for startup: not VPN, physical transport,
 * internet-capable and validated, all required.
 */
package ru.caltatro.b1025;

final class OfflineStartupPolicy {
    private OfflineStartupPolicy() {}

    static boolean isValidatedPhysicalNetwork(
        boolean transportVpn,
        boolean physicalTransport,
        boolean internetCapability,
        boolean validatedCapability
    ) {
        return !transportVpn && physicalTransport && internetCapability && validatedCapability;
    }
}
