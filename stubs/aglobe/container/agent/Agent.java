// Stands in for the agent platform (in-process only).
package aglobe.container.agent;

import aglobe.container.ElementaryEntity;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.util.Logger;

import java.io.Serializable;

/**
 * An agent: the platform creates it through its no-argument constructor and runs init on the agent's own thread
 * before the event queue.
 */
public abstract class Agent extends ElementaryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Runs first on the agent's thread; events queued meanwhile run after it returns. */
    public abstract void init(AgentInfo ai, int initState);

    /** Messages are not transported in this platform, so this is never called. */
    public abstract void handleIncomingMessage(Message m);

    /** Every agent keeps one thread here, so the flag changes nothing. */
    protected void setThreadPersistence(boolean persistent) {
    }

    /** The loader of the agent's class. */
    public ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    public void logSevere(String msg) {
        Logger.logSevere(getName() + ": " + msg);
    }

    public void logWarning(String msg) {
        Logger.logWarning(getName() + ": " + msg);
    }

    public void logInfo(String msg) {
        Logger.logInfo(getName() + ": " + msg);
    }

    public void logFine(String msg) {
        Logger.logFine(getName() + ": " + msg);
    }
}
