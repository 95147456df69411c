package com;

import java.io.DataInputStream;

import geometry.Arch;
import geometry.Vector3;
import input.KeyListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.RecordStorage;

public final class GameCanvas
        extends Canvas
        implements GameConfig, KeyListener, Metrics, Runnable {

    public static long buildId = 82;
    public static long elapsedTime;
    private static String[] itemNames;
    public static String[] dialogLines;
    private static int selectedIndex;
    private static int badgeCount;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image backImage;
    public static int animTick;
    private static int spriteIndex;
    private static Arch[] animations;
    private static int animCount;
    private static int[] frameXs;
    private static int[] frameYs;
    public static int frameCounter;
    public static boolean replayActive;
    public static int currentScore;
    public static int coins;
    private static int lastLevelIndex;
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
    private static int extraExp;
    public static int difficultyIndex;
    public static int groupIndex;
    public static int groupRemainder;

    private static Image buildTrackImage(int level, int width, int height) {
        DataInputStream stream = null;
        try {
            // Tracks are stored three per group, so the file name is derived as group-stage, both
            // counted from one; level 4 loads "/track/2-2.bin" and level 0 loads "/track/1-1.bin".
            String path = "/track/" + (level / 3 + 1) + "-" + (level % 3 + 1) + ".bin";
            stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            spriteIndex = stream.readShort();
            animations = new Arch[spriteIndex];
            int i = 0;
            while (i < spriteIndex) {
                long long4 = stream.readInt();
                long long5 = stream.readInt();
                long long6 = stream.readInt();
                long long7 = stream.readInt();
                // Each Arch is built from the second pair of ints as its first point and the first
                // pair as its second; the y component is always zero, so the track lies flat in
                // the x-z plane.
                animations[i] = new Arch(new Vector3(long6, 0L, long7), new Vector3(long4, 0L, long5));
                // The count is read as a signed byte, so a stored value above 127 comes back
                // negative and its entries are not consumed.
                int edgeCount = stream.readByte();
                if (edgeCount > 0) {
                    // per-point extra data is skipped, only the points are needed here
                    for (int e = 0; e < edgeCount; e++) {
                        stream.readInt();
                        stream.readInt();
                        // The tag byte decides how many more bytes belong to this entry: tag 0
                        // carries 3 bytes, a short and a byte, tag 1 a byte, a short and a byte,
                        // and any other tag carries nothing. These reads must stay in this exact
                        // order, or every following record is misaligned.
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

        frameXs = new int[spriteIndex];
        frameYs = new int[spriteIndex];

        // The bounds are seeded from the first midpoint so they start inside the real range. The z
        // coordinate serves as the screen y.
        int minX = (int) animations[0].midpoint.x;
        int maxX = (int) animations[0].midpoint.x;
        int minY = (int) animations[0].midpoint.z;
        int maxY = (int) animations[0].midpoint.z;

        for (int i = 0; i < spriteIndex; i++) {
            frameXs[i] = (int) animations[i].midpoint.x;
            frameYs[i] = (int) animations[i].midpoint.z;
            if (frameXs[i] < minX) {
                minX = frameXs[i];
            }
            if (frameXs[i] > maxX) {
                maxX = frameXs[i];
            }
            if (frameYs[i] < minY) {
                minY = frameYs[i];
            }
            if (frameYs[i] > maxY) {
                maxY = frameYs[i];
            }
        }

        int spanW = maxX - minX;
        int spanH = maxY - minY;
        // This picks one integer scale divisor so the track fits inside the panel minus a 14+8
        // pixel horizontal and 10+8 pixel vertical margin. With a span of 880 by 400 in a 100 by
        // 80 panel, this gives max(880/78, 400/62) = max(11, 6) = 11. A track smaller than the
        // panel gives 0 here, and the division below then throws.
        animCount = Math.max(spanW / (width - 14 - 8), spanH / (height - 10 - 8));

        for (int i = 0; i < spriteIndex; i++) {
            // Each point is shifted so the minimum is at zero, divided by the scale, then centred.
            // In the example above, the scaled width 880/11 = 80 is offset by (100-80)/2 = 10.
            frameXs[i] = (frameXs[i] - minX) / animCount + (width - spanW / animCount) / 2;
            frameYs[i] = (frameYs[i] - minY) / animCount + (height - spanH / animCount) / 2;
        }

        int total = width * height;
        int[] pixels = new int[total];
        Image img = Image.createImage(width, height);
        Graphics gfx = img.getGraphics();
        drawFramedPanel(gfx, 0, 0, width, height, null, 0);

        gfx.setColor(0x15DD0B);
        for (int j = 0; j < spriteIndex - 1; j++) {
            gfx.drawLine(frameXs[j], frameYs[j], frameXs[j + 1], frameYs[j + 1]);
        }
        // This segment closes the loop from the last point back to the first, so the outline is
        // drawn as a closed circuit.
        gfx.drawLine(frameXs[spriteIndex - 1], frameYs[spriteIndex - 1], frameXs[0], frameYs[0]);

        gfx.setColor(0xFFFED0);
        // The 5x5 marker is centred on the first point, which is the start of the track.
        gfx.fillRoundRect(frameXs[0] - 2, frameYs[0] - 2, 5, 5, 1, 1);

        // white pixels become transparent
        img.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int k = 0; k < total; k++) {
            // Only the RGB bits are compared, so any fully white pixel left by the panel
            // background becomes a fully transparent 0. A track colour that is pure white would
            // vanish too.
            if ((pixels[k] & 0xFFFFFF) == 0xFFFFFF) {
                pixels[k] = 0;
            }
        }

        // The true argument makes createRGBImage keep the alpha channel, so the cleared pixels
        // stay see-through.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * This fills only the third line with a fixed hint for the chosen entry. For entries 2 and 3
     * the rate is 8000 coins per badge, so 3 badges show 24000 coins. An index outside 0 to 3
     * leaves the third line null.
     */
    private static void setStaticRewardHint() {
        itemNames = new String[3];
        itemNames[0] = "";
        itemNames[1] = "";
        switch (selectedIndex) {
            case 0:
                itemNames[2] = "24徽章开通特殊人物";
                break;
            case 1:
                itemNames[2] = "30徽章开通特殊车辆";
                break;
            case 2:
                itemNames[2] = badgeCount + "徽章" + "兑换" + (8000 * badgeCount) + "金币";
                break;
            case 3:
                itemNames[2] = (8000 * badgeCount) + "金币" + "兑换" + badgeCount + "徽章";
                break;
        }
    }

    private static void buildRewardLabels() {
        itemNames = new String[3];
        // An upgrade that is already at its cap shows only the maxed text, and its cost lines stay
        // blank.
        if (GameData.scoreDigits[selectedIndex] >= MAX_UPGRADE_LEVELS[selectedIndex]) {
            itemNames[0] = UPGRADE_TEXTS[selectedIndex] + UPGRADE_TEXTS[8];
            itemNames[1] = "";
            itemNames[2] = "";
            return;
        }
        itemNames[0] = UPGRADE_TEXTS[4] + UPGRADE_TEXTS[selectedIndex] + UPGRADE_TEXTS[5];
        // The cost line lists whichever of the coin and badge prices is non-zero. If both are
        // zero, itemNames[1] stays null.
        if (UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] > 0 && UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] > 0) {
            itemNames[1] = UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] + "金币" + "，" + UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] + "徽章";
        } else if (UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] > 0) {
            itemNames[1] = UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] + "金币";
        } else if (UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] > 0) {
            itemNames[1] = UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] + "徽章";
        }
        // Entry 3 is capped by GameData.selectedIndex/2 + 5. When the next level is above that
        // cap, the hint gives the requirement as (level-4)*2; for example, level 6 shows 4.
        if (selectedIndex == 3 && GameData.selectedIndex / 2 + 5 < GameData.scoreDigits[selectedIndex] + 1) {
            itemNames[2] = UPGRADE_TEXTS[9] + (GameData.scoreDigits[selectedIndex] - 4 << 1) + UPGRADE_TEXTS[10];
            return;
        }
        if (GameData.scoreDigits[selectedIndex] >= MAX_UPGRADE_LEVELS[selectedIndex]) {
            itemNames[2] = "";
            return;
        }
        // These checks run from most to least specific: both currencies short, then coins only,
        // then badges only. GameData.screenWidth is the balance compared with the coin price, and
        // GameData.currentScore is the balance compared with the badge price.
        if (GameData.screenWidth < UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]] && GameData.currentScore < UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]]) {
            itemNames[2] = UPGRADE_TEXTS[12];
            return;
        }
        if (GameData.screenWidth < UPGRADE_COIN_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]]) {
            itemNames[2] = UPGRADE_TEXTS[7];
            return;
        }
        if (GameData.currentScore < UPGRADE_BADGE_COSTS[selectedIndex][GameData.scoreDigits[selectedIndex]]) {
            itemNames[2] = UPGRADE_TEXTS[11];
            return;
        }
        itemNames[2] = UPGRADE_TEXTS[6];
    }

    /**
     * The booleans are read in the same interleaved order that savePlayerMain writes them: two
     * flags, then 4 pairs, then 12 pairs, 34 in all. Both methods must change together.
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
            GameData.screenWidth = ints[0];
            GameData.screenHeight = strings[0];
            GameData.isReady = booleans[idx++];
            GameData.startTime = ints[1];
            GameData.elapsedTime = ints[2];
            GameData.isFinished = booleans[idx++];
            GameData.currentScore = ints[3];
            GameData.playerName = strings[1];
            GameData.keyStates = new boolean[4];
            GameData.keyPressed = new boolean[4];
            for (int i = 0; i < 4; i++) {
                GameData.keyStates[i] = booleans[idx++];
                GameData.keyPressed[i] = booleans[idx++];
            }
            GameData.soundStates = new boolean[12];
            GameData.musicStates = new boolean[12];
            for (int i = 0; i < 12; i++) {
                GameData.soundStates[i] = booleans[idx++];
                GameData.musicStates[i] = booleans[idx++];
            }
        } else {
            RecordStorage.closeStore();
            GameData.screenWidth = 0;
            // The string fields hold a digest of a letter plus the matching int. They are
            // recomputed here so that each pair starts out consistent.
            GameData.screenHeight = new Md5Digest().digest("G" + GameData.screenWidth);
            GameData.isReady = false;
            GameData.startTime = 1;
            GameData.elapsedTime = 3;
            GameData.isFinished = false;
            GameData.currentScore = 0;
            GameData.playerName = new Md5Digest().digest("M" + GameData.currentScore);
            GameData.keyStates = new boolean[]{true, true, false, false};
            GameData.keyPressed = new boolean[]{true, false, false, false};
            GameData.soundStates = new boolean[12];
            GameData.musicStates = new boolean[12];
            for (int i = 0; i < 12; i++) {
                GameData.soundStates[i] = false;
                GameData.musicStates[i] = false;
            }
            GameData.soundStates[0] = true;
            GameData.imageCount = 1;
            GameData.imageIndex = 0;
            GameData.fontSize = 0;
            GameData.scoreDigits = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
            GameData.selectedIndex = 1;
            GameData.menuCount = 0;
            savePlayerMain();
            savePlayerAccount();
        }
    }

    /**
     * The order here is three ints, four upgrade levels, then two ints. It must match the 9 slots
     * written by savePlayerAccount.
     */
    public static void loadPlayerAccount() {
        System.out.println("loadPlayerAccount");
        if (RecordStorage.openStore("player_k3box")) {
            RecordStorage.load();
            int[] ints = RecordStorage.nextIntArray();
            RecordStorage.closeStore();
            int idx = 0;
            GameData.imageCount = ints[idx++];
            GameData.imageIndex = ints[idx++];
            GameData.fontSize = ints[idx++];
            GameData.scoreDigits = new int[4];
            for (int i = 0; i < 4; i++) {
                GameData.scoreDigits[i] = ints[idx++];
            }
            GameData.selectedIndex = ints[idx++];
            GameData.menuCount = ints[idx++];
        } else {
            RecordStorage.closeStore();
            // Defaults are applied only when isReady was loaded true. Otherwise, whatever values
            // are already in GameData are saved as they are.
            if (GameData.isReady) {
                GameData.imageCount = 1;
                GameData.imageIndex = 0;
                GameData.fontSize = 0;
                GameData.scoreDigits = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
                GameData.selectedIndex = 1;
                GameData.menuCount = 0;
            }
            savePlayerAccount();
        }
    }

    private static void savePlayerMain() {
        System.out.println("savePlayerMain");
        RecordStorage.openStore("player_k3");
        int[] ints = new int[4];
        // 34 = 2 single flags + 4*2 key flags + 12*2 sound/music flags.
        boolean[] booleans = new boolean[34];
        String[] strings = new String[2];
        int idx = 0;
        ints[0] = GameData.screenWidth;
        strings[0] = GameData.screenHeight;
        booleans[idx++] = GameData.isReady;
        ints[1] = GameData.startTime;
        ints[2] = GameData.elapsedTime;
        booleans[idx++] = GameData.isFinished;
        ints[3] = GameData.currentScore;
        strings[1] = GameData.playerName;
        for (int i = 0; i < 4; i++) {
            booleans[idx++] = GameData.keyStates[i];
            booleans[idx++] = GameData.keyPressed[i];
        }
        for (int i = 0; i < 12; i++) {
            booleans[idx++] = GameData.soundStates[i];
            booleans[idx++] = GameData.musicStates[i];
        }
        RecordStorage.addIntArray(ints);
        RecordStorage.addBooleanArray(booleans);
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    private static void savePlayerAccount() {
        System.out.println("savePlayerAccount");
        RecordStorage.openStore("player_k3box");
        int[] ints = new int[9];
        int idx = 0;
        ints[idx++] = GameData.imageCount;
        ints[idx++] = GameData.imageIndex;
        ints[idx++] = GameData.fontSize;
        for (int i = 0; i < 4; i++) {
            ints[idx++] = GameData.scoreDigits[i];
        }
        ints[idx++] = GameData.selectedIndex;
        ints[idx++] = GameData.menuCount;
        RecordStorage.addIntArray(ints);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    /**
     * The coin and score fields are reset together with their digest strings, and both stores are
     * rewritten so the two stay in step.
     */
    private static void resetPlayerData() {
        GameData.currentScore = 0;
        GameData.playerName = new Md5Digest().digest("M" + GameData.currentScore);
        GameData.screenWidth = 0;
        GameData.screenHeight = new Md5Digest().digest("G" + GameData.screenWidth);
        GameData.scoreDigits = new int[]{INITIAL_UPGRADE_LEVELS[0], INITIAL_UPGRADE_LEVELS[1], INITIAL_UPGRADE_LEVELS[2], INITIAL_UPGRADE_LEVELS[3]};
        savePlayerMain();
        savePlayerAccount();
    }

    private static void loadReplayInfo() {
        System.out.println("loadReplayInfo");
        if (RecordStorage.openStore("replay_info_k3")) {
            RecordStorage.load();
            String[] strings = RecordStorage.nextStringArray();
            RecordStorage.closeStore();
            GameData.menuLabels = new String[10][3];
            int idx = 0;
            // There are ten replay slots with three strings each, read in row order, matching the
            // 30-string layout of saveReplayInfo.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 3; j++) {
                    GameData.menuLabels[i][j] = strings[idx++];
                }
            }
        } else {
            RecordStorage.closeStore();
            GameData.menuLabels = new String[10][3];
            // The inner loop only repeats the same writes. Each slot gets a numbered name, a
            // placeholder status and no data reference.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 3; j++) {
                    GameData.menuLabels[i][0] = "录像" + (i + 1);
                    GameData.menuLabels[i][1] = "（无记录）";
                    GameData.menuLabels[i][2] = null;
                }
            }
            saveReplayInfo();
        }
    }

    private static void saveReplayInfo() {
        System.out.println("saveReplayInfo");
        RecordStorage.openStore("replay_info_k3");
        String[] strings = new String[30];
        int idx = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                strings[idx++] = GameData.menuLabels[i][j];
            }
        }
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    public static void loadQQInfo() {
        System.out.println("loadQQInfo");
        if (RecordStorage.openStore("QQInfo_k3")) {
            RecordStorage.load();
            int[] ints = RecordStorage.nextIntArray();
            String[] strings = RecordStorage.nextStringArray();
            RecordStorage.closeStore();
            GameData.resultText = strings[0];
            GameData.retryCount = ints[0];
        } else {
            RecordStorage.closeStore();
            GameData.resultText = "玩家";
            GameData.retryCount = 0;
            saveQQInfo();
        }
    }

    private static void saveQQInfo() {
        System.out.println("saveQQInfo");
        RecordStorage.openStore("QQInfo_k3");
        int[] ints = new int[]{GameData.retryCount};
        String[] strings = new String[]{GameData.resultText};
        RecordStorage.addIntArray(ints);
        RecordStorage.addStringArray(strings);
        RecordStorage.save();
        RecordStorage.closeStore();
    }

    private static void initTournament() {
        System.out.println("initTournament");
        // There are three difficulties per group, so group 2 remainder 1 gives row 7 of
        // TOURNAMENT_STAT_CAPS.
        difficultyIndex = groupIndex * 3 + groupRemainder;
        replayActive = false;
        bestScore = 0;
        frameCounter = 0;
        // currentScore is used here as the entrant count, six in all. One slot is taken by the
        // player and the other five are NPCs.
        currentScore = 6;
        extraExp = 0;
        choiceNames = new String[currentScore];
        enemyYs = new int[currentScore];
        enemyTypes = new int[currentScore];
        levelMap = new int[currentScore][4];
        itemXs = new int[currentScore];
        itemYs = new int[currentScore];
        // The player keeps the slot index from lastLevelIndex when it is non-negative; otherwise
        // the player takes slot 0.
        if (lastLevelIndex >= 0) {
            coins = lastLevelIndex;
        } else {
            coins = 0;
        }
        // idx counts only NPC entrants, so it picks the cap column 0 to 4 regardless of where the
        // player sits.
        int idx = 0;
        for (int i = 0; i < currentScore; i++) {
            if (i != coins) {
                int levelIdx;
                String name;
                boolean duplicate;
                // Names are drawn again until they are unique among the entrants. The stats come
                // from a separately drawn row, so name and stats need not match. This loops
                // forever if NPC_TABLE has fewer than five distinct names.
                do {
                    levelIdx = GfxUtil.randomRange(0, NPC_TABLE.length);
                    name = NPC_TABLE[GfxUtil.randomRange(0, NPC_TABLE.length)][0];
                    duplicate = false;
                    for (int j = 0; j < currentScore; j++) {
                        if (name.equals(choiceNames[j])) {
                            duplicate = true;
                        }
                    }
                } while (duplicate);
                choiceNames[i] = name;
                enemyYs[i] = Integer.parseInt(NPC_TABLE[levelIdx][5]);
                enemyTypes[i] = Integer.parseInt(NPC_TABLE[levelIdx][6]);
                // Column 7 is a hex string holding four 4-bit base stats from high to low nibble;
                // "1A3F" gives 1, 10, 3, 15. The type bonus is added to each.
                int mask = Integer.parseInt(NPC_TABLE[levelIdx][7], 16);
                levelMap[i][0] = (mask >> 12 & 15) + TYPE_STAT_BONUSES[enemyTypes[i]][0];
                levelMap[i][1] = (mask >> 8 & 15) + TYPE_STAT_BONUSES[enemyTypes[i]][1];
                levelMap[i][2] = (mask >> 4 & 15) + TYPE_STAT_BONUSES[enemyTypes[i]][2];
                levelMap[i][3] = (mask & 15) + TYPE_STAT_BONUSES[enemyTypes[i]][3];
                // bring the stat total into the cap range of this tournament slot
                while (true) {
                    int sum = levelMap[i][0] + levelMap[i][1] + levelMap[i][2] + levelMap[i][3];
                    if (sum > TOURNAMENT_STAT_CAPS[difficultyIndex][idx]) {
                        for (int k = 0; k < 4; k++) {
                            if (levelMap[i][k] > 0) {
                                levelMap[i][k]--;
                            }
                        }
                        continue;
                    }
                    if (sum < TOURNAMENT_STAT_CAPS[difficultyIndex][idx] - 8) {
                        if (sum != MAX_UPGRADE_LEVELS[0] + TYPE_STAT_BONUSES[enemyTypes[i]][0] + MAX_UPGRADE_LEVELS[1] + TYPE_STAT_BONUSES[enemyTypes[i]][1] + MAX_UPGRADE_LEVELS[2] + TYPE_STAT_BONUSES[enemyTypes[i]][2] + MAX_UPGRADE_LEVELS[3] + TYPE_STAT_BONUSES[enemyTypes[i]][3]) {
                            if (levelMap[i][0] < MAX_UPGRADE_LEVELS[0] + TYPE_STAT_BONUSES[enemyTypes[i]][0]) {
                                levelMap[i][0]++;
                            }
                            if (levelMap[i][1] < MAX_UPGRADE_LEVELS[1] + TYPE_STAT_BONUSES[enemyTypes[i]][1]) {
                                levelMap[i][1]++;
                            }
                            if (levelMap[i][2] < MAX_UPGRADE_LEVELS[2] + TYPE_STAT_BONUSES[enemyTypes[i]][2]) {
                                levelMap[i][2]++;
                            }
                            if (levelMap[i][3] < MAX_UPGRADE_LEVELS[3] + TYPE_STAT_BONUSES[enemyTypes[i]][3]) {
                                levelMap[i][3]++;
                            }
                            continue;
                        }
                    }
                    break;
                }
                // The experience pool grows by ten per NPC stat point.
                extraExp += (levelMap[i][0] + levelMap[i][1] + levelMap[i][2] + levelMap[i][3]) * 10;
                idx++;
            } else {
                choiceNames[coins] = GameData.resultText;
                enemyYs[coins] = GameData.imageIndex;
                enemyTypes[coins] = GameData.fontSize;
                for (int k = 0; k < 4; k++) {
                    levelMap[coins][k] = GameData.scoreDigits[k] + TYPE_STAT_BONUSES[enemyTypes[coins]][k];
                }
            }
            itemXs[i] = 0;
            itemYs[i] = 0;
        }
        gameSeed = System.currentTimeMillis();
        // Each entrant gets a buffer of 5000 ints.
        marks = new int[currentScore][5000];
    }

    private static void initPkVsNpc() {
        replayActive = false;
        bestScore = 0;
        frameCounter = 1;
        // Two entrants are set up when an NPC row is chosen. A playerLevel of -1 sets up a single
        // empty entrant and skips the NPC setup.
        if (playerLevel >= 0) {
            currentScore = 2;
        } else {
            currentScore = 1;
        }
        choiceNames = new String[currentScore];
        enemyXs = new int[currentScore];
        enemyYs = new int[currentScore];
        enemyTypes = new int[currentScore];
        levelMap = new int[currentScore][4];
        itemXs = new int[currentScore];
        itemYs = new int[currentScore];
        if (playerLevel == -1) {
            return;
        }
        System.out.println("initPK vs NPC");
        marks = new int[currentScore][5000];
        collisionMap = new int[currentScore][5000];
        // Column 8 of the NPC row decides the sides: a value of 0 puts the player in slot 1, and a
        // value of 1 puts the player in slot 0. The NPC always takes the other slot.
        coins = 1 - Integer.parseInt(NPC_TABLE[playerLevel][8]);
        choiceNames[coins] = GameData.resultText;
        enemyXs[coins] = GameData.selectedIndex;
        enemyYs[coins] = GameData.imageIndex;
        enemyTypes[coins] = GameData.fontSize;
        for (int k = 0; k < 4; k++) {
            levelMap[coins][k] = GameData.scoreDigits[k] + TYPE_STAT_BONUSES[enemyTypes[coins]][k];
        }
        itemXs[coins] = 0;
        itemYs[coins] = 0;
        choiceNames[1 - coins] = NPC_TABLE[playerLevel][0];
        enemyXs[1 - coins] = Integer.parseInt(NPC_TABLE[playerLevel][1]);
        enemyYs[1 - coins] = Integer.parseInt(NPC_TABLE[playerLevel][5]);
        enemyTypes[1 - coins] = Integer.parseInt(NPC_TABLE[playerLevel][6]);
        int mask = Integer.parseInt(NPC_TABLE[playerLevel][7], 16);
        levelMap[1 - coins][0] = (mask >> 12 & 15) + TYPE_STAT_BONUSES[enemyTypes[1 - coins]][0];
        levelMap[1 - coins][1] = (mask >> 8 & 15) + TYPE_STAT_BONUSES[enemyTypes[1 - coins]][1];
        levelMap[1 - coins][2] = (mask >> 4 & 15) + TYPE_STAT_BONUSES[enemyTypes[1 - coins]][2];
        levelMap[1 - coins][3] = (mask & 15) + TYPE_STAT_BONUSES[enemyTypes[1 - coins]][3];
        itemXs[1 - coins] = 0;
        itemYs[1 - coins] = 0;
        // The seed comes from the NPC row instead of the clock, so each NPC match replays the same
        // random sequence.
        gameSeed = Long.parseLong(NPC_TABLE[playerLevel][9]);
    }

}
