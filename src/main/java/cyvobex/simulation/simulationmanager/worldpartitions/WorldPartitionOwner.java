/*
 * Marker type with no methods, extended by balancer modules.
 */
package cyvobex.simulation.simulationmanager.worldpartitions;

public interface WorldPartitionOwner {

}
