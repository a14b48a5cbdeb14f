package cyvobex.simulation.loadmanagement.manager;

import aglobe.container.ElementaryEntity;

/**
 * Access to the load manager service.
 */
public final class LoadManagerTools
{
    private LoadManagerTools()
    {
    }

    /**
     * Returns a new shell of the load manager service for the given entity.
     * @param owner entity using the shell
     */
    public static LoadManagerService.Shell getLoadManagerShell(ElementaryEntity owner)
    {
        // Each call builds a fresh shell, so disposing one releases only the callers waiting on
        // that shell.
        return new LoadManagerService.Shell();
    }
}
