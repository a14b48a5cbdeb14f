/*
 * Entity behaviour whose every hook does nothing: init reports success, no position is ever
 * produced, and the serialization hooks neither read nor write data.
 */
package cyvobex.simulation.simulationmanager;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.worlddimensions.WorldDimension;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Dummy behavior that does nothing
 *
 */
public class VoidBehaviour extends EntityBehaviour{

    @Override
    public void control(Object content, String reason) {
        // NOP
    }

    @Override
    public void dispose() {
        // NOP
    }

    @Override
    public void entityCrashed(EntityBehaviour otherObject, long fromTime) {
        // NOP
    }

    @Override
    public boolean init(ControlLink controlLink, EntityRecord entityRecord, WorldDimension worldDimesion)
            throws Exception {
        // Returns true so the caller treats initialization as successful even though nothing was
        // set up.
        return true;
    }

    @Override
    public GeneralEntityPositionData updateEntityPosition(long timeStep, long currentSimulationTimestamp) {
        // No position update is produced; every step returns null.
        return null;
    }


    /**
     * Nothing is read because writeExternalUser writes nothing, and the two hooks must stay
     * symmetric for the stream to line up.
     */
    @Override
    protected void readExternalUser(ObjectInput in) throws IOException, ClassNotFoundException {

    }

    @Override
    protected void writeExternalUser(ObjectOutput out) throws IOException {

    }

}
