package app.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UiUtil {
    /**
     * Logos are scaled down to fit a square of this size.
     */
    private static final int ICON_SIZE = 40;

    public static void log(String text) {
        if (GameManager.debugMode) {
            System.out.println(text);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * True while the pointer stays within a few pixels of where it was pressed.
     */
    public static boolean isNear(int x, int y, int x0, int y0) {
        // The tolerance is 6 pixels on each axis, with the edges included.
        return Math.abs(x - x0) <= 6 && Math.abs(y - y0) <= 6;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside: x + w itself does not count.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Scales the image down to the icon size (nearest pixel); a missing image gives a blank icon.
     */
    public static Image scaleImage(Image image) {
        if (image == null) {
            return Image.createImage(ICON_SIZE, ICON_SIZE);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Images that already fit the square are returned as they are, never enlarged.
        if (w <= ICON_SIZE && h <= ICON_SIZE) {
            return image;
        }
        // Keeps the aspect ratio. Example: a 100x50 image becomes 40x20.
        int nw = w >= h ? ICON_SIZE : w * ICON_SIZE / h;
        int nh = h >= w ? ICON_SIZE : h * ICON_SIZE / w;
        // Holds every source pixel at once, w * h ints.
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[nw * nh];
        for (int j = 0; j < nh; j++) {
            for (int i = 0; i < nw; i++) {
                // Uses the nearest source pixel: row j*h/nh and column i*w/nw, both rounded down.
                // Passing true keeps the alpha channel.
                dst[j * nw + i] = src[(j * h / nh) * w + i * w / nw];
            }
        }
        return Image.createRGBImage(dst, nw, nh, true);
    }

    /**
     * Loads an image resource by its full path; a missing one gives a blank icon.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // Only IOException gives the blank icon; other exceptions reach the caller.
            return Image.createImage(ICON_SIZE, ICON_SIZE);
        }
    }

    /**
     * Adds the row's headline: one line, cut to the width, in the given colour.
     */
    public static void addHeadline(TextList list, String text, int width, int color) {
        // Drops one character at a time from the end until the text fits. A width that is too
        // small gives an empty headline.
        while (text.length() > 0 && list.font.stringWidth(text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        list.addText(text).color = color;
    }

    /**
     * The row shown when a page has no rooms, n lines tall.
     */
    public static ListItem createPlaceholder(int width, byte n) {
        ListItem item = new ListItem();
        item.type = 2;
        item.label = "暂无游戏";
        item.font = Fonts.labelFont;
        item.width = width;
        // Example: n 2 gives a row two label-font lines high.
        item.height = n * Fonts.labelFont.getHeight();
        return item;
    }

    /**
     * Adds the pager row: the page counter and the 上一页/下一页 buttons, 下一页 selected.
     */
    public static void addPager(ListBase list, int width, int roomCount, int pageCount) {
        TextAreaItem pager = new TextAreaItem();
        pager.type = 1;
        pager.verticalPadding = 6;
        // The width comes from the list, not from the width argument.
        pager.width = list.width;
        TextList text = new TextList();
        text.font = Fonts.labelFont;
        // Called again after the buttons are added and after addItem, which sets the pager's y.
        pager.layoutText(text);
        text.addText("第" + GameManager.currentPage + "/" + pageCount + "页 共" + roomCount + "款");
        text.addButton("上一页");
        // addButton does not make buttons selectable; adding them to items makes 上一页 index 0 and
        // 下一页 index 1. The counter text is not selectable.
        text.items.addElement(text.allItems.lastElement());
        text.addButton("下一页");
        text.items.addElement(text.allItems.lastElement());
        text.setSelectedIndex(1);
        pager.layoutText(text);
        list.addItem(pager);
        pager.layoutText(text);
    }

    /**
     * Hands the link to the phone; a phone that must close the MIDlet first gets it closed.
     */
    public static void openGame(MIDlet midlet, String url) {
        try {
            // platformRequest returns true when the MIDlet has to exit before the phone can handle
            // the link.
            if (midlet.platformRequest(url)) {
                midlet.notifyDestroyed();
            }
        } catch (ConnectionNotFoundException e) {
            log("cannot open " + url);
        }
    }

    /**
     * Breaks the text into lines no wider than width, at any character and at newlines.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The rest is always added. A text ending in a newline gives an empty last line, and an
        // empty text gives one empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
