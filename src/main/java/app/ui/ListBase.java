package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.base.GameCanvas;

/**
 * A scrolling list: allItems are painted, items can be selected. Rows added with addItem stack
 * downwards; text lines start a new line and buttons follow on the last line.
 */
public class ListBase extends Widget {
    public boolean focused;
    public boolean enabled;
    public boolean fullRows;
    public boolean locked;
    public boolean scrollable;
    public boolean wrapping;
    /**
     * -1 means nothing is selected. The index counts into items, not into allItems.
     */
    public int selIndex = -1;
    public int scrollOffset;
    /**
     * scrollOffset should stay between these values, from 0 to contentHeight - height; updateRange
     * sets them.
     */
    public int scrollMin;
    public int scrollMax;
    public int contentHeight;
    public int blockHeight;
    public int listWidth;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;
    public int indent;
    /**
     * items holds only the selectable rows. allItems holds everything painted, in the order it was
     * added.
     */
    public Vector items;
    public Vector allItems;
    public Font font;
    public ListItem focusedItem;
    public SelectionListener listener;

    public ListBase() {
        init();
    }

    protected void init() {
        items = new Vector();
        allItems = new Vector();
        fullRows = true;
        font = Fonts.defaultFont;
    }

    /**
     * Only an enabled list takes the focus.
     */
    public boolean isFocusable() {
        return enabled;
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The scroll range depends on height, so it is worked out again on every resize.
        updateRange();
    }

    public void setItemWidth(int width) {
        listWidth = width;
    }

    /**
     * The list's height follows the row that holds it.
     */
    public void setLineHeight(int height) {
        this.height = height;
        updateRange();
    }

    /**
     * -1 clears the selection; an index past the end selects the last item.
     */
    public void setSelectedIndex(int index) {
        // On an empty list this gives -1, which clears the selection.
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        if (index < 0) {
            selIndex = -1;
            focusedItem = null;
            return;
        }
        selIndex = index;
        focusedItem = (ListItem) items.elementAt(index);
    }

    public ListItem getSelectedItem() {
        if (selIndex < 0 || selIndex >= items.size()) {
            return null;
        }
        return (ListItem) items.elementAt(selIndex);
    }

    public void clampSelection() {
        // A cleared selection becomes the first item; on an empty list it stays at -1.
        setSelectedIndex(selIndex < 0 ? 0 : selIndex);
    }

    public void scrollToSelection() {
        updateScroll();
    }

    /**
     * Clamps the selection, then scrolls just enough to show the selected item.
     */
    public void updateScroll() {
        clampSelection();
        if (focusedItem == null) {
            return;
        }
        // Example: an item at y 120 with height 20, in a view 100 high at offset 0, sets the
        // offset to 40. The item's bottom then meets the view's bottom.
        if (focusedItem.y < scrollOffset) {
            scrollOffset = focusedItem.y;
        } else if (focusedItem.y + focusedItem.height > scrollOffset + height) {
            scrollOffset = focusedItem.y + focusedItem.height - height;
        }
        // Capped, so the view never scrolls past the end of the content.
        if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
        }
    }

    /**
     * Up and down move the selection, fire confirms it; left and right are left to subclasses.
     */
    public void handleKey() {
        switch (GameCanvas.lastKey) {
            case Canvas.UP:
                // UP at the first item keeps the selection; it does not wrap to the end.
                if (selIndex > 0) {
                    setSelectedIndex(selIndex - 1);
                }
                scrollToSelection();
                break;
            case Canvas.DOWN:
                // From -1 this selects item 0. At the last item it stays there, since
                // setSelectedIndex caps the index.
                setSelectedIndex(selIndex + 1);
                scrollToSelection();
                break;
            case Canvas.FIRE:
                // The reported index can be -1 on an empty list.
                notifySelect(true);
                break;
            default:
                break;
        }
    }

    public void pointerReleased() {
        handlePointer();
    }

    /**
     * Selects the row under the pointer, lets it handle the tap and confirms it. The row reads the
     * pointer's y in list coordinates from GameCanvas.pendingKey.
     */
    public void handlePointer() {
        // Both the pointer and the list box are in screen coordinates.
        if (!UiUtil.contains(GameCanvas.pointerX, GameCanvas.pointerY, x, y, width, height)) {
            return;
        }
        // Content is drawn shifted up by scrollOffset, so it is added back. Example: y 50, pointer
        // 70, offset 40 gives row position 60.
        int py = GameCanvas.pointerY - y + scrollOffset;
        for (int i = 0; i < items.size(); i++) {
            ListItem row = (ListItem) items.elementAt(i);
            if (py >= row.y && py < row.y + row.height) {
                setSelectedIndex(i);
                // Here pendingKey carries a list coordinate for the row to read, not a key code.
                GameCanvas.pendingKey = py;
                row.pointerReleased();
                notifySelect(true);
                return;
            }
        }
    }

    /**
     * Tells the listener, or else the owner screen, which item is selected.
     */
    public void notifySelect(boolean confirmed) {
        SelectionListener l = listener;
        // An explicit listener takes precedence over the parent screen.
        if (l == null && parent instanceof SelectionListener) {
            l = (SelectionListener) parent;
        }
        if (l != null) {
            l.onItemSelected(this, selIndex);
        }
    }

    /**
     * Adds a selectable row under the others.
     */
    public void addItem(ListItem item) {
        // Unlike place, this ignores the margins and stacks the row at the current content height.
        item.y = contentHeight;
        allItems.addElement(item);
        items.addElement(item);
        contentHeight += item.height;
        // blockHeight always equals contentHeight after an item is added.
        blockHeight = contentHeight;
        updateRange();
    }

    public ListItem addText(String text) {
        return addLine(text, font);
    }

    /**
     * Adds the text on a new line, wrapped to the width when wrapping is set.
     */
    public void setText(String text, Font font) {
        if (!wrapping) {
            addLine(text, font);
            return;
        }
        // The wrap width is the list width minus the side margins, so set the bounds before
        // calling this.
        String[] lines = UiUtil.wrapText(text, font, width - marginLeft - marginRight);
        for (int i = 0; i < lines.length; i++) {
            addLine(lines[i], font);
        }
    }

    /**
     * Adds a button after the last item; the caller makes it selectable.
     */
    public void addButton(String label) {
        ListItem button = new ListItem();
        button.label = label;
        button.font = font;
        // Adds 8 pixels of width and 4 of height around the label. The button goes into allItems
        // only.
        place(button, font.stringWidth(label) + 8, font.getHeight() + 4, false);
    }

    private ListItem addLine(String text, Font font) {
        ListItem line = new ListItem();
        line.label = text;
        line.font = font;
        place(line, font.stringWidth(text), font.getHeight(), true);
        return line;
    }

    private void place(ListItem item, int w, int h, boolean newLine) {
        // Placement follows the last painted item, whether addItem or place added it.
        ListItem last = allItems.isEmpty() ? null : (ListItem) allItems.lastElement();
        if (last == null) {
            // Only the first item gets indent; later new lines start at marginLeft.
            item.x = marginLeft + indent;
            item.y = marginTop;
        } else if (newLine || last.x + last.width + 4 + w > width - marginRight) {
            item.x = marginLeft;
            item.y = contentHeight - marginBottom;
        } else {
            item.x = last.x + last.width + 4;
            item.y = last.y;
        }
        item.width = w;
        item.height = h;
        allItems.addElement(item);
        // contentHeight only grows; it always includes marginBottom below the lowest item.
        if (item.y + h + marginBottom > contentHeight) {
            contentHeight = item.y + h + marginBottom;
        }
        blockHeight = contentHeight;
        updateRange();
    }

    private void updateRange() {
        scrollMin = 0;
        // Example: content 300 high in a view 100 high gives scrollMax 200; content that fits
        // gives 0.
        scrollMax = contentHeight > height ? contentHeight - height : 0;
        scrollable = scrollMax > 0;
    }

    /**
     * Paints the items inside the list's box, moved up by the scroll offset.
     */
    public void paint(Graphics g) {
        // The caller's clip is saved, so it can be restored after the list's clip narrows it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip; it does not replace it.
        g.clipRect(x, y, width, height);
        g.translate(x, y - scrollOffset);
        for (int i = 0; i < allItems.size(); i++) {
            paintItem((ListItem) allItems.elementAt(i), g);
        }
        // Undoes the translate above exactly; the items paint in list coordinates.
        g.translate(-x, scrollOffset - y);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Paints the items at the list's position, for a list held inside a row.
     */
    public void paintText(Graphics g) {
        // There is no clip and no scroll here; every item is drawn at the list's position.
        g.translate(x, y);
        for (int i = 0; i < allItems.size(); i++) {
            paintItem((ListItem) allItems.elementAt(i), g);
        }
        g.translate(-x, -y);
    }

    /**
     * Selectable items are drawn as buttons, filled while selected in a focused list.
     */
    public void paintItem(ListItem item, Graphics g) {
        // Only selectable items get a box. Plain text keeps the colour it was given.
        if (items.contains(item)) {
            g.setColor(0x3296d4);
            if (focused && item == focusedItem) {
                g.fillRect(item.x, item.y, item.width, item.height);
                // For a selectable item, the label colour is overwritten here on every paint.
                item.color = 0xffffff;
            } else {
                g.drawRect(item.x, item.y, item.width - 1, item.height - 1);
                item.color = 0x3296d4;
            }
        }
        item.paint(g);
    }
}
