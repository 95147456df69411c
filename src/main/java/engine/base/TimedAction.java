/*
 * Runs at most one queued action per tick: after prepare, a pendingId other than -1 is consumed,
 * executed and recorded as activeId; otherwise idleTicks grows.
 */
package engine.base;

public abstract class TimedAction {
    
    public int idleTicks;// ticks since the last executed action
    
    public int activeId = 0;
    public int pendingId = -1;

    public abstract void prepare();

    public abstract void execute(int id);

    public void tick() {
    	prepare();
        if (pendingId != -1) {
        	
            int action = pendingId;
            // Cleared before execute, so an action that queues another keeps it for the next tick.
            pendingId = -1;
            execute(action);
            activeId = action;
            System.currentTimeMillis();
            idleTicks = 0;
        } else {
            idleTicks++;
        }
    }
}
