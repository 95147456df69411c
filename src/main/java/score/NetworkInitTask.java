/*
 * Background job that logs in to GameCenter, then waits one second; any exception is only printed.
 */
package score;

import com.calmero.open.GameCenter;

final class NetworkInitTask implements Runnable {
   NetworkInitTask(ScoreScene parent) {}

   public final void run() {
      try {
         GameCenter.login();
         Thread.sleep(1000L);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
