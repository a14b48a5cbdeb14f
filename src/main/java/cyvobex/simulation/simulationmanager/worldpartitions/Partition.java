/*
 * Serializable region that tests whether an entity position lies inside it.
 */
package cyvobex.simulation.simulationmanager.worldpartitions;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;

import java.io.Externalizable;

public interface Partition extends Externalizable {

	public boolean contains(GeneralEntityPositionData position);

}
