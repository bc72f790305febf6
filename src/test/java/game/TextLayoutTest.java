/*
 * Tests TextLayout.paginate under a fake MicroEmulator device whose font measures every char as 6
 * px and every line as 10 px. paginate returns each line as a start and end index into the chars.
 * lines() prints those as bracketed substrings, so wrapping at spaces, at newlines and inside
 * over-long words can be compared as strings.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class TextLayoutTest {

    // MicroEmulator's Font asks the current device for metrics; this one makes every char 6 px.
    @BeforeClass
    public static void installFixedWidthFont() {
        // Every FontManager call returns an Integer: charsWidth scales with its length argument,
        // getHeight gives 10, and anything else gives 6.
        final FontManager fonts = (FontManager) Proxy.newProxyInstance(FontManager.class.getClassLoader(),
            new Class[] { FontManager.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("charsWidth")) {
                        // args[3] is taken as the char count, so 4 chars measure 24 px.
                        return Integer.valueOf(6 * ((Integer) args[3]).intValue());
                    }
                    return Integer.valueOf(method.getName().equals("getHeight") ? 10 : 6);
                }
            });
        // The device answers getFontManager with the fake and null to everything else, so only
        // font metrics are available.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] { Device.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getFontManager") ? fonts : null;
                }
            }));
    }

    private static String lines(String text, int width) {
        char[] chars = text.toCharArray();
        short[][] lines = new TextLayout(Font.getDefaultFont(), 0, 2).paginate(chars, width);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // End indices are exclusive, so end minus start is the char count, and an empty line
            // appends nothing between the brackets.
            out.append('[').append(chars, lines[i][0], lines[i][1] - lines[i][0]).append(']');
        }
        return out.toString();
    }

    @Test
    public void wrapsAtTheLastSpaceThatFits() {
        // 30 px holds five chars.
        assertEquals("[ab][cdef][gh]", lines("ab cdef gh", 30));
    }

    @Test
    public void breaksAtNewlineAndKeepsEmptyLines() {
        // The second newline directly after the first gives an empty line, shown as [].
        assertEquals("[ab][][cd]", lines("ab\n\ncd", 30));
    }

    @Test
    public void cutsAWordWiderThanTheLine() {
        // With no space to break at, the word is cut after five chars (30 px) and the rest goes on
        // the next line.
        assertEquals("[abcde][fg]", lines("abcdefg", 30));
    }
}
