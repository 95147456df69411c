package com;

import app.core.AppContext;
import app.core.Lifecycle;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.MoreGamesScreen;
import app.sprite.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. Holds the shared screen state and paints the current screen.
public final class GameCanvas extends Canvas implements GameConfig, Lifecycle, Metrics, Runnable {
    public static long buildId = 82L;
    private static int[] stateStack;
    private static int bufferIndex;
    public static long elapsedTime;
    public static String message;
    public static int messageX;
    private static int subState;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static Sprite fadeOverlay;
    private static int[] layout;
    private static String[] itemNames;
    public static String[] dialogLines;
    private static Sprite commandButton;
    private static Sprite buttonUp;
    private static Sprite background;
    private static Sprite buttonFire;
    private static Sprite buttonLeft;
    private static Sprite buttonRight;
    private static Sprite selector;
    private static Sprite animSprite;
    private static String[] listItems;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int listX;
    private static int listY;
    private static int rowHeight;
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
    private static int badgeCount;
    public static Image spriteSheet;
    public static Image fontImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image backImage;
    public static int animTick;
    private static Image[] frameImages;
    public static int frameCounter;
    public static boolean replayActive;
    public static int coins;
    public static int playerLevel;
    public static String[] choiceNames;
    public static int[] itemXs;
    public static int[] itemYs;
    public static int groupIndex;
    public static int groupRemainder;
    public static int ammo;
    public static TrackScreen battleField;

    /**
     * Paints whichever screen is on top of the state stack, then the pause panel over it when
     * suspended. The screen is a fixed 240x320 area. Every "layout[k] + layout[k+2] / 2" below is
     * the center of a box stored as four ints (x, y, width, height). For example, a box 20, 280,
     * 60, 30 gives a center of 50, 295.
     */
    protected final void paint(Graphics graphics) {
        // Stored before anything is drawn, so helpers that take no Graphics argument (such as
        // MoreGamesScreen.paint below) can reach the current one during this pass.
        GfxUtil.screenGraphics = graphics;
        GfxUtil.setFont(graphics, 0);
        // Only the top entry of stateStack (at bufferIndex) is painted. Screens lower in the stack
        // are not redrawn under it.
        switch (stateStack[bufferIndex]) {
            case 0:
                // State 0 hands the whole frame to the current AppContext, so no shared background
                // or pause-free drawing happens here.
                AppContext.getCurrent().paint(graphics);
                break;
            case 2:
                // Sequence 3 runs once without looping. When advanceFrame(false) returns true,
                // subState moves to 1 and sequence 5 loops from then on. Resetting subState to 0
                // replays the one-shot part.
                switch (subState) {
                    case 0:
                        {
                            buttonUp.changeSequence(3);
                            buttonUp.paint(graphics);
                            if (buttonUp.advanceFrame(false)) {
                                subState = 1;
                            }
                            break;
                        }
                    case 1:
                        {
                            buttonUp.changeSequence(5);
                            buttonUp.paint(graphics);
                            buttonUp.advanceFrame(true);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 10:
                paintSub(graphics);
                break;
            case 11:
                {
                    // Every menu screen starts with the grid and the background sprite, so later
                    // layers overwrite them. Moving these calls down would hide the widgets.
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    buttonLeft.paint(graphics);
                    buttonLeft.advanceFrame(true);
                    buttonRight.paint(graphics);
                    buttonRight.advanceFrame(true);
                    buttonFire.paint(graphics);
                    buttonFire.advanceFrame(true);
                    // In avatar mode 1 the character is drawn in two layers: body sequence 0 +
                    // characterType, then skin sequence 4 + characterSkin on top. Both use the
                    // same animTick frame so they stay in step. This relies on sequences 0..3
                    // being types and 4 onward being skins.
                    if (GameData.avatarMode == 1) {
                        animSprite.selectSequence(0 + GameData.characterType);
                        // The frame index is taken modulo the sequence's own frame count because
                        // the two layers may have different lengths. For example, animTick 13 on a
                        // 4-frame sequence shows frame 1.
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + GameData.characterSkin);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    // Only visibleRows rows starting at scrollOffset are drawn. scrollOffset +
                    // visibleRows must not exceed listItems.length, or the index runs past the
                    // array.
                    for (int i1 = 0; i1 < visibleRows; i1++) {
                        // The selected row uses the highlight colour pair. Every other row uses
                        // the plain pair.
                        if (i1 + scrollOffset == selectedIndex) {
                            // Text y is the row's center minus half a character height, so each
                            // string sits vertically centered on its row line.
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    // The up arrow shows only when rows are hidden above. Its animation still
                    // advances every frame so it stays in phase when it reappears.
                    if (scrollOffset > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    // The down arrow shows only while rows remain below. For example, with 10
                    // items, 4 visible and offset 6, 6 + 4 = 10 is not less than 10, so it is
                    // hidden.
                    if (scrollOffset + visibleRows < itemCount) {
                        downArrow.paint(graphics);
                    }
                    downArrow.advanceFrame(true);
                    // The selector sits on the selected row's line, measured relative to the
                    // scroll window. selectedIndex must lie inside the window or the selector is
                    // drawn off the list.
                    selector.setPosition(layout[0] + layout[2] / 2, listY + rowHeight * (selectedIndex - scrollOffset));
                    // Items narrower than 100 pixels get the short selector sequence 0. Wider ones
                    // get the long sequence 1.
                    if (GfxUtil.font.stringWidth(listItems[selectedIndex]) < 100) {
                        selector.changeSequence(0);
                    } else {
                        selector.changeSequence(1);
                    }
                    selector.paint(graphics);
                    selector.advanceFrame(true);
                    // subState 0 shows the normal pair of command buttons (sequences 0 and 1). The
                    // dialog substates overlay a panel and switch the buttons to sequences 2 and
                    // 3.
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
                            // The pop-up panel is 160 wide at x 40, so it is horizontally centered
                            // on 240. Its height is 50 plus one CHAR_HEIGHT + 2 row per line, and
                            // its top is 160 minus half that height, so it is centered on the
                            // screen's middle line. For example, with 3 lines and a character
                            // height of 12, the height is 50 + 3 * 14 = 92 and the top is 160 - 46
                            // = 114.
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.trackMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.trackMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.trackMenu, 16773120);
                            break;
                        case 21:
                            {
                                // The same centered panel is used, sized from dialogLines. An
                                // empty array gives a 50-pixel frame with no text. dialogLines
                                // must not be null in this substate.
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
                    // The name list scrolls by animFrame, with no highlight (false) and alignment
                    // mode 0.
                    drawListBoxAligned(graphics, layout[0], layout[1], layout[2], layout[3], itemNames, 16773120, animFrame, false, 0);
                    // animDelay selects the shown skin (sequence 2 + animDelay). The left and
                    // right arrows below appear only when animDelay is above 0 or below 3, so it
                    // must stay in 0..3. That range also keeps skinUnlocked[animDelay] in bounds.
                    detailSprite1.selectSequence(2 + animDelay);
                    detailSprite1.paint(graphics);
                    if (animDelay > 0) {
                        detailSprite2.paint(graphics);
                    }
                    detailSprite2.advanceFrame(true);
                    if (animDelay < 3) {
                        detailSprite3.paint(graphics);
                    }
                    detailSprite3.advanceFrame(true);
                    // The lock marker covers the skin preview while that skin is not yet unlocked.
                    if (!GameData.skinUnlocked[animDelay]) {
                        detailSprite4.paint(graphics);
                    }
                    // Skins 2 and 3 carry a badge, with a caption from skinLabels[0] and
                    // skinLabels[1] respectively. Skins 0 and 1 have none.
                    if (animDelay == 2) {
                        badge.paint(graphics);
                        drawOutlinedText(graphics, GameConfig.skinLabels[0], layout[20] + layout[22] / 2, layout[21] + layout[23] / 2 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                    }
                    if (animDelay == 3) {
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
                        // Substates 1 and 2 show the same dialog with the alternate button pair.
                        // 201 shows the dialog alone, with no buttons.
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
                    // selectedTrait picks the panel (sequence 6 + selectedTrait) and the
                    // energyLevels row for the four bars. Like animDelay, it must stay in 0..3.
                    panelSprite.selectSequence(6 + selectedTrait);
                    panelSprite.paint(graphics);
                    detailSprite1.selectSequence(2 + GameData.characterSkin);
                    detailSprite1.paint(graphics);
                    // Each bar shows the player's stat in its colour against the level for the
                    // trait being browsed, not the current type.
                    drawEnergyBar(graphics, layout[0], layout[1], layout[2], layout[3], GameData.stats[0], GameConfig.energyColors[0], GameConfig.energyLevels[selectedTrait][0]);
                    drawEnergyBar(graphics, layout[4], layout[5], layout[6], layout[7], GameData.stats[1], GameConfig.energyColors[1], GameConfig.energyLevels[selectedTrait][1]);
                    drawEnergyBar(graphics, layout[8], layout[9], layout[10], layout[11], GameData.stats[2], GameConfig.energyColors[2], GameConfig.energyLevels[selectedTrait][2]);
                    drawEnergyBar(graphics, layout[12], layout[13], layout[14], layout[15], GameData.stats[3], GameConfig.energyColors[3], GameConfig.energyLevels[selectedTrait][3]);
                    if (selectedTrait > 0) {
                        detailSprite2.paint(graphics);
                    }
                    detailSprite2.advanceFrame(true);
                    if (selectedTrait < 3) {
                        detailSprite3.paint(graphics);
                    }
                    detailSprite3.advanceFrame(true);
                    if (!GameData.typeUnlocked[selectedTrait]) {
                        detailSprite4.paint(graphics);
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
                        // Substates 10 and 201 show only the dialog, with no command buttons.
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
                    // stageUnlocked[i * 3]. Its sequences are 1 + i*3 for selected, 1 + i*3 + 1
                    // for unlocked and 1 + i*3 + 2 for locked. For example, group 2 uses 7, 8 or
                    // 9.
                    for (int i1 = 0; i1 < 4; i1++) {
                        if (groupIndex == i1) {
                            arrowUp.selectSequence(1 + i1 * 3);
                        } else if (GameData.stageUnlocked[i1 * 3]) {
                            arrowUp.selectSequence(1 + i1 * 3 + 1);
                        } else {
                            arrowUp.selectSequence(1 + i1 * 3 + 2);
                        }
                        // i << 2 is i * 4, the start of group i's layout box in layout[0..15].
                        arrowUp.setPosition(layout[0 + (i1 << 2)] + layout[0 + (i1 << 2) + 2] / 2, layout[0 + (i1 << 2) + 1] + layout[0 + (i1 << 2) + 3] / 2);
                        // The arrowUp sprite is reused for all four icons, so sequence, position
                        // and frame are reset on each pass before painting.
                        arrowUp.setFrame(animTick % arrowUp.getFrameCount());
                        arrowUp.paint(graphics);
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
                    // The clip is reset to the full screen before drawImage, because earlier
                    // sprite painting may have left a narrower clip.
                    graphics.setClip(0, 0, 240, 320);
                    // frameImages is indexed by groupRemainder, the stage within the group, so it
                    // needs at least three entries.
                    graphics.drawImage(frameImages[groupRemainder], layout[0], layout[1], 0);
                    arrowUp.selectSequence(1 + groupRemainder * 3);
                    arrowUp.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    arrowUp.paint(graphics);
                    if (groupRemainder > 0) {
                        detailSprite2.paint(graphics);
                    }
                    // The next-stage arrow needs groupRemainder < 2, which also keeps the
                    // stageUnlocked index inside the current group. Because && short-circuits, the
                    // array is not read for the last stage.
                    if (groupRemainder < 2 && GameData.stageUnlocked[groupIndex * 3 + groupRemainder + 1]) {
                        detailSprite3.paint(graphics);
                    }
                    // The arrows animate unless this is the first stage and the next is locked.
                    // This condition has no groupRemainder < 2 guard, so for the last stage
                    // (groupRemainder 2, non-zero) the || short-circuits before the array read.
                    if (groupRemainder != 0 || GameData.stageUnlocked[groupIndex * 3 + groupRemainder + 1]) {
                        detailSprite2.advanceFrame(true);
                        detailSprite3.advanceFrame(true);
                    }
                    drawListBox(graphics, layout[4], layout[5], layout[6], layout[7], itemNames, 4061181, 0, false);
                    arrowDown.paint(graphics);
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
                    // The header shows "[Lv.level]name" on the box's upper third. The score goes
                    // on the lower third, (height * 2) / 3, with the character U+5206 appended
                    // after the number.
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.playerName).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawOutlinedText(graphics, new StringBuffer().append(GameData.score).append("\u5206").toString(), layout[0] + layout[2] / 2, layout[1] + (layout[3] << 1) / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawListBox(graphics, layout[4], layout[5], layout[6], layout[7], helpLines, 16773120, animFrame, false);
                    for (int i1 = 0; i1 < visibleRows; i1++) {
                        if (i1 + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
                        }
                    }
                    // This screen's selector is centered on box layout[8..11] instead of
                    // layout[0..3]. The rest of the list logic matches the screen above.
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
                    // The player's two-layer avatar is drawn in box layout[4..7]. The opponent is
                    // drawn at box layout[8..11] from the same sprite, so the position is changed
                    // in between.
                    animSprite.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                    animSprite.selectSequence(0 + GameData.characterType);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterSkin);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    // playerLevel of 0 or more indexes a unitTable row whose text columns are
                    // parsed as numbers. Column 6 is the body type and column 5 is the skin. A
                    // negative playerLevel means there is no row, and the list of itemNames is
                    // shown instead.
                    if (playerLevel >= 0) {
                        animSprite.selectSequence(0 + Integer.parseInt(GameConfig.unitTable[playerLevel][6]));
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + Integer.parseInt(GameConfig.unitTable[playerLevel][5]));
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    // The four stat icons (sequences 2..5) are placed at layout[60..75] for the
                    // player.
                    badgeSprite2.selectSequence(2);
                    badgeSprite2.setPosition(layout[60] + layout[62] / 2, layout[61] + layout[63] / 2);
                    badgeSprite2.paint(graphics);
                    badgeSprite2.selectSequence(3);
                    badgeSprite2.setPosition(layout[64] + layout[66] / 2, layout[65] + layout[67] / 2);
                    badgeSprite2.paint(graphics);
                    badgeSprite2.selectSequence(4);
                    badgeSprite2.setPosition(layout[68] + layout[70] / 2, layout[69] + layout[71] / 2);
                    badgeSprite2.paint(graphics);
                    badgeSprite2.selectSequence(5);
                    badgeSprite2.setPosition(layout[72] + layout[74] / 2, layout[73] + layout[75] / 2);
                    badgeSprite2.paint(graphics);
                    drawEnergyBar(graphics, layout[20], layout[21], layout[22], layout[23], GameData.stats[0], GameConfig.energyColors[0], GameConfig.energyLevels[GameData.characterType][0]);
                    drawEnergyBar(graphics, layout[24], layout[25], layout[26], layout[27], GameData.stats[1], GameConfig.energyColors[1], GameConfig.energyLevels[GameData.characterType][1]);
                    drawEnergyBar(graphics, layout[28], layout[29], layout[30], layout[31], GameData.stats[2], GameConfig.energyColors[2], GameConfig.energyLevels[GameData.characterType][2]);
                    drawEnergyBar(graphics, layout[32], layout[33], layout[34], layout[35], GameData.stats[3], GameConfig.energyColors[3], GameConfig.energyLevels[GameData.characterType][3]);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.playerName).toString(), layout[12] + layout[14] / 2, layout[13] + layout[15] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    if (playerLevel >= 0) {
                        // The same four stat icons are placed for the opponent at layout[76..91].
                        badgeSprite2.selectSequence(2);
                        badgeSprite2.setPosition(layout[76] + layout[78] / 2, layout[77] + layout[79] / 2);
                        badgeSprite2.paint(graphics);
                        badgeSprite2.selectSequence(3);
                        badgeSprite2.setPosition(layout[80] + layout[82] / 2, layout[81] + layout[83] / 2);
                        badgeSprite2.paint(graphics);
                        badgeSprite2.selectSequence(4);
                        badgeSprite2.setPosition(layout[84] + layout[86] / 2, layout[85] + layout[87] / 2);
                        badgeSprite2.paint(graphics);
                        badgeSprite2.selectSequence(5);
                        badgeSprite2.setPosition(layout[88] + layout[90] / 2, layout[89] + layout[91] / 2);
                        badgeSprite2.paint(graphics);
                        // Column 7 is a hex string packing four 4-bit stats, highest nibble first.
                        // For example, "3A52" gives 3, 10, 5 and 2. Each stat is therefore limited
                        // to 0..15, and the string must parse as hex or parseInt throws.
                        drawEnergyBar(graphics, layout[36], layout[37], layout[38], layout[39], (Integer.parseInt(GameConfig.unitTable[playerLevel][7], 16) & 0xf000) >> 12, GameConfig.energyColors[0], GameConfig.energyLevels[Integer.parseInt(GameConfig.unitTable[playerLevel][6])][0]);
                        drawEnergyBar(graphics, layout[40], layout[41], layout[42], layout[43], (Integer.parseInt(GameConfig.unitTable[playerLevel][7], 16) & 0xf00) >> 8, GameConfig.energyColors[1], GameConfig.energyLevels[Integer.parseInt(GameConfig.unitTable[playerLevel][6])][1]);
                        drawEnergyBar(graphics, layout[44], layout[45], layout[46], layout[47], (Integer.parseInt(GameConfig.unitTable[playerLevel][7], 16) & 0xf0) >> 4, GameConfig.energyColors[2], GameConfig.energyLevels[Integer.parseInt(GameConfig.unitTable[playerLevel][6])][2]);
                        drawEnergyBar(graphics, layout[48], layout[49], layout[50], layout[51], Integer.parseInt(GameConfig.unitTable[playerLevel][7], 16) & 0xf, GameConfig.energyColors[3], GameConfig.energyLevels[Integer.parseInt(GameConfig.unitTable[playerLevel][6])][3]);
                        // The opponent's name line is built from column 1 (level) and column 0
                        // (name), drawn in a different colour from the player's.
                        drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameConfig.unitTable[playerLevel][1]).append("]").append(GameConfig.unitTable[playerLevel][0]).toString(), layout[16] + layout[18] / 2, layout[17] + layout[19] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 16711936);
                    }
                    // The badge plays once without looping, and only when an opponent exists.
                    if (playerLevel >= 0) {
                        badgeSprite1.paint(graphics);
                        badgeSprite1.advanceFrame(false);
                    } else {
                        for (int i1 = 0; i1 < itemNames.length; i1++) {
                            // The fallback lines are centered at x 120 and stacked from layout[9],
                            // stepping CHAR_HEIGHT + 4 per line.
                            drawOutlinedText(graphics, itemNames[i1], 120, layout[9] - Metrics.CHAR_HEIGHT / 2 + i1 * (Metrics.CHAR_HEIGHT + 4), 3303056, 4061181);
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
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.playerName).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    drawOutlinedText(graphics, new StringBuffer().append(GameData.score).append("\u5206").toString(), layout[0] + layout[2] / 2, layout[1] + (layout[3] << 1) / 3 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    closeSprite.selectSequence(2 + GameData.rank);
                    closeSprite.paint(graphics);
                    // This fills a fixed 68x20 strip at the bottom center (86..154, 300..320)
                    // before the list, covering whatever the background had there.
                    graphics.setColor(3278746);
                    graphics.fillRect(86, 300, 68, 20);
                    switch (subState) {
                        case 0:
                            {
                                // recordVisible rows are drawn starting at columnY. columnX is the
                                // selected absolute row. Each row is a list box of width itemX and
                                // height columnWidth, centered on listCenterX and stepping
                                // listOffset down from listBaseY.
                                for (int i1 = 0; i1 < recordVisible; i1++) {
                                    if (columnX == i1 + columnY) {
                                        drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, optionRows[i1 + columnY], 4061181, 0, true);
                                    } else {
                                        drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, optionRows[i1 + columnY], 2326952, 0, false);
                                    }
                                }
                                if (columnY > 0) {
                                    upArrow.paint(graphics);
                                }
                                upArrow.advanceFrame(true);
                                // fadeLimit serves as the total row count here. The down arrow
                                // shows while columnY + recordVisible is below it.
                                if (columnY + recordVisible < fadeLimit) {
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
                        // All four substates show only the dialog, with no list or buttons.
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
                // Two 13x14 corner icons are taken from the sprite sheet: the left one at x 0 and
                // the right one at x 227, which is 240 - 13, so it is flush with the right edge.
                // Both sit at y 306, which is 320 - 14.
                GfxUtil.drawImageRegion(graphics, spriteSheet, 0, 0, 13, 14, 0, 227, 306, 0);
                GfxUtil.drawImageRegion(graphics, spriteSheet, 13, 0, 13, 14, 0, 0, 306, 0);
                // The dialog appears only when every condition holds. coins is used as an index
                // into itemXs and itemYs, so it must be in range for both arrays before this runs.
                if (ammo == 5 && frameCounter == 1 && playerLevel == -1 && itemXs[coins] >= 0 && choiceNames.length > 1 && itemYs[coins] == 0) {
                    drawFramedPanel(graphics, 40, 160 - (50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + dialogLines.length * (Metrics.CHAR_HEIGHT + 2), dialogLines, 16773120);
                }
                // A non-null message turns the top strip, CHAR_HEIGHT + 4 high, into a black
                // ticker bar. Setting message to null removes the bar.
                if (message != null) {
                    graphics.setClip(0, 0, 240, Metrics.CHAR_HEIGHT + 4);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, Metrics.CHAR_HEIGHT + 4);
                    // The icon alternates between two font-image cells every two ticks: animTick %
                    // 4 values 0 and 1 show the 15-wide cell, and 2 and 3 show the 25-wide cell.
                    if (animTick % 4 < 2) {
                        GfxUtil.drawImageRegion(graphics, fontImage, 0, 0, 15, 16, 0, 0, Metrics.CHAR_HEIGHT / 2 - 5, 0);
                    } else {
                        GfxUtil.drawImageRegion(graphics, fontImage, 15, 0, 25, 16, 0, 0, Metrics.CHAR_HEIGHT / 2 - 7, 0);
                    }
                    // The text clip starts at x 27 so the scrolling message never overwrites the
                    // icon. messageX moves the text within that window.
                    graphics.setClip(27, 0, 213, Metrics.CHAR_HEIGHT + 4);
                    graphics.setColor(1048575);
                    graphics.drawString(message, messageX, 2, 0);
                }
                break;
            case 21:
                paintHelp(graphics);
                break;
            case 30:
                paintMenu(graphics);
                break;
            case 31:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.playerName).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    menuUpButton.paint(graphics);
                    menuUpButton.advanceFrame(true);
                    menuDownButton.paint(graphics);
                    menuDownButton.advanceFrame(true);
                    // Gold and gems are drawn from digit images in backgroundImage, centered on
                    // their boxes and raised 6 pixels.
                    drawNumber(graphics, layout[4] + layout[6] / 2, layout[5] + layout[7] / 2 - 6, backgroundImage, 7, GameData.gold, 1, 1, 17);
                    drawNumber(graphics, layout[8] + layout[10] / 2, layout[9] + layout[11] / 2 - 6, backgroundImage, 7, GameData.gems, 1, 1, 17);
                    animSprite.selectSequence(0 + GameData.characterType);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterSkin);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    // The cursor sequence is 5 + selectedIndex, so each menu entry has its own
                    // cursor animation.
                    cursorFrame.changeSequence(5 + selectedIndex);
                    cursorFrame.paint(graphics);
                    cursorFrame.advanceFrame(true);
                    drawListBox(graphics, layout[16], layout[17], layout[18], layout[19], itemNames, 16773120, 0, false);
                    drawEnergyBar(graphics, layout[20], layout[21], layout[22], layout[23], GameData.stats[0], GameConfig.energyColors[0], GameConfig.energyLevels[GameData.characterType][0]);
                    drawEnergyBar(graphics, layout[24], layout[25], layout[26], layout[27], GameData.stats[1], GameConfig.energyColors[1], GameConfig.energyLevels[GameData.characterType][1]);
                    drawEnergyBar(graphics, layout[28], layout[29], layout[30], layout[31], GameData.stats[2], GameConfig.energyColors[2], GameConfig.energyLevels[GameData.characterType][2]);
                    drawEnergyBar(graphics, layout[32], layout[33], layout[34], layout[35], GameData.stats[3], GameConfig.energyColors[3], GameConfig.energyLevels[GameData.characterType][3]);
                    // Four tabs use layout boxes starting at index 36 + i*4. The selected tab uses
                    // sequence 1 and the others use sequence 2.
                    for (int i1 = 0; i1 < 4; i1++) {
                        if (i1 == selectedIndex) {
                            arrowUp.selectSequence(1);
                        } else {
                            arrowUp.selectSequence(2);
                        }
                        arrowUp.setPosition(layout[36 + (i1 << 2)] + layout[38 + (i1 << 2)] / 2, layout[37 + (i1 << 2)] + layout[39 + (i1 << 2)] / 2);
                        arrowUp.paint(graphics);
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
                    for (int i1 = 0; i1 < recordVisible; i1++) {
                        if (columnX == i1 + columnY) {
                            // Each visible row shows one GameData.records entry. Indexing from
                            // columnY means columnY + recordVisible must not exceed
                            // records.length.
                            drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, GameData.records[i1 + columnY], 4061181, 0, true);
                        } else {
                            drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, GameData.records[i1 + columnY], 2326952, 0, false);
                        }
                    }
                    if (columnY > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (columnY + recordVisible < fadeLimit) {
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
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.mainMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.mainMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.mainMenu, 16773120);
                            break;
                        case 2:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.modeMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.modeMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.modeMenu, 16773120);
                                commandButton.selectSequence(2);
                                commandButton.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                                commandButton.paint(graphics);
                                commandButton.selectSequence(3);
                                commandButton.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                                commandButton.paint(graphics);
                                break;
                            }
                        // Substates 3 and 4 show the level menu with only the first command
                        // button.
                        case 3:
                        case 4:
                            {
                                drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.levelMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.levelMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.levelMenu, 16773120);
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
                    for (int i1 = 0; i1 < recordVisible; i1++) {
                        if (columnX == i1 + columnY) {
                            drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, GameData.records[i1 + columnY], 4061181, 0, true);
                        } else {
                            drawListBox(graphics, listCenterX - itemX / 2, listBaseY + listOffset * i1 - columnWidth / 2, itemX, columnWidth, GameData.records[i1 + columnY], 2326952, 0, false);
                        }
                    }
                    if (columnY > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (columnY + recordVisible < fadeLimit) {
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
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.rankMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.rankMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.rankMenu, 16773120);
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
                    if (GameData.avatarMode == 1) {
                        animSprite.selectSequence(0 + GameData.characterType);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                        animSprite.selectSequence(4 + GameData.characterSkin);
                        animSprite.setFrame(animTick % animSprite.getFrameCount());
                        animSprite.paint(graphics);
                    }
                    for (int i1 = 0; i1 < visibleRows; i1++) {
                        if (i1 + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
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
                            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.trackMenu.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.trackMenu.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.trackMenu, 16773120);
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
                    arrowDown.paint(graphics);
                    arrowDown.advanceFrame(true);
                    detailSprite1.selectSequence(2 + GameData.characterSkin);
                    detailSprite1.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
                    detailSprite1.paint(graphics);
                    // Three skins are shown in sequence, wrapping modulo 4. For example, skin 3
                    // shows 3, 0 and 1.
                    detailSprite1.selectSequence(2 + (GameData.characterSkin + 1) % 4);
                    detailSprite1.setPosition(layout[8] + layout[10] / 2, layout[9] + layout[11] / 2);
                    detailSprite1.paint(graphics);
                    detailSprite1.selectSequence(2 + (GameData.characterSkin + 2) % 4);
                    detailSprite1.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
                    detailSprite1.paint(graphics);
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
                    // The volume bar is drawn as volume / 8 out of 12 segments, so the maximum of
                    // 96 fills it. For example, volume 40 shows 5.
                    drawEnergyBar(graphics, layout[0], layout[1], layout[2], layout[3], GfxUtil.getVolume() / 8, 12, 0);
                    // The down arrow hides at volume 0 and the up arrow hides at 96, marking the
                    // ends of the range.
                    if (GfxUtil.getVolume() > 0) {
                        detailSprite2.paint(graphics);
                    }
                    detailSprite2.advanceFrame(true);
                    if (GfxUtil.getVolume() < 96) {
                        detailSprite3.paint(graphics);
                    }
                    detailSprite3.advanceFrame(true);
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
                    // choiceVisible rows from choiceIndex are drawn left-aligned (mode 0).
                    // choiceIndex + choiceVisible must stay within itemNames.length.
                    for (int i1 = 0; i1 < choiceVisible; i1++) {
                        drawOutlinedTextAligned(graphics, itemNames[i1 + choiceIndex], choiceX, choiceY + choiceRowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181, 0);
                    }
                    if (choiceIndex > 0) {
                        upArrow.paint(graphics);
                    }
                    upArrow.advanceFrame(true);
                    if (choiceIndex + choiceVisible < choiceCount) {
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
            case 80:
                {
                    drawGridBackground(graphics, 0, 0, 240, 320);
                    background.paint(graphics);
                    // The tint colour is passed in. The drawing itself goes through the Graphics
                    // stored at the top of paint.
                    MoreGamesScreen.paint(4061181);
                    detailSprite2.paint(graphics);
                    detailSprite2.advanceFrame(true);
                    detailSprite3.paint(graphics);
                    detailSprite3.advanceFrame(true);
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
                    drawOutlinedText(graphics, new StringBuffer().append("[Lv.").append(GameData.level).append("]").append(GameData.playerName).toString(), layout[0] + layout[2] / 2, layout[1] + layout[3] / 2 - Metrics.CHAR_HEIGHT / 2, 57, 1438467);
                    menuUpButton.paint(graphics);
                    menuUpButton.advanceFrame(true);
                    menuDownButton.paint(graphics);
                    menuDownButton.advanceFrame(true);
                    drawNumber(graphics, layout[8] + layout[10] / 2, layout[9] + layout[11] / 2 - 6, backgroundImage, 7, GameData.gold, 1, 1, 17);
                    drawNumber(graphics, layout[12] + layout[14] / 2, layout[13] + layout[15] / 2 - 6, backgroundImage, 7, GameData.gems, 1, 1, 17);
                    animSprite.selectSequence(0 + GameData.characterType);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    animSprite.selectSequence(4 + GameData.characterSkin);
                    animSprite.setFrame(animTick % animSprite.getFrameCount());
                    animSprite.paint(graphics);
                    drawListBox(graphics, layout[16], layout[17], layout[18], layout[19], itemNames, 16773120, 0, false);
                    bonusSprite.selectSequence(2 + selectedIndex);
                    bonusSprite.paint(graphics);
                    bonusSprite.advanceFrame(true);
                    // Only entries 3 and 4 are adjustable quantities. The left arrow appears above
                    // a count of 1. The right arrow appears only while one more is affordable:
                    // entry 3 needs badgeCount + 1 gems, and entry 4 needs 8000 * (badgeCount + 1)
                    // gold. For example, a count of 2 needs 3 gems or 24000 gold.
                    switch (selectedIndex) {
                        case 3:
                            {
                                if (badgeCount > 1) {
                                    detailSprite2.paint(graphics);
                                }
                                detailSprite2.advanceFrame(true);
                                if (GameData.gems >= badgeCount + 1) {
                                    detailSprite3.paint(graphics);
                                }
                                detailSprite3.advanceFrame(true);
                                break;
                            }
                        case 4:
                            {
                                if (badgeCount > 1) {
                                    detailSprite2.paint(graphics);
                                }
                                detailSprite2.advanceFrame(true);
                                if (GameData.gold >= 8000 * (badgeCount + 1)) {
                                    detailSprite3.paint(graphics);
                                }
                                detailSprite3.advanceFrame(true);
                                break;
                            }
                        default:
                            break;
                    }
                    for (int i1 = 0; i1 < visibleRows; i1++) {
                        if (i1 + scrollOffset == selectedIndex) {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 3303056, 4061181);
                        } else {
                            drawOutlinedText(graphics, listItems[i1 + scrollOffset], listX, listY + rowHeight * i1 - Metrics.CHAR_HEIGHT / 2, 4336249, 10291962);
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
                    // The screen is cleared to black across the whole clip before the animated
                    // overlay, so nothing from the previous screen shows through.
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    fadeOverlay.paint(graphics);
                    fadeOverlay.advanceFrame(true);
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, 240, 320);
                    for (int i1 = 0; i1 < itemNames.length; i1++) {
                        // The lines are centered at x 120 and stacked upward from y 308. The last
                        // line sits one row (CHAR_HEIGHT + 2) above 308, so adding lines grows the
                        // block toward the top.
                        graphics.drawString(itemNames[i1], 120, 308 - (itemNames.length - i1) * (Metrics.CHAR_HEIGHT + 2), 17);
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
        // The pause panel is drawn last so it covers any screen, including screens that return
        // early from their own substate logic.
        if (isSuspended()) {
            drawFramedPanel(graphics, 40, 160 - (50 + GameConfig.footerLines.length * (Metrics.CHAR_HEIGHT + 2)) / 2, 160, 50 + GameConfig.footerLines.length * (Metrics.CHAR_HEIGHT + 2), GameConfig.footerLines, 16773120);
        }
    }
}
