/*
 * A message panel in view mode 1 with a 25 px title strip above a wrapped TextList. If the wrapped
 * text fits the content area, the list fills that area. Otherwise the panel grows to fit the text
 * and is recentred vertically. The panel is closed by clearing GameManager.panels[1].
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import engine.base.GameCanvas;

public final class MessageScreen extends TitledScreen {


    public MessageScreen() {
        setViewMode((byte) 1);
        // The content area starts below the 25 px title strip that paint draws.
        contentX = x;
        contentY = y + 25;
        contentWidth = width;
        contentHeight = height - 25;

    }

    public final void setMessage(String text) {


        // The list is 11 px (5 + 6) narrower than the content area.
        int listWidth = contentWidth - 5 - 6;
        String[] lines = UiUtil.wrapText(text, Fonts.labelFont, listWidth);

        // Estimates the height as one font height plus 1 px per wrapped line, so 4 lines at 16 px
        // give 68.
        int listHeight = lines.length * (Fonts.labelFont.getHeight() + 1);
        TextList textList = TextList.create(text, listWidth, Fonts.labelFont);
        addItem(textList);
        if (listHeight < contentHeight) {
            textList.setBounds(contentX, contentY, contentWidth, contentHeight);
            return;
        } else {
            // The panel grows to the title plus the text. It is centred on screen, or pinned to y
            // 0 when it is taller than the screen: a 400 px panel on a 320 px screen gives a
            // negative offset, so y becomes 0.
            height = 25 + listHeight;
            contentHeight = listHeight;
            y = (GameCanvas.screenHeight - height) / 2 > 0
                    ? ((GameCanvas.screenHeight - height) / 2) : 0;
            contentY = y + 25;
            textList.setBounds(contentX, contentY, contentWidth, listHeight);
            return;
        }
    }

    /**
     * Fills a white box with a black border, then stacks 12, 11 and 2 px bands, which together
     * make up the 25 px title strip.
     */
    public final void paint(Graphics g) {
        g.setFont(Fonts.labelFont);
        g.setClip(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, height - 1);
        int titleY = y;
        g.setColor(0x59a9de);
        g.fillRect(x, titleY, width, 12);

        titleY += 12;
        g.setColor(0x3296d4);
        g.fillRect(x, titleY, width, 11);

        titleY += 11;
        g.setColor(0x3f770a);
        g.fillRect(x, titleY, width, 2);

    }

    /**
     * Fire, 98 and 99, or any tap, close the message by clearing panels[1].
     */
    public final void onKeyAction() {
        if (GameCanvas.lastKey == Canvas.FIRE
                || GameCanvas.lastKey == 99
                || GameCanvas.lastKey == 98
        ) {
            GameManager.panels[1] = null;
        }
    }

    public final void handlePointerReleased() {
        GameManager.panels[1] = null;
    }

    public final void paintOverlay(Graphics g) {
        super.paintOverlay(g);
    }
}
