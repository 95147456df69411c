/*
 * Holds shared game state as public static fields with no methods or access control. The arrays
 * have no initializer here, so they stay null until other code assigns them.
 */
package com;

public final class GameData {
   public static boolean isReady;
   public static int startTime;
   public static int elapsedTime;
   public static boolean isFinished;
   public static int badges;
   public static String badgeHash;
   public static boolean[] characterOwned;
   public static boolean[] carOwned;

   public static int gold;
   public static String goldHash;
   public static int profileCreated;
   public static int characterIndex;
   public static int carIndex;
   public static int[] upgradeLevels;

   public static boolean[] trackUnlocked;
   public static boolean[] trackCleared;
   public static String[][] replaySlots;
   public static int level;
   public static int highScore;
   public static String nickname;
   public static int experience;
   public static int maxRetries;
}
