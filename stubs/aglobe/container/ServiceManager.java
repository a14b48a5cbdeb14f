// Stands in for the agent platform (in-process only).
package aglobe.container;

import aglobe.service.topics.TopicsService;

/** The services of a container. Only "topics" is offered. */
public class ServiceManager {
    ServiceManager() {
    }

    /**
     * Returns a new shell of the service for the owner, or null when the container has no such service.
     * A shell of an entity that the entity leaves open is disposed when the entity ends.
     */
    public Object getService(TimerShellOwner owner, String serviceName) {
        if (!"topics".equals(serviceName)) {
            return null;
        }
        TopicsService.Shell shell = TopicsService.getPlatformTopicsShell();
        if (owner instanceof ElementaryEntity) {
            ((ElementaryEntity) owner).addShell(shell);
        }
        return shell;
    }
}
