/*
 * Contract between the simulation manager and a load balancer. The balancer is initialized with
 * the known platforms, is told about platform, server and entity lifecycle events, and answers
 * count queries used for display. The manager periodically calls doBalancing with per-server loads
 * to obtain new world partitions. lock and unlock let callers guard the balancer's shared lists.
 */
package cyvobex.simulation.simulationmanager.balancer;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.simulationmanager.PlatformRecord;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.SimulationManagerAgent;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitionOwner;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.util.ArrayList;
import java.util.Collection;

public interface SimulationBalancerModule extends WorldPartitionOwner {

	public void init(SimulationManagerAgent owner, Collection<PlatformRecord> platforms,
			Configuration configuration);

	public void finish();

	/**
	 * Calls must be paired with unlock; SingleServerBalancerModule backs them with a
	 * ReentrantLock, so one thread may nest them.
	 */
	public void lock();

	public void unlock();

	public boolean hasOwnWorldPartition();

	public boolean simulationStart(boolean started);

	public void registerPlatform(PlatformRecord platform);

	public void shutdownPlatform(PlatformRecord platform);

	public void deregisterPlatform(PlatformRecord platform);

	public void coreNumbersUpdated();

	/**
	 * In SingleServerBalancerModule this returns false while the server is still being created and
	 * true once it runs.
	 */
	public boolean updateDess();

	public void desCreated(int serverId);

	public void desMarkedForRemoval(int serverID);

	public void desReadyForRemoval(int serverID);

	public ArrayList<ServerRecord> getCurrentServers();

	public void registerNewEntity(EntityRecord entity);

	public void entityLogout(String containerName);

	public void entityMigrated(int entityId, int destinationServerId);

	public int getNumberOfClientContainers(PlatformRecord platform);

	public int getNumberOfServerBehaviors(PlatformRecord platform);

	public int getNumberOfServerBehaviors(int serverId);

	public int getNumberOfDistributedServers(PlatformRecord platform);

	/**
	 * May return null when no new partitioning is to be published; SingleServerBalancerModule does
	 * so on every call after its first computation.
	 */
	public WorldPartitions doBalancing(LinkedHashMapIntegerObject<ServerLoad> serversComputationTime);

}
