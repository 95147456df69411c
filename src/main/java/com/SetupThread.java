/*
 * Runs startup loading on its own thread. It initialises sounds, loads six images into GameCanvas
 * fields and calls three GameCanvas loaders. It then records the time taken since
 * GameCanvas.startTime and sets loadingDone only after all of this has finished.
 */
package com;

import app.moregame.GfxUtil;

final class SetupThread extends Thread {
   SetupThread(GameCanvas canvas) {
   }

   public final void run() {
      GfxUtil.initSounds(GameConfig.soundData);
      GameCanvas.softKeyImage = GfxUtil.loadImage("/imgs/anjian");
      GameCanvas.speakerImage = GfxUtil.loadImage("/imgs/laba");
      GameCanvas.digitImage = GfxUtil.loadImage("/imgs/shuzi1");
      GameCanvas.largeDigitImage = GfxUtil.loadImage("/imgs/shuzi2");
      GameCanvas.panelImage = GfxUtil.loadImage("/imgs/ui");
      GameCanvas.progressBarImage = GfxUtil.loadImage("/imgs/danqichao");
      GameCanvas.loadQQInfo();
      GameCanvas.loadMainPlayer();
      GameCanvas.loadPlayerAccount();
      GameCanvas.elapsedTime = System.currentTimeMillis() - GameCanvas.startTime;
      GameCanvas.loadingDone = true;
   }
}
