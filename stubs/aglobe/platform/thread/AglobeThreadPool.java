// Stands in for the agent platform (in-process only).
package aglobe.platform.thread;

/** Threads of the platform. */
public final class AglobeThreadPool {
    /** Returns an unstarted daemon thread running r. */
    public static Thread getThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
