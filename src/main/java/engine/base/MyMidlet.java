/*
 * Creates the GameCanvas at construction and shows it from startApp. commandAction reacts only to
 * commands on logForm: back shows the canvas again in full-screen mode, and clear builds the form
 * with its clear and back commands when the form is missing, then empties it.
 */
package engine.base;

import app.ui.UiUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet implements CommandListener {


    public GameCanvas canvas;
    /**
     * 日志面板
     */
    private Form logForm;
    /**
     * 日志面板 返回键
     */
    private Command backCommand;

    /**
     * 日志面板 清空键
     */
    private Command clearCommand;


    public MyMidlet() {

        Display.getDisplay(this);

        // 初始化画布
        canvas = new GameCanvas();
    }

    public void startApp() {
        // 设置当前显示的界面.
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    // 事件响应，由系统自己调用.
    public void commandAction(Command command,
                              Displayable displayable) {
        UiUtil.log(" commandAction     " +displayable);
        if (displayable == logForm) {
            if (command == backCommand) {
                Display.getDisplay(this).setCurrent(canvas);
                canvas.setFullScreenMode(true);
            } else if (command == clearCommand) {
                if (logForm == null) {
                    logForm = new Form("LOG", null);
                    // Commands are created on first use and then reused, so the form holds the
                    // same instances that commandAction compares against.
                    logForm.addCommand((clearCommand == null) ? (clearCommand = new Command("清除", Command.OK, 0)) : clearCommand);
                    logForm.addCommand((backCommand == null) ? (backCommand = new Command("返回", Command.BACK, 0)) : backCommand);
                    logForm.setCommandListener(this);
                }
                logForm.deleteAll();
            }
        }
    }



}
