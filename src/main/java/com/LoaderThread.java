package com;

final class LoaderThread extends Thread {
   LoaderThread(GameCanvas canvas) {
   }

   /**
    * challengeMode becomes 3 only after load() returns.
    */
   public final void run() {
      GameCanvas.battleField.load();
      GameCanvas.challengeMode = 3;
   }
}
