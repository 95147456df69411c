package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row or line of a list; type 0 is a room row, 1 the pager, others a placeholder.
 */
public class ListItem extends Widget {
    public int type;
    public String label;
    public Font font;
    public int color;

    /**
     * Draws the label centred in the item's box.
     */
    public void paint(Graphics g) {
        if (label == null) {
            return;
        }
        Font f = font != null ? font : g.getFont();
        g.setFont(f);
        g.setColor(color);
        // Example: a label 30 wide in a box 50 wide starts 10 pixels right of x. A label wider
        // than the box starts left of x.
        g.drawString(label, x + ((width - f.stringWidth(label)) >> 1), y + ((height - f.getHeight()) >> 1),
                Graphics.LEFT | Graphics.TOP);
    }

    public void paintSelected(Graphics g) {
        g.setColor(0xd8ebf7);
        // The highlight starts at x 0, not at the item's x, and is the item's width wide.
        g.fillRect(0, y, width, height);
        paint(g);
    }

    public void paintFocused(Graphics g) {
        paintSelected(g);
    }

    public void paintUnfocused(Graphics g) {
        paint(g);
    }
}
