/*
 * Gathers the entity positions that each partition server publishes for a synchronized simulation
 * time tick into one combined OverallPositionUpdate and hands it to registered listeners, with a
 * separate set of visio listeners served only on visio ticks. Subscribe and unsubscribe requests
 * are queued through addAction and carried out by the Impl methods. New listeners first wait in
 * requesting sets while a synchronous data-updates action is requested; its reply handler creates
 * coordinated data consumers for configuration, system clear, time and world partitions,
 * subscribes to each server's position topics and asks those servers to resend their latest
 * positions. On every tick the time consumer opens a new combined update, and the tick is
 * acknowledged only after the last server has reported and every listener runnable has run. All
 * handlers share the fields below, and only the listener count is guarded by a lock.
 */
package cyvobex.simulation.utils.dataupdates.positionupdates;

import aglobe.container.transport.Address;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.DataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.dataupdates.AbstractTopicsShellSubscriber;
import cyvobex.simulation.utils.dataupdates.DataUpdatesListener;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

// TODO: mechanizm wznawiania - jakby miedzy czasami przychodzily dane ze scian, a potem wejde ja
//                              to powinienem dostac
final public class PositionUpdatesProvider
extends AbstractTopicsShellSubscriber{

    /**
     * When true, each step prints a trace line prefixed with PUP to standard output.
     */
    private boolean DEBUG = false;

    /**
     * Volatile so the unlocked null check in ensureInstance sees a fully constructed object once
     * another thread has published it.
     */
    protected static volatile PositionUpdatesProvider instance = null;
    
    /**
     * Tag built into every private topic name made here, together with the local platform address
     * and nextId.
     */
    private static final String classId = "PUP";
    private TopicsService.Shell topicsShell = null;
    /**
     * Handler for the one-shot reply topic of the synchronous data-updates action; the handler
     * sets this back to null once the reply arrives.
     */
    private TopicsHandler dataUpdateSubscriptionsHandler = null;
    /**
     * Handler for the one-shot reply carrying the world partitions that were current when the
     * resend was requested.
     */
    private TopicsHandler worldPartitionsResendHandler = null;
    /**
     * Resend handlers still waiting for a reply, one per server; when the set becomes empty the
     * resent positions are distributed and the subscription counts as ready.
     */
    private LinkedHashSet<TopicsHandler> positionsResendHandlersList = new LinkedHashSet<TopicsHandler>();

    /**
     * Made from the platform address and nextId in requestServersPositions, so each resend request
     * uses fresh topic names.
     */
    private String requestServersTopicId;
    private String dataUpdateSubscriptionsTopicName;
    private String positionsResendTopicName;
    
    // push only at the end of proceedAction
    private boolean subscribed = false;

    /**
     * Each consumer has a subscribing and a subscribed flag; its subscribtionCompleted callback
     * expects subscribing true and subscribed false, logs a severe message otherwise, then flips
     * both.
     */
    private boolean subscribingCdcConfigUpdate = false;
    private boolean subscribedCdcConfigUpdate = false;
    private boolean subscribingCdcClear = false;
    private boolean subscribedCdcClear = false;
    private boolean subscribingCdcTime = false;
    private boolean subscribedCdcTime = false;
    private boolean subscribingCdcWPU = false;
    private boolean subscribedCdcWPU = false;
    /**
     * Set when positions for the current servers have been resent or no resend was needed; it is
     * one of the five conditions that checkCompletedSubscribtion requires.
     */
    private boolean subscribtionReady = false;
    /**
     * True until the first configuration round has finished; while true, completion acknowledges
     * the configuration consumer and calls processNextAction directly instead of going through
     * checkCompletedSubscribtion.
     */
    private boolean configForFirstTime = true;
    
    
    /**
     * Names this provider's own configuration consumer and is sent along with the subscribe and
     * request messages.
     */
    private String configurationPostfix;

    private CoordinatedDataConsumer cdcConfigUpdatePreDeregister;
    private CoordinatedDataConsumer cdcSystemClear;
    private CoordinatedDataConsumer cdcTime;
    /**
     * True from the moment a tick opens currentOverallPosition until the last awaited server
     * reports; while false, incoming partial updates are buffered in positionUpdateData.
     */
    private boolean processingTimeTick = false;
    /**
     * Starts at -1 and is reset to -1 by a system clear, so world partitions with any non-negative
     * timestamp pass the age check afterwards.
     */
    private long currentTimeTick = -1L;
    /**
     * Taken from the string that comes with each time datum; it decides whether visio listeners
     * receive the tick's update.
     */
    private boolean visioTick = false;
    private CoordinatedDataConsumer cdcWorldPartition;
    /**
     * Non-null while a one-time world partitions resend is pending; processWorldPartitions treats
     * any partition that arrives during that window as the initial one, and
     * changeServersSubscription clears it.
     */
    private String worldPartitionsRequestTopic = null;
    /**
     * The partition whose servers are currently subscribed; the received one is a newer partition
     * held back until the tick with its timestamp completes.
     */
    private WorldPartitions currentWorldPartitionUpdate = null;
    private WorldPartitions receivedWorldPartitionUpdate = null;
    /**
     * The update being assembled for the running tick; the last one is the most recent complete
     * update, handed to late subscribers. Each is released before it is replaced or dropped, which
     * returns the holder taken with registerHolder.
     */
    private OverallPositionUpdate currentOverallPosition = null;
    private OverallPositionUpdate lastOverallPosition = null;
    /**
     * Whether positions gathered through a resend also go to visio listeners; it is set when visio
     * listeners were waiting at the time of promotion.
     */
    private boolean resendVisioPositions = false;
    
    
    /**
     * Active listeners receive updates; the requesting sets hold listeners that wait for setup to
     * finish and are moved into the active sets by processWorldPartitions or by the data-update
     * reply handler.
     */
    private final LinkedHashSet<PositionUpdateListener> positionListeners = new LinkedHashSet<PositionUpdateListener>();
    private final LinkedHashSet<PositionUpdateListener> requestingPositionListeners = new LinkedHashSet<PositionUpdateListener>();
    private final LinkedHashSet<PositionUpdateListener> positionVisioListeners = new LinkedHashSet<PositionUpdateListener>();
    private final LinkedHashSet<PositionUpdateListener> requestingPositionVisioListeners = new LinkedHashSet<PositionUpdateListener>();

    /**
     * Listener runnables still to run for the current tick, plus one held by processPositionUpdate
     * while it dispatches; reaching zero acknowledges the time tick.
     */
    private int countListeners = 0;
    private ReentrantLock listenerLock = new ReentrantLock();
    
    /**
     * Servers whose position topics are subscribed; waitForServers holds those that have not yet
     * reported for the running tick.
     */
    private final LinkedHashSet<Integer> currentServers = new LinkedHashSet<Integer>();
    private final LinkedHashSet<Integer> waitForServers = new LinkedHashSet<Integer>();


    /**
     * Incremented on each use, so every generated topic name is distinct from the previous ones.
     */
    private int nextId = 1;

    /**
     * One handler is shared by the position and visio topics of all servers; the server id is
     * parsed back out of the topic name.
     */
    private TopicsHandler partialPositionUpdateTopicsHandler =
            createPartialPositionUpdateTopicsHandler();
    
    /**
     * Partial updates that arrived before the tick opened; they are replayed in arrival order when
     * the time consumer starts the tick.
     */
    private LinkedList<PositionUpdateData> positionUpdateData =
            new LinkedList<PositionUpdateData>();

    /**
     * Double-checked locking on creationLock; if the constructor throws, the stack trace is
     * printed, instance stays null and null is returned.
     */
    protected final static PositionUpdatesProvider ensureInstance(){
        if(instance != null){
            return instance;
        }
        creationLock.lock();
        try{
            if(instance != null){
                return instance;
            }
            try {
                instance = new PositionUpdatesProvider();
            } catch (Exception e){ // TODO change to declare thrown exception in comstructor
                e.printStackTrace();
            }
        } finally {
            creationLock.unlock();
        }

        return instance;
    }

    private final static PositionUpdatesProvider getInstance(){
        return ensureInstance();
    }
    
    /**
     * Each public entry point only queues an action through addAction rather than changing the
     * listener sets directly.
     */
    public final static void subscribeVisio(PositionUpdateListener listener){
        getInstance().addAction(listener, SubscribtionAction.SUBSCRIBE_VISIO);
    }
    
    public final static void subscribe(PositionUpdateListener listener){
        getInstance().addAction(listener, SubscribtionAction.SUBSCRIBE);
    }
    
    public final static void unsubscribe(PositionUpdateListener listener){
        getInstance().addAction(listener, SubscribtionAction.UNSUBSCRIBE);
    }

    public final static void unsubscribeAll(){
        getInstance().unsubscribeAllAction();
    }

    /**
     * From NO_OP or VISIO_ONLY_OP the mode becomes FULL_OP. If the subscription is already
     * complete, the listener joins at once and is sent the last complete update; otherwise it
     * waits in the requesting set until setup finishes, and the action queue is not advanced here.
     */
    @Override
    protected final void subscribeImpl(DataUpdatesListener dataListener) {
        final PositionUpdateListener listener = (PositionUpdateListener) dataListener;
        if (DEBUG) System.out.println("PUP: subscribe Impl, listener: " + listener);
        switch(operationType){
            case NO_OP:
            case VISIO_ONLY_OP:
                
                operationType = Operation.FULL_OP;
                // After start-up or unsubscribeAllImpl currentServers is empty, so the loop does
                // nothing; coming from VISIO_ONLY_OP it adds the full-position topic for each
                // server that already has its visio topic.
                for(Integer i : currentServers) topicsShell.subscribeHandlerAsync(
                        ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX + i, partialPositionUpdateTopicsHandler);
                if(topicsShell == null){
                    topicsShell = TopicsService.getPlatformTopicsShell();
                }
                // Non-empty requesting sets mean a synchronous action is already pending; its
                // reply also picks up this listener, so no second request is made.
                if(!(requestingPositionListeners.isEmpty()&&
                        requestingPositionVisioListeners.isEmpty())){
                    Logger.logSevere("requesting listeners not empty");
                } else {
                    requestSynchronousAction();
                }
                requestingPositionListeners.add(listener);
                return;
            case FULL_OP:
                // The late joiner receives lastOverallPosition; registerHolder is taken before
                // queuing so the update stays alive until the listener's runnable runs. This
                // delivery is not counted in countListeners.
                if(subscribed){
                    positionListeners.add(listener);
                    if(lastOverallPosition != null){
                        final OverallPositionUpdate positionToSend = lastOverallPosition;
                        positionToSend.registerHolder();
                        listener.addEvent(new Runnable(){
                            @Override
                            public void run() {
                                listener.newPositionUpdate(positionToSend);
                            }
                        });
                    }
                    // The action finished immediately, so the next queued action can start; in the
                    // waiting branch the queue advances only after setup completes.
                    processNextAction();
                } else {
                    if(!(requestingPositionListeners.isEmpty()&&
                            requestingPositionVisioListeners.isEmpty())){
                        Logger.logSevere("requesting listeners not empty");
                    } else {
                        requestSynchronousAction();
                    }
                    requestingPositionListeners.add(listener);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Same as subscribeImpl for visio listeners; only NO_OP changes mode, to VISIO_ONLY_OP, while
     * FULL_OP stays as it is because its servers already carry the visio topics.
     */
    @Override
    protected final void subscribeVisioImpl(DataUpdatesListener dataListener) {
        final PositionUpdateListener listener = (PositionUpdateListener) dataListener;
        if (DEBUG) System.out.println("PUP: subscribe visio Impl, listener: " + listener);
        switch(operationType){
            case NO_OP:
                operationType = Operation.VISIO_ONLY_OP;
                if(topicsShell == null){
                    topicsShell = TopicsService.getPlatformTopicsShell();
                }
                if(!(requestingPositionListeners.isEmpty()&&
                        requestingPositionVisioListeners.isEmpty())){
                    Logger.logSevere("requesting listeners not empty");
                } else {
                    requestSynchronousAction();
                }
                requestingPositionVisioListeners.add(listener);
                return;
            case VISIO_ONLY_OP:
            case FULL_OP:
                if(subscribed){
                    positionVisioListeners.add(listener);
                    if(lastOverallPosition != null){
                        final OverallPositionUpdate positionToSend = lastOverallPosition;
                        positionToSend.registerHolder();
                        listener.addEvent(new Runnable(){
                            @Override
                            public void run() {
                                listener.newPositionUpdate(positionToSend);
                            }
                        });
                    }
                    processNextAction();
                } else {
                    if(!(requestingPositionListeners.isEmpty()&&
                            requestingPositionVisioListeners.isEmpty())){
                        Logger.logSevere("requesting listeners not empty");
                    } else {
                        requestSynchronousAction();
                    }
                    requestingPositionVisioListeners.add(listener);
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected final void unsubscribeImpl(DataUpdatesListener dataListener) {
        final PositionUpdateListener listener = (PositionUpdateListener) dataListener;
        if (DEBUG) System.out.println("PUP: unsubscribe Impl, listener: " + listener);

        // A listener found in none of the four sets is logged together with the current stack
        // trace, and removal still proceeds.
        if(!( positionListeners.contains(listener) ||
                positionVisioListeners.contains(listener) ||
                requestingPositionListeners.contains(listener) ||
                requestingPositionVisioListeners.contains(listener))){
            Logger.logSevere("listener is not in any list \n" + 
                    ExceptionPrinter.printStackTraceToString());
        }

        positionListeners.remove(listener);
        positionVisioListeners.remove(listener);
        requestingPositionListeners.remove(listener);
        requestingPositionVisioListeners.remove(listener);
        
        // With no listener left anywhere, full teardown replaces the normal path, and
        // unsubscribeAllImpl itself advances the queue.
        if(positionListeners.isEmpty() &&
                positionVisioListeners.isEmpty() &&
                requestingPositionListeners.isEmpty() &&
                requestingPositionVisioListeners.isEmpty() ){

            unsubscribeAllImpl();
            return;
        }

        // Only visio listeners remain: the mode drops to VISIO_ONLY_OP and the same server set is
        // re-applied, so each kept server loses its full-position topic but keeps its visio topic.
        if(positionListeners.isEmpty() &&
                requestingPositionListeners.isEmpty()){
            
            operationType = Operation.VISIO_ONLY_OP;
            if(currentWorldPartitionUpdate != null){
                // A copy is passed because changeServersSubscription iterates currentServers while
                // it also removes entries from its argument.
                changeServersSubscription(new LinkedHashSet<Integer>(currentServers));
            }
        }
        processNextAction();
    }

    @Override
    protected final void unsubscribeAllImpl() {
        if(DEBUG) System.out.println("PUP: unsubscribe Impl all");

        // Mode is set to NO_OP before the empty server set is applied, so every current server is
        // unsubscribed and no new topic is added.
        subscribed = false;
        operationType = Operation.NO_OP;

        changeServersSubscription(new LinkedHashSet<Integer>() );

        positionListeners.clear();
        positionVisioListeners.clear();
        requestingPositionListeners.clear();
        requestingPositionVisioListeners.clear();

        // Disposing the clear, time and world-partition consumers and nulling them lets the
        // data-update reply handler create them again on the next subscribe; the configuration
        // consumer is kept.
        if(cdcSystemClear != null){
            cdcSystemClear.dispose();
            subscribedCdcClear = false;
            cdcSystemClear = null;
        }

        if(cdcTime != null){
            if(DEBUG) System.out.println("PUP: time dispose");
            cdcTime.dispose();
            subscribedCdcTime = false;
            cdcTime = null;
        }

        if(cdcWorldPartition != null){
            cdcWorldPartition.dispose();
            subscribedCdcWPU = false;
            cdcWorldPartition = null;
        }

        // Both updates are released before being nulled so the holders they keep are given back.
        if(currentOverallPosition != null){
            currentOverallPosition.release();
            currentOverallPosition = null;
        }

        if(lastOverallPosition != null){
            lastOverallPosition.release();
            lastOverallPosition = null;
        }

        currentWorldPartitionUpdate = null;
        receivedWorldPartitionUpdate = null;
        currentServers.clear();
        waitForServers.clear();
        processingTimeTick = false;

        processNextAction();
    }

    /**
     * Builds a fresh reply topic, for example the address id followed by PUP3 when nextId is 3,
     * and subscribes to it synchronously before anything is sent, so the reply cannot arrive
     * without a handler.
     */
    private void requestSynchronousAction(){
        dataUpdateSubscriptionsTopicName = ServerServerTopicConstants.
                TOPIC_PROCESS_DATA_UPDATES_SUBSCRIPTIONS_PREFIX +
                Address.getLocalPlatformAddress().getAddressId() + classId + nextId++;
        dataUpdateSubscriptionsHandler = createDataUpdateSubscriptionsTopicsHandler();
        topicsShell.subscribeHandlerSync(dataUpdateSubscriptionsTopicName,
                dataUpdateSubscriptionsHandler);
        if(DEBUG) System.out.println("PUP: request sync, topic: " +
                dataUpdateSubscriptionsTopicName);
        // The request is sent only once TOPIC_SIMULATION_ACTION has a subscriber; the notifier
        // then deregisters itself, so exactly one request goes out per registration.
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                new TopicsSubscriptionNotifier(){
                    @Override
                    public void addEvent(Runnable e) {
                        // Notifier callbacks are run on the platform system executor.
                        Platform.systemExecutor.execute(e); // TODO selectorThread/platformthread
                    }
                    @Override
                    public void noSubscriber(String topic) {}
                    @Override
                    public void hasSubscriber(String topic) {
                        // The request names the reply topic, which the data-update handler listens
                        // on.
                        topicsShell.sendTopic(
                                ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, 
                                Constants.RequestedQueuedSynchronousSimulationAction.rsaDataUpdates, 
                                dataUpdateSubscriptionsTopicName);
                        topicsShell.deregisterNotifier(
                                ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, 
                                this);
                    }
                });
    }

    private void subscribeTime(){
        if(DEBUG) System.out.println("PUP: time subscribe");
        subscribingCdcTime = true;
        // The time consumer delivers the tick number as a Long and the visio flag as a string.
        cdcTime = new CoordinatedDataConsumer(
                this,
                // TODO change name
                CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME,
                new DataListener(){
                    @Override
                    public void incomingData(Object object, String string) {
                        // TODO check if this can be null
                        currentTimeTick = (Long) object;
                        // parseBoolean yields false for null and for any text other than true in
                        // any letter case.
                        visioTick = Boolean.parseBoolean(string);
                        // Nothing needs collecting when there are no listeners, when only visio
                        // listeners exist and this tick is not visio, or when no server is
                        // subscribed, so the tick is acknowledged at once.
                        if(operationType == Operation.NO_OP ||
                                (operationType == Operation.VISIO_ONLY_OP &&
                                !visioTick) ||
                                currentServers.isEmpty()){
                            if(DEBUG) System.out.println("PUP: time processed: subscribeTime ");
                            cdcTime.dataProcessedSucessfully();
                            return;
                        }
                        processingTimeTick = true;
                        // Servers still owed or an open update from the previous tick stop
                        // processing with an exception after the open update is released.
                        if(!waitForServers.isEmpty() ||
                                currentOverallPosition != null ){

                            if(currentOverallPosition != null) currentOverallPosition.release();
                            throw new RuntimeException("Not received positions from all servers: "
                                    + waitForServers.toString() + ", time: " + currentTimeTick);
                        }

                        waitForServers.clear();
                        // Every subscribed server is expected to report exactly once for this
                        // tick.
                        waitForServers.addAll(currentServers);
                        currentOverallPosition = OverallPositionUpdate.getInstance();
                        currentOverallPosition.setTimestamp(currentTimeTick);
                        // Buffered updates are replayed; ones that do not fit this tick are
                        // released and logged inside processPositionUpdate, and the last matching
                        // one can complete the tick during the replay.
                        for(PositionUpdateData pud : positionUpdateData){
                            processPositionUpdate(pud);
                        }
                        positionUpdateData.clear();
                    }
                },
                new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        // Completion marks the time consumer subscribed and lets
                        // checkCompletedSubscribtion test whether all consumers are ready.
                        if(!( subscribingCdcTime && !subscribedCdcTime )){
                            Logger.logSevere("subscribtion completed in wrong time, subscribing: "
                                    + subscribingCdcTime +
                                    ", subscribed: " + subscribedCdcTime);
                        }
                        subscribingCdcTime = false;
                        subscribedCdcTime = true;
                        if(DEBUG) System.out.println("PUP: time subscribed -> checkCompletedSubscribtion");
                        checkCompletedSubscribtion();
                    }
                }
        );
    }
    
    
    private void subscribeWorldPartitions(final boolean check){
        if(DEBUG) System.out.println("PUP: world part subscribe");
        subscribingCdcWPU = true;
        cdcWorldPartition = new CoordinatedDataConsumer(
                this,
                CoordinatedDataExchangeConstants.WORLD_PARTITION,
                new AtomicDataListener(){
                    @Override
                    public void incomingDataProcessedAtomically(Object object, String string) {
                        if(DEBUG) System.out.println("PUP: world part received");
                        processWorldPartitions((WorldPartitions) object);
                    }
                },
                new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        if(!( subscribingCdcWPU && !subscribedCdcWPU )){
                            Logger.logSevere("subscribtion completed in wrong time, subscribing: "
                                    + subscribingCdcWPU +
                                    ", subscribed: " + subscribedCdcWPU);
                        }
                        subscribingCdcWPU = false;
                        subscribedCdcWPU = true;
                        // With check false, during the first configuration round, completion is
                        // driven by requestServersPositions or the resend handler instead.
                        if(check &&  !configForFirstTime){
                            if(DEBUG) System.out.println("PUP: wp subscribed -> checkCompletedSubscribtion");
                            checkCompletedSubscribtion();
                        }
                    }
                });
        
        
        // A private reply topic asks for the partitions that are current now, because the consumer
        // alone delivers only later changes.
        worldPartitionsRequestTopic = ServerServerTopicConstants.
                TOPIC_WORLD_PARTITIONS_RESEND_PREFIX +
                Address.getLocalPlatformAddress().getAddressId() + classId + nextId++;
        
        worldPartitionsResendHandler = 
                createWorldPartitionsResendTopicsHandler();
        
        // Subscribed synchronously before the request is sent, so the reply cannot be missed.
        topicsShell.subscribeHandlerSync(worldPartitionsRequestTopic,
                worldPartitionsResendHandler);
        if(DEBUG) System.out.println("PUP: send world part resend req, topic: " +
                worldPartitionsRequestTopic);
        
        // The resend request goes out once the request topic has a subscriber, and the notifier
        // then removes itself.
        topicsShell.registerNotifier(
                ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ,
                new TopicsSubscriptionNotifier(){
                    @Override
                    public void addEvent(Runnable e) {
                        Platform.systemExecutor.execute(e);
                    }

                    @Override
                    public void hasSubscriber(String string) {
                        topicsShell.sendTopic(
                                ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, 
                                null, 
                                worldPartitionsRequestTopic);
                        topicsShell.deregisterNotifier(ServerServerTopicConstants.
                                TOPIC_WORLD_PARTITIONS_RESEND_REQ, this);
                    }

                    @Override
                    public void noSubscriber(String string) {
                    }
                    
                });
        

    }

    /**
     * Partitions arriving while a resend is pending are treated as the initial set; any other
     * partition is timed against the tick. With currentTimeTick 10 and no tick running, timestamp
     * 9 is rejected, 10 is applied at once and 11 is stored; while tick 10 runs, 10 is stored
     * until the tick completes and 11 is rejected.
     */
    private void processWorldPartitions(WorldPartitions worldPartitions){
        // temporary request
        if(worldPartitionsRequestTopic != null){
            // Visio listeners waiting now are promoted along with the rest, so the resent
            // positions must also reach them.
            if(!requestingPositionVisioListeners.isEmpty()){
                // cover special case when wait for world wasn't executed, and in request only
                // visio listeners were subscribed on this class
                resendVisioPositions = true;
            }
            // Promotion makes the waiting listeners active before their first delivery, which
            // comes from the resend handlers.
            positionListeners.addAll(requestingPositionListeners);
            requestingPositionListeners.clear();
            positionVisioListeners.addAll(requestingPositionVisioListeners);
            requestingPositionVisioListeners.clear();
            subscribed = true;

            // changeServersSubscription clears worldPartitionsRequestTopic, so later partitions
            // take the normal path.
            currentWorldPartitionUpdate = worldPartitions;
            if( worldPartitions != null ){

                // Separate copies are passed because changeServersSubscription removes entries
                // from its argument.
                changeServersSubscription(new LinkedHashSet<Integer>(
                        worldPartitions.getServers()));
                requestServersPositions(new LinkedHashSet<Integer>(
                        worldPartitions.getServers()));
            } else {
                changeServersSubscription(new LinkedHashSet<Integer>());
                requestServersPositions(new LinkedHashSet<Integer>());
            }
            return;
        }

        // normal request
        if (receivedWorldPartitionUpdate != null){
            // A stored partition that never reached its tick is dropped in favour of this one.
            Logger.logWarning("previous world partition update was not processed");
            receivedWorldPartitionUpdate = null;
        }

        // A null partition means no servers; outside a tick every server is unsubscribed, while
        // during a tick the subscription is left as it is.
        if( worldPartitions == null ){
            receivedWorldPartitionUpdate = null;
            if(!processingTimeTick){
                changeServersSubscription(new LinkedHashSet<Integer>(
                        new LinkedHashSet<Integer>()));
            }
            return;
        }
       
        // Partitions for an already passed tick are ignored.
        if(worldPartitions.getTimestamp() < currentTimeTick){
            Logger.logSevere("Received new world partitions older than current time tick");
            return;
        }

        // During a tick only a partition for that same tick is accepted, and it is applied by
        // processPositionUpdate once the tick completes, so servers do not change mid-collection.
        if( processingTimeTick ){
            if(worldPartitions.getTimestamp() != currentTimeTick){
                Logger.logSevere("Received new world partitions from the future");
                return;
            }
            receivedWorldPartitionUpdate = worldPartitions;
        } else if (worldPartitions.getTimestamp() == currentTimeTick){
            // Outside a tick a partition for the current tick takes effect at once.
            receivedWorldPartitionUpdate = null;
            currentWorldPartitionUpdate = worldPartitions;
            changeServersSubscription(new LinkedHashSet<Integer>(
                    worldPartitions.getServers()));
        } else {
            // A partition for a later tick is stored and applied when the tick with that timestamp
            // completes.
            receivedWorldPartitionUpdate = worldPartitions;
        }
    }

    private final void requestServersPositions(LinkedHashSet<Integer> newServers){
        // A fresh id per call keeps the resend topics of one request apart from those of the
        // previous request.
        requestServersTopicId = Address.getLocalPlatformAddress().getAddressId().toString() +
                nextId++;
        // The last complete update belongs to the old server set, so it is dropped before the
        // resent positions build a new one.
        if(lastOverallPosition != null){
            lastOverallPosition.release();
            lastOverallPosition = null;
        }

        // Handlers left from an earlier request are discarded after a warning.
        if(!positionsResendHandlersList.isEmpty()){
            Logger.logWarning("new servers not empty");
            positionsResendHandlersList.clear();
        }

        // For servers 2 and 5 with nextId 7, handlers listen on topics ending in 7PUP2 and 7PUP5,
        // and each server is sent its own reply topic name on its resend request topic.
        if(operationType.isInProgress()){
            if(!newServers.isEmpty()){
                positionsResendTopicName = ServerServerTopicConstants.
                        TOPIC_POSITIONS_RESEND_PREFIX +
                        requestServersTopicId + classId;
                for(final int id : newServers){
                    TopicsHandler prth = createPositionsResendTopicsHandler(id);
                    positionsResendHandlersList.add(prth);
                    topicsShell.subscribeHandlerSync(positionsResendTopicName + id,
                            prth);
                    topicsShell.sendTopic(
                            ServerServerTopicConstants.TOPIC_POSITIONS_RESEND_REQ_PREFIX +
                            id, positionsResendTopicName + id);
                }
            } else {
                if(lastOverallPosition != null){
                    throw new RuntimeException("positions was already computed");
                }
                // With no server to ask, the subscription is ready immediately.
                subscribtionReady = true;
                // The first configuration datum was held unacknowledged by the configuration
                // consumer; acknowledging it here closes the first round.
                if(configForFirstTime){
                    cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
                    if(DEBUG) System.out.println("PUP: request servers empty subscribed"
                            + " -> config fo first time false");
                    configForFirstTime = false;

                    processNextAction();
                } else {
                    if(DEBUG) System.out.println("PUP: request servers empty subscribed"
                            + " -> checkCompletedSubscribtion");
                    checkCompletedSubscribtion();
                }
            }
        } else {
            // When no listener mode is in progress, nothing is requested and readiness is declared
            // at once.
            positionsResendHandlersList.clear();
            subscribtionReady = true;
            if(configForFirstTime){
                cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
                if(DEBUG) System.out.println("PUP: request servers not in progress subscribed"
                        + " -> config fo first time false");
                configForFirstTime = false;
                processNextAction();
            } else {
                if(DEBUG) System.out.println("PUP: request servers not in progress subscribed"
                        + " -> checkCompletedSubscribtion");
                checkCompletedSubscribtion();
            }

        }
    }

    private void distributePositionUpdate(
            final OverallPositionUpdate positionUpdate,
            boolean visio,
            boolean countTimeTick){
        
        // A null update, for example after every resend reply was empty, sends nothing.
        if(positionUpdate == null){
            return;
        }
        // The listener count is raised before any runnable is queued. With two full and one visio
        // listener on a visio tick and the dispatcher's share of 1, the count becomes 4, the three
        // runnables bring it to 1, and the dispatcher's own decrement reaches 0 and acknowledges
        // the tick, whichever order they run in.
        if(countTimeTick){
            listenerLock.lock();
            try{
                countListeners += positionListeners.size();
                if(visio){
                    countListeners += positionVisioListeners.size();
                }
            } finally {
                listenerLock.unlock();
            }
        }
        
        for (final PositionUpdateListener listener : positionListeners){
            // Each queued delivery takes its own holder on the update.
            positionUpdate.registerHolder();

            listener.addEvent(new Runnable(){
                @Override
                public void run() {
                    listener.newPositionUpdate(positionUpdate);
                    // Resent updates are not tied to a tick, so they skip the counting.
                    if(!countTimeTick) return;
                    listenerLock.lock();
                    try {
                        countListeners--;
                        if(countListeners == 0){
                            cdcTime.dataProcessedSucessfully();
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        // Visio listeners are served only when the update is a visio one or a resend marked for
        // them.
        if (visio){
            for (final PositionUpdateListener listener : positionVisioListeners){
                positionUpdate.registerHolder();
                listener.addEvent(new Runnable(){
                    @Override
                    public void run() {
                        listener.newPositionUpdate(positionUpdate);
                        if(!countTimeTick) return;
                        listenerLock.lock();
                        try {
                            countListeners--;
                            if(countListeners == 0){
                                cdcTime.dataProcessedSucessfully();
                            }
                        } finally {
                            listenerLock.unlock();
                        }
                    }
                });
            }
        }
    }

    private final void changeServersSubscription(LinkedHashSet<Integer> newServers){
        // For current {1,2} and new {2,3} in FULL_OP, server 1 loses both topics and leaves
        // currentServers and waitForServers, server 2 is kept, and server 3 gains both topics,
        // leaving {2,3}.
        for(Iterator<Integer> iter = currentServers.iterator(); iter.hasNext();){
            Integer i = iter.next();
            if(!newServers.contains(i)){

                topicsShell.unsubscribeHandler(
                        ServerServerTopicConstants.TOPIC_VISIO_POSITION_UPDATE_PREFIX + i,
                        partialPositionUpdateTopicsHandler);
                topicsShell.unsubscribeHandler(
                        ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX + i,
                        partialPositionUpdateTopicsHandler);
                
                iter.remove();
                waitForServers.remove(i);
            } else if (operationType == Operation.VISIO_ONLY_OP){
                // A kept server in visio-only mode keeps just its visio topic.
                topicsShell.unsubscribeHandler(
                        ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX +
                            i, partialPositionUpdateTopicsHandler);
            }
        }
        // The argument is mutated, so that only servers not yet subscribed remain in it.
        newServers.removeAll(currentServers);
        for(Integer i : newServers){
            // New servers are added only while a mode is in progress; FULL_OP adds the
            // full-position topic asynchronously and every mode adds the visio topic
            // synchronously.
            if(operationType.isInProgress()){
                if(operationType == Operation.FULL_OP){
                    topicsShell.subscribeHandlerAsync(
                        ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX + i,
                            partialPositionUpdateTopicsHandler);
                }
                topicsShell.subscribeHandlerSync(
                        ServerServerTopicConstants.TOPIC_VISIO_POSITION_UPDATE_PREFIX + i,
                        partialPositionUpdateTopicsHandler);
                currentServers.add(i);
            }
        }
        // Once any server set has been applied, later partitions go through the normal path of
        // processWorldPartitions.
        worldPartitionsRequestTopic = null;
    }

    private void subscribeConfigUpdate(){
        if(DEBUG) System.out.println("PUP: config update subscribe");
        subscribingCdcConfigUpdate = true;
        // Resetting this makes the next configuration datum open a new first round.
        configForFirstTime = true;
        // The postfix names this provider's own configuration consumer and goes with the subscribe
        // and request messages.
        configurationPostfix = classId +
                    Address.getLocalPlatformAddress().getAddressId();
        cdcConfigUpdatePreDeregister = new CoordinatedDataConsumer(
                this,
                CoordinatedDataExchangeConstants.
                SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX +
                    configurationPostfix,
                new DataListener(){
                    @Override
                    public void incomingData(Object object, String string) {
                        if(DEBUG) System.out.println("PUP: conf update received");
                        // Each configuration datum drops the known partitions and servers; the
                        // server set is rebuilt from the next partitions received.
                        currentWorldPartitionUpdate = null;
                        receivedWorldPartitionUpdate = null;
                        currentServers.clear();
                        if( !waitForServers.isEmpty() ){
                            Logger.logSevere("wait for servers is not empty");
                        }
                        
                        
                        
                        // In the first round the world-partition consumer is created with check
                        // false and the datum stays unacknowledged until requestServersPositions
                        // or the resend handlers finish; later data are acknowledged immediately.
                        if( configForFirstTime ){
                            if( cdcWorldPartition == null ){
                                subscribedCdcWPU = false;
                                subscribeWorldPartitions(false);
                            }
                        } else {
                            cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
                        }
                    } 
                },
                new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        if(!( subscribingCdcConfigUpdate && !subscribedCdcConfigUpdate )){
                            Logger.logSevere("subscribtion completed in wrong time, subscribing: "
                                    + subscribingCdcConfigUpdate + ", subscribed: "
                                    + subscribedCdcConfigUpdate);
                        }
                        subscribingCdcConfigUpdate = false;
                        subscribedCdcConfigUpdate = true;
                        if(DEBUG) System.out.println("PUP: config subscribed -> checkCompletedSubscribtion");
                        checkCompletedSubscribtion();
                    }
                });
        // Once the configuration topic has a subscriber, a subscribe message and then a request
        // message are sent with the postfix, and the notifier deregisters itself.
        topicsShell.registerNotifier(
                ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                new TopicsSubscriptionNotifier(){
                    @Override
                    public void addEvent(Runnable e) {
                        Platform.systemExecutor.execute(e); // TODO selectorThread/platformthread
                    }

                    @Override
                    public void noSubscriber(String topic) {}

                    @Override
                    public void hasSubscriber(String topic) {
                        if(DEBUG) System.out.println("PUP: send sync subscribe");
                        topicsShell.sendTopic(ServerServerTopicConstants.
                                    TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                                ServerServerTopicConstants.ConfigurationRequest.subscribe,
                                configurationPostfix);
                        topicsShell.sendTopic(ServerServerTopicConstants.
                                    TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                                ServerServerTopicConstants.ConfigurationRequest.request,
                                configurationPostfix);
                        topicsShell.deregisterNotifier(
                                ServerServerTopicConstants.
                                TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, this);
                    }
                });
    
    }
    
    private void subscribeClear(){
        if(DEBUG) System.out.println("PUP: clear subscribe");
        subscribingCdcClear = true;
        cdcSystemClear = new CoordinatedDataConsumer(
                this,
                CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR,
                new AtomicDataListener(){
                    @Override
                    public void incomingDataProcessedAtomically(Object object, String string) {
                        if(DEBUG) System.out.println("PUP: clear received");
                        
                        // A system clear drops both the open and the last complete update, forgets
                        // the partitions and resets the tick to -1.
                        if(currentOverallPosition != null){
                            currentOverallPosition.release();
                            currentOverallPosition = null;
                        }

                        if(lastOverallPosition != null){
                            lastOverallPosition.release();
                            lastOverallPosition = null;
                        }

                        currentWorldPartitionUpdate = null;
                        receivedWorldPartitionUpdate = null;
                        currentTimeTick = -1L;
                    }
                },
                new SubscribeListener(){
                    @Override
                    public void subscribtionCompleted() {
                        if(!( subscribingCdcClear && !subscribedCdcClear )){
                            Logger.logSevere("subscribtion completed in wrong time, subscribing: "
                                    + subscribingCdcClear +
                                    ", subscribed: "
                                    + subscribedCdcClear);
                        }
                        subscribingCdcClear = false;
                        subscribedCdcClear = true;
                        if(DEBUG) System.out.println("PUP: clear subscribed -> checkCompletedSubscribtion");
                        checkCompletedSubscribtion();
                    }
                });
    }
    
    private void checkCompletedSubscribtion(){
        // Only when all four consumers are subscribed and positions are ready is the processed
        // topic sent.
        if (subscribedCdcConfigUpdate && subscribedCdcClear && subscribedCdcTime && subscribedCdcWPU &&
                subscribtionReady){
            if(DEBUG) System.out.println("PUP: checkCompletedSubscribtion send data update processed");
            topicsShell.sendTopic(ServerServerTopicConstants.
                    TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED, null);
            
            // Outside the first round every waiting listener should already have been promoted by
            // now, so leftovers are logged.
            if( !configForFirstTime &&
                    (!requestingPositionListeners.isEmpty() ||
                    !requestingPositionVisioListeners.isEmpty() )){
                Logger.logSevere("requesting listeners not empty");
                if(DEBUG) System.out.println("PUP: checkCompletedSubscribtion - requesting listeners" +
                        " not empty, cfg ft: " + configForFirstTime);
            }
            
            // During the first round the queue is advanced by the configuration completion path
            // instead.
            if(!configForFirstTime){
                processNextAction();
            }
        }
    }
    
    private void processPositionUpdate(PositionUpdateData pud){
        
        // The wrapper is released after its contents are handed on; processPositionUpdate disposes
        // of the position info itself.
        processPositionUpdate(pud.epi, pud.visioUpdate, pud.serverId);
        pud.release();
    }
    
    private void processPositionUpdate(EntitiesPositionInfo epi, 
            boolean visioUpdate, int serverId){
        // A mismatching visio flag, a stale empty update, a wrong timestamp or a server not
        // awaited each cause the info to be released and ignored.
        if( visioUpdate != visioTick ){
            Logger.logSevere("Differs visio tick from timeManager and received from Topics, timeMngr: "
                    + visioTick + ", received: " + visioUpdate);
            epi.release();
            return;
        }
        // An empty update for an older tick is released without logging.
        if( epi.simulationTimestamp < currentTimeTick && epi.positions.size() == 0 ){
            // an empty update for an older tick is only released
            epi.release();
            return;
        }
        if( epi.simulationTimestamp != currentTimeTick ){
            Logger.logSevere("Differs timestamp from timeManager and received positions, timeMngr: "
                    + currentTimeTick + ", received: " + epi.simulationTimestamp);
            System.out.println("pup: Differs timestamp from timeManager and received positions, timeMngr: "
                    + currentTimeTick + ", received: " + epi.simulationTimestamp);
            epi.release();
            return;
        }
        // Removing the server also rejects a second report from the same server within one tick.
        if(!waitForServers.remove(serverId)){
            Logger.logSevere("Received position data from unexpected server: " + serverId);
            epi.release();
            return;
        }
        // The info is released right after its positions are added to the combined update.
        currentOverallPosition.addPositions(serverId, epi);

        epi.release();

        // The last awaited server completes the tick: the update is dispatched, becomes the last
        // complete update, the tick ends, and a partition stored for this tick is applied.
        if(waitForServers.isEmpty()){
            // The dispatcher's own share; it is set rather than added so the count cannot reach
            // zero while runnables are still being queued.
            countListeners = 1;
            distributePositionUpdate(currentOverallPosition, visioUpdate, true);
            if(lastOverallPosition != null){
                lastOverallPosition.release();
                lastOverallPosition = null;
            }
            // The previous complete update is released before being replaced, and the combined one
            // moves over so that currentOverallPosition is empty for the next tick.
            lastOverallPosition = currentOverallPosition;
            currentOverallPosition = null;
            processingTimeTick = false;

            // Dropping the dispatcher's share acknowledges the tick here if every listener
            // runnable has already run or none was queued.
            listenerLock.lock();
            try{
                countListeners--;
                if(countListeners == 0){
                    cdcTime.dataProcessedSucessfully();
                }
            } finally {
                listenerLock.unlock();
            }
            // A partition stored during this tick takes effect now that the tick is complete.
            if(receivedWorldPartitionUpdate != null &&
                    receivedWorldPartitionUpdate.getTimestamp() == currentTimeTick){
                
                currentWorldPartitionUpdate = receivedWorldPartitionUpdate;
                changeServersSubscription(new LinkedHashSet<Integer>(
                        receivedWorldPartitionUpdate.getServers()));
                receivedWorldPartitionUpdate = null;
            }

        }
    }

    private TopicsHandler createPartialPositionUpdateTopicsHandler(){
        return new TopicsHandler(){
            @Override
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // For a topic made of the visio prefix and 4, the server id is 4; otherwise the id
                // follows the full-position prefix.
                boolean visioUpdate = topic.startsWith(
                        ServerServerTopicConstants.TOPIC_VISIO_POSITION_UPDATE_PREFIX);
                EntitiesPositionInfo epi = (EntitiesPositionInfo) content;
                int serverId = visioUpdate ? Integer.parseInt(topic.substring(
                            ServerServerTopicConstants.TOPIC_VISIO_POSITION_UPDATE_PREFIX.length())) :
                        Integer.parseInt(topic.substring(
                            ServerServerTopicConstants.TOPIC_POSITION_UPDATE_PREFIX.length()));
                // Reports that arrive before the tick opens are kept until the time consumer
                // replays them.
                if(!processingTimeTick){
                    positionUpdateData.add(PositionUpdateData.getInstance(
                            epi, visioUpdate, serverId));
                    return;
                }
                processPositionUpdate(epi, visioUpdate, serverId);
            }
        };
    }

    /**
     * One-shot reply to the synchronous action; it decides which consumers still need creating and
     * starts the positions resend.
     */
    private TopicsHandler createDataUpdateSubscriptionsTopicsHandler(){
        return new TopicsHandler(){
            @Override
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e); // TODO selectorThread/platformthread
            }

            @Override
            public void handleIncomingTopic(String topic,
                    Object content, String reason) {
                if(DEBUG) System.out.println("PUP: data update, topic: " + topic
                        + ", received: " + cdcWorldPartition);
                // The reply topic is used only once, so its handler is removed at once.
                topicsShell.unsubscribeHandlers(topic);
                dataUpdateSubscriptionsHandler = null;

                // If every waiting listener left in the meantime, the action is reported as
                // processed and the queue moves on.
                if(requestingPositionListeners.isEmpty() &&
                        requestingPositionVisioListeners.isEmpty()){
                    if(DEBUG) System.out.println("PUP: data update send data processed");
                    topicsShell.sendTopic(ServerServerTopicConstants.
                        TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED, null);
                    processNextAction();
                    return;
                }
                // Readiness is cleared until positions for the chosen servers have been resent.
                subscribtionReady = false;

                // Without a configuration consumer the first round is started; readiness and the
                // world-partition flag are preset so checkCompletedSubscribtion can fire once the
                // configuration, clear and time consumers report, while the queue is advanced by
                // the first-round path.
                if(cdcConfigUpdatePreDeregister == null){
                    subscribedCdcConfigUpdate = false;
                    subscribtionReady = true;
                    subscribedCdcWPU = true;
                    
                    subscribeConfigUpdate();
                } else if(cdcWorldPartition == null){
                    // With configuration in place but no world-partition consumer, it is created
                    // with check true so its completion counts.
                    subscribedCdcWPU = false;
                    subscribeWorldPartitions(true);
                } else {
                    // With every consumer present, the waiting listeners are promoted and the
                    // current partition is re-applied to request resent positions.
                    if(!requestingPositionVisioListeners.isEmpty()){
                        resendVisioPositions = true;
                        Logger.logWarning("visio listeners should be empty");
                    }
                    positionListeners.addAll(requestingPositionListeners);
                    requestingPositionListeners.clear();
                    positionVisioListeners.addAll(requestingPositionVisioListeners);
                    requestingPositionVisioListeners.clear();
                    // Without a known partition, the empty server set makes readiness immediate.
                    if(currentWorldPartitionUpdate == null){
                        changeServersSubscription(new LinkedHashSet<Integer>());
                        requestServersPositions(new LinkedHashSet<Integer>());
                    } else {
                        changeServersSubscription(new LinkedHashSet<Integer>(
                            currentWorldPartitionUpdate.getServers()));
                        requestServersPositions(new LinkedHashSet<Integer>(
                            currentWorldPartitionUpdate.getServers()));
                    }
                }

                // The clear and time consumers are created whenever missing, whichever branch ran
                // above.
                if(cdcSystemClear == null){
                    subscribedCdcClear = false;
                    
                    subscribeClear();
                }
                if(cdcTime == null){
                    subscribedCdcTime = false;
                    
                    subscribeTime();
                }

            }
        };
    }
    
    private TopicsHandler createWorldPartitionsResendTopicsHandler(){
        return new TopicsHandler(){
            @Override
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e); // TODO selectorThread/platformthread
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                if(DEBUG) System.out.println("PUP: wp resend received, topic: " + topic);
                // One-shot reply, so its handler is removed before the partitions are processed.
                topicsShell.unsubscribeHandlers(topic);
                worldPartitionsResendHandler = null;
                processWorldPartitions((WorldPartitions) content);
            }
            
        };
    }

    private TopicsHandler createPositionsResendTopicsHandler(final int serverId){
        return new TopicsHandler(){
            @Override
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e); // TODO selectorThread/platformthread
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                
                // Each resend reply topic serves one server once.
                topicsShell.unsubscribeHandlers(topic);
                // A reply whose handler is no longer in the set is ignored after a warning, so it
                // cannot add positions to the new request.
                if(!positionsResendHandlersList.remove(this)){
                    Logger.logWarning("server is not on list : " + serverId);
                } else if (content == null){
                    // if server does not have partitions for the current time

                } else {
                    // A null reply means the server has no partitions for the current time and
                    // only counts as answered; the first non-null reply starts the combined update
                    // with its own timestamp.
                    EntitiesPositionInfo epi = (EntitiesPositionInfo) content;
                    if(lastOverallPosition == null ){
                        lastOverallPosition = OverallPositionUpdate.getInstance();
                        lastOverallPosition.setTimestamp(epi.simulationTimestamp);
                    }
                    lastOverallPosition.addPositions(serverId, epi);
                }

                // When every server has answered, the gathered update is distributed without tick
                // counting and the subscription becomes ready.
                if(positionsResendHandlersList.isEmpty()){
                    distributePositionUpdate(lastOverallPosition, resendVisioPositions, false);
                    subscribtionReady = true;
                    // The first round ends by acknowledging the held configuration datum and
                    // advancing the queue; later rounds go through checkCompletedSubscribtion.
                    if(configForFirstTime){
                        cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
                        if(DEBUG) System.out.println("PUP: subscribtion ready"
                                + " -> config fo first time false");
                        configForFirstTime = false;
                        processNextAction();
                        
                    } else {
                        if(DEBUG) System.out.println("PUP: subscribtion ready"
                                + " -> checkCompletedSubscribtion");
                        checkCompletedSubscribtion();
                    }
                    
                }
                
            }
        };
    }
}
