/*
 * Implements a hold-to-reveal gesture. onReportReady starts a settle clock; once 1.2 s have
 * passed, a primary-pointer press starts a hold. Releasing that same pointer at least 1 s later
 * sets accepted. accepted is one-shot, blocking further holds until the next onReportReady. A
 * second pointer, a pointer mismatch, a non-primary pointer or an early release clears the press.
 * Every method expects the same monotonic clock.
 */
package ru.caltatro.b1025.protocol;

/** Pure hold-to-reveal touch state, armed once the report has settled. */
final class ProtocolRevealGuard {
    static final long SETTLE_NANOS = 1_200_000_000L;
    static final long HOLD_NANOS = 1_000_000_000L;
    private static final int NO_POINTER = -1;

    /**
     * -1 means no report yet, so isSettled stays false.
     */
    private long reportReadyNanos = -1L;
    private boolean accepted;
    private long pressStartNanos = -1L;
    private int activePointerId = NO_POINTER;

    void onReportReady(long monotonicNanos) {
        if (monotonicNanos < 0L) throw new IllegalArgumentException("invalid report time");
        reportReadyNanos = monotonicNanos;
        cancelTouch();
        accepted = false;
    }

    boolean isSettled(long monotonicNanos) {
        // Also false if the clock reads earlier than the ready time.
        return reportReadyNanos >= 0L
                && monotonicNanos >= reportReadyNanos
                && monotonicNanos - reportReadyNanos >= SETTLE_NANOS;
    }

    boolean onTouchDown(long monotonicNanos) {
        return onTouchDown(monotonicNanos, 0, true);
    }

    boolean onTouchDown(long monotonicNanos, int pointerId, boolean primaryPointer) {
        if (accepted || pointerId < 0 || !primaryPointer || !isSettled(monotonicNanos)) {
            cancelTouch();
            return false;
        }
        // A down arriving while a press is active cancels that press instead of starting a new
        // one.
        if (activePointerId != NO_POINTER) {
            cancelTouch();
            return false;
        }
        activePointerId = pointerId;
        pressStartNanos = monotonicNanos;
        return true;
    }

    boolean onTouchUp(long monotonicNanos) {
        return onTouchUp(monotonicNanos, 0, true);
    }

    boolean onTouchMove(int pointerId, boolean primaryPointer) {
        if (accepted || activePointerId == NO_POINTER) return false;
        if (pointerId != activePointerId || !primaryPointer) {
            cancelTouch();
            return false;
        }
        return true;
    }

    boolean onTouchUp(long monotonicNanos, int pointerId, boolean primaryPointer) {
        if (accepted || pressStartNanos < 0L || pointerId != activePointerId
                || !primaryPointer || monotonicNanos < pressStartNanos) {
            cancelTouch();
            return false;
        }
        // The start time is copied because cancelTouch clears it before the duration check.
        final long pressedAtNanos = pressStartNanos;
        cancelTouch();
        // For example, a press at 2.0 s released at 2.9 s is under 1 s, so it returns false and
        // the user must press again.
        if (monotonicNanos - pressedAtNanos < HOLD_NANOS) return false;
        accepted = true;
        return true;
    }

    void onSecondPointerDown() {
        cancelTouch();
    }

    void cancelTouch() {
        pressStartNanos = -1L;
        activePointerId = NO_POINTER;
    }
}
