/*
 * A list row with an icon on the left and a TextList to its right, both centred vertically in the
 * row. The row height is the taller of the text's contentHeight and the icon height, plus
 * verticalPadding above and below. For example, a 40 px icon, 30 px of text and 6 px padding give
 * a 52 px row. layoutText and paint both need icon to be non-null.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageListItem extends ListItem {
    public Image icon;
    public TextList text;

    public int leftPadding = 9;
    public int iconGap = 9;

    public int rightPadding = 4;
    public int verticalPadding = 3;

    public boolean highlighted;

    public final void layoutText(TextList textBlock) {
        text = textBlock;
        updateHeight();

        // The text starts after the icon: with 0 padding, a 40 px icon and 0 gap, the text x is
        // 40, and the text width is the row width minus 40 minus rightPadding.
        int textX = leftPadding + icon.getWidth() + iconGap;

        text.setLineHeight(height);
        text.setBounds(textX, y + ((height - text.blockHeight) >> 1), width - textX - rightPadding, height);
    }

    public final void updateHeight() {

        int textHeight = 0;
        if (text != null) {
            textHeight = text.contentHeight;
        }

        int iconHeight = 0;
        if (icon != null) {
            iconHeight = icon.getHeight();
        }
        if (textHeight > iconHeight) {
            height = textHeight + verticalPadding + verticalPadding;
        } else {
            height = iconHeight + verticalPadding + verticalPadding;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.drawImage(icon, leftPadding, y + ((height - icon.getHeight()) >> 1), 0);
        // Recomputed on each paint so the text follows the row if its y changes.
        text.y = y + ((height - text.blockHeight) >> 1);
        text.paintText(g);
    }

    public final void pointerPressed() {
        text.pointerPressed();
    }

    public final void pointerReleased() {
        if (text != null)
            text.pointerReleased();
    }
}
