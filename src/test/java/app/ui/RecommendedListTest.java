/*
 * Runs the recommended-games list MIDlet on its own against a local game-center server and
 * inspects its panels through reflection. One server serves room data from a file for the whole
 * class, and each test starts a fresh MIDlet that points at it. The list, message and row helpers
 * read GameManager's static panels and the list's items. hit and turnPage drive the UI with key
 * presses, and most checks poll with until, because the list and its logos arrive over the network
 * after the screen is first drawn.
 */
package app.ui;

import static harness.MidletHarness.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gamecenter.GameCenterServer;
import harness.MidletHarness;

/** The recommended-games list run alone (MainMidlet) against the game-center stand-in. */
public class RecommendedListTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests read the real one back through
        // server.getAddress().getPort().
        server = GameCenterServer.start(0, "stubs/gamecenter/rooms.txt");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static MidletHarness open(int port) throws Exception {
        // The extra argument sets GameCenter-Url, so the MIDlet loads its list from the local
        // server on the given port.
        MidletHarness phone = MidletHarness.start("MainMidlet", "GameCenter-Url: http://127.0.0.1:" + port + "/");
        assertTrue(until(() -> list(phone) != null, 10000));
        return phone;
    }

    /** panels[0] once it is built and not reloading. */
    private static Object list(MidletHarness phone) throws Exception {
        // list answers null while loading is true, so a caller that polls until it is non-null
        // also waits out a reload, such as one after a page turn.
        boolean loading = (Boolean) get(phone.get("app.ui.GameManager", "instance"), "loading");
        return loading ? null : ((Object[]) phone.get("app.ui.GameManager", "panels"))[0];
    }

    private static Object message(MidletHarness phone) throws Exception {
        return ((Object[]) phone.get("app.ui.GameManager", "panels"))[1];
    }

    /** The texts of a row of the list. */
    private static String row(MidletHarness phone, int index) throws Exception {
        Object row = ((Vector<?>) get(get(list(phone), "itemList"), "items")).elementAt(index);
        // A row is either an ImageListItem, with its text in the text field, or another kind with
        // a textBlock. The labels are joined with spaces and trimmed, which gives strings such as
        // "星际快递 有1285人在玩 下载".
        Object text = row.getClass().getName().equals("app.ui.ImageListItem") ? get(row, "text") : get(row, "textBlock");
        StringBuilder labels = new StringBuilder();
        for (Object item : (Vector<?>) get(text, "allItems")) {
            labels.append(get(item, "label")).append(' ');
        }
        return labels.toString().trim();
    }

    /** The engine reads keys once a frame, so a key is held for longer than one. */
    private static void hit(MidletHarness phone, int key) throws Exception {
        phone.press(key);
        Thread.sleep(150);
        phone.release(key);
    }

    private static void turnPage(MidletHarness phone, int key, String pager) throws Exception {
        // Ten DOWN presses from the top row reach row 10, the pager row below the ten games. The
        // given key then picks the pager's previous or next choice and FIRE starts the load; the
        // wait ends when row 10 shows the expected page label.
        for (int i = 0; i < 10; i++) {
            hit(phone, DOWN);
        }
        hit(phone, key);
        hit(phone, FIRE);
        assertTrue(until(() -> row(phone, 10).startsWith(pager), 10000));
    }

    @Test
    public void showsTheFirstPageWithTheFirstRoomsLogo() throws Exception {
        try (MidletHarness phone = open(server.getAddress().getPort())) {
            assertEquals("星际快递 有1285人在玩 下载", row(phone, 0));
            assertEquals("坦克大战营 有452人在玩 下载", row(phone, 9));
            // 23 games at ten rows a page make three pages, so the first page reports 1 of 3.
            assertEquals("第1/3页 共23款 上一页 下一页", row(phone, 10));
            // Only the RGB part of the pixel is compared, because the mask drops alpha. The pixel
            // is polled for up to 3 s, since the logo image can appear after the text rows.
            assertTrue(until(() -> (phone.screen().getRGB(20, 50) & 0xffffff) == 0xe05a47, 3000));
        }
    }

    @Test
    public void pagerLoadsTheNextAndThePreviousPage() throws Exception {
        try (MidletHarness phone = open(server.getAddress().getPort())) {
            turnPage(phone, RIGHT, "第2/3页");
            assertEquals("围棋小馆 有410人在玩 下载", row(phone, 0));
            turnPage(phone, LEFT, "第1/3页");
            assertEquals("星际快递 有1285人在玩 下载", row(phone, 0));
        }
    }

    @Test
    public void downloadHandsTheRoomsLinkToThePhone() throws Exception {
        try (MidletHarness phone = open(server.getAddress().getPort())) {
            hit(phone, DOWN);
            hit(phone, FIRE);
            // The harness adds to phone.urls each URL that the MIDlet hands to the phone, so the
            // test waits until one has arrived.
            assertTrue(waitFor(() -> !phone.urls.isEmpty(), 3000));
            assertEquals("http://wap.example.com/game/2.jad", phone.urls.get(0));
        }
    }

    @Test
    public void backToGameEndsTheMidletRunningAlone() throws Exception {
        try (MidletHarness phone = open(server.getAddress().getPort())) {
            // When the list runs alone, the back key ends the MIDlet itself instead of returning
            // to a game.
            hit(phone, RIGHT_SOFT);
            assertTrue(waitFor(phone::ended, 3000));
        }
    }

    @Test
    public void withTheServerDownAMessageSaysSoAndAKeyClosesIt() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it, so the MIDlet's request fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (MidletHarness phone = open(port)) {
            // panels[1] holds the message panel; its first child is the text whose first label is
            // checked.
            Object text = ((Vector<?>) get(message(phone), "children")).elementAt(0);
            assertEquals("游戏列表加载失败，请检查网络后重试", get(((Vector<?>) get(text, "allItems")).elementAt(0), "label"));
            hit(phone, FIRE);
            // Once FIRE dismisses the message, panels[1] becomes null and the list has a single
            // placeholder row in place of any games.
            assertTrue(until(() -> message(phone) == null, 3000));
            assertEquals("暂无游戏", get(((Vector<?>) get(get(list(phone), "itemList"), "items")).elementAt(0), "label"));
        }
    }
}
