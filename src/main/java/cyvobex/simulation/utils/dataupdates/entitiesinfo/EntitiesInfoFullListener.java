package cyvobex.simulation.utils.dataupdates.entitiesinfo;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.utils.dataupdates.DataUpdatesListener;

/**
 * Listener of the entities logging in and out of the simulation, told also how each information arose.
 * The methods are called in the runnables given to {@link #addEvent(Runnable)}.
 */
public interface EntitiesInfoFullListener extends DataUpdatesListener
{
    /**
     * An entity logged in.
     * @param entityRecord record of the entity
     * @param simulationTimeMs simulation time of the login, -1 if unknown
     * @param type how the information arose
     */
    public void entityLogin(EntityRecord entityRecord, long simulationTimeMs,
        EntitiesInfoProvider.EntityInfoType type);

    /**
     * An entity logged out.
     * @param entityRecord record of the entity
     * @param simulationTimeMs simulation time of the logout, -1 if unknown
     * @param type how the information arose
     */
    public void entityLogout(EntityRecord entityRecord, long simulationTimeMs,
        EntitiesInfoProvider.EntityInfoType type);
}
