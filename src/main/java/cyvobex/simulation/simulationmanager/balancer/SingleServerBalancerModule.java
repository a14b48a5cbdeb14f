/*
 * Balancer that runs the whole simulation on one server hosted by the single local platform. The
 * first updateDess call asks the owner to create that server, and desCreated records it and
 * switches to running. From then on registerNewEntity places every entity on it, and doBalancing
 * publishes the one-server partition only when a recomputation has been forced, returning null
 * otherwise. The entity maps and the server list are changed under the lock.
 */
package cyvobex.simulation.simulationmanager.balancer;

import aglobe.util.Logger;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.simulationmanager.PlatformRecord;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.SimulationManagerAgent;
import cyvobex.simulation.simulationmanager.worldpartitions.SingleWorldPartition;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class SingleServerBalancerModule implements SimulationBalancerModule {

	private SimulationManagerAgent owner;

	private enum State {
		init,
		startingServer,
		running;
	}

	/**
	 * Moves init to startingServer in updateDess and startingServer to running in desCreated;
	 * nothing moves it back.
	 */
	private State balancerState = State.init;

	/**
	 * Set by init, simulationStart(true) and updateDess, and cleared once doBalancing has
	 * published partitions.
	 */
	private boolean forceToComputePartitions = true;

	private WorldPartitions worldPartitions;

	private PlatformRecord localPlatform = null;
	/**
	 * Null until desCreated; registerNewEntity reads its id, so it requires the server to exist
	 * first.
	 */
	private ServerRecord localServer;
	private ArrayList<ServerRecord> currentServers = new ArrayList<ServerRecord>();
	/**
	 * Keyed by container name; entitiesById holds the same records keyed by entity id.
	 */
	private LinkedHashMap<String, EntityRecord> entities = new LinkedHashMap<String, EntityRecord>();
	private LinkedHashMap<Integer, EntityRecord> entitiesById = new LinkedHashMap<Integer, EntityRecord>();
	private ReentrantLock lock = new ReentrantLock();

	@Override
	public ArrayList<ServerRecord> getCurrentServers() {
		return currentServers;
	}

	@Override
	public void lock() {
		lock.lock();
	}

	@Override
	public void unlock() {
		lock.unlock();
	}


	@Override
	public void init(SimulationManagerAgent owner, Collection<PlatformRecord> platforms,
			Configuration configuration) {
		this.owner = owner;
		forceToComputePartitions = true;

		worldPartitions = new SingleWorldPartition();

		for (PlatformRecord p:platforms){
			registerPlatform(p);
		}
	}

	@Override
	public void finish() {
		if (localServer!=null){
			// Only a server that has been created is killed.
			owner.killLocalDesAgent(localServer.id);
		}
	}

	@Override
	public boolean simulationStart(boolean started) {
		if (started){
			forceToComputePartitions = true;
		}
		return true;
	}

	@Override
	public void registerPlatform(PlatformRecord platform) {
		owner.logInfo("register "+platform.name+", cont: "+platform.address.getContainerName());

		// A second local platform throws; remote platforms are accepted but host nothing here.
		if (platform.isLocal){
			// only one local platform is allowed
			if (localPlatform != null){
				throw new RuntimeException("local platform already registered");
			}
			localPlatform = platform;
		}else{
			// remote platforms are marked as running
			platform.state = PlatformRecord.State.running;
		}

		owner.fireTableDataChanged();
	}

	@Override
	public void shutdownPlatform(PlatformRecord platform) {
		// Only the local platform is refused; other platforms are silently ignored.
		if (platform == localPlatform){
			Logger.logSevere("Cannot shutdown platform");
		}
	}

	@Override
	public final void coreNumbersUpdated(){

	}

	@Override
	public final boolean updateDess() {
		// The first call requests the server with a fresh id and returns false; later calls return
		// false until desCreated sets running.
		if (balancerState == State.init){

			// create local server
			owner.createDesAgent(localPlatform, owner.getNextDesID());

			balancerState = State.startingServer;
			forceToComputePartitions = true;
			return false;
		}

		return balancerState == State.running;
	}

	@Override
	public final void desCreated(int serverId) {
		// A duplicate creation or one arriving outside startingServer is logged and dropped
		// without touching any state.
		if (localServer != null){
			Logger.logSevere("local server already created");
			return;
		}

		if (balancerState != State.startingServer){
			Logger.logSevere("balancer in a wrong state: " + balancerState);
			return;
		}

		lock();
		try{
			localServer = new ServerRecord(serverId, localPlatform);
			currentServers.add(localServer);
			balancerState = State.running;
			owner.desUpdated();
		}finally{
			unlock();
		}

		// Called after unlock so table listeners never run while the lock is held.
		owner.fireTableDataChanged();
	}

	@Override
	public void desMarkedForRemoval(int serverID) {
		// NOP
		Logger.logSevere("trying to remove server: " + serverID);
	}


	@Override
	public void desReadyForRemoval(int serverID) {
		// NOP
		Logger.logSevere("trying to remove server: " + serverID);
	}

	@Override
	public void deregisterPlatform(PlatformRecord platform) {
		// NOP
	}

	@Override
	public void registerNewEntity(EntityRecord entity) {
		// let's register it on the list of behaviours
		lock();
		try{
			// put overwrites an existing record with the same container name, so a re-registration
			// is logged but the new record still replaces it.
			if (entities.put(entity.containerName, entity) !=  null){
				owner.logSevere("entity "+entity.containerName+" is registered, trying reregister");
			}

			entitiesById.put(entity.id, entity);

			// Every entity is placed on the one server, with client and server platform both
			// local.
			entity.serverId = localServer.id;
			entity.behaviorRunning = true;
			entity.serverPlatform = localPlatform;
			entity.clientPlatform = localPlatform;
		}finally{
			unlock();
		}

		owner.fireTableDataChanged();
	}

	@Override
	public void entityLogout(String containerName) {
		lock();
		try{
			// Removal is by container name; the id map is cleaned only when the name was known.
			EntityRecord er = entities.remove(containerName);
			if (er == null){
				owner.logSevere("entity "+containerName+" is not registered, trying to unregister");
			}else{
				entitiesById.remove(er.id);
			}
		}finally{
			unlock();
		}

		owner.fireTableDataChanged();
	}

	@Override
	public void entityMigrated(int entityId, int destinationServerId) {
		// With a single server there is no destination to migrate to.
		throw  new RuntimeException("This cannot happen for SingleServerBalancerModule");
	}

	@Override
	public int getNumberOfClientContainers(PlatformRecord platform) {
		// Compares by identity, so only the registered local record matches; both counts equal the
		// entity total.
		if (platform == localPlatform){
			return entities.size();
		}
		return 0;
	}

	@Override
	public int getNumberOfServerBehaviors(PlatformRecord platform) {
		if (platform == localPlatform){
			return entities.size();
		}
		return 0;
	}

	@Override
	public int getNumberOfServerBehaviors(int serverId) {
		if (localServer == null){
			return 0;
		}

		if (serverId == localServer.id){
			return entities.size();
		}
		return 0;
	}

	@Override
	public int getNumberOfDistributedServers(PlatformRecord platform) {
		// Reports one server only after desCreated.
		if (platform == localPlatform && localServer!=null){
			return 1;
		}
		return 0;
	}

	@Override
	public WorldPartitions doBalancing(LinkedHashMapIntegerObject<ServerLoad> serversComputationTime){

		// The list stays empty until desCreated, so no partitions are published before the server
		// exists.
		if (currentServers.size() == 0) {
			return null;
		}

		if (forceToComputePartitions) {
			// and compute partitions

			if (localServer == null){
				throw new RuntimeException("there is no server");
			}

			ArrayList<ServerLoad> load = new ArrayList<ServerLoad>();
			// A server missing from the load map falls back to a fixed load; SingleWorldPartition
			// only reads the server id from it.
			ServerLoad sl = serversComputationTime.get(localServer.id);
			if (sl == null){
				sl = new ServerLoad(localServer.id, 1000L);
			}
			load.add(sl);

			// The result of balance is not used; the partition is published whenever recomputation
			// was forced.
			worldPartitions.balance(load, null);
			worldPartitions.setTimestamp(owner.currentSimulationTimestamp);
			forceToComputePartitions = false;
			return worldPartitions;
		}

		// Null tells the caller that the partitions are unchanged.
		return null;
	}

	@Override
	public boolean hasOwnWorldPartition() {
		return true;
	}
}
