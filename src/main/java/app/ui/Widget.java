package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a screen holds: a rectangle, its owner screen, and the pointer hooks.
 */
public class Widget {
    /**
     * ListBase.notifySelect falls back to this screen when it is a SelectionListener.
     */
    public BaseScreen parent;
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Widgets are not focusable by default; ListBase makes an enabled list focusable.
     */
    public boolean isFocusable() {
        return false;
    }

    /**
     * A press only focuses; the action runs on release.
     */
    public void pointerPressed() {
    }

    public void pointerReleased() {
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The right and bottom edges are outside the widget.
     */
    public boolean contains(int px, int py) {
        return UiUtil.contains(px, py, x, y, width, height);
    }

    public void paint(Graphics g) {
    }
}
