/*
 * Two shared plain system fonts: labelFont is medium-sized, and defaultFont is small and is the
 * starting font of every list.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
