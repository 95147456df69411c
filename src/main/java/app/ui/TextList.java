/*
 * A list of text lines and buttons that is not in full-row mode. UP and DOWN scroll it by 4 px
 * when it is scrollable, LEFT and RIGHT step the selection, and FIRE reports the selection to the
 * listener. A pointer hit selects the first entry under the point and always notifies. create
 * builds a list from text wrapped to a given width.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import engine.base.GameCanvas;

public final class TextList extends ListBase {
    private boolean useKeyCode = true;

    public TextList() {

        init();
        fullRows = false;
        locked = false;

        // Selectable entries live in items, apart from allItems.
        items = new Vector<Object>();
        font = Fonts.defaultFont;

        locked = false;
    }

    /**
     * With useKeyCode true, GameCanvas.keyCode is read in place of lastKey.
     */
    public final void handleKey() {
        int keyCode = GameCanvas.lastKey;
        if (useKeyCode) {
            keyCode = GameCanvas.keyCode;
        }
        switch (keyCode) {
            case Canvas.UP: {//向上滚动
                if (scrollable) {
                    // Scrolls 4 px toward scrollMin.
                    scrollOffset = ScrollUtil.scroll(scrollMin, scrollOffset, -4, height, contentHeight);
                }

            }
            return;
            case Canvas.LEFT:
            case Canvas.RIGHT: {//切换选中项
                // LEFT and RIGHT share this block, so lastKey tells them apart.
                if (GameCanvas.lastKey == Canvas.LEFT) {
                    this.selIndex--;
                } else if (GameCanvas.lastKey == Canvas.RIGHT) {
                    this.selIndex++;
                }
                // Scroll is updated after the selection changes so the new entry is visible.
                updateScroll();
            }
            return;
            case Canvas.DOWN: {//向下滚动
                if (scrollable) {
                    scrollOffset = ScrollUtil.scroll(scrollMax, scrollOffset, 4, height, contentHeight);
                }
            }
            return;
            case Canvas.FIRE: {//确认选中项
                if (listener != null) {
                    // The listener receives the current index, which LEFT and RIGHT may have
                    // moved.
                    listener.onItemSelected(this, selIndex);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * A focused entry handles the press first. The point is then converted to list coordinates and
     * tested against each entry.
     */
    public final void handlePointer() {
        System.out.println("++++++++++++++++++++++++++++++current selIdx:" + selIndex);
        if (focusedItem != null) {//有焦点行时先交给它处理
            UiUtil.log("  " + focusedItem);
            focusedItem.pointerPressed();
        }
        int px, py;

        // When pendingKey is not -1, it supplies the y coordinate in place of pointerY. It is
        // reset to -1 so it is used only once.
        if (GameCanvas.pendingKey != -1) {
            px = GameCanvas.pointerX - x;//点坐标转化为控件坐标系中
            py = GameCanvas.pendingKey - y;//点坐标转化为控件坐标系中
            GameCanvas.pendingKey = -1;
            if (!UiUtil.contains(px, py, 0, 0, width, height)) {
                return;
            }
            // Adding the scroll offset gives content coordinates: a tap at 30 with an offset of 50
            // tests y 80.
            py = py + scrollOffset;//加上偏移
        } else {
            // Otherwise the graphics translation is subtracted as well as the list origin.
            px = GameCanvas.pointerX - GameCanvas.graphics.getTranslateX() - x;//点坐标转化为控件坐标系中
            py = GameCanvas.pointerY - GameCanvas.graphics.getTranslateY() - y;//点坐标转化为控件坐标系中
            if (!UiUtil.contains(px, py, 0, 0, width, height)) {
                return;
            }
            py = py + scrollOffset;//加上偏移
        }
        // The first entry that contains the point wins.
        short selected = -1;
        for (short i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (fullRows) {

                // In full-row mode any x inside the row's vertical band counts as a hit.
                if (UiUtil.contains(px, py, 0, item.y, width, item.height)) {
                    selected = i;
                    break;
                }
            } else {
                if (item.contains(px, py)) {
                    selected = i;
                    break;
                }
            }


        }
        System.out.println("********************************************pIdx:" + selected + "      selIdx:" + selIndex);
        // Both branches notify, so tapping the entry that is already selected also fires a
        // selection.
        if (selected != -1) {
            boolean selchanged = selIndex != selected;
            setSelectedIndex(selected);
            if (selchanged) {
                notifySelect(true);
            } else
                notifySelect(true);

        }

    }


    public final void pointerPressed() {
        // Clears the selection to -1 and drops the focused entry before the base handling.
        clearSelection();
        super.pointerPressed();
    }

    public final void pointerReleased() {
        clearSelection();
        super.pointerReleased();
    }

    private void clearSelection() {
        setSelectedIndex(-1);
        focusedItem = null;
    }

    /**
     * Adds one text entry per wrapped line and gives each entry the given font.
     */
    public static final TextList create(String text, int width, Font font) {
        TextList textList = new TextList();
        textList.font = font;


        String[] line = UiUtil.wrapText(text, font, width);
        for (int i = 0; i < line.length; i++) {
            textList.addText(line[i]).font = font;
        }
        return textList;
    }


}
