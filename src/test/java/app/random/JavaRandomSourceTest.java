/*
 * Checks JavaRandomSource over a seeded java.util.Random: nextMixedInt(bits) stays below 2 to the
 * power bits, nextBoundedInt(n) stays below n, and 0 bits give 0.
 */
package app.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class JavaRandomSourceTest {
    @Test
    public void mixedAndBoundedIntsStayInRange() {
        final Random random = new Random(42);
        JavaRandomSource source = new JavaRandomSource() {
            @Override public Random getRandom() { return random; }
        };
        for (int i = 0; i < 200; i++) {
            int mixed = source.nextMixedInt(4);
            // 4 bits give the range 0 to 15.
            assertTrue(mixed >= 0 && mixed < 16);
            int bounded = source.nextBoundedInt(7);
            assertTrue(bounded >= 0 && bounded < 7);
        }
        assertEquals(0, source.nextMixedInt(0));
        Random copy = new Random(7);
        random.setSeed(7);
        // Seeding both generators with 7 shows that nextMixedInt(8) equals the top 8 bits of the
        // next nextInt.
        assertEquals(copy.nextInt() >>> 24, source.nextMixedInt(8));
    }
}
