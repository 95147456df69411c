/*
 * Runs a score-upload dialog as an integer state machine, where update() reacts to keys and
 * render() draws the screen for the current state. 101 is idle, 10 shows the connect prompt, 20
 * offers to submit the score, 25 starts a ScoreUploadTask thread, and 30 waits for that thread,
 * which sets 35. 54 shows the result until any key is pressed, and 102 means finished. setState
 * saves the previous state on a six-entry stack, and a confirm in state 10 pops it to resume.
 */
package score;

import com.calmero.open.GameCenter;

import input.KeyListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoreScene implements Scene {
    /**
     * Built once by create; getInstance returns null before that.
     */
    private static ScoreScene instance = null;

    /**
     * Also written by the upload thread through setWaitState, so update can see it jump from 30 to
     * 35.
     */
    private int state;
    /**
     * ScoreUploadTask stores 1 or 2 and the cancel paths store 10; render treats 1 and 3 alike,
     * and 2 and 4 alike.
     */
    private int uploadResult;
    private int score;
    private String playerName;
    private KeyListener keys;
    /**
     * Set true by a confirm in state 10 and false by a cancel there; states 16 and 20 read it to
     * decide whether to show the connect prompt again.
     */
    private boolean uploaded = false;

    private int screenWidth;
    private int screenHeight;
    private Font font;
    private int charWidth;
    private int lineHeight;

    private int stackSize = 6;
    private int[] stack;
    private int stackTop;

    /**
     * Only the first call builds the scene; later calls return it and ignore every argument.
     */
    public static ScoreScene create(KeyListener keys, int screenWidth, int screenHeight,
                                     int extra1, int extra2) {
        if (instance == null) {
            // -6 and -7 are the left and right soft key codes
            instance = new ScoreScene(keys, screenWidth, screenHeight, -6, -7);
        }
        return instance;
    }

    public static ScoreScene getInstance() {
        return instance;
    }

    private ScoreScene(KeyListener keys, int screenWidth, int screenHeight,
                        int firstSoftKey, int secondSoftKey) {
        this.keys = keys;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Width of one full-width character, used to place the single-character label at the right
        // edge.
        this.charWidth = this.font.stringWidth("\u805a");
        this.lineHeight = this.font.getHeight();

        this.stack = new int[stackSize];
        this.stackTop = -1;
        this.state = 101;

        GameCenter.configure(10389, "YOUR_CHANNEL_ID", "YOUR_APP_KEY");
        GameCenter.setSoftKeys(firstSoftKey, secondSoftKey);
    }

    /**
     * Clears the stack first, so it holds only 101 and a confirm in state 10 pops back to idle.
     */
    public void requestConnect() {
        resetState();
        setState(10);
    }

    public void drawConnectPrompt(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        g.setFont(this.font);
        g.drawString("\u9700\u8981\u8054\u7f51\u624d\u80fd\u4f7f\u7528\u4e92\u52a8\u529f\u80fd", screenWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u662f\u5426\u7acb\u523b\u8054\u7f51", screenWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.HCENTER);
        // Anchor 0 draws from the top-left corner.
        g.drawString("\u662f", 2, screenHeight - (lineHeight + lineHeight / 2), 0);
        g.drawString("\u5426", screenWidth - (charWidth + 2), screenHeight - (lineHeight + lineHeight / 2), 0);
    }

    public void cancel() {
        resetState();
        setState(16);
    }

    // pushes the current state so it can be restored later, unless the stack is full
    private void setState(int newState) {
        // Re-entering the current state pushes nothing.
        if (this.state == newState) return;
        int prev = this.state;
        // When the stack is full (stackTop 5), the previous state is dropped but the new state
        // still takes effect.
        if (this.stackTop == this.stackSize - 1)
            ;
        else
            this.stack[++this.stackTop] = prev;
        this.state = newState;
    }

    public void resetState() {
        // Discards saved states as well as returning to idle.
        this.stackTop = -1;
        this.state = 101;
    }

    public boolean isIdle() {
        return this.state == 101;
    }

    public boolean isDone() {
        return this.state == 102;
    }

    public void startUpload(int score, String name) {
        resetState();
        this.score = score;
        this.playerName = name;
        // The stack now holds 101 beneath state 20.
        setState(20);
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void update() {
        switch (state) {
        case 10:
            if (keys.isConfirmPressed()) {
                uploaded = true;
                if (!GameCenter.isConnected()) {
                    NetworkInitTask task = new NetworkInitTask(this);
                    new Thread(task).start();
                }
                // An empty stack yields -1, which matches no case in update or render, so the
                // scene stays inert until reset.
                if (stackTop == -1)
                    state = -1;
                else
                    state = stack[stackTop--];
            } else if (keys.isCancelPressed()) {
                uploaded = false;
                uploadResult = 10;
                resetState();
                // Goes straight to 102, so no result screen is shown for this cancel.
                state = 102;
            }
            break;
        case 16:
            if (!uploaded) {
                setState(10);
            } else {
                resetState();
                // When uploaded is true, the state is back at 101 before init runs.
                GameCenter.init(keys.getMidlet());
            }
            break;
        case 20:
            if (keys.isConfirmPressed()) {
                // Assigning 25 directly means setState(10) pushes 25. The confirm in state 10 then
                // pops straight to the upload instead of asking about submitting again.
                state = 25;
                if (!uploaded) setState(10);
            } else if (keys.isCancelPressed()) {
                // Skips the upload and shows the cancelled result.
                state = 54;
                uploadResult = 10;
            }
            break;
        case 25:
            // Moving to 30 before starting the thread keeps the next update from starting a second
            // upload.
            state = 30;
            ScoreUploadTask task = new ScoreUploadTask(this);
            new Thread(task).start();
            break;
        case 30:
            // Waits for the upload thread to set state 35.
            break;
        case 35:
            // Blocks whichever thread calls update for five seconds while the waiting screen stays
            // up.
            try { Thread.sleep(5000L); } catch (Exception ignored) {}
            state = 54;
            break;
        case 54:
            if (keys.isAnyKeyPressed())
                state = 102;
            break;
        }
    }

    /**
     * States 16, 101, 102 and -1 draw nothing.
     */
    public void render(Graphics g) {
        switch (state) {
        case 10:
            drawConnectPrompt(g);
            break;
        case 20:
        {
            clearScreen(g);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("\u60a8\u5f53\u524d\u7684\u79ef\u5206\u4e3a\uff1a" + score, screenWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u662f\u5426\u63d0\u4ea4\u6210\u7ee9\uff1f", screenWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u662f", 2, screenHeight - (lineHeight + lineHeight / 2), 0);
            g.drawString("\u5426", screenWidth - (charWidth + 2), screenHeight - (lineHeight + lineHeight / 2), 0);
        }
        break;
        case 25:
        case 30:
        case 35:
            clearScreen(g);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("\u79ef\u5206\u4e0a\u4f20\u4e2d,\u8bf7\u7a0d\u5019", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            break;
        case 54:
            clearScreen(g);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            switch (uploadResult) {
            case 1:
                g.drawString("\u4e0a\u4f20\u6210\u529f", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawString("\u4e0a\u4f20\u5931\u8d25", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.drawString("\u4e0a\u4f20\u6210\u529f", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                g.drawString("\u4e0a\u4f20\u5931\u8d25", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 10:
                g.drawString("\u64cd\u4f5c\u5df2\u53d6\u6d88", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // Drawn under every result, 30 pixels above the bottom edge.
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    // package-private accessors for the background tasks
    static int getScore(ScoreScene s) { return s.score; }
    static String getName(ScoreScene s) { return s.playerName; }
    static void setResult(ScoreScene s, int r) { s.uploadResult = r; }
    /**
     * Ignores v and always sets 35.
     */
    static int setWaitState(ScoreScene s, int v) { s.state = 35; return 35; }
}
