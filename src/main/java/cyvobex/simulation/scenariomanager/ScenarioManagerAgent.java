/*
 * Coordinates every scenario player of a simulation from one agent on a topics-enabled container.
 * Init subscribes nine coordinated-data consumers: scenario tick, simulation start, system clear,
 * end of scenario, reset, and four configuration-update phases. Once all nine report subscription
 * and the configuration-sync topic has a subscriber, the agent requests a configuration. Each
 * update then runs pre-deregister (store the configuration), deregister (drop players no longer
 * configured), register (create or update players) and post-register. Start messages launch the
 * players, and ticks flush queued entity creations and forward the time. End of scenario is
 * requested once no player, entity or queued creation remains; the players map, running set and
 * paired entity queues are shared state.
 */
package cyvobex.simulation.scenariomanager;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.ContainerStartup;
import aglobe.ontology.Message;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.configurator.ConfiguratorTools;
import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.ConfFile;
import cyvobex.simulation.ontology.ConfObject;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.Param;
import cyvobex.simulation.ontology.Scenario;
import cyvobex.simulation.ontology.UserScenario;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AllProcessedListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.dataupdates.DataUpdatesSubscriptionManager;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

/** Agent controlling scenario players. It handles the entire user's scenario. It can run scenario players in parallel. */
public class ScenarioManagerAgent extends Agent implements ScenarioControl {
    /**
     * When true, the consumer and subscription callbacks print progress lines to standard output.
     */
    private boolean DEBUG = false;    

	private static final long serialVersionUID = -2247867786183271612L;
	
    /**
     * Map key of the main scenario player. User players are keyed as name%defClass, and those keys
     * always contain '%', so they cannot collide with this one.
     */
    private static final String MAIN_SCENARIO = "main_scenario";
    
    /**
     * Looked up in init; it stays null when init stops the agent for lack of a topics service, and
     * finish relies on that.
     */
    @SuppressWarnings("unchecked")
    TopicsService.Shell topicsShell = null;
    
    /** Scenario updates subscription manager - communication with the ScenarioPlayer. */
    private DataUpdatesSubscriptionManager dataUpdatesSubscriptionManager = new DataUpdatesSubscriptionManager();
    
    /**
     * Set only by the pre-deregister phase. The deregister, register and post-register phases read
     * it, so each of them must follow a pre-deregister delivery.
     */
    Configuration                 configuration;
    
    /** Current time of simulation (snapshot taken at the beginning of simulation time cycle). */
    long                      	 currentSimulationTimestamp;
    /** Simulation time at which the scenario was started. */
    private long                 startSimulationTimestamp;
    /** Start nano time of simulation. */
    private long 		         startNanotime;
 	
 	/** All scenario players map. */
 	LinkedHashMap<String, ScenarioPlayer> scenarioPlayers = new LinkedHashMap<String, ScenarioPlayer>();
 	/** All running scenario players (not yet finished). */
 	HashSet<ScenarioPlayer> runningScenarioPlayers = new HashSet<ScenarioPlayer>();
    /** Pointer to MainScenarioPlayer. */
    ScenarioPlayerMain            mainScenarioPlayer;

    /**
     * True after a plan-phase start and false after a normal start; a replay leaves it unchanged.
     * It only changes the wording of the completion log message.
     */
    private boolean fastSimulation = false;
    
    /** Signal that the scenario has started already or not due to time control. */
    private boolean scenarioStarted = false;
    /**
     * Set by a replay start and cleared by system clear or end of scenario. Together with
     * scenarioStarted it gates tick forwarding, end detection, reset requests and configuration
     * updates.
     */
    private boolean replayStarted = false;
    /** True if the process of entity creation is on the way. */
    private boolean runningEntity = false;

    /** Consumer of the scenario time ticks. */
    private CoordinatedDataConsumer cdcScenarioTick;

    /**
     * Delivers the start action; the start time comes from the timestamp string, and the
     * end-of-scenario check runs after all processing.
     */
    private CoordinatedDataConsumer cdcStart;
    
    /**
     * Clears the started flags without touching the players or the running set.
     */
    private CoordinatedDataConsumer cdcSystemClear;
    
    /**
     * Tells every player the scenario ended and clears both started flags.
     */
    private CoordinatedDataConsumer cdcEndOfScenario;
    
    /**
     * Has no per-item listener; it only acts once the whole reset has been processed.
     */
    private CoordinatedDataConsumer cdcReset;

    /** Postfix used to register configuration trigger receiver. */
    private String configurationPostfix;
    /**
     * The four configuration-phase consumers subscribe to a phase prefix followed by
     * configurationPostfix.
     */
    private CoordinatedDataConsumer cdcConfigPreDeregister;
    private CoordinatedDataConsumer cdcConfigDeregister;
    private CoordinatedDataConsumer cdcConfigRegister;
    private CoordinatedDataConsumer cdcConfigPostRegister;
    
    /** Number of CDC objects to initialize. */
    private int cdcToInit;
    /** Notifier correctly registered. */
    private boolean notifierRegistered = false;
    /** An entity can be created already (scenario tick were received). */
    private boolean canCreateEntity = false;
    /** List of entity records waiting for creation from scenario manager. It has usage in case when scenario manager gets entity start order
     * before scenario tick - then the entity records are stored and started when scenario tick arrives. */
    private LinkedList<EntityRecord> entityRecordsToStart = new LinkedList<EntityRecord>();
    /**
     * Kept parallel to entityRecordsToStart: index i in both lists belongs to one createNewEntity
     * call, so every add, poll, remove and clear must touch both lists.
     */
    private LinkedList<ContainerStartup> entityContainersToStart = new LinkedList<ContainerStartup>();
            
	/**
	 * The topics shell must exist before any consumer is created, because each subscription
	 * listener and the notifier use it.
	 */
	public void init(AgentInfo agentInfo, int arg) {
		setThreadPersistence(true);
		// Raises this thread's priority one step above normal, capped at the maximum: with the
		// standard values 5 and 10, the result is min(6, 10) = 6.
		Thread.currentThread().setPriority(Math.min(Thread.NORM_PRIORITY + 1, Thread.MAX_PRIORITY));
		
        topicsShell = (TopicsService.Shell) getContainer().getServiceManager().getService(this, "topics");
        // Without a topics shell nothing can be subscribed, so the agent stops at once; finish
        // then returns early because the shell is still null.
        if (topicsShell == null) {
        	logSevere("Agent can run only on the topics enabled conatiner.");
            stop();
            return;
        }
        
        // Equals the number of consumers created below, nine, and each of their subscription
        // listeners decrements it once. Adding a consumer means raising this count, or the
        // initialization announcement would come too early.
        cdcToInit = 9;
        
        cdcScenarioTick = new CoordinatedDataConsumer(this, CoordinatedDataExchangeConstants.SCENARIO_TICK, 
        		new AtomicDataListener() {
					@Override
					public void incomingDataProcessedAtomically(Object data, String timeStampString) {
            			// A tick carries the new simulation time as a Long.
            			currentSimulationTimestamp = (Long)data;
            			if (DEBUG) {
            				System.out.println("Scrmgr: received scenario tick: " + 
            						currentSimulationTimestamp);
            			}
            			// This flag is true only while a tick is being processed. Any
            			// createNewEntity call made now, from the queue flush or from a player
            			// reacting to the new time, sends its request at once instead of queuing.
            			canCreateEntity = true;
    					// Queued creations are sent in arrival order, taking one record and its
    					// matching container startup together.
    					while (! entityRecordsToStart.isEmpty()) {
    						EntityRecord entityRecord = entityRecordsToStart.poll();
    						ContainerStartup ctstp = entityContainersToStart.poll();
    						createNewEntity(entityRecord, ctstp);
    					}
            			
                        // Queued entities are flushed on every tick, but players only get the new
                        // time while a scenario or replay runs.
                        if (scenarioStarted || replayStarted) {
                        	for (ScenarioPlayer elem : scenarioPlayers.values()) {
                        		elem.simulationTimestampUpdated(currentSimulationTimestamp);
                        	}
                        }
            			// From here until the next tick, new entity requests go back into the
            			// queues.
            			canCreateEntity = false;
            			if (DEBUG) {
            				System.out.println("Scrmgr: finished scenario tick");
            			}
					}}
        	, new SubscribeListener(){
				@Override
				public void subscribtionCompleted() {
                    cdcToInit--;
                    if (DEBUG) {
                    	System.out.println("Scrmgr: scenario time tick, subscription completed, to init: " + cdcToInit);
                    }
                    // The listener that brings the count to zero announces that the agent finished
                    // initialization and then tries to request the configuration.
                    if (cdcToInit == 0) {
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                        // The request also needs notifierRegistered; whichever of the two
                        // conditions is met last actually sends it.
                        requestConfiguration();
                    }
				}}
        );
        
        cdcStart = new CoordinatedDataConsumer(this, 
        		CoordinatedDataExchangeConstants.SIMULATION_START, 
				new AtomicDataListener() {
					@Override
					public void incomingDataProcessedAtomically(Object data, String timeStampString) {
    					Constants.SimulationStartAction ssa = (Constants.SimulationStartAction) data;
    		            // The data carries the start action, so the start time is parsed from the
    		            // timestamp string instead.
    		            currentSimulationTimestamp = Long.parseLong(timeStampString);
    		            if (DEBUG) {
    		            	System.out.println("Scrmgr: received simulation start"
        		            		+ ", time: " + 
        		            		currentSimulationTimestamp);
    		            }
            			startSimulation(ssa);
					}}
				, new AllProcessedListener() {
					@Override
					public void allProcessed(boolean successfullProcessed) {
						// A player that reports its end during startSimulation, before the started
						// flag is set, skips the check in endOfScenario. This re-check after
						// processing covers that case, and it does nothing when no start took
						// effect.
						testEndOfScenario();
					}
				} // allProcessedListener
				, new SubscribeListener(){
					@Override
					public void subscribtionCompleted() {
                        cdcToInit--;
                        if (DEBUG) {
                        	System.out.println("Scrmgr: simulation start, subscription completed, to init: " + cdcToInit);
                        }
                        if (cdcToInit == 0) {
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                            requestConfiguration();
                        }
					}}
			);

        cdcSystemClear = new CoordinatedDataConsumer(this, 
        		CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR, 
				new AtomicDataListener() {
					@Override
					public void incomingDataProcessedAtomically(Object data, String timeStampString) {
                        // Only the flags are cleared; players, the running set and the entity
                        // queues stay as they are.
                        scenarioStarted = false;
                        replayStarted = false;
					}}
				, new SubscribeListener(){
					@Override
					public void subscribtionCompleted() {
                        cdcToInit--;
                        if (DEBUG) {
                        	System.out.println("Scrmgr: system clear, subscription completed, to init: " + cdcToInit);
                        }
                        if (cdcToInit == 0) {
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                            requestConfiguration();
                        }
					}}
			);

        cdcEndOfScenario = new CoordinatedDataConsumer(this, 
                CoordinatedDataExchangeConstants.SIMULATION_END_OF_SCENARIO, 
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String timeStampString) {
                        for (ScenarioPlayer elem : scenarioPlayers.values()) {
                            // Every player is notified with the time of the last tick, whether or
                            // not it is still in the running set.
                            elem.endOfScenario(currentSimulationTimestamp);
                        }
                        if (scenarioStarted) {
                            // Reports simulation time and wall time. For example, a start at 10000
                            // ms and a current time of 70000 ms give (70000 - 10000) / 1000. =
                            // 60.0 s, while the nano-time difference is divided by 1e9 for
                            // seconds.
                            logInfo("Scenario " + (fastSimulation ? "plan phase " : "") +
                                    "completed. Total simulation time: " + 
                                    (currentSimulationTimestamp - startSimulationTimestamp) / 1000. + " s" + 
                                    " time: " + (System.nanoTime() - startNanotime) / 1e9 + " s.");
                        }

                        // The flags are cleared after the log, so the log appears only when a
                        // scenario, not a replay, was running.
                        scenarioStarted = false;
                        replayStarted = false;
                    }}
                , new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        cdcToInit--;
                        if (DEBUG) {
                        	System.out.println("Scrmgr: end of scenario, subscription completed, to init: " + cdcToInit);
                        }
                        if (cdcToInit == 0) {
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                            requestConfiguration();
                        }
                    }}
        );
        
        cdcReset = new CoordinatedDataConsumer(this, 
                CoordinatedDataExchangeConstants.SIMULATION_RESET, 
                new AllProcessedListener() {
                    @Override
                    public void allProcessed(boolean successfullProcessed) {
                        // Acts only once the reset has been fully processed; players get their
                        // cleanup call after that.
                        resetOfScenarioAfterRemovingAllEntities();
                    }}
                , new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        cdcToInit--;
                        if (DEBUG) {
                        	System.out.println("Scrmgr: reset, subscription completed, to init: " + cdcToInit);
                        }
                        if (cdcToInit == 0) {
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                            requestConfiguration();
                        }
                    }}
        );

        // The no-entity topic marks that no creation is pending any more and rechecks the end
        // condition. Its events are handed to this agent's event queue.
        this.topicsShell.subscribeHandlerAsync(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED, 
				new TopicsHandler() {
                    public void handleIncomingTopic(String topic, Object content, String entity) {
                    	runningEntity = false;
                    	testEndOfScenario();
            		}
                    public void addEvent(Runnable event) {
                    	ScenarioManagerAgent.this.addEvent(event);
            		}           
        });
        
       	// The same postfix names the four configuration topics and tags every subscribe, request
       	// and unsubscribe message on the configuration-sync topic.
       	configurationPostfix = "SCM";
       	
    	cdcConfigPreDeregister = new CoordinatedDataConsumer(this, 
    			CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX + configurationPostfix,
				new AtomicDataListener() {
					@Override
    				public void incomingDataProcessedAtomically(Object data, String timeStampString) {
						// An update that arrives while running is not stored; the later phases of
						// the same update then work with the previously stored configuration.
						if (scenarioStarted || replayStarted) {
                            Logger.logSevere("Got configuration update while scenario is started.");
                            return;
                        }
    					configuration = (Configuration)data;
					}
				}
        	, new SubscribeListener(){
				@Override
				public void subscribtionCompleted() {
                    cdcToInit--;
                    if (DEBUG) {
                    	System.out.println("Scrmgr: conf pre deregister, subscription completed, to init: " + cdcToInit);
                    }
                    if (cdcToInit == 0) {
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                        requestConfiguration();
                    }
				}}
         );       	
        
    	cdcConfigDeregister = new CoordinatedDataConsumer(this, 
    			CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_DEREGISTER_PREFIX + configurationPostfix,	
				new AtomicDataListener() {
					@Override
    				public void incomingDataProcessedAtomically(Object data, String timeStampString) {
	                	// Removes players that the stored configuration no longer lists.
	                	configurationDeregister();
					}
				}
        	, new SubscribeListener(){
				@Override
				public void subscribtionCompleted() {
                    cdcToInit--;
                    if (DEBUG) {
                    	System.out.println("Scrmgr: conf deregister, subscription completed, to init: " + cdcToInit);
                    }
                    if (cdcToInit == 0) {
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                        requestConfiguration();
                    }
				}}
         );       	

    	cdcConfigRegister = new CoordinatedDataConsumer(this, 
    			CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_REGISTER_PREFIX + configurationPostfix,	
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String timeStampString) {
                        // Creates or updates players from the stored configuration.
                        configurationRegister();
                    }
                }
            , new SubscribeListener(){
                @Override
                public void subscribtionCompleted() {
                    cdcToInit--;
                    if (DEBUG) {
                    	System.out.println("Scrmgr: conf register, subscription completed, to init: " + cdcToInit);
                    }
                    if (cdcToInit == 0) {
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                        requestConfiguration();
                    }
                }}
         );       	

    	cdcConfigPostRegister = new CoordinatedDataConsumer(this, 
    			CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_POST_REGISTER_PREFIX + configurationPostfix,	
                new AtomicDataListener() {
                    @Override
                    public void incomingDataProcessedAtomically(Object data, String timeStampString) {
                        // Gives every configured player its final post-register call.
                        configurationPostRegister();
                    }
                }
            , new SubscribeListener(){
                @Override
                public void subscribtionCompleted() {
                    cdcToInit--;
                    if (DEBUG) {
                    	System.out.println("Scrmgr: conf post register, subscription completed, to init: " + cdcToInit);
                    }
                    if (cdcToInit == 0) {
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED, getName());
                        requestConfiguration();
                    }
                }}
         );       	
 
        // Waits until some agent subscribes to the configuration-sync topic. That agent is then
        // asked for a configuration and told about this subscriber, and the notifier removes
        // itself so this runs only once.
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, 
        	new TopicsSubscriptionNotifier() {
                public void addEvent(Runnable event) {
                    ScenarioManagerAgent.this.addEvent(event);
                }
                // Nothing happens here; the agent keeps waiting for hasSubscriber.
                public void noSubscriber(String topic) {
                	// can be ignored
                }
                public void hasSubscriber(String topic) {
                	notifierRegistered = true;
                	// This sends the request only if all nine subscriptions are also done;
                	// otherwise the last subscription listener sends it.
                	requestConfiguration();
                    topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, 
                    		ServerServerTopicConstants.ConfigurationRequest.subscribe, configurationPostfix);
                    topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, this);
                }
            }
        );
	} // init
	
	/** Checks all initialization conditions and puts request for new configuration. It should be invoked as soon as any
	 * initialization condition changes (any variable modyfing the decision algorithm). */
    private void requestConfiguration() {
        // Both init conditions must hold: the sync topic has a subscriber and all consumers are
        // subscribed.
        if (notifierRegistered && cdcToInit == 0) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, 
            		ServerServerTopicConstants.ConfigurationRequest.request, configurationPostfix);
        }
    }

	/* (non-Javadoc)
	 * @see aglobe.container.agent.Agent#finish()
	 */
	protected void finish() {
        // Stopped in init before the shell and the consumers were set up: nothing to release.
        if (topicsShell == null) return;
        // Players are disposed first, then the update subscriptions and the nine consumers, each
        // consumer being nulled after disposal.
        for (ScenarioPlayer elem : scenarioPlayers.values()) {
        	elem.dispose();
        }
        this.dataUpdatesSubscriptionManager.unsubscribeAll();
		cdcScenarioTick.dispose();		
		cdcScenarioTick = null;
		cdcStart.dispose(); 
		cdcStart = null;
		cdcSystemClear.dispose();
		cdcSystemClear = null;
		cdcEndOfScenario.dispose();
		cdcEndOfScenario = null;
		cdcReset.dispose();		
		cdcReset = null;
		cdcConfigPreDeregister.dispose();
		cdcConfigPreDeregister = null;
		cdcConfigDeregister.dispose();
		cdcConfigDeregister = null;
		cdcConfigRegister.dispose();
		cdcConfigRegister = null;
		cdcConfigPostRegister.dispose();
		cdcConfigPostRegister = null;
        // The unsubscribe must be sent while the shell still exists, so it comes before the shell
        // is disposed.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, 
        		ServerServerTopicConstants.ConfigurationRequest.unsubscribe, configurationPostfix);
        if (topicsShell != null) {
        	topicsShell.dispose();
        	topicsShell = null;
        }
	}

    /**
     * Direct messages are not used by this agent; they are only released.
     */
    public void handleIncomingMessage(Message msg) {
        msg.release();
    }
    
    /** Routine processing the deregister of the scenario configuration update. */
    private void configurationDeregister() {
        //deregister - processed at the begining of update
        //main scenario player managed separately
        String mainScenario = configuration.getSimulationScenario().getMainScenario();
        // The main player survives only when the configuration names a main scenario and its
        // Scenario object can be loaded; otherwise it is taken out of both collections and
        // disposed.
        boolean removeMainScenario = true;
        if (mainScenario != null && mainScenario.length() != 0) {
            Scenario mainScenarioObject = (Scenario) ConfiguratorTools.getConfObject(this, mainScenario,
            		Scenario.class.getName());
            if (mainScenarioObject == null) {                
                logSevere("Cannot get main scenario configuration object. There will be no MainScenarioPlayer.");
            } else {
            	removeMainScenario = false;
            }
        }
        if (removeMainScenario && mainScenarioPlayer != null) {
            scenarioPlayers.remove(MAIN_SCENARIO);
            runningScenarioPlayers.remove(mainScenarioPlayer);
            mainScenarioPlayer.dispose();
            mainScenarioPlayer = null;
        }        

        // Every user player starts as a candidate for removal, and those still configured under
        // the same key are then struck off. If scenario "patrol" changes class from A to B, the
        // key "patrol%B" is not in the map, so "patrol%A" is removed and register later creates
        // the new one.
        LinkedHashSet<String> scenarioPlayersToRemove = new LinkedHashSet<String>(scenarioPlayers.keySet());
        scenarioPlayersToRemove.remove(MAIN_SCENARIO);

        //keeping user scenarios that are still present in the configuration
        Iterator<UserScenario> iter = configuration.getSimulationScenario().getUserScenario().iterator();
        while (iter.hasNext()) {
            UserScenario item = iter.next();
            String scenarioPlayerKey = item.getName() + "%" + item.getDefClass();
            scenarioPlayersToRemove.remove(scenarioPlayerKey);
        }
        for (String elem : scenarioPlayersToRemove) {
        	// Each removed player also leaves the running set, so end detection does not wait for
        	// it.
        	ScenarioPlayer sp = scenarioPlayers.get(elem);
        	if (sp != null) {
                runningScenarioPlayers.remove(sp);
                sp.dispose();
        	}
            scenarioPlayers.remove(elem);
        }
    }

    /** Routine processing the register of the scenario configuration update. */
    private void configurationRegister() {
        //register - it is processed at the end of updating
   
        String mainScenario = configuration.getSimulationScenario().getMainScenario();
        // An empty or missing main scenario name leaves the main player untouched here; deregister
        // has already removed it in that case.
        if (mainScenario != null && mainScenario.length() != 0) {
            Scenario mainScenarioObject = (Scenario) ConfiguratorTools.getConfObject(this, mainScenario,
            		Scenario.class.getName());
            if (mainScenarioObject == null) {                
                logSevere("Cannot get main scenario configuration object. There will be no MainScenarioPlayer.");
            } else {
                // An existing main player is updated in place; a new one gets a null scenario name
                // and is stored under MAIN_SCENARIO.
                if (mainScenarioPlayer != null) {
                    mainScenarioPlayer.scenarioUpdated(configuration, mainScenarioObject);
                } else {                    
                    mainScenarioPlayer = new ScenarioPlayerMain();
                    mainScenarioPlayer.setScenarioControl(this, null);
                    mainScenarioPlayer.scenarioUpdated(configuration, mainScenarioObject);
                    scenarioPlayers.put(MAIN_SCENARIO, mainScenarioPlayer);
                }
            }
        } //if scenario

        // Duplicates are detected by name alone, whatever the class. The second entry with a name
        // already seen is skipped, and the first keeps its player.
        HashSet<String> scenarioPlayerNames = new HashSet<String>();
        
        Iterator<UserScenario> iter = configuration.getSimulationScenario().getUserScenario().iterator();
        nextUserScenario:
            while (iter.hasNext()) {
                UserScenario item = iter.next();
                String scenarioPlayerKey = item.getName() + "%" + item.getDefClass();
                if (scenarioPlayerNames.contains(item.getName())) {
                    logSevere("UserScenario already defined in the Configuration file: " + item.getName() + "\nSkipped.");
                    continue nextUserScenario;
                }
                scenarioPlayerNames.add(item.getName());
                // Parameters are sorted by declared type into five maps that keep their
                // declaration order.
                LinkedHashMap<String, String> paramsString = new LinkedHashMap<String, String>();
                LinkedHashMap<String, Double> paramsDouble = new LinkedHashMap<String, Double>();
                LinkedHashMap<String, Integer> paramsInteger = new LinkedHashMap<String, Integer>();
                LinkedHashMap<String, Boolean> paramsBoolean = new LinkedHashMap<String, Boolean>();
                LinkedHashMap<String, Long> paramsLong = new LinkedHashMap<String, Long>();
                {
                    Iterator<Param> paramIter = item.getParam().iterator();
                    while (paramIter.hasNext()) {
                        Param param = paramIter.next();
                        // Type names must match exactly, including case. A parameter of any other
                        // type is silently ignored.
                        if (param.getType().equals("String")) {
                            paramsString.put(param.getName(), param.getValue());
                        } else if (param.getType().equals("Double")) {
                            try {                           
                                paramsDouble.put(param.getName(), Double.parseDouble(param.getValue()));
                            } catch (NumberFormatException ex) {
                                logSevere("Double param: " + param.getName() + " for UserScenario: "
                                        + item.getName() + " contains not double value. Scenario is skipped.");
                                // A bad value skips the whole user scenario: no player is created,
                                // and an existing player keeps its previous configuration.
                                continue nextUserScenario;
                            }
                        } else if (param.getType().equals("Integer")) {
                            try {
                                paramsInteger.put(param.getName(), Integer.parseInt(param.getValue()));
                            } catch (NumberFormatException ex) {                    
                                logSevere("Integer param: " + param.getName() + " for UserScenario: "
                                        + item.getName() + " contains not integer value. Scenario is skipped.");
                                continue nextUserScenario;
                            }
                        } else if (param.getType().equals("Boolean")) {
                            try {
                                // Boolean.parseBoolean does not throw, so any value other than "true"
                                // or "false" (ignoring case) is rejected here.
                                if (!"true".equalsIgnoreCase(param.getValue()) && !"false".equalsIgnoreCase(param.getValue())) {
                                    throw new NumberFormatException(param.getValue());
                                }
                                paramsBoolean.put(param.getName(), Boolean.parseBoolean(param.getValue()));
                            } catch (NumberFormatException ex) {                    
                                logSevere("Boolean param: " + param.getName() + " for UserScenario: "
                                        + item.getName() + " contains not boolean value. Scenario is skipped.");
                                continue nextUserScenario;
                            }
                        } else if (param.getType().equals("Long")) {
                            try {
                                paramsLong.put(param.getName(), Long.parseLong(param.getValue()));
                            } catch (NumberFormatException ex) {                    
                                logSevere("Long param: " + param.getName() + " for UserScenario: "
                                        + item.getName() + " contains not long value. Scenario is skipped.");
                                continue nextUserScenario;
                            }
                        }
                    }//while params
                }//params scope        

                LinkedHashMap<String, InputStream> files = new LinkedHashMap<String, InputStream>();
                if (item.getConfFile().size() != 0) {
                    LinkedHashSet<String> fileToLoad = new LinkedHashSet<String>();
                    {
                        Iterator<ConfFile> confFileIter = item.getConfFile().iterator();
                        while (confFileIter.hasNext()) {
                            ConfFile confFile = confFileIter.next();
                            // The set removes duplicate paths, so each file is requested once in a
                            // single call.
                            fileToLoad.add(confFile.getFilePath());
                        }
                    }                        
                    Map<String, InputStream> fileStreams = ConfiguratorTools.getConfFiles(this, fileToLoad);
                    {
                        Iterator<ConfFile> confFileLoadIter = item.getConfFile().iterator();
                        while (confFileLoadIter.hasNext()) {
                            ConfFile confFile = confFileLoadIter.next();                
                            InputStream content = fileStreams.get(confFile.getFilePath());
                            if (content == null) {
                                logSevere("ConfFile: " + confFile.getFilePath() + " for UserScenario: "
                                        + item.getName() + " cannot be loaded. Scenario is skipped.");
                                continue nextUserScenario;
                            } else {
                                // Streams are keyed by the ConfFile name, and the path is also
                                // exposed as a string parameter. A file named "map" with path
                                // "data/map.xml" adds "FILENAME_map" → "data/map.xml".
                                files.put(confFile.getName(), content);
                                paramsString.put("FILENAME_" + confFile.getName(), confFile.getFilePath());
                            }
                        } //while confFiles
                    }                                                 
                } //if conffiles

                LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
                if (item.getConfObject().size() != 0) {
                    // Keyed by path, so two objects with the same path share one load, using the
                    // class of the later entry.
                    LinkedHashMap<String, String> objectsToLoad = new LinkedHashMap<String, String>();
                    {
                        Iterator<ConfObject> confObjectIter = item.getConfObject().iterator();
                        while (confObjectIter.hasNext()) {
                            ConfObject confObject = confObjectIter.next();
                            objectsToLoad.put(confObject.getFilePath(), confObject.getDefClass());
                        }
                    }                    
                    // Loaded objects come back keyed by path and are handed to the player keyed by
                    // their ConfObject name.
                    Map<String, Object> loadedObjects = ConfiguratorTools.getConfObjects(this, objectsToLoad);
                    {
                        Iterator<ConfObject> confObjectLoadIter = item.getConfObject().iterator();
                        while (confObjectLoadIter.hasNext()) {
                            ConfObject confObject = confObjectLoadIter.next();
                            Object loaded = loadedObjects.get(confObject.getFilePath());
                            if (loaded == null) {
                                logSevere("ConfObject: " + confObject.getFilePath() + " for UserScenario: "
                                        + item.getName() + " cannot be loaded. Scenario is skipped.");
                                continue nextUserScenario;
                            } else {
                                objects.put(confObject.getName(), loaded);
                            }
                        } //while confObjects                        
                    }                                                         
                } //if confobjects

                // A player already under this name%defClass key gets the new configuration;
                // otherwise the class is loaded and instantiated by reflection, which needs an
                // accessible no-argument constructor.
                ScenarioPlayer existingScenarioPlayer = scenarioPlayers.get(scenarioPlayerKey);
                if (existingScenarioPlayer != null) {
                    existingScenarioPlayer.configurationUpdated(configuration, paramsString,
                            paramsDouble, paramsInteger, paramsBoolean, paramsLong, files, objects);
                } else {
                    try {
                        Class<?> c = getClassLoader().loadClass(item.getDefClass());
                        if (ScenarioPlayer.class.isAssignableFrom(c)) {
                            existingScenarioPlayer = (ScenarioPlayer) c.newInstance();
                            // The control link is set before the first configuration and before
                            // the player enters the map.
                            existingScenarioPlayer.setScenarioControl(this, item.getName());
                            existingScenarioPlayer.configurationUpdated(configuration, paramsString,
                                    paramsDouble, paramsInteger, paramsBoolean, paramsLong, files, objects);
                            scenarioPlayers.put(scenarioPlayerKey, existingScenarioPlayer);
                        } else {
                            throw new Exception("Class: " + item.getDefClass()
                                    + " is not compatible with ScenarioPlayer interface.");
                        }
                    } catch (Exception ex) {
                        logSevere("Problem during starting ScenarioPlayer named: " + item.getName()
                                + "\ndue to: " + ex.toString());
                        ex.printStackTrace();
                    }
                } //if existing            
            } //while scenarios                   
    }

    /** Routine processing the final actions of the scenario configuration update. */
    private void configurationPostRegister() {        
        // Called once for each configured user scenario, in configuration order. Skipped or failed
        // scenarios only produce a log line, and the main player gets no postRegister call.
        Iterator<UserScenario> iter = configuration.getSimulationScenario().getUserScenario().iterator();
        while (iter.hasNext()) {
            UserScenario item = iter.next();
            String scenarioPlayerKey = item.getName() + "%" + item.getDefClass();
            ScenarioPlayer existingScenarioPlayer = scenarioPlayers.get(scenarioPlayerKey);
            if (existingScenarioPlayer != null) {
                existingScenarioPlayer.postRegister();
            } else {
                logSevere("ScenarioPlayer named: " + item.getName() + " does not exist");
            }
        }
    }

    /** Creating a new entity instance.
     * @param entityRecord record of entity to create
	 * @param containerStartupConfiguration container configuration to be used during entity creation
	 */
    public void createNewEntity(final EntityRecord entityRecord, final ContainerStartup containerStartupConfiguration) {
    	// True only during a tick callback. The request is sent and runningEntity stays true until
    	// the no-entity topic arrives, which holds off end detection.
    	if (canCreateEntity) {
        	Object[] content = {entityRecord, containerStartupConfiguration};
			topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY, content);
			runningEntity = true;
    	} else {
    		// the entity will be created when the next scenario tick arrives
    		entityRecordsToStart.add(entityRecord);
    		entityContainersToStart.add(containerStartupConfiguration);
    	}
    }

	@Override
	public void endOfScenario(final ScenarioPlayer scenarioPlayer) {
		// The player leaves the running set either way, but the end check runs only while a
		// scenario or replay is started.
		runningScenarioPlayers.remove(scenarioPlayer);
		if (scenarioStarted || replayStarted) {
    		testEndOfScenario();
    	}
	}

    /** 
     * @see ScenarioControl#getOwnerAgent()
     */
    public Agent getOwnerAgent() {
        return this;
    }

    /** Requests removal of the entity.
     * @param entityName name of the entity to be removed
     */
	public void removeEntity(final String entityName) {
		// Runs on the agent's thread, which owns the queue of entities waiting for the next
		// scenario tick: a queued entity is taken out, a removal request would find nothing.
		addEvent(new Runnable() {
			public void run() {
				// Finds the first queued entity with this container name and removes the same
				// index from both queues, keeping them paired.
				for (int i = 0; i < entityRecordsToStart.size(); i++) {
					if (entityRecordsToStart.get(i).containerName.equals(entityName)) {
						entityRecordsToStart.remove(i);
						entityContainersToStart.remove(i);
						return;
					}
				}
				// The entity was not queued, so a removal request is sent.
				topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, entityName);
			}
		});
	}

	/** @see ScenarioControl#startScenario() */
	public void startScenario() {
		 // Only asks for a start; the players actually start when the simulation start arrives
		 // through cdcStart.
		 if (scenarioStarted) return;
         topicsShell.sendTopic(
        		ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
	}

	/** @see ScenarioControl#startPlanPhase() */
	public void startPlanPhase() {
		 // Same as startScenario, but it requests the plan-phase start, which tells players to run
		 // in plan mode.
		 if (scenarioStarted) return;
         topicsShell.sendTopic(
        		 ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaStartPlanPhase);
	}

	/** @see ScenarioControl#startReplay() */
	public void startReplay() {
		 // Only a started scenario blocks this request.
		 if (scenarioStarted) return;
         topicsShell.sendTopic(
        		 ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaReplay);
	}

	/** @see ScenarioControl#resetScenario() */
	public void resetScenario() {
		// A reset is requested only while a scenario or replay is running.
		if ((! scenarioStarted) && (! replayStarted)) return;
         topicsShell.sendTopic(
        		ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaReset);
	}
	
	@Override
	public DataUpdatesSubscriptionManager getDataUpdatesSubscriptionManager() {
		return this.dataUpdatesSubscriptionManager;
	}

	
	/** Starts simulation of user scenarios (initiates start of scenario players).
	 * @param ssa specifies whether the scenario, its plan phase or a replay is started
	 */
    private void startSimulation(Constants.SimulationStartAction ssa) {
        // Only scenarioStarted is checked, so a normal or plan-phase start during a replay is not
        // refused here.
        if (scenarioStarted) {
            Logger.logSevere("Simulation is already running");
            return;
        }
        // Entity requests queued before the start are discarded.
        entityRecordsToStart.clear();
        entityContainersToStart.clear();
        switch (ssa) {
            case ssaStartScenario:
                {
                    // With no players, nothing starts and both flags stay false, so the later end
                    // check does nothing.
                    if (scenarioPlayers.size() != 0) {
                        // Both clocks are recorded for the completion log.
                        startSimulationTimestamp = currentSimulationTimestamp;
                        startNanotime = System.nanoTime();
                        Iterator<ScenarioPlayer> iter = scenarioPlayers.values().iterator();
                        while (iter.hasNext()) {
                            ScenarioPlayer elem = iter.next();
                            runningScenarioPlayers.add(elem);
                            // Every player is added to the running set before its start call, so
                            // an end it reports during the call removes it again.
                            elem.startScenario(currentSimulationTimestamp, false);
                        }
                        scenarioStarted = true;
                        fastSimulation = false;
                    }
                }
                break;
            case ssaStartPlanPhase:
                {
                    if (scenarioPlayers.size() != 0) {
                        startSimulationTimestamp = currentSimulationTimestamp;
                        startNanotime = System.nanoTime();
                        Iterator<ScenarioPlayer> iter = scenarioPlayers.values().iterator();
                        while (iter.hasNext()) {
                            ScenarioPlayer elem = iter.next();
                            runningScenarioPlayers.add(elem);
                            // The true argument marks the plan phase.
                            elem.startScenario(currentSimulationTimestamp, true);
                        }
                        scenarioStarted = true;
                        fastSimulation = true;
                    }
                }
                break;
            case ssaReplay:
                {
                    // A replay records no start times, and its completion is not logged.
                    if (scenarioPlayers.size() != 0) {
                        Iterator<ScenarioPlayer> iter = scenarioPlayers.values().iterator();
                        while (iter.hasNext()) {
                            ScenarioPlayer elem = iter.next();
                            runningScenarioPlayers.add(elem);
                            elem.startReplay(currentSimulationTimestamp);
                        }
                        replayStarted = true;
                    }
                }
                break;
            default:
                // Any action not handled above is treated as an error.
                throw new RuntimeException("Unknown start action: " + ssa.toString());
        }//switch
    }
  
    /** When the reset is finished (all entities removed), all scenario players are informed for cleanup.
     */
    private void resetOfScenarioAfterRemovingAllEntities() {
        // Every player gets the reset call, then the running set is emptied. The started flags are
        // not changed here.
        Iterator<ScenarioPlayer> iter = scenarioPlayers.values().iterator();
        while (iter.hasNext()) {
            ScenarioPlayer elem = iter.next();
            elem.resetOfScenario();
        }
        runningScenarioPlayers.clear();        
    }

    /** Checks for the end of scenario (occurs when received topic that no entity is running and scenario players are all
     * waiting). */
    private void testEndOfScenario() {
    	// The end is reached only when a scenario or replay runs, no player is still running, no
    	// creation is pending, and no entity waits in the queue.
    	if ((scenarioStarted || replayStarted) && (runningScenarioPlayers.isEmpty()) &&
    		(! runningEntity) && (entityRecordsToStart.isEmpty())) {
    		// end of scenario detected
 			topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                    Constants.RequestedExclusiveSynchronousSimulationAction.rsaEndOfScenario);     			
    	}
    }
}
