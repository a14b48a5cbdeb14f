package cyvobex.simulation.global;

import aglobe.container.transport.Address;

import cyvobex.simulation.ontology.entity.EntityDescriptor;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;
import cyvobex.simulation.simulationmanager.PlatformRecord;

import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Record of one simulated entity: its name and descriptor, filled later by the simulation manager with the runtime
 * id, the placement of its behaviour and of its client container and its login state.
 */
public final class EntityRecord implements Serializable
{
    /**
     * Records are sent between platforms, so both sides need the same class version for this UID.
     */
    private static final long serialVersionUID = 15L;

    /** Runtime id of the entity, given by the simulation manager. */
    public int id;
    /** Name of the entity, also the name of its container. */
    public String containerName;
    /** Whether the entity is logged into the simulation. */
    public boolean isLogged;
    /** Id of the server running the behaviour of the entity. */
    public int serverId;
    /** Whether the behaviour of the entity is running. */
    public boolean behaviorRunning;
    /** Platform of the server running the behaviour. */
    public PlatformRecord serverPlatform;
    /** Platform of the client container of the entity. */
    public PlatformRecord clientPlatform;
    /** Address of the client container of the entity. */
    public Address address;
    /** Descriptor of the entity. */
    public EntityDescriptor entityDescriptor;

    /**
     * Record of a new entity; its descriptor is built from the arguments. A null map is taken as an empty one, so
     * the descriptor can always be written.
     *
     * @param containerName Name of the entity (and of its container).
     * @param typeDescriptor Descriptor of the entity type.
     * @param startTime Start time of the entity (ms).
     * @param confParamsString Configuration string parameters.
     * @param confParamsDouble Configuration double parameters.
     * @param confParamsInteger Configuration integer parameters.
     * @param confParamsBoolean Configuration boolean parameters.
     * @param confParamsLong Configuration long parameters.
     * @param confFiles Configuration files of the entity.
     * @param confObjects Configuration objects of the entity.
     */
    public EntityRecord(String containerName, EntityTypeDescriptor typeDescriptor, long startTime,
            LinkedHashMap<String, String> confParamsString, LinkedHashMap<String, Double> confParamsDouble,
            LinkedHashMap<String, Integer> confParamsInteger, LinkedHashMap<String, Boolean> confParamsBoolean,
            LinkedHashMap<String, Long> confParamsLong, LinkedHashMap<String, InputStream> confFiles,
            LinkedHashMap<String, Object> confObjects)
    {
        // The id, server, platforms, address and login state stay at their defaults (0, false,
        // null) until the simulation manager fills them.
        this.containerName = containerName;
        // Null maps become empty ones, so the descriptor never holds a null map.
        entityDescriptor = new EntityDescriptor(startTime, typeDescriptor, orEmpty(confParamsString),
                orEmpty(confParamsDouble), orEmpty(confParamsInteger), orEmpty(confParamsBoolean),
                orEmpty(confParamsLong), orEmpty(confFiles), orEmpty(confObjects));
    }

    private static <V> LinkedHashMap<String, V> orEmpty(LinkedHashMap<String, V> map)
    {
        // A given map is used as it is, so later changes by the caller show in the descriptor.
        return (map == null) ? new LinkedHashMap<String, V>() : map;
    }

    @Override
    public String toString()
    {
        // Leaves out the descriptor, the platforms and the address.
        return "EntityRecord id=" + id + " name=" + containerName + " logged=" + isLogged + " server=" + serverId;
    }
}
