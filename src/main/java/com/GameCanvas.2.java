package com;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import app.sprite.SpriteSheet;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.MoreGamesScreen;
import framework.AppContext;
import framework.KeyListener;

public final class GameCanvas extends Canvas
        implements GameConfig, KeyListener, Metrics, Runnable
{

    public static long timeUnit = 82L;
    private static int[] stateStack;
    private static int stateIndex;
    public static long savedTime;
    public static String message;
    public static int messageX;
    public static int messageWidth;
    private static int subState;
    private static int[] layout;
    private static String[] textLines;
    public static String[] dialogLines;
    public static SpriteSheet sprites;
    public static boolean ready;
    private static int lastMenuIndex;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int pauseSelection;
    private static int textScroll;
    private static int characterIndex;
    private static int carIndex;
    private static int lastInfoIndex;
    private static int resultTimer;
    private static boolean pkFlag;
    private static int listIndex;
    private static int listScroll;
    private static int listCount;
    private static int listVisible;
    private static int listItemY;
    private static int listRowHeight;
    private static int listRowSpacing;
    private static Vector challengeOrder;
    private static int[] challengeIds;
    private static String[][] challengeLabels;
    private static int pageLine;
    private static int pageLineCount;
    private static int pageLinesVisible;
    private static int exchangeIndex;
    private static int exchangeAmount;
    public static Image spriteSheet;
    public static Image fontImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image backImage;
    public static int animTick;
    public static int raceMode;
    public static boolean replayActive;
    public static int raceOption;
    public static int playerSlot;
    public static int challengeId;
    public static String[] racerNames;
    public static int[] enemyXs;
    public static int[] enemyYs;
    public static int[] enemyTypes;
    public static int[][] levelMap;
    public static int[] raceTimes;
    public static int[] racePlaces;
    public static int stageIndex;
    public static int trackIndex;
    public static int racePhase;
    public static TrackScreen battleField;
    private static boolean busy;

    /**
     * Runs one frame of input handling for whichever screen is on top of the state stack. An open
     * popup takes all input first, and only key 32 closes it. Inside the switch, "break handled"
     * leaves the state switch and ends the frame at once. A plain "break" from an inner switch
     * falls through to that state's trailing code, which often resets subState to 0.
     */
    private void updateState() {
        preUpdate();
        if (isPopupShown()) {
            if (wasKeyPressed(32)) {
                closePopup();
                return;
            }
        } else {
            // The current screen is the entry at stateIndex in stateStack. pushState and popState
            // move stateIndex, so stateIndex > 0 means this screen was pushed on top of another.
            // Several screens check that to decide between popping back and switching to a fixed
            // next state.
            handled: switch (stateStack[stateIndex]) {
                case 0:
                    AppContext.getInstance().tick();
                    return;
                case 1:
                    switchState(2);
                    return;
                case 2:
                    switch (subState) {
                        case 0:
                            // Key mask 1048575 is wide, so almost any key press moves past the
                            // first sub-step.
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
                            // Selection wraps only when every item fits on screen. In a longer
                            // list it stops at the first or last row instead. scrollOffset then
                            // shifts by one row so the selected row stays within the visibleRows
                            // window.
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
                            // Keys 32 and 32784 confirm the highlighted entry. Keys 64 and 128
                            // leave back to state 10, and any other key does nothing.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    break;
                                }
                                switchState(10);
                                break;
                            }
                            // The chosen row is remembered in lastMenuIndex before the state
                            // changes.
                            lastMenuIndex = selectedIndex;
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
                                    // exchangeIndex is reset to 0 so the shop opens on its first
                                    // row.
                                    exchangeIndex = 0;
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
                                if (wasKeyPressed(64) || wasKeyPressed(128)) {
                                    // When this screen was pushed from another one, it pops back.
                                    // When it was reached as the first step of profile setup, it
                                    // returns to the main menu.
                                    if (stateIndex > 0) {
                                        popState(true);
                                    } else {
                                        switchState(10);
                                    }
                                }
                            } else if (GameData.characterOwned[characterIndex]) {
                                GameData.selectedCharacter = characterIndex;
                                GameData.characterName = GameConfig.characterNames[characterIndex];
                                applyCharacter();
                                if (stateIndex > 0) {
                                    saveSettings();
                                    popState(true);
                                } else {
                                    switchState(13);
                                }
                            } else if (GameData.profileCreated == 1) {
                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(GameConfig.unlockPromptTexts[0]).append(GameConfig.characterNames[characterIndex])
                                        .append(GameConfig.unlockPromptTexts[1]).toString(), "24\u5fbd\u7ae0", GameConfig.unlockPromptTexts[2]}, 140, false, 0, 0, true);
                                subState = 1;
                            }
                            // Advances the description scroll each frame, starting from the -24
                            // set on every move.
                            textScroll++;
                            break handled;
                        case 1:
                            // In the unlock prompt, confirming tries the purchase, key 64 cancels
                            // back to sub-step 0, and any other key leaves the prompt open.
                            if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                if (wasKeyPressed(64)) {
                                    break;
                                }
                                return;
                            }
                            if (GameData.badges >= 24) {
                                // the stored hashes must match the current values, otherwise they were tampered with
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // The badge hash is rewritten from the new amount (badges -
                                    // 24) in the same step as the subtraction. The hash and the
                                    // value must always change together, or the next check will
                                    // fail and the data will be reset.
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - 24).toString());
                                    GameData.badges -= 24;
                                    GameData.characterOwned[characterIndex] = true;
                                    savePlayerData();
                                    dialogLines = GfxUtil.wrapTextLines(GameConfig.purchaseDoneTexts, 140, false, 0, 0, true);
                                    // Sub-step 201 shows a result dialog. Any of the confirm or
                                    // back keys closes it and returns to sub-step 0.
                                    subState = 201;
                                    break handled;
                                }
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            // Having fewer than 24 badges gives a dialog and no change. The check
                            // is >=, so exactly 24 is enough.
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
                    subState = 0;
                    return;
                case 13:
                    // car selection; locked cars cost 30 badges
                    switch (subState) {
                        case 0:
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
                                // Backing out returns to whichever screen pushed this one, or
                                // otherwise to character selection (12), which is the previous
                                // setup step.
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                switchState(12);
                                break handled;
                            }
                            // Choosing an owned car is the step that sets profileCreated to 1 and
                            // saves the profile. Until this happens, neither selection screen
                            // offers unlocking.
                            if (GameData.carOwned[carIndex]) {
                                GameData.selectedCar = carIndex;
                                GameData.profileCreated = 1;
                                saveSettings();
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                // At the end of first-time setup, an info dialog is shown in
                                // sub-step 10. Confirming it moves on to state 11.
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
                            // Works like the character purchase. Both hashes must match, the badge
                            // hash is rewritten from badges - 30 before the value changes, and a
                            // mismatch resets all player data.
                            if (GameData.badges >= 30) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - 30).toString());
                                    GameData.badges -= 30;
                                    GameData.carOwned[carIndex] = true;
                                    savePlayerData();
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
                    // stageIndex * 3, so stage 2 starts at trackUnlocked[6]. stageIndex stays
                    // between 0 and 3.
                    if (wasKeyPressed(4097)) {
                        if (stageIndex > 0 && GameData.trackUnlocked[(stageIndex - 1) * 3]) {
                            stageIndex--;
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(262146)) {
                        if (stageIndex < 3 && GameData.trackUnlocked[(stageIndex + 1) * 3]) {
                            stageIndex++;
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
                    switchState(15);
                    return;
                case 15:
                    if (wasKeyPressed(16388)) {
                        // Handles track selection within the stage. trackIndex runs from 0 to 2,
                        // and the flat unlock index is stageIndex * 3 + trackIndex. For example,
                        // stage 1 track 2 is trackUnlocked[5]. A step is only taken onto an
                        // unlocked track.
                        if (trackIndex > 0 && GameData.trackUnlocked[stageIndex * 3 + trackIndex - 1]) {
                            trackIndex--;
                            return;
                        }
                        break;
                    }
                    if (wasKeyPressed(65544)) {
                        if (trackIndex < 2 && GameData.trackUnlocked[stageIndex * 3 + trackIndex + 1]) {
                            trackIndex++;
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
                    // The race is prepared before the switch to the loading state (100). State 100
                    // moves to the race (20) once racePhase reaches 3.
                    prepareStageRace();
                    switchState(100);
                    return;
                case 16:
                    // This uses the same list navigation as state 11. Wrapping only happens when
                    // all items fit, and scrollOffset keeps the selection visible.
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
                    switch (selectedIndex) {
                        case 0:
                            // An unactivated game with no trials left is sent to state 50 instead
                            // of starting the challenge.
                            if (!GameData.activated && GameData.trialCount == 0) {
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
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        switchState(16);
                        return;
                    }
                    prepareChallengeRace();
                    switchState(100);
                    return;
                case 18:
                    switch (subState) {
                        case 0:
                            // Up and down also move while held, after a repeat delay of 8. A list
                            // with no entries ignores movement and confirm.
                            if (!wasKeyPressed(4097) && !isKeyRepeated(4097, 8)) {
                                if (!wasKeyPressed(262146) && !isKeyRepeated(262146, 8)) {
                                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                            break;
                                        }
                                        switchState(11);
                                        break handled;
                                    }
                                    // Confirm only opens the challenge dialog when the list has at
                                    // least one entry. Otherwise listIndex could point past
                                    // challengeIds.
                                    if (listCount > 0) {
                                        dialogLines = GfxUtil.wrapTextLines(GameConfig.challengeConfirmTexts, 140, false, 0, 0, true);
                                        subState = 1;
                                        break handled;
                                    }
                                    break;
                                }
                                if (listCount > 0) {
                                    if (++listIndex > listCount - 1) {
                                        if (listCount <= listVisible) {
                                            listIndex = 0;
                                        } else {
                                            listIndex = listCount - 1;
                                        }
                                    }
                                    if (listIndex - listScroll > listVisible - 1) {
                                        listScroll++;
                                        break handled;
                                    }
                                }
                                break;
                            }
                            if (listCount > 0) {
                                if (--listIndex < 0) {
                                    if (listCount <= listVisible) {
                                        listIndex = listCount - 1;
                                    } else {
                                        listIndex = 0;
                                    }
                                }
                                if (listIndex - listScroll < 0) {
                                    listScroll--;
                                    break handled;
                                }
                            }
                            break;
                        // On the frame after confirmation, this stores the chosen challenge's
                        // table row and goes to state 16.
                        case 1:
                            challengeId = challengeIds[listIndex];
                            switchState(16);
                            break handled;
                        case 11:
                            // challenges above the high score first (ascending), then the rest (descending)
                            challengeOrder = new Vector<>();
                            // First pass, for rows whose score is above the high score. Each row
                            // goes in front of the first entry with a higher score, which keeps
                            // these rows in ascending order. Rows with equal scores stay in table
                            // order, because the comparison is strict.
                            for (int row = 0; row < GameConfig.challengeTable.length; row++) {
                                if (Integer.parseInt(GameConfig.challengeTable[row][2]) > GameData.highScore) {
                                    int inserted = 0;
                                    for (int pos = 0; pos < challengeOrder.size(); pos++) {
                                        if (Integer.parseInt(GameConfig.challengeTable[row][2])
                                                < Integer.parseInt(GameConfig.challengeTable[Integer.parseInt((String) challengeOrder.elementAt(pos))][2])) {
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
                            // Second pass, for rows at or below the high score. These are added
                            // after the first group in descending order, each in front of the
                            // first lower score. A row scoring exactly the high score belongs to
                            // this group.
                            for (int row = 0; row < GameConfig.challengeTable.length; row++) {
                                if (Integer.parseInt(GameConfig.challengeTable[row][2]) <= GameData.highScore) {
                                    int inserted = 0;
                                    // This inner scan covers the whole vector, including
                                    // first-group entries. All first-group scores are above every
                                    // second-group score, so a second-group row never goes in
                                    // front of one.
                                    for (int pos = 0; pos < challengeOrder.size(); pos++) {
                                        if (Integer.parseInt(GameConfig.challengeTable[row][2])
                                                > Integer.parseInt(GameConfig.challengeTable[Integer.parseInt((String) challengeOrder.elementAt(pos))][2])) {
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
                            // parsed back to ints here. listCount is set to the total number of
                            // rows.
                            challengeIds = new int[listCount = challengeOrder.size()];
                            for (int row = 0; row < listCount; row++) {
                                challengeIds[row] = Integer.parseInt((String) challengeOrder.elementAt(row));
                            }
                            challengeLabels = new String[listCount][2];
                            for (int row = 0; row < listCount; row++) {
                                // Builds the first label line from column 1 in brackets after
                                // "Lv.", then column 0, then the type name picked by column 10.
                                challengeLabels[row][0] = new StringBuffer().append("[Lv.").append(GameConfig.challengeTable[challengeIds[row]][1]).append("]")
                                        .append(GameConfig.challengeTable[challengeIds[row]][0]).append(" (")
                                        .append(GameConfig.challengeTypeNames[Integer.parseInt(GameConfig.challengeTable[challengeIds[row]][10])]).append(")").toString();
                                // Column 3 is a flat track index. Dividing by 3 gives the stage
                                // and the remainder plus 1 gives the track number, so 7 is shown
                                // as stage 2, track 2. Column 2, the score, follows.
                                challengeLabels[row][1] = new StringBuffer().append(GameConfig.stageNames[Integer.parseInt(GameConfig.challengeTable[challengeIds[row]][3]) / 3])
                                        .append("-").append(Integer.parseInt(GameConfig.challengeTable[challengeIds[row]][3]) % 3 + 1).append("    ")
                                        .append(GameConfig.challengeTable[challengeIds[row]][2]).append("\u5206").toString();
                            }
                            listIndex = 0;
                            listScroll = 0;
                            // Each row takes listRowHeight + 4 pixels of the list height
                            // layout[19]. When all rows fit, they are all visible. Otherwise as
                            // many as fit are shown. For example, a height of 100 with row height
                            // 16 gives 5 rows.
                            if ((listRowHeight + 4) * listCount <= layout[19]) {
                                listVisible = listCount;
                            } else {
                                listVisible = layout[19] / (listRowHeight + 4);
                            }
                            // The guard avoids dividing by zero when the list is empty or too
                            // short for one row. The first row is centred in its slot of
                            // layout[19] / listVisible pixels, starting at layout[17].
                            if (listVisible > 0) {
                                listItemY = layout[17] + layout[19] / listVisible / 2;
                                listRowSpacing = layout[19] / listVisible;
                            }
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                case 20:
                    // Key 64 opens the pause menu with its first entry selected. Key 32 is passed
                    // to the race, and other frames advance the race by racePhase.
                    if (wasKeyPressed(64)) {
                        pauseSelection = 0;
                        pushState(21);
                    } else if (wasKeyPressed(32)) {
                        handleRaceFire();
                    } else {
                        switch (racePhase) {
                            case 1:
                            case 2:
                            case 4:
                                battleField.update();
                                break;
                            // Phase 3 moves on to phase 1 without updating the race for this
                            // frame.
                            case 3:
                                racePhase = 1;
                                break;
                            case 5:
                                battleField.update();
                                // After the race finishes (phase 5), key 32784 frees the race
                                // graphics and sprite images before leaving, in that order. A
                                // replay goes straight back to the main menu and changes no
                                // progress.
                                if (wasKeyPressed(32784)) {
                                    GfxUtil.setPlayMode(5);
                                    battleField.release();
                                    sprites.releaseImages();
                                    if (replayActive) {
                                        switchState(10);
                                        break;
                                    }
                                    if (raceMode == 0) {
                                        // In mode 0, finishing at or worse than the stage's
                                        // qualifying place uses up one retry. This only happens
                                        // while retries are left, so retriesLeft never goes below
                                        // 0. Other modes clear pkFlag instead.
                                        if (racePlaces[playerSlot] < GameConfig.qualifyPlaces[stageIndex] && GameData.retriesLeft > 0) {
                                            GameData.retriesLeft--;
                                        }
                                    } else {
                                        pkFlag = false;
                                    }
                                    // resultTimer starts from 0 so the results screen begins its
                                    // sequence from the start.
                                    resultTimer = 0;
                                    switchState(30);
                                }
                                break;
                            default:
                                break;
                        }
                        // Key 256 ends the race straight away. The player is marked finished and
                        // given the current elapsed time and rank. The cleanup and result handling
                        // are the same as for a normal finish.
                        if (wasKeyPressed(256)) {
                            battleField.cars[playerSlot].finished = true;
                            raceTimes[playerSlot] = battleField.elapsed;
                            racePlaces[playerSlot] = battleField.cars[playerSlot].rank;
                            GfxUtil.setPlayMode(5);
                            battleField.release();
                            sprites.releaseImages();
                            if (replayActive) {
                                switchState(10);
                            } else {
                                if (raceMode == 0) {
                                    if (racePlaces[playerSlot] < GameConfig.qualifyPlaces[stageIndex] && GameData.retriesLeft > 0) {
                                        GameData.retriesLeft--;
                                    }
                                } else {
                                    pkFlag = false;
                                }
                                resultTimer = 0;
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
                            if (wasKeyPressed(4097)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = 3;
                                }
                                refreshUpgradeText();
                                break handled;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++selectedIndex > 3) {
                                    selectedIndex = 0;
                                }
                                refreshUpgradeText();
                                break handled;
                            }
                            if (!wasKeyPressed(32784) && !wasKeyPressed(32)) {
                                if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                    return;
                                }
                                // Both player data and settings are saved before leaving the
                                // upgrade screen.
                                savePlayerData();
                                saveSettings();
                                if (stateIndex > 0) {
                                    popState(true);
                                    break handled;
                                }
                                switchState(15);
                                break handled;
                            }
                            // The upgrade is only bought when the third text line shows the buy
                            // label (upgradeActionLabels[6]). The cost is read from the row's
                            // current level before that level goes up.
                            if (textLines[2].equals(GameConfig.upgradeActionLabels[6])) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    // Each hash is rewritten from the new amount in the same step
                                    // as the subtraction. Both costs are read at the old level,
                                    // and the level only goes up after both have been paid.
                                    GameData.goldHash = new Md5Digest()
                                            .digest(new StringBuffer().append("G").append(GameData.gold - GameConfig.upgradeGoldCosts[selectedIndex][GameData.upgradeLevels[selectedIndex]]).toString());
                                    GameData.gold -= GameConfig.upgradeGoldCosts[selectedIndex][GameData.upgradeLevels[selectedIndex]];
                                    GameData.badgeHash = new Md5Digest()
                                            .digest(new StringBuffer().append("M").append(GameData.badges - GameConfig.upgradeBadgeCosts[selectedIndex][GameData.upgradeLevels[selectedIndex]]).toString());
                                    GameData.badges -= GameConfig.upgradeBadgeCosts[selectedIndex][GameData.upgradeLevels[selectedIndex]];
                                    GameData.upgradeLevels[selectedIndex]++;
                                    refreshUpgradeText();
                                    break handled;
                                }
                                // A hash mismatch resets all player data and shows a dialog in
                                // sub-step 201.
                                resetPlayerData();
                                dialogLines = GfxUtil.wrapText("\u53d1\u73b0\u4f5c\u5f0a\u884c\u4e3a\uff01", 140, true);
                                subState = 201;
                                break handled;
                            }
                            if (!textLines[2].equals(GameConfig.upgradeActionLabels[7]) && !textLines[2].equals(GameConfig.upgradeActionLabels[11]) && textLines[2].equals(GameConfig.upgradeActionLabels[12])) {
                                break handled;
                            }
                            return;
                        case 1:
                            // Key 32 opens the shop on the exchange row (exchangeIndex 3) when the
                            // player has at least one badge. With no badges, a dialog is shown
                            // instead.
                            if (wasKeyPressed(32)) {
                                if (GameData.badges > 0) {
                                    exchangeIndex = 3;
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
                            if (wasKeyPressed(4097)) {
                                if (--listIndex < 0) {
                                    if (listCount <= listVisible) {
                                        listIndex = listCount - 1;
                                    } else {
                                        listIndex = 0;
                                    }
                                }
                                if (listIndex - listScroll < 0) {
                                    listScroll--;
                                    break handled;
                                }
                                return;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++listIndex > listCount - 1) {
                                    if (listCount <= listVisible) {
                                        listIndex = 0;
                                    } else {
                                        listIndex = listCount - 1;
                                    }
                                }
                                if (listIndex - listScroll > listVisible - 1) {
                                    listScroll++;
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
                            // An empty slot can be used straight away. A used slot first asks in
                            // sub-step 2 before it is overwritten.
                            if (GameData.replaySlots[listIndex][1].equals("\uff08\u65e0\u8bb0\u5f55\uff09")) {
                                subState = 1;
                                break handled;
                            }
                            subState = 2;
                            break handled;
                        // Sub-step 1 waits one frame and then moves to 3, so the current screen is
                        // drawn before the save starts.
                        case 1:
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
                            // are then saved with saveReplayList. They hold the mode tag, the
                            // stage name with the track number (1-based), the place (also
                            // 1-based), and the time.
                            saveReplay(listIndex);
                            if (raceMode == 0) {
                                GameData.replaySlots[listIndex][0] = new StringBuffer().append("\u5f55\u50cf").append(listIndex + 1).append(": ")
                                        .append("[\u5de1\u56de]").append(" ").append(GameConfig.stageNames[stageIndex]).append(trackIndex + 1).toString();
                            } else {
                                GameData.replaySlots[listIndex][0] = new StringBuffer().append("\u5f55\u50cf").append(listIndex + 1).append(": ")
                                        .append("[PK]").append(" ").append(GameConfig.stageNames[stageIndex]).append(trackIndex + 1).toString();
                            }
                            // The race time is stored in ticks. Multiplying by timeUnit (82) turns
                            // it into the unit that formatTime expects, so 100 ticks gives 8200.
                            GameData.replaySlots[listIndex][1] = new StringBuffer().append(GameConfig.placeTexts[0]).append(racePlaces[playerSlot] + 1).append(GameConfig.placeTexts[1]).append(" ")
                                    .append(GameConfig.timeTexts[0]).append(formatTime(raceTimes[playerSlot] * timeUnit, 2)).toString();
                            saveReplayList();
                            subState = 4;
                            break handled;
                        case 4:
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
                            if (wasKeyPressed(4097)) {
                                if (--listIndex < 0) {
                                    if (listCount <= listVisible) {
                                        listIndex = listCount - 1;
                                    } else {
                                        listIndex = 0;
                                    }
                                }
                                if (listIndex - listScroll < 0) {
                                    listScroll--;
                                    break handled;
                                }
                                break;
                            }
                            if (wasKeyPressed(262146)) {
                                if (++listIndex > listCount - 1) {
                                    if (listCount <= listVisible) {
                                        listIndex = 0;
                                    } else {
                                        listIndex = listCount - 1;
                                    }
                                }
                                if (listIndex - listScroll > listVisible - 1) {
                                    listScroll++;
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
                            if (!GameData.replaySlots[listIndex][1].equals("\uff08\u65e0\u8bb0\u5f55\uff09")) {
                                subState = 1;
                                break handled;
                            }
                            break;
                        case 1:
                            subState = 3;
                            break handled;
                        case 3:
                            // The replay is loaded into the race data, and the game then goes
                            // through the loading state (100) as it does for a normal race.
                            loadReplay(listIndex);
                            switchState(100);
                            break;
                        default:
                            break;
                    }
                    return;
                case 34:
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
                                savePlayerData();
                                saveSettings();
                                popState(true);
                                break handled;
                            }
                            lastInfoIndex = selectedIndex;
                            // Rows 0 to 2 show experience against the amount needed for the
                            // current level, plus how much is still missing. Rows 3 and 4 open the
                            // shop on its first row. Rows 5 and 6 open character and car selection
                            // on top of this screen.
                            switch (selectedIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.levelInfoTexts[0],
                                            new StringBuffer().append(GameData.experience).append("/").append(GameConfig.levelExperience[GameData.level]).toString(),
                                            GameConfig.levelInfoTexts[1], Integer.toString(GameConfig.levelExperience[GameData.level] - GameData.experience)}, 140, false, 0, 0, true);
                                    subState = 1;
                                    return;
                                case 3:
                                    exchangeIndex = 0;
                                    pushState(81);
                                    return;
                                case 4:
                                    exchangeIndex = 0;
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
                    if (!wasKeyPressed(32) && !wasKeyPressed(64) && !wasKeyPressed(32784)) {
                        break;
                    }
                    switchState(10);
                    return;
                case 40:
                    // volume setting
                    if (wasKeyPressed(16388)) {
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
                case 80:
                    if (wasKeyPressed(16388)) {
                        MoreGamesScreen.scroll(-1);
                        return;
                    }
                    if (wasKeyPressed(65544)) {
                        MoreGamesScreen.scroll(1);
                        return;
                    }
                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                            break;
                        }
                        popState(true);
                        return;
                    }
                    MoreGamesScreen.open(MainMidlet.instance);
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
                                exchangeAmount = 1;
                                refreshExchangeText();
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
                                exchangeAmount = 1;
                                refreshExchangeText();
                                break handled;
                            }
                            // Left and right, including held repeats, change exchangeAmount. It
                            // stays between 1 and 99.
                            if (!wasKeyPressed(16388) && !isKeyRepeated(16388, 8)) {
                                if (!wasKeyPressed(65544) && !isKeyRepeated(65544, 8)) {
                                    if (!wasKeyPressed(32) && !wasKeyPressed(32784)) {
                                        if (!wasKeyPressed(64) && !wasKeyPressed(128)) {
                                            return;
                                        }
                                        savePlayerData();
                                        popState(true);
                                        break handled;
                                    }
                                    exchangeIndex = selectedIndex;
                                    switch (selectedIndex) {
                                        case 0:
                                            // Opens character selection on the first locked one
                                            // out of 2 and 3. If both are owned, the last index
                                            // viewed is kept.
                                            if (!GameData.characterOwned[2]) {
                                                characterIndex = 2;
                                            } else if (!GameData.characterOwned[3]) {
                                                characterIndex = 3;
                                            }
                                            pushState(12);
                                            return;
                                        case 1:
                                            // Opens car selection on the first locked car out of 1
                                            // to 3.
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
                                            // Each badge is worth 8000 gold, so 3 badges show as
                                            // 24000 gold in the prompt.
                                            if (GameData.badges > 0) {
                                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(exchangeAmount)
                                                        .append("\u5fbd\u7ae0").toString(), "\u5151\u6362",
                                                        new StringBuffer().append(8000 * exchangeAmount).append("\u91d1\u5e01")
                                                        .toString(), "\u662f\u5426\u5151\u6362\uff1f"}, 140, false, 0,
                                                        0, true);
                                                subState = 1;
                                                return;
                                            }
                                            dialogLines = GfxUtil.wrapTextLines(GameConfig.noBadgeTexts, 140, false, 0, 0, true);
                                            subState = 201;
                                            return;
                                        case 3:
                                            // The gold-to-badge prompt needs more than 8000 gold.
                                            // Exactly 8000 is not enough here.
                                            if (GameData.gold > 8000) {
                                                dialogLines = GfxUtil.wrapTextLines(new String[]{new StringBuffer().append(8000 * exchangeAmount)
                                                        .append("\u91d1\u5e01").toString(), "\u5151\u6362",
                                                        new StringBuffer().append(exchangeAmount).append("\u5fbd\u7ae0").toString(),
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
                                if (exchangeAmount < 99) {
                                    switch (selectedIndex) {
                                        case 3:
                                            // The amount only goes up while the next step is still
                                            // affordable. For row 4 that means gold of at least
                                            // 8000 times the new amount, so going to 3 needs at
                                            // least 24000 gold.
                                            if (GameData.badges >= exchangeAmount + 1) {
                                                exchangeAmount++;
                                            }
                                            break;
                                        case 4:
                                            if (GameData.gold >= 8000 * (exchangeAmount + 1)) {
                                                exchangeAmount++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    refreshExchangeText();
                                    break handled;
                                }
                                return;
                            }
                            if (exchangeAmount > 1) {
                                exchangeAmount--;
                                refreshExchangeText();
                                break handled;
                            }
                            return;
                        case 1:
                            // badges to gold, capped at 10000000 gold
                            if (wasKeyPressed(32)) {
                                if (new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold).toString()).equals(GameData.goldHash)
                                        && new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges).toString())
                                        .equals(GameData.badgeHash)) {
                                    GameData.badgeHash = new Md5Digest().digest(new StringBuffer().append("M").append(GameData.badges - exchangeAmount).toString());
                                    GameData.badges -= exchangeAmount;
                                    GameData.goldHash = new Md5Digest()
                                            .digest(new StringBuffer().append("G")
                                            .append(Math.min(GameData.gold + exchangeAmount * 8000, 10000000)).toString());
                                    GameData.gold = Math.min(GameData.gold + exchangeAmount * 8000, 10000000);
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.exchangeDoneTexts[0],
                                            new StringBuffer().append("\u5fbd\u7ae0 -").append(exchangeAmount).toString(),
                                            new StringBuffer().append("\u91d1\u5e01 +").append(exchangeAmount * 8000).toString()},
                                            140, false, 0, 0, true);
                                    // Resets the amount to 1 and refreshes the shop text before
                                    // showing the result.
                                    exchangeAmount = 1;
                                    refreshExchangeText();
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
                                    GameData.badgeHash = new Md5Digest()
                                            .digest(new StringBuffer().append("M").append(Math.min(GameData.badges + exchangeAmount, 10000))
                                            .toString());
                                    GameData.badges = Math.min(GameData.badges + exchangeAmount, 10000);
                                    GameData.goldHash = new Md5Digest().digest(new StringBuffer().append("G").append(GameData.gold - exchangeAmount * 8000).toString());
                                    GameData.gold -= exchangeAmount * 8000;
                                    dialogLines = GfxUtil.wrapTextLines(new String[]{GameConfig.exchangeDoneTexts[0],
                                            new StringBuffer().append("\u91d1\u5e01 -").append(exchangeAmount * 8000).toString(),
                                            new StringBuffer().append("\u5fbd\u7ae0 +").append(exchangeAmount).toString()}, 140,
                                            false, 0, 0, true);
                                    exchangeAmount = 1;
                                    refreshExchangeText();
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
                    // Loading state. It waits until the race reaches phase 3 and then shows the
                    // race screen.
                    if (racePhase == 3) {
                        switchState(20);
                        return;
                    }
                    break;
                case 101:
                    // Waits for ready before handing control to state 0, which runs AppContext.
                    if (ready) {
                        switchState(0);
                        return;
                    }
                    break;
                case 200:
                    // Clears busy, which is the only thing state 200 does here.
                    busy = false;
                    break;
                default:
                    break;
            }
        }
    }
}
