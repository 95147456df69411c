package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.base.GameCanvas;

/**
 * Client of the game-center server: HTTP GETs below the address in the JAD property
 * GameCenter-Url, answered with UTF-8 lines. No call throws: a failure gives null, false or no
 * session.
 */
public final class GameCenterClient {
    /**
     * Read through the MIDlet in request; without this property every request gives null.
     */
    public static final String URL_PROPERTY = "GameCenter-Url";

    /**
     * The session the server gave at login; null while logged out.
     */
    public static Object session;
    /**
     * Sent only at login, so configure must run before login for these values to be used.
     */
    private static int appId;
    private static String channelId;
    private static String appKey;
    private static GameCanvas canvas;

    public static void configure(int appId, String channelId, String appKey) {
        GameCenterClient.appId = appId;
        GameCenterClient.channelId = channelId;
        GameCenterClient.appKey = appKey;
    }

    /**
     * The first code is the key that gives 99, the second the one that gives 98 (返回游戏).
     */
    public static void setSoftKeys(int rightSoft, int leftSoft) {
        GameCanvas.keyRightSoft = rightSoft;
        GameCanvas.keyLeftSoft = leftSoft;
    }

    /**
     * Synchronized, so two callers cannot both log in. An existing session returns at once. A
     * failed or empty reply leaves session null.
     */
    public static synchronized void login() {
        if (session != null) {
            return;
        }
        // The texts are percent-encoded; appId is a number and is sent as it is.
        String[] reply = request("login?appId=" + appId + "&channel=" + encode(channelId) + "&key=" + encode(appKey));
        if (reply != null && reply.length > 0) {
            // The session is the reply's first line.
            session = reply[0];
        }
    }

    /**
     * Sends the score to the board; a refused session is dropped so the next upload logs in again.
     */
    public static boolean submitScore(int score, String name) {
        // Read once, so the check and the request use the same session even if another thread
        // changes it.
        Object current = session;
        if (current == null) {
            return false;
        }
        // Any null reply drops the session, whether the network or the server caused it.
        if (request("score?session=" + encode(current.toString()) + "&board=" + encode(name) + "&score=" + score) == null) {
            session = null;
            return false;
        }
        return true;
    }

    /**
     * Opens the room list over the MIDlet's display; 返回游戏 comes back to what it showed.
     */
    public static void init(MIDlet mid) {
        // Must be set before the canvas thread starts, because request reads the server address
        // through it.
        GameManager.mainMidlet = mid;
        Display display = Display.getDisplay(mid);
        // Taken before setCurrent, so this holds the screen shown before the list.
        GameManager.returnTo = display.getCurrent();
        // The canvas and its thread are created only once; later calls reuse them and queue the
        // list again.
        if (canvas == null) {
            canvas = new GameCanvas();
            // Reuses an existing GameManager; a new one sets instance itself in its constructor.
            GameCanvas.setScreen(GameManager.instance != null ? GameManager.instance : new GameManager());
            new Thread(canvas).start();
        }
        // instance is non-null here, because the branch above has always created one.
        GameManager.instance.pendingId = GameManager.SHOW_LIST;
        display.setCurrent(canvas);
    }

    /**
     * The reply's lines to a request below the server's address, or null when it fails.
     */
    static String[] request(String path) {
        MIDlet midlet = GameManager.mainMidlet;
        String base = midlet == null ? null : midlet.getAppProperty(URL_PROPERTY);
        if (base == null) {
            return null;
        }
        // The path is appended directly, so the property must end with the separator the paths
        // need.
        byte[] data = download(base + path);
        if (data == null) {
            return null;
        }
        try {
            // A reply that ends in a newline gives no empty last line.
            return split(new String(data, "UTF-8"), '\n');
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The body of a GET answered with 200, or null.
     */
    static byte[] download(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            // Any status other than 200 gives null, and the body is not read.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream; the loop also stops if it returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            UiUtil.log("game center: " + e);
            return null;
        } finally {
            // Errors while closing are ignored, so the result or null decided above still stands.
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The parts between separators; a trailing empty part is dropped.
     */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Example: "a\nb\n" gives {"a", "b"}, "a\n\nb" gives {"a", "", "b"}, and "" gives an empty
        // array.
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Percent-encodes the text's UTF-8 bytes for a query.
     */
    private static String encode(String text) {
        // null becomes an empty value rather than the text "null".
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masked to 0-255, so bytes of non-ASCII characters do not come out negative.
                int b = bytes[i] & 0xff;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                    out.append((char) b);
                } else {
                    // Example: a space (0x20) becomes %20. Each UTF-8 byte of a multi-byte
                    // character gets its own %XX.
                    out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (Exception e) {
        }
        return out.toString();
    }
}
