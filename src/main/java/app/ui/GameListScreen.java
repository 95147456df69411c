/*
 * Shows one page of rooms fetched through GameManager as a scrolling list. Row 0 pairs the first
 * room's logo with its text, and later rows are text only. Every row carries a headline, an online
 * count and a "下载" button; confirming that button opens the room's download URL. When a pager row
 * is confirmed, the screen changes the static page number and rebuilds itself on a ReloadThread.
 * The static paging fields are shared by every instance, so a new screen resumes on the last page
 * shown.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameListScreen extends TitledScreen {
    /**
     * Starts at 1 and is replaced by the page number the manager reports after each fetch.
     */
    private static int currPage = 1;
    private static int countPerPage = 10;
    /**
     * Copied from GameManager after each fetch and passed to UiUtil.addPager along with pageCount.
     */
    private static int roomCount = 0;
    private static int pageCount = 0;
    private Image logoImage = null;
    public ListBase itemList;
    /**
     * Null means not loaded: loadRooms fetches only while this is null, so a reload must clear it
     * first.
     */
    public Vector rooms;

    public GameListScreen() {

        buttonLabels[0] = "";
        buttonLabels[1] = "返回游戏";
        viewMode = 2;
        // The rooms and the logo must be loaded before buildList, which reads both.
        loadRooms();
        buildList();
        addItem(itemList);
        itemList.focused = true;
        itemList.setSelectedIndex(0);
    }

    /**
     * Builds a fresh ItemList on each call, with one row per room at the same index.
     * onItemSelected relies on that index match to find the room's download URL.
     */
    void buildList() {
        itemList = new ItemList();
        itemList.setItemWidth(contentWidth);
        itemList.enabled = true;
        itemList.setBounds(contentX, contentY, contentWidth, contentHeight);


        int rowCount = rooms.size();
        for (int i = 0; i < rowCount; i++) {
            RoomInfo room = (RoomInfo) rooms.elementAt(i);
            if (i == 0) {
                ImageListItem imageListItem = new ImageListItem();
                imageListItem.verticalPadding = 6;
                imageListItem.leftPadding = 0;
                imageListItem.rightPadding = 0;
                imageListItem.iconGap = 0;
                imageListItem.highlighted = false;

                // Only the first row gets an icon, and loadRooms fetches only the first room's
                // logo.
                imageListItem.icon = UiUtil.scaleImage(logoImage);


                imageListItem.updateHeight();
                // The width must be set before layoutText, which takes the text width from it.
                imageListItem.width = itemList.width;


                TextList textList = new TextList();
                textList.marginTop = 0;
                textList.marginLeft = 2;
                textList.marginRight = 2;
                textList.marginBottom = 2;
                textList.indent = 0;
                textList.font = Fonts.labelFont;
                textList.wrapping = false;
                // This first layout gives textList its width, so addHeadline can fit the title to
                // textList.width.
                imageListItem.layoutText(textList);

                UiUtil.addHeadline(textList, room.title, textList.width, 0x59a9de);
                textList.setText("有" + room.onlineCount + "人在玩", Fonts.labelFont);

                textList.addButton("下载");
                // Copying the new button into items makes it a selectable entry; onItemSelected
                // treats inner index 0 as this button.
                textList.items.addElement(textList.allItems.lastElement());
                textList.focused = false;
                textList.setSelectedIndex(0);


                // Laid out again now that the text has content, so the row height follows
                // contentHeight.
                imageListItem.layoutText(textList);

                itemList.addItem(imageListItem);


                // Laid out once more after addItem, so the text bounds are recomputed from the
                // row's y as it stands after being added.
                imageListItem.layoutText(textList);


            } else {
                TextAreaItem textAreaItem = new TextAreaItem();
                textAreaItem.verticalPadding = 6;
                textAreaItem.leftMargin = 0;
                textAreaItem.width = itemList.width;

                TextList textList = new TextList();
                textList.marginLeft = 2;
                textList.marginRight = 6;
                textList.marginBottom = 6;
                textList.indent = 0;
                textList.font = Fonts.labelFont;
                textList.wrapping = false;
                textAreaItem.layoutText(textList);
                UiUtil.addHeadline(textList, room.title, textList.width, 0x59a9de);
                textList.setText("有" + room.onlineCount + "人在玩", Fonts.labelFont);
                textList.addButton("下载");
                textList.items.addElement(textList.allItems.lastElement());
                textList.focused = false;
                textList.setSelectedIndex(0);
                textAreaItem.layoutText(textList);
                itemList.addItem(textAreaItem);
                // The x is set only after the row is added.
                textAreaItem.x = contentX;

                textAreaItem.layoutText(textList);


            }
        }
        // With no rooms, a placeholder takes the pager's place and no pager is added.
        if (rooms.size() == 0) {
            // The placeholder's byte argument is width / 40, so a width of 360 gives 9.
            itemList.addItem(UiUtil.createPlaceholder(itemList.width, (byte) (width / 40)));
            return;
        }
        System.out.println("+++++++++++++" + roomCount + "_______" + pageCount);
        UiUtil.addPager(itemList, width, roomCount, pageCount);

    }

    /**
     * The caller has already changed currPage. The manager is told that a reload is starting
     * before the rebuild runs on another thread.
     */
    private void reloadPage() {
        GameManager.instance.prepareReload();
        new ReloadThread(this).start();
    }

    /**
     * Fetches only while rooms is null, so calling it repeatedly is cheap once a page is loaded.
     * The logo cache is created lazily the first time it is needed.
     */
    void loadRooms() {
        if (GameManager.logoCache == null) {
            GameManager.initLogoCache();
        }
        if (rooms == null) {
            rooms = GameManager.fetchRooms(currPage, countPerPage);
            roomCount = GameManager.roomCount;
            // The server serves the nearest page there is, and says how many there are.
            currPage = GameManager.currentPage;
            pageCount = GameManager.pageCount;
            // Only the first room's logo is fetched. If the fetch fails or throws, the bundled
            // blank logo is used instead.
            if (rooms.size() > 0) {
                String url = ((RoomInfo) rooms.elementAt(0)).logoUrl;
                System.out.println(url);
                Image image;
                try {
                    image = GameManager.fetchImage(url);
                } catch (Exception e) {
                    image = null;
                }
                if (image != null) {
                    logoImage = image;
                } else {
                    logoImage = UiUtil.loadImage("/res/blankLogo.png");
                }

            }

        }
    }

    /**
     * Forces focus onto the list before forwarding the key, so it always handles navigation.
     */
    public final void onKeyAction() {
        super.onKeyAction();
        itemList.focused = true;
        itemList.handleKey();
    }

    public final void onItemSelected(Object source, int index) {
        super.onItemSelected(source, index);
        if (source == this.itemList) {
            ListItem selectedItem = itemList.getSelectedItem();
            // Type 0 rows are room rows. Row 0 is cast to ImageListItem and every later row to
            // TextAreaItem, matching how buildList created them.
            switch (selectedItem.type) {
                case 0:
                    if (itemList.selIndex == 0) {
                        if (((ImageListItem) itemList.getSelectedItem()).text.selIndex == 0) {
                            String url = ((RoomInfo) rooms.elementAt(itemList.selIndex)).downloadUrl;
                            UiUtil.openGame(GameManager.mainMidlet, url);
                        }
                    } else {
                        if (((TextAreaItem) itemList.getSelectedItem()).textBlock.selIndex == 0) {
                            String url = ((RoomInfo) rooms.elementAt(itemList.selIndex)).downloadUrl;
                            UiUtil.openGame(GameManager.mainMidlet, url);
                        }
                    }
                    return;

                // Type 1 rows are pager rows, read as TextAreaItems whose selected inner entry
                // holds the page label.
                case 1:
                    System.out.println("1111111111111111 ");
                    TextAreaItem item = (TextAreaItem) selectedItem;
                    // A label equal to "上一页" (previous page) steps back; any other label is taken
                    // as the next-page control.
                    if (((ListItem) item.textBlock.items.elementAt(item.textBlock.selIndex)).label.equals("上一页")) {
                        currPage--;
                        reloadPage();
                        return;
                    }
                    System.out.println("22222222222222222222");
                    currPage++;
                    reloadPage();
                    return;
            }
        }
    }
}
