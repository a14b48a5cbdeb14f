/*
 * Keeps the balancer's books on server and client platforms. It sizes the number of distributed
 * servers (DES agents) on each server platform from its core count. It gives each new entity's
 * behavior to the least loaded server and to the client platform with the most idle capacity per
 * entity, and it decides when the world partitions must be recomputed from ring buffers of
 * reported computation times. A server change runs in rounds: registration or core updates queue
 * platforms, and updateDess requests starts and removal marks. The callbacks desCreated and
 * desMarkedForRemoval drain the pending sets and call owner.desUpdated once both are empty, and
 * desReadyForRemoval finally drops each server. Several mutators hold the ReentrantLock, while
 * coreNumbersUpdated and updateDess synchronize on the instance monitor.
 */
package cyvobex.simulation.simulationmanager.balancer;

import aglobe.container.transport.Address;
import aglobe.service.topics.ContainerHandler;
import aglobe.service.topics.ContainerMonitor;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.Param;
import cyvobex.simulation.simulationmanager.PlatformRecord;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.SimulationManagerAgent;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdatesProvider;
import cyvobex.simulation.utils.visualization.DrawListener;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * Basic implementation of balancer for distributed servers operating in their own
 * AGLOBE containers and agents.
 */
public class DistributedServerBalancerModule implements SimulationBalancerModule {

 
    /** make logs? */
    private static final boolean DEBUG = false;
    /** limit for rebalancing */
    private static final long DO_REBALANCING_LIMIT_MILLIS = 10000;
    /** layer name */
    static final String LAYER_NAME = "wpart";
    /** size of the ring buffers of computation times */
    private static final int LOAD_BUFFER_SIZE = 10;
    /** last time of rebalancing */
    private long lastRebalancing = -1;

    private static int counter = 0;
    /** reference to the owner */
    private SimulationManagerAgent owner;
    /** reference to the original simulation configuration */
    private Configuration config;
    /** factor determine number of server for one core */
    private double serversPerCoreFactor = 1;
    /**
     * this is threshold factor of boundary of acceptance of actual load
     * value from the average value. Lower boundary is represented by
     * loadBoundaryLow * avgTime, where avgTime is an average computation time
     * of all servers
     */
    private double loadBoundaryLow = 0.8;
    /**
     * this is threshold factor of boundary of acceptance of actual load
     * value from the average value. Higher boundary is represented by
     * loadBoundaryHigh * avgTime, where avgTime is an average computation time
     * of all servers
     */
    private double loadBoundaryHigh = 1.2;
    /** is simulation finishing? */
    private boolean finishing = false;
    /** set of server platforms knowing by this balancer */
    private LinkedHashSet<PlatformRecord> serverPlatforms = new LinkedHashSet<PlatformRecord>();
    /** set of client platforms knowing by this balancer */
    private LinkedHashSet<PlatformRecord> clientPlatforms = new LinkedHashSet<PlatformRecord>();
    /**
     * set of platforms which are creating server containers. This set is used
     * to set proper serverContainerAddress after the container is open.
     */
    private LinkedHashMap<Address, PlatformRecord> platformsCreatingServerContainer = new LinkedHashMap<Address, PlatformRecord>();
    /** set of server platforms which should update number of servers */
    private LinkedHashSet<PlatformRecord> serverPlatformsToUpdate = new LinkedHashSet<PlatformRecord>();
    /** set of server platforms which should be removed */
    private LinkedHashSet<PlatformRecord> platformsToShutdown = new LinkedHashSet<PlatformRecord>();
    /** set of servers known by balancer */
    private LinkedHashMap<Integer, ServerRecord> currentServersById = new LinkedHashMap<Integer, ServerRecord>();
    /** cached list of current servers */
    private ArrayList<ServerRecord> currentServersSorted = null;
    /** sets of servers by platform */
    private LinkedHashMap<PlatformRecord, LinkedHashSet<ServerRecord>> currentServersByPlatform =
            new LinkedHashMap<PlatformRecord, LinkedHashSet<ServerRecord>>();
    /** set of ids of servers which should start on the platform */
    private LinkedHashMap<Integer, PlatformRecord> serversBeingStarted = new LinkedHashMap<Integer, PlatformRecord>();
    /** sets of ids of servers which should be started on each platform */
    private HashMap<PlatformRecord, LinkedHashSet<Integer>> platformsWithStartingServers = new HashMap<PlatformRecord, LinkedHashSet<Integer>>();
    /** set of ids of servers which should be removed sorted by id of servers */
    private LinkedHashSet<Integer> serversMarkingForRemoval = new LinkedHashSet<Integer>();
    /** map of all registered entities keyed by container names */
    private LinkedHashMap<String, EntityRecord> entities = new LinkedHashMap<String, EntityRecord>();
    /** map of all registered entities sorted by ids */
    private LinkedHashMapIntegerObject<EntityRecord> entitiesById = LinkedHashMapIntegerObject.getInstance();
    /** map of sets of entities sorted by client platforms */
    private LinkedHashMap<PlatformRecord, LinkedHashSet<EntityRecord>> entitiesByClientPlatform =
            new LinkedHashMap<PlatformRecord, LinkedHashSet<EntityRecord>>();
    /** number of behaviors registered to the servers on the platform */
    private LinkedHashMap<PlatformRecord, Integer> behaviorsByServerPlatform =
            new LinkedHashMap<PlatformRecord, Integer>();
    /** number of behaviors registered to the servers */
    private LinkedHashMap<Integer, Integer> behaviorsByServers =
            new LinkedHashMap<Integer, Integer>();
    /** cycling ring buffers of computation times for servers */
    private LinkedHashMap<Integer, ArrayBlockingQueue<Long>> serverLoadBuffers =
            new LinkedHashMap<Integer, ArrayBlockingQueue<Long>>();
    /** average loads of the servers keyed by server id */
    private LinkedHashMap<Integer, ServerLoad> serverAverageLoad =
            new LinkedHashMap<Integer, ServerLoad>();
    /** force recomputing partitions? */
    private boolean forceToComputePartitions = true;
    /** last positions received from VisioAgents */
    private OverallPositionUpdate lastPositions = null;
    /** positions listener */
    PositionUpdateListener positionListener;
    /** container monitor */
    private ContainerMonitor containerMonitor = null;
    /** lock */
    private ReentrantLock lock = new ReentrantLock();
    /** visual module for drawing partitions */
    private VisualModule visualModule;

    /** get set of all servers */
    @Override
    public ArrayList<ServerRecord> getCurrentServers() {
        // The list is built lazily from currentServersById in insertion order and is cached.
        // desCreated and desReadyForRemoval set the cache to null whenever the server map changes.
        // Callers get the cached list object itself, not a copy.
        if (currentServersSorted == null) {
            currentServersSorted = new ArrayList<ServerRecord>();
            for (ServerRecord sr : currentServersById.values()) {
                currentServersSorted.add(sr);
            }
        }
        return currentServersSorted;
    }

    @Override
    public void lock() {
        // The lock is reentrant, so desReadyForRemoval and entityLogout can call shutdownPlatform,
        // which locks again, while they already hold it.
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }

    /** Initialization of balancer */
    @Override
    public void init(final SimulationManagerAgent owner, Collection<PlatformRecord> platforms, final Configuration configuration) {

        // These preconditions are checked only when the JVM runs with assertions enabled.
        assert owner != null;
        assert platforms != null;
        assert configuration != null;
        assert configuration.getWorldDim() != null;

        this.owner = owner;
        this.config = configuration;

        // Makes the first doBalancing after init recompute the partitions regardless of the rate
        // limit.
        forceToComputePartitions = true;

        // A parameter is applied only when both its name and its declared type "Double" match. A
        // value that does not parse is logged and the default is kept (1, 0.8 or 1.2). If a name
        // appears twice, the later value wins.
        for (Param param : config.getParam()) {
            if (param.getName().equals("SERVERS_PER_CORE_FACTOR") && param.getType().equals("Double")) {
                try {
                    serversPerCoreFactor = Double.parseDouble(param.getValue());

                } catch (Exception ex) {
                    // skip error
                    owner.logWarning("Wrong format of global parameter: SERVERS_PER_CORE_FACTOR");
                }
            }

            if (param.getName().equals("RELATIVE_LOAD_BOUNDERY_LOW") && param.getType().equals("Double")) {
                try {
                    loadBoundaryLow = Double.parseDouble(param.getValue());

                } catch (Exception ex) {
                    // skip error
                    owner.logWarning("Wrong format of global parameter: RELATIVE_LOAD_BOUNDERY_LOW");
                }
            }

            if (param.getName().equals("RELATIVE_LOAD_BOUNDERY_HIGH") && param.getType().equals("Double")) {
                try {
                    loadBoundaryHigh = Double.parseDouble(param.getValue());

                } catch (Exception ex) {
                    // skip error
                    owner.logWarning("Wrong format of global parameter: RELATIVE_LOAD_BOUNDERY_HIGH");
                }
            }
        }


        //=================================================
        // start container monitor
        //=================================================
        try {
            // containerStarted completes the registration of remote server platforms, which
            // registerPlatform leaves in state startingServerContainer. containerFinished does
            // nothing here.
            containerMonitor = new ContainerMonitor(owner, new ContainerHandler() {

                @Override
                public void containerFinished(String containerName) {                   
                }

                @Override
                public void containerStarted(Address containerAddress) {

                    // Only addresses recorded by registerPlatform are handled, and each is removed
                    // so it is processed once. Containers started for any other reason are
                    // ignored.
                    if (platformsCreatingServerContainer.containsKey(containerAddress)) {

                        PlatformRecord platform = platformsCreatingServerContainer.remove(containerAddress);
                        // During finish() the new container is killed at once. The platform was
                        // never added to serverPlatforms, so finish() had no way to reach it.
                        if (finishing) {
                            platform.serverContainerAddress = containerAddress;
                            owner.killRemoteDesContainer(platform);
                            return;
                        }
                        if (platform.state != PlatformRecord.State.startingServerContainer) {
                            owner.logSevere("Platform in a wrong state: " + platform.state);
                            return;
                        }

                        // Performs the same bookkeeping as the local branch of registerPlatform:
                        // an empty server set, zero behaviors, and a place in the queue so the
                        // next updateDess starts its servers.
                        platform.serverContainerAddress = containerAddress;
                        platform.state = PlatformRecord.State.running;

                        serverPlatforms.add(platform);
                        currentServersByPlatform.put(platform, new LinkedHashSet<ServerRecord>());
                        behaviorsByServerPlatform.put(platform, 0);
                        serverPlatformsToUpdate.add(platform);
                    }

                }
            });
        } catch (Exception e1) {
            // A failure to create the monitor is only logged, and init goes on with
            // containerMonitor left null.
            owner.logSevere(ExceptionPrinter.toStringWithStackTrace(e1));
        }
        /*
         * set VISUAL support
         */
        try { // it is just supporting graphics which is not vital, 
            // anything can go wrong
            visualModule = new VisualModule(owner, "NON_RELATED", LAYER_NAME);
        } catch (Exception ex) {
            // Visualisation is optional. If creation fails, visualModule stays null, and the
            // updateGraphics call in doBalancing sits inside a try that ignores any exception.
            ex.printStackTrace();
        }

        /*
         * subscribe position listener
         */
        if (lastPositions != null) {
            // Releases a snapshot kept from an earlier init before a new listener takes over.
            lastPositions.release();
            lastPositions = null;
        }
        // The listener keeps only the newest OverallPositionUpdate and releases the one it
        // replaces. doBalancing passes this snapshot to the partition balance.
        positionListener = new PositionUpdateListener() {

            @Override
            public final void newPositionUpdate(OverallPositionUpdate posUpdate) {
                // Once finishing, each incoming update is released at once, so no snapshot is held
                // after finish() has released the last one.
                if (finishing) {
                    posUpdate.release();
                    return;
                }
                if (lastPositions != null) {
                    lastPositions.release();
                }
                lastPositions = posUpdate;
            }

            @Override
            public void addEvent(Runnable e) {
                // Events from the position provider are queued on the owner agent.
                owner.addEvent(e);
            }
        };
        PositionUpdatesProvider.subscribeVisio(positionListener);


        // register all platforms
        for (PlatformRecord p : platforms) {
            // Each platform goes through registerPlatform, so only platforms still in state init
            // are registered.
            registerPlatform(p);
        }
    }

    /** Closing balancer */
    @Override
    public final void finish() {

        // Set first, so container-start callbacks, position updates and coreNumbersUpdated that
        // arrive during shutdown are dropped or lead to kills.
        finishing = true;

        // On a local platform each DES agent is killed by id. On a remote platform the whole DES
        // container is killed, which takes its agents with it. Every member of serverPlatforms has
        // a currentServersByPlatform entry because the two are always added together.
        for (PlatformRecord pr : serverPlatforms) {
            if (pr.isLocal) {
                LinkedHashSet<ServerRecord> servers = currentServersByPlatform.get(pr);
                for (ServerRecord sr : servers) {
                    owner.killLocalDesAgent(sr.id);
                }
            } else {
                owner.killRemoteDesContainer(pr);
            }
        }
        // Servers requested by updateDess but not yet confirmed by desCreated are not in
        // currentServersByPlatform. Local ones are therefore killed here by id. Remote ones go
        // with their container in the loop above.
        for (PlatformRecord pr : platformsWithStartingServers.keySet()) {
            if (pr.isLocal) {
                LinkedHashSet<Integer> servers = platformsWithStartingServers.get(pr);
                for (Integer sr : servers) {
                    owner.killLocalDesAgent(sr);
                }
            } 
        }
        // Releases the position snapshot, the visual layer, the position subscription and the
        // container monitor. Each field is set to null, so a repeated finish() skips these steps.
        if (lastPositions != null) {
            lastPositions.release();
            lastPositions = null;
        }
        if (visualModule != null) {
            visualModule.dispose();
            visualModule = null;
        }
        if (positionListener != null) {
            PositionUpdatesProvider.unsubscribe(positionListener);
            positionListener = null;
        }

        if (containerMonitor != null) {
            containerMonitor.dispose();
            containerMonitor = null;
        }
    }

    /*
     * ============================================================================
     *
     * simulation control
     *
     * ============================================================================
     */
    /**
     *
     * System is ready to start simulation
     * 
     * @param started is really starting
     * 
     * @return should start
     */
    @Override
    public final boolean simulationStart(boolean started) {
        // For a real start, a recomputation of the partitions is forced, and the start is allowed
        // only with at least one client platform and at least one server platform. Remote server
        // platforms count only after their container has started.
        if (started) {
            forceToComputePartitions = true;
            if ((clientPlatforms.size() > 0) && (serverPlatforms.size() > 0)) {

                return true;
            } else {
                Logger.logSevere("Can't start simulation. Number of client platforms: "
                        + clientPlatforms.size() + ", server platforms: " + serverPlatforms.size());
                return false;
            }

        } else {
            // When not really starting, no platform check is made.
            return true;
        }
    }

    /*
     * ============================================================================
     *
     * platform control
     *
     * ============================================================================
     */
    /** Registering new platform. */
    @Override
    public void registerPlatform(PlatformRecord platform) {
        // Only platforms in state init are accepted. Any later call for the same record is logged
        // and ignored.
        if (platform.state != PlatformRecord.State.init) {

            owner.logSevere("Platform " + platform.name + " in a wrong state: " + platform.state);
            return;
        }

        // A platform can be both server and client, so the two branches below are independent. For
        // a remote server platform this state is then replaced by startingServerContainer.
        platform.state = PlatformRecord.State.running;
        if (platform.isServer()) {
            if (serverPlatforms.contains(platform)) {

                owner.logWarning("server platform " + platform.name + " is already registered");
            } else {
                // A local server platform needs no DES container. It becomes usable at once and is
                // queued for updateDess.
                if (platform.isLocal) {

                    platform.state = PlatformRecord.State.running;
                    serverPlatforms.add(platform);
                    currentServersByPlatform.put(platform, new LinkedHashSet<ServerRecord>());
                    behaviorsByServerPlatform.put(platform, 0);
                    serverPlatformsToUpdate.add(platform);
                } else {
                    // nonlocal platform
                    platform.state = PlatformRecord.State.startingServerContainer;
                    // The returned container address becomes the key that containerStarted later
                    // matches. Until then the platform is not in currentServersByPlatform, so
                    // coreNumbersUpdated and updateDess do not see it.
                    Address containerAdr = owner.createRemoteDesContainer(platform);
                    platformsCreatingServerContainer.put(containerAdr, platform);
                }
            }
        }
        if (platform.isClient()) {
            if (clientPlatforms.contains(platform)) {

                owner.logWarning("client platform " + platform.name + " is already registered");
            } else {
                clientPlatforms.add(platform);
            }
        }
        // Refreshes the owner's table view after the change.
        owner.fireTableDataChanged();
    }


    /**
     * Shutdown of some platform.
     */
    @Override
    public void shutdownPlatform(PlatformRecord platform) {
        // Shutdown runs in two phases. The first call marks the platform and schedules removal of
        // its servers or waits for its entities. Later calls from desReadyForRemoval (last server
        // gone) and entityLogout (an entity left a shutting-down client platform) find the
        // platform empty and complete the removal.
        lock();
        try {
            platform.state = PlatformRecord.State.shuttingDown;

            boolean readyToRemove = true;
            // for servers there must be no running servers to be removed

            if (platform.isServer()) {
                // While servers remain, the platform is queued so the next updateDess marks all of
                // them for removal. It is also dropped from serverPlatformsToUpdate, because
                // updateDess throws on any queued platform that is not running.
                if ((currentServersByPlatform.get(platform) != null)
                        && (currentServersByPlatform.get(platform).size() != 0)) {
                    platformsToShutdown.add(platform);
                    readyToRemove = false;
                }
                serverPlatformsToUpdate.remove(platform);
            }
            // for clients there must be no running clients
            if (platform.isClient()) {
                // A client platform cannot be removed while entities remain. entityLogout calls
                // this method again after each logout from it.
                if ((entitiesByClientPlatform.get(platform) != null)
                        && (entitiesByClientPlatform.get(platform).size() != 0)) {
                    readyToRemove = false;
                }
            }
            if (readyToRemove) {
                platform.state = PlatformRecord.State.readyToRemove;
                // When nothing remains, the platform container is killed if there is one;
                // otherwise the platform record is removed directly through the owner.
                if (platform.hasPlatformContainer()) {
                    owner.killPlatformContainer(platform);
                } else {
                    // no platform container, remove the record
                    owner.removePlatformRecord(platform);
                }
            } else {
                // kill the platform container if there is one
                if (platform.hasPlatformContainer()) {
                    // The platform container is killed even while servers or entities remain; the
                    // DES container and the agents are handled separately.
                    owner.killPlatformContainer(platform);
                }
            }
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    /**
     * Core number updated on some platform.
     */
    @Override
    public final synchronized void coreNumbersUpdated() {

        // After finish() no server changes are scheduled.
        if (finishing) {
            return;
        }

        for (Map.Entry<PlatformRecord, LinkedHashSet<ServerRecord>> entry : currentServersByPlatform.entrySet()) {
            PlatformRecord platform = entry.getKey();
            // Platforms being shut down are skipped, because updateDess requires every queued
            // platform to be in state running.
            if (platformsToShutdown.contains(platform) || platform.state == PlatformRecord.State.shuttingDown) {
                continue;
            }

            // The desired count is cores times factor, rounded, with a minimum of 1. Examples: 4
            // cores × 1.5 = 6.0 gives 6 servers; 1 core × 0.3 = 0.3 rounds to 0 and becomes 1.
            int serversNum = (int) Math.max(1, Math.round(platform.coresNumber * serversPerCoreFactor));

            LinkedHashSet<Integer> startingServers = platformsWithStartingServers.get(platform);
            int starting = 0;
            if (startingServers != null) {
                starting = startingServers.size();
            }
            // Running plus pending servers are compared with the target. For example, 3 running +
            // 0 starting against a target of 6 queues the platform; 3 + 3 against 6 does not.
            if (entry.getValue().size() + starting != serversNum) {

                serverPlatformsToUpdate.add(entry.getKey());
            }

        }
    }

    /*
     * ============================================================================
     *
     * server control
     *
     * ============================================================================
     */
    /** try to update nodes */
    @Override
    public final synchronized boolean updateDess() {

        // Returns true when nothing is queued. It returns false after it has started a round,
        // whose completion is later reported through owner.desUpdated.
        if ((serverPlatformsToUpdate.size() == 0)
                && (platformsToShutdown.size() == 0)) {
            return true;
        }

        forceToComputePartitions = true;

        LinkedList<ServerRecord> serversToShutdown = new LinkedList<ServerRecord>();

        // Every start from the previous round must already be confirmed by desCreated, otherwise
        // the method throws.
        if (platformsWithStartingServers.size() != 0) {
            throw new RuntimeException("serverPlatformsBeingStarted is not empty");
        }

        // A platform being shut down loses all its servers, whatever its core count.
        for (PlatformRecord platform : platformsToShutdown) {
            serversToShutdown.addAll(currentServersByPlatform.get(platform));
        }
        platformsToShutdown.clear();

        for (PlatformRecord platform : serverPlatformsToUpdate) {
            if (platform.state != PlatformRecord.State.running) {
                throw new RuntimeException("platform in a wrong state: " + platform.state);
            }
            // Same sizing formula as coreNumbersUpdated. Nothing is pending here, so comparing
            // with the running servers alone is enough.
            int desiredServersNum = (int) Math.max(1, Math.round(platform.coresNumber * serversPerCoreFactor));
            LinkedHashSet<ServerRecord> servers = currentServersByPlatform.get(platform);

            // New ids from owner.getNextDesID are recorded both per id and per platform.
            // desCreated removes each id from both records.
            if (desiredServersNum > servers.size()) {
                // start new DES on this platform
                int count = desiredServersNum - servers.size();
                LinkedHashSet<Integer> newServers = new LinkedHashSet<Integer>();
                for (int i = 0; i < count; i++) {
                    int id = owner.getNextDesID();
                    newServers.add(id);
                    serversBeingStarted.put(id, platform);
                }
                platformsWithStartingServers.put(platform, newServers);

            } else if (desiredServersNum < servers.size()) {
                // stop some DES on this platform
                int count = servers.size() - desiredServersNum;
                // The first servers in insertion order, i.e. the oldest on the platform, are
                // chosen. Example: 5 servers with a target of 3 gives count 2, so the first two
                // are chosen. count is at least 1 here, so decrementing before the test stops
                // after exactly count servers.
                for (ServerRecord server : servers) {
                    serversToShutdown.add(server);
                    if (--count == 0) {
                        break;
                    }
                }
            } else {
                // The platform was queued but its count already matches the target, so it is only
                // logged.
                Logger.logWarning("platform does not need to change number of servers, platform: "
                        + platform.name + ", servers: " + servers.size()
                        + ", desired: " + desiredServersNum + ", cores: " + platform.coresNumber);
            }
        }
        serverPlatformsToUpdate.clear();

        // remove servers
        for (ServerRecord sr : serversToShutdown) {
            // Removal takes two steps. The id waits in serversMarkingForRemoval until
            // desMarkedForRemoval confirms the mark, and the actual removal happens in
            // desReadyForRemoval. Meanwhile marked servers get no new behaviors and are left out
            // of the loads passed to balance.
            serversMarkingForRemoval.add(sr.id);
            sr.markForRemoval();
            owner.sendMarkDesForRemoval(sr.id);
        }

        // Now start the servers which are not started yet
        for (Map.Entry<Integer, PlatformRecord> entry : serversBeingStarted.entrySet()) {

            // serversBeingStarted and platformsWithStartingServers are filled and drained
            // together, and the latter was empty on entry. So this loop requests only the ids
            // added in this call.
            owner.createDesAgent(entry.getValue(), entry.getKey());
        }
        return false;
    }

    @Override
    public final void desCreated(int serverId) {
        lock();
        try {
            // The id must have been requested by updateDess for a platform that is still running,
            // otherwise the method throws. Both pending records are cleared for it.
            final PlatformRecord platform = serversBeingStarted.get(serverId);
            if (platform == null) {
                throw new RuntimeException("server " + serverId + " was not set for start");
            }
            if (platform.state != PlatformRecord.State.running) {
                throw new RuntimeException("platform in a wrong state: " + platform.state);
            }
            serversBeingStarted.remove(serverId);

            // refresh platformsWithStartingServers

            LinkedHashSet<Integer> newServers = platformsWithStartingServers.get(platform);
            if (newServers == null) {
                throw new RuntimeException("server " + serverId
                        + " was not set for start on the platform: " + platform.toString());
            }
            if (!newServers.remove(serverId)) {
                throw new RuntimeException("server " + serverId
                        + " was not set for start on the platform: " + platform.toString());
            }
            if (newServers.size() == 0) {
                platformsWithStartingServers.remove(platform);
            }

            // The confirmed server becomes current with zero behaviors, and the cached sorted list
            // is invalidated.
            final ServerRecord sr = new ServerRecord(serverId, platform);
            currentServersById.put(serverId, sr);
            LinkedHashSet<ServerRecord> platformServers = currentServersByPlatform.get(platform);
            if (platformServers == null) {
                throw new RuntimeException("platform does not contain any server: " + platform.toString());
            }
            platformServers.add(sr);

            currentServersSorted = null;

            behaviorsByServers.put(sr.id, 0);

            // The new server has no load entry yet, so this is the mean over the existing entries,
            // or 0 for the first server. Example: two servers with buffered sums 300 and 500 give
            // 800 / 2 = 400, and the new server starts at 400. Seeding the entry also matters
            // because registerNewEntity reads it without a null check.
            long totalAvg = recomputeAverageLoads();

            // init with total average load when server newly created
            serverAverageLoad.put(sr.id, new ServerLoad(sr.id, totalAvg));

            /*
             * inform GUI
             */
            owner.fireTableDataChanged();

            // The round ends only when no start and no removal mark is pending.
            // desMarkedForRemoval makes the same check, so whichever callback arrives last calls
            // owner.desUpdated.
            if (serversBeingStarted.size() == 0 && serversMarkingForRemoval.size() == 0) {
                if (platformsWithStartingServers.size() != 0) {
                    throw new RuntimeException("some platform still waiting for start");
                }
                owner.desUpdated();
            }
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    @Override
    public void desMarkedForRemoval(int serverID) {
        // Removing an id that is not pending changes nothing, but the completion check below still
        // runs.
        serversMarkingForRemoval.remove(serverID);
        if (serversBeingStarted.size() == 0 && serversMarkingForRemoval.size() == 0) {
            owner.desUpdated();
        }
    }

    @Override
    public void desReadyForRemoval(int serverID) {
        lock();
        try {
            // The server is dropped from every map, including its load buffer and average entry,
            // so it no longer counts in recomputeAverageLoads. Then the local agent is killed, or
            // a shutdown goes to the remote agent at the platform's DES container address.
            ServerRecord sr = currentServersById.get(serverID);

            if (sr == null) {
                throw new RuntimeException("des does not exist, id: " + serverID);
            }
            LinkedHashSet<ServerRecord> servers = currentServersByPlatform.get(sr.platform);
            if (!servers.remove(sr)) {
                throw new RuntimeException("server " + sr.id
                        + " was not set for removal on the platform: " + sr.platform.toString());
            }
            currentServersById.remove(sr.id);

            currentServersSorted = null;

            serverLoadBuffers.remove(sr.id);
            serverAverageLoad.remove(sr.id);
            if (sr.platform.isLocal) {
                owner.killLocalDesAgent(sr.id);
            } else {
                // send shutdown to the remote DES agent
                owner.killRemoteDesAgent(sr.platform.serverContainerAddress, sr.id);
            }

            // A platform loses its last server only when it is being shut down, since sizing never
            // drops below 1; any other state throws. The remote DES container is then killed, and
            // shutdownPlatform is called again. It now finds no servers and can finish the
            // removal.
            if (servers.size() == 0) {
                if (sr.platform.state != PlatformRecord.State.shuttingDown) {
                    throw new RuntimeException("platform in a wrong state: " + sr.platform.state);
                }
                // no server remaining on the platform, kill the container
                if (!sr.platform.isLocal) {
                    owner.killRemoteDesContainer(sr.platform);
                }
                shutdownPlatform(sr.platform);
            }
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    @Override
    public void deregisterPlatform(PlatformRecord platform) {
        // Final removal of a platform's records. A server platform must have no servers left,
        // otherwise the method throws.
        owner.logFine("deregister " + platform.name + ", cont: " + platform.address.getContainerName());



        if (serverPlatforms.remove(platform)) {
            if (currentServersByPlatform.get(platform).size() > 0) {

                throw new RuntimeException("platform to shut down still has some servers");
            }
            currentServersByPlatform.remove(platform);
            behaviorsByServerPlatform.remove(platform);
        }
        if (clientPlatforms.remove(platform)) {
            entitiesByClientPlatform.remove(platform);
        }
    }

    /*
     * ============================================================================
     *
     * entity connections handling
     *
     * ============================================================================
     */
    /**
     * Registrating new entity
     */
    @Override
    public final void registerNewEntity(EntityRecord entity) {
        lock();
        try {
            // For a duplicate container name, the new record replaces the old one in this map
            // after the error is logged.
            if (entities.put(entity.containerName, entity) != null) {
                owner.logSevere("entity " + entity.containerName + " is registered, trying reregister");
            }
            entitiesById.putUniqueKey(entity.id, entity);

            // start behavior on the server with the least average load

            ServerRecord minServer = null;
            long min = Long.MAX_VALUE;

            // Picks the server with the smallest average load, skipping servers marked for
            // removal. The strict comparison keeps the first in insertion order on ties. Example:
            // loads 400, 250, 250 select the second server.
            for (ServerRecord sr : currentServersById.values()) {

                if (sr.isMarkedForRemoval()) {
                    continue;
                }

                long load = serverAverageLoad.get(sr.id).getServerComputationTimeInNanos();
                if (load < min) {
                    minServer = sr;
                    min = load;
                }
            }


            // With no eligible server, serverId, behaviorRunning and serverPlatform are not set
            // here, and no counts change.
            if (minServer == null) {
                owner.logSevere("there is no _SERVER platform to start new behavior");
            } else {
                entity.serverId = minServer.id;
                entity.behaviorRunning = true;
                entity.serverPlatform = minServer.platform;

                // Per-server and per-platform behavior counts both rise by one. A missing entry
                // starts at 1.
                Integer count = behaviorsByServers.get(minServer.id);
                if (count == null) {
                    behaviorsByServers.put(minServer.id, 1);
                } else {
                    behaviorsByServers.put(minServer.id, count + 1);
                }
                count = behaviorsByServerPlatform.get(minServer.platform);
                if (count == null) {
                    behaviorsByServerPlatform.put(minServer.platform, 1);
                } else {
                    behaviorsByServerPlatform.put(minServer.platform, count + 1);
                }
            }

            // The client platform choice is delegated to an overridable method.
            PlatformRecord clientPlatform = selectClientPlatform(entity);

            if (clientPlatform == null) {
                owner.logSevere("there is no _CLIENT platform to start new behavior");
            } else {
                entity.clientPlatform = clientPlatform;
            }

            // If no client platform was found, the entity is filed under whatever clientPlatform
            // value it already held; LinkedHashMap accepts a null key.
            LinkedHashSet<EntityRecord> list = entitiesByClientPlatform.get(entity.clientPlatform);
            if (list == null) {
                list = new LinkedHashSet<EntityRecord>();
                entitiesByClientPlatform.put(entity.clientPlatform, list);
            }
            list.add(entity);
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    /**
     * method for extending by client gateway agent, here the client platform
     * with the highest idle rate per entity
     */
    protected PlatformRecord selectClientPlatform(EntityRecord entity) {

        // The platform with the highest idles per (entities + 1) wins. Platforms being shut down
        // are skipped, and ties keep the first in set order. Example: A with 4 idles and 1 entity
        // gives 4/2 = 2, B with 3 idles and 0 entities gives 3/1 = 3, so B is chosen. Starting at
        // -1 lets any non-negative rate win; the method returns null when no platform qualifies.
        PlatformRecord maxPlatform = null;
        double maxRate = -1;

        for (PlatformRecord pr : clientPlatforms) {
            if (pr.state == PlatformRecord.State.shuttingDown) {
                continue;
            }
            LinkedHashSet<EntityRecord> list = entitiesByClientPlatform.get(pr);
            int beh = 1;
            if (list != null) {
                beh = list.size() + 1;
            }

            double rate = pr.getIdles() / beh;
            if (rate > maxRate) {
                maxRate = rate;
                maxPlatform = pr;
            }
        }
        return maxPlatform;
    }

    /**
     * Logout agent from the system.
     */
    @Override
    public final void entityLogout(String containerName) {
        lock();
        try {
            EntityRecord er = entities.remove(containerName);
            if (er == null) {
                owner.logWarning("entity " + containerName + " is not registered, trying to unregister");
            } else {
                entitiesById.remove(er.id);
                // registerNewEntity always creates the set for the entity's client platform, so
                // this lookup finds it.
                entitiesByClientPlatform.get(er.clientPlatform).remove(er);
                // An entity registered while no server was there has no behaviour to count off.
                if (er.behaviorRunning) {
                    behaviorsByServers.put(er.serverId, behaviorsByServers.get(er.serverId) - 1);
                    behaviorsByServerPlatform.put(er.serverPlatform, behaviorsByServerPlatform.get(er.serverPlatform) - 1);
                }
                // Each logout from a shutting-down client platform retries shutdownPlatform. The
                // removal completes when the last entity has left.
                if (er.clientPlatform.state == PlatformRecord.State.shuttingDown) {
                    shutdownPlatform(er.clientPlatform);
                }
            }
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    /**
     * Update server regarding performed migration.
     */
    @Override
    public final void entityMigrated(int entityId, int destinationServerId) {
        lock();
        try {
            // Unknown entity ids are ignored. Otherwise one behavior count moves from the old
            // server and platform to the destination. The destination server must be in
            // currentServersById.
            EntityRecord er = entitiesById.get(entityId);
            if (er == null) {
                return;
            }

            behaviorsByServers.put(er.serverId, behaviorsByServers.get(er.serverId) - 1);
            behaviorsByServerPlatform.put(er.serverPlatform, behaviorsByServerPlatform.get(er.serverPlatform) - 1);

            er.serverId = destinationServerId;
            er.serverPlatform = currentServersById.get(destinationServerId).platform;

            behaviorsByServers.put(er.serverId, behaviorsByServers.get(er.serverId) + 1);
            behaviorsByServerPlatform.put(er.serverPlatform, behaviorsByServerPlatform.get(er.serverPlatform) + 1);
        } finally {
            unlock();
        }
        owner.fireTableDataChanged();
    }

    @Override
    public final int getNumberOfClientContainers(PlatformRecord platform) {
        // Each getter below returns 0 for a platform or server that has no entry.
        LinkedHashSet<EntityRecord> list = entitiesByClientPlatform.get(platform);
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public final int getNumberOfServerBehaviors(PlatformRecord platform) {
        Integer num = behaviorsByServerPlatform.get(platform);
        if (num == null) {
            return 0;
        } else {
            return num;
        }
    }

    @Override
    public final int getNumberOfServerBehaviors(int serverId) {
        Integer num = behaviorsByServers.get(serverId);
        if (num == null) {
            return 0;
        } else {
            return num;
        }
    }

    @Override
    public final int getNumberOfDistributedServers(PlatformRecord platform) {
        LinkedHashSet<ServerRecord> list = currentServersByPlatform.get(platform);
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    /*
     * ============================================================================
     *
     * balancing servers
     *
     * ============================================================================
     */
    /** recompute average loads and total average load */
    private long recomputeAverageLoads() {
        // For each buffered server, the stored value is the sum of up to 10 buffered times, not
        // their mean. The return value is the total of these sums divided by the number of load
        // entries. Example: buffers [100, 200] and [300] give 300 each, total 600, divided by 2 =
        // 300. Servers seeded in desCreated without a buffer keep their seed and still count in
        // the divisor.
        long totalLoad = 0;

        // Returns 0 before any division by zero. In that case no entries are created, even if
        // buffers exist.
        if (serverAverageLoad.size() == 0) {
            return 0;
        }

        for (Map.Entry<Integer, ArrayBlockingQueue<Long>> entry : serverLoadBuffers.entrySet()) {

            int id = entry.getKey();
            long loadSum = 0;
            for (Long load : entry.getValue()) {
                loadSum += load;
            }
            totalLoad += loadSum;

            ServerLoad avgLoad = serverAverageLoad.get(id);
            if (avgLoad == null) {
                avgLoad = new ServerLoad(id, loadSum);
                serverAverageLoad.put(id, avgLoad);
            } else {
                avgLoad.setServerComputationTimeInNanos(loadSum);
            }
        }
        return totalLoad / serverAverageLoad.size();
    }

    /** balance servers */
    @Override
    public final WorldPartitions doBalancing(LinkedHashMapIntegerObject<ServerLoad> serversComputationTime) {

        // Returns null when there is no server or when the partitions have not changed.
        if (currentServersById.size() == 0) {
            return null;
        }
        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<ServerLoad> iter = serversComputationTime.iterator();
        ServerLoad sl;

        // update buffers
        while ((sl = iter.next()) != null) {
            // Each server keeps a ring of its last LOAD_BUFFER_SIZE (10) measurements. When the
            // ring is full the oldest is dropped first, so add never fails on the bounded queue. A
            // server reporting for the first time gets a new buffer. The iterator signals its end
            // by returning null.
            ArrayBlockingQueue<Long> serverBuffer = serverLoadBuffers.get(sl.serverId);
            if (serverBuffer == null) {
                serverBuffer = new ArrayBlockingQueue<Long>(LOAD_BUFFER_SIZE);
                serverLoadBuffers.put(sl.serverId, serverBuffer);
            } else {
                if (serverBuffer.size() == LOAD_BUFFER_SIZE) {
                    serverBuffer.remove();
                }
            }
            serverBuffer.add(sl.getServerComputationTimeInNanos());
        }

        // check if recomputing of partitions is necessary
        if (!forceToComputePartitions
                && (System.currentTimeMillis() - lastRebalancing < DO_REBALANCING_LIMIT_MILLIS)) {
            // Unless forced, partitions are recomputed at most once per 10,000 ms. The initial
            // lastRebalancing of -1 never blocks, because init sets the force flag.
            return null;
        }

        if (forceToComputePartitions || (entities.size() > 0)) {
            // The force flag is set if any server's value lies outside [low, high] × mean.
            // Example: mean 1000 with factors 0.8 and 1.2 gives 800 and 1200, so a server at 750
            // or 1300 triggers it. Marked servers take part in this check, and the casts truncate.
            long totalAvg = recomputeAverageLoads();
            long actualLow = (long) (totalAvg * loadBoundaryLow);
            long actualHigh = (long) (totalAvg * loadBoundaryHigh);

            for (ServerLoad asl : serverAverageLoad.values()) {
                if (asl.getServerComputationTimeInNanos() < actualLow) {
                    forceToComputePartitions = true;
                    break;
                }
                if (asl.getServerComputationTimeInNanos() > actualHigh) {
                    forceToComputePartitions = true;
                    break;
                }
            }
        }

        boolean changes = false;

        if (forceToComputePartitions) {
            ArrayList<ServerLoad> avgLoad = new ArrayList<ServerLoad>();

            // Only servers not marked for removal are passed to balance. Every load entry must
            // belong to a registered server, otherwise the method throws. desReadyForRemoval
            // removes both together.
            for (Map.Entry<Integer, ServerLoad> entry : serverAverageLoad.entrySet()) {

                ServerRecord sr = currentServersById.get(entry.getKey());

                if (sr == null) {
                    throw new RuntimeException("server is not registered: " + entry.getKey());
                }

                if (!sr.isMarkedForRemoval()) {
                    avgLoad.add(entry.getValue());
                }
            }
            // balance reports whether the partitions changed. The timestamp is updated even
            // without changes, so the next unforced attempt waits the full limit.
            changes = owner.getWorldPartitions().balance(avgLoad, lastPositions);
            lastRebalancing = System.currentTimeMillis();
        }

        // Cleared after every pass that got past the rate limit, so a force applies to one
        // recomputation.
        forceToComputePartitions = false;
        
        if (changes) {
            try {
                // Graphics are produced on demand through the DrawListener from the current
                // partitions.
                visualModule.updateGraphics(null, new DrawListener() {

                    @Override
                    public Graphics drawGraphics() {
                        return owner.getWorldPartitions().getGraphics();
                    }
                });
            } catch (Exception ex) {
                // ignore, it is just visualistion
            }
            owner.fireTableDataChanged();
            // set up timestamp
            owner.getWorldPartitions().setTimestamp(owner.currentSimulationTimestamp);

            // The owner's partitions object is returned, stamped with the current simulation time.
            return owner.getWorldPartitions();
        }
        return null;
    }

    /** Whether the chosen implementation distributes also own partitions 
     * (to SERVERS, not to the client)
     */
    @Override
    public boolean hasOwnWorldPartition() {
        // Partitions go only to servers; the balancer keeps none of its own.
        return false;
    }
}
