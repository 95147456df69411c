/*
 * A base screen with a 25 px title bar, a 25 px soft-key bar and an inset content area, painted
 * according to viewMode. The right soft key labelled "返回游戏" returns through GameManager.goBack,
 * either on key 98 or on a tap in the bottom-right of the bar. Children are kept in insertion
 * order, and focus and pointer releases go to the first focusable child. onItemSelected is empty
 * here for subclasses to override.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import engine.base.GameCanvas;

public class TitledScreen extends BaseScreen implements SelectionListener {
    /**
     * Read through leftButton (0) and rightButton (1). The back action works only while index 1
     * holds "返回游戏".
     */
    public String[] buttonLabels = {"", "返回游戏"};
    public byte viewMode;
    private String title = "精品推荐";

    public TitledScreen() {
        System.out.println("..........father init");
        // The content area is inset 4 px at the sides and loses 56 px of height (two 25 px bars
        // and 3 px twice). A 240×320 screen gives a 232×264 area at (4, 28).
        contentX = 4;
        contentY = 28;
        contentWidth = width - 4 - 4;
        contentHeight = height - 25 - 25 - 3 - 3;

        leftButton = 0;
        rightButton = 1;

    }

    /**
     * Paints the body, then the soft-key labels. With a 15 px font, a label's top is barTop + ((25
     * - 15) >> 1), which is barTop + 5.
     */
    public void paint(Graphics graphics) {
        paintBody(graphics);
        int barHeight = 25;
        int barTop = height - barHeight;
        // Labels are centred vertically in the 25 px bar.
        graphics.setColor(0xffffff);

        graphics.drawString(buttonLabels[leftButton], 9, barTop + ((barHeight - graphics.getFont().getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
        graphics.drawString(buttonLabels[rightButton], width - 9, barTop + ((barHeight - graphics.getFont().getHeight()) >> 1), Graphics.RIGHT | Graphics.TOP);
        graphics.setColor(0xffffff);

        graphics.drawString(buttonLabels[leftButton], 9, barTop + ((barHeight - graphics.getFont().getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);

        // The right label is drawn last so it sits on top of the body.
        paintBackButton(graphics);

    }

    protected final void paintBackButton(Graphics g) {
        int barHeight = 25;
        int barTop = height - barHeight;
        g.setColor(0xffffff);
        g.drawString(buttonLabels[rightButton], width - 9, barTop + ((barHeight - g.getFont().getHeight()) >> 1), Graphics.RIGHT | Graphics.TOP);

    }

    /**
     * Mode 2 and every value except 3 use paintDefault. Mode 3 draws no title and fills a white
     * strip that starts at this.y.
     */
    protected final void paintBody(Graphics g) {
        switch (viewMode) {
            case 2:
                paintDefault(g);
                break;
            case 3:
                g.setClip(x, y, width, height);
                g.setColor(0xffffff);
                g.fillRect(x, y, width, height);
                int y = this.y + height - 11;
                g.setColor(0x3296d4);
                g.fillRect(x, y, width, 11);
                y -= 12;
                g.setColor(0x59a9de);
                g.fillRect(x, y, width, 12);
                // The grey band runs from absolute y 23 down to 23 + height - 46, so a 320 px
                // screen gives a band 274 px tall.
                int contentTop = 23;
                int contentBottom = contentTop + height - 23 - 23;
                g.setColor(0xc1d5e0);
                g.fillRect(x, contentTop, width, contentBottom - contentTop);

                g.setColor(0xffffff);

                g.fillRect(contentX, this.y, contentWidth, height - 25 - 3);
                break;
            default:
                paintDefault(g);
                break;
        }

    }


    /**
     * Stacks a 12 px and an 11 px band at the top (23 px), centres the title over them, and draws
     * 11 px and 12 px bands upward from the bottom. A white content rectangle is then filled over
     * the grey band, leaving a grey border around it.
     */
    private void paintDefault(Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        //标题栏
        int titleY = y;
        g.setColor(0x59a9de);
        g.fillRect(x, titleY, width, 12);

        titleY = titleY + 12;
        g.setColor(0x3296d4);
        g.fillRect(x, titleY, width, 11);

        g.setFont(Fonts.labelFont);
        g.setColor(0xffffff);
        // A null title is replaced by an empty string before drawing.
        if (title == null)
            title = "";
        g.drawString(title, width / 2, (25 - g.getFont().getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);

        //底部按钮栏
        int y = this.y + height - 11;
        g.setColor(0x3296d4);
        g.fillRect(x, y, width, 11);
        y -= 12;
        g.setColor(0x59a9de);
        g.fillRect(x, y, width, 12);
        int contentTop = 23;
        int contentBottom = contentTop + height - 23 - 23;
        g.setColor(0xc1d5e0);
        g.fillRect(x, contentTop, width, contentBottom - contentTop);
        g.setColor(0xffffff);
        g.fillRect(contentX, contentY, contentWidth, contentHeight);

    }

    public void setViewMode(byte mode) {
        viewMode = mode;
    }

    public void onItemSelected(Object source, int itemId) {

    }

    /**
     * After the base handling, key 98 goes back only while the right label is "返回游戏".
     */
    public void onKeyAction() {


        super.onKeyAction();
        if (GameCanvas.keyActive == 98 &&
                "返回游戏".equals(buttonLabels[1])) {
            GameManager.goBack();
        }
    }

    /**
     * The parent is set so the child can reach this screen. The insertion order fixes which child
     * updateFocus and handlePointerReleased try first.
     */
    public final void addItem(Widget item) {
        item.parent = this;
        children.addElement(item);
    }

    /**
     * The first pass clears focus from every child, including the inner text list of a list's
     * selected row. The second pass focuses only the first focusable child, sends it
     * pointerPressed and stops.
     */
    public final void updateFocus() {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget component = (Widget) children.elementAt(i);
            if (component instanceof Selectable) {
                ((Selectable) component).active = false;
            } else if (component instanceof ListBase) {
                ListBase itemList = (ListBase) component;
                itemList.focused = false;
                ListItem selectedItem = itemList.getSelectedItem();
                if (selectedItem != null) {
                    if (selectedItem instanceof TextAreaItem) {
                        ((TextAreaItem) selectedItem).textBlock.focused = false;
                    } else if (selectedItem instanceof ImageListItem) {
                        ((ImageListItem) selectedItem).text.focused = false;
                    }
                }
            } else if (component instanceof ImageListItem) {
                ((ImageListItem) component).text.focused = false;
            }
        }
        for (int i = 0; i < count; i++) {
            Widget component = (Widget) children.elementAt(i);
            if (component.isFocusable()) {
                if (component instanceof Selectable) {
                    ((Selectable) component).active = true;
                }
                if (component instanceof ListBase) {
                    ((ListBase) component).focused = true;
                }
                if (component instanceof ImageListItem) {
                    ((ImageListItem) component).text.focused = true;
                }
                component.pointerPressed();
                return;
            }
        }
    }

    /**
     * Taps below screenHeight - 25 are handled by the bar alone and never reach the children. With
     * a 64 px label on a 240 px screen, the back hit box spans x 167 to 241 and is 30 px tall.
     */
    public void handlePointerReleased() {


        if (GameCanvas.lastY > GameCanvas.screenHeight - 25) {

            if (UiUtil.contains(GameCanvas.lastX, GameCanvas.lastY,
                    GameCanvas.screenWidth - Fonts.labelFont.stringWidth("返回游戏") - 9,
                    GameCanvas.screenHeight - 25,
                    Fonts.labelFont.stringWidth("返回游戏") + 10,
                    30)
                    && "返回游戏".equals(buttonLabels[1])) {
                GameManager.goBack();
            }
            return;

        }
        // Selectables before the first focusable child are deactivated. That child is then
        // activated and receives pointerReleased.
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Widget component = (Widget) children.elementAt(i);
            if (component instanceof Selectable) {
                ((Selectable) component).active = false;
            }
            if (component.isFocusable()) {
                if (component instanceof Selectable) {
                    ((Selectable) component).active = true;
                }
                if (component instanceof ListBase) {
                    ((ListBase) component).focused = true;
                }
                System.out.println("-------------------------is in " + component);
                component.pointerReleased();
                return;
            }
        }
    }

    static {

        String[] tabNames = new String[]{
                "排名", "成就", "挑战", "评论", "好友", "消息"
        };
    }
}
