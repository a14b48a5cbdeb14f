package cyvobex.simulation.utils.dataupdates.entitiesinfo;

import cyvobex.simulation.global.EntityRecord;

/**
 * Listener of the entities logging in and out of the simulation, whatever way each information arose.
 */
public interface EntitiesInfoListener extends EntitiesInfoFullListener
{
    /**
     * An entity logged in.
     * @param entityRecord record of the entity
     */
    public void entityLogin(EntityRecord entityRecord);

    /**
     * An entity logged out.
     * @param entityRecord record of the entity
     */
    public void entityLogout(EntityRecord entityRecord);

    /**
     * Discards the time and type, so an implementer needs only the short login method.
     */
    @Override
    public default void entityLogin(EntityRecord entityRecord, long simulationTimeMs,
        EntitiesInfoProvider.EntityInfoType type)
    {
        entityLogin(entityRecord);
    }

    /**
     * Discards the time and type, as for login.
     */
    @Override
    public default void entityLogout(EntityRecord entityRecord, long simulationTimeMs,
        EntitiesInfoProvider.EntityInfoType type)
    {
        entityLogout(entityRecord);
    }
}
