// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

import aglobe.container.transport.Address;

/** Told of containers starting and finishing. */
public interface ContainerHandler {
    void containerStarted(Address containerAddress);

    void containerFinished(String containerName);
}
