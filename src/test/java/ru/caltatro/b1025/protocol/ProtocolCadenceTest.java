/*
 * Checks ProtocolCadence.nextDelay. The base follows the reaction time, or the given base when the
 * reaction is -1, and is held to 220..450 ms. The total adds a jitter drawn from the Random.
 */
package ru.caltatro.b1025.protocol;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class ProtocolCadenceTest {
    /** Draws the given jitter and keeps the bound it was asked for. */
    private static final class Jitter extends Random {
        final int value;
        int bound;

        Jitter(int value) {
            this.value = value;
        }

        @Override
        public int nextInt(int bound) {
            this.bound = bound;
            return value;
        }
    }

    /**
     * Runs nextDelay with a Random that always returns the given jitter, and returns {baseMillis,
     * totalMillis}.
     */
    private static int[] delay(long reaction, int base, int jitter) {
        final ProtocolCadence.Delay delay = ProtocolCadence.nextDelay(new Jitter(jitter), reaction, base);
        return new int[] {delay.baseMillis, delay.totalMillis};
    }

    @Test
    public void theBaseFollowsTheReactionWithin220To450() {
        assertEquals(312, delay(312, 380, 0)[0]);
        // 150 is under the floor, so the base rises to 220; 700 is over the ceiling and drops to
        // 450.
        assertEquals(220, delay(150, 380, 0)[0]);
        assertEquals(450, delay(700, 380, 0)[0]);
    }

    @Test
    public void noReactionKeepsTheBaseWithinTheSameBounds() {
        assertEquals(380, delay(-1, 380, 0)[0]);
        // The given base is clamped as well: 100 becomes 220.
        assertEquals(220, delay(-1, 100, 0)[0]);
    }

    @Test
    public void theBlankIsTheBasePlusAJitterOf0To80FromTheRandom() {
        final Jitter random = new Jitter(37);
        final ProtocolCadence.Delay delay = ProtocolCadence.nextDelay(random, 312, 380);
        // nextInt excludes its bound, so 81 means a jitter of 0..80 ms; here 312 + 37 = 349.
        assertEquals(81, random.bound);
        assertEquals(312 + 37, delay.totalMillis);
    }
}
