package game;

/**
 * Sequence ids per facing (0 down, 1 up, 2 left, 3 right: drawn as left mirrored). The guard
 * motions index guard.spr; the alt* motions index cat.spr, and altDead also guard.spr (Actor
 * uses it for knocked-out and shot guards).
 */
public final class Tables {
    /**
     * One entry per facing, so a facing 0..3 indexes each array directly; entries 2 and 3 always
     * hold the same id.
     */
    public static final byte[] standMotions = { 0, 1, 2, 2 };
    public static final byte[] walkMotions = { 3, 4, 5, 5 };
    public static final byte[] runMotions = { 6, 7, 8, 8 };
    public static final byte[] hitMotions = { 9, 10, 11, 11 };
    public static final byte[] dieMotions = { 12, 13, 14, 14 };
    public static final byte[] shootMotions = { 15, 16, 17, 17 };
    // width and height of a guard in pixels, as its images in guard.spr
    public static final byte[] guardSize = { 24, 36 };
    /**
     * The alt ids start at 50, above the guard ids 0..17.
     */
    public static final byte[] altIdle = { 50, 51, 52, 52 };
    public static final byte[] altWalk = { 53, 54, 55, 55 };
    public static final byte[] altAttack = { 56, 57, 58, 58 };
    public static final byte[] altDead = { 59, 60, 61, 61 };
}
