/*
 * MIDlet entry point. The constructor resets GfxUtil, publishes itself through two static fields
 * and creates the game canvas. The lifecycle callbacks only log, and quit ends the application.
 */
package com;

import app.moregame.GfxUtil;
import app.ui.GameManager;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;

    private static GameCanvas gameController;

    public MainMidlet() {
        GfxUtil.reset();

        instance = this;
        // The game center reads its server's address through this MIDlet, for an upload too.
        GameManager.mainMidlet = this;

        // The canvas is created only while the static field is unset, so constructing the MIDlet
        // again reuses the existing canvas.
        if (MainMidlet.gameController == null) {
            MainMidlet.gameController = new GameCanvas();
        }
    }


    public void startApp() {
        System.out.println("====================startApp========================");
    }


    public void pauseApp() {
        System.out.println("=======================pauseApp=====================");
    }


    public void destroyApp(boolean unconditional) {
    }


    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
