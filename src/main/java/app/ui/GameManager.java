package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import engine.base.GameCanvas;
import engine.base.GameScreen;

/**
 * Runs the game-center panels: panels[0] is the room list, panels[1] a message over it. Input goes
 * to the top panel; the list is built on its own thread, since it loads from the server.
 */
public class GameManager extends GameScreen implements Runnable {
    /**
     * The action id sent through pendingId; onUpdate starts loading the list when it sees this id.
     */
    public static final int SHOW_LIST = 1;

    public static boolean debugMode;
    public static boolean autoStart;
    public static MIDlet mainMidlet;
    public static GameManager instance;
    /**
     * Index 1 is drawn after index 0, so a message covers the list, and it takes the input while
     * it is set.
     */
    public static BaseScreen[] panels = new BaseScreen[2];
    /**
     * Logos already fetched, by address.
     */
    public static Hashtable logoCache;
    /**
     * Set by fetchRooms: the number of rooms, of pages, and the page served.
     */
    public static int roomCount;
    public static int pageCount;
    public static int currentPage;
    /**
     * What the display showed before init opened the list; null when the list runs alone.
     */
    static Displayable returnTo;
    /**
     * Volatile, because the loader thread writes it while the canvas thread reads it in prepare
     * and onRender.
     */
    private volatile boolean loading;

    /**
     * Draws nothing until the first action has run; mainMidlet is not set yet here.
     */
    public GameManager() {
        instance = this;
        activeId = -1;
        // With autoStart set, the list loads on the first update even when init is not called.
        if (autoStart) {
            pendingId = SHOW_LIST;
        }
    }

    public static void initLogoCache() {
        logoCache = new Hashtable();
    }

    /**
     * Asks the server for one page (from 1); it answers with the counts, then a line per room.
     * When the rooms cannot be loaded, a message says so and the page is empty.
     */
    public static Vector fetchRooms(int page, int perPage) {
        Vector rooms = new Vector();
        // A page below 1 is requested as page 1.
        String[] lines = GameCenterClient.request("rooms?page=" + (page < 1 ? 1 : page) + "&size=" + perPage);
        if (lines == null || lines.length == 0) {
            // The counts are reset, so the pager shows an empty first page.
            roomCount = 0;
            pageCount = 0;
            currentPage = 1;
            MessageScreen message = new MessageScreen();
            message.setMessage("游戏列表加载失败，请检查网络后重试");
            panels[1] = message;
            return rooms;
        }
        // The first line holds three space-separated counts. Example: "25 3 1" means 25 rooms, 3
        // pages, page 1.
        String[] counts = GameCenterClient.split(lines[0], ' ');
        roomCount = Integer.parseInt(counts[0]);
        pageCount = Integer.parseInt(counts[1]);
        currentPage = Integer.parseInt(counts[2]);
        for (int i = 1; i < lines.length; i++) {
            // Each room line is tab-separated: title, online count, download link, logo address.
            String[] fields = GameCenterClient.split(lines[i], '\t');
            RoomInfo room = new RoomInfo();
            // The headline is shown from title, and downloadUrl is the link 下载 opens.
            room.title = fields[0];
            room.onlineCount = fields[1];
            room.downloadUrl = fields[2];
            room.logoUrl = fields[3];
            rooms.addElement(room);
        }
        return rooms;
    }

    public static Image fetchImage(String url) throws Exception {
        // initLogoCache must run first, because only it creates the cache.
        Image image = (Image) logoCache.get(url);
        if (image == null) {
            byte[] data = GameCenterClient.download(url);
            // A failed download is not cached, so the next call tries again.
            if (data == null) {
                return null;
            }
            // Data that cannot be decoded throws to the caller and is not cached.
            image = Image.createImage(data, 0, data.length);
            logoCache.put(url, image);
        }
        return image;
    }

    /**
     * 返回游戏: back to what init covered, or, when the list runs alone, the MIDlet ends.
     */
    public static void goBack() {
        if (returnTo != null) {
            Display.getDisplay(mainMidlet).setCurrent(returnTo);
            return;
        }
        // Stops the canvas loop before the MIDlet ends.
        GameCanvas.stopped = true;
        mainMidlet.notifyDestroyed();
    }

    public void prepareReload() {
        loading = true;
    }

    public void finishLoad() {
        loading = false;
    }

    public void prepare() {
        // While a message is shown, it takes the input instead of the list.
        BaseScreen panel = panels[1] != null ? panels[1] : panels[0];
        // No input is handled while the list is loading.
        if (loading || panel == null) {
            return;
        }
        if (GameCanvas.lastKey != 0) {
            panel.onKeyAction();
        }
        if (GameCanvas.pointerUp) {
            panel.handlePointerReleased();
        }
    }

    public void onUpdate(int action) {
        if (action == SHOW_LIST) {
            // loading is set before the thread starts, so the next frame already shows the loading
            // text.
            prepareReload();
            new Thread(this).start();
        }
    }

    /**
     * Builds the room list.
     */
    public void run() {
        try {
            // The finally clears loading even when building the list throws, so input and drawing
            // resume.
            panels[0] = new GameListScreen();
        } finally {
            finishLoad();
        }
    }

    public void onRender(Graphics g) {
        if (loading) {
            // The loading frame shows the old list, or white, with the text over it. Children and
            // the message are not drawn.
            g.setClip(0, 0, width, height);
            if (panels[0] != null) {
                panels[0].paint(g);
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
            }
            g.setFont(Fonts.labelFont);
            g.setColor(0x3296d4);
            g.drawString("加载中...", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        // For each panel, its frame is drawn, then its children; panel 0 comes before panel 1.
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                panels[i].paint(g);
                panels[i].paintOverlay(g);
            }
        }
    }
}
