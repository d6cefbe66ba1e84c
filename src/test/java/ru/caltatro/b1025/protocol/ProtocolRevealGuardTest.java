/*
 * Checks ProtocolRevealGuard. A reveal is accepted only for a press that starts once SETTLE_NANOS
 * have passed after onReportReady and is held for a second. Another pointer, moving off the
 * control or lifting a different pointer cancels the press. Each report allows a single
 * acceptance.
 */
package ru.caltatro.b1025.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolRevealGuardTest {
    private static final long READY = 5_000_000_000L;
    private static final long SETTLED = READY + ProtocolRevealGuard.SETTLE_NANOS;
    private static final long SECOND = 1_000_000_000L;

    private static ProtocolRevealGuard ready() {
        final ProtocolRevealGuard guard = new ProtocolRevealGuard();
        guard.onReportReady(READY);
        return guard;
    }

    @Test
    public void onlyAPressHeldASecondAfterTheReportSettledIsAccepted() {
        final ProtocolRevealGuard guard = ready();
        // A press before the report settles is refused, and lifting it is refused too, even two
        // seconds later.
        assertFalse("not settled yet", guard.onTouchDown(SETTLED - 1));
        assertFalse(guard.onTouchUp(SETTLED + 2 * SECOND));

        assertTrue(guard.onTouchDown(SETTLED));
        // Half a second is too short; a hold of exactly one second is accepted.
        assertFalse("held half a second", guard.onTouchUp(SETTLED + SECOND / 2));

        assertTrue(guard.onTouchDown(SETTLED + SECOND));
        assertTrue(guard.onTouchUp(SETTLED + 2 * SECOND));
    }

    @Test
    public void acceptanceIsOneShotUntilTheNextReport() {
        final ProtocolRevealGuard guard = ready();
        guard.onTouchDown(SETTLED);
        assertTrue(guard.onTouchUp(SETTLED + SECOND));
        // After one acceptance further presses are refused until onReportReady arms the guard
        // again.
        assertFalse(guard.onTouchDown(SETTLED + 2 * SECOND));
        assertFalse(guard.onTouchUp(SETTLED + 3 * SECOND));

        guard.onReportReady(SETTLED + 3 * SECOND);
        // The new report needs its own settle time before a press counts.
        assertTrue(guard.onTouchDown(SETTLED + 3 * SECOND + ProtocolRevealGuard.SETTLE_NANOS));
    }

    @Test
    public void anotherPointerOrLeavingTheControlCancelsThePress() {
        final ProtocolRevealGuard guard = ready();
        // These overloads also pass the pointer id and whether the touch is on the control.
        guard.onTouchDown(SETTLED, 0, true);
        guard.onSecondPointerDown();
        assertFalse(guard.onTouchUp(SETTLED + 2 * SECOND, 0, true));

        guard.onTouchDown(SETTLED, 0, true);
        guard.onTouchMove(0, false);
        assertFalse("moved off the control", guard.onTouchUp(SETTLED + 2 * SECOND, 0, true));

        guard.onTouchDown(SETTLED, 0, true);
        // Lifting pointer 1 cancels pointer 0's press, so lifting pointer 0 afterwards is refused
        // as well.
        assertFalse("lifted another pointer", guard.onTouchUp(SETTLED + 2 * SECOND, 1, true));
        assertFalse(guard.onTouchUp(SETTLED + 2 * SECOND, 0, true));
    }
}
