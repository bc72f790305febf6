/*
 * Checks Validator's angle, rectangle overlap and range helpers against fixed cases with known
 * answers.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

    private static int degrees(int dy, int dx) {
        // The shift by 10 drops the low 10 bits of toDegrees' fixed-point result, so whole degrees
        // are compared.
        return Validator.toDegrees(Validator.atan2(dy, dx)) >> 10;
    }

    @Test
    public void anglesFollowScreenAxesInNormalizedRange() {
        assertEquals(0, degrees(0, 5));
        // Positive dy gives 90, matching screen y growing downward.
        assertEquals(90, degrees(5, 0));
        assertEquals(180, degrees(0, -5));
        assertEquals(-90, degrees(-5, 0));
        assertEquals(225, degrees(-7, -7));
    }

    @Test
    public void touchingEdgesDoNotOverlap() {
        // Rectangles meeting at x 10 share only an edge, which counts as no overlap, while an
        // offset of (9, 9) overlaps by one pixel.
        assertFalse(Validator.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(Validator.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
    }

    @Test
    public void checkRangeExcludesUpperBound() {
        assertTrue(Validator.checkRange(0, 2, 1));
        // Value 2 equals the upper bound and is rejected, while 1 below it passes.
        assertFalse(Validator.checkRange(0, 2, 2));
    }
}
