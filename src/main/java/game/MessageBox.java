/*
 * Shows a modal dialog over the game screen and returns the action the player chose. run builds an
 * instance, stores it in Game.messageBox and drives a private frame loop until a key handler
 * clears the running flag. Each pass of that loop advances a shared 40 ms clock through tick,
 * which also steps the game world and handles held or automatic scrolling. Each pass then paints
 * and drains key events. init derives panel and text geometry from the layout index and paginates
 * the body through the TextLayout. It marks the box scrollable when the body is taller than the
 * text area. The static clocks are shared by every instance and keep their values from one dialog
 * to the next.
 */
package game;

import javax.microedition.lcdui.Graphics;

import game.playw.commandos.Mid;

/*
 * Modal dialog overlay. Each MessageBox instance is constructed with a mode
 * index, a layout index and body text; internal geometry derives from the
 * layout. The run(...) entry point spins a frame loop until the dialog is
 * dismissed, then returns the chosen action code to the caller.
 */
public final class MessageBox {

    /**
     * Subtracted from the 378-pixel screen height for layout 0, and added back to textBottom for a
     * scrollable layout 5.
     */
    public static final int OVERLAY_HEIGHT_REDUCTION = 35;
    /**
     * Pixel gap kept between the panel edge and the text area on each side.
     */
    public static final int TEXT_PADDING = 2;

    /**
     * Value that run returns. It stays 0 unless handleKeys sets it: 1 on most confirms, 2 on
     * cancel in mode 1, and the cursor index when the pause menu is confirmed.
     */
    public int action;

    public Game game;

    public int mode;
    public int layout;
    public TextLayout renderer;

    public char[] text;
    /**
     * Label drawn above the lower input row in mode 6. The constructor always passes an empty
     * array here.
     */
    public char[] bottomText;
    /**
     * In mode 6, paintInputs binds Game.keyboard.buffer to one of these two buffers on every
     * paint, so typed characters land in the active row.
     */
    public StringBuffer upperInput;
    public StringBuffer lowerInput;
    /**
     * Line table built by renderer.paginate. Its length is the line count that drives the block
     * height and both scroll limits. It stays null when the body is null.
     */
    public short[][] pageLines;
    public char[] title;

    public int padLeft;
    public int padTop;
    public int panelWidth;
    public int panelHeight;
    public int textTop;
    public int textBottom;
    public int scrollBarWidth;
    /**
     * The scroll arrows are drawn as scrollBarSteps stacked lines, each 2 pixels narrower than the
     * one before, starting from scrollBarWidth (10, 8, 6, 4, 2).
     */
    public int scrollBarSteps;

    /**
     * Direction of the automatic scroll. tick flips it each time an end is reached, so unattended
     * text bounces between top and bottom.
     */
    public boolean scrollDown;

    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    /**
     * Pixel height of the whole paginated body: lines times (lineHeight + lineSpacing), minus one
     * trailing gap.
     */
    public int textBlockHeight;
    /**
     * Only layout 2 sets this in init; modes 3 and 6 draw their input boxes relative to it.
     */
    public int inputY;

    /**
     * Held scroll direction: -1 none, 1 backward, 2 forward. While it is set, tick repeats a
     * 3-pixel step on every tick.
     */
    public int pendingScroll;

    public boolean scrollable;
    /**
     * While false, handleKeys returns at once and queued events stay unread. Mode 5 starts with
     * this false.
     */
    public boolean acceptKeys;

    /**
     * Scroll position in pixels. It runs from 0 up to the forward limit in most modes, and from 0
     * down to a negative limit in mode 7.
     */
    public int scrollOffset;
    /**
     * Bit set of allowed actions. Confirm needs bit 0x1 or 0x10 in modes 0, 3, 5, 7 and 9. Cancel
     * in modes 0 and 7 needs 0x4, 0x2 or 0x20. The same value is handed to Game.drawOverlay.
     */
    public int keyMask;
    /**
     * Number of whole lines that fit in textHeight. The scroll limits are computed from the lines
     * beyond this count.
     */
    public int firstLine;

    /**
     * Advanced by 40 on every tick, so it counts dialog time in milliseconds. lastScrollTime marks
     * the last manual scroll or end-of-travel bounce.
     */
    public static long frameClock = 0L;
    public static long lastScrollTime = 0L;
    /**
     * Limits automatic scrolling to one pixel whenever more than 80 ms have passed, which works
     * out to every third 40 ms tick.
     */
    private static long lastFlipTime = 0L;
    /**
     * Time mode 5 opened; keys are ignored until more than 1000 ms have passed since then.
     */
    private static long lastPromptTime = 0L;

    /**
     * Cleared by the key handlers; loop exits once it is false.
     */
    private boolean running;
    /**
     * Set to 3 only for mode 4, where it wraps the pause-menu cursor.
     */
    private byte itemCount;
    /**
     * True while the upper input row of mode 6 is active.
     */
    private boolean typingUpper;
    /**
     * Highlighted pause-menu item in mode 4: 0, 1 or 2.
     */
    private int cursor;

    /**
     * Resets every geometry and state field to a default, then lets init fill them in with no
     * secondary text.
     */
    private MessageBox(final int dialogKind, final int layoutIndex, final char[] body, final char[] headerText, final TextLayout textLayout, final Game gameRef, final int allowedKeys) {
        typingUpper = true;
        scrollDown = true;
        text = new char[0];
        bottomText = new char[0];
        action = 0;
        pendingScroll = -1;
        scrollOffset = 0;
        layout = 0;
        padLeft = 0;
        padTop = 0;
        panelWidth = 0;
        panelHeight = 0;
        textTop = 0;
        textBottom = 0;
        scrollBarWidth = 0;
        scrollBarSteps = 0;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        inputY = 0;
        textBlockHeight = 0;
        upperInput = new StringBuffer();
        lowerInput = new StringBuffer();
        title = new char[0];
        scrollable = false;
        acceptKeys = true;
        mode = 0;
        init(dialogKind, layoutIndex, body, new char[0], headerText, textLayout, gameRef, allowedKeys);
    }

    /**
     * Mode and layout are set independently. Layout fixes the panel rectangle and text area, mode
     * fixes drawing and key behaviour, and a few layouts adjust textY after pagination.
     */
    private void init(final int dialogKind, final int layoutIndex, final char[] bodyText, final char[] secondaryText, final char[] headerText, final TextLayout textLayout, final Game gameRef, final int allowedKeys) {
        mode = dialogKind;
        layout = layoutIndex;
        text = bodyText;
        bottomText = secondaryText;
        title = headerText;
        // The cast keeps only the low 8 bits as a signed byte, so any higher bits of allowedKeys
        // are dropped.
        keyMask = (byte) allowedKeys;
        renderer = textLayout;
        game = gameRef;
        scrollable = false;
        acceptKeys = true;
        // Unlisted layouts leave the panel at 0,0 with zero size. Layout 0 gives 240 by 343, and
        // layout 3 is centred 200 pixels wide with a top margin one font height minus 2.
        switch (layoutIndex) {
            default: {
                break;
            }
            case 0: {
                padLeft = 0;
                padTop = 0;
                panelWidth = 240;
                panelHeight = 378 - OVERLAY_HEIGHT_REDUCTION;
                break;
            }
            case 1:
            case 2: {
                padLeft = 0;
                padTop = 126;
                panelWidth = 240;
                panelHeight = 126;
                break;
            }
            case 3: {
                padLeft = 20;
                padTop = Game.font.getHeight() - 2;
                panelWidth = 240 - (padLeft << 1);
                panelHeight = 200;
                break;
            }
            case 4: {
                padLeft = 10;
                padTop = 23;
                panelWidth = 220;
                panelHeight = 332;
                break;
            }
            case 5: {
                padLeft = 0;
                // Layout 5 places the panel between the top bar sprites (sequences 0 and 10) and
                // the bottom bar (sequence 16), so its size follows the sprite heights.
                padTop = Game.barSprite.computeHeight(0) + Game.barSprite.computeHeight(10);
                panelWidth = 240;
                panelHeight = 378 - Game.barSprite.computeHeight(0) - Game.barSprite.computeHeight(16);
                break;
            }
            case 6: {
                padLeft = 30;
                padTop = 0;
                panelWidth = 240 - (padLeft << 1);
                panelHeight = 378 - (padTop << 1);
                break;
            }
        }
        // Example for layout 1 (padTop 126, height 126): textTop 128, textBottom 250, textX 2,
        // textY 135, textWidth 236, and textHeight 126 - 4 - 10 - 4 = 108.
        textTop = padTop + TEXT_PADDING;
        textBottom = padTop + panelHeight - TEXT_PADDING;
        scrollBarSteps = 5;
        scrollBarWidth = scrollBarSteps * 2;
        textX = padLeft + TEXT_PADDING;
        textY = textTop + scrollBarSteps + TEXT_PADDING;
        textWidth = panelWidth - TEXT_PADDING * 2;
        textHeight = panelHeight - TEXT_PADDING * 2 - (scrollBarSteps << 1) - TEXT_PADDING * 2;
        // With a null body, pageLines stays null, textBlockHeight stays 0 and the box is never
        // scrollable.
        if (bodyText != null) {
            pageLines = renderer.paginate(bodyText, textWidth);
            // Example: 10 lines at lineHeight 12 and lineSpacing 2 give 10 * 14 - 2 = 138 pixels.
            textBlockHeight = pageLines.length * (renderer.lineHeight + renderer.lineSpacing) - renderer.lineSpacing;
            pendingScroll = -1;
            if (textBlockHeight > textHeight) {
                scrollable = true;
                // Starts the 2-second wait before automatic scrolling from the moment the dialog
                // opens.
                MessageBox.lastScrollTime = MessageBox.frameClock;
            }
        }
        // Example: a 108-pixel area with a 14-pixel pitch gives 7 whole lines.
        firstLine = textHeight / (renderer.lineHeight + renderer.lineSpacing);
        switch (layoutIndex) {
            case 2: {
                // The shift binds after the subtraction, so this is (textHeight - textBlockHeight
                // - 24) / 2. It centres the text together with the 8-pixel gap and the 16-pixel
                // input box. Example: 108 and 28 give a shift of 28.
                textY += textHeight - textBlockHeight - 16 - 8 >> 1;
                inputY = textY + textBlockHeight + 8;
                break;
            }
            case 4: {
                if (!scrollable) {
                    // Text that fits is centred vertically; scrollable text stays at the top.
                    textY += textHeight - textBlockHeight >> 1;
                    break;
                }
                break;
            }
            case 5: {
                // When scrollable, layout 5 drops the scroll-arrow margin and extends the arrow
                // positions: 86 pixels upward and 35 downward. Otherwise it centres the text. Both
                // branches then lift the text by 60 pixels.
                if (scrollable) {
                    textY -= scrollBarSteps + TEXT_PADDING;
                    textTop -= 86;
                    textBottom += OVERLAY_HEIGHT_REDUCTION;
                }
                else {
                    textY = textY + (textHeight - textBlockHeight >> 1) - scrollBarSteps - TEXT_PADDING;
                }
                textY -= 60;
                break;
            }
        }
        switch (dialogKind) {
            case 5: {
                // Starts the 1-second key lock that tick lifts in mode 5.
                MessageBox.lastPromptTime = MessageBox.frameClock;
                acceptKeys = false;
                break;
            }
            case 4: {
                // The pause dialog's items: resume, sound on/off, leave.
                itemCount = 3;
                break;
            }
        }
    }

    /**
     * The order matters. paintFrame may narrow the clip to the text area so scrolled lines are
     * cut, and the clip is then reset for the input box. Background bars are drawn after the text
     * so they cover it. Scroll arrows come next in red (-65536 is 0xFFFF0000), then the overlay
     * unless mode is 2.
     */
    public final void paint(final Graphics g) {
        g.setClip(0, 0, 240, 378);
        paintFrame(g);
        paintText(g);
        g.setClip(0, 0, 240, 378);
        switch (mode) {
            case 3: {
                g.drawRect(4, inputY, 231, 15);
                // Mode 3 shows the live keyboard buffer in a 16-pixel box at inputY.
                renderer.drawString(g, Game.keyboard.buffer.toString(), 4, inputY, 232, 16, 3);
                break;
            }
        }
        paintBackground(g);
        if (scrollable) {
            paintScrollBars(g, -65536);
        }
        if (mode != 2) {
            // Sets both dirty flags before drawing the overlay with the current keyMask.
            Game.topDirty = true;
            Game.bottomDirty = true;
            Game.drawOverlay(g, keyMask);
        }
    }

    /**
     * Only layout 5 draws anything here: the top bar sprites, a black fill over the lower part of
     * the screen, the bottom bar sprite and the title over the top 85 pixels.
     */
    private void paintBackground(final Graphics g) {
        switch (layout) {
            default: {
                break;
            }
            case 5: {
                g.setColor(0);
                Game.barSprite.drawSequence(g, 0, 0, 253, 0);
                Game.barSprite.drawSequence(g, 10, 0, 253, 0);
                g.fillRect(0, 378 - (Game.barSprite.computeHeight(16) >> 1), 240, 378);
                Game.barSprite.drawSequence(g, 16, 0, 313, 0);
                if (title != null && title.length > 0) {
                    Game.textLayout.drawText(g, title, 0, 0, 240, 85, 3);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Paints the layout's backdrop. Every layout except 4 and 5 then clips later drawing to the
     * text area, widened by 2 pixels above and below.
     */
    private void paintFrame(final Graphics g) {
        switch (layout) {
            default: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 378);
                break;
            }
            case 0: {
                // Mode 10 fills the full canvas size, which can differ from 240 by 378, in the
                // graphics context's current colour.
                if (mode == 10) {
                    g.setClip(0, 0, game.getWidth(), game.getHeight());
                    g.fillRect(0, 0, game.getWidth(), game.getHeight());
                    break;
                }
                // -16777216 is 0xFF000000, opaque black.
                Game.fillArea(g, 0, 0, 240, 378, -16777216);
                break;
            }
            case 3: {
                Game.drawBackdrop(g);
                break;
            }
            case 4: {
                Game.drawTitle(g);
                // The pause layout draws its own title and menu with the cursor highlighted and
                // returns before the clip is narrowed.
                Game.drawMenu(g, 0, 160, 0, cursor);
                return;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 378);
                break;
            }
            case 6: {
                g.drawImage(Game.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Game.frameImage, 240 - Game.frameImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
                final int yOff = Game.frameImage.getHeight() - Game.textLayout.lineHeight >> 1;
                Game.textLayout.drawText(g, Game.texts[22], 0, yOff, 240, 378, 65);
                Game.drawOverlay(g, 1);
                break;
            }
        }
        // Layout 5 keeps the full-screen clip because its scrolled text may run past the panel,
        // where the bars drawn later cover it.
        if (layout == 5 || layout == 4) {
            return;
        }
        g.setClip(0, 0, 240, 378);
        g.setClip(textX, textY - 2, textWidth, textHeight + 4);
    }

    /**
     * The title, when present, is drawn in every mode across the top 85 pixels. Each mode then
     * picks either whole-text drawing or page drawing from the line table.
     */
    private void paintText(final Graphics g) {
        if (title != null && title.length > 0) {
            Game.textLayout.drawText(g, title, 0, 0, 240, 85, 3);
        }
        switch (mode) {
            case 3: {
                renderer.drawText(g, text, textX, textY + TEXT_PADDING, textWidth, textHeight, 17);
                break;
            }
            case 0:
            case 1:
            case 2:
            case 5:
            case 9: {
                if (scrollable) {
                    renderer.drawPages(g, text, pageLines, textX, textY - scrollOffset % (renderer.lineHeight + renderer.lineSpacing) + 2, textWidth, 1, scrollOffset / (renderer.lineHeight + renderer.lineSpacing), firstLine + 1);
                }
                else if (mode == 9) {
                    renderer.drawText(g, text, textX, textY + TEXT_PADDING, textWidth, textHeight, 3);
                }
                else {
                    renderer.drawPages(g, text, pageLines, textX, textY - scrollOffset % (renderer.lineHeight + renderer.lineSpacing) + 2, textWidth, 1, scrollOffset / (renderer.lineHeight + renderer.lineSpacing), firstLine + 1);
                }
                break;
            }
            case 7: {
                if (scrollable) {
                    // Mode 7 scrolls by moving the whole text; scrollOffset is zero or negative
                    // here, so subtracting it moves the text up. The height allows 110 lines.
                    renderer.drawText(g, text, textX, textY + TEXT_PADDING + scrollOffset, textWidth, renderer.lineHeight * 110, 65);
                    break;
                }
                renderer.drawText(g, text, textX, textY + TEXT_PADDING, textWidth, textHeight, 65);
                break;
            }
            case 8: {
                if (scrollable) {
                    renderer.drawPages(g, text, pageLines, textX, textY - scrollOffset % (renderer.lineHeight + renderer.lineSpacing) + 2, textWidth, 4, scrollOffset / (renderer.lineHeight + renderer.lineSpacing), firstLine + 1);
                    break;
                }
                renderer.drawText(g, text, textX, textY + TEXT_PADDING, textWidth, textHeight, 68);
                break;
            }
            case 6: {
                paintInputs(g);
                break;
            }
            case 10: {
                g.setClip(0, 0, game.getWidth(), game.getHeight());
                // Mode 10 draws across the full canvas width and adds two extra lines instead of
                // one.
                renderer.drawPages(g, text, pageLines, textX, textY + TEXT_PADDING - scrollOffset % (renderer.lineHeight + renderer.lineSpacing), game.getWidth(), 1, scrollOffset / (renderer.lineHeight + renderer.lineSpacing), firstLine + 2);
                break;
            }
        }
    }

    // Two-field entry mode: label and input row above, label and input row
    // below. The active row is bound to the keyboard buffer; the lower
    // row's content is masked with "X" characters.
    private void paintInputs(final Graphics g) {
        // The labels and boxes are placed 63 pixels above and below inputY.
        renderer.drawText(g, text, textX, textY - 63, textWidth, textHeight, 17);
        g.drawRect(TEXT_PADDING + 2, inputY - 63, 231, 15);
        if (typingUpper) {
            // Rebinding on every paint keeps the keyboard writing into whichever row is active.
            Game.keyboard.buffer = upperInput;
        }
        renderer.drawString(g, upperInput.toString(), TEXT_PADDING + 2, inputY - 63, 232, 16, 3);
        renderer.drawText(g, bottomText, textX, textY + 63, textWidth, textHeight, 17);
        g.drawRect(TEXT_PADDING + 2, inputY + 63, 231, 15);
        if (!typingUpper) {
            Game.keyboard.buffer = lowerInput;
        }
        // Only the length of the lower input is shown, one X per character.
        String maskText = "";
        for (int maskIndex = 0; maskIndex < lowerInput.length(); ++maskIndex) {
            maskText += "X";
        }
        renderer.drawString(g, maskText, TEXT_PADDING + 2, inputY + 63, 232, 16, 3);
    }

    /**
     * Outside mode 7, each end gets a small triangle drawn from stacked lines. The lower one
     * points down while forward travel remains, and the upper one points up while scrollOffset is
     * above 0.
     */
    private void paintScrollBars(final Graphics g, final int barColor) {
        if (!scrollable) {
            return;
        }
        if (mode == 7) {
            // Mode 7 uses effect frames 3 and 4, centred horizontally and animated by frameClock,
            // instead of drawn lines.
            final int midX = 240 - Game.effects.computeWidth(3) >> 1;
            // Shows the lower marker until the negative forward limit in scrollForward is reached.
            if (-scrollOffset < (pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing) - 60) {
                Game.effects.drawFrame(g, 4, MessageBox.frameClock, midX, textBottom, 0, true);
            }
            if (scrollOffset < 0) {
                Game.effects.drawFrame(g, 3, MessageBox.frameClock, midX, textTop, 0, true);
            }
            return;
        }
        g.setColor(barColor);
        g.setClip(0, 0, 240, 378);
        for (int i = 0; i < scrollBarSteps; ++i) {
            // Row i is 10 - 2i pixels wide and centred on the 240-pixel screen, so the rows narrow
            // to a point.
            final int padding = scrollBarWidth - 2 * i;
            final int barX = 240 - padding >> 1;
            // The forward limit here matches the clamp in scrollForward, so the lower arrow
            // vanishes exactly at the end.
            if (scrollOffset < (pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing)) {
                g.drawLine(barX, textBottom - scrollBarSteps + i, barX + padding - 1, textBottom - scrollBarSteps + i);
            }
            if (scrollOffset > 0) {
                g.drawLine(barX, textTop + scrollBarSteps - i - 1, barX + padding - 1, textTop + scrollBarSteps - i - 1);
            }
        }
    }

    /**
     * Blocks the caller until the dialog closes. Game.messageBox points at the live dialog only
     * for that time and is cleared before the action code is returned.
     */
    public static int run(final int dialogKind, final int layoutIndex, final char[] bodyText, final char[] headerText, final TextLayout textLayout, final Game gameRef, final int allowedKeys) {
        Game.messageBox = new MessageBox(dialogKind, layoutIndex, bodyText, headerText, textLayout, gameRef, allowedKeys);
        Game.release();
        Game.messageBox.loop();
        final int result = Game.messageBox.action;
        Game.messageBox = null;
        System.gc();
        return result;
    }

    /**
     * Advances one 40 ms step. It steps the world and input, applies held or automatic scrolling,
     * then recomputes keyMask for input modes or lifts the mode 5 key lock.
     */
    private void tick() {
        MessageBox.frameClock += 40L;
        game.updateWorld();
        Game.processInput();
        if (scrollable) {
            // A held scroll key repeats a 3-pixel step on every tick while pendingScroll is set.
            if (pendingScroll == 1) {
                scrollBackward(3);
            }
            else if (pendingScroll == 2) {
                scrollForward(3);
            }
            // After 2 seconds with no manual scroll, the text moves 1 pixel every third tick. On
            // reaching an end it reverses direction and the 2-second wait starts again.
            if (MessageBox.frameClock - MessageBox.lastScrollTime > 2000L && MessageBox.frameClock - MessageBox.lastFlipTime > 80L) {
                if (scrollDown) {
                    if (scrollForward(1)) {
                        scrollDown = false;
                        MessageBox.lastScrollTime = MessageBox.frameClock;
                    }
                }
                else if (scrollBackward(1)) {
                    scrollDown = true;
                    MessageBox.lastScrollTime = MessageBox.frameClock;
                }
                MessageBox.lastFlipTime = MessageBox.frameClock;
            }
        }
        switch (mode) {
            case 3: {
                // Buffer length drives keyMask in mode 3: empty gives 4, 1 or 2 characters give 8,
                // and 3 or more give 9. Only 9 holds bit 0x1, so confirm needs at least 3
                // characters.
                if (Game.keyboard.buffer.length() == 0) {
                    keyMask = 4;
                    break;
                }
                if (Game.keyboard.buffer.length() < 3) {
                    keyMask = 8;
                    break;
                }
                if (Game.keyboard.buffer.length() >= 3) {
                    keyMask = 9;
                    break;
                }
                break;
            }
            case 5: {
                // Keys unlock on the first tick more than 1000 ms after the prompt opened, the
                // 26th tick.
                if (MessageBox.frameClock - MessageBox.lastPromptTime > 1000L) {
                    acceptKeys = true;
                    break;
                }
                break;
            }
            case 6: {
                // Same length rule as mode 3, but the upper row needs 2 characters and the lower
                // row needs 4 before confirm is enabled.
                final int minLen = typingUpper ? 2 : 4;
                if (Game.keyboard.buffer.length() == 0) {
                    keyMask = 4;
                    break;
                }
                if (Game.keyboard.buffer.length() < minLen) {
                    keyMask = 8;
                    break;
                }
                if (Game.keyboard.buffer.length() >= minLen) {
                    keyMask = 9;
                    break;
                }
                break;
            }
        }
    }

    // Drains pending key events. Press events route to the active mode's
    // handling; release events clear the pending scroll direction.
    private void handleKeys() {
        // Returns without reading anything while keys are locked, so queued events wait for a
        // later pass.
        if (Game.keyboard == null || !acceptKeys) {
            return;
        }
        while (Game.keyboard.hasKey) {
            // Each event clears any held scroll. A scroll key press sets it again, so only the
            // latest press counts.
            pendingScroll = -1;
            final char key = Game.keyboard.nextChar();
            switch (Game.keyboard.keyState) {
                case 0: {
                    switch (key) {
                        case 0:
                        case 2:
                        case '5': {
                            switch (mode) {
                                case 0:
                                case 3:
                                case 5:
                                case 7:
                                case 9: {
                                    // Modes 0, 3, 5, 7 and 9 close with action 1 only when keyMask
                                    // holds bit 0x1 or 0x10; otherwise the key is ignored.
                                    if ((keyMask & 0x1) != 0x1 && (keyMask & 0x10) != 0x10) {
                                        break;
                                    }
                                    action = 1;
                                    running = false;
                                    break;
                                }
                                case 4: {
                                    // Items 0 and 2 close the pause menu and return their index.
                                    // Item 1 toggles sound, playing the click sound when turned
                                    // on, and leaves the menu open.
                                    switch (cursor) {
                                        case 0:
                                        case 2: {
                                            action = cursor;
                                            running = false;
                                            break;
                                        }
                                        case 1: {
                                            Mid.soundOn = !Mid.soundOn;
                                            if (Mid.soundOn) {
                                                AudioPlayer.getInstance().play(Game.clickSound);
                                                break;
                                            }
                                            AudioPlayer.getInstance().stopAll();
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    if ((keyMask & 0x1) == 0x1 && typingUpper) {
                                        // The first confirm moves to the lower row with an empty
                                        // buffer. A confirm on the lower row ends the dialog with
                                        // action 1.
                                        typingUpper = false;
                                        Game.keyboard.buffer = new StringBuffer();
                                        break;
                                    }
                                    if ((keyMask & 0x1) == 0x1 && !typingUpper) {
                                        action = 1;
                                        running = false;
                                        break;
                                    }
                                    break;
                                }
                                // Modes 1 and 8 confirm without checking keyMask.
                                case 1:
                                case 8: {
                                    action = 1;
                                    running = false;
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (mode) {
                                case 0:
                                case 7: {
                                    // Cancel closes modes 0 and 7 without setting action, so run
                                    // returns 0. It needs one of bits 0x4, 0x2 or 0x20.
                                    if ((keyMask & 0x4) != 0x4 && (keyMask & 0x2) != 0x2 && (keyMask & 0x20) != 0x20) {
                                        break;
                                    }
                                    running = false;
                                    break;
                                }
                                case 3: {
                                    // In mode 3, cancel deletes a character, or closes the dialog
                                    // once the buffer is empty.
                                    backspace();
                                    break;
                                }
                                case 6: {
                                    clearOrExit(true);
                                    break;
                                }
                                // Mode 1 is a two-way choice: cancel returns 2 where confirm
                                // returns 1.
                                case 1: {
                                    action = 2;
                                    running = false;
                                    break;
                                }
                                case 4: {
                                    // Cancel in the pause menu returns 0, the same code as its
                                    // first item.
                                    action = 0;
                                    running = false;
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            switch (mode) {
                                case 3:
                                case 6: {
                                    backspace();
                                    break;
                                }
                            }
                            break;
                        }
                        case 5:
                        case '2': {
                            if (mode == 6) {
                                if (!typingUpper) {
                                    typingUpper = true;
                                    break;
                                }
                                break;
                            }
                            else if (mode == 4) {
                                // Moving up from item 0 wraps to the last item (2).
                                --cursor;
                                if (cursor < 0) {
                                    cursor = itemCount - 1;
                                    break;
                                }
                                break;
                            }
                            else if (scrollable) {
                                pendingScroll = 1;
                                // Steps once at once; pendingScroll makes tick keep stepping while
                                // the key is held.
                                scrollBackward(3);
                                break;
                            }
                            break;
                        }
                        case 6:
                        case '8': {
                            if (mode == 6) {
                                // Moving down in mode 6 behaves like a confirm on the upper row,
                                // and only once that row holds enough characters.
                                if ((keyMask & 0x1) == 0x1 && typingUpper) {
                                    typingUpper = false;
                                    Game.keyboard.buffer = new StringBuffer();
                                    break;
                                }
                                break;
                            }
                            else if (mode == 4) {
                                // Moving down from the last item wraps to 0.
                                cursor = (cursor + 1) % itemCount;
                                break;
                            }
                            else if (scrollable) {
                                pendingScroll = 2;
                                scrollForward(3);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (scrollable) {
                        // Releasing a key restarts the 2-second wait before automatic scrolling.
                        MessageBox.lastScrollTime = MessageBox.frameClock;
                    }
                    pendingScroll = -1;
                    break;
                }
            }
        }
        // After draining, keyState is left at a value that matches neither the press case nor the
        // release case.
        Game.keyboard.keyState = -100;
    }

    /**
     * Deletes the last typed character. With an empty buffer it closes the dialog instead, leaving
     * action unchanged.
     */
    private void backspace() {
        if (Game.keyboard.buffer.length() > 0) {
            Game.keyboard.buffer.deleteCharAt(Game.keyboard.buffer.length() - 1);
        }
        else {
            running = false;
        }
    }

    /**
     * On an empty buffer, a true flag on the lower row returns to the upper row. Otherwise an
     * empty buffer closes the dialog.
     */
    private void clearOrExit(final boolean exitOnEmpty) {
        if (Game.keyboard.buffer.length() > 0) {
            Game.keyboard.buffer.deleteCharAt(Game.keyboard.buffer.length() - 1);
        }
        else if (exitOnEmpty && !typingUpper) {
            typingUpper = true;
        }
        else {
            running = false;
        }
    }

    /**
     * Returns true once the forward limit is reached and clamps there. The limit is the height of
     * the lines beyond firstLine: 20 lines, 7 visible and a 14-pixel pitch give 182. Mode 7 moves
     * negative and stops 60 pixels short of that height.
     */
    public final boolean scrollForward(final int amount) {
        if (mode == 7) {
            scrollOffset -= amount;
            if (-scrollOffset >= (pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing) - 60) {
                scrollOffset = -((pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing) - 60);
                return true;
            }
        }
        else {
            scrollOffset += amount;
            if (scrollOffset >= (pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing)) {
                scrollOffset = (pageLines.length - firstLine) * (renderer.lineHeight + renderer.lineSpacing);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the start is reached. It clamps at 0 from above in mode 7 and from below
     * in the other modes.
     */
    public final boolean scrollBackward(final int amount) {
        if (mode == 7) {
            scrollOffset += amount;
            if (scrollOffset > 0) {
                scrollOffset = 0;
                return true;
            }
        }
        else {
            scrollOffset -= amount;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                return true;
            }
        }
        return false;
    }

    // Frame loop for the dialog; runs until the dialog is dismissed.
    private void loop() {
        // Clears queued keys so a key pressed before the dialog opened does not act on it.
        Game.keyboard.reset();
        Game.frameStart = System.currentTimeMillis();
        Game.elapsed = 0;
        running = true;
        while (running) {
            Game.repaintNeeded = false;
            // Elapsed real time accumulates here and is spent in 40 ms ticks, so slow frames run
            // several ticks to catch up.
            Game.elapsed += Game.readClock();
            // Run one 40 ms tick for each full step of elapsed time.
            while (Game.elapsed > 40 && running) {
                Game.repaintNeeded = true;
                tick();
                // Any remainder carries over. Example: 95 ms of elapsed time runs two ticks and
                // leaves 15.
                Game.elapsed -= 40;
            }
            // The game frame renders on every pass, but a repaint is requested only when at least
            // one tick ran.
            game.renderFrame();
            if (Game.repaintNeeded) {
                game.repaint();
                game.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException sleepError) {
                sleepError.printStackTrace();
            }
            // Keys are handled after painting, so a key that closes the dialog takes effect before
            // the next tick.
            handleKeys();
        }
        // Sets the quit flag and clears any keys left over as the dialog ends.
        Game.quitting = true;
        Game.keyboard.reset();
    }
}
