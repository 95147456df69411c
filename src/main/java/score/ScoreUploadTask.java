package score;

import com.calmero.open.GameCenter;

final class ScoreUploadTask implements Runnable {
   private final ScoreScene scene;

   ScoreUploadTask(ScoreScene scene) {
      this.scene = scene;
   }

   public final void run() {
      try {
         // Logs in and waits a second only when no connection object exists yet.
         if (!GameCenter.isConnected()) {
            GameCenter.login();
            Thread.sleep(1000L);
         }

         boolean ok = GameCenter.submitScore(ScoreScene.getScore(this.scene), ScoreScene.getName(this.scene));
         if (ok) {
            ScoreScene.setResult(this.scene, 1);
            System.out.println("\u4e0a\u4f20\u6392\u884c\u5206\u6570\uff1a" + ScoreScene.getScore(this.scene));
         } else {
            ScoreScene.setResult(this.scene, 2);
         }
         // The result is stored before the state changes, so state 35 always follows a recorded
         // result of 1 or 2. An exception counts as a failed upload.
         ScoreScene.setWaitState(this.scene, 35);
      } catch (Exception e) {
         e.printStackTrace();
         ScoreScene.setResult(this.scene, 2);
         ScoreScene.setWaitState(this.scene, 35);
      }
   }
}
