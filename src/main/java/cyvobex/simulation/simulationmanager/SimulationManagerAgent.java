/*
 * Runs a distributed simulation from one agent by coordinating its platforms, DES servers and
 * entities through topics. Once all three coordinated data consumers are subscribed and a
 * configuration subscriber exists, it requests the configuration. The first configuration creates
 * the balancer, which starts the DES servers and then lets queued create requests through. An
 * entity is created in two steps: the request goes to the DES server named in its record, and only
 * a positive started reply builds its container and publishes its login. Each synchronized time
 * tick is acknowledged only after the scenario tick is processed, every current server has
 * reported its load for that tick, and any new world partitions are processed.
 */
package cyvobex.simulation.simulationmanager;

import aglobe.container.AgentContainer;
import aglobe.container.agent.Agent;
import aglobe.container.transport.Address;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.ContainerStartup;
import aglobe.ontology.Message;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;

import cyvobex.simulation.distributedentitysimulator.DistributedEntitySimulatorAgent;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.CoordinatedMultiDataExchangeConstants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.Param;
import cyvobex.simulation.simulationmanager.balancer.ServerRecord;
import cyvobex.simulation.simulationmanager.balancer.SimulationBalancerModule;
import cyvobex.simulation.simulationmanager.balancer.SingleServerBalancerModule;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.simulationmanager.worldpartitions.cartesian.CartesianWorldPartitions;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.DataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.coordinateddataexchange.provider.CoordinatedDataProvider;
import cyvobex.simulation.utils.coordinateddataexchange.provider.ProcessedCDEListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.CoordinatedMultiDataProvider;
import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.ProcessedCMDEListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Agent managing the platforms and the DES servers of the simulation. It creates the balancer named by the global
 * parameter BALANCER_MODULE, starts the DES servers the balancer asks for, places and removes the entities,
 * publishes their login and logout, the world partitions and the scenario ticks.
 */
public class SimulationManagerAgent extends Agent {

    private static final long serialVersionUID = -6383419475326620314L;

    /** Name of the global parameter with the class name of the balancer. */
    private static final String BALANCER_MODULE = "BALANCER_MODULE";

    /**
     * Stays null when the container has no topics service; init then stops the agent, and finish
     * uses the null cdcTime to skip all disposal.
     */
    TopicsService.Shell topicsShell = null;

    /** Current time of the simulation (the last time tick). */
    public long currentSimulationTimestamp;

    /**
     * The configuration received last. Only the first one starts the balancer; later ones just
     * replace this field.
     */
    private Configuration configuration;
    /**
     * Null until a configuration arrives and the balancer class loads. The topic handlers, the
     * time tick and the table model all call into it.
     */
    private SimulationBalancerModule balancer;
    /** Own world partitions, used when the balancer has none. */
    private WorldPartitions worldPartitions;
    /** The world partitions distributed last. */
    private WorldPartitions distributedWorldPartitions;

    /**
     * The local platform is added first in init. Records are removed by identity, since
     * PlatformRecord does not override equals.
     */
    private final ArrayList<PlatformRecord> platforms = new ArrayList<PlatformRecord>();
    /**
     * Post-incremented, so the first DES server id is 0.
     */
    private int nextDesId = 0;
    /**
     * Entity ids start at 0 and are never reused in this agent, not even after a system clear.
     */
    private int nextEntityId = 0;
    /** The DES servers asked for by the balancer are running. */
    private boolean serversReady = false;
    /**
     * Holds at most one load per current server, gathered since the last balancing and cleared
     * after each doBalancing call.
     */
    private LinkedHashMapIntegerObject<ServerLoad> serverLoads = LinkedHashMapIntegerObject.getInstance();
    /** Time of the last tick each server reported its load for. */
    private final HashMap<Integer, Long> serverLoadTicks = new HashMap<Integer, Long>();
    /** Servers whose tick is not done yet; the partitions of a tick are distributed once it is done everywhere. */
    private final HashSet<Integer> waitForServers = new HashSet<Integer>();
    /**
     * Set when every consumer has processed the scenario tick of the current time tick, and reset
     * once that tick is acknowledged.
     */
    private boolean scenarioTickProcessed = false;

    /** Logged entities by name. */
    private final LinkedHashMap<String, EntityRecord> entities = new LinkedHashMap<String, EntityRecord>();
    /** Entities whose behaviour is being started, by name. */
    private final LinkedHashMap<String, EntityRecord> startingEntities = new LinkedHashMap<String, EntityRecord>();
    /**
     * Container configurations of starting entities, keyed and removed together with
     * startingEntities. A null value means no container is built.
     */
    private final LinkedHashMap<String, ContainerStartup> startingContainers = new LinkedHashMap<String, ContainerStartup>();
    /** Create requests that came before the DES servers were running. */
    private final LinkedList<Object[]> pendingCreateRequests = new LinkedList<Object[]>();

    private CoordinatedDataConsumer cdcTime;
    private CoordinatedDataConsumer cdcSystemClear;
    private CoordinatedDataConsumer cdcConfigPreDeregister;
    /**
     * Suffix of the configuration-update consumer topic and the reason sent with every
     * configuration subscribe, request and unsubscribe message.
     */
    private String configurationPostfix;
    /**
     * Counts the three coordinated data consumers still waiting for their subscription to
     * complete.
     */
    private int cdcToInit;
    /**
     * Becomes true once a subscriber to the configuration sync topic is seen. This is the second
     * condition of requestConfiguration.
     */
    private boolean notifierRegistered = false;

    private CoordinatedDataProvider cdpScenarioTick;
    private CoordinatedDataProvider cdpWorldPartition;
    private CoordinatedMultiDataProvider cmdpEntityLogged;
    private CoordinatedMultiDataProvider cmdpEntityLogout;
    /**
     * True while a processing request for the login provider is open, so several logins sent
     * before it completes share one request.
     */
    private boolean entityLoggedRequested = false;
    private boolean entityLogoutRequested = false;

    /**
     * Both stay null under the nogui property, which turns fireTableDataChanged into a no-op.
     */
    private JFrame platformsFrame;
    private PlatformsTableModel platformsTableModel;

    /**
     * Wires every provider, consumer and topic handler before any configuration can arrive, so no
     * reply is missed. Start-up completes asynchronously through the subscribe listener and the
     * notifier.
     */
    public void init(AgentInfo agentInfo, int initState) {
        setThreadPersistence(true);
        topicsShell = (TopicsService.Shell) getContainer().getServiceManager().getService(this, "topics");
        if (topicsShell == null) {
            logSevere("Agent can run only on the topics enabled conatiner.");
            stop();
            return;
        }
        AgentContainer container = getContainer();
        // Records the local platform as both server and client without a platform container, and
        // uses the processor count for both its cores and its idle capacity.
        platforms.add(new PlatformRecord(container.getContainerName(), container.getAddress(), true, true, true,
                false, Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors()));

        // A processed scenario tick is one of the conditions for acknowledging the time tick;
        // checkTimeTickDone also waits for the server loads.
        cdpScenarioTick = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SCENARIO_TICK,
                new ProcessedCDEListener() {
                    @Override
                    public void dataProcessed(boolean successfullProccesed) {
                        scenarioTickProcessed = true;
                        checkTimeTickDone();
                    }
                });
        // When distributed partitions are processed, the time tick that checkTimeTickDone held
        // back is finally acknowledged.
        cdpWorldPartition = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.WORLD_PARTITION,
                new ProcessedCDEListener() {
                    @Override
                    public void dataProcessed(boolean successfullProccesed) {
                        cdcTime.dataProcessedSucessfully();
                    }
                });
        // Clearing the flag lets the next login dispatch open a new processing request.
        cmdpEntityLogged = new CoordinatedMultiDataProvider(this, CoordinatedMultiDataExchangeConstants.ENTITY_LOGGED,
                new ProcessedCMDEListener() {
                    public void dataProcessed() {
                        entityLoggedRequested = false;
                    }
                });
        cmdpEntityLogout = new CoordinatedMultiDataProvider(this, CoordinatedMultiDataExchangeConstants.ENTITY_LOGOUT,
                new ProcessedCMDEListener() {
                    public void dataProcessed() {
                        entityLogoutRequested = false;
                    }
                });

        // The content is an array holding the EntityRecord at index 0 and a ContainerStartup or
        // null at index 1.
        subscribe(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                createEntity((Object[]) content);
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                removeEntity((String) content);
            }
        });
        // The reason carries the entity's container name, and the Boolean content says whether its
        // behaviour started.
        subscribe(ServerServerTopicConstants.TOPIC_DES_ENTITY_STARTED, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                entityStarted(reason, (Boolean) content);
            }
        });
        // The reason is the container name, and the content is the id of the server that now holds
        // the behaviour.
        subscribe(ServerServerTopicConstants.TOPIC_DES_ENTITY_MIGRATED, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                entityMigrated(reason, (Integer) content);
            }
        });
        // the reason of a resend request is the reply topic
        subscribe(ServerServerTopicConstants.TOPIC_ENTITIES_INFO_RESEND_REQ, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                topicsShell.sendTopic(reason, new ArrayList<EntityRecord>(entities.values()));
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                topicsShell.sendTopic(reason, distributedWorldPartitions);
            }
        });
        // These three DES life-cycle notices go straight to the balancer and carry the server id
        // as an Integer.
        subscribe(ServerServerTopicConstants.TOPIC_DES_CREATED, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                balancer.desCreated((Integer) content);
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DES_MARKED_FOR_REMOVAL, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                balancer.desMarkedForRemoval((Integer) content);
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_DES_READY_FOR_REMOVAL, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                balancer.desReadyForRemoval((Integer) content);
            }
        });
        // The reason must be the tick time as a decimal string; Long.parseLong throws on anything
        // else.
        subscribe(ServerServerTopicConstants.TOPIC_DES_LOAD, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                serverLoadReported((ServerLoad) content, Long.parseLong(reason));
            }
        });
        subscribe(ServerServerTopicConstants.TOPIC_KILL_ALL, new Handler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                Platform.shutdown();
            }
        });

        // Each of the three consumers below reports once. The last one to report announces that
        // init is complete and tries to request the configuration.
        cdcToInit = 3;
        SubscribeListener subscribeListener = new SubscribeListener() {
            @Override
            public void subscribtionCompleted() {
                cdcToInit--;
                if (cdcToInit == 0) {
                    topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                    requestConfiguration();
                }
            }
        };
        // Each time tick sets the current time, builds the set of servers still owing a load
        // report for it, and only then dispatches the scenario tick.
        cdcTime = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME,
                new DataListener() {
                    @Override
                    public void incomingData(Object data, String visioTick) {
                        // the tick is acknowledged once the scenario tick is processed, every
                        // server is done with the tick and the world partitions are distributed
                        currentSimulationTimestamp = (Long) data;
                        // Cleared even before the servers are ready, so with no servers only the
                        // scenario tick holds up the acknowledgement.
                        waitForServers.clear();
                        if (serversReady) {
                            balancer.lock();
                            try {
                                for (ServerRecord sr : balancer.getCurrentServers()) {
                                    // A server that already reported a load for this exact time is
                                    // not waited for. For example, with servers 0 and 1 at time
                                    // 500, where server 0 reported tick 500 early, only server 1
                                    // is added.
                                    if (!Long.valueOf(currentSimulationTimestamp).equals(serverLoadTicks.get(sr.getId()))) {
                                        waitForServers.add(sr.getId());
                                    }
                                }
                            } finally {
                                balancer.unlock();
                            }
                        }
                        // Must run after waitForServers is filled; otherwise a quick processed
                        // callback could acknowledge the tick without waiting for the servers.
                        cdpScenarioTick.dispatchData(data);
                    }
                }, subscribeListener);
        cdcSystemClear = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR,
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String text) {
                        removeAllEntities();
                    }
                }, subscribeListener);
        configurationPostfix = "SIM";
        cdcConfigPreDeregister = new CoordinatedDataConsumer(this,
                CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX
                        + configurationPostfix,
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String text) {
                        configuration = (Configuration) data;
                        // A balancer that failed to load stays null, so the next configuration
                        // update tries to create it again.
                        if (balancer == null) {
                            startBalancer();
                        }
                    }
                }, subscribeListener);

        // Fires when a configuration provider subscribes. It subscribes this agent with its
        // postfix, tries the request, and deregisters itself so it reacts only once.
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                new TopicsSubscriptionNotifier() {
                    public void addEvent(Runnable event) {
                        SimulationManagerAgent.this.addEvent(event);
                    }
                    public void noSubscriber(String topic) {
                    }
                    public void hasSubscriber(String topic) {
                        notifierRegistered = true;
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                                ServerServerTopicConstants.ConfigurationRequest.subscribe, configurationPostfix);
                        requestConfiguration();
                        topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, this);
                    }
                });

        // The window is built unless the container has a nogui property. invokeAndWait makes init
        // wait until the table model exists.
        if (getContainer().getProperty("nogui") == null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        platformsTableModel = new PlatformsTableModel();
                        platformsFrame = new JFrame("Simulation platforms");
                        platformsFrame.getContentPane().add(new JScrollPane(new JTable(platformsTableModel)));
                        platformsFrame.setSize(600, 200);
                        platformsFrame.setVisible(true);
                    }
                });
            } catch (Exception ex) {
                logSevere("Cannot show the platforms window: " + ex);
            }
        }
    }

    /** The configuration is requested once all the consumers are subscribed. */
    private void requestConfiguration() {
        // Both start-up paths call this, and only the one that finishes second sends the request,
        // whatever the order.
        if (notifierRegistered && cdcToInit == 0) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                    ServerServerTopicConstants.ConfigurationRequest.request, configurationPostfix);
        }
    }

    protected void finish() {
        // A null cdcTime means init returned early, so nothing was created and nothing needs
        // disposing.
        if (cdcTime == null) {
            return;
        }
        if (balancer != null) {
            balancer.finish();
        }
        if (worldPartitions != null) {
            worldPartitions.finish();
        }
        cdcTime.dispose();
        cdcSystemClear.dispose();
        cdcConfigPreDeregister.dispose();
        cdpScenarioTick.dispose();
        cdpWorldPartition.dispose();
        cmdpEntityLogged.dispose();
        cmdpEntityLogout.dispose();
        // Unsubscribes from configuration updates before the topics shell itself is disposed.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                ServerServerTopicConstants.ConfigurationRequest.unsubscribe, configurationPostfix);
        topicsShell.dispose();
        if (platformsFrame != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    platformsFrame.dispose();
                }
            });
        }
    }

    /**
     * This agent works through topics only, so plain messages are just released.
     */
    public void handleIncomingMessage(Message msg) {
        msg.release();
    }

    /**
     * Creates the balancer named by the global parameter BALANCER_MODULE and lets it start its servers.
     */
    private void startBalancer() {
        // SingleServerBalancerModule is used unless a String-typed BALANCER_MODULE parameter
        // exists. If several match, the last one wins.
        String balancerClass = SingleServerBalancerModule.class.getName();
        for (Param param : configuration.getParam()) {
            if (param.getName().equals(BALANCER_MODULE) && param.getType().equals("String")) {
                balancerClass = param.getValue();
            }
        }
        try {
            // The class is loaded with the agent's class loader and must have a public no-argument
            // constructor.
            balancer = (SimulationBalancerModule) getClassLoader().loadClass(balancerClass)
                    .getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            logSevere("Cannot create balancer " + balancerClass + ": " + ex);
            return;
        }
        // A balancer without its own world partitions gets the manager's Cartesian partitions,
        // which it can read through getWorldPartitions.
        if (!balancer.hasOwnWorldPartition()) {
            worldPartitions = new CartesianWorldPartitions();
        }
        // The balancer is initialised before the partitions because the partitions are initialised
        // with the balancer.
        balancer.init(this, platforms, configuration);
        if (worldPartitions != null) {
            worldPartitions.init(balancer, configuration);
        }
        balancer.coreNumbersUpdated();
        // If updateDess returns true, the servers are treated as ready now; desUpdated queues the
        // simulation start.
        if (balancer.updateDess()) {
            desUpdated();
        }
    }

    /**
     * Once the scenario tick is processed and every server is done with the tick: passes the server loads to the
     * balancer, distributes new world partitions and acknowledges the time tick.
     */
    private void checkTimeTickDone() {
        // Both conditions must hold: the scenario tick is processed and no current server is still
        // owed a load for this tick. Every caller relies on this guard.
        if (!scenarioTickProcessed || !waitForServers.isEmpty()) {
            return;
        }
        // Reset first, so a later call for the same tick does nothing.
        scenarioTickProcessed = false;
        if (serversReady) {
            // The balancer gets the loads gathered during this tick, and they are discarded
            // afterwards whether or not it returns partitions.
            WorldPartitions wp = balancer.doBalancing(serverLoads);
            serverLoads.clear();
            if (wp != null) {
                distributedWorldPartitions = wp;
                // The acknowledgement is deferred to the world partition provider's processed
                // callback, so servers move on only with the new partitions.
                cdpWorldPartition.dispatchData(wp);
                return;
            }
        }
        // Acknowledged at once when there are no servers or no new partitions.
        cdcTime.dataProcessedSucessfully();
    }

    /**
     * Remembers the tick of every report, even from unknown servers, so a report arriving before
     * its time tick is not waited for.
     */
    private void serverLoadReported(ServerLoad serverLoad, long tickTime) {
        serverLoadTicks.put(serverLoad.serverId, tickTime);
        boolean known = false;
        balancer.lock();
        try {
            for (ServerRecord sr : balancer.getCurrentServers()) {
                known |= sr.getId() == serverLoad.serverId;
            }
        } finally {
            balancer.unlock();
        }
        // Loads from servers the balancer no longer lists are dropped. The earlier load of a
        // server is removed first, so only its newest is kept.
        if (known) {
            serverLoads.remove(serverLoad.serverId);
            serverLoads.putUniqueKey(serverLoad.serverId, serverLoad);
        }
        // Only a report for the current time releases the wait. A stale tick keeps the server in
        // waitForServers.
        if (tickTime == currentSimulationTimestamp && waitForServers.remove(serverLoad.serverId)) {
            checkTimeTickDone();
        }
    }

    /**
     * Starts the first step of entity creation and records the entity as starting until the DES
     * server answers.
     */
    private void createEntity(Object[] request) {
        // Before the servers are ready, requests wait in arrival order; desUpdated replays them.
        if (!serversReady) {
            pendingCreateRequests.add(request);
            return;
        }
        EntityRecord er = (EntityRecord) request[0];
        // A name already in use, whether logged or still starting, rejects the request without
        // assigning an id.
        if (entities.containsKey(er.containerName) || startingEntities.containsKey(er.containerName)) {
            logSevere("Entity " + er.containerName + " already exists");
            return;
        }
        // The id is assigned only to accepted requests, so rejected duplicates use no number.
        er.id = nextEntityId++;
        balancer.registerNewEntity(er);
        startingEntities.put(er.containerName, er);
        startingContainers.put(er.containerName, (ContainerStartup) request[1]);
        // The start request goes to the server topic suffixed with er.serverId, read after the
        // balancer has registered the entity.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_START_ENTITY_PREFIX + er.serverId, er);
    }

    /**
     * The behaviour of the entity runs: its container is created and the entity logs in.
     */
    private void entityStarted(String containerName, boolean started) {
        // Both maps are cleared here, so a late or repeated reply finds no record and returns.
        EntityRecord er = startingEntities.remove(containerName);
        ContainerStartup containerStartup = startingContainers.remove(containerName);
        if (er == null) {
            // removed while starting
            return;
        }
        // A failed start drops the entity from the balancer, and no login is published for it.
        if (!started) {
            balancer.entityLogout(containerName);
            checkNoEntityLogged();
            return;
        }
        // If container creation fails, the error is logged and the entity still logs in, with its
        // address left unset.
        if (containerStartup != null) {
            try {
                AgentContainer container = Platform.createContainer(containerName);
                er.address = container.getAddress();
                for (AgentInfo agentInfo : containerStartup.getAgent()) {
                    container.createAgent(agentInfo.getName(), agentInfo.getMainClass());
                }
            } catch (Exception ex) {
                logSevere("Cannot start container of entity " + containerName + ": " + ex);
            }
        }
        // Only the record moved into entities is marked logged; removeEntity relies on this flag
        // to decide whether to publish a logout.
        er.isLogged = true;
        entities.put(containerName, er);
        ArrayList<EntityRecord> logged = new ArrayList<EntityRecord>();
        logged.add(er);
        cmdpEntityLogged.dispatchData(new Object[] {logged, currentSimulationTimestamp});
        // Data is dispatched every time, but a processing request is opened only if none is
        // pending.
        if (!entityLoggedRequested) {
            entityLoggedRequested = true;
            cmdpEntityLogged.requestDataProcessed();
        }
    }

    /**
     * The behaviour of the entity moved to another server; an entity removed meanwhile is removed there too.
     */
    private void entityMigrated(String containerName, int serverId) {
        // An unknown name means the entity was removed while it was migrating, so the server now
        // holding it is told to remove it.
        EntityRecord er = entities.get(containerName);
        if (er == null) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_REMOVE_ENTITY_PREFIX + serverId, containerName);
            return;
        }
        balancer.entityMigrated(er.id, serverId);
    }

    /**
     * Looks in the logged entities first and then in the starting ones. Removing a starting entity
     * makes its later started reply be ignored.
     */
    private void removeEntity(String containerName) {
        EntityRecord er = entities.remove(containerName);
        if (er == null) {
            er = startingEntities.remove(containerName);
            startingContainers.remove(containerName);
            if (er == null) {
                logSevere("Entity " + containerName + " does not exist");
                return;
            }
        }
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_REMOVE_ENTITY_PREFIX + er.serverId, containerName);
        // An address exists only for entities whose container was created, so only those
        // containers are killed.
        if (er.address != null) {
            Platform.killContainer(containerName);
        }
        balancer.entityLogout(containerName);
        // An entity that never logged in is removed without a logout being published.
        if (er.isLogged) {
            er.isLogged = false;
            cmdpEntityLogout.dispatchData(new Object[] {er, currentSimulationTimestamp});
            if (!entityLogoutRequested) {
                entityLogoutRequested = true;
                cmdpEntityLogout.requestDataProcessed();
            }
        }
        checkNoEntityLogged();
    }

    /**
     * Removes every entity on a system clear. The DES servers clear themselves and the entities info consumers log
     * out all the entities, so nothing is sent to them.
     */
    private void removeAllEntities() {
        // The records are copied before the maps are cleared, so their containers can still be
        // killed and the balancer updated.
        ArrayList<EntityRecord> removed = new ArrayList<EntityRecord>(entities.values());
        removed.addAll(startingEntities.values());
        entities.clear();
        startingEntities.clear();
        startingContainers.clear();
        pendingCreateRequests.clear();
        serverLoadTicks.clear();
        for (EntityRecord er : removed) {
            if (er.address != null) {
                Platform.killContainer(er.containerName);
            }
            er.isLogged = false;
            balancer.entityLogout(er.containerName);
        }
        // Restarting the balancer's simulation after a clear makes the partitions get distributed
        // again.
        if (balancer != null) {
            // the partitions are distributed again after the clear
            balancer.simulationStart(true);
        }
        // A clear with nothing to remove sends no no-entity notice.
        if (!removed.isEmpty()) {
            checkNoEntityLogged();
        }
    }

    private void checkNoEntityLogged() {
        if (entities.isEmpty() && startingEntities.isEmpty()) {
            // Sent whenever the last logged or starting entity is gone.
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED, null);
        }
    }

    /**
     * @return a new unique id of a DES server
     */
    public int getNextDesID() {
        // Returns the current counter and then increments it, so ids are 0, 1, 2 and so on.
        return nextDesId++;
    }

    /**
     * Starts a DES server on the platform.
     */
    public void createDesAgent(PlatformRecord platform, int serverId) {
        try {
            // A local platform uses this agent's container; a remote one uses its DES container,
            // looked up by name.
            AgentContainer container = platform.isLocal ? getContainer()
                    : Platform.getContainer(platform.serverContainerAddress.getContainerName());
            container.createAgent(DistributedEntitySimulatorAgent.NAME_PREFIX + serverId,
                    DistributedEntitySimulatorAgent.class.getName());
        } catch (Exception ex) {
            logSevere("Cannot start DES server " + serverId + ": " + ex);
        }
    }

    /** Kills a DES server of the local platform. */
    public void killLocalDesAgent(int serverId) {
        // The kill happens at once, but releasing any wait on this server is queued.
        getContainer().killAgent(DistributedEntitySimulatorAgent.NAME_PREFIX + serverId);
        desKilled(serverId);
    }

    /** Kills a DES server in the DES container of a remote platform. */
    public void killRemoteDesAgent(Address serverContainerAddress, int serverId) {
        AgentContainer container = Platform.getContainer(serverContainerAddress.getContainerName());
        if (container != null) {
            container.killAgent(DistributedEntitySimulatorAgent.NAME_PREFIX + serverId);
        }
        desKilled(serverId);
    }

    /** A killed server is not waited for. */
    private void desKilled(final int serverId) {
        // Queued on the agent's event queue, so waitForServers changes only there. This may
        // complete a tick that was waiting on the killed server.
        addEvent(new Runnable() {
            public void run() {
                if (waitForServers.remove(serverId)) {
                    checkTimeTickDone();
                }
            }
        });
    }

    /**
     * Opens the container for the DES servers of the platform.
     * @return address of the container
     */
    public Address createRemoteDesContainer(PlatformRecord platform) {
        try {
            // The container is named after the platform with the suffix _DES. Null is returned if
            // creation fails.
            return Platform.createContainer(platform.name + "_DES").getAddress();
        } catch (Exception ex) {
            logSevere("Cannot create DES container of " + platform.name + ": " + ex);
            return null;
        }
    }

    /** Kills the DES container of the platform. */
    public void killRemoteDesContainer(PlatformRecord platform) {
        if (platform.serverContainerAddress != null) {
            Platform.killContainer(platform.serverContainerAddress.getContainerName());
        }
    }

    /** Kills the own container of the platform. */
    public void killPlatformContainer(PlatformRecord platform) {
        Platform.killContainer(platform.address.getContainerName());
    }

    /**
     * Drops the record of a platform that is shut down, also from the balancer.
     */
    public void removePlatformRecord(PlatformRecord platform) {
        // The record is also deregistered from the balancer, and the table is refreshed so its row
        // disappears.
        platforms.remove(platform);
        balancer.deregisterPlatform(platform);
        fireTableDataChanged();
    }

    /** Tells the DES server that it is being removed, so it hands its entities over. */
    public void sendMarkDesForRemoval(int serverId) {
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DES_MARK_FOR_REMOVAL_PREFIX + serverId, null);
    }

    /**
     * The DES servers asked for by the balancer are running: the simulation starts and the waiting create requests
     * are served.
     */
    public void desUpdated() {
        // Runs through the agent queue. Because serversReady is set before the queued requests are
        // replayed, createEntity cannot queue them again.
        addEvent(new Runnable() {
            public void run() {
                serversReady = true;
                balancer.simulationStart(true);
                // Queued requests are served in arrival order, each with its own duplicate check.
                while (!pendingCreateRequests.isEmpty()) {
                    createEntity(pendingCreateRequests.poll());
                }
            }
        });
    }

    /**
     * @return world partitions of the manager, used by a balancer without its own
     */
    public WorldPartitions getWorldPartitions() {
        return worldPartitions;
    }

    /**
     * Refreshes the platforms window.
     */
    public void fireTableDataChanged() {
        // Only when the window exists. The refresh runs on the Swing event thread.
        if (platformsTableModel != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    platformsTableModel.fireTableDataChanged();
                }
            });
        }
    }

    private void subscribe(String topic, Handler handler) {
        // Handlers are registered synchronously, and their addEvent sends the handling through the
        // agent queue.
        topicsShell.subscribeHandlerSync(topic, handler);
    }

    /** Topic handler run on the queue of this agent. */
    private abstract class Handler implements TopicsHandler {
        /**
         * This routes every topic callback onto the agent's event queue, on the same thread as the
         * queued Runnables.
         */
        public void addEvent(Runnable e) {
            SimulationManagerAgent.this.addEvent(e);
        }
    }

    /** Platforms table: one row per platform. */
    private class PlatformsTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private final String[] columns = {"Platform", "State", "Cores", "DES servers", "Behaviours", "Clients"};

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        public int getRowCount() {
            return platforms.size();
        }

        public Object getValueAt(int row, int column) {
            // Guards against a row count read before a platform was removed.
            if (row >= platforms.size()) {
                return null;
            }
            PlatformRecord platform = platforms.get(row);
            switch (column) {
                case 0:
                    return platform.name;
                case 1:
                    return platform.state;
                case 2:
                    return platform.coresNumber;
                case 3:
                    // The server and client counts show 0 until the balancer exists. The default
                    // branch covers the last column, Clients.
                    return balancer == null ? 0 : balancer.getNumberOfDistributedServers(platform);
                case 4:
                    return balancer == null ? 0 : balancer.getNumberOfServerBehaviors(platform);
                default:
                    return balancer == null ? 0 : balancer.getNumberOfClientContainers(platform);
            }
        }
    }
}
