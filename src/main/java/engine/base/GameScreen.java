/*
 * Base for game screens: each tick runs prepare and then, when an action is pending, onUpdate with
 * its id. draw calls onRender unless activeId is -1, and the screen size is copied from GameCanvas
 * when the screen is built.
 */
package engine.base;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends TimedAction {
    public int width;
    public int height;
    public static int frameCounter;
    public static int rowHeight = 10;

    public GameScreen() {
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
    }

    public static void flushPending() {
    }

    public abstract void onUpdate(int action);

    public abstract void onRender(Graphics g);

    public final void tick() {
        super.tick();
    }

    public final void execute(int action) {
        onUpdate(action);
    }

    public final void draw(Graphics g) {
        if (activeId == -1) {
            System.out.println("  myscreen  尚未初始化  !!!!");
            return;
        }
        onRender(g);
    }
}
