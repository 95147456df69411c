/*
 * Runs the game on one MIDP canvas. A thread started in the constructor ticks about every 82 ms:
 * it turns raw key events into edge-triggered bit masks, calls updateState, then repaints and
 * waits for paint to finish. Screens are integer states on a stack of at most five; switchState
 * replaces the top and collapses the stack, pushState overlays a screen, and popState returns and
 * rebuilds the screen below, each through setScreenState. updateState and paint dispatch on the
 * top state and share static fields such as subState, layout, list cursors and textLines. Races
 * are prepared, results paid, replays recorded and player data persisted through RecordStorage.
 */
package com;
import java.util.Vector;

import java.io.DataInputStream;

import app.core.AppContext;
import geometry.Arch;
import geometry.Vector3;
import input.KeyListener;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.MoreGamesScreen;
import app.moregame.RecordStorage;
import app.sprite.AnimationPlayer;
import app.sprite.SpriteSheet;
import billing.BillingService;
import dialog.DialogManager;
import score.Scene;
import score.ScoreScene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConfig, KeyListener, Metrics, Runnable {
    /**
     * Minimum gap between frames in run. It is also the factor that turns race times counted in
     * frames into milliseconds for toTimeParts and formatTime: 100 frames times 82 gives 8200 ms,
     * shown as 00:08:20. Changing it changes both the game speed and every displayed time,
     * including the opponent times on screen 16 and the times written into replay labels.
     */
    public static long frameMillis = 82L;
    /**
     * Screen ids from the bottom of the stack up to stateIndex. It has five slots. pushState
     * refuses once stateIndex is 4, and switchState moves the top entry down to slot 0 before
     * replacing it. Only the entry at stateIndex is updated or painted.
     */
    private static int[] stateStack;
    /**
     * Index of the top screen in stateStack. A value of 0 means nothing is pushed, and several
     * back handlers test it to choose between popState and switchState.
     */
    private static int stateIndex;
    public static long startTime;
    public static long elapsedTime;
    /**
     * Text scrolling through a black band at the top of the race screen. The race update moves
     * messageX 2 pixels left each frame and sets message to null once messageX + messageWidth
     * falls below 25, which removes the band.
     */
    public static String message;
    public static int messageX;
    public static int messageWidth;
    /**
     * Step within the current screen, shared by every state. Most setScreenState activations reset
     * it to 0. Values such as 1, 2, 10, 201 and 202 choose which dialog panel paint draws and
     * which keys the update accepts. A handler that leaves its inner switch with a plain break
     * falls to code that sets it back to 0, while break handled skips that reset.
     */
    private static int subState;
    private static AnimationPlayer upArrow;
    private static AnimationPlayer downArrow;
    private static AnimationPlayer fadeOverlay;
    /**
     * Rectangles filled by background.getHitboxes, four ints each as x, y, width and height, so
     * box n starts at index 4n. Each screen allocates its own size, for example 12 for three boxes
     * or 92 for twenty-three. What each box holds depends on the screen that built it, so an index
     * valid on one screen can be out of range on another.
     */
    private static int[] layout;
    /**
     * Lines of text for the current screen, such as a character description, track info, the about
     * page, a loading tip, or an upgrade or shop hint. The upgrade state compares textLines[2]
     * with UPGRADE_TEXTS entries to decide what confirm does. buildUpgradeLabels must therefore
     * have run for the current row first.
     */
    private static String[] textLines;
    /**
     * Lines of the modal dialog drawn with drawFramedPanel. Handlers set it together with a
     * subState whose paint case shows the panel, so it must be filled before that subState is
     * entered or paint will read stale or null lines.
     */
    public static String[] dialogLines;
    public static SpriteSheet gameData;
    private static AnimationPlayer commandButton;
    /**
     * Cleared when state 101 is activated. State 101's update switches to state 0 once it becomes
     * true.
     */
    public static boolean loadingDone;
    private static AnimationPlayer introSprite;
    private static AnimationPlayer background;
    private static AnimationPlayer buttonFire;
    private static AnimationPlayer buttonLeft;
    private static AnimationPlayer buttonRight;
    private static AnimationPlayer selector;
    private static AnimationPlayer animSprite;
    /**
     * Main menu cursor, saved on confirm and restored by setupMainMenu, so returning to state 10
     * reselects the row chosen last.
     */
    private static int savedIndex;
    /**
     * Cursor of the game menu (state 11). It is saved on confirm and restored when setScreenState
     * activates 11 again, including after a pushed screen pops.
     */
    private static int lastCursor;
    private static String[] listItems;
    /**
     * Absolute index of the highlighted row in listItems. The up and down handlers wrap it when
     * every row is visible and hold it at the ends when the list scrolls.
     */
    private static int selectedIndex;
    /**
     * First listItems row drawn. The handlers move it one row at a time so that selectedIndex -
     * scrollOffset stays between 0 and visibleRows - 1, which keeps the cursor inside the box.
     */
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Rows that fit in the list box. This is itemCount when itemCount * (CHAR_HEIGHT + 2) fits the
     * box height, and otherwise the height divided by CHAR_HEIGHT + 2.
     */
    private static int visibleRows;
    /**
     * listX is the horizontal centre of the list box and listY the centre of its first row slot.
     * rowHeight is the slot height, the box height divided by visibleRows, so row i is drawn at
     * listY + rowHeight * i and the selector lands on the same slot.
     */
    private static int listX;
    private static int listY;
    private static int rowHeight;
    /**
     * Cursor of the pause menu, saved on confirm and restored by setupPause. It is set back to 0
     * each time key 64 opens the pause menu from the race.
     */
    private static int pauseCursor;
    private static AnimationPlayer skinSprite;
    private static AnimationPlayer leftArrow;
    private static AnimationPlayer rightArrow;
    private static AnimationPlayer lockSprite;
    private static AnimationPlayer badge;
    /**
     * Scroll offset passed to drawListBoxAligned for the character description. It starts at -24
     * and rises by one per update. drawListBoxAligned clamps negative offsets to 0, so a
     * description too long for its box stands still for 24 frames, about two seconds at 82 ms,
     * before it starts scrolling.
     */
    private static int textScroll;
    /**
     * Character shown on screen 12. The left and right handlers keep it in 0..3.
     * GameData.characterIndex changes only when an owned character is confirmed, so browsing never
     * alters the saved choice.
     */
    private static int characterIndex;
    private static AnimationPlayer carSprite;
    /**
     * Car shown on screen 13. Like characterIndex it stays in 0..3, and the shop may preset it to
     * the first car that is not owned yet.
     */
    private static int carIndex;
    private static AnimationPlayer iconSprite;
    private static AnimationPlayer pictureSprite;
    /**
     * Cursor of the player info screen (34). popState(true) rebuilds 34 when a screen pushed over
     * it closes, and the setup restores selectedIndex from this field.
     */
    private static int entryIndex;
    private static AnimationPlayer resultBanner;
    /**
     * Cursor of the result menu. It is saved on confirm so that setupResults restores it when the
     * replay save screen (32) is popped and state 30 is rebuilt. The race end sets it to 0.
     */
    private static int resultCursor;
    private static int resultLabelX;
    private static int resultValueX;
    private static int resultTopY;
    private static int resultRowStep;
    /**
     * Marks that the current race's rewards have been added. The race end clears it and
     * setupResults sets it after paying. Popping the replay save screen runs setupResults again,
     * and this flag keeps gold and experience from being paid a second time.
     */
    private static boolean rewardGranted;
    /**
     * recordCursor, recordScroll, recordCount and recordVisible are the cursor, the first visible
     * row, the total rows and the visible rows of the box lists on screens 18, 32 and 33. They
     * follow the same wrap and hold rules as selectedIndex and scrollOffset.
     */
    private static int recordCursor;
    private static int recordScroll;
    private static int recordCount;
    private static int recordVisible;
    /**
     * listCenterX and listBaseY place those boxes. Box i is centred on listCenterX and on
     * listBaseY + recordStep * i, with a size of recordWidth by recordHeight.
     */
    private static int listCenterX;
    private static int listBaseY;
    private static int recordWidth;
    private static int recordHeight;
    private static int recordStep;
    private static AnimationPlayer closeSprite;
    /**
     * Opponent rows ordered for the challenge list, kept as decimal strings because Vector holds
     * objects. challengeRows holds the same rows as ints, and challengeLabels holds two display
     * lines per row.
     */
    private static Vector challengeOrder;
    private static int[] challengeRows;
    private static String[][] challengeLabels;
    private static String[] opponentLines;
    private static AnimationPlayer opponentBadge;
    private static AnimationPlayer statIcon;
    private static AnimationPlayer menuUpButton;
    private static AnimationPlayer menuDownButton;
    private static AnimationPlayer cursorFrame;
    /**
     * pageLine is the first line of the about text shown on screen 41, pageLineCount is its total
     * number of lines, and pageLinesVisible is how many fit. pageX, pageY and pageLineHeight place
     * them.
     */
    private static int pageLine;
    private static int pageLineCount;
    private static int pageLinesVisible;
    private static int pageX;
    private static int pageY;
    private static int pageLineHeight;
    private static AnimationPlayer bonusSprite;
    /**
     * Row the shop (state 81) opens on. Callers set it before pushState(81). The shop stores its
     * current row here before opening a row's screen, so when that screen pops and the shop is
     * rebuilt it reopens on the same row.
     */
    private static int shopRow;
    /**
     * Quantity for the badge and gold exchange rows, from 1 to 99. Changing rows, opening the shop
     * and finishing an exchange reset it to 1.
     */
    private static int badgeCount;
    /**
     * Images drawn directly with GfxUtil.drawImageRegion: the soft key icons, the speaker icon of
     * the message band, the digit strips used by drawNumber, the panel edge tiles used by
     * drawFramedPanel, and the progress bar strip.
     */
    public static Image softKeyImage;
    public static Image speakerImage;
    public static Image digitImage;
    public static Image largeDigitImage;
    public static Image panelImage;
    public static Image progressBarImage;
    /**
     * Counts the updates since run started. It picks sprite frames through animTick % frameCount,
     * alternates the speaker icon every two ticks and makes a full progress bar blink on odd
     * ticks.
     */
    public static int animTick;
    /**
     * Working data of buildTrackImage: the point count, the arches read from the track file, the
     * scale divisor and the projected x and y of each midpoint. trackImages holds the three
     * previews of the group shown on screen 15.
     */
    private static int trackPointCount;
    private static Arch[] trackArches;
    private static int trackScale;
    private static Image[] trackImages;
    private static int[] trackXs;
    private static int[] trackYs;
    /**
     * 0 for a tournament set up by initTournament and 1 for a single race set up by initPkVsNpc.
     * loadReplay restores it from the saved record. Result rewards, the replay format and the
     * replay label all branch on it.
     */
    public static int raceMode;
    /**
     * True while a loaded replay is playing. The race end then goes back to the main menu, with no
     * results and no rewards.
     */
    public static boolean replayActive;
    public static int racerCount;
    /**
     * Slot of the local player in the racer arrays. In a tournament it comes from lastPlace. In a
     * single race it is 1 minus column 8 of the opponent row.
     */
    public static int playerIndex;
    /**
     * The player's place in the previous tournament, 0 being first. initTournament reuses it as
     * the player's slot. run sets it to -1, so the first tournament puts the player in slot 0.
     */
    private static int lastPlace;
    /**
     * Row of GameConfig.opponents chosen on the challenge list, or -1 for none. Screens 16 and 17,
     * initPkVsNpc and the result screen all read that row's columns, so it must be a valid row
     * whenever it is not -1.
     */
    public static int opponentIndex;
    public static String[] racerNames;
    public static int[] racerLevels;
    public static int[] racerSkins;
    public static int[] racerTypes;
    public static int[][] racerStats;
    /**
     * Finish time of each racer in frames. raceTimes[playerIndex] * frameMillis is what the result
     * screen shows. racePlaces holds each racer's place, 0 being first.
     */
    public static int[] raceTimes;
    public static int[] racePlaces;
    /**
     * Seed of the race. Tournaments take it from the clock, single races from column 9 of the
     * opponent row, and a loaded tournament replay from the stored value.
     */
    public static long gameSeed;
    /**
     * For each racer, the action code 1 to 7 taken at each frame, or 0 for none, with room for
     * 5000 frames. saveReplay keeps only codes 1 to 7, and loadReplay fills replayActions in the
     * same shape.
     */
    public static int[][] recordedActions;
    public static int[][] replayActions;
    public static int pickupGold;
    public static String playerName;
    /**
     * Reward figures shown on the result screen. totalGold, placeGold, statsGold and pickupBonus
     * are for tournaments. pkExp, pkGold and pkScore are for single races, and bestPkScore and
     * levelBefore hold the values from before the race.
     */
    private static int bestPkScore;
    private static int totalGold;
    private static int placeGold;
    private static int statsGold;
    private static int pickupBonus;
    private static int pkExp;
    private static int pkGold;
    private static int pkScore;
    private static int levelBefore;
    /**
     * Flat track index, groupIndex * 3 + groupRemainder, so group 2 with remainder 1 is track 7.
     * Twelve tracks give groups 0 to 3 and remainders 0 to 2.
     */
    public static int difficultyIndex;
    public static int groupIndex;
    public static int groupRemainder;
    /**
     * Race stage as it is acted on here. It is 0 while loading and 3 when loading is done and the
     * race should start. It is 1, 2 or 4 while the track updates, and 5 once the race is over and
     * waits for a confirm key.
     */
    public static int racePhase;
    public static TrackScreen battleField;
    /**
     * Digits of the last number drawn by drawNumber. The array is reallocated only when the digit
     * count changes.
     */
    private static int[] digitBuffer = null;
    /**
     * Shared result of toTimeParts: minutes, seconds and the sub-second part. Each call overwrites
     * it, so a caller must use the values before calling again.
     */
    private static int[] timeParts = new int[3];
    /**
     * lastFrameTime is the moment the last frame's work began. run starts a new frame once the
     * clock reaches it plus frameMillis.
     */
    private static long lastFrameTime;
    private static long currentFrameTime = 0L;
    private static boolean running;
    /**
     * Set by suspend and cleared by resume. While it is true, updateState acts only on key 32, and
     * paint draws the paused panel over the screen.
     */
    private static boolean suspended;
    /**
     * True between hideNotify and showNotify. run skips update and paint while it is set.
     */
    private static boolean hidden;
    /**
     * Bits of the keys currently down, one bit per key from keyToMask. keyPressed sets them and
     * keyReleased clears them, both outside the loop thread.
     */
    private static int keysDown;
    private static int previousKeys;
    /**
     * Bits that went down since the previous update, computed by updateKeyState. wasKeyPressed
     * tests this field, so a held key counts only once.
     */
    private static int pressedKeys;
    /**
     * Number of updates in a row during which any key was down. isRepeatKey starts reporting held
     * keys once it reaches 8.
     */
    private static int holdTime;
    public static boolean debugMode = false;
    public static boolean swapHint;
    /**
     * resultStep drives the result screen: 0 shows the menu, 1 runs the score upload, and 2
     * switches to nextScreen.
     */
    private int resultStep;
    private int nextScreen;
    /**
     * Main menu layer: 0 is the list, and 1 and 2 are the exit confirmation and the exit prompt,
     * both handled by DialogManager.
     */
    private int subScreen;
    private static String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f",// 开始游戏
            "\u97f3\u4e50\u8bbe\u7f6e",// 音乐设置
            "\u5e2e\u52a9\u5173\u4e8e",// 帮助关于
            "\u7cbe\u54c1\u63a8\u8350",// 精品推荐
            "\u66f4\u591a\u6e38\u620f",// 更多游戏
            "\u9000\u51fa\u6e38\u620f"// 退出游戏
    };
    /**
     * Action of each main menu row, read through getMenuKind. The value 3 does not appear, so rows
     * 3, 4 and 5 map to kinds 4, 5 and 6.
     */
    private static int[] menuIds = {0, 1, 2, 4, 5, 6};
    /**
     * Pause screen layer: 0 is the menu and 1 is the return-to-menu confirmation from
     * DialogManager.
     */
    private int helpState;

    public final MIDlet getMidlet() {
        return MainMidlet.instance;
    }

    /**
     * Goes through state 1, whose update moves on to the intro state 2 on the next frame.
     */
    public final void showMenu() {
        switchState(1);
    }

    public final void exitApp() {
        MainMidlet.quit();
    }

    /**
     * 1048575 sets all twenty bits that keyToMask can produce, so any key pressed since the last
     * update counts.
     */
    public final boolean isAnyKeyPressed() {
        return wasKeyPressed(1048575);
    }

    /**
     * Mask 32 is what keyToMask gives for key code 6 or -6.
     */
    public final boolean isConfirmPressed() {
        return wasKeyPressed(32);
    }

    /**
     * Mask 64 is what keyToMask gives for key code 7 or -7.
     */
    public final boolean isCancelPressed() {
        return wasKeyPressed(64);
    }

    public GameCanvas() {
        super();
        // Full screen mode is set before anything is drawn. All drawing here assumes a 240 by 320
        // area.
        setFullScreenMode(true);
        stateStack = new int[5];
        // The run loop goes on while this flag is set; it is cleared only to leave the game.
        running = true;
        suspended = false;
        hidden = false;
        keysDown = 0;
        previousKeys = 0;
        pressedKeys = 0;
        holdTime = 0;
        // The canvas becomes the current displayable before the loop thread starts, so the first
        // repaint has a visible target.
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        // The score scene keeps this canvas for its keys; -6 and -7 are the soft keys.
        ScoreScene.create(this, 240, 320, -6, -7);
        // The thread runs run, which first switches to the startup loading state 101. Nothing is
        // loaded before then.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Advances the game by one frame. Key edges are computed first so that every wasKeyPressed
     * below sees this frame's presses. While the game is suspended only key 32 is acted on;
     * otherwise the top entry of stateStack picks the handler. The labelled switch lets a nested
     * case use break handled to skip shared trailing code, such as the subState reset after a
     * dialog.
     */
    private void updateState() {
        updateKeyState();
        if (isSuspended()) {
            if (wasKeyPressed(32)) {
                resume();
                return;
            }
        } else {
            handled: switch (stateStack[stateIndex]) {
                case 0:
                    // State 0 hands the whole frame to AppContext, which then drives its own
                    // updates.
                    AppContext.getInstance().tick();
                    return;
                case 1:
                    // State 1 only passes through. Its activation builds the title sprites and
                    // finds the furthest unlocked track, then the next update moves on to the
                    // intro.
                    switchState(2);
                    return;
                case 2:
                    switch (subState) {
                        case 0:
                            // Intro: the first key of any kind skips to the looping part of the
                            // animation, subState 1. paint also reaches subState 1 on its own when
                            // the opening sequence ends. Only 32784 (key code 5 or NUM5) then
                            // leaves for the main menu.
                            if (wasKeyPressed(1048575)) {
                                subState = 1;
                                break handled;
                            }
                            break;
                        case 1:
                            if (wasKeyPressed(32784)) {
                                switchState(10);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 10:
                    updateMainMenu();
                    return;
                case 11:
                    switch (subState) {
                        case 0:
                            // 4097 is the mask of key code 1 or NUM2. Moving up from row 0 wraps
                            // to the last row only when the whole list fits; a scrolling list
                            // stays at row 0. With 5 rows all visible, up from row 0 gives row 4
                            // and scrollOffset stays 0.
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = itemCount - 1;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                }
                                if (selectedIndex - scrollOffset < 0) {
                                    scrollOffset--;
                                    break handled;
                                }
                                break;
                            }
                            // 262146 is the mask of key code 2 or NUM8, the down counterpart. Past
                            // the last row it wraps to 0 when all rows fit; otherwise it stays on
                            // the last row, and scrollOffset follows one row at a time.
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > itemCount - 1) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = 0;
                                    } else {
                                        selectedIndex = itemCount - 1;
                                    }
                                }
                                if (selectedIndex - scrollOffset > visibleRows - 1) {
                                    scrollOffset++;
                                    break handled;
                                }
                                break;
                            }
                            // Confirm is 32 or 32784. Back is 64 or 128, which returns to the main
                            // menu.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    break;
                                }
                                switchState(10);
                                break;
                            }
                            // The chosen row is remembered in lastCursor before the state
                            // changes.
                            lastCursor = selectedIndex;
                            // Rows 0 and 1 (stage choice and the challenge list) replace this
                            // menu. Rows 2, 3, 4 and 5 push their screen over it, so back pops
                            // straight here and the menu is rebuilt on lastCursor.
                            switch (selectedIndex) {
                                case 0:
                                    switchState(14);
                                    break;
                                case 1:
                                    switchState(18);
                                    break;
                                case 2:
                                    pushState(33);
                                    break;
                                case 3:
                                    // shopRow is reset to 0 so the shop opens on its first
                                    // row.
                                    shopRow = 0;
                                    pushState(81);
                                    break;
                                case 4:
                                    pushState(34);
                                    break;
                                case 5:
                                    pushState(31);
                                    break handled;
                                default:
                                    break handled;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 12:
                    // character selection; locked characters cost 24 badges
                    switch (subState) {
                        case 0:
                            // 16388 is key code 3 or NUM4 and 65544 is key code 4 or NUM6. Each
                            // step rewraps the new character's description to the text box width
                            // less 2 pixels and restarts its scroll delay.
                            if (wasKeyPressed(16388)) {
                                if (characterIndex > 0) {
                                    characterIndex--;
                                    textLines = GfxUtil.wrapText(GameConfig.characterDescriptions[characterIndex], layout[2] - 2, true);
                                    textScroll = -24;
                                }
                            } else if (wasKeyPressed(65544)) {
                                if (characterIndex < 3) {
                                    characterIndex++;
                                    textLines = GfxUtil.wrapText(GameConfig.characterDescriptions[characterIndex], layout[2] - 2, true);
                                    textScroll = -24;
                                }
                            } else if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                // Back pops when this screen was pushed over another, as it is
                                // from the shop or player info. Otherwise it returns to the main
                                // menu.
                                if (wasKeyPressed(64) || wasKeyPressed(128)) {
                                    if (stateIndex > 0) {
                                        popState(true);
                                    } else {
                                        switchState(10);
                                    }
                                }
                            } else if (GameData.characterOwned[characterIndex]) {
                                GameData.characterIndex = characterIndex;
                                GameData.nickname = GameConfig.characterNames[characterIndex];
                                applyCharacter();
                                if (stateIndex > 0) {
                                    savePlayerAccount();
                                    popState(true);
                                } else {
                                    switchState(13);
                                }
                            } else if (GameData.profileCreated == 1) {
                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(GameConfig.unlockPromptTexts[0]).append(GameConfig.characterNames[characterIndex])
                                        .append(GameConfig.unlockPromptTexts[1]).toString(), "24\u5fbd\u7ae0", GameConfig.unlockPromptTexts[2]}, 140, false, 0, 0, true);
                                subState = 1;
                            }
                            // The description scrolls only in subState 0, because every dialog
                            // case returns or breaks before this point.
                            textScroll++;
                            break handled;
                        case 1:
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (wasKeyPressed(64)) {
                                    break;
                                }
                                return;
                            }
                            // Purchase prompt: confirm spends 24 badges if that many are held, and
                            // back (64) closes the prompt through the subState reset below.
                            if (GameData.badges >= 24) {
                                // the stored hashes must match the current values, otherwise they were tampered with
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // The new badge hash is computed from the reduced count before
                                    // the count itself changes, so the stored pair matches: 30
                                    // badges become 6, with the hash of M6.
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - 24).toString());
                                    GameData.badges -= 24;
                                    GameData.characterOwned[characterIndex] = true;
                                    savePlayerMain();
                                    dialogLines = GfxUtil.wrapTextLines(GameConfig.purchaseDoneTexts, 140, false, 0, 0, true);
                                    subState = 201;
                                    break handled;
                                }
                                // A mismatch between either balance and its stored hash resets
                                // gold, badges and upgrades, saves both stores, and shows a fixed
                                // warning instead of completing the purchase.
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            // Short of badges: subState 2 shows notEnoughBadgeTexts until confirm
                            // or back is pressed.
                            dialogLines = GfxUtil.wrapTextLines(GameConfig.notEnoughBadgeTexts, 140, false, 0, 0, true);
                            subState = 2;
                            break handled;
                        case 2:
                            if (!wasKeyPressed(32) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        case 201:
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    // Reached through the inner switch's plain break. The dialog closes and the
                    // screen returns to browsing.
                    subState = 0;
                    return;
                case 13:
                    // car selection; locked cars cost 30 badges
                    switch (subState) {
                        case 0:
                            // Car choice uses the same keys as character choice but has no
                            // description box to rewrap.
                            if (wasKeyPressed(16388)) {
                                if (carIndex > 0) {
                                    carIndex--;
                                    break handled;
                                }
                                return;
                            }
                            if (wasKeyPressed(65544)) {
                                if (carIndex < 3) {
                                    carIndex++;
                                    break handled;
                                }
                                return;
                            }
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    return;
                                }
                                // Back pops when the screen was pushed. Otherwise it goes back to
                                // character selection, the step before it in the first-time flow.
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                switchState(12);
                                break handled;
                            }
                            // Confirming an owned car sets profileCreated to 1. From then on the
                            // main menu's start row opens the game menu 11 instead of character
                            // selection 12.
                            if (GameData.carOwned[carIndex]) {
                                GameData.carIndex = carIndex;
                                GameData.profileCreated = 1;
                                savePlayerAccount();
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                // First-time flow: a notice is shown in subState 10, and its
                                // confirm switches to the game menu 11.
                                dialogLines = GfxUtil.wrapText("\u60a8\u53ef\u4ee5\u8fdb\u5165\u73a9\u5bb6\u4fe1\u606f\u754c\u9762\u66f4\u6539\u60a8\u7684\u5f62\u8c61\u548c\u5f53\u524d\u8f66\u8f86",
                                        140, true);
                                subState = 10;
                                break handled;
                            }
                            if (GameData.profileCreated == 1) {
                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(GameConfig.unlockPromptTexts[0]).append(GameConfig.carNames[carIndex])
                                        .append(GameConfig.unlockPromptTexts[1]).toString(), "30\u5fbd\u7ae0", GameConfig.unlockPromptTexts[2]}, 140, false, 0, 0, true);
                                subState = 1;
                                break handled;
                            }
                            return;
                        case 1:
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (wasKeyPressed(64)) {
                                    break;
                                }
                                return;
                            }
                            // Same purchase check as for characters, with a price of 30 badges and
                            // the owned flag set on the car.
                            if (GameData.badges >= 30) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - 30).toString());
                                    GameData.badges -= 30;
                                    GameData.carOwned[carIndex] = true;
                                    savePlayerMain();
                                    dialogLines = GfxUtil.wrapTextLines(GameConfig.purchaseDoneTexts, 140, false, 0, 0, true);
                                    subState = 201;
                                    break handled;
                                }
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            dialogLines = GfxUtil.wrapTextLines(GameConfig.notEnoughBadgeTexts, 140, false, 0, 0, true);
                            subState = 2;
                            break handled;
                        case 2:
                            if (!wasKeyPressed(32) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        case 10:
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                return;
                            }
                            // Leaves the first-time flow for the game menu.
                            switchState(11);
                            break handled;
                        case 201:
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    subState = 0;
                    return;
                case 14:
                    // Handles stage selection. Moving to a neighbouring stage is only allowed when
                    // that stage's first track is unlocked. A stage's tracks start at index
                    // groupIndex * 3, so stage 2 starts at trackUnlocked[6]. groupIndex stays
                    // between 0 and 3.
                    if (wasKeyPressed(4097)) {
                        if (groupIndex > 0 && GameData.trackUnlocked[(groupIndex - 1) * 3]) {
                            groupIndex--;
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(262146)) {
                        if (groupIndex < 3 && GameData.trackUnlocked[(groupIndex + 1) * 3]) {
                            groupIndex++;
                            return;
                        }
                        break;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        switchState(11);
                        return;
                    }
                    // Track selection builds the previews of the group chosen here.
                    switchState(15);
                    return;
                case 15:
                    if (wasKeyPressed(16388)) {
                        // Handles track selection within the stage. groupRemainder runs from 0 to 2,
                        // and the flat unlock index is groupIndex * 3 + groupRemainder. For example,
                        // stage 1 track 2 is trackUnlocked[5]. A step is only taken onto an
                        // unlocked track.
                        if (groupRemainder > 0 && GameData.trackUnlocked[groupIndex * 3 + groupRemainder - 1]) {
                            groupRemainder--;
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(65544)) {
                        if (groupRemainder < 2 && GameData.trackUnlocked[groupIndex * 3 + groupRemainder + 1]) {
                            groupRemainder++;
                            return;
                        }
                        break;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        switchState(14);
                        return;
                    }
                    // initTournament reads groupIndex and groupRemainder as chosen on this screen,
                    // then state 100 loads the race.
                    initTournament();
                    switchState(100);
                    return;
                case 16:
                    // Opponent screen list, with the same wrap and scroll rules as the other
                    // menus.
                    if (wasKeyPressed(4097)) {
                        if (--selectedIndex < 0) {
                            if (itemCount <= visibleRows) {
                                selectedIndex = itemCount - 1;
                            } else {
                                selectedIndex = 0;
                            }
                        }
                        if (selectedIndex - scrollOffset < 0) {
                            scrollOffset--;
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(262146)) {
                        if (++selectedIndex > itemCount - 1) {
                            if (itemCount <= visibleRows) {
                                selectedIndex = 0;
                            } else {
                                selectedIndex = itemCount - 1;
                            }
                        }
                        if (selectedIndex - scrollOffset > visibleRows - 1) {
                            scrollOffset++;
                            return;
                        }
                        break;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        switchState(11);
                        return;
                    }
                    // Row 0 starts the race through the versus screen 17. When GameData.isReady is
                    // false and startTime is 0, it pushes purchase state 50 instead, and a
                    // successful purchase there sets isReady. Row 1 returns to the challenge list.
                    switch (selectedIndex) {
                        case 0:
                            if (!GameData.isReady && GameData.startTime == 0) {
                                pushState(50);
                                break handled;
                            }
                            switchState(17);
                            break handled;
                        case 1:
                            switchState(18);
                            break;
                        default:
                            break;
                    }
                    return;
                case 17:
                    // Versus screen: confirm builds the two racers with initPkVsNpc and loads the
                    // race, and back returns to the opponent screen.
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        switchState(16);
                        return;
                    }
                    initPkVsNpc();
                    switchState(100);
                    return;
                case 18:
                    switch (subState) {
                        case 0:
                            // Up and down also repeat while held. isRepeatKey answers once any key
                            // has been down for 8 updates, so from then on the cursor moves every
                            // frame.
                            if (!wasKeyPressed(4097) && !isRepeatKey(4097, 8)) {
                                if (!wasKeyPressed(262146) && !isRepeatKey(262146, 8)) {
                                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                            break;
                                        }
                                        switchState(11);
                                        break handled;
                                    }
                                    // Confirm only opens the challenge dialog when the list has at
                                    // least one entry. Otherwise recordCursor could point past
                                    // challengeRows.
                                    if (recordCount > 0) {
                                        dialogLines = GfxUtil.wrapTextLines(GameConfig.challengeConfirmTexts, 140, false, 0, 0, true);
                                        subState = 1;
                                        break handled;
                                    }
                                    break;
                                }
                                if (recordCount > 0) {
                                    if (++recordCursor > recordCount - 1) {
                                        if (recordCount <= recordVisible) {
                                            recordCursor = 0;
                                        } else {
                                            recordCursor = recordCount - 1;
                                        }
                                    }
                                    if (recordCursor - recordScroll > recordVisible - 1) {
                                        recordScroll++;
                                        break handled;
                                    }
                                }
                                break;
                            }
                            if (recordCount > 0) {
                                if (--recordCursor < 0) {
                                    if (recordCount <= recordVisible) {
                                        recordCursor = recordCount - 1;
                                    } else {
                                        recordCursor = 0;
                                    }
                                }
                                if (recordCursor - recordScroll < 0) {
                                    recordScroll--;
                                    break handled;
                                }
                            }
                            break;
                        case 1:
                            // subState 1 acts on the very next update without waiting for a key.
                            // The confirm dialog is therefore seen for one frame before the
                            // opponent screen opens for the row under the cursor.
                            opponentIndex = challengeRows[recordCursor];
                            switchState(16);
                            break handled;
                        case 11:
                            // challenges above the high score first (ascending), then the rest (descending)
                            challengeOrder = new Vector<>();
                            // Each group is built by insertion: a row goes in before the first
                            // entry that it precedes in the group's order. With a high score of
                            // 5000 and scores 8000, 6000, 3000 and 4000, the order becomes 6000,
                            // 8000, 4000, 3000.
                            for (int row = 0; row < GameConfig.opponents.length; row++) {
                                if (Integer.parseInt(GameConfig.opponents[row][2]) > GameData.highScore) {
                                    int inserted = 0;
                                    for (int pos = 0; pos < challengeOrder.size(); pos++) {
                                        if (Integer.parseInt(GameConfig.opponents[row][2])
                                                < Integer.parseInt(GameConfig.opponents[Integer.parseInt((String) challengeOrder.elementAt(pos))][2])) {
                                            challengeOrder.insertElementAt(Integer.toString(row), pos);
                                            inserted = 1;
                                            break;
                                        }
                                    }
                                    if (inserted == 0) {
                                        challengeOrder.addElement(Integer.toString(row));
                                    }
                                }
                            }
                            // Rows at or below the high score are inserted before the first entry
                            // with a lower score. Every row of the first group scores higher, so
                            // these rows end up after that group.
                            for (int row = 0; row < GameConfig.opponents.length; row++) {
                                if (Integer.parseInt(GameConfig.opponents[row][2]) <= GameData.highScore) {
                                    int inserted = 0;
                                    for (int pos = 0; pos < challengeOrder.size(); pos++) {
                                        if (Integer.parseInt(GameConfig.opponents[row][2])
                                                > Integer.parseInt(GameConfig.opponents[Integer.parseInt((String) challengeOrder.elementAt(pos))][2])) {
                                            challengeOrder.insertElementAt(Integer.toString(row), pos);
                                            inserted = 1;
                                            break;
                                        }
                                    }
                                    if (inserted == 0) {
                                        challengeOrder.addElement(Integer.toString(row));
                                    }
                                }
                            }
                            // Table rows are kept as decimal strings in the Vector, so they are
                            // parsed back to ints here. recordCount is set to the total number of
                            // rows.
                            challengeRows = new int[recordCount = challengeOrder.size()];
                            for (int row = 0; row < recordCount; row++) {
                                challengeRows[row] = Integer.parseInt((String) challengeOrder.elementAt(row));
                            }
                            challengeLabels = new String[recordCount][2];
                            for (int row = 0; row < recordCount; row++) {
                                // First label line: the opponent's level and name, followed by the
                                // name of its challenge type from column 10. Second line: the
                                // stage name for column 3 / 3, the track number column 3 % 3 + 1,
                                // and the score.
                                challengeLabels[row][0] = new StringBuffer().append("[Lv.").append(GameConfig.opponents[challengeRows[row]][1]).append("]")
                                        .append(GameConfig.opponents[challengeRows[row]][0]).append(" (")
                                        .append(GameConfig.challengeTypeNames[Integer.parseInt(GameConfig.opponents[challengeRows[row]][10])]).append(")").toString();
                                challengeLabels[row][1] = new StringBuffer().append(GameConfig.stageNames[Integer.parseInt(GameConfig.opponents[challengeRows[row]][3]) / 3])
                                        .append("-").append(Integer.parseInt(GameConfig.opponents[challengeRows[row]][3]) % 3 + 1).append("    ")
                                        .append(GameConfig.opponents[challengeRows[row]][2]).append("\u5206").toString();
                            }
                            recordCursor = 0;
                            recordScroll = 0;
                            // Each row takes recordHeight + 4 pixels of the list height
                            // layout[19]. When all rows fit, they are all visible. Otherwise as
                            // many as fit are shown. For example, a height of 100 with row height
                            // 16 gives 5 rows.
                            if ((recordHeight + 4) * recordCount <= layout[19]) {
                                recordVisible = recordCount;
                            } else {
                                recordVisible = layout[19] / (recordHeight + 4);
                            }
                            // The guard avoids dividing by zero when the list is empty or too
                            // short for one row. The first row is centred in its slot of
                            // layout[19] / recordVisible pixels, starting at layout[17].
                            if (recordVisible > 0) {
                                listBaseY = layout[17] + layout[19] / recordVisible / 2;
                                recordStep = layout[19] / recordVisible;
                            }
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                case 20:
                    // Key 64 pushes the pause menu over the race, so the race stays loaded and
                    // popState returns to it. The pause menu then opens on its first row.
                    if (wasKeyPressed(64)) {
                        pauseCursor = 0;
                        pushState(21);
                    } else if (wasKeyPressed(32)) {
                        handleRaceFire();
                    } else {
                        // racePhase 3 is a loaded race waiting to start, and the first race update
                        // moves it to 1. Phases 1, 2, 4 and 5 advance the track each frame.
                        switch (racePhase) {
                            case 1:
                            case 2:
                            case 4:
                                battleField.update();
                                break;
                            case 3:
                                racePhase = 1;
                                break;
                            case 5:
                                battleField.update();
                                // After the finish, key 32784 closes the race. It sets play mode
                                // 5, releases the track and the sprite sheet images, then goes to
                                // the main menu for a replay or to the result screen otherwise.
                                if (wasKeyPressed(32784)) {
                                    GfxUtil.setPlayMode(5);
                                    battleField.release();
                                    gameData.releaseImages();
                                    if (replayActive) {
                                        switchState(10);
                                        break;
                                    }
                                    if (raceMode == 0) {
                                        // In mode 0, finishing at or worse than the stage's
                                        // qualifying place uses up one retry. This only happens
                                        // while retries are left, so retriesLeft never goes below
                                        // 0. Every mode clears rewardGranted, so the result is paid once.
                                        if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex] && GameData.elapsedTime > 0) {
                                            GameData.elapsedTime--;
                                        }
                                    }
                                    rewardGranted = false;
                                    // resultCursor starts from 0 so the results screen begins its
                                    // sequence from the start.
                                    resultCursor = 0;
                                    switchState(30);
                                }
                                break;
                            default:
                                break;
                        }
                        // Key 256, the pound key, ends the race at once for the player. The
                        // current elapsed time and place are recorded, and the same exit path as
                        // above follows, without the racePhase 5 check.
                        if (wasKeyPressed(256)) {
                            battleField.cars[playerIndex].finished = true;
                            raceTimes[playerIndex] = battleField.elapsed;
                            racePlaces[playerIndex] = battleField.cars[playerIndex].place;
                            GfxUtil.setPlayMode(5);
                            battleField.release();
                            gameData.releaseImages();
                            if (replayActive) {
                                switchState(10);
                            } else {
                                if (raceMode == 0) {
                                    if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex] && GameData.elapsedTime > 0) {
                                        GameData.elapsedTime--;
                                    }
                                }
                                rewardGranted = false;
                                resultCursor = 0;
                                switchState(30);
                            }
                        }
                    }
                    // scroll the message to the left until it leaves the screen
                    if (message != null && (messageX -= 2) + messageWidth < 25) {
                        message = null;
                        return;
                    }
                    break;
                case 21:
                    updatePause();
                    return;
                case 30:
                    updateResults();
                    return;
                case 31:
                    // car upgrades paid with gold and badges
                    switch (subState) {
                        case 0:
                            // Upgrade rows 0 to 3 wrap in both directions. The labels are rebuilt
                            // for the new row so that the confirm checks below read current text.
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = 3;
                                }
                                buildUpgradeLabels();
                                break handled;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > 3) {
                                    selectedIndex = 0;
                                }
                                buildUpgradeLabels();
                                break handled;
                            }
                            // Back saves both stores, since upgrades touch both, then pops or
                            // returns to track selection.
                            if (!wasKeyPressed(32784) && !wasKeyPressed(32)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    return;
                                }
                                savePlayerMain();
                                savePlayerAccount();
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                switchState(15);
                                break handled;
                            }
                            // The upgrade is only bought when the third text line shows the buy
                            // label (UPGRADE_TEXTS[6]). The cost is read from the row's
                            // current level before that level goes up.
                            if (textLines[2].equals(GameConfig.UPGRADE_TEXTS[6])) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // Costs are looked up with the level before it increases.
                                    // Example: row 0 at level 2 costing 500 gold and 0 badges
                                    // turns 1200 gold into 700, storing the hash of G700 first,
                                    // and the level becomes 3.
                                    GameData.goldHash = new Md5Digest()
                                            .digest(new StringBuffer().append("G").append(GameData.gold - GameConfig.UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]]).toString());
                                    GameData.gold -= GameConfig.UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]];
                                    GameData.badgeHash = new Md5Digest()
                                            .digest(new StringBuffer().append("M").append(GameData.badges - GameConfig.UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]]).toString());
                                    GameData.badges -= GameConfig.UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]];
                                    GameData.upgradeLevels[selectedIndex]++;
                                    buildUpgradeLabels();
                                    break handled;
                                }
                                // Failed balance check: everything is reset, and the labels are
                                // rebuilt from the reset levels before the warning shows.
                                resetPlayerData();
                                buildUpgradeLabels();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            // Short of gold, confirm offers to exchange badges for it (subState 1);
                            // short of badges, to buy them (subState 2).
                            if (textLines[2].equals(GameConfig.UPGRADE_TEXTS[7])) {
                                dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.UPGRADE_TEXTS[7], GameConfig.bonusMenuItems[2] + "\uff1f"}, 140, false, 0, 0, true);
                                subState = 1;
                            } else if (textLines[2].equals(GameConfig.UPGRADE_TEXTS[11])) {
                                dialogLines = GfxUtil.wrapTextLines(GameConfig.notEnoughBadgeTexts, 140, false, 0, 0, true);
                                subState = 2;
                            }
                            return;
                        case 1:
                            // Key 32 opens the shop on the badges-to-gold row (shopRow 2) when
                            // the player has at least one badge. With no badges, a dialog is shown
                            // instead.
                            if (wasKeyPressed(32)) {
                                if (GameData.badges > 0) {
                                    shopRow = 2;
                                    pushState(81);
                                    break handled;
                                }
                                dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.notEnoughBadgeTexts[1], GameConfig.notEnoughBadgeTexts[2]}, 140, false, 0, 0, true);
                                subState = 2;
                                break handled;
                            }
                            if (wasKeyPressed(64)) {
                                break;
                            }
                            return;
                        case 2:
                            // Short of badges: confirm pushes the 30-badge purchase 51, and back
                            // closes the dialog.
                            if (wasKeyPressed(32)) {
                                pushState(51);
                                break handled;
                            }
                            if (wasKeyPressed(64)) {
                                break;
                            }
                            return;
                        case 201:
                            if (!wasKeyPressed(32) && !wasKeyPressed(64) && !wasKeyPressed(32784)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    subState = 0;
                    return;
                case 32:
                    // save a replay into the chosen slot
                    switch (subState) {
                        case 0:
                            // Slot list of the replay save screen. recordCount is fixed at 10
                            // here, one row per slot.
                            if (wasKeyPressed(4097)) {
                                if (--recordCursor < 0) {
                                    if (recordCount <= recordVisible) {
                                        recordCursor = recordCount - 1;
                                    } else {
                                        recordCursor = 0;
                                    }
                                }
                                if (recordCursor - recordScroll < 0) {
                                    recordScroll--;
                                    break handled;
                                }
                                return;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++recordCursor > recordCount - 1) {
                                    if (recordCount <= recordVisible) {
                                        recordCursor = 0;
                                    } else {
                                        recordCursor = recordCount - 1;
                                    }
                                }
                                if (recordCursor - recordScroll > recordVisible - 1) {
                                    recordScroll++;
                                    break handled;
                                }
                                return;
                            }
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    return;
                                }
                                popState(true);
                                break handled;
                            }
                            // An empty slot, whose second line still holds the placeholder that
                            // loadReplayInfo writes, is saved at once. A used slot asks before it
                            // is overwritten.
                            if (GameData.replaySlots[recordCursor][1].equals("\uff08\u65e0\u8bb0\u5f55\uff09")) {
                                subState = 1;
                                break handled;
                            }
                            subState = 2;
                            break handled;
                        case 1:
                            // subState 1 lasts one frame, so paint draws the saving notice before
                            // subState 3 does the write on the next update.
                            subState = 3;
                            break handled;
                        case 2:
                            if (wasKeyPressed(32)) {
                                subState = 1;
                                break handled;
                            }
                            if (wasKeyPressed(64)) {
                                break;
                            }
                            return;
                        case 3:
                            // The slot's two label lines are written after the replay itself and
                            // are then saved with saveReplayInfo. They hold the mode tag, the
                            // stage name with the track number (1-based), the place (also
                            // 1-based), and the time.
                            saveReplay(recordCursor);
                            if (raceMode == 0) {
                                GameData.replaySlots[recordCursor][0] = new StringBuffer().append("\u5f55\u50cf").append(recordCursor + 1).append(": ")
                                        .append("[\u5de1\u56de]").append(" ").append(GameConfig.stageNames[groupIndex]).append(groupRemainder + 1).toString();
                            } else {
                                GameData.replaySlots[recordCursor][0] = new StringBuffer().append("\u5f55\u50cf").append(recordCursor + 1).append(": ")
                                        .append("[PK]").append(" ").append(GameConfig.stageNames[groupIndex]).append(groupRemainder + 1).toString();
                            }
                            // The race time is stored in ticks. Multiplying by frameMillis (82) turns
                            // it into the unit that formatTime expects, so 100 ticks gives 8200.
                            GameData.replaySlots[recordCursor][1] = new StringBuffer().append(GameConfig.placeTexts[0]).append(racePlaces[playerIndex] + 1).append(GameConfig.placeTexts[1]).append(" ")
                                    .append(GameConfig.timeTexts[0]).append(formatTime(raceTimes[playerIndex] * frameMillis, 2)).toString();
                            saveReplayInfo();
                            subState = 4;
                            break handled;
                        case 4:
                            // Any of 32, 32784 or 64 closes the saved notice and returns to the
                            // slot list.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    subState = 0;
                    return;
                case 33:
                    // load a saved replay
                    switch (subState) {
                        case 0:
                            // Slot list of the replay load screen, with the same navigation as the
                            // save screen.
                            if (wasKeyPressed(4097)) {
                                if (--recordCursor < 0) {
                                    if (recordCount <= recordVisible) {
                                        recordCursor = recordCount - 1;
                                    } else {
                                        recordCursor = 0;
                                    }
                                }
                                if (recordCursor - recordScroll < 0) {
                                    recordScroll--;
                                    break handled;
                                }
                                break;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++recordCursor > recordCount - 1) {
                                    if (recordCount <= recordVisible) {
                                        recordCursor = 0;
                                    } else {
                                        recordCursor = recordCount - 1;
                                    }
                                }
                                if (recordCursor - recordScroll > recordVisible - 1) {
                                    recordScroll++;
                                    break handled;
                                }
                                break;
                            }
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    break;
                                }
                                popState(true);
                                break handled;
                            }
                            // Only a slot holding a replay can be chosen, which means its second
                            // line differs from the empty placeholder.
                            if (!GameData.replaySlots[recordCursor][1].equals("\uff08\u65e0\u8bb0\u5f55\uff09")) {
                                subState = 1;
                                break handled;
                            }
                            break;
                        case 1:
                            // As when saving, the loading notice shows for one frame before
                            // subState 3 reads the record.
                            subState = 3;
                            break handled;
                        case 3:
                            // loadReplay sets replayActive and the racer fields, then
                            // switchState(100) collapses the stack and loads the race.
                            loadReplay(recordCursor);
                            switchState(100);
                            break;
                        default:
                            break;
                    }
                    return;
                case 34:
                    // Player info list: rows 0 to 2 show a level dialog, rows 3 and 4 open the
                    // shop on its first row, and rows 5 and 6 push character and car selection.
                    switch (subState) {
                        case 0:
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = itemCount - 1;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                }
                                if (selectedIndex - scrollOffset < 0) {
                                    scrollOffset--;
                                    break handled;
                                }
                                break;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > itemCount - 1) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = 0;
                                    } else {
                                        selectedIndex = itemCount - 1;
                                    }
                                }
                                if (selectedIndex - scrollOffset > visibleRows - 1) {
                                    scrollOffset++;
                                    break handled;
                                }
                                break;
                            }
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    break;
                                }
                                savePlayerMain();
                                savePlayerAccount();
                                popState(true);
                                break handled;
                            }
                            // The chosen row is kept in entryIndex, because popping a pushed
                            // screen rebuilds this one from that field.
                            entryIndex = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    // The level dialog shows experience over the next level's
                                    // threshold, then how much is still missing. With 350 of 600
                                    // it shows 350/600 and then 250.
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.levelInfoTexts[0],
                                            new StringBuffer().append(GameData.experience).append("/").append(GameConfig.levelExperience[GameData.level]).toString(),
                                            GameConfig.levelInfoTexts[1], Integer.toString(GameConfig.levelExperience[GameData.level] - GameData.experience)}, 140, false, 0, 0, true);
                                    subState = 1;
                                    return;
                                case 3:
                                    shopRow = 0;
                                    pushState(81);
                                    return;
                                case 4:
                                    shopRow = 0;
                                    pushState(81);
                                    return;
                                case 5:
                                    pushState(12);
                                    return;
                                case 6:
                                    pushState(13);
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        case 1:
                            // The level dialog closes on 32, 64 or 32784.
                            if (!wasKeyPressed(32) && !wasKeyPressed(64) && !wasKeyPressed(32784)) {
                                break;
                            }
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                case 35:
                    // State 35 waits for one of three keys, then returns to the main menu.
                    if (!wasKeyPressed(32) && !wasKeyPressed(64) && !wasKeyPressed(32784)) {
                        break;
                    }
                    switchState(10);
                    return;
                case 40:
                    // volume setting
                    if (wasKeyPressed(16388)) {
                        // Volume moves in steps of 8 and is held within 0..96, which gives
                        // thirteen positions. paint shows volume / 8 of 12 bars and hides the
                        // arrow that cannot move further.
                        GfxUtil.setVolume(GfxUtil.getVolume() - 8);
                        if (GfxUtil.getVolume() < 0) {
                            GfxUtil.setVolume(0);
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(65544)) {
                        GfxUtil.setVolume(GfxUtil.getVolume() + 8);
                        if (GfxUtil.getVolume() > 96) {
                            GfxUtil.setVolume(96);
                            return;
                        }
                        break;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64) && !wasKeyPressed(128)) {
                        break;
                    }
                    popState(true);
                    return;
                case 41:
                    // scrolling text page
                    if (!wasKeyPressed(4097) && !isKeyHeld(4097)) {
                        if (!wasKeyPressed(262146) && !isKeyHeld(262146)) {
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64) && !wasKeyPressed(128)) {
                                break;
                            }
                            popState(true);
                            return;
                        }
                        if (pageLine + pageLinesVisible < pageLineCount) {
                            pageLine++;
                            return;
                        }
                        break;
                    }
                    if (pageLine > 0) {
                        pageLine--;
                        return;
                    }
                    break;
                case 50:
                case 51:
                    // The purchase: subState 0 offers it and confirm asks the billing service,
                    // subState 1 shows its answer. Then any key returns to the screen below.
                    if (subState == 0) {
                        if (wasKeyPressed(32) || wasKeyPressed(32784)) {
                            // BillingService.purchase decides success. Screen 50 then sets
                            // isReady, while screen 51 adds 30 badges capped at 10000 and stores a
                            // hash of the new count. Either way the main store is saved.
                            if (BillingService.purchase()) {
                                if (stateStack[stateIndex] == 50) {
                                    GameData.isReady = true;
                                } else {
                                    GameData.badges = Math.min(GameData.badges + 30, 10000);
                                    GameData.badgeHash = new Md5Digest().digest("M" + GameData.badges);
                                }
                                savePlayerMain();
                                dialogLines = GfxUtil.wrapTextLines(GameConfig.purchaseDoneTexts, 140, false, 0, 0, true);
                            } else {
                                dialogLines = GfxUtil.wrapText("\u8d2d\u4e70\u5931\u8d25\uff01", 140, true);
                            }
                            subState = 1;
                            return;
                        }
                        // Back in subState 0 pops without buying. In subState 1 any key pops.
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                    } else if (!wasKeyPressed(1048575)) {
                        break;
                    }
                    popState(true);
                    return;
                case 80:
                    // More games: left and right turn pages, confirm opens the current entry's
                    // link through the MIDlet, and back pops.
                    if (wasKeyPressed(16388)) {
                        MoreGamesScreen.turnPage(-1);
                        return;
                    }
                    if (wasKeyPressed(65544)) {
                        MoreGamesScreen.turnPage(1);
                        return;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        popState(true);
                        return;
                    }
                    MoreGamesScreen.openGameUrl(MainMidlet.instance);
                    return;
                case 81:
                    // shop: characters, cars and badge/gold exchange
                    switch (subState) {
                        case 0:
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = itemCount - 1;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                }
                                if (selectedIndex - scrollOffset < 0) {
                                    scrollOffset--;
                                }
                                // Changing rows resets the quantity to 1 and rebuilds the hint for
                                // the new row.
                                badgeCount = 1;
                                buildShopHint();
                                break handled;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > itemCount - 1) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = 0;
                                    } else {
                                        selectedIndex = itemCount - 1;
                                    }
                                }
                                if (selectedIndex - scrollOffset > visibleRows - 1) {
                                    scrollOffset++;
                                }
                                badgeCount = 1;
                                buildShopHint();
                                break handled;
                            }
                            // Left and right, including held repeats, change badgeCount. It
                            // stays between 1 and 99.
                            if (!wasKeyPressed(16388) && !isRepeatKey(16388, 8)) {
                                if (!wasKeyPressed(65544) && !isRepeatKey(65544, 8)) {
                                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                            return;
                                        }
                                        savePlayerMain();
                                        popState(true);
                                        break handled;
                                    }
                                    // The row goes into shopRow, so when a pushed screen pops and
                                    // the shop is rebuilt it reopens here.
                                    shopRow = selectedIndex;
                                    switch (selectedIndex) {
                                        case 0:
                                            // Row 0 preselects the first special character not
                                            // owned yet, 2 and then 3. When both are owned,
                                            // characterIndex keeps its previous value.
                                            if (!GameData.characterOwned[2]) {
                                                characterIndex = 2;
                                            } else if (!GameData.characterOwned[3]) {
                                                characterIndex = 3;
                                            }
                                            pushState(12);
                                            return;
                                        case 1:
                                            // Row 1 does the same for cars 1 to 3, in that order.
                                            if (!GameData.carOwned[1]) {
                                                carIndex = 1;
                                            } else if (!GameData.carOwned[2]) {
                                                carIndex = 2;
                                            } else if (!GameData.carOwned[3]) {
                                                carIndex = 3;
                                            }
                                            pushState(13);
                                            return;
                                        case 2:
                                            // Row 2 needs at least one badge, and its dialog
                                            // quotes badgeCount badges at 8000 gold each.
                                            if (GameData.badges > 0) {
                                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(badgeCount)
                                                        .append("\u5fbd\u7ae0").toString(), "\u5151\u6362",
                                                        new StringBuffer().append(8000 * badgeCount).append("\u91d1\u5e01")
                                                        .toString(), "\u662f\u5426\u5151\u6362\uff1f"}, 140, false, 0,
                                                        0, true);
                                                subState = 1;
                                                return;
                                            }
                                            dialogLines = GfxUtil.wrapTextLines(GameConfig.noBadgeTexts, 140, false, 0, 0, true);
                                            subState = 201;
                                            return;
                                        case 3:
                                            // Row 3 needs more than 8000 gold to open its dialog,
                                            // so a balance of exactly 8000 shows
                                            // notEnoughGoldTexts.
                                            if (GameData.gold > 8000) {
                                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(8000 * badgeCount)
                                                        .append("\u91d1\u5e01").toString(), "\u5151\u6362",
                                                        new StringBuffer().append(badgeCount).append("\u5fbd\u7ae0").toString(),
                                                        "\u662f\u5426\u5151\u6362\uff1f"}, 140, false, 0, 0, true);
                                                subState = 2;
                                                return;
                                            }
                                            dialogLines = GfxUtil.wrapTextLines(GameConfig.notEnoughGoldTexts, 140, false, 0, 0, true);
                                            subState = 201;
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                }
                                if (badgeCount < 99) {
                                    switch (selectedIndex) {
                                        case 2:
                                            // The amount only goes up while the next step is still
                                            // affordable. For row 3 that means gold of at least
                                            // 8000 times the new amount, so going to 3 needs at
                                            // least 24000 gold.
                                            if (GameData.badges >= badgeCount + 1) {
                                                badgeCount++;
                                            }
                                            break;
                                        case 3:
                                            if (GameData.gold >= 8000 * (badgeCount + 1)) {
                                                badgeCount++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    buildShopHint();
                                    break handled;
                                }
                                return;
                            }
                            // Left, pressed or repeated, lowers the quantity down to 1.
                            if (badgeCount > 1) {
                                badgeCount--;
                                buildShopHint();
                                break handled;
                            }
                            return;
                        case 1:
                            // badges to gold, capped at 10000000 gold
                            if (wasKeyPressed(32)) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // Example with badgeCount 3: badges drop by 3 and gold rises
                                    // by 24000, capped at 10000000. Each hash is written from the
                                    // same value that the balance then takes.
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - badgeCount).toString());
                                    GameData.badges -= badgeCount;
                                    GameData.goldHash = new Md5Digest()
                                            .digest(new StringBuffer().append("G")
                                            .append(Math.min(GameData.gold + badgeCount * 8000, 10000000)).toString());
                                    GameData.gold = Math.min(GameData.gold + badgeCount * 8000, 10000000);
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.exchangeDoneTexts[0],
                                            new StringBuffer().append("\u5fbd\u7ae0 -").append(badgeCount).toString(),
                                            new StringBuffer().append("\u91d1\u5e01 +").append(badgeCount * 8000).toString()},
                                            140, false, 0, 0, true);
                                    badgeCount = 1;
                                    buildShopHint();
                                    subState = 201;
                                    break handled;
                                }
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            if (wasKeyPressed(64)) {
                                break;
                            }
                            return;
                        case 2:
                            // gold to badges, capped at 10000 badges
                            if (wasKeyPressed(32)) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // Badges rise by badgeCount, capped at 10000, and gold falls
                                    // by 8000 for each one. The hashes again come from the values
                                    // then stored.
                                    GameData.badgeHash = new Md5Digest()
                                            .digest(new StringBuffer().append("M").append(Math.min(GameData.badges + badgeCount, 10000))
                                            .toString());
                                    GameData.badges = Math.min(GameData.badges + badgeCount, 10000);
                                    GameData.goldHash = new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold - badgeCount * 8000).toString());
                                    GameData.gold -= badgeCount * 8000;
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.exchangeDoneTexts[0],
                                            new StringBuffer().append("\u91d1\u5e01 -").append(badgeCount * 8000).toString(),
                                            new StringBuffer().append("\u5fbd\u7ae0 +").append(badgeCount).toString()}, 140,
                                            false, 0, 0, true);
                                    badgeCount = 1;
                                    buildShopHint();
                                    subState = 201;
                                    break handled;
                                }
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            if (wasKeyPressed(64)) {
                                break;
                            }
                            return;
                        case 201:
                            // 201 closes the result dialog on 32, 32784 or 64.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784) && !wasKeyPressed(64)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    subState = 0;
                    return;
                case 100:
                    // Loading waits for racePhase 3, then switches to the race, whose activation
                    // picks the music.
                    if (racePhase == 3) {
                        switchState(20);
                        return;
                    }
                    break;
                case 101:
                    // Startup loading ends once loadingDone is set and hands over to AppContext in
                    // state 0.
                    if (loadingDone) {
                        switchState(0);
                        return;
                    }
                    break;
                case 200:
                    // Clears running, which is the only thing state 200 does here.
                    running = false;
                    break;
                default:
                    break;
            }
        }
    }

    // Builds the resources of the given screen when activate is true, releases them otherwise.
    private void setScreenState(int screenId, boolean activate) {
        // Negative ids are ignored.
        if (screenId < 0) {
            return;
        }

        switch (screenId) {
            case 0:
                AppContext.launch(this);
                break;

            case 1:
                // State 1 builds the title screen: three buttons centred on layout boxes 0 to 2,
                // and a commandButton with no sequence chosen yet.
                if (activate) {
                    layout = new int[12];

                    background = new AnimationPlayer(gameData, 98, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new AnimationPlayer(gameData, 98, true);
                    buttonFire.selectSequence(1);
                    buttonFire.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    buttonLeft = new AnimationPlayer(gameData, 98, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonRight = new AnimationPlayer(gameData, 98, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    commandButton = new AnimationPlayer(gameData, 98, true);

                    difficultyIndex = 0;
                    groupIndex = 0;
                    groupRemainder = 0;
                    for (int i = 0; i < GameData.trackUnlocked.length; i++) {
                        if (GameData.trackUnlocked[i]) {
                            difficultyIndex++;
                        } else {
                            break;
                        }
                    }
                    // The loop counts leading true entries of GameData.trackUnlocked, so after this
                    // decrement difficultyIndex is the index of the last consecutive true entry.
                    // With four leading trues it is 3, giving groupIndex 1 and groupRemainder 0.
                    // With none it is -1, and Java's integer division and remainder then give
                    // groupIndex 0 and groupRemainder -1.
                    difficultyIndex--;
                    groupIndex = difficultyIndex / 3;
                    groupRemainder = difficultyIndex % 3;

                    GfxUtil.resetClip();
                    // Music starts on track 5 either way. The volume is 64 when AppContext reports
                    // a network and 0 otherwise.
                    if (AppContext.getInstance().hasNetwork()) {
                        GfxUtil.setVolume(64);
                        GfxUtil.selectTrack(5, -1);
                        GfxUtil.playMusic();
                    } else {
                        GfxUtil.setVolume(0);
                        GfxUtil.selectTrack(5, -1);
                        GfxUtil.playMusic();
                    }
                    break;
                }
                background.releaseImages();
                buttonFire.releaseImages();
                buttonLeft.releaseImages();
                buttonRight.releaseImages();
                commandButton.releaseImages();
                break;

            case 2:
                if (activate) {
                    subState = 0;

                    // Intro sprite from sheet entry 99, starting on sequence 3, which paint plays
                    // once before looping sequence 5.
                    introSprite = new AnimationPlayer(gameData, 99, true);
                    introSprite.selectSequence(3);
                    introSprite.setPosition(120, 160);
                    break;
                }
                introSprite.releaseImages();
                break;

            case 10:
                setupMainMenu(activate);
                break;

            case 11:
                if (activate) {
                    subState = 0;

                    // Game menu: box 0 holds the list, box 1 the player avatar, and boxes 2 and 3
                    // the command buttons, as their use below shows.
                    layout = new int[16];

                    background = new AnimationPlayer(gameData, 100, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new AnimationPlayer(gameData, 100, true);
                    buttonFire.selectSequence(1);
                    buttonFire.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    animSprite = new AnimationPlayer(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonLeft = new AnimationPlayer(gameData, 100, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    buttonRight = new AnimationPlayer(gameData, 100, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    selector = new AnimationPlayer(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // Prints the layout boxes to standard output, four numbers per line.
                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // selectedIndex comes back from lastCursor, so the menu reopens on the last
                    // row chosen.
                    listItems = GameConfig.menuItems;
                    selectedIndex = lastCursor;
                    itemCount = listItems.length;
                    // Example: if CHAR_HEIGHT were 14, rows would need 16 pixels, so 8 items would
                    // not fit a 100-pixel box. 6 rows show, and each slot is 100 / 6 = 16 pixels
                    // tall.
                    if (itemCount * (Metrics.CHAR_HEIGHT + 2) <= layout[3]) {
                        visibleRows = itemCount;
                    } else {
                        visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    listX = layout[0] + layout[2] / 2;
                    // listY is the centre of the first slot, the box top plus half a slot. The
                    // division needs at least one row to fit the box.
                    listY = layout[1] + (layout[3] / visibleRows) / 2;
                    rowHeight = layout[3] / visibleRows;
                    // The first visible row is chosen so that the restored selection is on screen:
                    // selection 7 with 5 visible rows starts at row 3.
                    scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);

                    GfxUtil.selectTrack(5, -1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                buttonFire.releaseImages();
                animSprite.releaseImages();
                buttonLeft.releaseImages();
                buttonRight.releaseImages();
                selector.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 12:
                if (activate) {
                    // Character screen: box 0 is the description, 1 the skin, 2 and 3 the arrows,
                    // 4 the lock, 5 the badge and its label, and 6 and 7 the command buttons.
                    subState = 0;

                    layout = new int[32];

                    background = new AnimationPlayer(gameData, 102, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    skinSprite = new AnimationPlayer(gameData, 102, true);
                    skinSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    lockSprite = new AnimationPlayer(gameData, 102, true);
                    lockSprite.selectSequence(10);
                    lockSprite.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    badge = new AnimationPlayer(gameData, 102, true);
                    badge.selectSequence(11);
                    badge.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // characterIndex selects the page text. textScroll starts at -24, giving a delay
                    // before the animation reaches frame 0.
                    textLines = GfxUtil.wrapText(GameConfig.characterDescriptions[characterIndex], layout[2] - 2, true);
                    textScroll = -24;
                    break;
                }
                background.releaseImages();
                skinSprite.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                lockSprite.releaseImages();
                badge.releaseImages();
                commandButton.releaseImages();
                break;

            case 13:
                if (activate) {
                    subState = 0;

                    // Car screen: boxes 0 to 3 are the four stat bars, 4 the skin, 5 the car, 6
                    // and 7 the arrows, 8 and 9 the command buttons, and 10 the lock.
                    layout = new int[44];

                    background = new AnimationPlayer(gameData, 102, true);
                    background.selectSequence(1);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    skinSprite = new AnimationPlayer(gameData, 102, true);
                    skinSprite.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    carSprite = new AnimationPlayer(gameData, 102, true);
                    carSprite.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);

                    lockSprite = new AnimationPlayer(gameData, 102, true);
                    lockSprite.selectSequence(10);
                    lockSprite.setPosition(layout[40] + layout[42] / 2, layout[41] + layout[43] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }
                    break;
                }
                background.releaseImages();
                skinSprite.releaseImages();
                carSprite.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                lockSprite.releaseImages();
                commandButton.releaseImages();
                break;

            case 14:
                if (activate) {
                    layout = new int[24];

                    // Stage screen: boxes 0 to 3 hold the four group icons and 4 and 5 the command
                    // buttons. The cursor starts on the group holding the furthest unlocked track.
                    background = new AnimationPlayer(gameData, 103, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    iconSprite = new AnimationPlayer(gameData, 103, true);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    difficultyIndex = 0;
                    groupIndex = 0;
                    groupRemainder = 0;
                    for (int i = 0; i < GameData.trackUnlocked.length; i++) {
                        if (GameData.trackUnlocked[i]) {
                            difficultyIndex++;
                        } else {
                            break;
                        }
                    }
                    difficultyIndex--;
                    groupIndex = difficultyIndex / 3;
                    groupRemainder = difficultyIndex % 3;
                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }
                    break;
                }
                background.releaseImages();
                iconSprite.releaseImages();
                commandButton.releaseImages();
                break;

            case 15:
                if (activate) {
                    layout = new int[32];

                    // Track screen: box 0 is the map preview, 1 the track info, 2 the track icon,
                    // 3 and 4 the arrows, 5 the group picture, and 6 and 7 the command buttons.
                    background = new AnimationPlayer(gameData, 104, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    iconSprite = new AnimationPlayer(gameData, 104, true);

                    pictureSprite = new AnimationPlayer(gameData, 103, true);
                    pictureSprite.selectSequence(2 + groupIndex * 3);
                    pictureSprite.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // Opening the group that holds the furthest unlocked track starts on that
                    // track; any other group starts on its first track. With difficultyIndex 7,
                    // group 2 opens on track 1 and group 1 on track 0.
                    if (groupIndex == difficultyIndex / 3) {
                        groupRemainder = difficultyIndex % 3;
                    } else {
                        groupRemainder = 0;
                    }

                    // From here difficultyIndex names the chosen track rather than the furthest
                    // unlocked one.
                    difficultyIndex = groupIndex * 3 + groupRemainder;
                    textLines = new String[2];
                    textLines[0] = GameConfig.trackInfoParts[0];

                    // The second info line uses trackInfoParts[1] when more than one place
                    // qualifies and trackInfoParts[2] for a threshold of 1, with the threshold
                    // number placed between that part and trackInfoParts[3].
                    if (GameConfig.rankThreshold[groupIndex] > 1) {
                        textLines[1] = GameConfig.trackInfoParts[1] + GameConfig.rankThreshold[groupIndex] + GameConfig.trackInfoParts[3];
                    } else {
                        textLines[1] = GameConfig.trackInfoParts[2] + GameConfig.rankThreshold[groupIndex] + GameConfig.trackInfoParts[3];
                    }
                    trackImages = new Image[3];
                    for (int i = 0; i < trackImages.length; i++) {
                        // Each preview is the map of one track of the group, sized to box 0.
                        trackImages[i] = buildTrackImage(groupIndex * 3 + i, layout[2], layout[3]);
                    }
                    break;
                }
                background.releaseImages();
                iconSprite.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();

                // Previews are dropped by clearing the references.
                if (trackImages != null) {
                    for (int i = 0; i < trackImages.length; i++) {
                        trackImages[i] = null;
                    }
                    trackImages = null;
                }

                pictureSprite.releaseImages();
                commandButton.releaseImages();
                break;

            case 16:
                if (activate) {
                    subState = 0;

                    layout = new int[20];

                    background = new AnimationPlayer(gameData, 109, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    selector = new AnimationPlayer(gameData, 95, true);
                    selector.selectSequence(0);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // Opponent summary: a title, the level and name, the score, the stage and
                    // track from column 3 as in the challenge list, and the time from column 4.
                    opponentLines = new String[5];
                    opponentLines[0] = "----\u5bf9\u624b\u4fe1\u606f----";
                    // opponentIndex selects the row of opponents. Fields used: 0 is the name,
                    // 1 the level, 2 the score, 3 the flat track index and 4 the time.
                    opponentLines[1] = "[Lv." + GameConfig.opponents[opponentIndex][1] + "]" + GameConfig.opponents[opponentIndex][0];
                    opponentLines[2] = "\u5206\u6570\uff1a" + GameConfig.opponents[opponentIndex][2];
                    opponentLines[3] = "\u8d5b\u9053\uff1a" + GameConfig.stageNames[Integer.parseInt(GameConfig.opponents[opponentIndex][3]) / 3] + "-" + ((Integer.parseInt(GameConfig.opponents[opponentIndex][3]) % 3) + 1);
                    // The stored time field is multiplied by frameMillis before formatting.
                    opponentLines[4] = "\u7528\u65f6\uff1a" + formatTime(Integer.parseInt(GameConfig.opponents[opponentIndex][4]) * frameMillis, 2);

                    // The opponent menu opens on row 0, and the summary box starts unscrolled.
                    listItems = GameConfig.opponentMenuItems;
                    selectedIndex = 0;
                    itemCount = listItems.length;
                    if (itemCount * (Metrics.CHAR_HEIGHT + 2) <= layout[11]) {
                        visibleRows = itemCount;
                    } else {
                        visibleRows = layout[11] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    listX = layout[8] + layout[10] / 2;
                    listY = layout[9] + (layout[11] / visibleRows) / 2;
                    rowHeight = layout[11] / visibleRows;
                    scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);
                    textScroll = 0;
                    break;
                }
                background.releaseImages();
                selector.releaseImages();
                commandButton.releaseImages();
                break;

            case 17:
                if (activate) {
                    // Versus screen: box 0 is the opponent badge, 1 and 2 the avatars, 3 and 4 the
                    // names, 5 to 12 eight stat bars, 13 and 14 the command buttons, and 15 to 22
                    // eight stat icons.
                    layout = new int[92];

                    background = new AnimationPlayer(gameData, 111, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new AnimationPlayer(gameData, 94, true);

                    opponentBadge = new AnimationPlayer(gameData, 111, true);
                    opponentBadge.selectSequence(1);
                    opponentBadge.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    statIcon = new AnimationPlayer(gameData, 111, true);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }
                    // The fallback text, used when no opponent is set, is wrapped to twice the
                    // distance from box 2's left edge to the screen centre so it stays centred.
                    // The time inside it reads 00:00:00.
                    textLines = GfxUtil.wrapText(GameConfig.resultTextParts[0] + formatTime(0 * frameMillis, 2) + GameConfig.resultTextParts[1], (120 - layout[8]) << 1, true);
                    if (opponentIndex >= 0) {
                        // A negative opponentIndex has no opponent record, so the flat index falls
                        // back to 0.
                        difficultyIndex = Integer.parseInt(GameConfig.opponents[opponentIndex][3]);
                    } else {
                        difficultyIndex = 0;
                    }
                    groupIndex = difficultyIndex / 3;
                    groupRemainder = difficultyIndex % 3;
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                opponentBadge.releaseImages();
                statIcon.releaseImages();
                commandButton.releaseImages();
                break;

            case 18:
                if (activate) {
                    // maxRetries -1 gives closeSprite sequence 1 in paint (2 + maxRetries).
                    // subState 11 makes the first update build the sorted list before anything can
                    // be chosen.
                    GameData.maxRetries = -1;
                    subState = 11;
                    layout = new int[28];

                    background = new AnimationPlayer(gameData, 110, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    closeSprite = new AnimationPlayer(gameData, 110, true);
                    closeSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[16] + layout[18] / 2, layout[17]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // List boxes are as wide as box 4 and two text rows tall. Their count and
                    // spacing are worked out when the list is built.
                    recordWidth = layout[18];
                    recordHeight = (Metrics.CHAR_HEIGHT + 2) << 1;
                    listCenterX = layout[16] + layout[18] / 2;

                    GfxUtil.selectTrack(5, -1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                closeSprite.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 20:
                if (activate) {
                    // Music is track 4 for the middle track of every group, and otherwise the
                    // group's own track, 0 to 3.
                    if (groupRemainder == 1) {
                        GfxUtil.selectTrack(4, -1);
                    } else {
                        GfxUtil.selectTrack(0 + groupIndex, -1);
                    }
                    GfxUtil.setPlayMode(1);
                    break;
                }
                break;

            case 21:
                setupPause(activate);
                break;

            case 30:
                setupResults(activate);
                break;

            case 31:
                if (activate) {
                    subState = 0;
                    // Upgrade screen: box 0 is the name, 1 and 2 gold and badges, 3 the avatar, 4
                    // the hint text, 5 to 8 the stat bars, 9 to 12 the row icons, 13 and 14 the
                    // command buttons, and 15 the cursor frame.
                    layout = new int[64];

                    background = new AnimationPlayer(gameData, 106, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new AnimationPlayer(gameData, 94, true);
                    animSprite.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    cursorFrame = new AnimationPlayer(gameData, 106, true);
                    cursorFrame.selectSequence(5);
                    cursorFrame.setPosition(layout[60] + layout[62] / 2, layout[61] + layout[63] / 2);

                    iconSprite = new AnimationPlayer(gameData, 106, true);

                    menuUpButton = new AnimationPlayer(gameData, 106, true);
                    menuUpButton.selectSequence(3);
                    menuUpButton.setPosition(layout[4], layout[5] + layout[7] / 2);

                    menuDownButton = new AnimationPlayer(gameData, 106, true);
                    menuDownButton.selectSequence(4);
                    menuDownButton.setPosition(layout[8], layout[9] + layout[11] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // The upgrade screen opens on row 0, and its labels are built at once so that
                    // confirm can test them.
                    selectedIndex = 0;
                    buildUpgradeLabels();

                    GfxUtil.selectTrack(5, -1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                cursorFrame.releaseImages();
                iconSprite.releaseImages();
                menuUpButton.releaseImages();
                menuDownButton.releaseImages();
                commandButton.releaseImages();
                break;

            case 32:
                if (activate) {
                    subState = 0;
                    layout = new int[12];

                    background = new AnimationPlayer(gameData, 108, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    recordWidth = layout[2];
                    // Replay boxes are three text rows tall, one row per slot string. All ten
                    // slots exist, and the list shows as many as fit.
                    recordHeight = (Metrics.CHAR_HEIGHT + 2) * 3;

                    recordCursor = 0;
                    recordScroll = 0;
                    recordCount = 10;
                    // Show up to recordCount records when each, plus a 4-pixel gap, fits the box
                    // height; otherwise show as many whole records as fit.
                    if (recordCount * (recordHeight + 4) <= layout[3]) {
                        recordVisible = recordCount;
                    } else {
                        recordVisible = layout[3] / (recordHeight + 4);
                    }
                    listCenterX = layout[0] + layout[2] / 2;
                    // Each visible slot gets an equal share of box 0's height, with the first
                    // centred in its share.
                    listBaseY = layout[1] + (layout[3] / recordVisible) / 2;
                    recordStep = layout[3] / recordVisible;

                    // Slot labels are read, or created and saved on first use, before the list is
                    // shown.
                    loadReplayInfo();
                    break;
                }
                background.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 33:
                if (activate) {
                    subState = 0;
                    layout = new int[12];

                    background = new AnimationPlayer(gameData, 108, true);
                    background.selectSequence(1);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    recordWidth = layout[2];
                    recordHeight = (Metrics.CHAR_HEIGHT + 2) * 3;

                    recordCursor = 0;
                    recordScroll = 0;
                    recordCount = 10;
                    if (recordCount * (recordHeight + 4) <= layout[3]) {
                        recordVisible = recordCount;
                    } else {
                        recordVisible = layout[3] / (recordHeight + 4);
                    }
                    listCenterX = layout[0] + layout[2] / 2;
                    listBaseY = layout[1] + (layout[3] / recordVisible) / 2;
                    recordStep = layout[3] / recordVisible;

                    loadReplayInfo();
                    break;
                }
                background.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 34:
                if (activate) {
                    subState = 0;
                    layout = new int[16];

                    background = new AnimationPlayer(gameData, 105, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new AnimationPlayer(gameData, 105, true);
                    buttonFire.selectSequence(1);
                    buttonFire.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    animSprite = new AnimationPlayer(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonLeft = new AnimationPlayer(gameData, 105, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    buttonRight = new AnimationPlayer(gameData, 105, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    selector = new AnimationPlayer(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // Seven rows, each a label followed by a current value: nickname, experience,
                    // level, gold, badges, character name and car name.
                    listItems = new String[GameConfig.statLabels.length];
                    listItems[0] = GameConfig.statLabels[0] + GameData.nickname;
                    listItems[1] = GameConfig.statLabels[1] + GameData.experience;
                    listItems[2] = GameConfig.statLabels[2] + GameData.level;
                    listItems[3] = GameConfig.statLabels[3] + GameData.gold;
                    listItems[4] = GameConfig.statLabels[4] + GameData.badges;
                    listItems[5] = GameConfig.statLabels[5] + GameConfig.characterNames[GameData.characterIndex];
                    listItems[6] = GameConfig.statLabels[6] + GameConfig.carNames[GameData.carIndex];

                    selectedIndex = 0;
                    // The restored row also decides the first visible row below.
                    selectedIndex = entryIndex;

                    itemCount = listItems.length;
                    if (itemCount * (Metrics.CHAR_HEIGHT + 2) <= layout[3]) {
                        visibleRows = itemCount;
                    } else {
                        visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    listX = layout[0] + layout[2] / 2;
                    listY = layout[1] + (layout[3] / visibleRows) / 2;
                    rowHeight = layout[3] / visibleRows;
                    scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);
                    break;
                }
                background.releaseImages();
                buttonFire.releaseImages();
                animSprite.releaseImages();
                buttonLeft.releaseImages();
                buttonRight.releaseImages();
                selector.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 35:
                if (activate) {
                    layout = new int[24];

                    background = new AnimationPlayer(gameData, 116, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    // State 35 shows a picture and three skins: the player's and the next two in
                    // order.
                    pictureSprite = new AnimationPlayer(gameData, 116, true);
                    pictureSprite.selectSequence(1);
                    pictureSprite.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    skinSprite = new AnimationPlayer(gameData, 116, true);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // Track 6 plays once, the same track the result screen plays after a clear.
                    GfxUtil.selectTrack(6, 1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                pictureSprite.releaseImages();
                skinSprite.releaseImages();
                commandButton.releaseImages();
                break;

            case 40:
                if (activate) {
                    layout = new int[20];

                    background = new AnimationPlayer(gameData, 113, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    // Volume screen: box 0 is the bar, 1 and 2 the arrows, and 3 and 4 the command
                    // buttons.
                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);
                    break;
                }
                background.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 41:
                if (activate) {
                    layout = new int[12];

                    background = new AnimationPlayer(gameData, 112, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // The about text is wrapped to box 0's width less 2 pixels.
                    textLines = GfxUtil.wrapTextLines(GameConfig.aboutLines, layout[2] - 2, false, 0, GameConfig.aboutLines.length, true);

                    pageLine = 0;

                    pageLineCount = textLines.length;
                    // Visible lines follow the same fit rule as the menus, and reading starts at
                    // the first line.
                    if (pageLineCount * (Metrics.CHAR_HEIGHT + 2) <= layout[3]) {
                        pageLinesVisible = pageLineCount;
                    } else {
                        pageLinesVisible = layout[3] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    pageX = layout[0];
                    pageY = layout[1] + (layout[3] / pageLinesVisible) / 2;
                    pageLineHeight = layout[3] / pageLinesVisible;
                    break;
                }
                background.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 50:
            case 51:
                // 50 offers the full game, 51 thirty badges; the screen below stays loaded.
                if (activate) {
                    subState = 0;
                    dialogLines = GfxUtil.wrapTextLines(screenId == 50 ? new String[]{"\u514d\u8d39\u8bd5\u73a9\u5df2\u7ed3\u675f\uff0c", "\u662f\u5426\u8d2d\u4e70\u6b63\u5f0f\u7248\uff1f"}
                            : new String[]{"\u662f\u5426\u8d2d\u4e7030\u679a\u5fbd\u7ae0\uff1f"}, 140, false, 0, 0, true);
                }
                break;

            case 80:
                if (activate) {
                    layout = new int[16];

                    background = new AnimationPlayer(gameData, 117, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // MoreGamesScreen keeps its own page state and is reset when this screen is
                    // released.
                    MoreGamesScreen.initLayout();
                    MoreGamesScreen.setTitleY(35);
                    MoreGamesScreen.setIconY(70);
                    MoreGamesScreen.setBodyY(175);
                    MoreGamesScreen.setCounterY(155);
                    break;
                }
                MoreGamesScreen.reset();
                background.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 81:
                if (activate) {
                    subState = 0;
                    layout = new int[32];

                    background = new AnimationPlayer(gameData, 114, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new AnimationPlayer(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    iconSprite = new AnimationPlayer(gameData, 106, true);

                    menuUpButton = new AnimationPlayer(gameData, 106, true);
                    menuUpButton.selectSequence(3);
                    menuUpButton.setPosition(layout[8], layout[9] + layout[11] / 2);

                    menuDownButton = new AnimationPlayer(gameData, 106, true);
                    menuDownButton.selectSequence(4);
                    menuDownButton.setPosition(layout[12], layout[13] + layout[15] / 2);

                    // bonusSprite shows the picture of the selected shop row. The quantity arrows
                    // sit 20 pixels inside its box.
                    bonusSprite = new AnimationPlayer(gameData, 114, true);
                    bonusSprite.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    leftArrow = new AnimationPlayer(gameData, 96, true);
                    leftArrow.selectSequence(2);
                    leftArrow.setPosition(layout[16] + 20, layout[17] + layout[19] / 2);

                    rightArrow = new AnimationPlayer(gameData, 96, true);
                    rightArrow.selectSequence(3);
                    rightArrow.setPosition(layout[16] + layout[18] - 20, layout[17] + layout[19] / 2);

                    selector = new AnimationPlayer(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new AnimationPlayer(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[20] + layout[22] / 2, layout[21]);

                    downArrow = new AnimationPlayer(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23]);

                    commandButton = new AnimationPlayer(gameData, 97, true);

                    // The shop list opens on shopRow with a quantity of 1.
                    listItems = GameConfig.bonusMenuItems;
                    selectedIndex = shopRow;
                    itemCount = listItems.length;
                    if (itemCount * (Metrics.CHAR_HEIGHT + 2) <= layout[23]) {
                        visibleRows = itemCount;
                    } else {
                        visibleRows = layout[23] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    listX = layout[20] + layout[22] / 2;
                    listY = layout[21] + (layout[23] / visibleRows) / 2;
                    rowHeight = layout[23] / visibleRows;
                    scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);
                    badgeCount = 1;
                    buildShopHint();
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                iconSprite.releaseImages();
                menuUpButton.releaseImages();
                menuDownButton.releaseImages();
                bonusSprite.releaseImages();
                leftArrow.releaseImages();
                rightArrow.releaseImages();
                selector.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 100:
                if (activate) {
                    // Play mode 5 is set and the sprite sheet images are released before the race
                    // is built, and only the fade sprite is made again.
                    GfxUtil.setPlayMode(5);
                    gameData.releaseImages();

                    fadeOverlay = new AnimationPlayer(gameData, 115, true);
                    fadeOverlay.selectSequence(0);
                    fadeOverlay.setPosition(120, 160);

                    message = null;
                    // A random loading tip is wrapped to 228 pixels.
                    textLines = GfxUtil.wrapText(GameConfig.loadingTips[GfxUtil.randomRange(0, GameConfig.loadingTips.length)], 228, true);
                    // A new TrackScreen and racePhase 0 are set before the loader thread starts, so
                    // the thread sees them in this state.
                    battleField = new TrackScreen();
                    racePhase = 0;

                    (new LoaderThread(this)).start();
                    break;
                }
                fadeOverlay.releaseImages();
                break;

            case 101:
                if (activate) {
                    loadingDone = false;
                    startTime = System.currentTimeMillis();
                    // The sprite sheet /game.bin and its animations are loaded here. Every
                    // AnimationPlayer built on gameData depends on state 101 having run.
                    gameData = SpriteSheet.load("/game.bin");
                    gameData.loadAnimations((int[]) null);
                    fadeOverlay = new AnimationPlayer(gameData, 115, true);
                    fadeOverlay.selectSequence(0);
                    fadeOverlay.setPosition(120, 160);

                    (new SetupThread(this)).start();
                    break;
                }
                fadeOverlay.releaseImages();
                break;

            default:
                break;
        }
    }

    protected final void paint(Graphics graphics) {
        GfxUtil.screenGraphics = graphics;
        // The canvas graphics are stored for GfxUtil and font 0 is selected at the start of every
        // paint, so all text uses the same font.
        GfxUtil.setFont(graphics, 0);
        // Only the top entry of stateStack (at stateIndex) is painted. Screens lower in the stack
        // are not redrawn under it.
        switch (stateStack[stateIndex]) {
            case 0:
                AppContext.getInstance().paint(graphics);
                break;
            case 2:
                switch (subState) {
                    case 0:
                        {
                            // Intro: sequence 3 plays once. When advanceFrame(false) returns true
                            // the intro moves to subState 1, whose sequence 5 loops.
                            introSprite.changeSequence(3);
                            introSprite.paint(graphics);
                            if (introSprite.advanceFrame(false)) {
                                subState = 1;
                            }
                            break;
                        }
                    case 1:
                        {
                            introSprite.changeSequence(5);
                            introSprite.paint(graphics);
                            introSprite.advanceFrame(true);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 10:
                paintMainMenu(graphics);
                break;
            case 11:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    buttonLeft.paint(graphics);
                    buttonLeft.advanceFrame(true);
                    buttonRight.paint(graphics);
                    buttonRight.advanceFrame(true);
                    buttonFire.paint(graphics);
                    buttonFire.advanceFrame(true);
                    // In avatar mode 1 the character is drawn in two layers: body sequence 0 +
                    // carIndex, then skin sequence 4 + characterIndex on top. Both use the
                    // same animTick frame so they stay in step. This relies on sequences 0..3
                    // being types and 4 onward being skins.
                    if (GameData.profileCreated == 1) {
                        animSprite.selectSequence(0 + GameData.carIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + GameData.characterIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    // Visible rows are drawn from scrollOffset, with the selected one in the
                    // highlight colours.
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    if (scrollOffset > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    // The selector follows the row on screen, selectedIndex - scrollOffset slots
                    // down. Labels 100 pixels or wider get its wide sequence 1.
                    selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(graphics);
                    selector.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 20:
                            // Dialog panels are 160 wide at x 40, 50 + lines * (CHAR_HEIGHT + 2)
                            // tall, and centred on y 160. Three lines of 16 pixels give a 98-pixel
                            // panel starting at y 111.
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.noticeLines, 16773120);
                            break;
                        case 21:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 12:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // The name list scrolls by textScroll, with no highlight (false) and alignment
                    // mode 0.
                    drawListBoxAligned(graphics, layout[0], layout[1], layout[2], layout[3], textLines, 16773120, textScroll, false, 0);
                    // characterIndex selects the shown skin (sequence 2 + characterIndex). The left and
                    // right arrows below appear only when characterIndex is above 0 or below 3, so it
                    // must stay in 0..3. That range also keeps characterOwned[characterIndex] in bounds.
                    skinSprite.selectSequence(2 + characterIndex);
                    skinSprite.paint(graphics);
                    if (characterIndex > 0) {
                        leftArrow.paint(graphics);
                    }
                    leftArrow.advanceFrame(true);
                    if (characterIndex < 3) {
                        rightArrow.paint(graphics);
                    }
                    rightArrow.advanceFrame(true);
                    // The lock covers characters that are not owned. Characters 2 and 3 also show
                    // a badge with their skinLabels text.
                    if (!GameData.characterOwned[characterIndex]) {
                        lockSprite.paint(graphics);
                    }
                    if (characterIndex == 2) {
                        badge.paint(graphics);
                        drawOutlinedText(graphics, GameConfig.skinLabels[0], layout[20] + layout[22] / 2, layout[21] + layout[23] / 2 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                    if (characterIndex == 3) {
                        badge.paint(graphics);
                        drawOutlinedText(graphics, GameConfig.skinLabels[1], layout[20] + layout[22] / 2, layout[21] + layout[23] / 2 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 201:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 13:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // carIndex picks the panel (sequence 6 + carIndex) and the
                    // TYPE_STAT_BONUSES row for the four bars. Like characterIndex, it must stay in 0..3.
                    carSprite.selectSequence(6 + carIndex);
                    carSprite.paint(graphics);
                    skinSprite.selectSequence(2 + GameData.characterIndex);
                    skinSprite.paint(graphics);
                    // Each bar shows the player's upgrade level filled, then the type bonus of the
                    // car on screen, then empty slots up to the maximum.
                    drawEnergyBar(graphics, layout[0], layout[1], layout[2], layout[3], GameData.upgradeLevels[0], GameConfig.MAX_UPGRADE_LEVELS[0], GameConfig.TYPE_STAT_BONUSES[carIndex][0]);
                    drawEnergyBar(graphics, layout[4], layout[5], layout[6], layout[7], GameData.upgradeLevels[1], GameConfig.MAX_UPGRADE_LEVELS[1], GameConfig.TYPE_STAT_BONUSES[carIndex][1]);
                    drawEnergyBar(graphics, layout[8], layout[9], layout[10], layout[11], GameData.upgradeLevels[2], GameConfig.MAX_UPGRADE_LEVELS[2], GameConfig.TYPE_STAT_BONUSES[carIndex][2]);
                    drawEnergyBar(graphics, layout[12], layout[13], layout[14], layout[15], GameData.upgradeLevels[3], GameConfig.MAX_UPGRADE_LEVELS[3], GameConfig.TYPE_STAT_BONUSES[carIndex][3]);
                    if (carIndex > 0) {
                        leftArrow.paint(graphics);
                    }
                    leftArrow.advanceFrame(true);
                    if (carIndex < 3) {
                        rightArrow.paint(graphics);
                    }
                    rightArrow.advanceFrame(true);
                    if (!GameData.carOwned[carIndex]) {
                        lockSprite.paint(graphics);
                    }
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[32] + layout[34] / 2, layout[33] + layout[35] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[36] + layout[38] / 2, layout[37] + layout[39] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[32] + layout[34] / 2, layout[33] + layout[35] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[36] + layout[38] / 2, layout[37] + layout[39] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 10:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        case 201:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 14:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // There are four groups of three stages each. Group i's first stage is
                    // trackUnlocked[i * 3]. Its sequences are 1 + i*3 for selected, 1 + i*3 + 1
                    // for unlocked and 1 + i*3 + 2 for locked. For example, group 2 uses 7, 8 or
                    // 9.
                    for (int i = 0; i < 4; i++) {
                        if (groupIndex == i) {
                            iconSprite.selectSequence(1 + i * 3);
                        } else if (GameData.trackUnlocked[i * 3]) {
                            iconSprite.selectSequence(1 + i * 3 + 1);
                        } else {
                            iconSprite.selectSequence(1 + i * 3 + 2);
                        }
                        iconSprite.setPosition(layout[0 + (i << 2)] + layout[0 + (i << 2) + 2] / 2, layout[0 + (i << 2) + 1] + layout[0 + (i << 2) + 3] / 2);
                        // iconSprite is reused for all four icons, so sequence, position
                        // and frame are reset on each pass before painting.
                        iconSprite.setFrame(animTick % iconSprite.getFrameCount());
                        iconSprite.paint(graphics);
                    }
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 15:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    // trackImages is indexed by groupRemainder, the stage within the group, so it
                    // needs at least three entries.
                    graphics.drawImage(trackImages[groupRemainder], layout[0], layout[1], 0);
                    iconSprite.selectSequence(1 + groupRemainder * 3);
                    iconSprite.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    iconSprite.paint(graphics);
                    if (groupRemainder > 0) {
                        leftArrow.paint(graphics);
                    }
                    // The next-stage arrow needs groupRemainder < 2, which also keeps the
                    // trackUnlocked index inside the current group. Because && short-circuits, the
                    // array is not read for the last stage.
                    if (groupRemainder < 2 && GameData.trackUnlocked[groupIndex * 3 + groupRemainder + 1]) {
                        rightArrow.paint(graphics);
                    }
                    if (groupRemainder != 0 || GameData.trackUnlocked[groupIndex * 3 + groupRemainder + 1]) {
                        leftArrow.advanceFrame(true);
                        rightArrow.advanceFrame(true);
                    }
                    drawListBox(graphics, layout[4], layout[5], layout[6], layout[7], textLines, 4061181, 0, false);
                    pictureSprite.paint(graphics);
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 16:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // Player level and name sit at a third of box 0's height, and the high score
                    // at two thirds.
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.nickname).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawOutlinedText(graphics, new StringBuffer().append(GameData.highScore).append("\u5206").toString(), layout[0] + layout[2] / 2, layout[1] + (layout[3] << 1) / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawListBox(graphics, layout[4], layout[5], layout[6], layout[7], opponentLines, 16773120, textScroll, false);
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    selector.setPosition(layout[8] + layout[10] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(graphics);
                    selector.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 17:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                    animSprite.selectSequence(0 + GameData.carIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    // opponentIndex of 0 or more indexes an opponents row whose text columns are
                    // parsed as numbers. Column 6 is the body type and column 5 is the skin. A
                    // negative opponentIndex means there is no row, and the list of textLines is
                    // shown instead.
                    if (opponentIndex >= 0) {
                        animSprite.selectSequence(0 + Integer.parseInt(GameConfig.opponents[opponentIndex][6]));
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + Integer.parseInt(GameConfig.opponents[opponentIndex][5]));
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    statIcon.selectSequence(2);
                    statIcon.setPosition(layout[60] + layout[62] / 2, layout[61] + layout[63] / 2);
                    statIcon.paint(graphics);
                    statIcon.selectSequence(3);
                    statIcon.setPosition(layout[64] + layout[66] / 2, layout[65] + layout[67] / 2);
                    statIcon.paint(graphics);
                    statIcon.selectSequence(4);
                    statIcon.setPosition(layout[68] + layout[70] / 2, layout[69] + layout[71] / 2);
                    statIcon.paint(graphics);
                    statIcon.selectSequence(5);
                    statIcon.setPosition(layout[72] + layout[74] / 2, layout[73] + layout[75] / 2);
                    statIcon.paint(graphics);
                    drawEnergyBar(graphics, layout[20], layout[21], layout[22], layout[23], GameData.upgradeLevels[0], GameConfig.MAX_UPGRADE_LEVELS[0], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][0]);
                    drawEnergyBar(graphics, layout[24], layout[25], layout[26], layout[27], GameData.upgradeLevels[1], GameConfig.MAX_UPGRADE_LEVELS[1], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][1]);
                    drawEnergyBar(graphics, layout[28], layout[29], layout[30], layout[31], GameData.upgradeLevels[2], GameConfig.MAX_UPGRADE_LEVELS[2], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][2]);
                    drawEnergyBar(graphics, layout[32], layout[33], layout[34], layout[35], GameData.upgradeLevels[3], GameConfig.MAX_UPGRADE_LEVELS[3], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][3]);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.nickname).toString(), layout[12] + layout[14] / 2, layout[13] + layout[15] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    if (opponentIndex >= 0) {
                        statIcon.selectSequence(2);
                        statIcon.setPosition(layout[76] + layout[78] / 2, layout[77] + layout[79] / 2);
                        statIcon.paint(graphics);
                        statIcon.selectSequence(3);
                        statIcon.setPosition(layout[80] + layout[82] / 2, layout[81] + layout[83] / 2);
                        statIcon.paint(graphics);
                        statIcon.selectSequence(4);
                        statIcon.setPosition(layout[84] + layout[86] / 2, layout[85] + layout[87] / 2);
                        statIcon.paint(graphics);
                        statIcon.selectSequence(5);
                        statIcon.setPosition(layout[88] + layout[90] / 2, layout[89] + layout[91] / 2);
                        statIcon.paint(graphics);
                        // Column 7 holds four hex digits, one upgrade level per stat from high to
                        // low: 3A21 gives 3, 10, 2 and 1.
                        drawEnergyBar(graphics, layout[36], layout[37], layout[38], layout[39], (Integer.parseInt(GameConfig.opponents[opponentIndex][7], 16) & 0xf000) >> 12, GameConfig.MAX_UPGRADE_LEVELS[0], GameConfig.TYPE_STAT_BONUSES[Integer.parseInt(GameConfig.opponents[opponentIndex][6])][0]);
                        drawEnergyBar(graphics, layout[40], layout[41], layout[42], layout[43], (Integer.parseInt(GameConfig.opponents[opponentIndex][7], 16) & 0xf00) >> 8, GameConfig.MAX_UPGRADE_LEVELS[1], GameConfig.TYPE_STAT_BONUSES[Integer.parseInt(GameConfig.opponents[opponentIndex][6])][1]);
                        drawEnergyBar(graphics, layout[44], layout[45], layout[46], layout[47], (Integer.parseInt(GameConfig.opponents[opponentIndex][7], 16) & 0xf0) >> 4, GameConfig.MAX_UPGRADE_LEVELS[2], GameConfig.TYPE_STAT_BONUSES[Integer.parseInt(GameConfig.opponents[opponentIndex][6])][2]);
                        drawEnergyBar(graphics, layout[48], layout[49], layout[50], layout[51], Integer.parseInt(GameConfig.opponents[opponentIndex][7], 16) & 0xf, GameConfig.MAX_UPGRADE_LEVELS[3], GameConfig.TYPE_STAT_BONUSES[Integer.parseInt(GameConfig.opponents[opponentIndex][6])][3]);
                        drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameConfig.opponents[opponentIndex][1]).append("]").append(GameConfig.opponents[opponentIndex][0]).toString(), layout[16] + layout[18] / 2, layout[17] + layout[19] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 16711936);
                    }
                    if (opponentIndex >= 0) {
                        opponentBadge.paint(graphics);
                        opponentBadge.advanceFrame(false);
                    } else {
                        // Without an opponent the fallback lines are drawn centred from box 2's
                        // top, CHAR_HEIGHT + 4 pixels apart.
                        for (int i = 0; i < textLines.length; i++) {
                            drawOutlinedText(graphics, textLines[i], 120, layout[9] - Metrics.CHAR_HEIGHT / 2 + i * (Metrics.CHAR_HEIGHT + 4), 3303056, 4061181);
                        }
                    }
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[52] + layout[54] / 2, layout[53] + layout[55] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[56] + layout[58] / 2, layout[57] + layout[59] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 18:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.nickname).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawOutlinedText(graphics, new StringBuffer().append(GameData.highScore).append("\u5206").toString(), layout[0] + layout[2] / 2, layout[1] + (layout[3] << 1) / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    // The closeSprite sequence depends on maxRetries, which state 18 sets to -1,
                    // giving sequence 1.
                    closeSprite.selectSequence(2 + GameData.maxRetries);
                    closeSprite.paint(graphics);
                    graphics.setColor(3278746);
                    graphics.fillRect(86, 300, 68, 20);
                    switch (subState) {
                        case 0:
                            {
                                // recordVisible rows are drawn starting at recordScroll. recordCursor is the
                                // selected absolute row. Each row is a list box of width recordWidth and
                                // height recordHeight, centered on listCenterX and stepping
                                // recordStep down from listBaseY.
                                for (int i = 0; i < recordVisible; i++) {
                                    if (recordCursor == i + recordScroll) {
                                        drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, challengeLabels[i + recordScroll], 4061181, 0, true);
                                    } else {
                                        drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, challengeLabels[i + recordScroll], 2326952, 0, false);
                                    }
                                }
                                if (recordScroll > 0) {
                                    upArrow.paint(graphics);
                                }
                                upArrow.advanceFrame(true);
                                // recordCount serves as the total row count here. The down arrow
                                // shows while recordScroll + recordVisible is below it.
                                if (recordScroll + recordVisible < recordCount) {
                                    downArrow.paint(graphics);
                                }
                                downArrow.advanceFrame(true);
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                        case 12:
                        case 102:
                        case 202:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 20:
                battleField.render(graphics);
                // Soft key icons: the 13-pixel cell at 0 goes in the bottom right corner and the
                // one at 13 in the bottom left.
                GfxUtil.drawImageRegion(graphics, softKeyImage, 0, 0, 13, 14, Sprite.TRANS_NONE, 227, 306, 0);
                GfxUtil.drawImageRegion(graphics, softKeyImage, 13, 0, 13, 14, Sprite.TRANS_NONE, 0, 306, 0);
                // The dialog appears only when every condition holds. playerIndex is used as an index
                // into raceTimes and racePlaces, so it must be in range for both arrays before this runs.
                if (racePhase == 5 && raceMode == 1 && opponentIndex == -1 && raceTimes[playerIndex] >= 0 && racerNames.length > 1 && racePlaces[playerIndex] == 0) {
                    drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                }
                if (message != null) {
                    // The message band is CHAR_HEIGHT + 4 tall across the top. Text is clipped
                    // from x 27, so it slides out of sight past the icon, and the update clears
                    // message once its end passes x 25.
                    graphics.setClip(0, 0, 240, Metrics.CHAR_HEIGHT + 4);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, Metrics.CHAR_HEIGHT + 4);
                    // The icon alternates between two speaker-image cells every two ticks: animTick %
                    // 4 values 0 and 1 show the 15-wide cell, and 2 and 3 show the 25-wide cell.
                    if (animTick % 4 < 2) {
                        GfxUtil.drawImageRegion(graphics, speakerImage, 0, 0, 15, 16, Sprite.TRANS_NONE, 0, Metrics.CHAR_HEIGHT / 2 - 5, 0);
                    } else {
                        GfxUtil.drawImageRegion(graphics, speakerImage, 15, 0, 25, 16, Sprite.TRANS_NONE, 0, Metrics.CHAR_HEIGHT / 2 - 7, 0);
                    }
                    graphics.setClip(27, 0, 213, Metrics.CHAR_HEIGHT + 4);
                    graphics.setColor(1048575);
                    graphics.drawString(message, messageX, 2, 0);
                }
                break;
            case 21:
                paintPause(graphics);
                break;
            case 30:
                paintResults(graphics);
                break;
            case 31:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.nickname).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    menuUpButton.paint(graphics);
                    menuUpButton.advanceFrame(true);
                    menuDownButton.paint(graphics);
                    menuDownButton.advanceFrame(true);
                    // Gold and gems are drawn from digit images in digitImage, centered on
                    // their boxes and raised 6 pixels.
                    drawNumber(graphics, layout[4] + layout[6] / 2, layout[5] + layout[7] / 2 - 6, digitImage, 7, GameData.gold, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(graphics, layout[8] + layout[10] / 2, layout[9] + layout[11] / 2 - 6, digitImage, 7, GameData.badges, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    animSprite.selectSequence(0 + GameData.carIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    // cursorFrame plays sequence 5 + selectedIndex, one sequence per upgrade row.
                    cursorFrame.changeSequence(5 + selectedIndex);
                    cursorFrame.paint(graphics);
                    cursorFrame.advanceFrame(true);
                    drawListBox(graphics, layout[16], layout[17], layout[18], layout[19], textLines, 16773120, 0, false);
                    drawEnergyBar(graphics, layout[20], layout[21], layout[22], layout[23], GameData.upgradeLevels[0], GameConfig.MAX_UPGRADE_LEVELS[0], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][0]);
                    drawEnergyBar(graphics, layout[24], layout[25], layout[26], layout[27], GameData.upgradeLevels[1], GameConfig.MAX_UPGRADE_LEVELS[1], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][1]);
                    drawEnergyBar(graphics, layout[28], layout[29], layout[30], layout[31], GameData.upgradeLevels[2], GameConfig.MAX_UPGRADE_LEVELS[2], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][2]);
                    drawEnergyBar(graphics, layout[32], layout[33], layout[34], layout[35], GameData.upgradeLevels[3], GameConfig.MAX_UPGRADE_LEVELS[3], GameConfig.TYPE_STAT_BONUSES[GameData.carIndex][3]);
                    // Four row icons sit in boxes 9 to 12, the selected one with sequence 1.
                    for (int i = 0; i < 4; i++) {
                        if (i == selectedIndex) {
                            iconSprite.selectSequence(1);
                        } else {
                            iconSprite.selectSequence(2);
                        }
                        iconSprite.setPosition(layout[36 + (i << 2)] + layout[38 + (i << 2)] / 2, layout[37 + (i << 2)] + layout[39 + (i << 2)] / 2);
                        iconSprite.paint(graphics);
                    }
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[52] + layout[54] / 2, layout[53] + layout[55] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[56] + layout[58] / 2, layout[57] + layout[59] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[52] + layout[54] / 2, layout[53] + layout[55] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[56] + layout[58] / 2, layout[57] + layout[59] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 201:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 32:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    for (int i = 0; i < recordVisible; i++) {
                        if (recordCursor == i + recordScroll) {
                            // Each visible row shows one GameData.replaySlots entry. Indexing
                            // from recordScroll means recordScroll + recordVisible must not exceed
                            // replaySlots.length.
                            drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, GameData.replaySlots[i + recordScroll], 4061181, 0, true);
                        } else {
                            drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, GameData.replaySlots[i + recordScroll], 2326952, 0, false);
                        }
                    }
                    if (recordScroll > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (recordScroll + recordVisible < recordCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.savingReplayTexts.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.savingReplayTexts.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.savingReplayTexts, 16773120);
                            break;
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.overwriteReplayTexts.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.overwriteReplayTexts.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.overwriteReplayTexts, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        // Substates 3 and 4 show replaySavedTexts with only the first command
                        // button.
                        case 3:
                        case 4:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.replaySavedTexts.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.replaySavedTexts.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.replaySavedTexts, 16773120);
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 33:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    for (int i = 0; i < recordVisible; i++) {
                        if (recordCursor == i + recordScroll) {
                            drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, GameData.replaySlots[i + recordScroll], 4061181, 0, true);
                        } else {
                            drawListBox(graphics, listCenterX - recordWidth / 2, listBaseY + recordStep * i - recordHeight / 2, recordWidth, recordHeight, GameData.replaySlots[i + recordScroll], 2326952, 0, false);
                        }
                    }
                    if (recordScroll > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (recordScroll + recordVisible < recordCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.loadingReplayTexts.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.loadingReplayTexts.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.loadingReplayTexts, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 34:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    buttonLeft.paint(graphics);
                    buttonLeft.advanceFrame(true);
                    buttonRight.paint(graphics);
                    buttonRight.advanceFrame(true);
                    buttonFire.paint(graphics);
                    buttonFire.advanceFrame(true);
                    if (GameData.profileCreated == 1) {
                        animSprite.selectSequence(0 + GameData.carIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + GameData.characterIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    if (scrollOffset > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(graphics);
                    selector.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        case 20:
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.noticeLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 35:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    pictureSprite.paint(graphics);
                    pictureSprite.advanceFrame(true);
                    skinSprite.selectSequence(2 + GameData.characterIndex);
                    skinSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                    skinSprite.paint(graphics);
                    // The other two skins cycle with % 4, so character 3 shows skins 0 and 1 next.
                    skinSprite.selectSequence(2 + (GameData.characterIndex + 1) % 4);
                    skinSprite.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    skinSprite.paint(graphics);
                    skinSprite.selectSequence(2 + (GameData.characterIndex + 2) % 4);
                    skinSprite.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                    skinSprite.paint(graphics);
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 40:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // Volume 0..96 maps to 0..12 filled bars, with no bonus bars.
                    drawEnergyBar(graphics, layout[0], layout[1], layout[2], layout[3], GfxUtil.getVolume() / 8, 12, 0);
                    if (GfxUtil.getVolume() > 0) {
                        leftArrow.paint(graphics);
                    }
                    leftArrow.advanceFrame(true);
                    if (GfxUtil.getVolume() < 96) {
                        rightArrow.paint(graphics);
                    }
                    rightArrow.advanceFrame(true);
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 41:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // pageLinesVisible rows from pageLine are drawn left-aligned (mode 0).
                    // pageLine + pageLinesVisible must stay within textLines.length.
                    for (int i = 0; i < pageLinesVisible; i++) {
                        drawOutlinedTextAligned(graphics, textLines[i + pageLine], pageX, pageY + pageLineHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181, 0);
                    }
                    if (pageLine > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (pageLine + pageLinesVisible < pageLineCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    commandButton.selectSequence(0);
                    commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 50:
            case 51:
                // the purchase panel over the background of the screen below
                drawGridBackground(graphics, 0, 0, 240, 320);
                background.paint(graphics);
                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                break;
            case 80:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // MoreGamesScreen draws its current page in the given text colour.
                    MoreGamesScreen.paint(4061181);
                    leftArrow.paint(graphics);
                    leftArrow.advanceFrame(true);
                    rightArrow.paint(graphics);
                    rightArrow.advanceFrame(true);
                    commandButton.selectSequence(4);
                    commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    commandButton.paint(graphics);
                    commandButton.selectSequence(1);
                    commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                    commandButton.paint(graphics);
                    break;
                }
            case 81:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.nickname).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    menuUpButton.paint(graphics);
                    menuUpButton.advanceFrame(true);
                    menuDownButton.paint(graphics);
                    menuDownButton.advanceFrame(true);
                    drawNumber(graphics, layout[8] + layout[10] / 2, layout[9] + layout[11] / 2 - 6, digitImage, 7, GameData.gold, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(graphics, layout[12] + layout[14] / 2, layout[13] + layout[15] / 2 - 6, digitImage, 7, GameData.badges, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    animSprite.selectSequence(0 + GameData.carIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterIndex);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    drawListBox(graphics, layout[16], layout[17], layout[18], layout[19], textLines, 16773120, 0, false);
                    // The picture follows the selected row, sequence 2 + row.
                    bonusSprite.selectSequence(2 + selectedIndex);
                    bonusSprite.paint(graphics);
                    bonusSprite.advanceFrame(true);
                    // Only entries 2 and 3 are adjustable quantities. The left arrow appears above
                    // a count of 1. The right arrow appears only while one more is affordable:
                    // entry 2 needs badgeCount + 1 gems, and entry 3 needs 8000 * (badgeCount + 1)
                    // gold. For example, a count of 2 needs 3 gems or 24000 gold.
                    switch (selectedIndex) {
                        case 2:
                            {
                                if (badgeCount > 1) {
                                    leftArrow.paint(graphics);
                                }
                                leftArrow.advanceFrame(true);
                                if (GameData.badges >= badgeCount + 1) {
                                    rightArrow.paint(graphics);
                                }
                                rightArrow.advanceFrame(true);
                                break;
                            }
                        case 3:
                            {
                                if (badgeCount > 1) {
                                    leftArrow.paint(graphics);
                                }
                                leftArrow.advanceFrame(true);
                                if (GameData.gold >= 8000 * (badgeCount + 1)) {
                                    rightArrow.paint(graphics);
                                }
                                rightArrow.advanceFrame(true);
                                break;
                            }
                        default:
                            break;
                    }
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    selector.setPosition(layout[20] + layout[22] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(graphics);
                    selector.advanceFrame(true);
                    if (scrollOffset > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            {
                                commandButton.selectSequence(0);
                                commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(1);
                                commandButton.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        case 201:
                            drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 100:
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    fadeOverlay.paint(graphics);
                    fadeOverlay.advanceFrame(true);
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, 240, 320);
                    for (int i = 0; i < textLines.length; i++) {
                        // Tip lines are stacked upward, so the last one starts CHAR_HEIGHT + 2
                        // above y 308.
                        graphics.drawString(textLines[i], 120, 308 - (textLines.length - i) * (Metrics.CHAR_HEIGHT + 2), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
            case 101:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                break;
            default:
                break;
        }
        // The paused panel is drawn over whatever the top state painted, for as long as suspended
        // is set.
        if (isSuspended()) {
            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.pausedTexts.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.pausedTexts.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.pausedTexts, 16773120);
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor) {
        drawOutlinedTextAligned(g, text, x, y, outlineColor, fillColor, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the text four times, offset by one pixel left, right, up and down, in the outline
     * colour, then once in the fill colour on top. The clip is first reset to the whole screen,
     * since earlier drawing may have narrowed it.
     */
    private static void drawOutlinedTextAligned(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    private static void drawListBox(Graphics g, int x, int y, int width, int height, String[] lines, int textColor, int offset, boolean selected) {
        drawListBoxAligned(g, x, y, width, height, lines, textColor, offset, selected, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a filled, framed box with corner accents, then its text. With align 0 the lines are
     * left-aligned at a padding that centres the widest line: widths 80 and 60 in a 120 box give
     * padding 20. Text stops at the first null entry, and a null array draws only the box.
     */
    private static void drawListBoxAligned(Graphics g, int x, int y, int width, int height, String[] lines, int textColor, int offset, boolean selected, int align) {
        int padding = width;
        if (align == 0) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    padding = Math.min(padding, (width - GfxUtil.font.stringWidth(lines[i])) / 2);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        if (selected) {
            g.setColor(23968);
        } else {
            g.setColor(16480);
        }
        // Selected boxes get lighter fill and frame colours.
        g.fillRect(x, y, width, height);
        if (selected) {
            g.setColor(2805226);
        } else {
            g.setColor(2326952);
        }
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        // Short corner accents in two shades are drawn just outside the frame.
        g.setColor(2121832);
        g.drawLine(x - 2, (y + height) - 6, x - 2, y + height);
        g.drawLine(x + width + 1, y, x + width + 1, y + 6);
        g.drawLine(x - 2, y, x - 2, y + 4);
        g.drawLine(x + width + 1, (y + height) - 4, x + width + 1, y + height);
        g.drawLine(x - 1, y + height + 1, x + 14, y + height + 1);
        g.drawLine((x + width) - 14, y - 2, x + width, y - 2);
        g.setColor(1083557);
        g.drawLine(x - 2, (y + height) - 4, x - 2, (y + height) - 2);
        g.drawLine(x + width + 1, y + 2, x + width + 1, y + 4);
        g.drawLine(x - 2, y + 1, x - 2, y + 3);
        g.drawLine(x + width + 1, (y + height) - 3, x + width + 1, (y + height) - 1);
        g.drawLine(x + 1, y + height + 1, x + 12, y + height + 1);
        g.drawLine((x + width) - 12, y - 2, (x + width) - 2, y - 2);
        if (lines != null) {
            int length = lines.length;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    length = i;
                    break;
                }
            }
            g.setColor(textColor);
            int lineHeight = CHAR_HEIGHT + 2;
            // When the lines fit, each gets an equal slot of height / length and is centred in it:
            // 3 lines in 90 pixels use 30-pixel slots.
            if (length * lineHeight < height) {
                int stride = height / length;
                for (int i = 0; i < length; i++) {
                    switch (align) {
                        case 0:
                            g.drawString(lines[i], x + padding, ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i), 0);
                            break;
                        case Graphics.TOP | Graphics.HCENTER:
                            g.drawString(lines[i], x + (width / 2), ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i), Graphics.TOP | Graphics.HCENTER);
                            break;
                        default:
                            g.drawString(lines[i], x + (width / 2), ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i), Graphics.TOP | Graphics.HCENTER);
                            break;
                    }
                }
                return;
            }
            // Text does not fit: draw it twice in a row so it scrolls in a loop
            int scrollStride = height / (height / (CHAR_HEIGHT + 2));
            if (offset < 0) {
                offset = 0;
            }
            // The clip keeps the scrolled lines inside the box, one pixel in from top and bottom.
            g.setClip(x, y + 1, width, height - 2);
            for (int i = 0; i < length; i++) {
                switch (align) {
                    case 0:
                        g.drawString(lines[i], x + padding, ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), 0);
                        break;
                    case Graphics.TOP | Graphics.HCENTER:
                        g.drawString(lines[i], x + (width / 2), ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        g.drawString(lines[i], x + (width / 2), ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), Graphics.TOP | Graphics.HCENTER);
                        break;
                }
            }
            for (int i = 0; i < length; i++) {
                switch (align) {
                    case 0:
                        g.drawString(lines[i], x + padding, ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * (length + 1)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), 0);
                        break;
                    case Graphics.TOP | Graphics.HCENTER:
                        g.drawString(lines[i], x + (width / 2), ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * (length + 1)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        g.drawString(lines[i], x + (width / 2), ((y + (scrollStride / 2)) - (CHAR_HEIGHT / 2)) + (scrollStride * (length + 1)) + (scrollStride * i) + ((-offset) % ((length + 1) * scrollStride)), Graphics.TOP | Graphics.HCENTER);
                        break;
                }
            }
        }
    }

    /**
     * Draws segmentCount + bonusCount bars 4 pixels wide, spaced totalWidth / 15 apart. The first
     * fullCount are filled, the next bonusCount use the bonus colours, and the rest are empty.
     * Level 3 of 8 with bonus 2 gives 3 filled, 2 bonus and 5 empty bars, 10 in all.
     */
    private static void drawEnergyBar(Graphics g, int x, int y, int totalWidth, int height, int fullCount, int segmentCount, int bonusCount) {
        int segmentWidth = totalWidth / 15;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < bonusCount + segmentCount; i++) {
            if (i < fullCount) {
                g.setColor(8130688);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(16122111);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            } else if (i < fullCount + bonusCount) {
                g.setColor(16773120);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(16731648);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            } else {
                g.setColor(7638136);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + (i * segmentWidth), y, 4, height);
                g.setColor(0);
                g.fillRect(((x + (segmentWidth / 2)) - 2) + 1 + (i * segmentWidth), y + 1, 2, height - 2);
            }
        }
    }

    /**
     * Fills the whole 240 by 320 screen whatever the arguments, with lines every 8 pixels (30
     * columns and 40 rows) and a brighter point at each crossing, drawn as a zero-length line.
     */
    private static void drawGridBackground(Graphics g, int x, int y, int width, int height) {
        int baseX = 0;
        int baseY = 0;
        g.setColor(32);
        g.fillRect(baseX, baseY, 240, 320);
        g.setColor(534616);
        for (int column = 0; column < 30; column++) {
            g.drawLine(baseX + ((column << 2) << 1), baseY, baseX + ((column << 2) << 1), baseY + 320);
        }
        for (int row = 0; row < 40; row++) {
            g.drawLine(baseX, baseY + ((row << 2) << 1), baseX + 240, baseY + ((row << 2) << 1));
        }
        g.setColor(1529728);
        for (int row = 0; row < 40; row++) {
            for (int column = 0; column < 30; column++) {
                g.drawLine(baseX + ((column << 2) << 1), baseY + ((row << 2) << 1), baseX + ((column << 2) << 1), baseY + ((row << 2) << 1));
            }
        }
    }

    /**
     * Builds a dialog panel from 10-pixel tiles of panelImage: a dark inner field with a 4-pixel
     * grid, edge tiles along each side with rotated copies on the opposite sides, side ornaments
     * when taller than 64, and the four corners last so they cover the edge ends. Panels under 20
     * in either size draw nothing.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, String[] lines, int textColor) {
        if (width >= 20 && height >= 20) {
            g.setClip(0, 0, 240, 320);
            g.setColor(77);
            g.fillRect(x + 7, y + 5, width - 14, height - 10);
            g.setColor(83338);
            for (int i = 0; i < (width - 14) / 4; i++) {
                g.drawLine(((x + 7) + ((i + 1) << 2)) - 1, y + 5, ((x + 7) + ((i + 1) << 2)) - 1, (y + height) - 5);
            }
            for (int i = 0; i < (height - 10) / 4; i++) {
                g.drawLine(x + 7, ((y + 5) + ((i + 1) << 2)) - 1, (x + width) - 7, ((y + 5) + ((i + 1) << 2)) - 1);
            }
            for (int i = 0; i < (width - 20) / 10; i++) {
                GfxUtil.drawImageRegion(g, panelImage, 10, 0, 10, 10, Sprite.TRANS_NONE, (x + ((i + 1) * 10)), y, 0);
                GfxUtil.drawImageRegion(g, panelImage, 10, 0, 10, 10, Sprite.TRANS_ROT180, (x + ((i + 1) * 10)), (y + height) - 10, 0);
            }
            GfxUtil.drawImageRegion(g, panelImage, 10, 0, 10, 10, Sprite.TRANS_NONE, (x + width) - 20, y, 0);
            GfxUtil.drawImageRegion(g, panelImage, 10, 0, 10, 10, Sprite.TRANS_ROT180, (x + width) - 20, (y + height) - 10, 0);
            for (int i = 0; i < (height - 20) / 10; i++) {
                GfxUtil.drawImageRegion(g, panelImage, 0, 10, 10, 10, Sprite.TRANS_NONE, x, (y + ((i + 1) * 10)), 0);
                GfxUtil.drawImageRegion(g, panelImage, 0, 10, 10, 10, Sprite.TRANS_ROT180, (x + width) - 10, (y + ((i + 1) * 10)), 0);
            }
            GfxUtil.drawImageRegion(g, panelImage, 0, 10, 10, 10, Sprite.TRANS_NONE, x, (y + height) - 20, 0);
            GfxUtil.drawImageRegion(g, panelImage, 0, 10, 10, 10, Sprite.TRANS_ROT180, (x + width) - 10, (y + height) - 20, 0);
            if (height > 64) {
                GfxUtil.drawImageRegion(g, panelImage, 0, 20, 10, 24, Sprite.TRANS_NONE, x, (y + (height / 2)) - 12, 0);
                GfxUtil.drawImageRegion(g, panelImage, 0, 20, 10, 24, Sprite.TRANS_MIRROR, (x + width) - 10, (y + (height / 2)) - 12, 0);
            }
            GfxUtil.drawImageRegion(g, panelImage, 0, 0, 10, 10, Sprite.TRANS_NONE, x, y, 0);
            GfxUtil.drawImageRegion(g, panelImage, 0, 0, 10, 10, Sprite.TRANS_MIRROR, (x + width) - 10, y, 0);
            GfxUtil.drawImageRegion(g, panelImage, 0, 0, 10, 10, Sprite.TRANS_MIRROR_ROT180, x, (y + height) - 10, 0);
            GfxUtil.drawImageRegion(g, panelImage, 0, 0, 10, 10, Sprite.TRANS_ROT180, (x + width) - 10, (y + height) - 10, 0);
            // A null array leaves only the frame, which is how buildTrackImage uses it.
            if (lines != null) {
                int length = lines.length;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] == null) {
                        length = i;
                        break;
                    }
                }
                g.setColor(textColor);
                // Lines up to the first null share the panel height equally: 4 lines in a
                // 114-pixel panel get 28-pixel slots.
                int stride = height / length;
                for (int i = 0; i < length; i++) {
                    g.drawString(lines[i], x + (width / 2), ((y + (stride / 2)) - (CHAR_HEIGHT / 2)) + (stride * i), Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }

        }
    }

    /**
     * Draws a bar frame centred on x, with 9-pixel caps on either side and 32-pixel middle tiles,
     * then a fill progress pixels long from the left inner edge. Bars narrower than 18 draw
     * nothing.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int progress) {
        if (width < 18) {
            return;
        }
        // A full bar blinks between the normal and the highlighted frame
        if (progress < width || animTick % 2 != 0) {
            GfxUtil.drawImageRegion(g, progressBarImage, 0, 0, 9, 12, Sprite.TRANS_NONE, (x - (width / 2)) - 9, y - 6, 0);
            GfxUtil.drawImageRegion(g, progressBarImage, 0, 0, 9, 12, Sprite.TRANS_MIRROR, x + (width / 2), y - 6, 0);
            for (int i = 0; i < width / 32; i++) {
                GfxUtil.drawImageRegion(g, progressBarImage, 9, 0, 32, 12, Sprite.TRANS_NONE, (x - (width / 2)) + (i << 5), y - 6, 0);
            }
            GfxUtil.drawImageRegion(g, progressBarImage, 9, 0, width - ((width / 32) << 5), 12, Sprite.TRANS_NONE, (x - (width / 2)) + ((width / 32) << 5), y - 6, 0);
        } else {
            GfxUtil.drawImageRegion(g, progressBarImage, 0, 13, 9, 14, Sprite.TRANS_NONE, (x - (width / 2)) - 9, y - 7, 0);
            GfxUtil.drawImageRegion(g, progressBarImage, 0, 13, 9, 14, Sprite.TRANS_MIRROR, x + (width / 2), y - 7, 0);
            for (int i = 0; i < width / 32; i++) {
                GfxUtil.drawImageRegion(g, progressBarImage, 9, 13, 32, 14, Sprite.TRANS_NONE, (x - (width / 2)) + (i << 5), y - 7, 0);
            }
            GfxUtil.drawImageRegion(g, progressBarImage, 9, 13, width - ((width / 32) << 5), 14, Sprite.TRANS_NONE, (x - (width / 2)) + ((width / 32) << 5), y - 7, 0);
        }

        // Short fills use part of the left cap, so progress 5 draws 6 pixels.
        if (progress <= 7) {
            GfxUtil.drawImageRegion(g, progressBarImage, 8, 28, progress + 1, 6, Sprite.TRANS_NONE, (x - (width / 2)) - 1, y - 3, 0);
            return;
        }

        GfxUtil.drawImageRegion(g, progressBarImage, 8, 28, 8, 6, Sprite.TRANS_NONE, (x - (width / 2)) - 1, y - 3, 0);
        // Up to 14 pixels the fill is the left cap plus a mirrored cap piece, so progress 10 adds
        // 4 pixels after the cap.
        int afterCap = progress - 7;
        if (afterCap <= 7) {
            GfxUtil.drawImageRegion(g, progressBarImage, (16 - afterCap) - 1, 28, afterCap + 1, 6, Sprite.TRANS_MIRROR, ((x - (width / 2)) + 8) - 1, y - 3, 0);
            return;
        }

        // Beyond 14 px, the middle is tiled in 25-pixel pieces plus a remainder, and a mirrored
        // cap closes the fill at x - width / 2 + progress.
        int middle = afterCap - 7;
        // Example progress 40: afterCap is 33 and middle 26, so one 25-pixel tile and a 1-pixel
        // remainder are drawn, then the end cap.
        for (int i = 0; i < middle / 25; i++) {
            GfxUtil.drawImageRegion(g, progressBarImage, 16, 28, 25, 6, Sprite.TRANS_NONE, (((x - (width / 2)) + 8) - 1) + (i * 25), y - 3, 0);
        }
        GfxUtil.drawImageRegion(g, progressBarImage, 16, 28, middle - ((middle / 25) * 25), 6, Sprite.TRANS_NONE, (((x - (width / 2)) + 8) - 1) + ((middle / 25) * 25), y - 3, 0);
        GfxUtil.drawImageRegion(g, progressBarImage, 8, 28, 8, 6, Sprite.TRANS_MIRROR, (((x - (width / 2)) + progress) - 8) + 1, y - 3, 0);
    }

    /**
     * Lays out the numbers in slots of (minDigits + 1) * 7 pixels centred on x, each padded to
     * minDigits. A separator glyph fills the last 7 pixels of every slot but the last. Time parts
     * with minDigits 2 use 21-pixel slots, 56 pixels in all.
     */
    public static void drawNumberRow(Graphics g, int x, int y, int[] values, int minDigits, int separator, int color) {
        int width = (minDigits + 1) * 7;
        int totalWidth = (values.length * width) - 7;
        for (int i = 0; i < values.length; i++) {
            drawNumber(g, (x - (totalWidth / 2)) + (i * width), y, digitImage, 7, values[i], minDigits, 0, 0);
        }
        // Glyphs after the ten digits are separators between the numbers
        for (int i = 0; i < values.length - 1; i++) {
            drawDigits(g, ((x - (totalWidth / 2)) + ((i + 1) * width)) - 7, y, digitImage, 7, new int[]{separator + 10}, 0, 0);
        }
    }

    /**
     * Counts the digits by raising a power of 10, pads to minDigits with leading zeros, and draws
     * them. 7 with minDigits 2 becomes 0 and 7, while 345 with minDigits 1 stays 3, 4, 5.
     */
    private static void drawNumber(Graphics g, int x, int y, Image font, int digitWidth, int value, int minDigits, int spacing, int anchor) {
        int digits = 1;
        for (int power = 10; value / power > 0; power *= 10) {
            digits++;
        }
        if (digits < minDigits) {
            digits = minDigits;
        }
        if (digitBuffer == null || digits != digitBuffer.length) {
            digitBuffer = new int[digits];
        }
        for (int i = 0; i < digitBuffer.length; i++) {
            digitBuffer[(digitBuffer.length - i) - 1] = value % 10;
            value /= 10;
        }
        drawDigits(g, x, y, font, 7, digitBuffer, spacing, anchor);
    }

    /**
     * Draws each digit as the digitWidth-wide cell at digitWidth * digit in the strip, so glyphs
     * 10 and up follow the 9. The anchor shifts the run by its full width including spacing: three
     * 7-pixel digits with spacing 1 are 23 wide and move 11 left for HCENTER.
     */
    public static void drawDigits(Graphics g, int x, int y, Image font, int digitWidth, int[] digits, int spacing, int anchor) {
        if (font == null) {
            return;
        }
        try {
            int stringWidth = digitWidth * digits.length;
            int height = font.getHeight();
            if (digits.length > 1) {
                stringWidth += (digits.length - 1) * spacing;
            }
            int offsetX = 0;
            int offsetY = 0;
            if ((anchor & Graphics.LEFT) != 0) {
                offsetX = 0;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                offsetX = -stringWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                offsetX = -stringWidth;
            }
            if ((anchor & Graphics.TOP) != 0) {
                offsetY = 0;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                offsetY = -height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                offsetY = -height;
            }
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            for (int i = 0; i < digits.length; i++) {
                GfxUtil.drawImageRegion(g, font, digitWidth * digits[i], 0, digitWidth, height, Sprite.TRANS_NONE, drawX, drawY, 0);
                drawX += digitWidth + spacing;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and the rest. Mode 2 turns the rest into
     * hundredths and mode 1 into tenths, so 125430 gives 2, 5, 43 in mode 2. Zero or less gives
     * all zeros.
     */
    public static int[] toTimeParts(long totalMillis, int mode) {
        if (totalMillis <= 0) {
            timeParts[0] = 0;
            timeParts[1] = 0;
            timeParts[2] = 0;
            return timeParts;
        }
        int milli = (int) (totalMillis % 1000);
        long rest = totalMillis - milli;
        int seconds = (int) ((rest / 1000) % 60);
        long restSeconds = (rest / 1000) - seconds;
        int minutes = (int) (restSeconds / 60);
        timeParts[0] = minutes;
        timeParts[1] = seconds;
        timeParts[2] = milli;
        if (mode == 2) {
            timeParts[2] = timeParts[2] / 10;
        }
        if (mode == 1) {
            timeParts[2] = timeParts[2] / 100;
        }

        return timeParts;
    }

    /**
     * Joins the mode 2 parts as two-digit fields separated by colons, so 8200 ms gives 00:08:20.
     * Minutes above 99 keep all their digits. The resolution argument is not consulted.
     */
    private static String formatTime(long totalMillis, int resolution) {
        int[] parts = toTimeParts(totalMillis, 2);
        String result = "";
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] < 10) {
                result = result + "0" + Integer.toString(parts[i]);
            } else {
                result = result + Integer.toString(parts[i]);
            }
            if (i < parts.length - 1) {
                result = result + ":";
            }
        }
        return result;
    }

    // Piecewise linear score: 30000 at the first time limit, 10000 at the second
    public static int computeScore(int level, int time) {
        int firstLimit = LEVEL_TIME_LIMITS[level][0];
        int secondLimit = LEVEL_TIME_LIMITS[level][1];
        // range is the first limit minus the second, which is negative when the first limit is the
        // smaller. Example limits 1000 and 2000: time 500 scores 50000, 1500 scores 20000 and 2400
        // scores 8000, and slower times fall toward the floor of 100.
        long range = firstLimit - secondLimit;
        long offset = firstLimit * 10000 - secondLimit * 30000;
        // Prints the score that a time of 300 would get.
        System.out.println("MAX_SCORE = " + (40000L * (300 - firstLimit) / range + 30000L));
        if (time < firstLimit) {
            return (int) (40000L * (time - firstLimit) / range + 30000L);
        }
        if (time < secondLimit) {
            return (int) ((20000L * time + offset) / range);
        }
        return (int) Math.max(20000L * (time - secondLimit) / range / 4L + 10000L, 100L);
    }

    /**
     * Reads a track file and projects the midpoints of its points onto a width by height image
     * inside a framed panel. It joins them into a closed green loop, marks point 0, and turns
     * every white pixel transparent.
     */
    private static Image buildTrackImage(int level, int width, int height) {
        DataInputStream stream = null;
        try {
            // Track 4 reads /track/2-2.bin, since group and track numbers both start at 1 in the
            // path.
            String path = "/track/" + (level / 3 + 1) + "-" + (level % 3 + 1) + ".bin";
            stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Each point is four ints, read as end x, end z, start x and start z, then a byte
            // count of extra entries whose fields are read and discarded. After its two ints and
            // type byte, an entry of type 0 has six more bytes and one of type 1 has four.
            trackPointCount = stream.readShort();
            trackArches = new Arch[trackPointCount];
            int i = 0;
            while (i < trackPointCount) {
                long endX = stream.readInt();
                long endZ = stream.readInt();
                long startX = stream.readInt();
                long startZ = stream.readInt();
                trackArches[i] = new Arch(new Vector3(startX, 0L, startZ), new Vector3(endX, 0L, endZ));
                int edgeCount = stream.readByte();
                if (edgeCount > 0) {
                    // per-point extra data is skipped, only the points are needed here
                    for (int e = 0; e < edgeCount; e++) {
                        stream.readInt();
                        stream.readInt();
                        switch (stream.readByte()) {
                            case 0:
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                stream.readShort();
                                stream.readByte();
                                break;
                            case 1:
                                stream.readByte();
                                stream.readShort();
                                stream.readByte();
                                break;
                            default:
                                break;
                        }
                    }
                }
                i++;
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        trackXs = new int[trackPointCount];
        trackYs = new int[trackPointCount];

        int minX = (int) trackArches[0].midpoint.x;
        int maxX = (int) trackArches[0].midpoint.x;
        int minY = (int) trackArches[0].midpoint.z;
        int maxY = (int) trackArches[0].midpoint.z;

        for (int i = 0; i < trackPointCount; i++) {
            trackXs[i] = (int) trackArches[i].midpoint.x;
            trackYs[i] = (int) trackArches[i].midpoint.z;
            if (trackXs[i] < minX) {
                minX = trackXs[i];
            }
            if (trackXs[i] > maxX) {
                maxX = trackXs[i];
            }
            if (trackYs[i] < minY) {
                minY = trackYs[i];
            }
            if (trackYs[i] > maxY) {
                maxY = trackYs[i];
            }
        }

        int spanW = maxX - minX;
        int spanH = maxY - minY;
        // The scale is the larger ratio of span to usable size, the image less 22 by 18 pixels,
        // and each point is then centred. A 2200-wide span in a 122-pixel image gives scale 22.
        trackScale = Math.max(spanW / (width - 14 - 8), spanH / (height - 10 - 8));

        for (int i = 0; i < trackPointCount; i++) {
            trackXs[i] = (trackXs[i] - minX) / trackScale + (width - spanW / trackScale) / 2;
            trackYs[i] = (trackYs[i] - minY) / trackScale + (height - spanH / trackScale) / 2;
        }

        int total = width * height;
        int[] pixels = new int[total];
        // A new mutable image starts all white, so after the white-to-transparent pass only the
        // frame and the track stay visible.
        Image img = Image.createImage(width, height);
        Graphics gfx = img.getGraphics();
        drawFramedPanel(gfx, 0, 0, width, height, null, 0);

        gfx.setColor(0x15DD0B);
        for (int j = 0; j < trackPointCount - 1; j++) {
            gfx.drawLine(trackXs[j], trackYs[j], trackXs[j + 1], trackYs[j + 1]);
        }
        gfx.drawLine(trackXs[trackPointCount - 1], trackYs[trackPointCount - 1], trackXs[0], trackYs[0]);

        gfx.setColor(0xFFFED0);
        gfx.fillRoundRect(trackXs[0] - 2, trackYs[0] - 2, 5, 5, 1, 1);

        // white pixels become transparent
        img.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int k = 0; k < total; k++) {
            if ((pixels[k] & 0xFFFFFF) == 0xFFFFFF) {
                pixels[k] = 0;
            }
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Puts the shop hint in textLines[2], with two blank lines above it. Rows 0 and 1 get fixed
     * texts, and rows 2 and 3 get amounts from badgeCount, where badgeCount 3 quotes 24000 gold.
     */
    private static void buildShopHint() {
        textLines = new String[3];
        textLines[0] = "";
        textLines[1] = "";
        switch (selectedIndex) {
            case 0:
                textLines[2] = "24徽章开通特殊人物";
                break;
            case 1:
                textLines[2] = "30徽章开通特殊车辆";
                break;
            case 2:
                textLines[2] = badgeCount + "徽章" + "兑换" + (8000 * badgeCount) + "金币";
                break;
            case 3:
                textLines[2] = (8000 * badgeCount) + "金币" + "兑换" + badgeCount + "徽章";
                break;
        }
    }

    /**
     * Fills the three upgrade lines for selectedIndex: a title, the cost and a status line. The
     * upgrade handler compares the status line with UPGRADE_TEXTS entries 6, 7 and 11 to buy,
     * offer the gold exchange or offer badges.
     */
    private static void buildUpgradeLabels() {
        textLines = new String[3];
        // A row at its maximum shows only its name with UPGRADE_TEXTS[8] and two empty lines, so
        // confirm does nothing there.
        if (GameData.upgradeLevels[selectedIndex] >= MAX_UPGRADE_LEVELS[selectedIndex]) {
            textLines[0] = UPGRADE_TEXTS[selectedIndex] + UPGRADE_TEXTS[8];
            textLines[1] = "";
            textLines[2] = "";
            return;
        }
        textLines[0] = UPGRADE_TEXTS[4] + UPGRADE_TEXTS[selectedIndex] + UPGRADE_TEXTS[5];
        // The cost line lists whichever of the coin and badge prices is non-zero. If both are
        // zero, textLines[1] stays null.
        if (UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] > 0 && UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] > 0) {
            textLines[1] = UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] + "金币" + "，" + UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] + "徽章";
        } else if (UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] > 0) {
            textLines[1] = UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] + "金币";
        } else if (UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] > 0) {
            textLines[1] = UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] + "徽章";
        }
        // Entry 3 is capped by GameData.level/2 + 5. When the next level is above that
        // cap, the hint gives the requirement as (level-4)*2; for example, level 6 shows 4.
        if (selectedIndex == 3 && GameData.level / 2 + 5 < GameData.upgradeLevels[selectedIndex] + 1) {
            textLines[2] = UPGRADE_TEXTS[9] + (GameData.upgradeLevels[selectedIndex] - 4 << 1) + UPGRADE_TEXTS[10];
            return;
        }
        if (GameData.upgradeLevels[selectedIndex] >= MAX_UPGRADE_LEVELS[selectedIndex]) {
            textLines[2] = "";
            return;
        }
        // These checks run from most to least specific: both currencies short, then coins only,
        // then badges only. GameData.gold is the balance compared with the coin price, and
        // GameData.badges is the balance compared with the badge price.
        if (GameData.gold < UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]] && GameData.badges < UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]]) {
            textLines[2] = UPGRADE_TEXTS[12];
            return;
        }
        if (GameData.gold < UPGRADE_COIN_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]]) {
            textLines[2] = UPGRADE_TEXTS[7];
            return;
        }
        if (GameData.badges < UPGRADE_BADGE_COSTS[selectedIndex][GameData.upgradeLevels[selectedIndex]]) {
            textLines[2] = UPGRADE_TEXTS[11];
            return;
        }
        textLines[2] = UPGRADE_TEXTS[6];
    }

    /**
     * Reads the main store. The ints are gold, startTime, elapsedTime and badges. The 34 booleans
     * are isReady and isFinished, then owned flags paired per character and car, then unlocked and
     * cleared flags paired per track. The strings are the two hashes. The order must match
     * savePlayerMain, and without a store a starting profile is created and both stores are
     * written.
     */
    public static void loadMainPlayer() {
        System.out.println("loadPlayerMain");
        if (RecordStorage.openStore("player_k3")) {
            RecordStorage.load();
            int[] ints = RecordStorage.nextIntArray();
            boolean[] booleans = RecordStorage.nextBooleanArray();
            String[] strings = RecordStorage.nextStringArray();
            RecordStorage.closeStore();
            int idx = 0;
            GameData.gold = ints[0];
            GameData.goldHash = strings[0];
            GameData.isReady = booleans[idx++];
            GameData.startTime = ints[1];
            GameData.elapsedTime = ints[2];
            GameData.isFinished = booleans[idx++];
            GameData.badges = ints[3];
            GameData.badgeHash = strings[1];
            GameData.characterOwned = new boolean[4];
            GameData.carOwned = new boolean[4];
            for (int i = 0; i < 4; i++) {
                GameData.characterOwned[i] = booleans[idx++];
                GameData.carOwned[i] = booleans[idx++];
            }
            GameData.trackUnlocked = new boolean[12];
            GameData.trackCleared = new boolean[12];
            for (int i = 0; i < 12; i++) {
                GameData.trackUnlocked[i] = booleans[idx++];
                GameData.trackCleared[i] = booleans[idx++];
            }
        } else {
            RecordStorage.closeStore();
            GameData.gold = 0;
            GameData.goldHash = new Md5Digest().digest("G" + GameData.gold);
            GameData.isReady = false;
            // New profile: startTime 1 and elapsedTime 3 are the counters the race code
            // decrements. Characters 0 and 1, car 0 and track 0 are available.
            GameData.startTime = 1;
            GameData.elapsedTime = 3;
            GameData.isFinished = false;
            GameData.badges = 0;
            GameData.badgeHash = new Md5Digest().digest("M" + GameData.badges);
            GameData.characterOwned = new boolean[]{true, true, false, false};
            GameData.carOwned = new boolean[]{true, false, false, false};
            GameData.trackUnlocked = new boolean[12];
            GameData.trackCleared = new boolean[12];
            for (int i = 0; i < 12; i++) {
                GameData.trackUnlocked[i] = false;
                GameData.trackCleared[i] = false;
            }
            GameData.trackUnlocked[0] = true;
            GameData.profileCreated = 1;
            GameData.characterIndex = 0;
            GameData.carIndex = 0;
            GameData.upgradeLevels = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
            GameData.level = 1;
            GameData.highScore = 0;
            savePlayerMain();
            savePlayerAccount();
        }
    }

    /**
     * Reads nine ints: profileCreated, characterIndex, carIndex, four upgrade levels, level and
     * highScore. Without a store, defaults are set only when isReady is true; otherwise the values
     * already in GameData are saved, such as those set by loadMainPlayer's new profile.
     */
    public static void loadPlayerAccount() {
        System.out.println("loadPlayerAccount");
        if (RecordStorage.openStore("player_k3box")) {
            RecordStorage.load();
            int[] ints = RecordStorage.nextIntArray();
            RecordStorage.closeStore();
            int idx = 0;
            GameData.profileCreated = ints[idx++];
            GameData.characterIndex = ints[idx++];
            GameData.carIndex = ints[idx++];
            GameData.upgradeLevels = new int[4];
            for (int i = 0; i < 4; i++) {
                GameData.upgradeLevels[i] = ints[idx++];
            }
            GameData.level = ints[idx++];
            GameData.highScore = ints[idx++];
        } else {
            RecordStorage.closeStore();
            if (GameData.isReady) {
                GameData.profileCreated = 1;
                GameData.characterIndex = 0;
                GameData.carIndex = 0;
                GameData.upgradeLevels = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
                GameData.level = 1;
                GameData.highScore = 0;
            }
            savePlayerAccount();
        }
    }

    /**
     * Writes the main store in exactly the order loadMainPlayer reads it.
     */
    private static void savePlayerMain() {
        System.out.println("savePlayerMain");
        RecordStorage.openStore("player_k3");
        int[] ints = new int[4];
        boolean[] booleans = new boolean[34];
        String[] strings = new String[2];
        int idx = 0;
        ints[0] = GameData.gold;
        strings[0] = GameData.goldHash;
        booleans[idx++] = GameData.isReady;
        ints[1] = GameData.startTime;
        ints[2] = GameData.elapsedTime;
        booleans[idx++] = GameData.isFinished;
        ints[3] = GameData.badges;
        strings[1] = GameData.badgeHash;
        for (int i = 0; i < 4; i++) {
            booleans[idx++] = GameData.characterOwned[i];
            booleans[idx++] = GameData.carOwned[i];
        }
        for (int i = 0; i < 12; i++) {
            booleans[idx++] = GameData.trackUnlocked[i];
            booleans[idx++] = GameData.trackCleared[i];
        }
        RecordStorage.addIntArray(ints);
        RecordStorage.addBooleanArray(booleans);
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    /**
     * Writes the nine account ints in the order loadPlayerAccount reads them.
     */
    private static void savePlayerAccount() {
        System.out.println("savePlayerAccount");
        RecordStorage.openStore("player_k3box");
        int[] ints = new int[9];
        int idx = 0;
        ints[idx++] = GameData.profileCreated;
        ints[idx++] = GameData.characterIndex;
        ints[idx++] = GameData.carIndex;
        for (int i = 0; i < 4; i++) {
            ints[idx++] = GameData.upgradeLevels[i];
        }
        ints[idx++] = GameData.level;
        ints[idx++] = GameData.highScore;
        RecordStorage.addIntArray(ints);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    /**
     * Zeroes gold and badges with matching hashes and returns upgrades to their initial levels,
     * then saves both stores. Owned characters, cars and tracks are kept.
     */
    private static void resetPlayerData() {
        GameData.badges = 0;
        GameData.badgeHash = new Md5Digest().digest("M" + GameData.badges);
        GameData.gold = 0;
        GameData.goldHash = new Md5Digest().digest("G" + GameData.gold);
        GameData.upgradeLevels = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
        savePlayerMain();
        savePlayerAccount();
    }

    /**
     * Reads ten slots of three strings each, stored row by row in 30 strings. A fresh set gets a
     * numbered label, the empty placeholder and null for each slot, and is saved at once.
     */
    private static void loadReplayInfo() {
        System.out.println("loadReplayInfo");
        if (RecordStorage.openStore("replay_info_k3")) {
            RecordStorage.load();
            String[] strings = RecordStorage.nextStringArray();
            RecordStorage.closeStore();
            GameData.replaySlots = new String[10][3];
            int idx = 0;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 3; j++) {
                    GameData.replaySlots[i][j] = strings[idx++];
                }
            }
        } else {
            RecordStorage.closeStore();
            GameData.replaySlots = new String[10][3];
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 3; j++) {
                    GameData.replaySlots[i][0] = "录像" + (i + 1);
                    GameData.replaySlots[i][1] = "（无记录）";
                    GameData.replaySlots[i][2] = null;
                }
            }
            saveReplayInfo();
        }
    }

    /**
     * Flattens the ten slots into 30 strings, in the order loadReplayInfo reads them.
     */
    private static void saveReplayInfo() {
        System.out.println("saveReplayInfo");
        RecordStorage.openStore("replay_info_k3");
        String[] strings = new String[30];
        int idx = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                strings[idx++] = GameData.replaySlots[i][j];
            }
        }
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    /**
     * Reads one int, experience, and one string, nickname. A missing store gets default values,
     * which are written straight away.
     */
    public static void loadQQInfo() {
        System.out.println("loadQQInfo");
        if (RecordStorage.openStore("QQInfo_k3")) {
            RecordStorage.load();
            int[] ints = RecordStorage.nextIntArray();
            String[] strings = RecordStorage.nextStringArray();
            RecordStorage.closeStore();
            GameData.nickname = strings[0];
            GameData.experience = ints[0];
        } else {
            RecordStorage.closeStore();
            GameData.nickname = "玩家";
            GameData.experience = 0;
            saveQQInfo();
        }
    }

    /**
     * Writes experience and nickname in the order the loader reads them.
     */
    private static void saveQQInfo() {
        System.out.println("saveQQInfo");
        RecordStorage.openStore("QQInfo_k3");
        int[] ints = new int[]{GameData.experience};
        String[] strings = new String[]{GameData.nickname};
        RecordStorage.addIntArray(ints);
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    /**
     * Builds a six-racer tournament for the chosen track. The player goes in slot lastPlace or 0,
     * and five racers come from random opponent rows with stats pulled into the track's cap range,
     * adding to statsGold. The race is seeded from the clock and the action record is cleared.
     */
    private static void initTournament() {
        System.out.println("initTournament");
        difficultyIndex = groupIndex * 3 + groupRemainder;
        replayActive = false;
        pickupGold = 0;
        raceMode = 0;
        // racerCount is used here as the entrant count, six in all. One slot is taken by the
        // player and the other five are NPCs.
        racerCount = 6;
        statsGold = 0;
        racerNames = new String[racerCount];
        racerSkins = new int[racerCount];
        racerTypes = new int[racerCount];
        racerStats = new int[racerCount][4];
        raceTimes = new int[racerCount];
        racePlaces = new int[racerCount];
        // The player keeps the slot index from lastPlace when it is non-negative; otherwise
        // the player takes slot 0.
        if (lastPlace >= 0) {
            playerIndex = lastPlace;
        } else {
            playerIndex = 0;
        }
        // npcIndex counts only NPC entrants, so it picks the cap column 0 to 4 regardless of where the
        // player sits.
        int npcIndex = 0;
        for (int i = 0; i < racerCount; i++) {
            if (i != playerIndex) {
                int npcRow;
                String name;
                boolean duplicate;
                // Names are drawn again until they are unique among the entrants. The stats come
                // from a separately drawn row, so name and stats need not match. This loops
                // forever if opponents has fewer than five distinct names.
                do {
                    npcRow = GfxUtil.randomRange(0, opponents.length);
                    name = opponents[GfxUtil.randomRange(0, opponents.length)][0];
                    duplicate = false;
                    for (int j = 0; j < racerCount; j++) {
                        if (name.equals(racerNames[j])) {
                            duplicate = true;
                        }
                    }
                } while (duplicate);
                racerNames[i] = name;
                // Skin and type come from the stat row, and the packed hex stats get the type
                // bonus added. A row with 3A21 and bonuses 1, 0, 0, 1 gives 4, 10, 2 and 2.
                racerSkins[i] = Integer.parseInt(opponents[npcRow][5]);
                racerTypes[i] = Integer.parseInt(opponents[npcRow][6]);
                int packedStats = Integer.parseInt(opponents[npcRow][7], 16);
                racerStats[i][0] = (packedStats >> 12 & 15) + TYPE_STAT_BONUSES[racerTypes[i]][0];
                racerStats[i][1] = (packedStats >> 8 & 15) + TYPE_STAT_BONUSES[racerTypes[i]][1];
                racerStats[i][2] = (packedStats >> 4 & 15) + TYPE_STAT_BONUSES[racerTypes[i]][2];
                racerStats[i][3] = (packedStats & 15) + TYPE_STAT_BONUSES[racerTypes[i]][3];
                // bring the stat total into the cap range of this tournament slot
                while (true) {
                    int sum = racerStats[i][0] + racerStats[i][1] + racerStats[i][2] + racerStats[i][3];
                    // Over the cap, every positive stat drops by one per pass. Under cap - 8,
                    // every stat below its maximum plus bonus rises by one, unless all are already
                    // at maximum. A sum from cap - 8 to cap stops the loop, so cap 30 with sum 34
                    // becomes 30 in one pass.
                    if (sum > TOURNAMENT_STAT_CAPS[difficultyIndex][npcIndex]) {
                        for (int k = 0; k < 4; k++) {
                            if (racerStats[i][k] > 0) {
                                racerStats[i][k]--;
                            }
                        }
                        continue;
                    }
                    if (sum < TOURNAMENT_STAT_CAPS[difficultyIndex][npcIndex] - 8) {
                        if (sum != MAX_UPGRADE_LEVELS[0] + TYPE_STAT_BONUSES[racerTypes[i]][0] + MAX_UPGRADE_LEVELS[1] + TYPE_STAT_BONUSES[racerTypes[i]][1] + MAX_UPGRADE_LEVELS[2] + TYPE_STAT_BONUSES[racerTypes[i]][2] + MAX_UPGRADE_LEVELS[3] + TYPE_STAT_BONUSES[racerTypes[i]][3]) {
                            if (racerStats[i][0] < MAX_UPGRADE_LEVELS[0] + TYPE_STAT_BONUSES[racerTypes[i]][0]) {
                                racerStats[i][0]++;
                            }
                            if (racerStats[i][1] < MAX_UPGRADE_LEVELS[1] + TYPE_STAT_BONUSES[racerTypes[i]][1]) {
                                racerStats[i][1]++;
                            }
                            if (racerStats[i][2] < MAX_UPGRADE_LEVELS[2] + TYPE_STAT_BONUSES[racerTypes[i]][2]) {
                                racerStats[i][2]++;
                            }
                            if (racerStats[i][3] < MAX_UPGRADE_LEVELS[3] + TYPE_STAT_BONUSES[racerTypes[i]][3]) {
                                racerStats[i][3]++;
                            }
                            continue;
                        }
                    }
                    break;
                }
                // Each NPC adds 10 gold per stat point to statsGold, which the result screen pays
                // only when the player clears.
                statsGold += (racerStats[i][0] + racerStats[i][1] + racerStats[i][2] + racerStats[i][3]) * 10;
                npcIndex++;
            } else {
                racerNames[playerIndex] = GameData.nickname;
                racerSkins[playerIndex] = GameData.characterIndex;
                racerTypes[playerIndex] = GameData.carIndex;
                for (int k = 0; k < 4; k++) {
                    racerStats[playerIndex][k] = GameData.upgradeLevels[k] + TYPE_STAT_BONUSES[racerTypes[playerIndex]][k];
                }
            }
            raceTimes[i] = 0;
            racePlaces[i] = 0;
        }
        // Actions are recorded for up to 5000 frames per racer.
        gameSeed = System.currentTimeMillis();
        recordedActions = new int[racerCount][5000];
    }

    /**
     * Sets up a single race against the row in opponentIndex, in mode 1. The player's level, skin,
     * type and stats go up against the row's name, level, skin, type, packed stats and stored
     * seed.
     */
    private static void initPkVsNpc() {
        replayActive = false;
        pickupGold = 0;
        raceMode = 1;
        // Two entrants are set up when an NPC row is chosen. An opponentIndex of -1 sets up a single
        // empty entrant and skips the NPC setup.
        if (opponentIndex >= 0) {
            racerCount = 2;
        } else {
            racerCount = 1;
        }
        racerNames = new String[racerCount];
        racerLevels = new int[racerCount];
        racerSkins = new int[racerCount];
        racerTypes = new int[racerCount];
        racerStats = new int[racerCount][4];
        raceTimes = new int[racerCount];
        racePlaces = new int[racerCount];
        if (opponentIndex == -1) {
            return;
        }
        System.out.println("initPK vs NPC");
        recordedActions = new int[racerCount][5000];
        replayActions = new int[racerCount][5000];
        // Column 8 gives the opponent's slot and the player takes the other one, so 0 puts the
        // player in slot 1.
        playerIndex = 1 - Integer.parseInt(opponents[opponentIndex][8]);
        racerNames[playerIndex] = GameData.nickname;
        racerLevels[playerIndex] = GameData.level;
        racerSkins[playerIndex] = GameData.characterIndex;
        racerTypes[playerIndex] = GameData.carIndex;
        for (int k = 0; k < 4; k++) {
            racerStats[playerIndex][k] = GameData.upgradeLevels[k] + TYPE_STAT_BONUSES[racerTypes[playerIndex]][k];
        }
        raceTimes[playerIndex] = 0;
        racePlaces[playerIndex] = 0;
        racerNames[1 - playerIndex] = opponents[opponentIndex][0];
        racerLevels[1 - playerIndex] = Integer.parseInt(opponents[opponentIndex][1]);
        racerSkins[1 - playerIndex] = Integer.parseInt(opponents[opponentIndex][5]);
        racerTypes[1 - playerIndex] = Integer.parseInt(opponents[opponentIndex][6]);
        int packedStats = Integer.parseInt(opponents[opponentIndex][7], 16);
        racerStats[1 - playerIndex][0] = (packedStats >> 12 & 15) + TYPE_STAT_BONUSES[racerTypes[1 - playerIndex]][0];
        racerStats[1 - playerIndex][1] = (packedStats >> 8 & 15) + TYPE_STAT_BONUSES[racerTypes[1 - playerIndex]][1];
        racerStats[1 - playerIndex][2] = (packedStats >> 4 & 15) + TYPE_STAT_BONUSES[racerTypes[1 - playerIndex]][2];
        racerStats[1 - playerIndex][3] = (packedStats & 15) + TYPE_STAT_BONUSES[racerTypes[1 - playerIndex]][3];
        raceTimes[1 - playerIndex] = 0;
        racePlaces[1 - playerIndex] = 0;
        gameSeed = Long.parseLong(opponents[opponentIndex][9]);
    }

	/**
	 * Reads a replay slot written by saveReplay. Both formats begin with the mode and the racer
	 * count. The mode decides whether each racer has a level and whether action lists follow for
	 * all racers or only the player. Frames listed for action a get a + 1 in replayActions, and a
	 * missing store leaves every field as it was.
	 */
	private static void loadReplay(int slot) {
		System.out.println("loadReplay " + slot);
		if (RecordStorage.openStore("replay_k3" + slot)) {
			RecordStorage.load();
			int[] ints = RecordStorage.nextIntArray();
			String[] strings = RecordStorage.nextStringArray();
			int intPos = 0;
			int strPos = 0;
			replayActive = true;
			intPos++;
			// mode 0 stores only the local player's input, other modes store every player's
			if ((raceMode = ints[0]) != 0) {
				RecordStorage.closeStore();
				intPos++;
				// Mode 1 layout per racer: level, skin, type and four stats, seven ints. Group,
				// track, difficulty and the player slot follow.
				racerLevels = new int[racerCount = ints[1]];
				racerNames = new String[racerCount];
				racerSkins = new int[racerCount];
				racerTypes = new int[racerCount];
				racerStats = new int[racerCount][4];
				raceTimes = new int[racerCount];
				racePlaces = new int[racerCount];
				for (int player = 0; player < racerCount; player++) {
					racerLevels[player] = ints[intPos++];
					racerNames[player] = strings[strPos++];
					racerSkins[player] = ints[intPos++];
					racerTypes[player] = ints[intPos++];
					for (int stat = 0; stat < 4; stat++) {
						racerStats[player][stat] = ints[intPos++];
					}
					raceTimes[player] = 0;
					racePlaces[player] = 0;
				}
				groupIndex = ints[intPos++];
				groupRemainder = ints[intPos++];
				difficultyIndex = ints[intPos++];
				playerIndex = ints[intPos++];
				replayActions = new int[racerCount][5000];
				for (int player = 0; player < racerCount; player++) {
					for (int action = 0; action < 7; action++) {
						int count = ints[intPos++];
						for (int n = 0; n < count; n++) {
							replayActions[player][ints[intPos++]] = action + 1;
						}
					}
				}
				return;
			}
			// Mode 0 keeps the seed in a long array and stores six ints per racer, without a
			// level.
			long[] longs = RecordStorage.nextLongArray();
			RecordStorage.closeStore();
			intPos++;
			racerNames = new String[racerCount = ints[1]];
			racerSkins = new int[racerCount];
			racerTypes = new int[racerCount];
			racerStats = new int[racerCount][4];
			raceTimes = new int[racerCount];
			racePlaces = new int[racerCount];
			for (int player = 0; player < racerCount; player++) {
				racerNames[player] = strings[strPos++];
				racerSkins[player] = ints[intPos++];
				racerTypes[player] = ints[intPos++];
				for (int stat = 0; stat < 4; stat++) {
					racerStats[player][stat] = ints[intPos++];
				}
				raceTimes[player] = 0;
				racePlaces[player] = 0;
			}
			gameSeed = longs[0];
			groupIndex = ints[intPos++];
			groupRemainder = ints[intPos++];
			difficultyIndex = ints[intPos++];
			playerIndex = ints[intPos++];
			replayActions = new int[racerCount][5000];
			// Only the player's actions were stored, so the other tournament racers get no replay
			// actions.
			for (int action = 0; action < 7; action++) {
				int count = ints[intPos++];
				for (int n = 0; n < count; n++) {
					replayActions[playerIndex][ints[intPos++]] = action + 1;
				}
			}
		} else {
			RecordStorage.closeStore();
		}
	}

	/**
	 * Writes recordedActions as a sparse list. Each action gets its count and then the frame numbers
	 * where it occurred. Entries outside 1..7 are dropped.
	 */
	private static void saveReplay(int slot) {
		System.out.println("saveReplay " + slot);
		RecordStorage.openStore("replay_k3" + slot);
		if (raceMode == 0) {
			// frame numbers grouped by the action (1..7) recorded in them
			Vector[] frames = new Vector[7];
			for (int action = 0; action < frames.length; action++) {
				frames[action] = new Vector();
			}
			int total = 0;
			for (int frame = 0; frame < recordedActions[playerIndex].length; frame++) {
				if (recordedActions[playerIndex][frame] > 0 && recordedActions[playerIndex][frame] < frames.length + 1) {
					frames[recordedActions[playerIndex][frame] - 1].addElement(Integer.toString(frame));
					total++;
				}
			}
			// The int array holds mode and count, six ints per racer, four track and slot fields,
			// seven counts and the frame numbers. Six racers with 120 recorded frames need 6 + 36
			// + 7 + 120 = 169 ints.
			int[] ints = new int[6 + racerCount * 6 + 7 + total];
			long[] longs = new long[1];
			String[] strings = new String[racerCount];
			int intPos = 0;
			int strPos = 0;
			ints[intPos++] = 0;
			ints[intPos++] = racerCount;
			for (int player = 0; player < racerCount; player++) {
				strings[strPos++] = racerNames[player];
				ints[intPos++] = racerSkins[player];
				ints[intPos++] = racerTypes[player];
				for (int stat = 0; stat < 4; stat++) {
					ints[intPos++] = racerStats[player][stat];
				}
			}
			longs[0] = gameSeed;
			ints[intPos++] = groupIndex;
			ints[intPos++] = groupRemainder;
			ints[intPos++] = difficultyIndex;
			ints[intPos++] = playerIndex;
			for (int action = 0; action < frames.length; action++) {
				ints[intPos++] = frames[action].size();
				for (int n = 0; n < frames[action].size(); n++) {
					ints[intPos++] = Integer.parseInt((String) frames[action].elementAt(n));
				}
			}
			RecordStorage.addIntArray(ints);
			RecordStorage.addLongArray(longs);
			RecordStorage.addStringArray(strings);
			RecordStorage.save();
			RecordStorage.closeStore();
			return;
		}
		// Mode 1 groups every racer's frames and stores each racer's level as well.
		Vector[][] frames = new Vector[racerCount][7];
		int total = 0;
		for (int player = 0; player < racerCount; player++) {
			for (int action = 0; action < frames[player].length; action++) {
				frames[player][action] = new Vector();
			}
			for (int frame = 0; frame < recordedActions[player].length; frame++) {
				if (recordedActions[player][frame] > 0 && recordedActions[player][frame] < frames[player].length + 1) {
					frames[player][recordedActions[player][frame] - 1].addElement(Integer.toString(frame));
					total++;
				}
			}
		}
		// Two racers with 50 recorded frames need 6 + 14 + 14 + 50 = 84 ints, with seven fields
		// and seven counts per racer.
		int[] ints = new int[6 + racerCount * 7 + racerCount * 7 + total];
		String[] strings = new String[racerCount];
		int intPos = 0;
		int strPos = 0;
		ints[intPos++] = 1;
		ints[intPos++] = racerCount;
		for (int player = 0; player < racerCount; player++) {
			ints[intPos++] = racerLevels[player];
			strings[strPos++] = racerNames[player];
			ints[intPos++] = racerSkins[player];
			ints[intPos++] = racerTypes[player];
			for (int stat = 0; stat < 4; stat++) {
				ints[intPos++] = racerStats[player][stat];
			}
		}
		ints[intPos++] = groupIndex;
		ints[intPos++] = groupRemainder;
		ints[intPos++] = difficultyIndex;
		ints[intPos++] = playerIndex;
		for (int player = 0; player < racerCount; player++) {
			for (int action = 0; action < frames[player].length; action++) {
				ints[intPos++] = frames[player][action].size();
				for (int n = 0; n < frames[player][action].size(); n++) {
					ints[intPos++] = Integer.parseInt((String) frames[player][action].elementAt(n));
				}
			}
		}
		RecordStorage.addIntArray(ints);
		RecordStorage.addStringArray(strings);
		RecordStorage.save();
		RecordStorage.closeStore();
	}

	/**
	 * Main loop. It spins until frameMillis (82 ms, about 12 frames a second) has passed since
	 * the last frame, then updates and paints synchronously.
	 */
	public final void run() {
		// Cursors and race links are reset before the first screen. opponentIndex -1 means no
		// opponent is chosen.
		animTick = 0;
		savedIndex = 0;
		lastCursor = 0;
		pauseCursor = 0;
		resultCursor = 0;
		entryIndex = 0;
		shopRow = 0;
		lastPlace = -1;
		opponentIndex = -1;
		switchState(101);

		while (running) {
			if ((currentFrameTime = System.currentTimeMillis()) >= lastFrameTime + frameMillis) {
				// GfxUtil.updatePlayer runs on each due frame even while hidden, but update and
				// paint run only when the canvas is shown.
				GfxUtil.updatePlayer();

				if (!hidden) {
					// The frame time is taken before the work, so a slow update and paint shorten
					// the next wait rather than add to it.
					lastFrameTime = System.currentTimeMillis();
					updateState();
					animTick++;
					repaint();
					// serviceRepaints waits for paint, so each paint sees the state of the update
					// just made, and the next update cannot run during it.
					serviceRepaints();
					Thread.yield();
				}
			}
		}
		// Reached once running is cleared, either by state 200 or by the exit prompt.
		GfxUtil.stopMusic();
		AppContext.getInstance().exit();
	}

	/**
	 * Replaces the current screen. The top entry moves to slot 0 and is released, then the new
	 * state is activated and stored there. Entries that were below the top are not released, so
	 * switching away from a pushed screen leaves the screen under it holding its sprites.
	 */
	private void switchState(int nstateid) {
		stateStack[0] = stateStack[stateIndex];
		stateIndex = 0;

		if (0 == 0) {
			System.out.println("current state:" + stateStack[0]
					+ " --> new state:" + nstateid);
			setScreenState(stateStack[0], false);
			setScreenState(nstateid, true);
			stateStack[0] = nstateid;
		} else {
			System.out.println("CAN'T SWITCH STATE");
		}

		return;
	}

	/**
	 * Activates a screen over the current one without releasing it. The screen below is neither
	 * painted nor updated until popState. At most five screens fit on the stack.
	 */
	private void pushState(int nstateid) {
		if (stateIndex >= 4) {
			System.out.println("CAN'T PUSH STATE");
		} else {
			System.out.println("current state:" + stateStack[stateIndex]
					+ " --> push state:" + nstateid);
			++stateIndex;
			setScreenState(nstateid, true);
			stateStack[stateIndex] = nstateid;
		}

		return;
	}

	/**
	 * Releases the top screen and, when bNotifyShow is set, activates the one below again. That
	 * resets its subState and rebuilds it from saved cursors such as shopRow, entryIndex and
	 * resultCursor.
	 */
	private void popState(boolean bNotifyShow) {
		if (stateIndex > 0) {
			System.out.println("current state:" + stateStack[stateIndex]
					+ " --> pop state:" + stateStack[stateIndex - 1]);
			setScreenState(stateStack[stateIndex], false);

			--stateIndex;
			if (bNotifyShow) {
				setScreenState(stateStack[stateIndex], true);
			}
		} else {
			System.out.println("CAN'T POP STATE");
		}

		return;
	}

	/**
	 * The race screen stays suspended on return, so play does not restart by itself; key 32
	 * resumes it.
	 */
	protected final void showNotify() {
		System.out.println("==================showNotify===================");
		hidden = false;
		if (stateStack[stateIndex] != 20) {
			resume();
		}
	}

	/**
	 * Key state is cleared so that keys released while the canvas is hidden do not stay down.
	 */
	protected final void hideNotify() {
		System.out.println("===============hideNotify===================");
		keysDown = 0;
		previousKeys = 0;
		hidden = true;
		suspend();
	}

	public static final boolean isSuspended() {
		return suspended;
	}

	/**
	 * Play modes 3 and 2 are what suspend and resume pass to GfxUtil.
	 */
	private static void suspend() {
		GfxUtil.setPlayMode(3);
		suspended = true;
	}

	private static void resume() {
		GfxUtil.setPlayMode(2);
		suspended = false;
	}

	/**
	 * True when any bit of keyMask was newly pressed this frame. A mask may combine keys, as 4097
	 * does for the two up keys.
	 */
	public static final boolean wasKeyPressed(int keyMask) {
		if ((pressedKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isKeyHeld(int keyMask) {
		if ((keysDown & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// the second argument is not used; the repeat delay is fixed at 8 frames
	private static boolean isRepeatKey(int keyMask, int holdFrames) {
		if (holdTime >= 8) {
			if ((keysDown & keyMask) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A key counts as pressed for exactly one update: the bits that are down now but were not at
	 * the previous update. holdTime resets when no key is down.
	 */
	private static void updateKeyState() {
		pressedKeys = (previousKeys ^ keysDown) & keysDown;
		previousKeys = keysDown;

		if (keysDown == 0) {
			holdTime = 0;
		} else {
			holdTime++;
		}
	}

	/**
	 * Negative codes are folded into positive ones, so -6 and 6 set the same bit.
	 */
	protected final void keyPressed(int keyCode) {
		keysDown |= keyToMask(Math.abs(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		keysDown &= ~keyToMask(Math.abs(keyCode));
	}

	/**
	 * Maps a folded key code to one bit. Codes 1 to 7 go to bits 0 to 6, 11 to 128, pound to 256,
	 * star to 512, and the digits 0 to 9 to 1024 up to 524288. Other codes give 0 and are ignored.
	 */
	private static int keyToMask(final int key) {
		int mask = 0;
		switch (key) {
		case 1:
			mask = 1;
			break;
		case 2:
			mask = 2;
			break;
		case 3:
			mask = 4;
			break;
		case 4:
			mask = 8;
			break;
		case 5:
			mask = 16;
			break;
		case 6:
			mask = 32;
			break;
		case 7:
			mask = 64;
			break;
		case 11:
			mask = 128;
			break;
		case Canvas.KEY_POUND:
			mask = 256;
			break;
		case Canvas.KEY_STAR:
			mask = 512;
			break;
		case Canvas.KEY_NUM0:
			mask = 1024;
			break;
		case Canvas.KEY_NUM1:
			mask = 2048;
			break;
		case Canvas.KEY_NUM2:
			mask = 4096;
			break;
		case Canvas.KEY_NUM3:
			mask = 8192;
			break;
		case Canvas.KEY_NUM4:
			mask = 16384;
			break;
		case Canvas.KEY_NUM5:
			mask = 32768;
			break;
		case Canvas.KEY_NUM6:
			mask = 65536;
			break;
		case Canvas.KEY_NUM7:
			mask = 131072;
			break;
		case Canvas.KEY_NUM8:
			mask = 262144;
			break;
		case Canvas.KEY_NUM9:
			mask = 524288;
			break;
		default:
			break;
		}

		return mask;
	}

	// Builds the race result screen and grants the rewards; with false it releases the screen's animations.
	private void setupResults(boolean isInit) {
		int i;

		if (isInit) {
			// The result screen starts on its menu with the score uploader reset.
			resultStep = 0;
			ScoreScene.getInstance().resetState();

			subState = 0;

			layout = new int[20];
			background = new AnimationPlayer(gameData, 107, true);
			background.selectSequence(0);
			background.setPosition(120, 160);
			// Fills layout with rectangles as x, y, w, h from the background frame. 0..3
			// centre the result animation, 4..7 give the stat columns, and 8..11 give the menu
			// area.
			background.getHitboxes(layout, 4, 0, 0);

			resultBanner = new AnimationPlayer(gameData, 107, true);
			// The tournament banner is sequence 1 + place. A single race shows 7 or 8: against an
			// opponent, 7 when the time beats column 4; without one, 7 when raceTimes is negative.
			if (raceMode == 0) {
				resultBanner.selectSequence(1 + racePlaces[playerIndex]);
			} else if (opponentIndex == -1) {
				if (raceTimes[playerIndex] < 0) {
					resultBanner.selectSequence(7);
				} else {
					resultBanner.selectSequence(8);
				}
			} else if (raceTimes[playerIndex] < Integer.parseInt(GameConfig.opponents[opponentIndex][4])) {
				resultBanner.selectSequence(7);
			} else {
				resultBanner.selectSequence(8);
			}
			resultBanner.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

			selector = new AnimationPlayer(gameData, 95, true);
			selector.selectSequence(0);
			commandButton = new AnimationPlayer(gameData, 97, true);

			for (i = 0; i < layout.length; i++) {
				System.out.print(layout[i] + " ");
				if (i % 4 == 3)
					System.out.println();
			}

			// Win or clear menus play track 6, and loss or fail menus track 7. Once rewards are
			// granted, the single race menu becomes resultMenu.
			if (raceMode == 0) {
				// A rank below rankThreshold for the track counts as a clear. Ranks are 0-based, and
				// lower is better.
				if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex]) {
					listItems = GameConfig.clearMenu;
					GfxUtil.selectTrack(6, 1);
					GfxUtil.setPlayMode(1);
				} else {
					listItems = GameConfig.failMenu;
					GfxUtil.selectTrack(7, 1);
					GfxUtil.setPlayMode(1);
				}
			} else if (opponentIndex == -1) {
				if (raceTimes[playerIndex] < 0) {
					if (rewardGranted) {
						listItems = GameConfig.resultMenu;
					} else {
						listItems = GameConfig.pkWinMenu;
					}
					GfxUtil.selectTrack(6, 1);
					GfxUtil.setPlayMode(1);
				} else {
					if (rewardGranted) {
						listItems = GameConfig.resultMenu;
					} else {
						listItems = GameConfig.pkLoseMenu;
					}
					GfxUtil.selectTrack(7, 1);
					GfxUtil.setPlayMode(1);
				}
			} else if (raceTimes[playerIndex] < Integer.parseInt(GameConfig.opponents[opponentIndex][4])) {
				if (rewardGranted) {
					listItems = GameConfig.resultMenu;
				} else {
					listItems = GameConfig.pkWinMenu;
				}
				GfxUtil.selectTrack(6, 1);
				GfxUtil.setPlayMode(1);
			} else {
				if (rewardGranted) {
					listItems = GameConfig.resultMenu;
				} else {
					listItems = GameConfig.pkLoseMenu;
				}
				GfxUtil.selectTrack(7, 1);
				GfxUtil.setPlayMode(1);
			}

			selectedIndex = resultCursor;

			itemCount = listItems.length;

			if ((Metrics.CHAR_HEIGHT + 2) * itemCount <= layout[11]) {
				visibleRows = itemCount;
			} else {
				visibleRows = layout[11] / (Metrics.CHAR_HEIGHT + 2);
			}

			listX = layout[8] + layout[10] / 2;
			listY = layout[9] + layout[11] / visibleRows / 2;
			rowHeight = layout[11] / visibleRows;
			scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);

			// Labels sit at a quarter of box 1's width and values at three quarters.
			resultLabelX = layout[4] + layout[6] / 4;
			resultValueX = layout[4] + layout[6] * 3 / 4;

			// Rows are equal slices of box 1's height, one per result label, with the first
			// centred in its slice.
			resultTopY = layout[5] + layout[7] / GameConfig.resultLabels.length / 2;
			resultRowStep = layout[7] / GameConfig.resultLabels.length;

			// Example: place gold 500, statsGold 600 and pickups 100 give 1200, doubled to 2400
			// for character 3. A fail pays only the pickups.
			if (raceMode == 0) {
				if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex]) {
					placeGold = GameConfig.rankGoldTable[groupIndex][racePlaces[playerIndex]];
				} else {
					placeGold = 0;
					statsGold = 0;
				}
				pickupBonus = pickupGold;
				totalGold = placeGold + statsGold + pickupBonus;
				if (GameData.characterIndex == 3) {
					totalGold <<= 1;
				}
				// The place is remembered as the player's slot for the next tournament.
				lastPlace = racePlaces[playerIndex];
				// The check value is encoded from the same capped sum that is then stored, so gold
				// and goldHash stay paired. Both are capped at 10,000,000.
				if (!rewardGranted) {
					GameData.goldHash = new Md5Digest().digest("G" + Math.min(GameData.gold + totalGold, 10000000));
					GameData.gold = Math.min(GameData.gold + totalGold, 10000000);
					rewardGranted = true;
				}
				if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex]) {
					// stage cleared: mark it and unlock the next one
					GameData.trackCleared[difficultyIndex] = true;
					if (difficultyIndex + 1 < GameData.trackUnlocked.length) {
						GameData.trackUnlocked[difficultyIndex + 1] = true;
					}
					if (difficultyIndex == GameData.trackCleared.length - 1) {
						listItems = GameConfig.allClearMenu;
					}
				}
			} else if (!rewardGranted) {
				levelBefore = GameData.level;
				pkScore = computeScore(difficultyIndex, raceTimes[playerIndex]);
				bestPkScore = GameData.highScore;
				int opponentScore = Integer.parseInt(GameConfig.opponents[opponentIndex][2]);
				int opponentLevel = Integer.parseInt(GameConfig.opponents[opponentIndex][1]);
				int pkBaseExp = 150 + (GameData.level << 1);
				System.out.println("base_exp = " + pkBaseExp);
				if (pkScore > opponentScore) {
					// Beating the opponent's score adds 10% per level the opponent is above you,
					// at most +50%. Example: at level 10, pkBaseExp is 170; an opponent at level 13
					// gives 170 * 130 / 100 = 221.
					pkBaseExp = pkBaseExp * (100 + Math.min(Math.max(opponentLevel - levelBefore, 0) * 10, 50)) / 100;
				}
				System.out.println("level modified base_exp = " + pkBaseExp);
				// scoreExp scales the base experience by (score + 10000) / 20000, so base 170 with
				// score 30000 gives 340.
				int scoreExp = pkBaseExp * Math.max(pkScore + 30000 - 20000, 0) / 20000;
				System.out.println("score modifed base_exp = " + scoreExp);
				// Beating the old best adds 1% per 200 points above it, up to 200%. Beating an
				// opponent who scored above the best adds 1% per 400 points of their margin, up to
				// 100%. Falling short of the best takes 1% per 2000 points, up to 50%, and losing
				// to an opponent below the best takes a further 1% per 4000, up to 25%.
				if (opponentScore > bestPkScore) {
					if (pkScore > opponentScore) {
						pkExp = scoreExp * (100 + Math.min((pkScore - bestPkScore) * 100 / 20000, 200)) / 100;
						pkExp = pkExp * (100 + Math.min((opponentScore - bestPkScore) * 50 / 20000, 100)) / 100;
					} else if (pkScore > bestPkScore) {
						pkExp = scoreExp * (100 + Math.min((pkScore - bestPkScore) * 100 / 20000, 200)) / 100;
					} else {
						pkExp = scoreExp * (100 - Math.min((bestPkScore - pkScore) * 10 / 20000, 50)) / 100;
					}
				} else if (pkScore > bestPkScore) {
					pkExp = scoreExp * (100 + Math.min((pkScore - bestPkScore) * 100 / 20000, 200)) / 100;
				} else if (pkScore > opponentScore) {
					pkExp = scoreExp * (100 - Math.min((bestPkScore - pkScore) * 10 / 20000, 50)) / 100;
				} else {
					pkExp = scoreExp * (100 - Math.min((bestPkScore - pkScore) * 10 / 20000, 50)) / 100;
					pkExp = pkExp * (100 - Math.min((bestPkScore - opponentScore) * 5 / 20000, 25)) / 100;
				}
				System.out.println("pk_bounus_exp = " + pkExp);
				// A zero score always earns no experience. Gold then is only pickupGold plus level
				// * 100.
				if (pkScore == 0) {
					pkExp = 0;
				}
				// Gold is the pickups, plus 100 per level and 15 per experience point. Character 2
				// then doubles experience and character 3 doubles gold, so the gold uses the
				// experience from before doubling.
				pkGold = pickupGold + GameData.level * 100 + pkExp * 15;
				if (GameData.characterIndex == 2) {
					pkExp <<= 1;
				}
				if (GameData.characterIndex == 3) {
					pkGold <<= 1;
				}
				GameData.highScore = Math.max(pkScore, bestPkScore);
				GameData.goldHash = new Md5Digest().digest("G" + Math.min(GameData.gold + pkGold, 10000000));
				GameData.gold = Math.min(GameData.gold + pkGold, 10000000);
				// Experience is capped at 565704. The level becomes the first index whose
				// threshold exceeds the experience, and stays unchanged if none does.
				GameData.experience = Math.min(GameData.experience + pkExp, 565704);
				for (i = 0; i < GameConfig.levelExperience.length; i++) {
					if (GameData.experience < GameConfig.levelExperience[i]) {
						GameData.level = i;
						break;
					}
				}
				// one medal for every medal level passed with this level-up
				int newMedals = 0;
				for (i = 0; i < GameConfig.medalLevels.length; i++) {
					if (GameData.level >= GameConfig.medalLevels[i] && levelBefore < GameConfig.medalLevels[i]) {
						newMedals++;
					}
				}
				if (newMedals > 0) {
					GameData.badgeHash = new Md5Digest().digest("M" + Math.min(GameData.badges + newMedals, 10000));
					GameData.badges = Math.min(GameData.badges + newMedals, 10000);
				}
				// The next medal level, or 0 if none is above the new level, goes into the dialog
				// when a level-up gave no medal.
				int nextMedalLevel = 0;
				for (i = 0; i < GameConfig.medalLevels.length; i++) {
					if (GameConfig.medalLevels[i] > GameData.level) {
						nextMedalLevel = GameConfig.medalLevels[i];
						break;
					}
				}
				// an unactivated game's PK race uses up one of its trials
				if (!GameData.isReady && GameData.startTime > 0) {
					GameData.startTime--;
				}
				rewardGranted = true;
				listItems = GameConfig.resultMenu;
				// The summary dialog adds the new level and medals after a level-up, nothing more
				// at the experience cap, and otherwise the experience still needed.
				if (GameData.level > levelBefore) {
					if (newMedals > 0) {
						dialogLines = GfxUtil.wrapTextLines(new String[] { GameConfig.resultTexts[6],
								GameConfig.resultTexts[2] + "  " + pkExp,
								GameConfig.resultTexts[3] + "  " + pkGold,
								"\u606d\u559c\u60a8\u5347\u7ea7\u5230Lv." + GameData.level,
								"\u60a8\u83b7\u5f97\u4e86\u7cfb\u7edf\u8d60\u9001\u7684\u6781\u901f\u5fbd\u7ae0"
										+ newMedals + "\u679a" }, 140, false, 0, 0, true);
					} else {
						dialogLines = GfxUtil.wrapTextLines(new String[] { GameConfig.resultTexts[6],
								GameConfig.resultTexts[2] + "  " + pkExp,
								GameConfig.resultTexts[3] + "  " + pkGold,
								"\u606d\u559c\u60a8\u5347\u7ea7\u5230Lv." + GameData.level,
								GameConfig.nextMedalTexts[0] + nextMedalLevel + GameConfig.nextMedalTexts[1] },
								140, false, 0, 0, true);
					}
				} else if (GameData.experience >= 565704) {
					dialogLines = GfxUtil.wrapTextLines(new String[] { GameConfig.resultTexts[6],
							GameConfig.resultTexts[2] + "  " + pkExp,
							GameConfig.resultTexts[3] + "  " + pkGold }, 140, false, 0, 0, true);
				} else {
					dialogLines = GfxUtil.wrapTextLines(new String[] { GameConfig.resultTexts[6],
							GameConfig.resultTexts[2] + "  " + pkExp,
							GameConfig.resultTexts[3] + "  " + pkGold,
							GameConfig.levelInfoTexts[1] + " " + (GameConfig.levelExperience[GameData.level] - GameData.experience) },
							140, false, 0, 0, true);
				}
				savePlayerAccount();
				savePlayerMain();
				saveQQInfo();
				// subState 202 keeps the summary up until a key is pressed, and updateResults then
				// returns to 0.
				subState = 202;
			}
			// The main store is saved on every activation, including when the screen is rebuilt
			// after the replay save screen.
			savePlayerMain();
		} else {
			background.releaseImages();
			resultBanner.releaseImages();
			selector.releaseImages();
			commandButton.releaseImages();
		}
	}

    /**
     * resultStep 0 draws the result panel and menu. resultStep 1 draws ScoreScene only while it
     * is neither idle nor done.
     */
    private void paintResults(Graphics g) {
        switch (resultStep) {
            case 0:
                drawGridBackground(g, 0, 0, 240, 320);
                background.paint(g);
                resultBanner.paint(g);
                resultBanner.advanceFrame(true);

                // Five rows are spaced resultRowStep apart from resultTopY, with labels at resultLabelX
                // and values at resultValueX. raceMode chooses between the result set and the
                // bonus set.
                if (raceMode == 0) {
                    drawListBox(g, layout[4], layout[5], layout[6], layout[7], null, 0, 0, false);
                    drawOutlinedText(g, GameConfig.resultLabels[0], resultLabelX, resultTopY - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[1], resultLabelX, resultTopY + resultRowStep - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[2], resultLabelX, resultTopY + (resultRowStep << 1) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[3], resultLabelX, resultTopY + resultRowStep * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[4], resultLabelX, resultTopY + (resultRowStep << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);

                    // The top row shows frameMillis times the raceTimes entry for playerIndex, formatted by
                    // toTimeParts.
                    drawNumberRow(g, resultValueX, resultTopY - 6, toTimeParts(frameMillis * raceTimes[playerIndex], 2), 2, 0, 1);
                    drawNumber(g, resultValueX, resultTopY + resultRowStep - 6, digitImage, 7, placeGold, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(g, resultValueX, resultTopY + (resultRowStep << 1) - 6, digitImage, 7, statsGold, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(g, resultValueX, resultTopY + resultRowStep * 3 - 6, digitImage, 7, pickupBonus, 1, 1, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(g, resultValueX, resultTopY + (resultRowStep << 2) - 6, digitImage, 7, totalGold, 1, 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawListBox(g, layout[4], layout[5], layout[6], layout[7], null, 0, 0, false);
                    drawOutlinedText(g, GameConfig.bonusLabels[0], resultLabelX, resultTopY - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[4], resultLabelX, resultTopY + resultRowStep - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    // The third single race row shows only bonusLabels[5], centred between the two
                    // columns.
                    drawOutlinedText(g, GameConfig.bonusLabels[5], (resultLabelX + resultValueX) / 2, resultTopY + (resultRowStep << 1) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[2], resultLabelX, resultTopY + resultRowStep * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[3], resultLabelX, resultTopY + (resultRowStep << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);

                    drawNumberRow(g, resultValueX, resultTopY - 6, toTimeParts(frameMillis * raceTimes[playerIndex], 2), 2, 0, 1);
                    drawOutlinedText(g, Integer.toString(pkScore), resultValueX, resultTopY + resultRowStep - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    // When characterIndex matches the row, the doubled value is shown as half the
                    // value " * 2". For example, 30 is shown as "15 * 2".
                    if (GameData.characterIndex == 2) {
                        drawOutlinedText(g, (pkExp / 2) + " * 2", resultValueX, resultTopY + resultRowStep * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, Integer.toString(pkExp), resultValueX, resultTopY + resultRowStep * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                    if (GameData.characterIndex == 3) {
                        drawOutlinedText(g, (pkGold / 2) + " * 2", resultValueX, resultTopY + (resultRowStep << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, Integer.toString(pkGold), resultValueX, resultTopY + (resultRowStep << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                }

                for (int i = 0; i < visibleRows; i++) {
                    if (i + scrollOffset == selectedIndex) {
                        drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                    }
                }
                selector.setPosition(layout[8] + layout[10] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                    selector.changeSequence(0);
                } else {
                    selector.changeSequence(1);
                }
                selector.paint(g);
                selector.advanceFrame(true);

                // subState 0 shows one command button. The dialog substates show the panel
                // instead.
                switch (subState) {
                    case 0:
                        commandButton.selectSequence(0);
                        commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                        commandButton.paint(g);
                        return;
                    case 1:
                    case 101:
                    case 201:
                    case 202:
                    case 203:
                        drawFramedPanel(g, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                        return;
                    case 5:
                        drawFramedPanel(g, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                        commandButton.selectSequence(2);
                        commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                        commandButton.paint(g);
                        commandButton.selectSequence(3);
                        commandButton.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);
                        commandButton.paint(g);
                        return;
                    case 20:
                    case 21:
                        drawFramedPanel(g, 40, 160 - (50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.noticeLines, 16773120);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                if (!ScoreScene.getInstance().isIdle() && !ScoreScene.getInstance().isDone()) {
                    ScoreScene.getInstance().render(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * resultStep steps through 0 for the menu, 1 for a ScoreScene upload, and 2 to switch to
     * nextScreen. The switch happens one update after the upload finishes.
     */
    private void updateResults() {
        switch (resultStep) {
            case 0:
                switch (subState) {
                    case 0:
                        // Result menu navigation follows the usual wrap and scroll rules.
                        if (wasKeyPressed(4097)) {
                            if (--selectedIndex < 0) {
                                if (itemCount <= visibleRows) {
                                    selectedIndex = itemCount - 1;
                                } else {
                                    selectedIndex = 0;
                                }
                            }
                            if (selectedIndex - scrollOffset < 0) {
                                scrollOffset--;
                            }
                            break;
                        }
                        if (wasKeyPressed(262146)) {
                            if (++selectedIndex > itemCount - 1) {
                                if (itemCount <= visibleRows) {
                                    selectedIndex = 0;
                                } else {
                                    selectedIndex = itemCount - 1;
                                }
                            }
                            if (selectedIndex - scrollOffset > visibleRows - 1) {
                                scrollOffset++;
                            }
                            break;
                        }
                        if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                            break;
                        }
                        // Kept so that the menu reopens on this row when the replay save screen
                        // pops.
                        resultCursor = selectedIndex;

                        if (raceMode == 0) {
                            switch (selectedIndex) {
                                case 0:
                                    // If the balance is below the unlock cost of the current
                                    // group, difficulty moves up one step and wraps to 0 after the
                                    // last trackUnlocked entry. Group and remainder are then derived
                                    // again: index 7 gives group 2, remainder 1.
                                    if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex]) {
                                        if (difficultyIndex + 1 < GameData.trackUnlocked.length) {
                                            difficultyIndex++;
                                        } else {
                                            difficultyIndex = 0;
                                        }
                                        groupIndex = difficultyIndex / 3;
                                        groupRemainder = difficultyIndex % 3;
                                    }
                                    // Clearing the last track wraps difficultyIndex to 0, which
                                    // opens screen 35 when the place also meets group 0's
                                    // threshold. Any other result goes to upgrades, whose back key
                                    // opens track selection on the track now in difficultyIndex.
                                    if (racePlaces[playerIndex] < GameConfig.rankThreshold[groupIndex] && difficultyIndex == 0) {
                                        switchState(35);
                                        break;
                                    }
                                    switchState(31);
                                    break;
                                case 1:
                                    // Row 1 pushes the replay save screen over the results.
                                    pushState(32);
                                    break;
                                case 2:
                                    switchState(10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        // With raceMode not 0, entries 0 and 2 first upload pkScore for the
                        // current scene name, then go to 18 or 10 once the upload is done.
                        switch (selectedIndex) {
                            case 0:
                                resultStep = 1;
                                nextScreen = 18;
                                break;
                            case 1:
                                pushState(32);
                                break;
                            case 2:
                                resultStep = 1;
                                nextScreen = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 202:
                        // 202 and 203 wait for 32, 64 or 32784, and 203 then shows the notice
                        // panel of subState 21.
                        if (wasKeyPressed(32) || wasKeyPressed(64) || wasKeyPressed(32784)) {
                            subState = 0;
                        }
                        break;
                    case 203:
                        if (wasKeyPressed(32) || wasKeyPressed(64) || wasKeyPressed(32784)) {
                            subState = 21;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                if (ScoreScene.getInstance().isIdle()) {
                    // The upload starts only while the uploader is idle, with pkScore and the
                    // scene name for the track.
                    ScoreScene.getInstance().startUpload(pkScore, Scene.names[difficultyIndex]);
                    return;
                }
                if (ScoreScene.getInstance().isDone()) {
                    ScoreScene.getInstance().resetState();
                    resultStep = 2;
                    return;
                }
                ScoreScene.getInstance().update();
                return;
            case 2:
                switchState(nextScreen);
                break;
            default:
                break;
        }
    }

    private static int getMenuKind(int index) {
        // Rows outside menuIds count as kind 0.
        if (index >= 0 && index < menuIds.length) {
            return menuIds[index];
        }
        return 0;
    }

    /**
     * Builds or tears down the main menu screen. With load true it creates every sprite and lays
     * out the menu; with load false it only releases the images of the sprites created here, so a
     * load must come before an unload.
     */
    private void setupMainMenu(boolean load) {
        if (load) {
            // Reset so that paintMainMenu, which draws the menu only while the uploader is idle,
            // shows the list.
            ScoreScene.getInstance().resetState();
            this.subScreen = 0;

            layout = new int[16];
            background = new AnimationPlayer(gameData, 100, true);
            background.selectSequence(0);
            background.setPosition(120, 160);
            background.getHitboxes(layout, 4, 0, 0);

            buttonFire = new AnimationPlayer(gameData, 100, true);
            buttonFire.selectSequence(1);
            buttonFire.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

            animSprite = new AnimationPlayer(gameData, 94, true);
            animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

            buttonLeft = new AnimationPlayer(gameData, 100, true);
            buttonLeft.selectSequence(2);
            buttonLeft.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

            buttonRight = new AnimationPlayer(gameData, 100, true);
            buttonRight.selectSequence(3);
            buttonRight.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

            selector = new AnimationPlayer(gameData, 95, true);
            selector.selectSequence(0);

            upArrow = new AnimationPlayer(gameData, 96, true);
            upArrow.selectSequence(0);
            upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

            downArrow = new AnimationPlayer(gameData, 96, true);
            downArrow.selectSequence(1);
            downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

            commandButton = new AnimationPlayer(gameData, 97, true);

            for (int i = 0; i < layout.length; i++) {
                System.out.print(layout[i] + " ");
                if (i % 4 == 3) System.out.println();
            }

            listItems = menuLabels;
            selectedIndex = savedIndex;
            itemCount = listItems.length;
            if ((Metrics.CHAR_HEIGHT + 2) * itemCount <= layout[3]) {
                visibleRows = itemCount;
            } else {
                visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
            }
            listX = layout[0] + layout[2] / 2;
            listY = layout[1] + layout[3] / visibleRows / 2;
            rowHeight = layout[3] / visibleRows;
            scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);

            subState = 0;

            GfxUtil.selectTrack(5, -1);
            GfxUtil.setPlayMode(1);
        } else {
            background.releaseImages();
            buttonFire.releaseImages();
            animSprite.releaseImages();
            buttonLeft.releaseImages();
            buttonRight.releaseImages();
            selector.releaseImages();
            upArrow.releaseImages();
            downArrow.releaseImages();
            commandButton.releaseImages();
        }
    }

    private void paintMainMenu(Graphics g) {
        // While the uploader is busy, its own screen replaces the menu.
        if (ScoreScene.getInstance().isIdle()) {
            switch (subScreen) {
                case 0:
                    drawGridBackground(g, 0, 0, 240, 320);
                    background.paint(g);
                    buttonLeft.paint(g);
                    buttonLeft.advanceFrame(true);
                    buttonRight.paint(g);
                    buttonRight.advanceFrame(true);
                    buttonFire.paint(g);
                    buttonFire.advanceFrame(true);
                    // In game mode 1, two layers of animSprite are drawn at the same spot: one
                    // chosen by difficulty, and one offset by 4 and chosen by characterIndex. Both use
                    // animTick modulo the frame count of that layer, so the frame index stays in
                    // range.
                    if (GameData.profileCreated == 1) {
                        animSprite.selectSequence(0 + GameData.carIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(g);
                        animSprite.selectSequence(4 + GameData.characterIndex);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(g);
                    }
                    for (int i = 0; i < visibleRows; i++) {
                        if (i + scrollOffset == selectedIndex) {
                            drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else if (getMenuKind(i + scrollOffset) == 5) {
                            drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 16711680);
                        } else {
                            drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    if (scrollOffset > 0) {
                        upArrow.paint(g);
                    }
                    upArrow.advanceFrame(true);
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(g);
                    }
                    downArrow.advanceFrame(true);
                    selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(g);
                    selector.advanceFrame(true);
                    switch (subState) {
                        case 0:
                            commandButton.selectSequence(0);
                            commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                            commandButton.paint(g);
                            commandButton.selectSequence(1);
                            commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                            commandButton.paint(g);
                            return;
                        case 20:
                            drawFramedPanel(g, 40, 160 - (50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.noticeLines.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.noticeLines, 16773120);
                            return;
                        case 21:
                            drawFramedPanel(g, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                            commandButton.selectSequence(2);
                            commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                            commandButton.paint(g);
                            commandButton.selectSequence(3);
                            commandButton.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                            commandButton.paint(g);
                            return;
                        default:
                            return;
                    }
                case 1:
                    DialogManager.getInstance().paintExitConfirm(g);
                    return;
                case 2:
                    DialogManager.getInstance().paintExitPrompt(g);
                    break;
                default:
                    break;
            }
            return;
        }
        ScoreScene.getInstance().render(g);
    }

    private void updateMainMenu() {
        if (ScoreScene.getInstance().isIdle()) {
            switch (subScreen) {
                case 0:
                    switch (subState) {
                        case 0:
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = itemCount - 1;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                }
                                if (selectedIndex - scrollOffset < 0) {
                                    scrollOffset--;
                                }
                                return;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > itemCount - 1) {
                                    if (itemCount <= visibleRows) {
                                        selectedIndex = 0;
                                    } else {
                                        selectedIndex = itemCount - 1;
                                    }
                                }
                                if (selectedIndex - scrollOffset > visibleRows - 1) {
                                    scrollOffset++;
                                }
                                return;
                            }
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                // Back returns to the intro loop.
                                if (wasKeyPressed(64) || wasKeyPressed(128)) {
                                    switchState(2);
                                }
                                return;
                            }
                            // Stored so that setupMainMenu can restore the selection.
                            savedIndex = selectedIndex;
                            // Kinds: 0 start, 1 volume, 2 about, 4 uploader cancel, 5 more games,
                            // 6 exit.
                            switch (getMenuKind(selectedIndex)) {
                                case 0:
                                    // Which start screen is used depends on GameData.profileCreated.
                                    if (GameData.profileCreated == 1) {
                                        switchState(11);
                                        return;
                                    }
                                    switchState(12);
                                    return;
                                case 1:
                                    pushState(40);
                                    return;
                                case 2:
                                    pushState(41);
                                    return;
                                case 4:
                                    ScoreScene.getInstance().cancel();
                                    return;
                                case 5:
                                    pushState(80);
                                    return;
                                case 6:
                                    // Exit opens the confirmation layer and leaves the menu list
                                    // untouched.
                                    subScreen = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                case 1:
                    // An answer of 0 moves on to the exit prompt, 1 goes back to the list, and
                    // anything else keeps waiting.
                    switch (DialogManager.getInstance().pollExitConfirm()) {
                        case 0:
                            DialogManager.getInstance().showExitPrompt();
                            subScreen = 2;
                            break;
                        case 1:
                            subScreen = 0;
                            return;
                        default:
                            return;
                    }
                    break;
                case 2:
                    // Either answer of the prompt stops the main loop, and the answer is passed on
                    // to finish.
                    switch (DialogManager.getInstance().pollExitPrompt()) {
                        case 0:
                            running = false;
                            DialogManager.getInstance().finish(true);
                            return;
                        case 1:
                            running = false;
                            DialogManager.getInstance().finish(false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // While the uploader runs, updates go to it. When it is done it is reset, so the menu
        // comes back.
        if (ScoreScene.getInstance().isDone()) {
            ScoreScene.getInstance().resetState();
            return;
        }
        ScoreScene.getInstance().update();
    }

    /**
     * Pause screen setup uses its own background and a layout of three boxes, and it restores
     * pauseCursor as the selection. The list height math is the same as in setupMainMenu.
     */
    private void setupPause(boolean load) {
        if (load) {
            helpState = 0;
            subState = 0;
            layout = new int[12];
            // Box 0 is the list, and boxes 1 and 2 are the command buttons.
            background = new AnimationPlayer(gameData, 101, true);
            background.selectSequence(0);
            background.setPosition(120, 160);
            background.getHitboxes(layout, 4, 0, 0);

            selector = new AnimationPlayer(gameData, 95, true);
            selector.selectSequence(0);

            upArrow = new AnimationPlayer(gameData, 96, true);
            upArrow.selectSequence(0);
            upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

            downArrow = new AnimationPlayer(gameData, 96, true);
            downArrow.selectSequence(1);
            downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

            commandButton = new AnimationPlayer(gameData, 97, true);

            for (int i = 0; i < layout.length; i++) {
                System.out.print(layout[i] + " ");
                if (i % 4 == 3) System.out.println();
            }

            listItems = GameConfig.pauseMenuLabels;
            selectedIndex = pauseCursor;
            itemCount = listItems.length;
            if ((Metrics.CHAR_HEIGHT + 2) * itemCount <= layout[3]) {
                visibleRows = itemCount;
            } else {
                visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
            }
            listX = layout[0] + layout[2] / 2;
            listY = layout[1] + layout[3] / visibleRows / 2;
            rowHeight = layout[3] / visibleRows;
            scrollOffset = Math.max(selectedIndex - visibleRows + 1, 0);
            return;
        }
        background.releaseImages();
        upArrow.releaseImages();
        downArrow.releaseImages();
        selector.releaseImages();
        commandButton.releaseImages();
    }

    private void paintPause(Graphics g) {
        switch (helpState) {
            case 0:
                drawGridBackground(g, 0, 0, 240, 320);
                background.paint(g);
                for (int i = 0; i < visibleRows; i++) {
                    if (i + scrollOffset == selectedIndex) {
                        drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, listItems[i + scrollOffset], listX, listY + rowHeight * i - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                    }
                }
                if (scrollOffset > 0) {
                    upArrow.paint(g);
                }
                upArrow.advanceFrame(true);
                if (scrollOffset + visibleRows < itemCount) {
                    downArrow.paint(g);
                }
                downArrow.advanceFrame(true);
                selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                    selector.changeSequence(0);
                } else {
                    selector.changeSequence(1);
                }
                selector.paint(g);
                selector.advanceFrame(true);
                commandButton.selectSequence(0);
                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                commandButton.paint(g);
                commandButton.selectSequence(1);
                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                commandButton.paint(g);
                return;
            case 1:
                DialogManager.getInstance().paintReturnConfirm(g);
                break;
            default:
                break;
        }
    }

    private void updatePause() {
        switch (helpState) {
            case 0:
                if (wasKeyPressed(4097)) {
                    if (--selectedIndex < 0) {
                        if (itemCount <= visibleRows) {
                            selectedIndex = itemCount - 1;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    if (selectedIndex - scrollOffset < 0) {
                        scrollOffset--;
                    }
                    return;
                }
                if (wasKeyPressed(262146)) {
                    if (++selectedIndex > itemCount - 1) {
                        if (itemCount <= visibleRows) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex = itemCount - 1;
                        }
                    }
                    if (selectedIndex - scrollOffset > visibleRows - 1) {
                        scrollOffset++;
                    }
                    return;
                }
                if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                    if (wasKeyPressed(64) || wasKeyPressed(128)) {
                        // Back leaves the pause menu like row 0 does, by popping back to the race.
                        setPaused(false);
                    }
                    return;
                }
                pauseCursor = selectedIndex;
                // Row 1 opens the volume screen, row 2 the about page, and row 3 the return
                // confirmation.
                switch (selectedIndex) {
                    case 0:
                        setPaused(false);
                        break;
                    case 1:
                        pushState(40);
                        break;
                    case 2:
                        pushState(41);
                        break;
                    case 3:
                        helpState = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (DialogManager.getInstance().pollReturnConfirm()) {
                    case 0:
                        // Returning to the menu releases the track and the sprite sheet images
                        // before the switch.
                        battleField.release();
                        gameData.releaseImages();
                        switchState(10);
                        return;
                    case 1:
                        helpState = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key 32 in the race pauses it under the suspend panel; the same key resumes it (updateState).
     */
    private static void handleRaceFire() {
        suspend();
    }

    /**
     * The pause menu (21) resumes by going back to the race it was pushed over, whose setup
     * restarts the race music.
     */
    private void setPaused(boolean paused) {
        if (!paused) {
            popState(true);
        }
    }

    /**
     * The chosen character's name is the player's display name, which is kept in QQInfo_k3.
     */
    private static void applyCharacter() {
        saveQQInfo();
    }
}
