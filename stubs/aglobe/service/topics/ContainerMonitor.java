// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

import aglobe.container.ElementaryEntity;
import aglobe.container.transport.Address;
import aglobe.platform.Platform;

/** Reports the existing containers and every container start and end to a handler, through the owner's addEvent. */
public class ContainerMonitor {
    private final ContainerHandler forwarder;

    public ContainerMonitor(final ElementaryEntity owner, final ContainerHandler handler) {
        forwarder = new ContainerHandler() {
            @Override
            public void containerStarted(final Address containerAddress) {
                owner.addEvent(() -> handler.containerStarted(containerAddress));
            }

            @Override
            public void containerFinished(final String containerName) {
                owner.addEvent(() -> handler.containerFinished(containerName));
            }
        };
        Platform.addContainerHandler(forwarder);
    }

    /** Stops the reports; ones already queued may still arrive. */
    public void dispose() {
        Platform.removeContainerHandler(forwarder);
    }
}
