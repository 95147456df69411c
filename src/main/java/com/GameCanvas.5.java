package com;

import app.moregame.GfxUtil;
import app.moregame.Metrics;
import input.KeyListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConfig, KeyListener, Metrics, Runnable {
    public static long buildId = 82L;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image backImage;
    public static int animTick;

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor) {
        drawOutlinedTextAligned(g, text, x, y, outlineColor, fillColor, 17);
    }

    private static void drawOutlinedTextAligned(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        // Resets any clip left by an earlier draw to the full 240x320 screen. The four offset
        // copies form a one-pixel outline under the fill text.
        g.setClip(0, 0, 240, 320);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    private static void drawListBox(Graphics g, int x, int y, int width, int height, String[] lines, int textColor, int offset, boolean selected) {
        drawListBoxAligned(g, x, y, width, height, lines, textColor, offset, selected, 17);
    }

    /**
     * Align 17 (HCENTER | TOP) centres each line. Align 0 left-aligns every line at the smallest
     * centring margin, so the widest line is centred and the others share its left edge. Lines
     * stop at the first null entry.
     */
    private static void drawListBoxAligned(Graphics g, int x, int y, int width, int height, String[] lines, int textColor, int offset, boolean selected, int align) {
        int padding = width;
        if (align == 0) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    padding = Math.min(padding, (width - GfxUtil.font.stringWidth(lines[i])) / 2);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        if (selected) {
            g.setColor(23968);
        } else {
            g.setColor(16480);
        }
        g.fillRect(x, y, width, height);
        if (selected) {
            g.setColor(2805226);
        } else {
            g.setColor(2326952);
        }
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(2121832);
        g.drawLine(x - 2, (y + height) - 6, x - 2, y + height);
        g.drawLine(x + width + 1, y, x + width + 1, y + 6);
        g.drawLine(x - 2, y, x - 2, y + 4);
        g.drawLine(x + width + 1, (y + height) - 4, x + width + 1, y + height);
        g.drawLine(x - 1, y + height + 1, x + 14, y + height + 1);
        g.drawLine((x + width) - 14, y - 2, x + width, y - 2);
        g.setColor(1083557);
        g.drawLine(x - 2, (y + height) - 4, x - 2, (y + height) - 2);
        g.drawLine(x + width + 1, y + 2, x + width + 1, y + 4);
        g.drawLine(x - 2, y + 1, x - 2, y + 3);
        g.drawLine(x + width + 1, (y + height) - 3, x + width + 1, (y + height) - 1);
        g.drawLine(x + 1, y + height + 1, x + 12, y + height + 1);
        g.drawLine((x + width) - 12, y - 2, (x + width) - 2, y - 2);
        if (lines != null) {
            int length = lines.length;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    length = i;
                    break;
                }
            }
            g.setColor(textColor);
            int lineHeight = CHAR_HEIGHT + 2;
            // When the lines fit, the height is split evenly and each line is centred vertically
            // in its share.
            if (length * lineHeight < height) {
                int stride = height / length;
                for (int i2 = 0; i2 < length; i2++) {
                    switch (align) {
                        case 0:
                            g.drawString(lines[i2], x + padding, ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i2), 0);
                            break;
                        case 17:
                            g.drawString(lines[i2], x + (width / 2), ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i2), 17);
                            break;
                        default:
                            g.drawString(lines[i2], x + (width / 2), ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i2), 17);
                            break;
                    }
                }
                return;
            }
            // Text does not fit: draw it twice in a row so it scrolls in a loop
            int stride2 = height / (height / (CHAR_HEIGHT + 2));
            if (offset < 0) {
                offset = 0;
            }
            // The clip keeps scrolled text inside the box border. It is reset to the full screen
            // on the next draw call.
            g.setClip(x, y + 1, width, height - 2);
            for (int i3 = 0; i3 < length; i3++) {
                switch (align) {
                    case 0:
                        // One scroll cycle is (length + 1) strides, which leaves one blank row
                        // between repeats. The offset is clamped to 0 or more, so the modulo is
                        // non-positive and the text moves upward.
                        g.drawString(lines[i3], x + padding, ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * i3) + ((-offset) % ((length + 1) * stride2)), 0);
                        break;
                    case 17:
                        g.drawString(lines[i3], x + (width / 2), ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * i3) + ((-offset) % ((length + 1) * stride2)), 17);
                        break;
                    default:
                        g.drawString(lines[i3], x + (width / 2), ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * i3) + ((-offset) % ((length + 1) * stride2)), 17);
                        break;
                }
            }
            for (int i4 = 0; i4 < length; i4++) {
                switch (align) {
                    case 0:
                        // The second copy starts one cycle below the first, so the top of the text
                        // reappears as the bottom scrolls out.
                        g.drawString(lines[i4], x + padding, ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * (length + 1)) + (stride2 * i4) + ((-offset) % ((length + 1) * stride2)), 0);
                        break;
                    case 17:
                        g.drawString(lines[i4], x + (width / 2), ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * (length + 1)) + (stride2 * i4) + ((-offset) % ((length + 1) * stride2)), 17);
                        break;
                    default:
                        g.drawString(lines[i4], x + (width / 2), ((y + (stride2 / 2)) - (CHAR_HEIGHT / 2)) + (stride2 * (length + 1)) + (stride2 * i4) + ((-offset) % ((length + 1) * stride2)), 17);
                        break;
                }
            }
        }
    }

    /**
     * The width is divided into 15 pip slots, each holding a 4-pixel pip centred in its slot. The
     * first fullCount pips are full, the next bonusCount are bonus, and the rest up to bonusCount
     * + segmentCount are empty.
     */
    private static void drawEnergyBar(Graphics g, int x, int y, int totalWidth, int height, int fullCount, int segmentCount, int bonusCount) {
        int segmentWidth = totalWidth / 15;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < bonusCount + segmentCount; i++) {
            if (i < fullCount) {
                g.setColor(8130688);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(16122111);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            } else if (i < fullCount + bonusCount) {
                g.setColor(16773120);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(16731648);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            } else {
                g.setColor(7638136);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(0);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            }
        }
    }

    /**
     * The position and size arguments are unused: this always fills the whole 240x320 screen with
     * a grid at 8-pixel spacing.
     */
    private static void drawGridBackground(Graphics g, int x, int y, int width, int height) {
        int baseX = 0;
        int baseY = 0;
        g.setColor(32);
        g.fillRect(baseX, baseY, 240, 320);
        g.setColor(534616);
        for (int i = 0; i < 30; i++) {
            g.drawLine(baseX + ((i << 2) << 1), baseY, baseX + ((i << 2) << 1), baseY + 320);
        }
        for (int i2 = 0; i2 < 40; i2++) {
            g.drawLine(baseX, baseY + ((i2 << 2) << 1), baseX + 240, baseY + ((i2 << 2) << 1));
        }
        g.setColor(1529728);
        for (int i3 = 0; i3 < 40; i3++) {
            for (int i4 = 0; i4 < 30; i4++) {
                // A zero-length line draws a single pixel, which highlights each grid
                // intersection.
                g.drawLine(baseX + ((i4 << 2) << 1), baseY + ((i3 << 2) << 1), baseX + ((i4 << 2) << 1), baseY + ((i3 << 2) << 1));
            }
        }
    }

    public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, String[] lines, int textColor) {
        int align = 17;
        int color = textColor;
        String[] lines2 = lines;
        int height2 = height;
        int width2 = width;
        int y2 = y;
        int x2 = x;
        Graphics g2 = g;
        // Panels smaller than 20x20 draw nothing, since corner tiles are 10 px each.
        if (width2 >= 20 && height2 >= 20) {
            g2.setClip(0, 0, 240, 320);
            g2.setColor(77);
            // The interior is inset 7 px horizontally and 5 px vertically, and crossed by a line
            // every 4 px.
            g2.fillRect(x2 + 7, y2 + 5, width2 - 14, height2 - 10);
            g2.setColor(83338);
            for (int i = 0; i < (width2 - 14) / 4; i++) {
                g2.drawLine(((x2 + 7) + ((i + 1) << 2)) - 1, y2 + 5, ((x2 + 7) + ((i + 1) << 2)) - 1, (y2 + height2) - 5);
            }
            for (int i2 = 0; i2 < (height2 - 10) / 4; i2++) {
                g2.drawLine(x2 + 7, ((y2 + 5) + ((i2 + 1) << 2)) - 1, (x2 + width2) - 7, ((y2 + 5) + ((i2 + 1) << 2)) - 1);
            }
            // The edges are tiled with 10-pixel pieces, and fixed pieces are drawn at the far ends
            // so any remainder is covered.
            for (int i3 = 0; i3 < (width2 - 20) / 10; i3++) {
                GfxUtil.drawImageRegion(g2, cursorImage, 10, 0, 10, 10, 0, (x2 + ((i3 + 1) * 10)), y2, 0);
                GfxUtil.drawImageRegion(g2, cursorImage, 10, 0, 10, 10, 3, (x2 + ((i3 + 1) * 10)), (y2 + height2) - 10, 0);
            }
            GfxUtil.drawImageRegion(g2, cursorImage, 10, 0, 10, 10, 0, (x2 + width2) - 20, y2, 0);
            GfxUtil.drawImageRegion(g2, cursorImage, 10, 0, 10, 10, 3, (x2 + width2) - 20, (y2 + height2) - 10, 0);
            for (int i4 = 0; i4 < (height2 - 20) / 10; i4++) {
                GfxUtil.drawImageRegion(g2, cursorImage, 0, 10, 10, 10, 0, x2, (y2 + ((i4 + 1) * 10)), 0);
                GfxUtil.drawImageRegion(g2, cursorImage, 0, 10, 10, 10, 3, (x2 + width2) - 10, (y2 + ((i4 + 1) * 10)), 0);
            }
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 10, 10, 10, 0, x2, (y2 + height2) - 20, 0);
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 10, 10, 10, 3, (x2 + width2) - 10, (y2 + height2) - 20, 0);
            // The side ornament is 24 px tall, so it is only added to panels taller than 64 px.
            if (height2 > 64) {
                GfxUtil.drawImageRegion(g2, cursorImage, 0, 20, 10, 24, 0, x2, (y2 + (height2 / 2)) - 12, 0);
                GfxUtil.drawImageRegion(g2, cursorImage, 0, 20, 10, 24, 2, (x2 + width2) - 10, (y2 + (height2 / 2)) - 12, 0);
            }
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 0, 10, 10, 0, x2, y2, 0);
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 0, 10, 10, 2, (x2 + width2) - 10, y2, 0);
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 0, 10, 10, 1, x2, (y2 + height2) - 10, 0);
            GfxUtil.drawImageRegion(g2, cursorImage, 0, 0, 10, 10, 3, (x2 + width2) - 10, (y2 + height2) - 10, 0);
            if (lines2 != null) {
                int length = lines2.length;
                for (int i5 = 0; i5 < lines2.length; i5++) {
                    if (lines2[i5] == null) {
                        length = i5;
                        break;
                    }
                }
                g2.setColor(color);
                // Each line gets an equal share of the panel height.
                int stride = height2 / length;
                for (int i6 = 0; i6 < length; i6++) {
                    g2.drawString(lines2[i6], x2 + (width2 / 2), ((y2 + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i6), 17);
                }
                return;
            }

        }
    }

    /**
     * Progress is a length in pixels, from 0 up to width. Bars narrower than 18 px are not drawn.
     * The frame adds 9-pixel end caps outside the width on both sides, and its middle is tiled in
     * 32-pixel pieces plus a remainder.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int progress) {
        int barWidth = width;
        int value = progress;
        if (barWidth < 18) {
            return;
        }
        // A full bar blinks between the normal and the highlighted frame
        if (value < barWidth || animTick % 2 != 0) {
            GfxUtil.drawImageRegion(g, backImage, 0, 0, 9, 12, 0, (x - (barWidth / 2)) - 9, y - 6, 0);
            GfxUtil.drawImageRegion(g, backImage, 0, 0, 9, 12, 2, x + (barWidth / 2), y - 6, 0);
            for (int i = 0; i < barWidth / 32; i++) {
                GfxUtil.drawImageRegion(g, backImage, 9, 0, 32, 12, 0, (x - (barWidth / 2)) + (i << 5), y - 6, 0);
            }
            GfxUtil.drawImageRegion(g, backImage, 9, 0, barWidth - ((barWidth / 32) << 5), 12, 0, (x - (barWidth / 2)) + ((barWidth / 32) << 5), y - 6, 0);
        } else {
            GfxUtil.drawImageRegion(g, backImage, 0, 13, 9, 14, 0, (x - (barWidth / 2)) - 9, y - 7, 0);
            GfxUtil.drawImageRegion(g, backImage, 0, 13, 9, 14, 2, x + (barWidth / 2), y - 7, 0);
            for (int i2 = 0; i2 < barWidth / 32; i2++) {
                GfxUtil.drawImageRegion(g, backImage, 9, 13, 32, 14, 0, (x - (barWidth / 2)) + (i2 << 5), y - 7, 0);
            }
            GfxUtil.drawImageRegion(g, backImage, 9, 13, barWidth - ((barWidth / 32) << 5), 14, 0, (x - (barWidth / 2)) + ((barWidth / 32) << 5), y - 7, 0);
        }

        // Up to 7 px, only part of the left fill cap is shown.
        if (value <= 7) {
            GfxUtil.drawImageRegion(g, backImage, 8, 28, value + 1, 6, 0, (x - (barWidth / 2)) - 1, y - 3, 0);
            return;
        }

        GfxUtil.drawImageRegion(g, backImage, 8, 28, 8, 6, 0, (x - (barWidth / 2)) - 1, y - 3, 0);
        // The next 7 px come from the same cap piece, mirrored and revealed from its inner edge.
        int value2 = value - 7;
        if (value2 <= 7) {
            GfxUtil.drawImageRegion(g, backImage, (16 - value2) - 1, 28, value2 + 1, 6, 2, ((x - (barWidth / 2)) + 8) - 1, y - 3, 0);
            return;
        }

        // Beyond 14 px, the middle is tiled in 25-pixel pieces plus a remainder, and a mirrored
        // cap closes the fill at x - width / 2 + value.
        int value3 = value2 - 7;
        for (int i3 = 0; i3 < value3 / 25; i3++) {
            GfxUtil.drawImageRegion(g, backImage, 16, 28, 25, 6, 0, (((x - (barWidth / 2)) + 8) - 1) + (i3 * 25), y - 3, 0);
        }
        GfxUtil.drawImageRegion(g, backImage, 16, 28, value3 - ((value3 / 25) * 25), 6, 0, (((x - (barWidth / 2)) + 8) - 1) + ((value3 / 25) * 25), y - 3, 0);
        GfxUtil.drawImageRegion(g, backImage, 8, 28, 8, 6, 2, (((x - (barWidth / 2)) + value) - 8) + 1, y - 3, 0);
    }

    /**
     * Each number gets minDigits columns plus one spare 7-pixel column, and the trailing spare is
     * dropped from the total. With 3 values and minDigits 2, each slot is 21 px and the row is 56
     * px, centred on x. A value with more than minDigits digits spills into the separator column.
     */
    public static void drawNumberRow(Graphics g, int x, int y, int[] values, int minDigits, int separator, int color) {
        int width = (minDigits + 1) * 7;
        int totalWidth = (values.length * width) - 7;
        for (int i = 0; i < values.length; i++) {
            drawNumber(g, (x - (totalWidth / 2)) + (i * width), y, backgroundImage, 7, values[i], minDigits, 0, 0);
        }
        // Glyphs after the ten digits are separators between the numbers
        for (int i2 = 0; i2 < values.length - 1; i2++) {
            drawDigits(g, ((x - (totalWidth / 2)) + ((i2 + 1) * width)) - 7, y, backgroundImage, 7, new int[]{separator + 10}, 0, 0);
        }
    }

    private static int[] digitBuffer = null;

    /**
     * Splits value into decimal digits, left-padded with zeros up to minDigits. With value 42 and
     * minDigits 4 this gives {0, 0, 4, 2}. Zero still yields one digit. The glyph width is always
     * 7, whatever digitWidth is passed.
     */
    private static void drawNumber(Graphics g, int x, int y, Image font, int digitWidth, int value, int minDigits, int spacing, int anchor) {
        int digits = 1;
        int value2 = value;
        for (int i = 10; value2 / i > 0; i *= 10) {
            digits++;
        }
        if (digits < minDigits) {
            digits = minDigits;
        }
        // The buffer is shared and only reallocated when the digit count changes, so its contents
        // are valid only until the next call.
        if (digitBuffer == null || digits != digitBuffer.length) {
            digitBuffer = new int[digits];
        }
        for (int i2 = 0; i2 < digitBuffer.length; i2++) {
            digitBuffer[(digitBuffer.length - i2) - 1] = value2 % 10;
            value2 /= 10;
        }
        drawDigits(g, x, y, font, 7, digitBuffer, spacing, anchor);
    }

    /**
     * Each entry indexes a glyph column in the font strip: index n is read from x = digitWidth *
     * n. The anchor bits follow the Graphics constants LEFT, HCENTER and RIGHT, then TOP, VCENTER
     * and BOTTOM. With no horizontal or vertical bit set, the offset on that axis stays 0.
     */
    public static void drawDigits(Graphics g, int x, int y, Image font, int digitWidth, int[] digits, int spacing, int anchor) {
        if (font == null) {
            return;
        }
        try {
            int stringWidth = digitWidth * digits.length;
            int height = font.getHeight();
            if (digits.length > 1) {
                // Spacing applies only between glyphs, so a single glyph gets none.
                stringWidth += (digits.length - 1) * spacing;
            }
            int x2 = 0;
            int y2 = 0;
            if ((anchor & 4) != 0) {
                x2 = 0;
            } else if ((anchor & 1) != 0) {
                x2 = -stringWidth / 2;
            } else if ((anchor & 8) != 0) {
                x2 = -stringWidth;
            }
            if ((anchor & 16) != 0) {
                y2 = 0;
            } else if ((anchor & 2) != 0) {
                y2 = -height / 2;
            } else if ((anchor & 32) != 0) {
                y2 = -height;
            }
            int x3 = x + x2;
            int y3 = y + y2;
            for (int i = 0; i < digits.length; i++) {
                GfxUtil.drawImageRegion(g, font, digitWidth * digits[i], 0, digitWidth, height, 0, x3, y3, 0);
                x3 += digitWidth + spacing;
            }
        } catch (Exception e) {
            Exception exc = e;
            e.printStackTrace();
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and a fraction. 125430 ms gives {2, 5, 430}. Mode
     * 2 turns the fraction into hundredths (43) and mode 1 into tenths (4). Minutes are not capped
     * at 59. The same static array is returned on every call, so callers must read or copy it
     * before the next call.
     */
    public static int[] toTimeParts(long totalMillis, int mode) {
        long millis = totalMillis;
        int resolution = mode;
        // Zero and negative times give all zeros instead of negative parts.
        if (millis <= 0) {
            itemCounts[0] = 0;
            itemCounts[1] = 0;
            itemCounts[2] = 0;
            return itemCounts;
        }
        int milli = (int) (millis % 1000);
        long rest = millis - milli;
        int seconds = (int) ((rest / 1000) % 60);
        long restSeconds = (rest / 1000) - seconds;
        int minutes = (int) (restSeconds / 60);
        itemCounts[0] = minutes;
        itemCounts[1] = seconds;
        itemCounts[2] = milli;
        if (resolution == 2) {
            itemCounts[2] = itemCounts[2] / 10;
        }
        if (resolution == 1) {
            itemCounts[2] = itemCounts[2] / 100;
        }

        return itemCounts;
    }

    private static String formatTime(long totalMillis, int resolution) {
        // Always asks for hundredths, whatever resolution is passed. 125430 ms formats as
        // "02:05:43", and each part is padded to at least two digits.
        int[] parts = toTimeParts(totalMillis, 2);
        String result = "";
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] < 10) {
                result = result + "0" + Integer.toString(parts[i]);
            } else {
                result = result + Integer.toString(parts[i]);
            }
            if (i < parts.length - 1) {
                result = result + ":";
            }
        }
        return result;
    }

    private static int[] itemCounts = new int[3];

    // Piecewise linear score: 30000 at the first time limit, 10000 at the second
    public static int computeScore(int level, int time) {
        int difficulty = level;
        int firstLimit = LEVEL_TIME_LIMITS[difficulty][0];
        int secondLimit = LEVEL_TIME_LIMITS[difficulty][1];
        long range = firstLimit - secondLimit;
        // This is the intercept of the middle segment, so that (20000 * time + offset) / range
        // hits 30000 and 10000 exactly at the two limits.
        long offset = firstLimit * 10000 - secondLimit * 30000;
        // This prints the first-segment formula evaluated at time 300. It is debug output only and
        // does not change the result.
        System.out.println("MAX_SCORE = " + (40000L * (300 - firstLimit) / range + 30000L));
        if (time < firstLimit) {
            return (int) (40000L * (time - firstLimit) / range + 30000L);
        }
        if (time < secondLimit) {
            return (int) ((20000L * time + offset) / range);
        }
        return (int) Math.max(20000L * (time - secondLimit) / range / 4L + 10000L, 100L);
    }


}
