// Stands in for the agent platform (in-process only).
package aglobe.container;

/** Receives tasks to run in its own context; the receiver chooses the thread. */
public interface EventReceiver {
    /** Queues the task; it must not run inline. */
    void addEvent(Runnable e);
}
