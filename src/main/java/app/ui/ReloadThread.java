/*
 * Rebuilds a GameListScreen off the calling thread. It clears rooms so loadRooms fetches again,
 * swaps in a new item list, clamps the selection, and then tells the manager that loading has
 * finished.
 */
package app.ui;

final class ReloadThread extends Thread {
    private GameListScreen screen;

    ReloadThread(GameListScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        screen.rooms = null;
        screen.loadRooms();
        screen.children.removeElement(screen.itemList);
        screen.buildList();
        screen.addItem(screen.itemList);
        screen.itemList.focused = true;
        screen.itemList.clampSelection();
        GameManager.instance.finishLoad();
    }
}
