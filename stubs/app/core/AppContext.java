/*
 * Stand-in for the platform SDK's application context, which lies outside the project. It keeps
 * the host the game launched it with, shows the SDK's start screen (whether to play sound),
 * answers it from the host's keys and then hands the screen back through host.showMenu().
 */
package app.core;

import input.KeyListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AppContext {
    private static AppContext instance;

    private KeyListener host;
    // -1 while the start screen is unanswered, then 1 for sound and 0 for none
    private int sound = -1;

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static void launch(KeyListener host) {
        getInstance().host = host;
    }

    public KeyListener getHost() {
        return host;
    }

    public void tick() {
        if (sound != -1) {
            return;
        }
        if (host.isConfirmPressed()) {
            sound = 1;
        } else if (host.isCancelPressed()) {
            sound = 0;
        } else {
            return;
        }
        host.showMenu();
    }

    public void paint(Graphics g) {
        // "是否开启声音" with 是 on the left soft key and 否 on the right
        paintQuestion(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3");
    }

    /**
     * Paints a yes/no question over the whole 240x320 screen, 是 on the left soft key and 否 on the
     * right.
     */
    public static void paintQuestion(Graphics g, String question) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString(question, 120, 160 - lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u662f", 2, 320 - (lineHeight + lineHeight / 2), 0);
        g.drawString("\u5426", 240 - (font.stringWidth("\u5426") + 2), 320 - (lineHeight + lineHeight / 2), 0);
    }

    public boolean hasNetwork() {
        return sound == 1;
    }

    /**
     * Ends the MIDlet through the host, once.
     */
    public void exit() {
        if (host != null) {
            KeyListener ending = host;
            host = null;
            ending.exitApp();
        }
    }
}
