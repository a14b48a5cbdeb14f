package cyvobex.simulation.simulationmanager;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.worlddimensions.WorldDimension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Server side simulation model of one entity, run by a DES server. The class is named by the SimulationClass of
 * the entity type and created through its public no-argument constructor. It moves between the servers in its
 * externalized form, which the user hooks fill.
 */
public abstract class EntityBehaviour implements Externalizable {

    /**
     * Called once when the behaviour is started for an entity.
     * @param controlLink link back to the entity
     * @param entityRecord record of the entity
     * @param worldDimension dimension of the simulated world
     * @return false if the behaviour cannot run
     * @throws Exception if the behaviour cannot be initialized
     */
    public abstract boolean init(ControlLink controlLink, EntityRecord entityRecord, WorldDimension worldDimension)
            throws Exception;

    /**
     * Makes one simulation step.
     * @param timeStep time since the previous step (ms)
     * @param currentSimulationTimestamp current simulation time (ms)
     * @return the new position, or null if the position is not updated
     */
    public abstract GeneralEntityPositionData updateEntityPosition(long timeStep, long currentSimulationTimestamp);

    /**
     * A command sent to the control topic of the entity.
     * @param content the command
     * @param reason reason of the topic (the sender)
     */
    public abstract void control(Object content, String reason);

    /**
     * The entity came within the crash range of another entity.
     * @param otherObject behaviour of the other entity (null if it runs on another server)
     * @param fromTime simulation time of the crash (ms)
     */
    public abstract void entityCrashed(EntityBehaviour otherObject, long fromTime);

    /**
     * Called when the behaviour is removed from the server.
     */
    public abstract void dispose();

    /**
     * Reads the state written by writeExternalUser.
     */
    protected abstract void readExternalUser(ObjectInput in) throws IOException, ClassNotFoundException;

    /**
     * Writes the state of the behaviour.
     */
    protected abstract void writeExternalUser(ObjectOutput out) throws IOException;

    /**
     * Final so the externalized form is always exactly what the user hooks write.
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // No base-class state is added, so readExternalUser must read the same fields in the same
        // order as writeExternalUser writes them.
        readExternalUser(in);
    }

    @Override
    public final void writeExternal(ObjectOutput out) throws IOException {
        writeExternalUser(out);
    }
}
