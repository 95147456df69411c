/*
 * The outer list on the game list screen. For rows that hold an inner TextList, the inner list is
 * unfocused while the base list handles a key, so the base list moves between rows. The inner list
 * is then refocused, and LEFT and RIGHT step its selection. Pointer events clear the inner
 * selection before the base handling; the next key press repairs it with clampSelection. In
 * full-row mode, each row except the last gets a separator line.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import engine.base.GameCanvas;

public final class ItemList extends ListBase {
    public final void handleKey() {

        ListItem item = getSelectedItem();
        if (item instanceof ImageListItem) {
            ImageListItem imageItem = (ImageListItem) getSelectedItem();
            if (imageItem != null) {
                imageItem.text.focused = false;
                // A negative inner index, left by a pointer event, is clamped back into range
                // before navigation.
                if (imageItem.text.selIndex < 0) {
                    imageItem.text.clampSelection();
                }
            }
            // The selected row is read again after this call because the base handling may move
            // the selection to another row.
            super.handleKey();

            item = getSelectedItem();
            if (item instanceof ImageListItem) {
                imageItem = (ImageListItem) getSelectedItem();
                if (imageItem != null) {
                    imageItem.text.focused = true;
                    // Left and right then move the inner selection and stop.
                    if (GameCanvas.lastKey == Canvas.LEFT) {
                        // The inner index is changed directly, then scrollToSelection brings that
                        // entry into view.
                        imageItem.text.selIndex--;
                        imageItem.text.scrollToSelection();
                        return;
                    }
                    if (GameCanvas.lastKey == Canvas.RIGHT) {
                        imageItem.text.selIndex++;
                        imageItem.text.scrollToSelection();
                        return;
                    }
                }
            }
        } else if (item instanceof TextAreaItem) {
            TextAreaItem textAreaItem = (TextAreaItem) getSelectedItem();
            if (textAreaItem != null) {
                textAreaItem.textBlock.focused = false;
                if (textAreaItem.textBlock.selIndex < 0) {
                    textAreaItem.textBlock.clampSelection();
                }
            }
            super.handleKey();
            item = getSelectedItem();
            if (item instanceof TextAreaItem) {
                textAreaItem = (TextAreaItem) getSelectedItem();
                if (textAreaItem != null) {
                    textAreaItem.textBlock.focused = true;
                    if (GameCanvas.lastKey == Canvas.LEFT) {
                        textAreaItem.textBlock.selIndex--;
                        textAreaItem.textBlock.scrollToSelection();
                        return;
                    }
                    if (GameCanvas.lastKey == Canvas.RIGHT) {
                        textAreaItem.textBlock.selIndex++;
                        textAreaItem.textBlock.scrollToSelection();
                        return;
                    }
                }
            }
        } else {
            // Rows without an inner list move by one on down and up.
            if (GameCanvas.lastKey == Canvas.DOWN) {
                setSelectedIndex(selIndex + 1);

                return;
            }
            if (GameCanvas.lastKey == Canvas.UP) {
                setSelectedIndex(selIndex - 1);

            }
        }
    }

    public final void pointerPressed() {
        // The inner selection goes to -1 before the base list handles the press.
        clearItemSelection();
        super.pointerPressed();
    }

    public final void pointerReleased() {
        clearItemSelection();
        super.pointerReleased();
    }

    /**
     * Sets the inner selection of the selected row to -1 for both row kinds that hold a text list;
     * other rows and an empty selection are left alone.
     */
    private void clearItemSelection() {
        ListItem item = getSelectedItem();
        if (item == null) {
            return;
        }
        if (item instanceof TextAreaItem) {
            ((TextAreaItem) item).textBlock.setSelectedIndex(-1);
            return;
        }
        if (item instanceof ImageListItem) {
            ((ImageListItem) item).text.setSelectedIndex(-1);
        }
    }

    public final void paintItem(ListItem item, Graphics g) {
        g.setFont(font);
        // In full-row mode, the focused row uses paintSelected and every other row uses plain
        // paint.
        if (fullRows) {
            if (focusedItem == item) {
                item.paintSelected(g);
            } else {
                item.paint(g);
            }
            //最后一项下面不画分隔线
            boolean isLast = false;
            // A linear search of allItems finds this row's index. With 5 items, the row at index 4
            // is last and gets no line.
            int itemCount = allItems.size();
            if (itemCount != 0) {
                int index = -1;
                for (int i = 0; i < itemCount; i++) {
                    if (item == allItems.elementAt(i)) {
                        index = i;
                        break;
                    }
                }
                isLast = index == itemCount - 1;
            }
            if (!isLast) {
                // The current colour is saved and restored so the separator colour does not affect
                // later painting.
                int color = g.getColor();
                g.setColor(0xc1d5e0);

                // The line runs along the row's bottom edge across the full list width.
                g.drawLine(0, item.y + item.height, listWidth, item.y
                        + item.height);
                g.setColor(color);
            }
            return;
        }
        // Outside full-row mode there are no separators, only the focused and unfocused painters.
        if (focusedItem == item) {
            item.paintFocused(g);
            return;
        }
        item.paintUnfocused(g);
    }
}
