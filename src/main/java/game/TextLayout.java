package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Draws text in one colour with one of the phone's fonts. Anchors are the Graphics anchors. For
 * the box methods they place the text inside x..x+w and y..y+h: LEFT, HCENTER and RIGHT across,
 * TOP, VCENTER and BOTTOM down. BASELINE puts the first line at the top of the box, as TOP does,
 * and an anchor without a vertical bit also means TOP. Wrapped lines are lineHeight + lineSpacing
 * apart.
 */
public final class TextLayout {

    public int lineHeight;
    public int lineSpacing;

    private Font font;
    private int color;

    public TextLayout(final Font textFont, final int textColor, final int spacing) {
        font = textFont;
        color = textColor;
        lineSpacing = spacing;
        lineHeight = font.getHeight();
    }

    public final int getHeight() {
        return lineHeight;
    }

    public final int stringWidth(final char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    // Draws s at (x, y) with the anchor used as Graphics.drawString uses it.
    public final void drawText(final Graphics g, final String s, final int x, final int y, final int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Wraps text to width w and draws the lines that fit in height h, placed in the box by the
     * anchor. VCENTER and BOTTOM move the whole block of lines.
     */
    public final void drawText(final Graphics g, final char[] text, final int x, final int y, final int w, final int h, final int anchor) {
        final short[][] lines = paginate(text, w);
        // Worked example: lineHeight 12, spacing 2 and h 40 give (40 + 2) / 14 = 3 lines, a block
        // 3 * 14 - 2 = 40 high, because the last line needs no spacing below it.
        final int step = lineHeight + lineSpacing;
        // A box shorter than one line shows nothing.
        int count = (h + lineSpacing) / step;
        if (count > lines.length) {
            count = lines.length;
        }
        final int blockHeight = count * step - lineSpacing;
        drawPages(g, text, lines, x, boxTop(y, h, blockHeight, anchor), w, anchor, 0, count);
    }

    // As the char[] form: wraps s into the box.
    public final void drawText(final Graphics g, final String s, final int x, final int y, final int w, final int h, final int anchor) {
        drawText(g, s.toCharArray(), x, y, w, h, anchor);
    }

    // Draws s as a single line, unwrapped, placed in the box by the anchor.
    public final void drawString(final Graphics g, final String s, final int x, final int y, final int w, final int h, final int anchor) {
        g.setFont(font);
        g.setColor(color);
        // The anchor point is already moved to the box edge or middle, so only the horizontal bit
        // is kept and TOP replaces any vertical or BASELINE bit.
        g.drawString(s, boxLeft(x, w, anchor), boxTop(y, h, lineHeight, anchor), across(anchor) | Graphics.TOP);
    }

    /**
     * Splits text into lines no wider than width. Each line is {start, end}, the end excluded.
     * Lines break after '\n' and at the last space that fits; the space or '\n' is left out. A
     * word wider than width is cut where it stops fitting, and at least one character goes on
     * each cut line.
     */
    public final short[][] paginate(final char[] text, final int width) {
        final Vector found = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            // Take characters until a newline, the end of the text or one that does not fit.
            while (end < text.length && text[end] != '\n') {
                lineWidth += font.charWidth(text[end]);
                // Width is tested before the space test, so a space that does not fit stops the
                // line on that space, and the branch below treats it as the break.
                if (lineWidth > width) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            int next;
            if (end == text.length || text[end] == '\n' || text[end] == ' ') {
                // The whole rest of the line fits, or it ends on the break character.
                next = end + 1;
            }
            else if (lastSpace >= 0) {
                // Break at the last space that fit; the space itself goes on neither line.
                end = lastSpace;
                next = end + 1;
            }
            else {
                // A first character wider than width would give an empty line and never move
                // start; taking it anyway keeps the loop advancing.
                if (end == start) {
                    ++end;
                }
                // Cut inside a word: the character that did not fit starts the next line.
                next = end;
            }
            // Offsets are kept as short, so positions hold only up to 32767.
            found.addElement(new short[] { (short) start, (short) end });
            // After a wrap the next line does not start with spaces.
            if (end < text.length && text[end] != '\n') {
                while (next < text.length && text[next] == ' ') {
                    ++next;
                }
            }
            start = next;
        }
        final short[][] lines = new short[found.size()][];
        found.copyInto(lines);
        return lines;
    }

    /**
     * Draws lines firstLine to firstLine + lineCount - 1 of text, the first with its top at y and
     * each next one lineHeight + lineSpacing lower, placed across width w by the anchor. Lines
     * outside the array are skipped.
     */
    public final void drawPages(final Graphics g, final char[] text, final short[][] lines, final int x, final int y, final int w, final int anchor, final int firstLine, final int lineCount) {
        g.setFont(font);
        g.setColor(color);
        final int lineAnchor = across(anchor) | Graphics.TOP;
        final int left = boxLeft(x, w, anchor);
        int lineY = y;
        for (int i = firstLine; i < firstLine + lineCount; ++i) {
            // Skipped indices still move lineY down, so a negative firstLine leaves blank rows at
            // the top.
            if (i >= 0 && i < lines.length) {
                g.drawChars(text, lines[i][0], lines[i][1] - lines[i][0], left, lineY, lineAnchor);
            }
            lineY += lineHeight + lineSpacing;
        }
    }

    // The horizontal bit of the anchor, LEFT when it has none.
    private static int across(final int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return Graphics.RIGHT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return Graphics.HCENTER;
        }
        return Graphics.LEFT;
    }

    // x of the anchor point in x..x+w: the right edge for RIGHT, the middle for HCENTER.
    private static int boxLeft(final int x, final int w, final int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd widths round down: w 101 gives x + 50.
            return x + (w >> 1);
        }
        return x;
    }

    // Top of a block of the given height placed in y..y+h by the vertical bits of the anchor.
    private static int boxTop(final int y, final int h, final int blockHeight, final int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // The shift binds looser than the minus, so this is (h - blockHeight) >> 1; h 40 and a
            // block of 26 give y + 7, and a block taller than the box moves the top above y.
            return y + (h - blockHeight >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + h - blockHeight;
        }
        return y;
    }
}
