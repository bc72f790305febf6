package game;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
    public int firstVisible;
    public int lastVisible;
    public static int margin = 8;
    public int offset = 2;
    public int itemSize = margin - (this.offset << 1);
    public static int startPos;
    public int scrollPos = -1;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public int selected;
    public static int[] itemSizes;
    public static int totalSize;
    public static int gap;
    public boolean forward;
    private int mode;
    private int keyDir = -1;

    public final void setUniformItems(int count, int[] bounds, int itemCount, int itemSize, int spacing, boolean useUniformSpacing, int mode, int selectedIndex, int scrollStart) {
        int[] items = new int[itemCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemSize;
        }
        layout(count, bounds, items, spacing, useUniformSpacing, mode, selectedIndex, scrollStart);
    }

    public final void setItems(int count, int[] bounds, int[] itemSizes, int spacing, boolean useUniformSpacing, int mode) {
        layout(count, bounds, itemSizes, spacing, useUniformSpacing, mode, 0, -1);
    }

    private void layout(int count, int[] bounds, int[] itemSizes, int spacing, boolean useUniformSpacing, int mode, int selectedIndex, int scrollStart) {
        startPos = count;

        viewX = bounds[0];
        viewY = bounds[1] + margin;
        viewWidth = bounds[2];
        viewHeight = bounds[3] - (margin << 1);

        ScrollList.itemSizes = itemSizes;
        gap = spacing;
        this.mode = mode;

        forward = true;
        if (this.mode == 1) {
            forward = false;
        }

        selected = selectedIndex;
        firstVisible = 0;
        scrollPos = scrollStart;

        totalSize = totalLengthUpTo(itemSizes.length - 1, true);

        boolean allSameSize = true;
        int referenceSize = itemSizes[0];
        for (int i = 1; i < itemSizes.length; i++) {
            if (allSameSize && referenceSize != itemSizes[i]) {
                allSameSize = false;
            }
        }

        if (totalSize <= viewHeight) {
            // Everything fits: center the list in the view
            scrollPos = viewY + ((viewHeight - totalSize) >> 1);
        } else {
            if (useUniformSpacing && allSameSize) {
                // Shrink the view to a whole number of items and center it
                int visibleCount = viewHeight / (itemSizes[0] + spacing);

                int firstItemOffset = visibleCount * (itemSizes[0] + spacing);

                int finalVisibleCount = firstItemOffset + itemSizes[0] <= viewHeight
                        ? firstItemOffset + itemSizes[0]
                        : firstItemOffset - spacing;

                int centerOffset = (viewHeight - finalVisibleCount) >> 1;

                viewY += centerOffset;
                viewHeight = finalVisibleCount;
            }

            if (scrollPos == -1) {
                scrollPos = viewY - totalLengthUpTo(firstVisible - 1, true);
            }
        }
        updateVisibleRange();
    }

    private void updateVisibleRange() {
        firstVisible = -1;
        lastVisible = itemSizes.length - 1;

        for (int i = 0, cumulativeSize = scrollPos; i < itemSizes.length; i++) {
            if (firstVisible == -1 && cumulativeSize + itemSizes[i] > viewY) {
                firstVisible = i;
            }
            if (cumulativeSize >= viewY + viewHeight) {
                lastVisible = i - 1;
                break;
            }
            cumulativeSize += itemSizes[i] + gap;
        }
    }

    public static int totalLengthUpTo(int index, boolean includeGap) {
        int totalLength = 0;

        for (int i = 0; i <= index && i < itemSizes.length; i++) {
            totalLength += itemSizes[i];
            if (i < itemSizes.length - 1 && (i < index || includeGap)) {
                totalLength += gap;
            }
        }

        return totalLength;
    }

    public static int getItemSize(int index) {
        return itemSizes[index] + gap;
    }

    public final int getFirstItemOffset() {
        int firstItemOffset = scrollPos;
        for (int i = 0; i < firstVisible; i++) {
            firstItemOffset += itemSizes[i] + gap;
        }

        return firstItemOffset;
    }

    // Direction 0 moves down, 1 moves up; mode 0 steps the selection, mode 1 scrolls by scrollStep
    public final void scroll(long elapsedTime, int direction, int scrollStep) {
        keyDir = direction;
        if (itemSizes != null) {
            if (mode == 0) {
                if (keyDir == 0) {
                    if (selected < itemSizes.length - 1) {
                        selected++;
                    } else if (firstVisible != 0) {
                        selected = 0;
                        firstVisible = 0;
                        lastVisible = viewHeight / (itemSizes[0] + gap);
                        scrollPos = viewY;
                    } else {
                        selected = 0;
                    }
                    if (totalSize > viewHeight && selected >= lastVisible) {
                        lastVisible = selected + 1;
                        if (lastVisible > itemSizes.length - 1) {
                            lastVisible = itemSizes.length - 1;
                        }
                        scrollPos = viewY + viewHeight - totalLengthUpTo(lastVisible, false);
                    } else if (selected >= lastVisible - 1 && scrollPos + totalLengthUpTo(lastVisible, false) > viewY + viewHeight) {
                        scrollPos = viewY + viewHeight - totalLengthUpTo(lastVisible, false);
                    } else {
                        return;
                    }
                    int firstItemHeight = totalLengthUpTo(selected - 1, true);
                    if (scrollPos + firstItemHeight < viewY) {
                        scrollPos = viewY - firstItemHeight;
                    }
                    if (scrollPos > viewY) {
                        scrollPos = viewY;
                    }
                } else if (keyDir == 1) {
                    if (selected > 0) {
                        selected--;
                    } else if (lastVisible != itemSizes.length - 1) {
                        selected = itemSizes.length - 1;
                        firstVisible = itemSizes.length - viewHeight / (itemSizes[0] + gap) - 1;
                        lastVisible = itemSizes.length - 1;
                        scrollPos = viewY + viewHeight - totalLengthUpTo(lastVisible, false);
                    } else {
                        selected = itemSizes.length - 1;
                    }
                    if (totalSize > viewHeight && selected <= firstVisible) {
                        firstVisible = selected - 1;
                        if (firstVisible < 0) {
                            firstVisible = 0;
                        }
                        scrollPos = viewY - totalLengthUpTo(firstVisible - 1, true);
                    } else if (selected == firstVisible + 1 && scrollPos + totalLengthUpTo(firstVisible - 1, false) < viewY) {
                        scrollPos = viewY - totalLengthUpTo(firstVisible - 1, true);
                    } else {
                        return;
                    }
                    int lastItemHeight = totalLengthUpTo(selected, false);
                    if (scrollPos + lastItemHeight > viewY + viewHeight) {
                        scrollPos = viewY + viewHeight - lastItemHeight;
                    }
                    if (scrollPos + totalSize < viewY + viewHeight) {
                        scrollPos = viewY;
                    }
                }
            } else if (mode == 1 && totalSize > viewHeight) {
                if (keyDir == 0) {
                    scrollPos -= scrollStep;
                    if (scrollPos + totalSize < viewY + viewHeight) {
                        scrollPos = viewY + viewHeight - totalSize;
                    }
                } else if (keyDir == 1) {
                    scrollPos += scrollStep;
                    if (scrollPos > viewY) {
                        scrollPos = viewY;
                    }
                }
            }
            updateVisibleRange();
        }
    }

    public final void onKey(char key, long elapsedTime) {
        keyDir = -1;
        if (Game.viewState == 0) {
            switch (key) {
                case '\u0005':
                case '2':
                    scroll(elapsedTime, 1, 2);
                    break;
                case '\u0006':
                case '8':
                    scroll(elapsedTime, 0, 2);
                    break;
            }
        }
    }

    public final void draw(Graphics graphics, int color, long time, int x) {
        if (Game.screen == 3) {
            int firstItemOffset = getFirstItemOffset();
            int arrowSize = Game.effects.computeHeight(14);
            int startX = (210 - x >> 1) - (Game.effects.computeWidth(14) >> 1);
            if (firstVisible > 0) {
                Game.effects.drawFrame(graphics, 3, time, startX, firstItemOffset + arrowSize, 0, true);
            }
            if (lastVisible < itemSizes.length - 1) {
                for (int i = firstVisible; i < lastVisible; i++) {
                    firstItemOffset += getItemSize(i);
                }
                Game.effects.drawFrame(graphics, 4, time, startX, firstItemOffset + arrowSize, 0, true);
            }
        } else {
            int centerX = viewX + (viewWidth >> 1);
            graphics.setClip(0, 0, 240, 378);
            if (firstVisible > 0) {
                drawArrow(graphics, centerX, viewY - margin + offset, itemSize, true, color);
            }
            if (lastVisible < itemSizes.length - 1) {
                drawArrow(graphics, centerX, viewY + viewHeight + offset, itemSize, false, color);
            }
            graphics.setColor(-16777216);
        }
    }

    // Draws a filled triangle line by line; true points up, false points down
    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean direction, int color) {
        graphics.setColor(color);
        int startOffset = 0;
        if (!direction) {
            startOffset = size - 1;
        }
        for (int i = 0; i < size; i++) {
            graphics.drawLine(x - (startOffset - i), y + i, x + (startOffset - i), y + i);
        }
    }
}
