/*
 * A text-only list row whose height is the text's contentHeight plus verticalPadding above and
 * below, so 40 px of text with 6 px padding gives a 52 px row. The text block starts at
 * leftMargin, takes the width left after both margins and is centred vertically. paint recomputes
 * the text y each time so it follows the row. Pointer events are forwarded to the text block only
 * when one has been set.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TextAreaItem extends ListItem {
    public TextList textBlock;
    public int leftMargin = 9;
    private int rightMargin = 4;
    public int verticalPadding = 3;

    public final void layoutText(TextList text) {
        textBlock = text;


        int textHeight = 0;
        if (textBlock != null) {
            textHeight = textBlock.contentHeight;
        }
        height = textHeight + verticalPadding + verticalPadding;
        text.setLineHeight(height);

        text.setBounds(leftMargin, y + ((height - text.blockHeight) >> 1), width - leftMargin - rightMargin, height);

    }

    public final void paint(Graphics g) {

        super.paint(g);
        textBlock.y = y + ((height - textBlock.blockHeight) >> 1);
        textBlock.paintText(g);

    }

    public final void pointerPressed() {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerPressed>>>>>>>>>>>");
        if (textBlock != null)
            textBlock.pointerPressed();
    }

    public final void pointerReleased() {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerReleased>>>>>>>>>>>");
        if (textBlock != null)
            textBlock.pointerReleased();
    }
}
