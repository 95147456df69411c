package com;

import core.AppContext;
import core.KeyListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.MoreGamesScreen;
import sprite.Sprite;
import app.sprite.SpriteSheet;

public final class GameCanvas extends Canvas implements GameConfig, KeyListener, Metrics, Runnable {
    public static long buildId = 82;
    public static long startTime;

    public static long elapsedTime;

    public static String message;
    public static boolean musicEnabled;

    private static int subState;

    private static Sprite background;
    private static Sprite buttonFire;
    private static Sprite buttonLeft;
    private static Sprite buttonRight;
    private static Sprite commandButton;

    private static Sprite panelSprite;

    private static Sprite selector;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static Sprite animSprite;

    private static Sprite badge;
    private static Sprite detailSprite1;
    private static Sprite detailSprite2;
    private static Sprite detailSprite3;
    private static Sprite detailSprite4;

    private static Sprite bonusSprite;

    private static Sprite badgeSprite1;
    private static Sprite badgeSprite2;

    private static Sprite closeSprite;
    private static Sprite fadeOverlay;

    private static Sprite arrowUp;
    private static Sprite arrowDown;

    private static Sprite menuUpButton;
    private static Sprite menuDownButton;
    private static Sprite buttonUp;
    private static Sprite cursorFrame;

    private static Image[] frameImages;

    public static Image backgroundImage;

    public static Image buttonImage;
    private static int[] layout;

    private static int lastCursor;
    private static int selectedIndex;

    private static int scrollOffset;

    private static int itemCount;
    private static int visibleRows;
    private static int listX;
    private static int listY;
    private static int rowHeight;

    private static int bonusIndex;

    private static int badgeCount;
    private static int entryIndex;
    private static int columnX;
    private static int columnY;
    private static int fadeLimit;
    private static int recordVisible;
    private static int listCenterX;
    private static int listBaseY;
    private static int columnWidth;
    private static int listOffset;
    private static int recordHeight;

    private static int animFrame;
    private static int animDelay;

    public static int difficultyIndex;
    private static int choiceIndex;

    private static int choiceCount;
    private static int choiceVisible;
    private static int choiceX;
    private static int choiceY;
    private static int choiceRowHeight;

    public static int frameCounter;
    private static String[] listItems;
    public static String[] dialogLines;
    private static String[] helpLines;
    private static String[] itemNames;
    public static int playerLevel;
    public static SpriteSheet gameData;
    public static int groupIndex;
    public static int groupRemainder;

    public static int ammo;

    public static TrackScreen battleField;

    // Builds the resources of the given screen when activate is true, releases them otherwise.
    private void setScreenState(int screenId, boolean activate) {
        if (screenId < 0) {
            return;
        }

        switch (screenId) {
            case 0:
                AppContext.launch(this);
                break;

            case 1:
                if (activate) {
                    layout = new int[12];

                    background = new Sprite(gameData, 98, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    // getHitboxes fills layout with four ints per box, read as x, y, width and
                    // height. The array length must cover every box read later; this screen reads
                    // three boxes, 12 ints.
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new Sprite(gameData, 98, true);
                    buttonFire.selectSequence(1);
                    // Sprites are centred on their box: x + width / 2, y + height / 2.
                    buttonFire.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    buttonLeft = new Sprite(gameData, 98, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonRight = new Sprite(gameData, 98, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    commandButton = new Sprite(gameData, 98, true);

                    difficultyIndex = 0;
                    groupIndex = 0;
                    groupRemainder = 0;
                    for (int i = 0; i < GameData.soundStates.length; i++) {
                        if (GameData.soundStates[i]) {
                            difficultyIndex++;
                        } else {
                            break;
                        }
                    }
                    // The loop counts leading true entries of GameData.soundStates, so after this
                    // decrement difficultyIndex is the index of the last consecutive true entry.
                    // With four leading trues it is 3, giving groupIndex 1 and groupRemainder 0.
                    // With none it is -1, and Java's integer division and remainder then give
                    // groupIndex 0 and groupRemainder -1.
                    difficultyIndex--;
                    // Entries come in groups of three: groupIndex is the group and groupRemainder
                    // is the position inside it. The expression groupIndex * 3 + groupRemainder
                    // rebuilds the flat index.
                    groupIndex = difficultyIndex / 3;
                    groupRemainder = difficultyIndex % 3;

                    GfxUtil.resetClip();
                    if (AppContext.current().hasNetwork()) {
                        // Music is started either way; only the volume differs, 64 when the
                        // context reports a network and 0 otherwise.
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

                    buttonUp = new Sprite(gameData, 99, true);
                    buttonUp.selectSequence(3);
                    buttonUp.setPosition(120, 160);
                    break;
                }
                buttonUp.releaseImages();
                break;

            case 10:
                setupMain(activate);
                break;

            case 11:
                if (activate) {
                    subState = 0;

                    layout = new int[16];

                    background = new Sprite(gameData, 100, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new Sprite(gameData, 100, true);
                    buttonFire.selectSequence(1);
                    buttonFire.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    animSprite = new Sprite(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonLeft = new Sprite(gameData, 100, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    buttonRight = new Sprite(gameData, 100, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    selector = new Sprite(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    // The arrows sit on the top and bottom edges of the list box, at its
                    // horizontal centre.
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    listItems = GameConfig.menuItems;
                    // The cursor is restored from lastCursor, so returning to this menu keeps the
                    // previous selection.
                    selectedIndex = lastCursor;
                    itemCount = listItems.length;
                    // Each row is CHAR_HEIGHT + 2 pixels tall. All items are shown when they fit
                    // the list box height layout[3]; otherwise only as many as fit whole. With
                    // CHAR_HEIGHT 12 and a 70-pixel box, 5 rows are shown.
                    if (itemCount * (Metrics.CHAR_HEIGHT + 2) <= layout[3]) {
                        visibleRows = itemCount;
                    } else {
                        visibleRows = layout[3] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    listX = layout[0] + layout[2] / 2;
                    // listY is the vertical centre of the first row. rowHeight spreads the box
                    // height evenly over the visible rows, so rows stretch when there are fewer
                    // items than room.
                    listY = layout[1] + (layout[3] / visibleRows) / 2;
                    rowHeight = layout[3] / visibleRows;
                    // Scroll just far enough that the restored cursor is on the last visible row.
                    // Example: cursor 6 with 5 visible rows gives offset 2. A cursor that already
                    // fits gives 0.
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
                commandButton.releaseImages();
                break;

            case 12:
                if (activate) {
                    subState = 0;

                    layout = new int[32];

                    background = new Sprite(gameData, 102, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    detailSprite1 = new Sprite(gameData, 102, true);
                    detailSprite1.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    detailSprite4 = new Sprite(gameData, 102, true);
                    detailSprite4.selectSequence(10);
                    detailSprite4.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    badge = new Sprite(gameData, 102, true);
                    badge.selectSequence(11);
                    badge.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // animDelay selects the page text. animFrame starts at -24, giving a delay
                    // before the animation reaches frame 0.
                    itemNames = GfxUtil.wrapText(GameConfig.pageTexts[animDelay], layout[2] - 2, true);
                    animFrame = -24;
                    break;
                }
                background.releaseImages();
                detailSprite1.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                detailSprite4.releaseImages();
                badge.releaseImages();
                commandButton.releaseImages();
                break;

            case 13:
                if (activate) {
                    subState = 0;

                    layout = new int[44];

                    background = new Sprite(gameData, 102, true);
                    background.selectSequence(1);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    detailSprite1 = new Sprite(gameData, 102, true);
                    detailSprite1.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    panelSprite = new Sprite(gameData, 102, true);
                    panelSprite.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[24] + layout[26] / 2, layout[25] + layout[27] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);

                    detailSprite4 = new Sprite(gameData, 102, true);
                    detailSprite4.selectSequence(10);
                    detailSprite4.setPosition(layout[40] + layout[42] / 2, layout[41] + layout[43] / 2);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }
                    break;
                }
                background.releaseImages();
                detailSprite1.releaseImages();
                panelSprite.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                detailSprite4.releaseImages();
                commandButton.releaseImages();
                break;

            case 14:
                if (activate) {
                    layout = new int[24];

                    background = new Sprite(gameData, 103, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    arrowUp = new Sprite(gameData, 103, true);

                    commandButton = new Sprite(gameData, 97, true);

                    difficultyIndex = 0;
                    groupIndex = 0;
                    groupRemainder = 0;
                    for (int i = 0; i < GameData.soundStates.length; i++) {
                        if (GameData.soundStates[i]) {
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
                arrowUp.releaseImages();
                commandButton.releaseImages();
                break;

            case 15:
                if (activate) {
                    layout = new int[32];

                    background = new Sprite(gameData, 104, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    arrowUp = new Sprite(gameData, 104, true);

                    arrowDown = new Sprite(gameData, 103, true);
                    // The sequence number follows the group: group 0 uses sequence 2 and group 1
                    // uses sequence 5. groupIndex must already be set, by screen 14 or an earlier
                    // visit, before this screen is built.
                    arrowDown.selectSequence(2 + groupIndex * 3);
                    arrowDown.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    commandButton = new Sprite(gameData, 97, true);

                    // Keep the saved position only when the shown group is the one holding
                    // difficultyIndex; any other group starts at its first entry. Example:
                    // difficultyIndex 7 is group 2, position 1, so viewing group 2 gives remainder
                    // 1 and viewing group 1 gives 0.
                    if (groupIndex == difficultyIndex / 3) {
                        groupRemainder = difficultyIndex % 3;
                    } else {
                        groupRemainder = 0;
                    }

                    // difficultyIndex is overwritten here from the group being viewed, so leaving
                    // this screen carries the browsed choice rather than the last cleared one.
                    difficultyIndex = groupIndex * 3 + groupRemainder;
                    itemNames = new String[2];
                    itemNames[0] = GameConfig.trackInfoParts[0];

                    if (GameConfig.groupCounts[groupIndex] > 1) {
                        itemNames[1] = GameConfig.trackInfoParts[1] + GameConfig.groupCounts[groupIndex] + GameConfig.trackInfoParts[3];
                    } else {
                        itemNames[1] = GameConfig.trackInfoParts[2] + GameConfig.groupCounts[groupIndex] + GameConfig.trackInfoParts[3];
                    }
                    frameImages = new Image[3];
                    for (int i = 0; i < frameImages.length; i++) {
                        // Three images are built per group, one for each flat index groupIndex * 3
                        // + 0..2, each sized to the first hitbox.
                        frameImages[i] = buildTrackImage(groupIndex * 3 + i, layout[2], layout[3]);
                    }
                    break;
                }
                background.releaseImages();
                arrowUp.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();

                // The images are plain Image objects, not sprites, so they are dropped by nulling
                // the references. The null check lets a release run even if the build never got
                // this far.
                if (frameImages != null) {
                    for (int i = 0; i < frameImages.length; i++) {
                        frameImages[i] = null;
                    }
                    frameImages = null;
                }

                arrowDown.releaseImages();
                commandButton.releaseImages();
                break;

            case 16:
                if (activate) {
                    subState = 0;

                    layout = new int[20];

                    background = new Sprite(gameData, 109, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    selector = new Sprite(gameData, 95, true);
                    selector.selectSequence(0);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    helpLines = new String[5];
                    helpLines[0] = "----\u5bf9\u624b\u4fe1\u606f----";
                    // playerLevel selects the row of opponentRecords. Fields used: 0 is the name,
                    // 1 the level, 2 the score, 3 the flat track index and 4 the time.
                    helpLines[1] = "[Lv." + GameConfig.opponentRecords[playerLevel][1] + "]" + GameConfig.opponentRecords[playerLevel][0];
                    helpLines[2] = "\u5206\u6570\uff1a" + GameConfig.opponentRecords[playerLevel][2];
                    // Field 3 of an opponent record is a flat index, shown as the track name of
                    // group index / 3, then the 1-based position index % 3 + 1. Example: 7 shows
                    // track 2, entry 2.
                    helpLines[3] = "\u8d5b\u9053\uff1a" + GameConfig.trackNames[Integer.parseInt(GameConfig.opponentRecords[playerLevel][3]) / 3] + "-" + ((Integer.parseInt(GameConfig.opponentRecords[playerLevel][3]) % 3) + 1);
                    // The stored time field is multiplied by buildId before formatting.
                    helpLines[4] = "\u7528\u65f6\uff1a" + formatTime(Integer.parseInt(GameConfig.opponentRecords[playerLevel][4]) * buildId, 2);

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
                    animFrame = 0;
                    break;
                }
                background.releaseImages();
                selector.releaseImages();
                commandButton.releaseImages();
                break;

            case 17:
                if (activate) {
                    layout = new int[92];

                    background = new Sprite(gameData, 111, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new Sprite(gameData, 94, true);

                    badgeSprite1 = new Sprite(gameData, 111, true);
                    badgeSprite1.selectSequence(1);
                    badgeSprite1.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    badgeSprite2 = new Sprite(gameData, 111, true);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }
                    // The wrap width is twice the distance from the hitbox's left edge to x = 120,
                    // so the text spans symmetrically about the screen centre.
                    itemNames = GfxUtil.wrapText(GameConfig.resultTextParts[0] + formatTime(0 * buildId, 2) + GameConfig.resultTextParts[1], (120 - layout[8]) << 1, true);
                    if (playerLevel >= 0) {
                        // A negative playerLevel has no opponent record, so the flat index falls
                        // back to 0.
                        difficultyIndex = Integer.parseInt(GameConfig.opponentRecords[playerLevel][3]);
                    } else {
                        difficultyIndex = 0;
                    }
                    groupIndex = difficultyIndex / 3;
                    groupRemainder = difficultyIndex % 3;
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                badgeSprite1.releaseImages();
                commandButton.releaseImages();
                break;

            case 18:
                if (activate) {
                    // Set before subState, which starts at 11 on this screen rather than 0 as on
                    // the others.
                    GameData.maxRetries = -1;
                    subState = 11;
                    layout = new int[28];

                    background = new Sprite(gameData, 110, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    closeSprite = new Sprite(gameData, 110, true);
                    closeSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[16] + layout[18] / 2, layout[17]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19]);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    columnWidth = layout[18];
                    // Each entry takes two text lines here, so the offset is twice the line
                    // height.
                    listOffset = (Metrics.CHAR_HEIGHT + 2) << 1;
                    listCenterX = layout[16] + layout[18] / 2;

                    GfxUtil.selectTrack(5, -1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                closeSprite.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 20:
                if (activate) {
                    // Position 1 inside any group plays track 4; other positions play the track of
                    // the group, 0 + groupIndex.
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
                setupHelp(activate);
                break;

            case 30:
                setupPanel(activate);
                break;

            case 31:
                if (activate) {
                    subState = 0;
                    layout = new int[64];

                    background = new Sprite(gameData, 106, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new Sprite(gameData, 94, true);
                    animSprite.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    cursorFrame = new Sprite(gameData, 106, true);
                    cursorFrame.selectSequence(5);
                    cursorFrame.setPosition(layout[60] + layout[62] / 2, layout[61] + layout[63] / 2);

                    arrowUp = new Sprite(gameData, 106, true);

                    menuUpButton = new Sprite(gameData, 106, true);
                    menuUpButton.selectSequence(3);
                    menuUpButton.setPosition(layout[4], layout[5] + layout[7] / 2);

                    menuDownButton = new Sprite(gameData, 106, true);
                    menuDownButton.selectSequence(4);
                    menuDownButton.setPosition(layout[8], layout[9] + layout[11] / 2);

                    commandButton = new Sprite(gameData, 97, true);

                    selectedIndex = 0;
                    buildRewardLabels();

                    GfxUtil.selectTrack(5, -1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                cursorFrame.releaseImages();
                arrowUp.releaseImages();
                menuUpButton.releaseImages();
                menuDownButton.releaseImages();
                commandButton.releaseImages();
                break;

            case 32:
                if (activate) {
                    subState = 0;
                    layout = new int[12];

                    background = new Sprite(gameData, 108, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    columnWidth = layout[2];
                    // Records here take three text lines each.
                    listOffset = (Metrics.CHAR_HEIGHT + 2) * 3;

                    columnX = 0;
                    columnY = 0;
                    fadeLimit = 10;
                    // Show up to fadeLimit records when each, plus a 4-pixel gap, fits the box
                    // height; otherwise show as many whole records as fit.
                    if (fadeLimit * (listOffset + 4) <= layout[3]) {
                        recordVisible = fadeLimit;
                    } else {
                        recordVisible = layout[3] / (listOffset + 4);
                    }
                    listCenterX = layout[0] + layout[2] / 2;
                    listBaseY = layout[1] + (layout[3] / recordVisible) / 2;
                    recordHeight = layout[3] / recordVisible;

                    setupMainLayoutHelper();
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

                    background = new Sprite(gameData, 108, true);
                    background.selectSequence(1);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    columnWidth = layout[2];
                    listOffset = (Metrics.CHAR_HEIGHT + 2) * 3;

                    columnX = 0;
                    columnY = 0;
                    fadeLimit = 10;
                    if (fadeLimit * (listOffset + 4) <= layout[3]) {
                        recordVisible = fadeLimit;
                    } else {
                        recordVisible = layout[3] / (listOffset + 4);
                    }
                    listCenterX = layout[0] + layout[2] / 2;
                    listBaseY = layout[1] + (layout[3] / recordVisible) / 2;
                    recordHeight = layout[3] / recordVisible;

                    setupMainLayoutHelper();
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

                    background = new Sprite(gameData, 105, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    buttonFire = new Sprite(gameData, 105, true);
                    buttonFire.selectSequence(1);
                    buttonFire.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    animSprite = new Sprite(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    buttonLeft = new Sprite(gameData, 105, true);
                    buttonLeft.selectSequence(2);
                    buttonLeft.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    buttonRight = new Sprite(gameData, 105, true);
                    buttonRight.selectSequence(3);
                    buttonRight.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);

                    selector = new Sprite(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new Sprite(gameData, 97, true);

                    for (int i = 0; i < layout.length; i++) {
                        System.out.print(layout[i] + " ");
                        if (i % 4 == 3) {
                            System.out.println();
                        }
                    }

                    // The array length comes from statLabels, but exactly seven slots are filled
                    // below. statLabels needs at least seven entries for these writes to stay in
                    // bounds.
                    listItems = new String[GameConfig.statLabels.length];
                    listItems[0] = GameConfig.statLabels[0] + GameData.resultText;
                    listItems[1] = GameConfig.statLabels[1] + GameData.retryCount;
                    listItems[2] = GameConfig.statLabels[2] + GameData.selectedIndex;
                    listItems[3] = GameConfig.statLabels[3] + GameData.screenWidth;
                    listItems[4] = GameConfig.statLabels[4] + GameData.currentScore;
                    listItems[5] = GameConfig.statLabels[5] + GameConfig.imageNames[GameData.imageIndex];
                    listItems[6] = GameConfig.statLabels[6] + GameConfig.fontSizeNames[GameData.fontSize];

                    selectedIndex = 0;
                    // This overwrites the reset on the line above, so the cursor restores to
                    // entryIndex.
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

                    background = new Sprite(gameData, 116, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    arrowDown = new Sprite(gameData, 116, true);
                    arrowDown.selectSequence(1);
                    arrowDown.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    detailSprite1 = new Sprite(gameData, 116, true);

                    commandButton = new Sprite(gameData, 97, true);

                    GfxUtil.selectTrack(6, 1);
                    GfxUtil.setPlayMode(1);
                    break;
                }
                background.releaseImages();
                arrowDown.releaseImages();
                detailSprite1.releaseImages();
                commandButton.releaseImages();
                break;

            case 40:
                if (activate) {
                    layout = new int[20];

                    background = new Sprite(gameData, 113, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);

                    commandButton = new Sprite(gameData, 97, true);
                    break;
                }
                background.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                commandButton.releaseImages();
                break;

            case 41:
                if (activate) {
                    layout = new int[12];

                    background = new Sprite(gameData, 112, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[0] + layout[2] / 2, layout[1]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3]);

                    commandButton = new Sprite(gameData, 97, true);

                    itemNames = GfxUtil.wrapTextLines(GameConfig.aboutLines, layout[2] - 2, false, 0, GameConfig.aboutLines.length, true);

                    choiceIndex = 0;

                    choiceCount = itemNames.length;
                    if (choiceCount * (Metrics.CHAR_HEIGHT + 2) <= layout[3]) {
                        choiceVisible = choiceCount;
                    } else {
                        choiceVisible = layout[3] / (Metrics.CHAR_HEIGHT + 2);
                    }
                    choiceX = layout[0];
                    choiceY = layout[1] + (layout[3] / choiceVisible) / 2;
                    choiceRowHeight = layout[3] / choiceVisible;
                    break;
                }
                background.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 80:
                if (activate) {
                    layout = new int[16];

                    background = new Sprite(gameData, 117, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    detailSprite2.setPosition(layout[0] + layout[2] / 2, layout[1] + layout[3] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    commandButton = new Sprite(gameData, 97, true);

                    // MoreGamesScreen's layout is initialised before its row positions are set.
                    // Releasing this screen resets it before the sprites are released.
                    MoreGamesScreen.initLayout();
                    MoreGamesScreen.setTitleY(35);
                    MoreGamesScreen.setIconY(70);
                    MoreGamesScreen.setBodyY(175);
                    MoreGamesScreen.setCounterY(155);
                    break;
                }
                MoreGamesScreen.reset();
                background.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                commandButton.releaseImages();
                break;

            case 81:
                if (activate) {
                    subState = 0;
                    layout = new int[32];

                    background = new Sprite(gameData, 114, true);
                    background.selectSequence(0);
                    background.setPosition(120, 160);
                    background.getHitboxes(layout, 4, 0, 0);

                    animSprite = new Sprite(gameData, 94, true);
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);

                    arrowUp = new Sprite(gameData, 106, true);

                    menuUpButton = new Sprite(gameData, 106, true);
                    menuUpButton.selectSequence(3);
                    menuUpButton.setPosition(layout[8], layout[9] + layout[11] / 2);

                    menuDownButton = new Sprite(gameData, 106, true);
                    menuDownButton.selectSequence(4);
                    menuDownButton.setPosition(layout[12], layout[13] + layout[15] / 2);

                    bonusSprite = new Sprite(gameData, 114, true);
                    bonusSprite.setPosition(layout[16] + layout[18] / 2, layout[17] + layout[19] / 2);

                    detailSprite2 = new Sprite(gameData, 96, true);
                    detailSprite2.selectSequence(2);
                    // The side arrows are inset 20 pixels from each end of the bonus box, at its
                    // vertical centre.
                    detailSprite2.setPosition(layout[16] + 20, layout[17] + layout[19] / 2);

                    detailSprite3 = new Sprite(gameData, 96, true);
                    detailSprite3.selectSequence(3);
                    detailSprite3.setPosition(layout[16] + layout[18] - 20, layout[17] + layout[19] / 2);

                    selector = new Sprite(gameData, 95, true);
                    selector.selectSequence(0);

                    upArrow = new Sprite(gameData, 96, true);
                    upArrow.selectSequence(0);
                    upArrow.setPosition(layout[20] + layout[22] / 2, layout[21]);

                    downArrow = new Sprite(gameData, 96, true);
                    downArrow.selectSequence(1);
                    downArrow.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23]);

                    commandButton = new Sprite(gameData, 97, true);

                    listItems = GameConfig.bonusMenuItems;
                    selectedIndex = bonusIndex;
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
                    // The bonus screen starts with badgeCount 1 before the reward hint is set.
                    badgeCount = 1;
                    setStaticRewardHint();
                    break;
                }
                background.releaseImages();
                animSprite.releaseImages();
                arrowUp.releaseImages();
                menuUpButton.releaseImages();
                menuDownButton.releaseImages();
                bonusSprite.releaseImages();
                detailSprite2.releaseImages();
                detailSprite3.releaseImages();
                selector.releaseImages();
                upArrow.releaseImages();
                downArrow.releaseImages();
                commandButton.releaseImages();
                break;

            case 100:
                if (activate) {
                    GfxUtil.setPlayMode(5);
                    // The shared sheet's images are released before loading starts, and a new fade
                    // overlay is then made from the same sheet to show during the load.
                    gameData.releaseImages();

                    fadeOverlay = new Sprite(gameData, 115, true);
                    fadeOverlay.selectSequence(0);
                    fadeOverlay.setPosition(120, 160);

                    message = null;
                    // GfxUtil.randomRange(0, loadingTips.length) picks the tip, so its upper bound
                    // must be exclusive to stay in range.
                    itemNames = GfxUtil.wrapText(GameConfig.loadingTips[GfxUtil.randomRange(0, GameConfig.loadingTips.length)], 228, true);
                    // A new TrackScreen and zero ammo are set before the loader thread starts, so
                    // the thread sees them in this state.
                    battleField = new TrackScreen();
                    ammo = 0;

                    (new LoaderThread(this)).start();
                    break;
                }
                fadeOverlay.releaseImages();
                break;

            case 101:
                if (activate) {
                    musicEnabled = false;
                    // startTime marks when loading began.
                    startTime = System.currentTimeMillis();
                    // gameData is loaded here, before any other screen builds sprites from it.
                    // Every other case reads it.
                    gameData = SpriteSheet.load("/game.bin");
                    gameData.loadFrames((int[]) null);
                    fadeOverlay = new Sprite(gameData, 115, true);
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

}
