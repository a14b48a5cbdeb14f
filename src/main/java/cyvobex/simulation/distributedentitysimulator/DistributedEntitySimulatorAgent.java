package cyvobex.simulation.distributedentitysimulator;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.SensorBase;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.simulationmanager.ControlLink;
import cyvobex.simulation.simulationmanager.EntityBehaviour;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.DataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One simulation server (DES). It runs the behaviours of the entities placed on it, steps them on every time tick
 * and publishes their positions and distances on its own topics. After each tick and on new world partitions it
 * hands the entities that lie in the partition of another server over to that server. It is started by the
 * simulation manager, with the name NAME_PREFIX followed by its server id.
 */
public class DistributedEntitySimulatorAgent extends Agent {

    private static final long serialVersionUID = 7413609287418522934L;

    /** Name of a DES agent without its server id. */
    public static final String NAME_PREFIX = "DistributedEntitySimulatorAgent";

    TopicsService.Shell topicsShell;
    /** Guards the sensor maps while a tick is processed. */
    final Lock agentEventLock = new ReentrantLock();

    private int serverId;
    private SensorProcessor sensorProcessor;
    private Configuration configuration;
    private WorldPartitions worldPartitions;

    private CoordinatedDataConsumer cdcTime;
    private CoordinatedDataConsumer cdcSystemClear;
    private CoordinatedDataConsumer cdcWorldPartition;
    private CoordinatedDataConsumer cdcConfigPreDeregister;
    private String configurationPostfix;
    /** Consumers still subscribing. */
    private int cdcToInit;
    private boolean notifierRegistered = false;

    private final LinkedHashMap<Integer, EntityRecord> entities = new LinkedHashMap<Integer, EntityRecord>();
    private final HashMap<String, EntityRecord> entitiesByName = new HashMap<String, EntityRecord>();
    private final LinkedHashMap<Integer, EntityBehaviour> behaviours = new LinkedHashMap<Integer, EntityBehaviour>();
    /** Positions of the entities of this server at the last tick. */
    private final LinkedHashMap<Integer, GeneralEntityPositionData> positions =
        new LinkedHashMap<Integer, GeneralEntityPositionData>();
    /** Time of the last tick, -1 before the first one. */
    private long lastTickTime = -1;
    private long tickStartNanos;
    /** Computation time of the tick so far; the waiting for the neighbour servers is not counted. */
    private long tickNanos;
    private boolean visioTick;
    private boolean processingTimeTick = false;

    /** Servers whose entities the distances cover besides the own ones. */
    private LinkedHashSet<Integer> neighbourServers = new LinkedHashSet<Integer>();
    private final HashMap<Integer, Object[]> neighbourPositions = new HashMap<Integer, Object[]>();
    private final LinkedHashSet<Integer> waitForNeighbours = new LinkedHashSet<Integer>();
    private boolean neighboursChanged = false;
    private TopicsHandler neighbourPositionsHandler;
    /** Ids of the neighbour entities whose records the sensor processor knows besides the own ones. */
    private final ArrayList<Integer> neighbourEntities = new ArrayList<Integer>();

    /** Entities migrated to this server while a tick is processed, taken in once the tick is done. */
    private final ArrayList<Object[]> incomingEntities = new ArrayList<Object[]>();

    private boolean markedForRemoval = false;
    private boolean readyForRemovalSent = false;

    public void init(AgentInfo agentInfo, int initState) {
        setThreadPersistence(true);
        topicsShell = (TopicsService.Shell) getContainer().getServiceManager().getService(this, "topics");
        if (topicsShell == null) {
            logSevere("Agent can run only on the topics enabled conatiner.");
            stop();
            return;
        }
        // The agent name must be NAME_PREFIX followed by a decimal id, e.g.
        // "DistributedEntitySimulatorAgent3" gives 3; any other suffix throws
        // NumberFormatException.
        serverId = Integer.parseInt(getName().substring(NAME_PREFIX.length()));
        sensorProcessor = new SensorProcessor(this, true);

        subscribe(ServerServerTopicConstants.TOPIC_DES_START_ENTITY_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                startEntity((EntityRecord) content);
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DES_REMOVE_ENTITY_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                removeEntity((String) content);
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DES_MARK_FOR_REMOVAL_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                markedForRemoval = true;
                // The mark is acknowledged first. The readiness check then runs at once, because a
                // server with no entities and no partition is already ready.
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_MARKED_FOR_REMOVAL, serverId);
                checkReadyForRemoval();
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DES_MIGRATE_ENTITY_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // A migration that arrives during a tick is buffered and taken in when the tick
                // completes, so the entity is not added while this server's entities are being
                // stepped and published.
                if (processingTimeTick) {
                    incomingEntities.add((Object[]) content);
                } else {
                    takeEntity((Object[]) content);
                }
            }
        });
        // the content of a resend request is the reply topic
        subscribe(ServerServerTopicConstants.TOPIC_POSITIONS_RESEND_REQ_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Null is sent before the first tick, when there are no positions yet.
                topicsShell.sendTopic((String) content, lastTickTime < 0 ? null : createPositionInfo());
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DISTANCES_RESEND_REQ_PREFIX + serverId, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                topicsShell.sendTopic((String) content, lastTickTime < 0 ? null : createDistanceInfo());
            }
        });
        // A single handler instance serves every neighbour position topic, so unsubscribeHandler
        // can remove it per topic. The server id is the topic suffix. The content is {tick time,
        // positions by entity id, entity records}.
        neighbourPositionsHandler = new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                int id = Integer.parseInt(topic.substring(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX.length()));
                neighbourPositions.put(id, (Object[]) content);
                // A message of an older tick is stored but only one stamped with the current tick
                // ends the wait for that server.
                if (processingTimeTick && (Long) ((Object[]) content)[0] == lastTickTime) {
                    waitForNeighbours.remove(id);
                    checkTimeTickCompleted();
                }
            }
        };

        // One count for each of the four consumers below; the configuration is requested only
        // after all of them are subscribed.
        cdcToInit = 4;
        SubscribeListener subscribeListener = new SubscribeListener() {
            @Override
            public void subscribtionCompleted() {
                cdcToInit--;
                requestConfiguration();
            }
        };
        cdcTime = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME,
                new DataListener() {
                    @Override
                    public void incomingData(Object data, String visioTick) {
                        processTimeTick((Long) data, Boolean.parseBoolean(visioTick));
                    }
                }, subscribeListener);
        cdcSystemClear = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR,
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String text) {
                        // Iterates over a copy because removeEntity removes from entities.
                        for (EntityRecord er : new ArrayList<EntityRecord>(entities.values())) {
                            removeEntity(er.containerName);
                        }
                        neighbourPositions.clear();
                        // Resetting the time makes the next tick step with a time step of 0 and
                        // makes the resend requests answer null.
                        lastTickTime = -1;
                    }
                }, subscribeListener);
        cdcWorldPartition = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.WORLD_PARTITION,
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String text) {
                        worldPartitions = (WorldPartitions) data;
                        neighboursChanged = true;
                        // During a tick, the migration waits for the end of the tick, where
                        // migrateEntities is called anyway.
                        if (!processingTimeTick) {
                            migrateEntities();
                        }
                    }
                }, subscribeListener);
        // The postfix names this agent's configuration topic and is passed as the reason of every
        // configuration request.
        configurationPostfix = "DES" + getAddress().getAddressId();
        cdcConfigPreDeregister = new CoordinatedDataConsumer(this,
                CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX
                        + configurationPostfix,
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String text) {
                        // The first configuration announces that the server is created. Later ones
                        // reset the sensor processor and add back the entities already on this
                        // server.
                        boolean first = configuration == null;
                        configuration = (Configuration) data;
                        if (first) {
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_CREATED, serverId);
                        } else {
                            // the sensor processor forgets its entities, they are added again
                            sensorProcessor.configurationUpdated();
                            for (EntityRecord er : entities.values()) {
                                sensorProcessor.entityAdded(er, null);
                            }
                        }
                    }
                }, subscribeListener);

        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                new TopicsSubscriptionNotifier() {
                    public void addEvent(Runnable event) {
                        DistributedEntitySimulatorAgent.this.addEvent(event);
                    }
                    public void noSubscriber(String topic) {
                    }
                    // Fires once the configuration side subscribes. The notifier is then
                    // deregistered, so subscribe is sent only once.
                    public void hasSubscriber(String topic) {
                        notifierRegistered = true;
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                                ServerServerTopicConstants.ConfigurationRequest.subscribe, configurationPostfix);
                        requestConfiguration();
                        topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, this);
                    }
                });
    }

    /** The configuration is requested once all the consumers are subscribed. */
    private void requestConfiguration() {
        // Called both when the notifier fires and when each consumer finishes subscribing;
        // whichever of these comes last sends the request.
        if (notifierRegistered && cdcToInit == 0) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                    ServerServerTopicConstants.ConfigurationRequest.request, configurationPostfix);
        }
    }

    protected void finish() {
        // A null cdcTime means init stopped before the consumers were created, so there is nothing
        // to dispose.
        if (cdcTime == null) {
            return;
        }
        cdcTime.dispose();
        cdcSystemClear.dispose();
        cdcWorldPartition.dispose();
        cdcConfigPreDeregister.dispose();
        for (EntityBehaviour behaviour : behaviours.values()) {
            behaviour.dispose();
        }
        sensorProcessor.dispose();
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                ServerServerTopicConstants.ConfigurationRequest.unsubscribe, configurationPostfix);
        topicsShell.dispose();
    }

    public void handleIncomingMessage(Message msg) {
        msg.release();
    }

    /**
     * @return the behaviour of the entity, or null if the entity is not on this server
     */
    EntityBehaviour getBehaviour(int entityId) {
        return behaviours.get(entityId);
    }

    /** The maximum range of the sensors changed, so the neighbour servers are computed again. */
    void setSensorRangeChanged() {
        neighboursChanged = true;
    }

    private void startEntity(final EntityRecord er) {
        boolean started = false;
        try {
            // The behaviour class comes from the entity's type descriptor and needs a no-argument
            // constructor.
            EntityBehaviour behaviour = (EntityBehaviour) getClassLoader()
                    .loadClass(er.entityDescriptor.typeDescriptor.simulationClass).getDeclaredConstructor().newInstance();
            if (behaviour.init(new ControlLink(), er, configuration.getWorldDim())) {
                addEntity(er, behaviour, null);
                started = true;
            } else {
                logSevere("Behaviour of entity " + er.containerName + " refused to start");
            }
        } catch (Exception ex) {
            logSevere("Cannot start behaviour of entity " + er.containerName + ": " + ex);
        }
        // Sent whether or not the start succeeded, with the container name as reason, so the
        // requester always gets an answer.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_ENTITY_STARTED, started, er.containerName);
    }

    /**
     * Places the entity on this server with its control topic.
     * @param crashRecord visibility and crash record of a migrated entity, or null for a new one
     */
    private void addEntity(final EntityRecord er, EntityBehaviour behaviour, VisibilityCrashRecord crashRecord) {
        entities.put(er.id, er);
        entitiesByName.put(er.containerName, er);
        behaviours.put(er.id, behaviour);
        sensorProcessor.entityAdded(er, crashRecord);
        // SensorSpherical content adds a sensor for the entity. Any other content goes to the
        // behaviour, which is looked up by id when the message arrives.
        subscribe(ServerServerTopicConstants.TOPIC_ENTITY_CONTROL_PREFIX + er.containerName, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                if (content instanceof SensorSpherical) {
                    sensorProcessor.addSensor(((SensorSpherical) content).sensorReturnTopic,
                            (SensorSpherical) content);
                } else {
                    // Looked up when the message arrives rather than captured, so the lookup finds
                    // the behaviour currently mapped to this entity.
                    behaviours.get(er.id).control(content, reason);
                }
            }
        });
    }

    private void removeEntity(String containerName) {
        EntityRecord er = entitiesByName.get(containerName);
        if (er == null) {
            logSevere("Entity " + containerName + " is not on server " + serverId);
            return;
        }
        dropEntity(er);
        checkReadyForRemoval();
    }

    /**
     * Takes the entity off this server; its behaviour is disposed.
     * @return the visibility and crash record of the entity
     */
    private VisibilityCrashRecord dropEntity(EntityRecord er) {
        entitiesByName.remove(er.containerName);
        entities.remove(er.id);
        positions.remove(er.id);
        topicsShell.unsubscribeHandlers(ServerServerTopicConstants.TOPIC_ENTITY_CONTROL_PREFIX + er.containerName);
        VisibilityCrashRecord crashRecord = sensorProcessor.entityRemoved(er);
        // The behaviour is disposed last, after the sensor processor has given up the entity's
        // visibility and crash record.
        behaviours.remove(er.id).dispose();
        return crashRecord;
    }

    /**
     * Hands every entity whose position lies in the partition of another server over to that server. A server
     * marked for removal and left out of the partitions also hands over the entities that no partition holds.
     */
    private void migrateEntities() {
        if (worldPartitions == null) {
            return;
        }
        for (EntityRecord er : new ArrayList<EntityRecord>(entities.values())) {
            GeneralEntityPositionData position = positions.get(er.id);
            // An entity with no position yet gives -1 and stays here.
            int target = position == null ? -1 : worldPartitions.getTargetServer(position, serverId);
            // Fallback for a server being removed: entities that no partition claims go to the
            // first server listed in the partitions.
            if (target == -1 && markedForRemoval && !worldPartitions.isServerInvolved(serverId)
                    && !worldPartitions.getServers().isEmpty()) {
                target = worldPartitions.getServers().iterator().next();
            }
            // Entities are sent only to another server; -1 and this server's own id keep the
            // entity here.
            if (target != -1 && target != serverId) {
                migrateEntity(er, target, position);
            }
        }
        checkReadyForRemoval();
    }

    /**
     * Sends the entity to the server with its behaviour in the externalized form, its sensors, its visibility and
     * crash record and its last position, and tells the manager. The records travel by reference inside the
     * process, so the record of an entity without a container (whose address is null) is never serialized.
     */
    private void migrateEntity(EntityRecord er, int target, GeneralEntityPositionData position) {
        // The behaviour is serialized before dropEntity disposes it; if serialization fails, the
        // entity stays on this server.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(behaviours.get(er.id));
            out.close();
        } catch (IOException ex) {
            logSevere("Cannot migrate entity " + er.containerName + ": " + ex);
            return;
        }
        ArrayList<SensorBase> sensors = new ArrayList<SensorBase>();
        // The sensors are collected before dropEntity takes the entity off the sensor processor.
        if (sensorProcessor.getSensors(er) != null) {
            sensors.addAll(sensorProcessor.getSensors(er).values());
        }
        VisibilityCrashRecord crashRecord = dropEntity(er);
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_MIGRATE_ENTITY_PREFIX + target,
                new Object[] {er, bytes.toByteArray(), sensors, crashRecord, position});
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_ENTITY_MIGRATED, target, er.containerName);
    }

    /**
     * Places an entity migrated from another server here; it is stepped from the next tick on.
     */
    @SuppressWarnings("unchecked")
    private void takeEntity(Object[] migration) {
        EntityRecord er = (EntityRecord) migration[0];
        EntityBehaviour behaviour;
        try {
            behaviour = (EntityBehaviour) new ObjectInputStream(new ByteArrayInputStream((byte[]) migration[1]))
                    .readObject();
        } catch (Exception ex) {
            logSevere("Cannot take migrated entity " + er.containerName + ": " + ex);
            return;
        }
        addEntity(er, behaviour, (VisibilityCrashRecord) migration[3]);
        for (SensorBase sensor : (ArrayList<SensorBase>) migration[2]) {
            sensorProcessor.addSensor(sensor.sensorReturnTopic, (SensorSpherical) sensor);
        }
        // The position is null for an entity that had not reported one yet.
        if (migration[4] != null) {
            positions.put(er.id, (GeneralEntityPositionData) migration[4]);
        }
    }

    /** A server marked for removal is ready once it has no entity and no partition. */
    private void checkReadyForRemoval() {
        // The server is ready only once all four conditions hold: it is marked for removal, not
        // yet reported, holds no entity, and has no partition. It reports once.
        if (markedForRemoval && !readyForRemovalSent && entities.isEmpty()
                && (worldPartitions == null || !worldPartitions.isServerInvolved(serverId))) {
            readyForRemovalSent = true;
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_READY_FOR_REMOVAL, serverId);
        }
    }

    /**
     * Steps every behaviour and publishes the positions. The distances follow once the positions of the neighbour
     * servers for the same tick are in; then the tick is acknowledged and its computation time, without the waiting
     * for the neighbours, reported as the load of this server.
     */
    private void processTimeTick(long time, boolean visioTick) {
        tickStartNanos = System.nanoTime();
        // The first tick after start or a system clear steps by 0; ticks at 1000 and 1250 step by
        // 250.
        long timeStep = lastTickTime < 0 ? 0 : time - lastTickTime;
        lastTickTime = time;
        // The lock keeps the sensor maps unchanged while the behaviours move the entities.
        agentEventLock.lock();
        try {
            for (Map.Entry<Integer, EntityBehaviour> entry : behaviours.entrySet()) {
                GeneralEntityPositionData position = entry.getValue().updateEntityPosition(timeStep, time);
                if (position != null) {
                    positions.put(entry.getKey(), position);
                }
            }
        } finally {
            agentEventLock.unlock();
        }
        topicsShell.sendTopic((visioTick ? ServerServerTopicConstants.TOPIC_VISIO_POSITION_UPDATE_PREFIX
                : ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX) + serverId, createPositionInfo());
        // The positions and the records are copied, so changes after this tick do not alter the
        // message already sent.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX + serverId,
                new Object[] {time, new LinkedHashMap<Integer, GeneralEntityPositionData>(positions),
                        new ArrayList<EntityRecord>(entities.values())});

        // servers subscribed only now are waited for from the next tick on
        waitForNeighbours.clear();
        // The neighbours waited for are those subscribed before this tick.
        waitForNeighbours.addAll(neighbourServers);
        if (neighboursChanged) {
            updateNeighbourServers();
        }
        // retainAll drops the servers that are no longer neighbours.
        waitForNeighbours.retainAll(neighbourServers);
        // Positions of this tick that arrived before the tick started are already counted.
        for (Map.Entry<Integer, Object[]> entry : neighbourPositions.entrySet()) {
            if ((Long) entry.getValue()[0] == time) {
                waitForNeighbours.remove(entry.getKey());
            }
        }
        processingTimeTick = true;
        this.visioTick = visioTick;
        // Only the stepping time is kept here; the wait for the neighbours is not counted.
        tickNanos = System.nanoTime() - tickStartNanos;
        // With no neighbours to wait for, the tick completes right away.
        checkTimeTickCompleted();
    }

    private void checkTimeTickCompleted() {
        if (!processingTimeTick || !waitForNeighbours.isEmpty()) {
            return;
        }
        // Cleared first, so the takeEntity and migrateEntities calls below act directly instead of
        // being deferred.
        processingTimeTick = false;
        // The timing restarts here, so the reported load is the stepping time plus the time from
        // here on.
        tickStartNanos = System.nanoTime();
        EntitiesDistanceInfo edi = createDistanceInfo();
        agentEventLock.lock();
        try {
            updateNeighbourEntities();
            sensorProcessor.newDistanceInfoAvailable(edi);
        } finally {
            agentEventLock.unlock();
        }
        topicsShell.sendTopic((visioTick ? ServerServerTopicConstants.TOPIC_VISIO_DISTANCE_UPDATE_PREFIX
                : ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX) + serverId, edi);
        // entities are taken in and handed over between the ticks, so each is stepped once per tick
        for (Object[] migration : incomingEntities) {
            takeEntity(migration);
        }
        incomingEntities.clear();
        migrateEntities();
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_LOAD,
                new ServerLoad(serverId, tickNanos + System.nanoTime() - tickStartNanos), Long.toString(lastTickTime));
        // The tick is acknowledged last, after the distances, the migrations and the load report
        // are sent.
        cdcTime.dataProcessedSucessfully();
    }

    private void updateNeighbourServers() {
        neighboursChanged = false;
        // Without partitions the set is empty, so all neighbour topics are unsubscribed.
        LinkedHashSet<Integer> servers = worldPartitions == null ? new LinkedHashSet<Integer>()
                : worldPartitions.getServersToSubscribeUpdates(serverId, sensorProcessor.getOverallMaxRange());
        for (Integer id : neighbourServers) {
            if (!servers.contains(id)) {
                topicsShell.unsubscribeHandler(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX + id,
                        neighbourPositionsHandler);
                // Stored positions of a dropped neighbour are removed, so they no longer enter the
                // distances.
                neighbourPositions.remove(id);
            }
        }
        for (Integer id : servers) {
            if (!neighbourServers.contains(id)) {
                topicsShell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX + id,
                        neighbourPositionsHandler);
            }
        }
        // Replaced after the diff, so the loops above compare the old set with the new one.
        neighbourServers = servers;
    }

    /**
     * The sensor processor gets the records of the entities of the neighbour servers, so their entities in the
     * distances are sensed, and forgets those no longer there. They are not added as entities of this server.
     */
    @SuppressWarnings("unchecked")
    private void updateNeighbourEntities() {
        for (Integer id : neighbourEntities) {
            if (!entities.containsKey(id)) {
                // A neighbour entity that has since migrated to this server keeps its record.
                sensorProcessor.entitiesById.remove(id);
            }
        }
        neighbourEntities.clear();
        for (Integer id : neighbourServers) {
            Object[] neighbour = neighbourPositions.get(id);
            if (neighbour != null) {
                for (EntityRecord er : (ArrayList<EntityRecord>) neighbour[2]) {
                    // Records of this server's own entities take precedence over a neighbour's
                    // copy.
                    if (!entities.containsKey(er.id)) {
                        sensorProcessor.entitiesById.putUniqueKey(er.id, er);
                        neighbourEntities.add(er.id);
                    }
                }
            }
        }
    }

    /**
     * @return positions of the entities of this server at the last tick
     */
    private EntitiesPositionInfo createPositionInfo() {
        EntitiesPositionInfo epi = EntitiesPositionInfo.getInstance();
        epi.simulationTimestamp = lastTickTime;
        for (Map.Entry<Integer, GeneralEntityPositionData> entry : positions.entrySet()) {
            epi.positions.putUniqueKey(entry.getKey(), entry.getValue());
        }
        return epi;
    }

    /**
     * @return distances from each entity of this server to all the other entities of this and the neighbour servers
     *         at the last tick, ascending
     */
    @SuppressWarnings("unchecked")
    private EntitiesDistanceInfo createDistanceInfo() {
        EntitiesDistanceInfo edi = EntitiesDistanceInfo.getInstance();
        edi.simulationTimestamp = lastTickTime;
        edi.isSquareDistance = false;
        // Own positions go in first, and a neighbour entry never replaces an entity already
        // present.
        LinkedHashMap<Integer, GeneralEntityPositionData> all = new LinkedHashMap<Integer, GeneralEntityPositionData>(positions);
        for (Integer id : neighbourServers) {
            Object[] neighbour = neighbourPositions.get(id);
            if (neighbour != null) {
                for (Map.Entry<Integer, GeneralEntityPositionData> entry
                        : ((LinkedHashMap<Integer, GeneralEntityPositionData>) neighbour[1]).entrySet()) {
                    if (!all.containsKey(entry.getKey())) {
                        all.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        final int[] ids = new int[all.size()];
        final GeneralEntityPositionData[] data = new GeneralEntityPositionData[all.size()];
        int n = 0;
        for (Map.Entry<Integer, GeneralEntityPositionData> entry : all.entrySet()) {
            ids[n] = entry.getKey();
            data[n++] = entry.getValue();
            edi.respectiveEntities.putUniqueKey(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Integer, GeneralEntityPositionData> entry : positions.entrySet()) {
            GeneralEntityPositionData p = entry.getValue();
            final double[] distances = new double[n];
            // n - 1 slots, on the basis that the entity's own id appears exactly once among the n
            // ids.
            Integer[] order = new Integer[n - 1];
            int count = 0;
            for (int i = 0; i < n; i++) {
                if (ids[i] != entry.getKey()) {
                    double dx = data[i].getSenzorTargetX() - p.getSenzorTargetX();
                    double dy = data[i].getSenzorTargetY() - p.getSenzorTargetY();
                    double dz = data[i].getSenzorTargetZ() - p.getSenzorTargetZ();
                    // Plain Euclidean distance, matching isSquareDistance = false: from (0,0,0) to
                    // (3,4,0) gives 5.
                    distances[i] = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    order[count++] = i;
                }
            }
            // Sorts the indexes by distance. Arrays.sort on objects is stable, so ties keep map
            // order: own entities first, then the neighbours in server order.
            Arrays.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return Double.compare(distances[a], distances[b]);
                }
            });
            GeneralEntityDistancesRecord record = new GeneralEntityDistancesRecord(count, new double[count], new int[count]);
            for (int i = 0; i < count; i++) {
                record.distances[i] = distances[order[i]];
                record.entityIDs[i] = ids[order[i]];
            }
            edi.distance.putUniqueKey(entry.getKey(), record);
        }
        return edi;
    }

    private void subscribe(String topic, Handler handler) {
        topicsShell.subscribeHandlerSync(topic, handler);
    }

    /** Topic handler run on the queue of this agent. */
    private abstract class Handler implements TopicsHandler {
        public void addEvent(Runnable e) {
            DistributedEntitySimulatorAgent.this.addEvent(e);
        }
    }
}
