/*
 * Immutable refresh-rate change in milli-hertz, flagged when it happened inside a critical window.
 * No values are validated.
 */
package ru.caltatro.b1025.protocol;

/** Immutable refresh-rate change. */
final class ProtocolRefreshRateTransition {
    final int fromMilliHz;
    final int toMilliHz;
    final boolean criticalWindow;

    ProtocolRefreshRateTransition(int fromMilliHz, int toMilliHz, boolean criticalWindow) {
        this.fromMilliHz = fromMilliHz;
        this.toMilliHz = toMilliHz;
        this.criticalWindow = criticalWindow;
    }
}
