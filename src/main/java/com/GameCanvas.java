package com;
import java.util.Vector;

import geometry.TrackSegment;
import input.KeyListener;
import app.moregame.Metrics;
import sprite.Sprite;
import app.sprite.SpriteSheet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Callback, KeyListener, Metrics, Runnable {
    public static long buildId = 82L;
    private static int[] stateStack;
    private static int bufferIndex;
    public static long startTime;
    public static long elapsedTime;
    public static String message;
    public static int messageX;
    public static int screenHeight;
    private static int subState;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static Sprite fadeOverlay;
    private static int[] layout;
    private static String[] itemNames;
    public static String[] dialogLines;
    public static SpriteSheet gameData;
    private static Sprite commandButton;
    public static boolean musicEnabled;
    private static Sprite buttonUp;
    private static Sprite background;
    private static Sprite buttonFire;
    private static Sprite buttonLeft;
    private static Sprite buttonRight;
    private static Sprite selector;
    private static Sprite animSprite;
    private static int savedIndex;
    private static int lastCursor;
    private static String[] listItems;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int listX;
    private static int listY;
    private static int rowHeight;
    private static int cursor;
    private static Sprite detailSprite1;
    private static Sprite detailSprite2;
    private static Sprite detailSprite3;
    private static Sprite detailSprite4;
    private static Sprite badge;
    private static int animFrame;
    private static int animDelay;
    private static Sprite panelSprite;
    private static int selectedTrait;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static int entryIndex;
    private static Sprite infoBar;
    private static int battleTimer;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int columnCount;
    private static int cellIndex;
    private static boolean pauseRequested;
    private static int columnX;
    private static int columnY;
    private static int fadeLimit;
    private static int recordVisible;
    private static int listCenterX;
    private static int listBaseY;
    private static int itemX;
    private static int columnWidth;
    private static int listOffset;
    private static Sprite closeSprite;
    private static Vector messageQueue;
    private static int[] scoreValues;
    private static String[][] optionRows;
    private static String[] helpLines;
    private static Sprite badgeSprite1;
    private static Sprite badgeSprite2;
    private static Sprite menuUpButton;
    private static Sprite menuDownButton;
    private static Sprite cursorFrame;
    private static int choiceIndex;
    private static int choiceCount;
    private static int choiceVisible;
    private static int choiceX;
    private static int choiceY;
    private static int choiceRowHeight;
    private static Sprite bonusSprite;
    private static int bonusIndex;
    private static int badgeCount;
    public static Image spriteSheet;
    public static Image fontImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image backImage;
    public static int animTick;
    private static int spriteIndex;
    private static TrackSegment[] animations;
    private static int animCount;
    private static Image[] frameImages;
    private static int[] frameXs;
    private static int[] frameYs;
    public static int frameCounter;
    public static boolean replayActive;
    public static int currentScore;
    public static int coins;
    private static int oldScore;
    public static int playerLevel;
    public static String[] choiceNames;
    public static int[] enemyXs;
    public static int[] enemyYs;
    public static int[] enemyTypes;
    public static int[][] levelMap;
    public static int[] itemXs;
    public static int[] itemYs;
    public static long gameSeed;
    public static int[][] marks;
    public static int[][] collisionMap;
    public static int bestScore;
    public static String playerName;
    private static int lastLevelIndex;
    private static int pendingEvents;
    private static int baseExp;
    private static int extraExp;
    private static int levelBonus;
    private static int bonusTwo;
    private static int bonusThree;
    private static int bonusCount;
    private static int hiddenFlags;
    public static int difficultyIndex;
    public static int groupIndex;
    public static int groupRemainder;
    public static int ammo;
    public static GameConfig battleField;
    private static int[] digitBuffer = null;
    private static int[] itemCounts = new int[3];
    private static long lastFrameTime;
    private static long currentFrameTime = 0L;
    private static boolean busy;
    private static boolean showHints;
    private static boolean hidden;
    private static int keysDown;
    private static int menuHistoryIndex;
    private static int pressedKeys;
    private static int nextState;
    public static boolean debugMode = false;
    private int dialogTimer;
    private int nextScreen;
    private int subScreen;
    /**
     * Main menu labels, shown in this order; each entry pairs by position with menuIds.
     */
    private static String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f",// 开始游戏
            "\u97f3\u4e50\u8bbe\u7f6e",// 音乐设置
            "\u5e2e\u52a9\u5173\u4e8e",// 帮助关于
            "\u7cbe\u54c1\u63a8\u8350",// 精品推荐
            "\u66f4\u591a\u6e38\u620f",// 更多游戏
            "\u9000\u51fa\u6e38\u620f"// 退出游戏
    };
    /**
     * Action id for each menu label at the same position. The ids skip 3, so a label's position is
     * not its action id, and selection code must map through this array.
     */
    private static int[] menuIds = {0, 1, 2, 4, 5, 6};
    private int helpState;

    public final MIDlet getMidlet() {
        return MainMidlet.instance;
    }

    public final void showMenu() {
        // State 1 is entered when the menu is requested through the callback interface.
        switchState(1);
    }

    public final void exitApp() {
        // Exiting goes through the midlet so that platform shutdown is handled in one place.
        MainMidlet.quit();
    }

    public final boolean isAllKeysPressed() {
        // The mask covers the low 20 bits (2^20 - 1), so this asks about every key bit up to bit
        // 19 at once.
        return wasKeyPressed(1048575);
    }

    public final boolean isFireHeld() {
        // Bit 5 (value 32) of the key mask marks the fire key.
        return wasKeyPressed(32);
    }

    public final boolean isBackHeld() {
        // Bit 6 (value 64) of the key mask marks the back key.
        return wasKeyPressed(64);
    }

    /**
     * Sets up the canvas, puts it on screen and starts its own thread. Most state is static, so a
     * second instance would reset the shared state stack and key flags for both.
     */
    public GameCanvas() {
        super();
        setFullScreenMode(true);
        // Holds at most five saved states for nested screens; any pushes past five depend on how
        // the stack index is checked.
        stateStack = new int[5];
        // The canvas starts busy so that input and drawing can hold off until loading in the run
        // loop has finished.
        busy = true;
        showHints = false;
        hidden = false;
        keysDown = 0;
        menuHistoryIndex = 0;
        pressedKeys = 0;
        nextState = 0;
        // The canvas is made current before the thread starts, so the first frames have a visible
        // surface to paint on.
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        // The game loop runs on this thread via run(). Starting it last means every field above is
        // set before the loop reads it.
        Thread thread = new Thread(this);
        thread.start();
    }
}
