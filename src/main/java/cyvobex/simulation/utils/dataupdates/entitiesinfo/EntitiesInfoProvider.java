/*
 * Keeps a local table of logged-in simulation entities and forwards login and logout events for
 * them to registered EntitiesInfoFullListener objects through each listener's own addEvent queue.
 * The first subscriber triggers a request for data updates. Its reply starts three coordinated
 * data consumers (system clear, entity login, entity logout) and a request to resend the current
 * entity list. Once all three consumers report completion and the resent list has been processed,
 * checkCompletedSubscribtion announces that the subscription is processed and moves on to the next
 * queued action. Login and logout deliveries are acknowledged to their consumer only after every
 * listener has handled its event, counted per dataId under a lock.
 */
package cyvobex.simulation.utils.dataupdates.entitiesinfo;

import aglobe.container.transport.Address;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.CoordinatedMultiDataExchangeConstants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.CoordinatedMultiDataConsumer;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.MultiDataListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.MultiSubscribeListener;
import cyvobex.simulation.utils.dataupdates.AbstractTopicsShellSubscriber;
import cyvobex.simulation.utils.dataupdates.DataUpdatesListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subscriber processing entity information updates, including relevant cleanup operations.
 */
public class EntitiesInfoProvider extends AbstractTopicsShellSubscriber {
    /**
     * Tells listeners why an event arrives: loginOfExisting for entities already known when the
     * listener joins or when the resent list comes in, regularInfo for live login and logout data,
     * logoutAfterReset for every entity dropped by a system clear.
     */
    public static enum EntityInfoType {
        loginOfExisting,
        regularInfo,
        logoutAfterReset
    };

    /**
     * When true, traces every step to standard output.
     */
    private boolean DEBUG = false;

    /**
     * Volatile so the unlocked null check in ensureInstance sees a fully built instance.
     */
    protected static volatile EntitiesInfoProvider instance;
    /**
     * Appended to the local platform address id in each reply topic name built by this class.
     */
    private static final String classId = "EI";
    private TopicsService.Shell topicsShell = null;
    private TopicsHandler dataUpdateSubscriptionsHandler = null;
    private TopicsHandler entitiesInfoResendHandler = null;
    private String dataUpdateSubscriptionsTopicName;
    private String entitiesInfoRequestTopic;
    
    /**
     * Each subscribing/subscribed pair tracks one consumer: subscribing is set just before the
     * consumer is built, and subscribed is set when its completion callback fires. The callbacks
     * log a severe message if they fire outside that window.
     */
    private boolean subscribingCdcClear = false;
    private boolean subscribedCdcClear = false;
    private boolean subscribingCdcEntityLogin = false;
    private boolean subscribedCdcEntityLogin = false;
    private boolean subscribingCdcEntityLogout = false;
    private boolean subscribedCdcEntityLogout = false;
    /**
     * Set only when the resent entity list has been processed; it is the fourth condition
     * checkCompletedSubscribtion waits for.
     */
    private boolean subscriptionReady = false;

    private CoordinatedDataConsumer cdcSystemClear;
    /**
     * Known logged-in entities keyed by id, in insertion order; it is replayed to late subscribers
     * and emptied on a system clear or a full unsubscribe.
     */
    private LinkedHashMap<Integer, EntityRecord> entities = new LinkedHashMap<Integer, EntityRecord>();
    
    /**
     * subscribing is true from the first subscribe request until the data update reply arrives;
     * subscribed becomes true once the resent entity list is processed.
     */
    private boolean subscribing = false;
    private boolean subscribed = false;

    private CoordinatedMultiDataConsumer cdcEntityLogin;
    private CoordinatedMultiDataConsumer cdcEntityLogout;

    /**
     * For each pending dataId, how many listener events still have to run before the consumer is
     * told the data was processed.
     */
    private LinkedHashMap<String, Integer> loginMultiCdcWait = new LinkedHashMap<String, Integer>();
    private LinkedHashMap<String, Integer> logoutMultiCdcWait = new LinkedHashMap<String, Integer>();
    
    /**
     * A set, so subscribing the same listener twice adds it only once.
     */
    private final LinkedHashSet<EntitiesInfoFullListener> entitiesInfoListeners = new LinkedHashSet<EntitiesInfoFullListener>();
    
    /**
     * Grows by one for each reply topic name built, so repeated subscribe cycles get distinct
     * topic names.
     */
    private int nextId = 1;

    /**
     * Each lock guards its wait map, both when the count is created and when a listener event
     * decrements it.
     */
    private ReentrantLock loginListenerLock = new ReentrantLock();
    private ReentrantLock logoutListenerLock = new ReentrantLock();

    /**
     * Initialise singleton instance.
     *
     * @return Non-<code>null</code>, live instance.
     */
    protected static final EntitiesInfoProvider ensureInstance() {
        // Double-checked creation: the fast path skips the lock, and the second check under the
        // lock stops two callers from each creating an instance.
        if (instance != null)
            return instance;

        creationLock.lock();
        try {
            if (instance != null)
                return instance;

            try {
                instance = new EntitiesInfoProvider();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            creationLock.unlock();
        }
        return instance;
    }

    /**
     * Provide singleton instance if it exists, or initialise a new one

     * @return Non-<code>null</code>, live instance.
     */
    private static final EntitiesInfoProvider getInstance() {
        return ensureInstance();
    }

    /**
     * Convenience method to subscribe a listener.
     *
     * @param listener Listener implementation.
     */
    public static final void subscribe(EntitiesInfoFullListener listener) {
        // Every path through the Impl methods below ends in processNextAction, either directly or,
        // for the first subscriber, after checkCompletedSubscribtion sees the whole subscription
        // complete.
        getInstance().addAction(listener, SubscribtionAction.SUBSCRIBE);
    }

    /**
     * Convenience method to unsubscribe a listener.
     *
     * @param listener Listener implementation.
     */
    public static final void unsubscribe(EntitiesInfoFullListener listener) {
        getInstance().addAction(listener, SubscribtionAction.UNSUBSCRIBE);
    }

    /**
     * Convenience method to unsubscribe all listeners. The emphasis of this methods is its
     * convenience, but cleanness-wise it should be used with care. If some objects register as
     * listeners, they must also deregister, otherwise they cannot be garbage-collected.
     */
    public static final void unsubscribeAll() {
        getInstance().unsubscribeAllAction();
    }

    protected final void subscribeImpl(DataUpdatesListener dataListener) {
        final EntitiesInfoFullListener listener = (EntitiesInfoFullListener)dataListener;
        if (DEBUG) System.out.println("EIP: subscribe listener: " + listener + ", subscribing: " +
                subscribing + ", subscribed: " + subscribed);
        // Already subscribed: the new listener alone gets one loginOfExisting event, with time -1,
        // for each entity known so far, so it starts from the current state.
        if (subscribed) {
            entitiesInfoListeners.add(listener);
            for (final EntityRecord er : entities.values()) {
                listener.addEvent(new Runnable() {
                    public void run() {
                        if (DEBUG) System.out.println("EIP: subscribe resend: " + er.id);
                        listener.entityLogin(er, -1, EntityInfoType.loginOfExisting);
                    }
                });
            }
            if (DEBUG) System.out.println("EIP: process next action subscribed");
            processNextAction();
        }
        else {
            // A request is already in progress. The listener is added now, so it is included when
            // processEntitiesInfo walks all listeners.
            if (subscribing) {
                entitiesInfoListeners.add(listener);
                Logger.logWarning("subscribing, but not subscribed");
                if (DEBUG) System.out.println("EIP: process next action subscribing");
                processNextAction();
            }
            else {
                // First subscriber: it is marked as subscribing before the request is sent, so
                // later subscribers take the branch above and do not send a second request.
                subscribing = true;
                entitiesInfoListeners.add(listener);
                if (DEBUG) System.out.println("EIP: subscribe request action");
                requestSynchronousAction();
            }
        }
    }

    /**
     * Logs a severe message and does nothing else.
     */
    protected final void subscribeVisioImpl(DataUpdatesListener dataListener) {
        Logger.logSevere("subscribe vision not supported");
    }

    protected final void unsubscribeImpl(DataUpdatesListener dataListener) {
        EntitiesInfoFullListener listener = (EntitiesInfoFullListener)dataListener;
        if (DEBUG) System.out.println("EIP: unsubscribe listener: " + listener);
        // Removing an absent listener only logs a warning; processing still continues.
        if (!entitiesInfoListeners.remove(listener))
            Logger.logWarning("listener is not subscribed");
        // When the last listener leaves, the consumers are disposed and all state is dropped, so
        // the next subscriber starts a new request cycle.
        if (entitiesInfoListeners.isEmpty()) {
            if (DEBUG) System.out.println("EIP: unsubscribe unsubscribe all");
            unsubscribeAllImpl();
        }
        else {
            if (DEBUG) System.out.println("EIP: process next action unsubscribed");
            processNextAction();
        }
    }

    protected final void unsubscribeAllImpl() {
        if (DEBUG) System.out.println("EIP: unsubscribe all");
        // Each consumer is disposed and nulled, and its subscribed flag is cleared. The reply
        // handler checks for non-null consumers before building new ones.
        if (cdcSystemClear != null) {
            cdcSystemClear.dispose();
            subscribedCdcClear = false;
            cdcSystemClear = null;
        }
        if (cdcEntityLogin != null) {
            cdcEntityLogin.dispose();
            subscribedCdcEntityLogin = false;
            cdcEntityLogin = null;
        }
        if (cdcEntityLogout != null) {
            cdcEntityLogout.dispose();
            subscribedCdcEntityLogout = false;
            cdcEntityLogout = null;
        }
        subscribed = false;
        entitiesInfoListeners.clear();
        entities.clear();
        processNextAction();
    }
    
    /**
     * Requests data updates from the simulation and routes the reply to a fresh one-shot topic
     * that is handled by createDataUpdateSubscriptionsTopicsHandler.
     */
    private void requestSynchronousAction() {
        if (topicsShell == null) this.topicsShell = TopicsService.getPlatformTopicsShell();
        // The name is the prefix, then the local address id, then "EI", then the counter. With
        // nextId at 1 it ends in "EI1", and nextId becomes 2.
        dataUpdateSubscriptionsTopicName =
            ServerServerTopicConstants.TOPIC_PROCESS_DATA_UPDATES_SUBSCRIPTIONS_PREFIX +
            Address.getLocalPlatformAddress().getAddressId() + classId + (nextId++);
        dataUpdateSubscriptionsHandler = createDataUpdateSubscriptionsTopicsHandler();
        // The handler is subscribed synchronously before the request is sent, so a quick reply
        // cannot arrive before anyone listens for it.
        topicsShell.subscribeHandlerSync(dataUpdateSubscriptionsTopicName, dataUpdateSubscriptionsHandler);
        // The request is sent only once something subscribes to the simulation action topic. The
        // notifier then deregisters itself, so the request goes out once per cycle.
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, new TopicsSubscriptionNotifier() {
            public void addEvent(Runnable e) { Platform.systemExecutor.execute(e); }
            public void noSubscriber(String topic) {}
            public void hasSubscriber(String topic) {
                topicsShell.sendTopic(
                    ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                    Constants.RequestedQueuedSynchronousSimulationAction.rsaDataUpdates,
                    dataUpdateSubscriptionsTopicName
                );
                topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, this);
            }
        });
    }
    
    /**
     * Records of the resent entity list whose isLogged is false are skipped. Each record that is
     * logged is stored, and every current listener gets a loginOfExisting event with time -1.
     */
    private void processEntitiesInfo(Collection<EntityRecord> entities) {
        for (final EntityRecord er : entities) {
            if (er.isLogged) {
                if (DEBUG) System.out.println("EIP: process entities info: " + er.id);
                this.entities.put(er.id, er);
                for (final EntitiesInfoFullListener eil : entitiesInfoListeners) {
                    eil.addEvent(new Runnable() {
                        public void run() {
                            if (DEBUG) System.out.println("EIP: process entities info: " +
                                    er.id +", listener: " + eil);
                            eil.entityLogin(er, -1, EntityInfoType.loginOfExisting);
                        }
                    });
                }
            }
        }
        // Marking subscribed here sends later subscribers down the replay branch of subscribeImpl.
        subscriptionReady = true;
        subscribed = true;
        checkCompletedSubscribtion();
    }

    /**
     * Builds the three consumers, then requests a resend of the current entity list. The four
     * results may finish in any order, and each calls checkCompletedSubscribtion.
     */
    private void subscribe() {
        if (DEBUG) System.out.println("EIP: subscribe ");
        // The flag is set before the consumer is built so that its completion callback passes the
        // sanity check.
        subscribingCdcClear = true;
        cdcSystemClear = new CoordinatedDataConsumer(this,
          CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR,
          new AtomicDataListener() {
          public void incomingDataProcessedAtomically(Object content, String dataId) {
              // A system clear queues one logoutAfterReset event per entity per listener. Each
              // runnable captures its record, so it still has the data after the map is cleared
              // below.
              for (final EntityRecord er : entities.values()) {
                  if (DEBUG) System.out.println("EIP: clear, logout " + er.id);
                  for (final EntitiesInfoFullListener eil : entitiesInfoListeners) {
                      eil.addEvent(new Runnable() {
                          public void run() {
                              eil.entityLogout(er, -1, EntityInfoType.logoutAfterReset);
                          }
                      });
                  }
              }
              if (DEBUG) System.out.println("EIP: clear, entities clear");
              entities.clear();
          }
      }, new SubscribeListener() {
          public void subscribtionCompleted() {
              // Completion is expected only while subscribing and not yet subscribed. Any other
              // case is logged as severe but is still accepted.
              if (!subscribingCdcClear || subscribedCdcClear)
                  Logger.logSevere("subscribtion completed in wrong time, subscribing: " +
                      subscribingCdcClear + ", subscribed: " + subscribedCdcClear);
              subscribingCdcClear = false;
              subscribedCdcClear = true;
              checkCompletedSubscribtion();
          }
      });
      
      subscribingCdcEntityLogin = true;
      cdcEntityLogin = new CoordinatedMultiDataConsumer(this,
          CoordinatedMultiDataExchangeConstants.ENTITY_LOGGED,
          new MultiDataListener() {
          public void incomingData(Object object, final String dataId) {
              // The payload is an array holding the list of logged records at index 0 and the
              // simulation time in milliseconds at index 1.
              Object[] data = (Object[])object;
              ArrayList<EntityRecord> logged = (ArrayList<EntityRecord>)data[0];
              final long simulationTimeMs = (Long)data[1];
              // A repeated dataId is only logged. The put below would replace its pending count.
              if (loginMultiCdcWait.containsKey(dataId))
                  Logger.logSevere("dataId already used: " + dataId);
              loginListenerLock.lock();
              try {
                  // One event per record per listener, so 3 records and 2 listeners give 6 events,
                  // and dataProcessed is called after the sixth finishes.
                  int count = logged.size() * entitiesInfoListeners.size();
                  // With no records or no listeners, no event would ever reach zero, so the data
                  // is acknowledged at once.
                  if (count == 0) {
                      cdcEntityLogin.dataProcessed(dataId);
                      return;
                  }
                  // The count is stored before any event is queued, so the first decrement always
                  // finds it.
                  loginMultiCdcWait.put(dataId, count);
              }
              finally {
                  loginListenerLock.unlock();
              }
              for (final EntityRecord er : logged) {
                  if (DEBUG) System.out.println("EIP: entity login: " + er.id + ", name: " + er.containerName);
                  // A record with an id already present replaces the old one and logs a warning.
                  EntityRecord original = entities.put(er.id, er);
                  if (original != null)
                        Logger.logWarning("entity already registered: " + er.containerName);
    
                  for (final EntitiesInfoFullListener eil : entitiesInfoListeners) {
                      eil.addEvent(new Runnable() {
                          public void run() {
                              if (DEBUG) System.out.println("EIP: entity login: " + er.id +
                                      ", listener: " + eil);
                              eil.entityLogin(er, simulationTimeMs, EntityInfoType.regularInfo);
                              // Each event decrements under the lock after its listener returns.
                              // The event that brings the count to zero removes the entry and
                              // acknowledges the dataId.
                              loginListenerLock.lock();
                              try {
                                  int count = loginMultiCdcWait.get(dataId) - 1;
                                  if (count == 0) {
                                      loginMultiCdcWait.remove(dataId);
                                      cdcEntityLogin.dataProcessed(dataId);
                                  }
                                  else loginMultiCdcWait.put(dataId, count);
                              }
                              finally {
                                  loginListenerLock.unlock();
                              }
                          }
                      });
                  }
              }
          }
      }, new MultiSubscribeListener() {
          public void subscribtionCompleted() {
              if (!subscribingCdcEntityLogin || subscribedCdcEntityLogin)
                  Logger.logSevere("subscribtion completed in wrong time, subscribing: " +
                      subscribingCdcEntityLogin + ", subscribed: " + subscribedCdcEntityLogin);
              subscribingCdcEntityLogin = false;
              subscribedCdcEntityLogin = true;
              checkCompletedSubscribtion();
          }
      });
      
      subscribingCdcEntityLogout = true;
      cdcEntityLogout = new CoordinatedMultiDataConsumer(this,
          CoordinatedMultiDataExchangeConstants.ENTITY_LOGOUT,
          new MultiDataListener() {
          public void incomingData(Object object, final String dataId) {
              // The logout payload holds a single record at index 0 and the time at index 1.
              Object[] data = (Object[])object;
              final EntityRecord er = (EntityRecord)data[0];
              final long simulationTimeMs = (Long)data[1];
              if (DEBUG) System.out.println("EIP: entity logout: " + er.id + ", name: " + er.containerName);
              // The entity is removed even if no listener exists. An unknown id is only logged,
              // and listeners are still told.
              EntityRecord value = entities.remove(er.id);
              if (value == null) {
                    Logger.logWarning("entity not registered: " + er.containerName);
                    if (DEBUG) System.out.println("EIP: entity not registered: " + er.containerName);
              }
              if (logoutMultiCdcWait.containsKey(dataId))
                  Logger.logSevere("dataId already used: " + dataId);
              logoutListenerLock.lock();
              try {
                  // With a single record, the count equals the listener count, so 2 listeners need
                  // 2 events before dataProcessed.
                  int count = entitiesInfoListeners.size();
                  if (count == 0) {
                      cdcEntityLogout.dataProcessed(dataId);
                      return;
                  }
                  logoutMultiCdcWait.put(dataId, count);
              }
              finally {
                  logoutListenerLock.unlock();
              }
              for (final EntitiesInfoFullListener eil : entitiesInfoListeners) {
                  eil.addEvent(new Runnable() {
                      public void run() {
                          eil.entityLogout(er, simulationTimeMs, EntityInfoType.regularInfo);
                          logoutListenerLock.lock();
                          try {
                              // The same countdown as for login: the last event to finish
                              // acknowledges the logout dataId.
                              int count = logoutMultiCdcWait.get(dataId) - 1;
                              if (count == 0) {
                                  logoutMultiCdcWait.remove(dataId);
                                  cdcEntityLogout.dataProcessed(dataId);
                              }
                              else logoutMultiCdcWait.put(dataId, count);
                          }
                          finally {
                              logoutListenerLock.unlock();
                          }
                      }
                  });
              }
          }
      }, new MultiSubscribeListener() {
          public void subscribtionCompleted() {
              if (!subscribingCdcEntityLogout || subscribedCdcEntityLogout)
                  Logger.logSevere("subscribtion completed in wrong time, subscribing: " +
                      subscribingCdcEntityLogout + ", subscribed: " + subscribedCdcEntityLogout);
              subscribingCdcEntityLogout = false;
              subscribedCdcEntityLogout = true;
              checkCompletedSubscribtion();
          }
      });
      
        // resending initial info
        entitiesInfoRequestTopic =
            ServerServerTopicConstants.TOPIC_ENTITIES_INFO_RESEND_PREFIX +
            Address.getLocalPlatformAddress().getAddressId() + classId + (nextId++);
        // This uses the next counter value, so in a cycle whose first topic ended in "EI1" this
        // one ends in "EI2".
        entitiesInfoResendHandler = createEntitiesInfoResendTopicsHandler();
        topicsShell.subscribeHandlerSync(entitiesInfoRequestTopic, entitiesInfoResendHandler);
        // The same one-shot pattern as the simulation action request: the resend request carries
        // no content and names the reply topic. It is sent once a subscriber appears, and then the
        // notifier is removed.
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_ENTITIES_INFO_RESEND_REQ,
                new TopicsSubscriptionNotifier() {
            public void addEvent(Runnable e) { Platform.systemExecutor.execute(e); }
            public void noSubscriber(String topic) {}
            public void hasSubscriber(String topic) {
                topicsShell.sendTopic(
                    ServerServerTopicConstants.TOPIC_ENTITIES_INFO_RESEND_REQ,
                    null,
                    entitiesInfoRequestTopic);
                topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_ENTITIES_INFO_RESEND_REQ, this);
            }
        });
    }
    
    /**
     * It is called by each of the three consumer callbacks and by processEntitiesInfo. Only the
     * call that finds all four flags set announces completion and advances to the next action.
     */
    private void checkCompletedSubscribtion() {
        if (DEBUG) System.out.println("EIP: check for CompletedSubscribtion - clear: " + subscribedCdcClear +
                ", login: " + subscribedCdcEntityLogin + ", logout: " + subscribedCdcEntityLogout +
                ", ready: " + subscriptionReady);
        if (subscribedCdcClear &&
                subscribedCdcEntityLogin &&
                subscribedCdcEntityLogout &&
                subscriptionReady) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED, null);
            if (DEBUG) System.out.println("EIP: checkCompletedSubscribtion - completed, subscribing: " +
                    subscribing + ", subscribed: " + subscribed);
            processNextAction();
        }
    }

    /**
     * Handles the reply to the data update request. It starts the consumer subscriptions only
     * after the simulation has answered.
     */
    private TopicsHandler createDataUpdateSubscriptionsTopicsHandler() {
        return new TopicsHandler() {
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e);
            }
    
            public void handleIncomingTopic(String topic, Object content, String cookie) {
                // The handler removes itself, so the reply topic is handled once.
                topicsShell.unsubscribeHandlers(topic);
                dataUpdateSubscriptionsHandler = null;
                if (!subscribing) Logger.logSevere("not in subscribing phase");
                if (cdcSystemClear != null || cdcEntityLogin != null || cdcEntityLogout != null)
                    Logger.logSevere("listeners already subscribed");
                // All progress flags are reset before subscribe() so that
                // checkCompletedSubscribtion waits for the new round of callbacks.
                subscribing = false;
                subscriptionReady = false;
                subscribedCdcClear = false;
                subscribedCdcEntityLogin = false;
                subscribedCdcEntityLogout = false;
                subscribe();
            }
        };
    }

    /**
     * Handles the resent entity list once and passes it, cast to a collection of records, to
     * processEntitiesInfo.
     */
    private TopicsHandler createEntitiesInfoResendTopicsHandler() {
        return new TopicsHandler() {
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e);
            }
    
            public void handleIncomingTopic(String topic, Object content, String cookie) {
                topicsShell.unsubscribeHandlers(topic);
                entitiesInfoResendHandler = null;
                processEntitiesInfo((Collection<EntityRecord>)content);
            }
        };
    }
}
