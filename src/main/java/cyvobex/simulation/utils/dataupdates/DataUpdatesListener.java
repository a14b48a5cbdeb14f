package cyvobex.simulation.utils.dataupdates;

import aglobe.container.EventReceiver;

/**
 * Empty marker interface, to get an overview, which processes might depend on the results of this process.
 */
public interface DataUpdatesListener extends EventReceiver
{

}
