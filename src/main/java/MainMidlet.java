/*
 * Sets the game manager's static debug and auto-start flags, installs a new manager as the canvas
 * screen, registers this MIDlet with it, then runs the inherited canvas on its own thread.
 */
import app.ui.GameManager;

import engine.base.GameCanvas;
import engine.base.MyMidlet;

public class MainMidlet extends MyMidlet {
    private GameManager gameController;
    public MainMidlet() {
        GameManager.debugMode = false;
        GameManager.autoStart = true;
        gameController = new GameManager();
        GameCanvas.setScreen(gameController);
        GameManager.mainMidlet = this;
        new Thread(super.canvas).start();
    }

}
