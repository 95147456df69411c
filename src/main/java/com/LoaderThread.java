package com;

final class LoaderThread extends Thread {
   LoaderThread(GameCanvas canvas) {
   }

   /**
    * racePhase becomes 3 only after load() returns.
    */
   public final void run() {
      GameCanvas.battleField.load();
      GameCanvas.racePhase = 3;
   }
}
