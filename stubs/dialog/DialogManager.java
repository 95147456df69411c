/*
 * Stand-in for the platform SDK's dialogs, which lie outside the project: the two-step exit
 * confirmation of the main menu and the pause menu's return-to-menu confirmation. Each poll reads
 * the keys of the host the game launched app.core.AppContext with: 0 yes (left soft key), 1 no
 * (right soft key), -1 while unanswered.
 */
package dialog;

import app.core.AppContext;
import input.KeyListener;

import javax.microedition.lcdui.Graphics;

public final class DialogManager {
    private static DialogManager instance;

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private static int poll() {
        KeyListener host = AppContext.getInstance().getHost();
        if (host.isConfirmPressed()) {
            return 0;
        }
        if (host.isCancelPressed()) {
            return 1;
        }
        return -1;
    }

    public void paintExitConfirm(Graphics g) {
        // "确定退出游戏"
        AppContext.paintQuestion(g, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f");
    }

    public int pollExitConfirm() {
        return poll();
    }

    public void showExitPrompt() {
        // The farewell is painted and polled by the game through paintExitPrompt/pollExitPrompt.
    }

    public void paintExitPrompt(Graphics g) {
        // "感谢游玩，欢迎再来": either answer ends the MIDlet
        AppContext.paintQuestion(g, "\u611f\u8c22\u6e38\u73a9\uff0c\u6b22\u8fce\u518d\u6765");
    }

    public int pollExitPrompt() {
        return poll();
    }

    /**
     * Ends the MIDlet through the host whichever way the prompt was answered.
     */
    public void finish(boolean confirmed) {
        AppContext.getInstance().exit();
    }

    public void paintReturnConfirm(Graphics g) {
        // "返回主菜单"
        AppContext.paintQuestion(g, "\u8fd4\u56de\u4e3b\u83dc\u5355");
    }

    public int pollReturnConfirm() {
        return poll();
    }
}
