/*
 * Full-screen canvas whose run loop drives the game at about one frame per 100 ms. Input callbacks
 * only record state in static fields. Each frame, run turns the key pressed since the last frame
 * into keyActive, lastKey, keyAction and keyCode, ticks the current GameScreen and clears the
 * one-frame pointer flags. It then repaints synchronously, so paint hands the Graphics to the
 * screen's draw. Screens read the public static fields for input, size and timing.
 */
package engine.base;

import app.ui.Settings;
import app.ui.UiUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Device key codes for the soft keys; mapKeyCode and mapKeyAction report them as 98 and 99,
     * values outside the MIDP game action constants.
     */
    public static int keyRightSoft =-6 ;
    public static int keyLeftSoft =-7 ;

    public static int lastKey;
    public static int keyActive;
    public static int keyCode;
    public static int keyAction;
    public static boolean pointerDown;
    public static boolean pointerHeld;
    public static boolean pointerUp;
    public static int pointerX;
    public static int pointerY;
    public static int pendingKey = -1;
    public static boolean dragging;
    public static int lastX;
    public static int lastY;
    public static int dragStartX;
    public static int dragStartY;
    public static int prevDragX;
    public static int prevDragY;
    public static short keyHoldTicks;
    public static MIDlet midlet;
    public static String statusText = null;
    public static boolean fired;
    public static boolean stopped;
    public static boolean paused;
    public static boolean dirty;
    public static boolean halted;
    public static Image backBuffer;
    public static short screenWidth;
    public static short screenHeight;
    public static short initHeight;
    public static Graphics graphics;
    public static long frameStart;
    public static long frameTime;
    public static int frameCount;
    private static GameScreen screen;
    private static int frameMillis = 100;
    private static int heldKey;
    private static int pressedKey;
    private static int dragX;
    private static int dragY;

    /**
     * initHeight is read before full-screen mode is set, so sizeChanged can tell whether
     * full-screen mode already changed the height.
     */
    public GameCanvas() {
        initHeight = (short) getHeight();
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
    }

    public final void run() {
        while (!stopped) {
            frameCount++;
            try {
                frameStart = System.currentTimeMillis();

                // 是否从上次tick中又新按下的键.
                keyActive = 0;
                lastKey = 0;
                keyCode = 0;
                keyAction = 0;
                // heldKey and pressedKey are both cleared at the end of every frame, so any
                // keyPressed since the last frame is reported as a new press and keyHoldTicks
                // restarts at 0. A held key therefore produces input only in the first frame after
                // its press, since keyRepeated does nothing.
                if (heldKey != pressedKey) {
                    // 新的按键，并记录上次的按键.
                    heldKey = pressedKey;
                    keyActive = mapKeyAction(pressedKey);
                    keyHoldTicks = 0;
                } else if (pressedKey != 0) {
                    keyHoldTicks++;
                } else {
                    keyHoldTicks = 0;
                }
                keyAction = mapKeyAction(pressedKey);
                keyCode = mapKeyCode(pressedKey);
                if (keyActive != 0) {
                    lastKey = mapKeyCode(pressedKey);
                } else {
                    lastKey = 0;
                }
                
                // Because of this clearing, a key pressed and released within one 100 ms frame is
                // never seen: keyReleased clears pressedKey before the loop reads it.
                heldKey = 0;
                pressedKey = 0;

                if (screen != null) {
                    screen.tick();
                }

                // pointerDown and pointerUp last for exactly one tick, while pointerHeld stays set
                // until release.
                if (pointerDown) {
                    pointerDown = false;
                }
                if (pointerUp) {
                    pointerUp = false;
                }

                if (!paused) {
                    repaint();
                    serviceRepaints();
                }

                // Sleeps for the rest of the frame: a frame that took 30 ms sleeps 70 ms.
                // frameTime is measured again afterwards, so it holds the full frame length
                // including the sleep.
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < frameMillis) {
                    UiUtil.sleep(frameMillis - frameTime);
                }
                frameTime = System.currentTimeMillis() - frameStart;
            } catch (Exception e) {
                // Exceptions are caught per frame, so one failing tick does not end the loop.
                e.printStackTrace();
            }
        }
    }

    public static void setScreen(GameScreen screen) {
        GameCanvas.screen = screen;
    }

    /**
     * Adopts a new size only while screenHeight still equals the height seen before full-screen
     * mode; if full-screen mode already changed it, say from 300 to 320, later size changes are
     * ignored.
     */
    protected final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        if (initHeight == screenHeight) {
            screenHeight = (short) h;
            screenWidth = (short) w;
        }
    }

    public final void paint(Graphics g) {
        if (paused) return;

        if (screen == null) {
            return;
        }
        // Kept in a static field so that code reached from screen.draw can use the current
        // Graphics.
        GameCanvas.graphics = g;
        screen.draw(g);

        if (Settings.testNumber != null && !Settings.testNumber.equals("")) {
            graphics.setColor(0x000000);
            graphics.drawString("去掉测试号码设置接口后", 0, 20, 0);
            graphics.drawString("此提示自动消失", 0, 40, 0);
        }
    }

    /**
     * Pausing stops both the repaint in run and paint; clearing the key state keeps a key pressed
     * before hiding from firing after the canvas returns.
     */
    public final void hideNotify() {
        paused = true;
        keyAction = 0;
        heldKey = 0;
        pressedKey = 0;
    }

    public final void showNotify() {
        paused = false;
        keyAction = 0;
        heldKey = 0;
        pressedKey = 0;
    }

    public final void keyPressed(int key) {
        pressedKey = key;
    }

    private int mapKeyCode(int key) {
        if (key == 0) {
            return 0;
        }
        else if(key == keyLeftSoft){
        	return 98;
        }
        else if(key == keyRightSoft){
        	return 99;
        }
        return getGameAction(key);
    }

    public final void keyReleased(int key) {
        if (key == pressedKey) {
            pressedKey = 0;
            heldKey = 0;
        }
    }

    private int mapKeyAction(int key) {
        if (key == 0) {
            return 0;
        }
        else if(key == keyLeftSoft){
        	return 98;
        }
        else if(key == keyRightSoft){
        	return 99;
        }
        return getGameAction(key);
    }

    public final void keyRepeated(int key) {
    }

    protected final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerHeld = true;
        pointerX = x;
        pointerY = y;
        lastX = pointerX;
        lastY = pointerY;
        System.out.println(")))))))))))))))))))))))))))))))))))))pressed... x:" + pointerX
                + " y:" + pointerY);
    }

    protected final void pointerReleased(int x, int y) {
        pointerUp = true;
        pointerHeld = false;
        // A release that ends a drag clears pointerUp, so screens do not treat it as a tap.
        if (dragging) {
            dragging = false;
            pointerUp = false;
        }
        System.out.println("released... x:" + x + " y:" + y);
        pointerX = x;
        pointerY = y;
        lastX = pointerX;
        lastY = pointerY;
    }

    protected final void pointerDragged(int x, int y) {
        if (!dragging) {
            // lastX and lastY hold the press point, so the first drag event starts there; later
            // events move the previous drag point into prevDragX and prevDragY.
            prevDragX = dragStartX = lastX;
            prevDragY = dragStartY = lastY;
            System.out.println(")))))))))))))))))))))))))))))))))))))dragStartX... x:" + dragStartX
                    + " dragStartY:" + dragStartY +" pointX:"+ pointerX+"  pointY:"+ pointerY);
        } else {
            prevDragX = dragX;
            prevDragY = dragY;
        }
        dragX = x;
        dragY = y;
        if (!dragging) {//不在拖动中并且 与上次点击有一定距离 才认为是拖动
            // Dragging begins only once the pointer has moved beyond what UiUtil.isNear treats as
            // near the press point.
            if (!UiUtil.isNear(x, y, lastX, lastY)) {
                dragging = true;
            }
        }

        GameScreen.flushPending();
    }
}
