package com;

import dialog.DialogManager;
import dialog.Lifecycle;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import score.Scene;
import score.ScoreScene;
import app.sprite.AnimationPlayer;
import app.sprite.SpriteSheet;
import app.moregame.GfxUtil;
import app.moregame.Metrics;

public final class GameCanvas extends Canvas implements GameConfig, Lifecycle, Metrics, Runnable {
    public static long buildId = 82L;
    public static long lastTime;
    private static int subState;
    private static AnimationPlayer upArrow;
    private static AnimationPlayer downArrow;
    private static int[] layout;
    public static String[] dialogLines;
    public static SpriteSheet gameData;
    private static AnimationPlayer commandButton;
    private static AnimationPlayer background;
    private static AnimationPlayer buttonFire;
    private static AnimationPlayer buttonLeft;
    private static AnimationPlayer buttonRight;
    private static AnimationPlayer selector;
    private static AnimationPlayer animSprite;
    private static int savedIndex;
    private static String[] listItems;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int listX;
    private static int listY;
    private static int rowHeight;
    private static int pauseIndex;
    private static AnimationPlayer infoBar;
    private static int cursor;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int columnCount;
    private static int cellIndex;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static int animTick;
    public static int frameCounter;
    public static int phase;
    public static int coins;
    public static int[] stats;
    public static int[][] table;
    public static int[] itemXs;
    public static int[] balances;
    private static int pendingEvents;
    private static int baseExp;
    private static int extraExp;
    private static int levelBonus;
    private static int bonusTwo;
    private static int bonusThree;
    private static int bonusCount;
    public static int difficultyIndex;
    public static int groupIndex;
    public static int groupRemainder;
    public static GameWorld world;
    private static boolean running;
    private int dialogTimer;
    private int nextScreen;
    private int subScreen;

    private static String[] menuLabels = {
        "\u5f00\u59cb\u6e38\u620f",    // 开始游戏
        "\u97f3\u4e50\u8bbe\u7f6e",    // 音乐设置
        "\u5e2e\u52a9\u5173\u4e8e",    // 帮助关于
        "\u7cbe\u54c1\u63a8\u8350",    // 精品推荐
        "\u66f4\u591a\u6e38\u620f",    // 更多游戏
        "\u9000\u51fa\u6e38\u620f"     // 退出游戏
    };
    // action kind for each entry of menuLabels
    private static int[] menuIds = {0, 1, 2, 4, 5, 6};
    private int helpState;

    /**
     * dialogTimer 0 draws the result panel and menu. dialogTimer 1 draws ScoreScene only while it
     * is neither idle nor done.
     */
    private void paintMain(Graphics g) {
        switch (dialogTimer) {
            case 0:
                drawGridBackground(g, 0, 0, 240, 320);
                background.paint(g);
                infoBar.paint(g);
                infoBar.advanceFrame(true);

                // Five rows are spaced cellIndex apart from columnCount, with labels at arrowLeftX
                // and values at arrowRightX. frameCounter chooses between the result set and the
                // bonus set.
                if (frameCounter == 0) {
                    drawListBox(g, layout[4], layout[5], layout[6], layout[7], null, 0, 0, false);
                    drawOutlinedText(g, GameConfig.resultLabels[0], arrowLeftX, columnCount - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[1], arrowLeftX, columnCount + cellIndex - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[2], arrowLeftX, columnCount + (cellIndex << 1) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[3], arrowLeftX, columnCount + cellIndex * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.resultLabels[4], arrowLeftX, columnCount + (cellIndex << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);

                    // The top row shows buildId times the itemXs entry for coins, formatted by
                    // computeScore.
                    drawValue(g, arrowRightX, columnCount - 6, computeScore(buildId * itemXs[coins], 2), 2, 0, 1);
                    drawNumber(g, arrowRightX, columnCount + cellIndex - 6, backgroundImage, 7, baseExp, 1, 1, 17);
                    drawNumber(g, arrowRightX, columnCount + (cellIndex << 1) - 6, backgroundImage, 7, extraExp, 1, 1, 17);
                    drawNumber(g, arrowRightX, columnCount + cellIndex * 3 - 6, backgroundImage, 7, levelBonus, 1, 1, 17);
                    drawNumber(g, arrowRightX, columnCount + (cellIndex << 2) - 6, backgroundImage, 7, pendingEvents, 1, 1, 17);
                } else {
                    drawListBox(g, layout[4], layout[5], layout[6], layout[7], null, 0, 0, false);
                    drawOutlinedText(g, GameConfig.bonusLabels[0], arrowLeftX, columnCount - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[4], arrowLeftX, columnCount + cellIndex - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[5], (arrowLeftX + arrowRightX) / 2, columnCount + (cellIndex << 1) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[2], arrowLeftX, columnCount + cellIndex * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    drawOutlinedText(g, GameConfig.bonusLabels[3], arrowLeftX, columnCount + (cellIndex << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);

                    drawValue(g, arrowRightX, columnCount - 6, computeScore(buildId * itemXs[coins], 2), 2, 0, 1);
                    drawOutlinedText(g, Integer.toString(bonusCount), arrowRightX, columnCount + cellIndex - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    // When imageIndex matches the row, the doubled value is shown as half the
                    // value " * 2". For example, 30 is shown as "15 * 2".
                    if (GameData.imageIndex == 2) {
                        drawOutlinedText(g, (bonusTwo / 2) + " * 2", arrowRightX, columnCount + cellIndex * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, Integer.toString(bonusTwo), arrowRightX, columnCount + cellIndex * 3 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                    if (GameData.imageIndex == 3) {
                        drawOutlinedText(g, (bonusThree / 2) + " * 2", arrowRightX, columnCount + (cellIndex << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    } else {
                        drawOutlinedText(g, Integer.toString(bonusThree), arrowRightX, columnCount + (cellIndex << 2) - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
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

                // Dialog substates draw a framed panel over the list. Substate 5 also draws two
                // command buttons, and substates 20 and 21 show the fixed notice lines.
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
     * dialogTimer steps through 0 for the menu, 1 for a ScoreScene upload, and 2 to switch to
     * nextScreen. The switch happens one update after the upload finishes.
     */
    private void updateMain() {
        switch (dialogTimer) {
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
                        cursor = selectedIndex;

                        if (frameCounter == 0) {
                            switch (selectedIndex) {
                                case 0:
                                    // If the balance is below the unlock cost of the current
                                    // group, difficulty moves up one step and wraps to 0 after the
                                    // last soundStates entry. Group and remainder are then derived
                                    // again: index 7 gives group 2, remainder 1.
                                    if (balances[coins] < GameConfig.unlockCosts[groupIndex]) {
                                        if (difficultyIndex + 1 < GameData.soundStates.length) {
                                            difficultyIndex++;
                                        } else {
                                            difficultyIndex = 0;
                                        }
                                        groupIndex = difficultyIndex / 3;
                                        groupRemainder = difficultyIndex % 3;
                                    }
                                    // Still short after wrapping back to 0 goes to state 35.
                                    // Otherwise play goes on to state 31.
                                    if (balances[coins] < GameConfig.unlockCosts[groupIndex] && difficultyIndex == 0) {
                                        switchState(35);
                                        break;
                                    }
                                    switchState(31);
                                    break;
                                case 1:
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

                        // With frameCounter not 0, entries 0 and 2 first upload bonusCount for the
                        // current scene name, then go to 18 or 10 once the upload is done.
                        switch (selectedIndex) {
                            case 0:
                                dialogTimer = 1;
                                nextScreen = 18;
                                break;
                            case 1:
                                pushState(32);
                                break;
                            case 2:
                                dialogTimer = 1;
                                nextScreen = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 202:
                        // Any of these three key codes dismisses the notice. State 202 returns to
                        // the menu, and state 203 goes on to notice 21.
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
                // Starts the upload on the first pass while ScoreScene is idle. It resets and
                // moves to step 2 when done, and otherwise keeps updating it.
                if (ScoreScene.getInstance().isIdle()) {
                    ScoreScene.getInstance().startUpload(bonusCount, Scene.names[difficultyIndex]);
                    return;
                }
                if (ScoreScene.getInstance().isDone()) {
                    ScoreScene.getInstance().resetState();
                    dialogTimer = 2;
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

    /**
     * Maps a menu position to its action kind. An out-of-range index falls back to kind 0, the
     * same as the first entry.
     */
    private static int getMenuKind(int index) {
        if (index >= 0 && index < menuIds.length) {
            return menuIds[index];
        }
        return 0;
    }

    /**
     * Builds or tears down the main result screen. With load true it creates every sprite and lays
     * out the menu; with load false it only releases the images of the sprites created here, so a
     * load must come before an unload.
     */
    private void setupMain(boolean load) {
        if (load) {
            ScoreScene.getInstance().resetState();
            this.subScreen = 0;

            // The code reads layout as boxes of four ints, x, y, width and height, and takes each
            // center as x + w/2, y + h/2. Box 0 is the list area and the later boxes place the
            // buttons.
            layout = new int[16];
            background = new AnimationPlayer(gameData, 100, true);
            background.selectSequence(0);
            background.setPosition(120, 160);
            // Every position below comes from layout, so these boxes must be filled before any
            // sprite is placed.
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

            // Prints layout four values per line, one box per row.
            for (int i = 0; i < layout.length; i++) {
                System.out.print(layout[i] + " ");
                if (i % 4 == 3) System.out.println();
            }

            // selectedIndex starts from savedIndex, so returning to this screen puts the cursor
            // back on the last confirmed entry.
            listItems = menuLabels;
            selectedIndex = savedIndex;
            itemCount = listItems.length;
            // Every row fits only if itemCount rows of CHAR_HEIGHT + 2 fit in the list height.
            // Otherwise visibleRows is how many whole rows fit, and the rest scroll.
            if ((Metrics.CHAR_HEIGHT + 2) * itemCount <= layout[3]) {
                visibleRows = itemCount;
            } else {
                visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
            }
            // The list height is split evenly over the visible rows, and listY is the middle of
            // the first row. For example, a height of 120 with 6 rows gives rowHeight 20 and listY
            // = top + 10.
            listX = layout[0] + layout[2] / 2;
            listY = layout[1] + layout[3] / visibleRows / 2;
            rowHeight = layout[3] / visibleRows;
            // Scrolls just far enough that the restored selection is the last visible row. For
            // example, selectedIndex 5 with 4 visible rows gives scrollOffset 2; a selection
            // already on screen keeps 0.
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

    /**
     * Draws the title menu only while ScoreScene is idle. Otherwise the ScoreScene view replaces
     * the whole screen.
     */
    private void paintTitle(Graphics g) {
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
                    // chosen by difficulty, and one offset by 4 and chosen by imageIndex. Both use
                    // animTick modulo the frame count of that layer, so the frame index stays in
                    // range.
                    if (GameData.gameMode == 1) {
                        animSprite.selectSequence(0 + GameData.difficulty);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(g);
                        animSprite.selectSequence(4 + GameData.imageIndex);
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
                    // The arrows show only when rows are hidden above or below. They advance every
                    // frame even when hidden, so they keep animating.
                    if (scrollOffset > 0) {
                        upArrow.paint(g);
                    }
                    upArrow.advanceFrame(true);
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(g);
                    }
                    downArrow.advanceFrame(true);
                    selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    // Narrow labels use selector sequence 0 and wide labels use sequence 1, so the
                    // highlight fits the text.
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
                            // The panel is 50 + lines * (CHAR_HEIGHT + 2) tall and centered on y
                            // 160. For example, 3 lines with a CHAR_HEIGHT of 16 give a height of
                            // 104 and a top of 108.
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

    /**
     * While ScoreScene is idle, input drives the title menu and the exit dialogs. Otherwise
     * ScoreScene gets all updates until it is done, then it is reset and the menu takes over
     * again.
     */
    private void updateTitle() {
        if (ScoreScene.getInstance().isIdle()) {
            switch (subScreen) {
                case 0:
                    switch (subState) {
                        case 0:
                            if (wasKeyPressed(4097)) {
                                // Moving up past the first entry wraps to the last only when the
                                // whole list is visible. A scrolling list stops at 0 instead, and
                                // scrollOffset follows the selection so it stays on screen.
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
                                // Moving down past the last entry wraps to 0 only when everything
                                // is visible. A scrolling list stops at the end.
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
                            // Either of these two key codes confirms. Otherwise one of the two
                            // back codes leaves for state 2.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (wasKeyPressed(64) || wasKeyPressed(128)) {
                                    switchState(2);
                                }
                                return;
                            }
                            // Stored so that setupMain can restore the selection.
                            savedIndex = selectedIndex;
                            switch (getMenuKind(selectedIndex)) {
                                case 0:
                                    // Which start screen is used depends on GameData.gameMode.
                                    if (GameData.gameMode == 1) {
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
                                    ScoreScene.getInstance().start();
                                    return;
                                case 5:
                                    DialogManager.getInstance().openMoreGames();
                                    return;
                                // Kind 6 opens the exit confirmation. Painting and input then move
                                // to the DialogManager dialogs through subScreen.
                                case 6:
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
                    // Answer 0 moves on to the second exit prompt, and answer 1 returns to the
                    // menu. Any other value means no answer yet, so the loop keeps polling.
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
                    // Both answers stop the main loop by clearing running. They differ only in the
                    // flag passed to finish.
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
        if (ScoreScene.getInstance().isDone()) {
            ScoreScene.getInstance().resetState();
            return;
        }
        ScoreScene.getInstance().update();
    }

    /**
     * Pause screen setup uses its own background and a layout of three boxes, and it restores
     * pauseIndex as the selection. The list height math is the same as in setupMain.
     */
    private void setupPause(boolean load) {
        if (load) {
            helpState = 0;
            subState = 0;
            layout = new int[12];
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
            selectedIndex = pauseIndex;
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
        downArrow.releaseImages();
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

    /**
     * helpState 0 is the pause menu and helpState 1 is the return confirmation.
     */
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
                    // A back key resumes play, the same as choosing entry 0.
                    if (wasKeyPressed(64) || wasKeyPressed(128)) {
                        setPaused(false);
                    }
                    return;
                }
                // Remembered so that reopening pause restores the cursor.
                pauseIndex = selectedIndex;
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
                // Confirming resets the world and unloads gameData before switching to state 10.
                // Declining goes back to the pause menu.
                switch (DialogManager.getInstance().pollReturnConfirm()) {
                    case 0:
                        world.reset();
                        gameData.unload();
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
}
