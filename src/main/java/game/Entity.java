/*
 * Base for positioned game objects whose coordinates are stored in fixed point with ten fractional
 * bits. The x position is the horizontal centre and y the bottom edge, and all edge methods derive
 * from these and the sizes. Subclasses supply sizes, update and paint.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {
    public int fixedX;
    public int fixedY;
    public int width;
    public int height;
    public byte boxWidth;
    public byte boxHeight;
    public int bodyWidth;
    public int bodyHeight;
    public boolean shown = false;
    public boolean animationDone;
    public byte state;
    public long stateStart;
    public int motion;
    public int lastStep;
    public byte animationType;
    public boolean looping;

    public final void setState(byte state, long start) {
        this.state = state;
        this.stateStart = start;
    }

    /**
     * The arithmetic shift floors, so fixedX 5120 gives 5 and -1 gives -1.
     */
    public final int getX() {
        return fixedX >> 10;
    }

    public final int getY() {
        return fixedY >> 10;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public int getLeft() {
        return getX() - (getWidth() >> 1);
    }

    public int getRight() {
        return getX() + (getWidth() >> 1);
    }

    public int getTop() {
        return getY() - getHeight();
    }

    public int getBottom() {
        return getY();
    }

    public final int getBoxLeft() {
        return getX() - (boxWidth >> 1);
    }

    public final int getBoxTop() {
        return getY() - boxHeight;
    }

    public final int getBodyLeft() {
        return getX() - (bodyWidth >> 1);
    }

    public final int getBodyTop() {
        // The body top sits three quarters of bodyHeight above y: a height of 40 gives 20 + 10 =
        // 30.
        return getY() - (bodyHeight >> 1) - (bodyHeight >> 2);
    }

    /**
     * The box is as wide as the entity and an eighth of its height, both kept in bytes.
     */
    public final void updateCollisionBox() {
        boxWidth = (byte) width;
        boxHeight = (byte) (height / 8);
    }

    public final int toLeft(int x) {
        return x - (boxWidth >> 1);
    }

    public final int toTop(int y) {
        return y - (boxHeight >> 1);
    }

    /**
     * Shifting by 10 stores whole pixels with a zero fraction; 5 becomes 5120.
     */
    public final void setX(int x) {
        fixedX = x << 10;
    }

    public final void setY(int y) {
        fixedY = y << 10;
    }

    public final void setMotion(byte animationType, int motion, boolean looping) {
        this.animationType = animationType;
        this.motion = motion;
        this.looping = looping;
        // Setting a new motion clears animationDone.
        animationDone = false;
    }

    public abstract void update(long time, boolean flag);

    public abstract void paint(Graphics graphics, long time, int x, int y, boolean flag);
}
