// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

/** Gives topics shells. */
public interface TopicsShellProvider {
    /** A new shell owned by the caller, who disposes it. */
    TopicsService.Shell getTopicsShell();
}
