package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.base.GameCanvas;

/**
 * A full-screen panel of GameManager; paint draws its frame, paintOverlay its children.
 */
public abstract class BaseScreen {
    /**
     * contentX to contentHeight and the soft-key fields start at 0; this class only sets width and
     * height.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int leftButton;
    public int rightButton;
    public Vector children = new Vector();

    /**
     * Takes the canvas size once, at construction; a later change to the canvas size does not
     * resize this screen.
     */
    public BaseScreen() {
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
    }

    public void paint(Graphics g) {
    }

    /**
     * Every child must be a Widget, or the cast fails; children paint in the order they were
     * added.
     */
    public void paintOverlay(Graphics g) {
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).paint(g);
        }
    }

    /**
     * Keys reach the children through the subclasses, so the base does nothing.
     */
    public void onKeyAction() {
    }

    public void handlePointerReleased() {
    }
}
