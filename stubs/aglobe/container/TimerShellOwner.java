// Stands in for the agent platform (in-process only).
package aglobe.container;

import java.util.TimerTask;

/** An owner of topics shells and timed events. */
public interface TimerShellOwner extends EventReceiver {
    /** The container the owner runs in. */
    AgentContainer getContainer();

    /** Queues the task through addEvent once, after delayMs. */
    TimerTask scheduleEvent(Runnable e, long delayMs);
}
