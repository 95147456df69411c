package com;

/**
 * The game's constants: texts, tables, colours, models and resource names. Tables indexed by group
 * have 4 rows (one per track group), by track 12 (3 tracks per group).
 */
public interface GameConfig {

    // Resources: image paths without ".png", sound names for "/sounds/<name>.mid" (0-3 race music
    // per group, 4 alternative race music, 5 menu, 6 win, 7 lose).
    String[] tileImagePaths = {"/imgs/tile0", "/imgs/tile1", "/imgs/tile2", "/imgs/tile3"};
    /**
     * One path per group, in the same order as tileImagePaths.
     */
    String[] backdropImagePaths = {"/imgs/bg0", "/imgs/bg1", "/imgs/bg2", "/imgs/bg3"};
    int[] backdropOffsetX = {0, 0, 0, 0};
    int[] backdropOffsetY = {0, 0, 0, 0};
    /**
     * Eight names: indexes 0-3 are the group music and 4-7 as listed above; the array order must
     * stay as it is.
     */
    String[] soundData = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7"};

    // Colours per group: grassland, desert, snow, city at night. groundColors fills the screen
    // below the horizon and skyColors above it; wallSideColors colours the vertical walls and
    // wallTopColors their flat tops.
    int[] groundColors = {0x4a9a3a, 0xd8b870, 0xe8f0f8, 0x505058};
    int[] skyColors = {0x78c8f0, 0xf0d890, 0xb0c8e0, 0x203050};
    /**
     * Two colours for each group, in the group order used by groundColors.
     */
    int[][] segmentColors = {{0x808080, 0x909090}, {0xa08860, 0xb09870}, {0x9098a8, 0xa0a8b8}, {0x404048, 0x505058}};
    int[] wallSideColors = {0xe04040, 0xc08040, 0x4080e0, 0xe0e040};
    int[] wallTopColors = {0xffffff, 0xf0e0c0, 0xffffff, 0x303030};

    // Models in unit coordinates (y up); the sprite's size scales them per axis. Faces are
    // triangles of vertex indices with one colour each.
    // Racer billboard: face 0 is v0, v1 on the ground and v2 on top, in that order.
    long[][] VERTICES = {{-1, 0, 0}, {1, 0, 0}, {0, 1, 0}};
    int[][] FACES = {{0, 1, 2}};
    /**
     * One colour per face of FACES.
     */
    int[] FACE_COLORS = {0};
    // Pickup billboard, also the dropped item (with FACES).
    long[][] kind10Verts = {{-1, 0, 0}, {1, 0, 0}, {0, 1, 0}};
    int[][] kind10Faces = {{0, 1, 2}};
    int[] kind10Colors = {0xffffff};
    // Roadside kind 0: a pyramid; kind 1: a tall pyramid on the same faces.
    long[][] kind1Verts = {{-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}, {0, 1, 0}};
    int[][] kind1Faces = {{0, 1, 4}, {1, 2, 4}, {2, 3, 4}, {3, 0, 4}};
    /**
     * Rows by group, with one colour per face of kind1Faces; the four sides alternate between two
     * shades.
     */
    int[][] kind1Colors = {{0x2e7d32, 0x1b5e20, 0x2e7d32, 0x1b5e20}, {0x8d6e63, 0x6d4c41, 0x8d6e63, 0x6d4c41},
            {0xfafafa, 0xcfd8dc, 0xfafafa, 0xcfd8dc}, {0x607d8b, 0x455a64, 0x607d8b, 0x455a64}};
    /**
     * The apex sits at y 3 instead of 1, so this pyramid is three times as tall.
     */
    long[][] kind2Verts = {{-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}, {0, 3, 0}};
    int[][] kind2Colors = {{0x66bb6a, 0x43a047, 0x66bb6a, 0x43a047}, {0xe6a23c, 0xc27c0e, 0xe6a23c, 0xc27c0e},
            {0x90caf9, 0x64b5f6, 0x90caf9, 0x64b5f6}, {0xffeb3b, 0xfbc02d, 0xffeb3b, 0xfbc02d}};
    // Kind 2: a bump across the road; v0-v1 of face 0 (its vertices 1 and 2) is the ground line a
    // racer bounces off.
    long[][] kind3Verts = {{-1, 0, -1}, {1, 0, -1}, {1, 1, 0}, {-1, 1, 0}, {-1, 0, 1}, {1, 0, 1}};
    /**
     * Six faces: two on the rising slope, two on the falling slope, and the two end triangles.
     */
    int[][] kind3Faces = {{3, 0, 1}, {3, 1, 2}, {2, 5, 4}, {2, 4, 3}, {0, 3, 4}, {1, 5, 2}};
    /**
     * All groups use the same colours; each pair of faces shares one shade.
     */
    int[][] kind3Colors = {{0xffc107, 0xffc107, 0xff9800, 0xff9800, 0xe65100, 0xe65100},
            {0xffc107, 0xffc107, 0xff9800, 0xff9800, 0xe65100, 0xe65100},
            {0xffc107, 0xffc107, 0xff9800, 0xff9800, 0xe65100, 0xe65100},
            {0xffc107, 0xffc107, 0xff9800, 0xff9800, 0xe65100, 0xe65100}};
    // Kind 3: a box.
    long[][] kind5Verts = {{-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}, {-1, 1, -1}, {1, 1, -1}, {1, 1, 1}, {-1, 1, 1}};
    /**
     * Ten faces: two triangles on each of the four sides, then two on the top. There is no bottom
     * face.
     */
    int[][] kind5Faces = {{0, 1, 5}, {0, 5, 4}, {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}, {4, 5, 6}, {4, 6, 7}};
    /**
     * For each group, the sides at -z and +z share one shade, the sides at -x and +x another, and
     * the top a third.
     */
    int[][] kind5Colors = {{0x795548, 0x795548, 0x5d4037, 0x5d4037, 0x795548, 0x795548, 0x5d4037, 0x5d4037, 0xa1887f, 0xa1887f},
            {0xbf8040, 0xbf8040, 0x9a6630, 0x9a6630, 0xbf8040, 0xbf8040, 0x9a6630, 0x9a6630, 0xd9a066, 0xd9a066},
            {0x78909c, 0x78909c, 0x546e7a, 0x546e7a, 0x78909c, 0x78909c, 0x546e7a, 0x546e7a, 0xffffff, 0xffffff},
            {0x9e9e9e, 0x9e9e9e, 0x757575, 0x757575, 0x9e9e9e, 0x9e9e9e, 0x757575, 0x757575, 0xbdbdbd, 0xbdbdbd}};
    // Kind 4: a tetrahedron, one colour set for all groups.
    long[][] kind6Verts = {{-1, 0, -1}, {1, 0, -1}, {0, 0, 1}, {0, 1, 0}};
    /**
     * Three faces around the apex; there is no base face.
     */
    int[][] kind6Faces = {{0, 1, 3}, {1, 2, 3}, {2, 0, 3}};
    /**
     * One colour per face of kind6Faces, shared by every group.
     */
    int[] kind6Colors = {0xff5722, 0xe64a19, 0xbf360c};

    // Projected heights in pixels that pick size level 1..6 of a billboard (below the first: not
    // drawn; 6 sequences per animation block).
    int[] DEPTH_LEVELS = {4, 8, 14, 22, 32, 44};

    // Race messages. Items by action id: 0 drop, 1 shield, 2 bullet, 3 flash, 4 drift.
    String[] ITEM_NAMES = {"天雷", "护盾", "灵弹", "闪光", "漂移"};
    String[] PHRASES = {"发射了", "对", "被", "施放了闪光", "踩中了", "挡住了", "发动了冲撞"};
    String[] ACTION_NOTES = {"放下了天雷，小心别被对手踩中！", "护盾已开启！", "灵弹已发射！", "闪光已施放！", "漂移加速！"};
    String[] TAUNTS = {"哎呀，被打中了！", "小心身后的对手！"};
    String[] WALL_NOTES = {"撞到障碍物了！"};
    String[] DRAG_NOTES = {"冰面路滑，小心驾驶！"};
    String[] HAZARD_NOTES = {"进入加速带，无法转向！"};
    String[] labelParts = {"你输给了", "，再接再厉！"};

    // Track groups and the tournament: places below rankThreshold[group] clear a track.
    String[] stageNames = {"草原", "沙漠", "雪山", "城市"};
    /**
     * One threshold per group in stageNames order; a lower value lets fewer places clear.
     */
    int[] rankThreshold = {3, 3, 2, 1};
    /**
     * One row per group, with three amounts falling from 300 to 100 in the first row.
     */
    int[][] rankGoldTable = {{300, 200, 100}, {500, 350, 200}, {800, 500, 300}, {1200, 800, 500}};
    String[] trackInfoParts = {"巡回赛规则：", "前", "第", "名晋级"};
    // Ticks for a score of 30000 and of 10000 on each track.
    int[][] LEVEL_TIME_LIMITS = {{300, 600}, {310, 620}, {320, 640}, {330, 660}, {340, 680}, {350, 700},
            {360, 720}, {370, 740}, {380, 760}, {390, 780}, {400, 800}, {410, 820}};
    // Stat-total cap of each of the 5 NPC entrants on each track.
    int[][] TOURNAMENT_STAT_CAPS = {{2, 3, 4, 5, 6}, {4, 5, 6, 7, 8}, {6, 7, 8, 9, 10}, {8, 9, 10, 11, 12},
            {10, 11, 12, 13, 14}, {12, 13, 14, 15, 16}, {14, 15, 16, 17, 18}, {16, 17, 18, 19, 20},
            {18, 19, 20, 21, 22}, {20, 21, 22, 23, 24}, {22, 23, 24, 25, 26}, {24, 25, 26, 27, 28}};

    // Opponents. Columns: name, level, score, track 0-11, time in ticks, head, body, base stats (4
    // hex nibbles), side (0 puts the player in slot 1), seed, challenge type.
    String[][] opponents = {
            {"小飞", "1", "8333", "0", "700", "0", "0", "1000", "1", "1001", "0"},
            {"阿虎", "2", "9032", "1", "680", "1", "1", "1100", "0", "1002", "0"},
            {"莉莉", "3", "9687", "2", "660", "2", "2", "1110", "1", "1003", "0"},
            {"大熊", "4", "11212", "3", "640", "3", "3", "1111", "0", "1004", "0"},
            {"闪电", "5", "13529", "4", "620", "0", "1", "2111", "1", "1005", "1"},
            {"老王", "6", "15714", "5", "600", "1", "2", "2211", "0", "1006", "1"},
            {"飞鱼", "8", "17777", "6", "580", "2", "3", "2221", "1", "1007", "1"},
            {"铁头", "10", "19729", "7", "560", "3", "0", "2222", "0", "1008", "1"},
            {"风子", "12", "21578", "8", "540", "0", "2", "3222", "1", "1009", "2"},
            {"火狐", "15", "23333", "9", "520", "1", "3", "3322", "0", "1010", "2"},
            {"冰冰", "18", "25000", "10", "500", "2", "0", "3332", "1", "1011", "2"},
            {"车神", "20", "26585", "11", "480", "3", "1", "3333", "0", "1012", "2"}};
    /**
     * Indexed by the challenge type column, which is 0, 1 or 2.
     */
    String[] challengeTypeNames = {"简单", "普通", "困难"};
    String[] challengeConfirmTexts = {"确定要挑战", "这位对手吗？"};

    // Stats: speed, acceleration, skill, handling. Upgrades cost gold and badges per level.
    int[] INITIAL_UPGRADE_LEVELS = {0, 0, 0, 0};
    /**
     * Ten levels per stat, matching the ten columns of the cost tables.
     */
    int[] MAX_UPGRADE_LEVELS = {10, 10, 10, 10};
    /**
     * Four rows of four values, one column per stat in the order above; every row adds 3 in total.
     */
    int[][] TYPE_STAT_BONUSES = {{2, 1, 0, 0}, {0, 2, 1, 0}, {0, 0, 2, 1}, {1, 0, 0, 2}};
    /**
     * One row per stat, all four the same, with one column for each of the ten levels.
     */
    int[][] UPGRADE_COIN_COSTS = {{500, 1000, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000},
            {500, 1000, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000},
            {500, 1000, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000},
            {500, 1000, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000}};
    /**
     * Badges are needed only in the last five columns.
     */
    int[][] UPGRADE_BADGE_COSTS = {{0, 0, 0, 0, 0, 1, 1, 2, 2, 3}, {0, 0, 0, 0, 0, 1, 1, 2, 2, 3},
            {0, 0, 0, 0, 0, 1, 1, 2, 2, 3}, {0, 0, 0, 0, 0, 1, 1, 2, 2, 3}};
    String[] UPGRADE_TEXTS = {"速度", "加速", "技巧", "操控", "升级", "一级", "按确定键升级", "金币不足",
            "已满级", "需要等级Lv.", "才能升级", "徽章不足", "金币和徽章都不足"};

    // Experience: levelExperience[i] is the least experience of level i + 1.
    int[] levelExperience = {0, 630, 2510, 5660, 10060, 15710, 22630, 30800, 40230, 50910, 62860, 76060,
            90510, 106230, 123200, 141430, 160910, 181650, 203650, 226910, 251420, 277190, 304220, 332510,
            362050, 392850, 424910, 458220, 492790, 528620, 565704};
    String[] levelInfoTexts = {"当前经验：", "升级还需经验："};
    /**
     * Keep these levels in step with the PK challenge line in aboutLines.
     */
    int[] medalLevels = {5, 10, 15, 20, 25, 30};
    String[] nextMedalTexts = {"升到Lv.", "可获得极速徽章"};

    // Characters (heads) and cars (bodies); characters 2 and 3 double experience and gold.
    String[] characterNames = {"阿杰", "小美", "大力", "星星"};
    String[] carNames = {"闪电号", "旋风号", "猛虎号", "飞鹰号"};
    String[] characterDescriptions = {"阿杰：热爱赛车的少年，驾驶技术全面。", "小美：开朗的女孩，最喜欢漂移过弯。",
            "大力：力大无穷，比赛获得的经验双倍。", "星星：精明的车手，比赛获得的金币双倍。"};
    String[] skinLabels = {"经验双倍", "金币双倍"};
    String[] unlockPromptTexts = {"解锁", "需要", "是否解锁？"};
    String[] purchaseDoneTexts = {"购买成功！"};
    String[] noBadgeTexts = {"您还没有徽章！"};
    String[] notEnoughBadgeTexts = {"徽章不足！", "您可以购买徽章，", "是否购买？"};
    String[] notEnoughGoldTexts = {"金币不足8000，", "无法兑换徽章！"};
    String[] exchangeDoneTexts = {"兑换成功！"};
    String[] statLabels = {"昵称：", "经验：", "等级：Lv.", "金币：", "徽章：", "形象：", "车辆："};

    // Results and replays.
    String[] placeTexts = {"第", "名"};
    String[] timeTexts = {"用时："};
    String[] resultTextParts = {"计时", "，按确定键开始比赛"};
    String[] resultTexts = {"挑战成功！", "挑战失败！", "获得经验", "获得金币", "获得徽章", "等级提升", "比赛结束！"};
    String[] resultLabels = {"用时：", "名次奖金：", "附加奖金：", "奖励金币：", "金币合计："};
    String[] bonusLabels = {"用时：", "", "经验：", "金币：", "分数：", "----奖励----"};
    /**
     * Every result menu has three entries; only the first one differs, so indexes 1 and 2 always
     * mean the same actions.
     */
    String[] clearMenu = {"下一赛道", "保存录像", "返回菜单"};
    String[] failMenu = {"重新比赛", "保存录像", "返回菜单"};
    String[] allClearMenu = {"全部通关", "保存录像", "返回菜单"};
    String[] resultMenu = {"挑战列表", "保存录像", "返回菜单"};
    String[] pkWinMenu = {"继续挑战", "保存录像", "返回菜单"};
    String[] pkLoseMenu = {"再次挑战", "保存录像", "返回菜单"};

    // Menus and panels.
    String[] menuItems = {"巡回赛", "PK挑战", "观看录像", "商店", "玩家信息", "车辆改装"};
    String[] opponentMenuItems = {"开始挑战", "返回列表"};
    String[] bonusMenuItems = {"购买角色", "购买车辆", "徽章换金币", "金币换徽章"};
    String[] pauseMenuLabels = {"继续游戏", "音乐设置", "帮助关于", "返回菜单"};
    String[] savingReplayTexts = {"正在保存录像，", "请稍候..."};
    String[] overwriteReplayTexts = {"该位置已有录像，", "是否覆盖？"};
    String[] replaySavedTexts = {"录像保存成功！"};
    String[] loadingReplayTexts = {"正在读取录像，", "请稍候..."};
    String[] noticeLines = {"正在提交成绩，", "请稍候..."};
    String[] pausedTexts = {"游戏暂停", "按左软键继续"};
    /**
     * The help text repeats rankThreshold, medalLevels and the item names; change it when they
     * change.
     */
    String[] aboutLines = {"【操作说明】", "上键/2键：增压", "左键/4键：左转", "右键/6键：右转", "下键/8键：刹车",
            "确定键/5键：使用道具", "1键/3键：切换道具", "左软键：暂停游戏", "右软键：暂停菜单", "【游戏说明】",
            "巡回赛：草原、沙漠、雪山、城市四组赛道，每组三条，每场三圈，名次越好奖金越多，取得规定名次可开启下一条赛道。",
            "PK挑战：与对手比赛两圈，击败对手可获得经验和金币，升到Lv.5、10、15、20、25、30可获得极速徽章。",
            "观看录像：比赛结束后可保存录像，观看时按确定键或5键切换车辆。", "商店：购买角色和车辆，徽章和金币可以互相兑换。",
            "车辆改装：花费金币和徽章提升速度、加速、技巧和操控。", "【道具说明】", "比赛中可收集天雷、护盾、灵弹、闪光、漂移，最多携带两个道具。"};
    String[] loadingTips = {"提示：收集道具可以攻击对手", "提示：改装车辆可以提高性能", "提示：PK挑战击败对手可以获得经验"};
}
