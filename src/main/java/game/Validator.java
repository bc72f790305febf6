package game;

import java.util.Random;

/*
 * Static integer helpers: angles, rectangle overlap, random numbers and range checks. Angles use
 * no floating point. atan2 returns radians in 16.16 fixed point (pi/4 is 51472) and toDegrees
 * turns that into degrees << 10, so callers write toDegrees(atan2(dy, dx)) >> 10.
 */
public final class Validator {

    // pi/4, pi/2, pi and 2*pi in 16.16 radians. All derive from PI_4, so the axes and diagonals
    // convert to exact whole degrees.
    private static final int PI_4 = 51472;
    private static final int PI_2 = PI_4 * 2;
    private static final int PI = PI_4 * 4;
    private static final int TWO_PI = PI_4 * 8;

    // atan(i / 64) in 16.16 radians for i = 0..64.
    private static final int[] ATAN = {
        0, 1024, 2047, 3070, 4091, 5110, 6126, 7140,
        8150, 9156, 10158, 11155, 12147, 13133, 14114, 15088,
        16055, 17015, 17968, 18913, 19850, 20779, 21699, 22610,
        23512, 24406, 25289, 26163, 27028, 27882, 28727, 29561,
        30386, 31200, 32003, 32797, 33580, 34353, 35115, 35867,
        36608, 37340, 38060, 38771, 39472, 40162, 40842, 41512,
        42172, 42823, 43464, 44095, 44716, 45328, 45931, 46525,
        47109, 47685, 48251, 48809, 49359, 49899, 50432, 50956,
        51472
    };

    private static final Random generator = new Random();

    private Validator() {
    }

    /**
     * Angle of the vector (dx, dy) in 16.16 radians, in [-pi/2, 3pi/2). Screen y grows down, so
     * +x is 0, +y (down) is pi/2, -x is pi and -y (up) is -pi/2. This is the range that
     * GameObject.normalizeAngle keeps, [-90, 270) in degrees. (0, 0) gives 0.
     */
    public static final int atan2(long dy, long dx) {
        long ax = dx < 0 ? -dx : dx;
        long ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Halve both until the ratio below cannot overflow.
        while (ax > 0x7FFFFFFFL || ay > 0x7FFFFFFFL) {
            ax >>= 1;
            ay >>= 1;
        }
        // Angle of (ax, ay) in 0..pi/2, from the table of the first octant.
        int angle;
        if (ay > ax) {
            // Above the diagonal, the ratio ax / ay keeps the table index in range, and atan(y/x)
            // = pi/2 - atan(x/y).
            angle = PI_2 - octant((ax << 16) / ay);
        }
        else {
            // ax is above 0 here: both zero returned earlier, and ay <= ax, so this cannot divide
            // by zero.
            angle = octant((ay << 16) / ax);
        }
        // Mirror into the quadrant of (dx, dy), then wrap below -pi/2 up by a full turn.
        if (dx < 0) {
            angle = PI - angle;
        }
        if (dy < 0) {
            angle = -angle;
        }
        // For (-7, -7), octant gives PI_4, the x mirror 3pi/4, the y flip -3pi/4, and the wrap
        // 5pi/4, which is 225 degrees.
        if (angle < -PI_2) {
            angle += TWO_PI;
        }
        return angle;
    }

    // atan(ratio / 65536) for a ratio in 0..65536, interpolated between table entries.
    private static int octant(long ratio) {
        // Each table step covers 1024 ratio units. Index 64 occurs only for ratio 65536, when both
        // sides are equal.
        int index = (int) (ratio >> 10);
        if (index >= 64) {
            return ATAN[64];
        }
        int frac = (int) (ratio & 1023);
        // Table steps are at most 1024 apart, so the product with frac stays well inside int.
        return ATAN[index] + ((ATAN[index + 1] - ATAN[index]) * frac >> 10);
    }

    /**
     * Converts 16.16 radians as returned by atan2 into degrees << 10. The division truncates
     * toward zero, and pi/4 gives exactly 45 << 10.
     */
    public static final int toDegrees(int radians) {
        // The long product avoids int overflow, since 3pi/2 (154416) times 46080 passes 2^31. pi/2
        // gives 102944 * 46080 / 51472 = 92160, which is 90 << 10.
        return (int) ((long) radians * (45 << 10) / PI_4);
    }

    /**
     * True when rectangle (x1, y1, w1, h1) and rectangle (x2, y2, w2, h2) share some area.
     * Rectangles that only touch along an edge do not overlap.
     */
    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * A random int from lo to hi, both included. Returns lo when hi is not above lo.
     */
    public static final int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The bound is the count of values, so random(3, 5) draws 3, 4 or 5.
        return lo + generator.nextInt(hi - lo + 1);
    }

    /**
     * True when lo <= value < hi. The upper bound is excluded, so checkRange(0, 2, i) accepts
     * exactly the indices of a two-slot array.
     */
    public static final boolean checkRange(int lo, int hi, int value) {
        return value >= lo && value < hi;
    }

    /**
     * Called by LevelData.load after a level has been read. It takes no level and returns
     * nothing, so there is nothing for it to check: it does nothing.
     */
    public static final void validate() {
    }
}
