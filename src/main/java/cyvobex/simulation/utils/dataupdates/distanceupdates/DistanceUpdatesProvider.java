/*
 * Gathers entity distance data from each simulation server for every synchronized time tick,
 * merges it into one OverallDistanceUpdate and hands it to subscribed listeners through their own
 * event queues, from one lazily created shared instance. The public static calls pass subscribe or
 * unsubscribe actions to addAction, and the *Impl overrides carry them out. While requesters are
 * pending, the provider asks the simulation for a synchronous data-update action, then sets up
 * coordinated consumers for configuration, system clear, time and world partitions. World
 * partitions decide which servers' distance topics are subscribed, and on setup each server is
 * asked to resend its last distances, which are merged and pushed to the new listeners. On each
 * relevant tick the provider waits until every current server has reported, delivers the merged
 * update and acknowledges the tick only after every listener task has run; setup completion is
 * announced once all five readiness flags are true.
 */
package cyvobex.simulation.utils.dataupdates.distanceupdates;

import aglobe.container.transport.Address;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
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

/**
 * One shared instance whose mutable state is read and written by topic handlers that run on
 * Platform.systemExecutor and by coordinated-data callbacks; of that state only countListeners is
 * guarded by a lock.
 */
public final class DistanceUpdatesProvider extends AbstractTopicsShellSubscriber {
	// DEBUG
	private boolean DEBUG = false;

	/**
	 * Short tag used in debug output and appended to generated topic names such as the data-update
	 * reply topic and the configuration postfix.
	 */
	private static final String classId = "DUP";
	/**
	 * Volatile so that the unlocked null check in ensureInstance sees a fully built instance.
	 */
	protected static volatile DistanceUpdatesProvider instance;
	/**
	 * Platform topics shell, fetched by the first subscription that finds it null; all topic
	 * subscribe, send and notifier calls go through it.
	 */
	private TopicsService.Shell topicsShell = null;

	// for getting informations about actual world partitions and its servers
	private TopicsHandler dataUpdateSubscriptionsHandler = null;
	/**
	 * One-shot handler for the reply to a world-partitions resend request; it unsubscribes its
	 * topic on the first message.
	 */
	private TopicsHandler worldPartitionsResendHandler = null;
	/**
	 * Outstanding per-server distance resend handlers; each removes itself when its reply arrives,
	 * and the set becoming empty marks the initial distances as complete.
	 */
	private LinkedHashSet<TopicsHandler> distancesResendHandlersList = new LinkedHashSet<TopicsHandler>();
	/**
	 * Id built from the local address and nextId, shared by all resend reply topics of one
	 * requestServersDistances call.
	 */
	private String requestServersTopicId;
	private String dataUpdateSubscriptionsTopicName;
	private String distancesResendTopicName;

	// utils for subscribtions
	private boolean subscribed = false;

	/**
	 * Each consumer has a subscribing/subscribed pair; its completion callback logs if it fires
	 * while subscribing is false or subscribed is already true, then flips the pair.
	 */
	private boolean subscribingCdcConfigUpdate = false;
	private boolean subscribedCdcConfigUpdate = false;
	private boolean subscribingCdcClear = false;
	private boolean subscribedCdcClear = false;
	private boolean subscribingCdcTime = false;
	private boolean subscribedCdcTime = false;
	private boolean subscribingCdcWPU = false;
	private boolean subscribedCdcWPU = false;
	// processing of completed subscribtion (creating substructures, subscribe
	// topics etc)
	private boolean subscribtionReady = false;
	/**
	 * True from subscribeConfigUpdate until the initial distances are ready; while set, the
	 * configuration update stays unacknowledged and setup ends with processNextAction instead of
	 * checkCompletedSubscribtion.
	 */
	private boolean configForFirstTime = true;
	/**
	 * classId plus local address; names this provider's configuration consumer and is sent with
	 * the configuration subscribe and request messages.
	 */
	private String configurationPostfix;

	// synchronized data
	private CoordinatedDataConsumer cdcConfigUpdatePreDeregister;
	/**
	 * Disposed and nulled by unsubscribeAllImpl, like the time and world-partition consumers, so
	 * the next setup recreates it.
	 */
	private CoordinatedDataConsumer cdcSystemClear;
	// time
	private CoordinatedDataConsumer cdcTime;
	/**
	 * True from the start of a relevant tick until every awaited server has reported for it;
	 * partial distance data arriving while it is false is cached in distanceUpdateData.
	 */
	private boolean processingTimeTick = false;
	/**
	 * Timestamp of the last received tick; -1 before the first tick and after a system clear.
	 */
	private long currentTimeTick = -1;
	/**
	 * Visio flag of the last tick; incoming updates must match it, and visio listeners are served
	 * only when it is true.
	 */
	private boolean visioTick = false;

	// world partitions update
	private CoordinatedDataConsumer cdcWorldPartition;
	/**
	 * Non-null only while an initial world-partitions resend is outstanding;
	 * processWorldPartitions then treats data as setup, and changeServersSubscription sets it back
	 * to null.
	 */
	private String worldPartitionsRequestTopic = null;
	/**
	 * Partition set the server subscriptions currently follow.
	 */
	private WorldPartitions currentWorldPartitionUpdate = null;
	/**
	 * Partition update held back until a tick ends; it is applied at the end of
	 * processDistanceUpdate when its timestamp equals currentTimeTick.
	 */
	private WorldPartitions receivedWorldPartitionUpdate = null;

	// actual servers data
	private OverallDistanceUpdate currentOverallDistanceUpdate = null;
	/**
	 * Last complete merged update, kept with a holder registration so that late subscribers get it
	 * at once; released before it is replaced.
	 */
	private OverallDistanceUpdate lastOverallDistanceUpdate = null;
	/**
	 * Whether the merged initial resend also goes to visio listeners; set when visio requesters
	 * were among those promoted.
	 */
	private boolean resendVisioDistances = false;

	// listeners
	private final LinkedHashSet<DistanceUpdateListener> distanceListeners = new LinkedHashSet<DistanceUpdateListener>();
	/**
	 * Requesting sets hold listeners waiting for setup; they move into the active sets once world
	 * partitions are known.
	 */
	private final LinkedHashSet<DistanceUpdateListener> requestingDistanceListeners = new LinkedHashSet<DistanceUpdateListener>();
	private final LinkedHashSet<DistanceUpdateListener> distanceVisioListeners = new LinkedHashSet<DistanceUpdateListener>();
	private final LinkedHashSet<DistanceUpdateListener> requestingDistanceVisioListeners = new LinkedHashSet<DistanceUpdateListener>();
	// tick counter
	private int countListeners = 0;
	/**
	 * Guards countListeners, which tasks queued to listeners decrement after each delivery.
	 */
	private ReentrantLock listenerLock = new ReentrantLock();

	// servers
	private final LinkedHashSet<Integer> currentServers = new LinkedHashSet<Integer>();
	/**
	 * Servers still expected for the current tick; filled from currentServers when a tick starts
	 * and emptied as each server's data is merged.
	 */
	private final LinkedHashSet<Integer> waitForServers = new LinkedHashSet<Integer>();

	// counter for unique topic ids
	private int nextId = 1;

	// topics handlers for incoming distances
	private TopicsHandler partialDistanceUpdateTopicsHandler = createPartialDistanceUpdateTopicsHandler();

	// cache of distance updates
	// it is an assumption that this aglet will be local to server which will
	// process the server
	// so there will not be situation, that information about some simulation
	// timestamp will be lost
	// this list does not use caching (internal it stores instances of position
	// data from server)
	private LinkedList<DistanceUpdateData> distanceUpdateData = new LinkedList<DistanceUpdateData>();

	/**
	 * check if instance is created, if not, create new one
	 * 
	 * @return DistanceUpdatesProvider instance
	 */
	protected static final DistanceUpdatesProvider ensureInstance() {
		// Double-checked creation: the unlocked check skips the lock once the instance exists, and
		// the second check under the lock stops two racing callers from both constructing one. If
		// the constructor throws, the stack trace is printed and null is returned.
		if (instance != null)
			return instance;
		creationLock.lock();
		try {
			if (instance != null)
				return instance;
			else
				try {
					instance = new DistanceUpdatesProvider();
				} catch (Exception e) {
					e.printStackTrace();
				}
		} finally {
			creationLock.unlock();
		}
		return instance;
	}

	private static final DistanceUpdatesProvider getInstance() {
		return ensureInstance();
	}

	/**
	 * Subscribes visio distance update listener
	 * 
	 * @param listener
	 *            listener which will receive distance updates in visio ticks from all local entities
	 *            from each other in local world
	 */
	public final static void subscribeVisio(DistanceUpdateListener listener) {
		// The three listener entry points differ only in the action kind passed with the listener;
		// getInstance creates the provider on first use.
		getInstance().addAction(listener, SubscribtionAction.SUBSCRIBE_VISIO);
	}

	/**
	 * Subscribes distance update listener
	 * 
	 * @param listener
	 *            listener which will receive periodically distance updates from all local entities
	 *            from each other in local world
	 */
	public final static void subscribe(DistanceUpdateListener listener) {
		getInstance().addAction(listener, SubscribtionAction.SUBSCRIBE);
	}

	/**
	 * Unsubscribes given listener for distance updates.
	 * 
	 * @param listener
	 *            listener which is unsubscribed
	 */
	public final static void unsubscribe(DistanceUpdateListener listener) {
		getInstance().addAction(listener, SubscribtionAction.UNSUBSCRIBE);
	}

	/**
	 * Unsubscribes all listeners.
	 */
	public final static void unsubscribeAll() {
		getInstance().unsubscribeAllAction();
	}

	// /////////////////////////////////////////////////////////////
	// private
	// //////////////////////////////////////////////////////////////

	@Override
	protected final void subscribeImpl(DataUpdatesListener dataListener) {
		// Adds a listener served on every relevant tick. From NO_OP or VISIO_ONLY_OP the mode
		// becomes FULL_OP and the listener waits in requestingDistanceListeners until setup
		// finishes. Already subscribed in FULL_OP, it becomes active at once and receives the last
		// merged update.
		DistanceUpdateListener listener = (DistanceUpdateListener)dataListener;
		if (DEBUG)
			System.out.println(classId + ": subscribe listener:  " + listener);

		switch (operationType) {
		case NO_OP:
		case VISIO_ONLY_OP: {
			// Coming from visio-only mode, the servers already in currentServers have only their
			// visio topics, so their regular distance topics are subscribed here.
			operationType = Operation.FULL_OP;
			for (Integer i : currentServers)
				topicsShell.subscribeHandlerAsync(ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX + i, partialDistanceUpdateTopicsHandler);
			// init
			if (topicsShell == null)
				topicsShell = TopicsService.getPlatformTopicsShell();
				
			// subscribe
			if (requestingDistanceListeners.isEmpty() && requestingDistanceVisioListeners.isEmpty()) {
				// Only the first pending requester asks for a synchronous action; the reply
				// handler then serves every queued requester together.
				requestSynchronousAction();
			} else {
				Logger.logSevere("requesting listeners not empty");
				if (DEBUG)
					System.out
							.println("requesting listeners not empty");
			}
			// No processNextAction on this path: the action stays open until the data-update reply
			// and the setup it starts have finished.
			requestingDistanceListeners.add(listener);
		}
			break;

		case FULL_OP: {
			if (subscribed) {
				distanceListeners.add(listener);
				if (lastOverallDistanceUpdate != null) {
					final OverallDistanceUpdate distanceToSend = lastOverallDistanceUpdate;
					// Registers a holder for this extra delivery of the shared update before
					// queuing it on the listener's own event queue.
					distanceToSend.registerHolder();
					// broadcast last actual data
					listener.addEvent(new Runnable() {
						public void run() {
							listener.newDistanceUpdate(distanceToSend);
						}
					});
				}
				if (DEBUG)
					System.out.println(classId + ": subscribeImpl: process next action");
				processNextAction();
			} else {
				// The mode is already FULL_OP but setup has not finished, so the listener queues
				// behind the pending request.
				if (requestingDistanceListeners.isEmpty() && requestingDistanceVisioListeners.isEmpty()) {
					requestSynchronousAction();
				} else {
					Logger.logSevere("requesting listeners not empty");
				}
				requestingDistanceListeners.add(listener);
			}
		}
		}
	}

	/**
	 * Adds a listener served only on visio ticks. From NO_OP the mode becomes VISIO_ONLY_OP; in
	 * VISIO_ONLY_OP or FULL_OP the mode is kept, because both modes subscribe the visio topics.
	 */
	@Override
	protected final void subscribeVisioImpl(DataUpdatesListener dataListener) {
		DistanceUpdateListener listener = (DistanceUpdateListener)dataListener;
		if (DEBUG)
			System.out.println(classId + ": subscribe visio listener:  "
					+ listener);

		switch (operationType) {
		case NO_OP: {
			operationType = Operation.VISIO_ONLY_OP;
			// init
			if (topicsShell == null)
				topicsShell = TopicsService.getPlatformTopicsShell();
				
			// subscribe
			if (requestingDistanceListeners.isEmpty() && requestingDistanceVisioListeners.isEmpty()) {
				requestSynchronousAction();
			} else {
				Logger.logSevere("requesting listeners not empty");
			}
			requestingDistanceVisioListeners.add(listener);
		}
			break;

		case VISIO_ONLY_OP:
		case FULL_OP: {
			if (subscribed) {
				distanceVisioListeners.add(listener);
				if (lastOverallDistanceUpdate != null) {
					final OverallDistanceUpdate distanceToSend = lastOverallDistanceUpdate;
					distanceToSend.registerHolder();
					// broadcast last actual data
					listener.addEvent(new Runnable() {
						public void run() {
							listener.newDistanceUpdate(distanceToSend);
						}
					});
				}
				if (DEBUG)
					System.out
							.println(classId + ": subscribeVisioImpl: process next action");
				processNextAction();
			} else {
				if (requestingDistanceListeners.isEmpty() && requestingDistanceVisioListeners.isEmpty()) {
					requestSynchronousAction();
				} else {
					Logger.logSevere("requesting listeners not empty");
				}
				requestingDistanceVisioListeners.add(listener);
			}
		}
		}
	}

	/**
	 * Removes the listener from all four sets; an unknown listener is logged but the removal still
	 * runs.
	 */
	@Override
	protected final void unsubscribeImpl(DataUpdatesListener dataListener) {
		DistanceUpdateListener listener = (DistanceUpdateListener)dataListener;
		if (DEBUG)
			System.out.println(classId + ": unsubscribe listener:  " + listener);

		if (!distanceListeners.contains(listener)
				&& !distanceVisioListeners.contains(listener)
				&& !requestingDistanceListeners.contains(listener)
				&& !requestingDistanceVisioListeners.contains(listener)) {
			Logger.logSevere("listener is not in any list");
		}
		distanceListeners.remove(listener);
		distanceVisioListeners.remove(listener);
		requestingDistanceListeners.remove(listener);
		requestingDistanceVisioListeners.remove(listener);
		if (distanceListeners.isEmpty() && distanceVisioListeners.isEmpty()
				&& requestingDistanceListeners.isEmpty() && requestingDistanceVisioListeners.isEmpty()) {
			// unsubscribeAllImpl calls processNextAction itself, so this returns to avoid
			// advancing the queue twice.
			unsubscribeAllImpl();
			return;
		} else if (distanceListeners.isEmpty() && requestingDistanceListeners.isEmpty()) {
			// Only visio listeners remain. Passing a copy of currentServers keeps every server,
			// and the VISIO_ONLY_OP branch of changeServersSubscription drops each server's
			// regular distance topic.
			operationType = Operation.VISIO_ONLY_OP;
			if (currentWorldPartitionUpdate != null) {
				changeServersSubscription(new LinkedHashSet<Integer>(currentServers));
			}
		}
		if (DEBUG)
			System.out.println(classId + ": unsubscribeImpl: process next action");
		processNextAction();
	}

	/**
	 * Resets the mode to NO_OP first, so changeServersSubscription with an empty set unsubscribes
	 * every server topic and subscribes none. The clear, time and world-partition consumers are
	 * disposed, but the configuration consumer is kept, so a later setup only recreates the
	 * others.
	 */
	@Override
	protected final void unsubscribeAllImpl() {
		if (DEBUG)
			System.out.println(classId + ": unsubscribe all");
		subscribed = false;
		operationType = Operation.NO_OP;
		
		changeServersSubscription(new LinkedHashSet<Integer>());
		distanceListeners.clear();
		distanceVisioListeners.clear();
		requestingDistanceListeners.clear();
		requestingDistanceVisioListeners.clear();
		if (cdcSystemClear != null) {
			cdcSystemClear.dispose();
			subscribedCdcClear = false;
			cdcSystemClear = null;
		}
		if (cdcTime != null) {
			if (DEBUG)
				System.out.println(classId + ": time dispose");
			cdcTime.dispose();
			subscribedCdcTime = false;
			cdcTime = null;
		}
		if (cdcWorldPartition != null) {
			cdcWorldPartition.dispose();
			subscribedCdcWPU = false;
			cdcWorldPartition = null;
		}
		if (currentOverallDistanceUpdate != null) {
			// Both held updates are released before their fields are cleared.
			currentOverallDistanceUpdate.release();
			currentOverallDistanceUpdate = null;
		}
		if (lastOverallDistanceUpdate != null) {
			lastOverallDistanceUpdate.release();
			lastOverallDistanceUpdate = null;
		}
		currentWorldPartitionUpdate = null;
		receivedWorldPartitionUpdate = null;
		currentServers.clear();
		waitForServers.clear();
		processingTimeTick = false;
		if (DEBUG)
			System.out.println(classId + ": unsubscribeAllImpl: process next action");
		processNextAction();
	}

	private void requestSynchronousAction() {
		// The reply topic is made unique from the prefix, local address, classId and nextId; with
		// nextId 4 the name ends in DUP4 and the counter moves to 5.
		dataUpdateSubscriptionsTopicName = ServerServerTopicConstants.TOPIC_PROCESS_DATA_UPDATES_SUBSCRIPTIONS_PREFIX
				+ Address.getLocalPlatformAddress().getAddressId() + classId + nextId++;
		dataUpdateSubscriptionsHandler = createDataUpdateSubscriptionsTopicsHandler();
		// The reply handler is subscribed before the request can go out, because the request is
		// sent only from the notifier registered below.
		topicsShell.subscribeHandlerSync(dataUpdateSubscriptionsTopicName,
				dataUpdateSubscriptionsHandler);
		if (DEBUG)
			System.out.println(classId + ": request sync, topic: "
					+ dataUpdateSubscriptionsTopicName);
		// register notifier if there is such topic subscribed
		topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
				new TopicsSubscriptionNotifier() {

					public void addEvent(Runnable task) {
						Platform.systemExecutor.execute(task);
					}

					public void noSubscriber(String topic) {
						// do nothing
					}

					// Runs once a subscriber exists for the simulation action topic. It sends the
					// data-update request with the reply topic name and deregisters itself, so the
					// request goes out once.
					public void hasSubscriber(String topic) {
						// no synchronous action -> send request
						topicsShell
								.sendTopic(
										ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
										Constants.RequestedQueuedSynchronousSimulationAction.rsaDataUpdates,
										dataUpdateSubscriptionsTopicName);
						topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
								this);
					}
				});
	}

	/**
	 * Subscribes the synchronized time; each tick either is acknowledged at once or opens a
	 * distance-collection round.
	 */
	private void subscribeTime() {
		if (DEBUG)
			System.out.println(classId + ": time subscribe");
		subscribingCdcTime = true;
		cdcTime = new CoordinatedDataConsumer(this,
				CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME, new DataListener() {

					@Override
					public void incomingData(Object value, String text) {
						// The tick arrives as a Long, with the visio flag as text; only "true" in
						// any letter case gives a visio tick.
						currentTimeTick = (Long) value;
						visioTick = Boolean.parseBoolean(text);
						if (DEBUG)
							System.out.println(classId + ": time received: "
									+ currentTimeTick + ", visioTick: "
									+ visioTick);
						// if time tick is for us process it
						if (operationType == Operation.NO_OP
								|| (operationType == Operation.VISIO_ONLY_OP && !visioTick)
								|| currentServers.isEmpty()) {
							if (DEBUG)
								System.out
										.println(classId + ": time processed: subscribeTime ");
							// Ticks that need no distances (no listeners, a non-visio tick in
							// visio-only mode, or no servers) are acknowledged immediately.
							cdcTime.dataProcessedSucessfully();
							return;
						}
						// From here the tick stays unacknowledged until processDistanceUpdate has
						// merged every awaited server's data and all listener tasks have run.
						processingTimeTick = true;
						// init
						if (waitForServers.isEmpty()
								&& currentOverallDistanceUpdate == null) {
							// Start of a round: await every current server, take a fresh merged
							// update and replay the data cached between ticks.
							waitForServers.clear();
							waitForServers.addAll(currentServers);
							if (DEBUG)
								System.out.println(classId
										+ ": wait for servers, size: "
										+ waitForServers.size() + ", servers: "
										+ waitForServers.toString());
							currentOverallDistanceUpdate = OverallDistanceUpdate
									.getInstance();
							// Cached entries with a different timestamp or visio flag are logged,
							// released and skipped by processDistanceUpdate.
							for (DistanceUpdateData dud : distanceUpdateData) {
								// distance update is processed
								// not only the current, but all which happen in
								// dud
								// this is because this aglet shall be local for
								// the server and
								// therefor it can not happen that in dud are
								// also timestamps older than current
								processDistanceUpdate(dud);
							}
							distanceUpdateData.clear();
						} else {
							// The previous round is still waiting for servers, so a new tick
							// cannot start; the partial update is released and a RuntimeException
							// names the servers that did not report.
							if (currentOverallDistanceUpdate != null)
								currentOverallDistanceUpdate.release();
							throw new RuntimeException(
									"Not received distances from all servers: "
											+ waitForServers.toString());
						}
					}

				}, new SubscribeListener() {

					@Override
					public void subscribtionCompleted() {
						// Completion is expected exactly once after subscribing starts; anything
						// else is logged, but the flags are still set.
						if (!subscribingCdcTime || subscribedCdcTime) {
							Logger
									.logSevere("subscribtion completed in wrong time, subscribing: "
											+ subscribingCdcTime
											+ ", subscribed: "
											+ subscribedCdcTime);
						}
						subscribingCdcTime = false;
						subscribedCdcTime = true;
						checkCompletedSubscribtion();
					}
				});
	}

	/**
	 * Creates the world-partition consumer and asks for the current partitions through a one-shot
	 * reply topic. check says whether the consumer's completion runs checkCompletedSubscribtion;
	 * during first-time configuration it is false, and setup completes through the distance resend
	 * path.
	 */
	private void subscribeWorldPartitions(final boolean check) {
		if (DEBUG)
			System.out.println(classId + ": world part subscribe");
		subscribingCdcWPU = true;
		cdcWorldPartition = new CoordinatedDataConsumer(this,
				CoordinatedDataExchangeConstants.WORLD_PARTITION, new AtomicDataListener() {

					@Override
					public void incomingDataProcessedAtomically(Object value,
							String text) {
						if (DEBUG)
							System.out.println(classId
									+ ": world part received");
						// Partition data from this consumer and from the resend reply both go to
						// processWorldPartitions.
						processWorldPartitions((WorldPartitions) value);
					}

				}, new SubscribeListener() {

					@Override
					public void subscribtionCompleted() {
						if (!subscribingCdcWPU || subscribedCdcWPU) {
							Logger
									.logSevere("subscribtion completed in wrong time, subscribing: "
											+ subscribingCdcWPU
											+ ", subscribed: "
											+ subscribedCdcWPU);
						}
						subscribingCdcWPU = false;
						subscribedCdcWPU = true;
						// Skipped during first-time configuration, where processNextAction is
						// called by the path that acknowledges the configuration.
						if (check && !configForFirstTime) {
							if (DEBUG)
								System.out.println("PUP: wp subscribed -> checkCompletedSubscribtion");
							checkCompletedSubscribtion();
						}
					}
				});
		// get current world partitions
		worldPartitionsRequestTopic = ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_PREFIX
				+ Address.getLocalPlatformAddress().getAddressId() + classId + nextId++;
		// The unique reply topic also serves as the marker that makes processWorldPartitions treat
		// the next data as setup.
		worldPartitionsResendHandler = createWorldPartitionsResendTopicsHandler();
		topicsShell.subscribeHandlerSync(worldPartitionsRequestTopic,
				worldPartitionsResendHandler);
		if (DEBUG)
			System.out.println(classId + ": send world part resend req, topic: "
					+ worldPartitionsRequestTopic);
		topicsShell.registerNotifier(
				ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ,
				new TopicsSubscriptionNotifier() {

					public void addEvent(Runnable task) {
						Platform.systemExecutor.execute(task);
					}

					public void noSubscriber(String topic) {
						// do nothing
					}

					// Sends the resend request once a subscriber exists, naming the reply topic,
					// then deregisters so it is sent once.
					public void hasSubscriber(String topic) {
						// request resend of world partitions
						topicsShell.sendTopic(
								ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, null,
								worldPartitionsRequestTopic);
						topicsShell
								.deregisterNotifier(
										ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, this);
					}
				});
	}

	/**
	 * Two modes, chosen by worldPartitionsRequestTopic. While a resend request is outstanding, the
	 * data completes setup: pending listeners become active, server topics follow the partition's
	 * servers, and each server is asked for its last distances. Otherwise the data is a live
	 * change, timed against the current tick.
	 */
	private void processWorldPartitions(WorldPartitions worldPartitions) {
		if (worldPartitionsRequestTopic != null) {
			// init for subsribtion
			if (!requestingDistanceVisioListeners.isEmpty())
				resendVisioDistances = true;
			// Promotes the pending listeners; pending visio ones also cause the initial resend to
			// reach visio listeners.
			distanceListeners.addAll(requestingDistanceListeners);
			requestingDistanceListeners.clear();
			distanceVisioListeners.addAll(requestingDistanceVisioListeners);
			requestingDistanceVisioListeners.clear();
			subscribed = true;
			currentWorldPartitionUpdate = worldPartitions;
			if (worldPartitions != null) {
				// changeServersSubscription also sets worldPartitionsRequestTopic to null, ending
				// setup mode for later data.
				changeServersSubscription(new LinkedHashSet<Integer>(worldPartitions
						.getServers()));
				requestServersDistances(new LinkedHashSet<Integer>(worldPartitions
						.getServers()));
			} else {
				changeServersSubscription(new LinkedHashSet<Integer>());
				requestServersDistances(new LinkedHashSet<Integer>());
			}
		} else {
			// Only one deferred update is kept; an unapplied one is dropped with a warning.
			if (receivedWorldPartitionUpdate != null) {
				Logger.logWarning("previous world partition update was not processed");
				receivedWorldPartitionUpdate = null;
			}
			// No partitions means no servers: subscriptions are dropped now unless a tick is being
			// processed.
			if (worldPartitions == null) {
				receivedWorldPartitionUpdate = null;
				if (!processingTimeTick)
					changeServersSubscription(new LinkedHashSet<Integer>(new LinkedHashSet<Integer>()));
				return;
			}
			// Data for an earlier tick is logged and ignored.
			if (worldPartitions.getTimestamp() < currentTimeTick) {
				Logger
						.logSevere("Received new world partitions older than current time tick");
				return;
			}
			// During a tick only data stamped with that tick is accepted, and it waits until the
			// tick's last server reports; with tick 10 in progress, timestamp 10 is stored and 11
			// is logged and ignored.
			if (processingTimeTick) {
				if (worldPartitions.getTimestamp() != currentTimeTick) {
					Logger
							.logSevere("Received new world partitions from the future");
					return;
				}
				// must wait for finishing of tick tock, then everithing shall be in order
				receivedWorldPartitionUpdate = worldPartitions;
			} else {
				// Between ticks, data for the current tick is applied now, and a later timestamp
				// is stored; with currentTimeTick 10, timestamp 11 is applied when tick 11
				// finishes.
				if (worldPartitions.getTimestamp() == currentTimeTick) {
					receivedWorldPartitionUpdate = null;
					currentWorldPartitionUpdate = worldPartitions;
					changeServersSubscription(new LinkedHashSet<Integer>(worldPartitions
							.getServers()));
				} else {
					receivedWorldPartitionUpdate = worldPartitions;
				}
			}
		}
	}

	/**
	 * Asks each server for its last distances so new listeners get data before the next tick. Each
	 * call takes a fresh requestServersTopicId, releases the previous merged update and drops
	 * unfinished resend handlers.
	 */
	private final void requestServersDistances(LinkedHashSet<Integer> newServers) {
		if (DEBUG)
			System.out.println(classId + ": request servers distances, start");
		requestServersTopicId = Address.getLocalPlatformAddress()
				.getAddressId().toString()
				+ nextId++;
		if (lastOverallDistanceUpdate != null) {
			lastOverallDistanceUpdate.release();
			lastOverallDistanceUpdate = null;
		}
		if (!distancesResendHandlersList.isEmpty()) {
			Logger.logWarning("new servers not empty");
			distancesResendHandlersList.clear();
		}
		if (operationType.isInProgress()) {
			if (DEBUG)
				System.out.println(classId
						+ ": request servers distances, operation type in progress: "
						+ operationType.toString());
			// Reply topics are distancesResendTopicName followed by the server id; for server 7
			// the request goes to the resend request prefix plus 7 and carries that reply topic
			// name as content.
			if (!newServers.isEmpty()) {
				distancesResendTopicName = ServerServerTopicConstants.TOPIC_DISTANCES_RESEND_PREFIX
						+ requestServersTopicId + classId;
				if (DEBUG)
					System.out.println(classId
							+ ": request distance resend common, size: "
							+ newServers.size());
						for (int id : newServers) {
							// Each server gets its own handler, which knows the server id for
							// merging.
							TopicsHandler drth = createDistancesResendTopicsHandler(id);
							distancesResendHandlersList.add(drth);
							topicsShell.subscribeHandlerSync(distancesResendTopicName
									+ id, drth);
							if (DEBUG)
								System.out.println(classId
										+ ": request distance resend for server: "
										+ id);
							topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DISTANCES_RESEND_REQ_PREFIX
									+ id, distancesResendTopicName + id);
						}
			} else {
				if (DEBUG)
					System.out.println(classId + ": request servers distances, new servers empty ");
				if (lastOverallDistanceUpdate != null) {
					throw new RuntimeException("positions was already computed");
				}
				// With no servers there is nothing to wait for, so setup finishes here: the first
				// time by acknowledging the configuration update and advancing the action queue,
				// later through checkCompletedSubscribtion.
				subscribtionReady = true;
				if (this.configForFirstTime) {
					cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
					if (DEBUG)
						System.out.println(classId
								+ ": request servers empty subscribed -> config fo first time false");
					configForFirstTime = false;
					processNextAction();
				} else {
					if (DEBUG)
						System.out
								.println(classId
										+ ": request servers empty subscribed -> checkCompletedSubscribtion");
					checkCompletedSubscribtion();
				}
			}
		} else {
			if (DEBUG)
				System.out.println(classId
						+ ": request servers distances, operation type not in progress: "
						+ operationType.toString());
			// With no operation in progress nothing is requested, and setup finishes the same way
			// as for an empty server set.
			distancesResendHandlersList.clear();
			subscribtionReady = true;
			if (this.configForFirstTime) {
				cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
				if (DEBUG)
					System.out.println(classId
							+ ": request servers not in progress subscribed -> config fo first time false");
				configForFirstTime = false;
				processNextAction();
			} else {
				if (DEBUG)
					System.out
							.println(classId
									+ ": request servers not in progress subscribed -> checkCompletedSubscribtion");
				checkCompletedSubscribtion();
			}
		}
	}

	/**
	 * Queues one delivery task per listener, plus one per visio listener when visio is true. With
	 * countTimeTick the tick counter is raised by the number of deliveries first, each task
	 * decrements it after its listener has run, and the task that reaches zero acknowledges the
	 * tick. A null update sends nothing.
	 */
	private void distributeDistanceUpdate(final OverallDistanceUpdate distanceUpdate, boolean visio, boolean countTimeTick) {
		if (distanceUpdate != null) {
			if (countTimeTick) {
				// time link
				listenerLock.lock();
				try {
					// All deliveries are counted under the lock before any task is queued, so an
					// early task cannot bring the counter to zero before every delivery is
					// counted.
					countListeners = countListeners + distanceListeners.size();
					if (visio)
						countListeners = countListeners
								+ distanceVisioListeners.size();
				} finally {
					listenerLock.unlock();
				}
			}

			// broadcast the new data
			for (final DistanceUpdateListener l : distanceListeners) {
				// One holder registration per queued delivery of the shared update.
				distanceUpdate.registerHolder();
				l.addEvent(new Runnable() {
					public void run() {
						l.newDistanceUpdate(distanceUpdate);
						// Initial resends are not tied to a tick and leave the counter alone.
						if (!countTimeTick) return;
						listenerLock.lock();
						try {
							countListeners--;
							if (countListeners == 0) {
								cdcTime.dataProcessedSucessfully();
							}
						} finally {
							listenerLock.unlock();
						}
					}

				});
			}
			if (visio) {
				for (final DistanceUpdateListener l : distanceVisioListeners) {
					distanceUpdate.registerHolder();
					l.addEvent(new Runnable() {
						public void run() {
							l.newDistanceUpdate(distanceUpdate);
							if (!countTimeTick) return;
							listenerLock.lock();
							try {
								countListeners--;
								if (countListeners == 0) {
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
	}

	// servers
	private final void changeServersSubscription(LinkedHashSet<Integer> newServers) {
		// unsubscribe topics and cancel not sent position updates
		Iterator<Integer> iter = currentServers.iterator();
		// Reconciles the per-server topic subscriptions with newServers, which it modifies.
		// Servers no longer listed lose both topics and are no longer awaited, and kept servers
		// lose their regular topic in VISIO_ONLY_OP. Each server not yet current then gets its
		// visio topic, plus the regular topic in FULL_OP, and is recorded as current only while an
		// operation is in progress.
		while (iter.hasNext()) {
			Integer i = iter.next();
			if (!newServers.contains(i)) {
				topicsShell.unsubscribeHandler(
						ServerServerTopicConstants.TOPIC_VISIO_DISTANCE_UPDATE_PREFIX + i
						, partialDistanceUpdateTopicsHandler);
				topicsShell.unsubscribeHandler(
						ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX + i
						, partialDistanceUpdateTopicsHandler);
				if (DEBUG)
					System.out.println(classId
							+ ": unsubscribed distance and visio distance update, server: "
							+ i);
				iter.remove();
				// Removing it from waitForServers means a running tick no longer waits for this
				// server's data.
				waitForServers.remove(i);
			} else if (operationType == Operation.VISIO_ONLY_OP) {
				topicsShell.unsubscribeHandler(
						ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX + i
						, partialDistanceUpdateTopicsHandler);
				if (DEBUG)
					System.out.println(classId
							+ ": unsubscribed distance update, server: " + i);
			}
		}
		// subscribe new servers
		newServers.removeAll(currentServers);
		// By now newServers holds only servers that are not yet current; with current {1,2} and
		// new {2,3} it is {3}, and server 1 was unsubscribed above.
		for (Integer i : newServers) {
			if (operationType.isInProgress()) {
				if (operationType == Operation.FULL_OP) {
					topicsShell.subscribeHandlerAsync(
							ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX	+ i, partialDistanceUpdateTopicsHandler);
					if (DEBUG)
						System.out.println(classId + ": subscribed distance update, server: " + i);
				}
				topicsShell.subscribeHandlerSync(
						ServerServerTopicConstants.TOPIC_VISIO_DISTANCE_UPDATE_PREFIX	+ i, partialDistanceUpdateTopicsHandler);
				if (DEBUG)
					System.out.println(classId + ": subscribed visio distance update, server: " + i);
				currentServers.add(i);
			}
		}
		// Any subscription change ends the setup mode of processWorldPartitions.
		worldPartitionsRequestTopic = null;
	}

	/**
	 * Creates the consumer for configuration updates addressed to this provider's postfix and,
	 * once the sync topic has a subscriber, registers that postfix and asks for the configuration.
	 */
	private void subscribeConfigUpdate() {
		if (DEBUG)
			System.out.println(classId + ": config update subscribe");
		subscribingCdcConfigUpdate = true;
		// Set so that the first configuration update starts world-partition setup and stays
		// unacknowledged until the initial distances are ready.
		configForFirstTime = true;

		// subscribe to configuration update synchronized data
		configurationPostfix = classId + Address.getLocalPlatformAddress().getAddressId();
		cdcConfigUpdatePreDeregister = new CoordinatedDataConsumer(
				this, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX
						+ configurationPostfix,
				new DataListener() {

					@Override
					public void incomingData(Object value, String text) {
						if (DEBUG)
							System.out.println(classId
									+ ": conf update received");
						// when simulationManager is restarted -> clear local
						// data
						currentWorldPartitionUpdate = null;
						receivedWorldPartitionUpdate = null;
						currentServers.clear();
						if (!waitForServers.isEmpty())
							Logger.logSevere("wait for servers is not empty");
						// reinit
						if (configForFirstTime) {
							if (cdcWorldPartition == null) {
								subscribedCdcWPU = false;
								subscribeWorldPartitions(false);
							}
						} else {
							cdcConfigUpdatePreDeregister
									.dataProcessedSucessfully();
						}
					}
				}, new SubscribeListener() {

					@Override
					public void subscribtionCompleted() {
						if (!subscribingCdcConfigUpdate
								|| subscribedCdcConfigUpdate) {
							Logger
									.logSevere("subscribtion completed in wrong time, subscribing: "
											+ subscribingCdcConfigUpdate
											+ ", subscribed: "
											+ subscribedCdcConfigUpdate);
						}
						subscribingCdcConfigUpdate = false;
						subscribedCdcConfigUpdate = true;
						if (DEBUG)
							System.out.println(classId
									+ ": config subscribed -> checkCompletedSubscribtion");
						checkCompletedSubscribtion();
					}
				});

		// register notifier for requesting restart of registration (that should
		// send us update too)
		topicsShell.registerNotifier(
				ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
				new TopicsSubscriptionNotifier() {

					public void addEvent(Runnable task) {
						Platform.systemExecutor.execute(task);
					}

					public void noSubscriber(String topic) {
						// do nothing
					}

					// Subscribes this consumer's postfix and requests the current configuration,
					// then deregisters so both messages are sent once.
					public void hasSubscriber(String topic) {
						// subscribe for and request the configuration
						topicsShell.sendTopic(
								ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
								ServerServerTopicConstants.ConfigurationRequest.subscribe,
								configurationPostfix);
						topicsShell
								.sendTopic(
										ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
										ServerServerTopicConstants.ConfigurationRequest.request,
										configurationPostfix);
						topicsShell
								.deregisterNotifier(
										ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, this);
					}
				});
	}

	/**
	 * Subscribes the simulation system clear, which resets tick and partition state.
	 */
	private void subscribeClear() {
		if (DEBUG)
			System.out.println(classId + ": clear subscribe");
		subscribingCdcClear = true;
		cdcSystemClear = new CoordinatedDataConsumer(this,
				CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR, new AtomicDataListener() {

					@Override
					public void incomingDataProcessedAtomically(Object value,
							String text) {
						if (DEBUG)
							System.out
									.println(classId + ": clear received");
						// clean up processing distance update
						if (currentOverallDistanceUpdate != null) {
							// A system clear releases both merged updates, drops the partitions
							// and resets the tick to -1; new partitions are expected from the
							// world-partition consumer.
							currentOverallDistanceUpdate.release();
							currentOverallDistanceUpdate = null;
						}
						if (lastOverallDistanceUpdate != null) {
							lastOverallDistanceUpdate.release();
							lastOverallDistanceUpdate = null;
						}
						// clear all data for current world partitions
						// new world partition should be set by
						// cdcWorldPartitionsUpdate
						currentWorldPartitionUpdate = null;
						receivedWorldPartitionUpdate = null;
						// clear timestamp
						currentTimeTick = -1;
					}

				}, new SubscribeListener() {

					@Override
					public void subscribtionCompleted() {
						if (!subscribingCdcClear || subscribedCdcClear) {
							Logger
									.logSevere("subscribtion completed in wrong time, subscribing: "
											+ subscribingCdcClear
											+ ", subscribed: "
											+ subscribedCdcClear);
						}
						subscribingCdcClear = false;
						subscribedCdcClear = true;
						checkCompletedSubscribtion();
					}
				});
	}

	/**
	 * Sends TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED only when all four consumers are subscribed
	 * and the initial distances are ready. It advances the action queue only after first-time
	 * configuration, because that path calls processNextAction itself.
	 */
	private void checkCompletedSubscribtion() {
		if (subscribedCdcConfigUpdate && subscribedCdcClear && subscribedCdcTime
				&& subscribedCdcWPU && subscribtionReady) {
			// subscribtions from simulation manager have sucessfully finished
			// -> send topic
			if (DEBUG)
				System.out.println(classId
						+ ": checkCompletedSubscribtion send data update processed");
			topicsShell
					.sendTopic(ServerServerTopicConstants.TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED,
							null);
			// process request listeners
			if (!configForFirstTime && (!requestingDistanceListeners.isEmpty() || !requestingDistanceVisioListeners.isEmpty()))
				Logger.logSevere("requesting listeners not empty");
			if (!configForFirstTime) {
				if (DEBUG)
					System.out.println(classId + ": checkCompletedSubscription: process next action");
				processNextAction();
			}
		}
	}

	/**
	 * Replays a cached entry, then releases its wrapper.
	 */
	private void processDistanceUpdate(DistanceUpdateData dud) {
		processDistanceUpdate(dud.edi, dud.visioUpdate, dud.serverId);
		dud.release();
	}

	/**
	 * Merges one server's distances into the current tick's update. Data is released and dropped
	 * when its visio flag differs from the tick's, when its timestamp differs (without a log if it
	 * is older and empty), or when the server is not awaited.
	 */
	private void processDistanceUpdate(EntitiesDistanceInfo edi,
			boolean visioUpdate, int serverId) {
		// if visio tick of the update differs from the current one,
		// ignore it
		if (visioUpdate != visioTick) {
			Logger
					.logSevere("Differs visio tick from timeManager and received from Topics, timeMngr: "
							+ visioTick
							+ ", received: "
							+ visioUpdate);
			edi.release();
			return;
		}

		// an older empty update is not an error, because
		// if server is adding entity and removing later data update is empty and timestamp unknown
		if (edi.simulationTimestamp < currentTimeTick
				&& edi.respectiveEntities.size() == 0) {
			edi.release();
			return;
		}
		if (edi.simulationTimestamp != currentTimeTick) {
			if (DEBUG)
				System.out
						.println("Differs timestamp from timeManager and received positions, timeMngr: "
								+ currentTimeTick
								+ ", received: "
								+ edi.simulationTimestamp);
			Logger
					.logSevere("Differs timestamp from timeManager and received positions, timeMngr: "
							+ currentTimeTick
							+ ", received: "
							+ edi.simulationTimestamp);
			edi.release();
			return;
		}

		// check its arrivals
		if (!waitForServers.remove(serverId)) {
			// Reached when remove finds nothing: the server already reported this tick or was
			// never awaited, so duplicates are rejected.
			Logger
					.logSevere("Received position data from unexpected server: "
							+ serverId);
			edi.release();
			return;
		}
		if (DEBUG)
			System.out.println(classId + ": received distance update, process, time: "
					+ edi.simulationTimestamp 
					+ ", serverID: " + serverId);
		currentOverallDistanceUpdate.init(edi.simulationTimestamp, edi.isSquareDistance);
		currentOverallDistanceUpdate.addDistances(serverId, edi);
		edi.release();
		// The last awaited server has reported. The counter is set to 1 as a guard held by this
		// method, so tasks cannot reach zero before every delivery is counted, and the decrement
		// below releases it. With 2 listeners and 1 visio listener on a visio tick the counter
		// becomes 1+2+1 = 4, and whichever of the four decrements comes last acknowledges the
		// tick; with no listeners the guard alone goes 1 to 0.
		if (waitForServers.isEmpty()) {
			//init counter
			countListeners = 1;
			distributeDistanceUpdate(currentOverallDistanceUpdate, visioUpdate, true);

			// save actual
			if (lastOverallDistanceUpdate != null) {
				lastOverallDistanceUpdate.release();
				lastOverallDistanceUpdate = null;
			}
			// Replaces the released previous update, so late subscribers get this tick's data.
			lastOverallDistanceUpdate = currentOverallDistanceUpdate;
			currentOverallDistanceUpdate = null;
			processingTimeTick = false;
			if (DEBUG)
				System.out
						.println(classId + ": time processed PartialDistanceUpdateTopicsHandler ");
			// process time tick
			listenerLock.lock();
			try {
				countListeners--;
				if (countListeners == 0) {
					cdcTime.dataProcessedSucessfully();
				}
			} finally {
				listenerLock.unlock();
			}
			// process changes of world partitions during tick tock due to agent
			// movements
			if (receivedWorldPartitionUpdate != null
					&& receivedWorldPartitionUpdate.getTimestamp() == currentTimeTick) {
				// Applies a partition change that arrived during this tick, now that the tick's
				// distances are complete.
				currentWorldPartitionUpdate = receivedWorldPartitionUpdate;
				changeServersSubscription(new LinkedHashSet<Integer>(receivedWorldPartitionUpdate
						.getServers()));
				receivedWorldPartitionUpdate = null;
			}
		}
	}

	/**
	 * Single handler shared by all per-server distance and visio distance topics. The server id is
	 * the numeric suffix after the topic prefix, so the visio prefix followed by 3 gives server 3
	 * with visioUpdate true. Outside a tick the data is cached for replay at the next tick; inside
	 * a tick it is merged at once.
	 */
	private TopicsHandler createPartialDistanceUpdateTopicsHandler() {
		return new TopicsHandler() {

			public void addEvent(Runnable task) {
				Platform.systemExecutor.execute(task);
			}

			public void handleIncomingTopic(String topic, Object content,
					String reason) {

				boolean visioUpdate = topic.startsWith(ServerServerTopicConstants.TOPIC_VISIO_DISTANCE_UPDATE_PREFIX);
				EntitiesDistanceInfo edi = ((EntitiesDistanceInfo) content);

				final int serverId = visioUpdate ? Integer.parseInt(topic
						.substring(ServerServerTopicConstants.TOPIC_VISIO_DISTANCE_UPDATE_PREFIX
								.length())) : Integer.parseInt(topic
						.substring(ServerServerTopicConstants.TOPIC_DISTANCE_UPDATE_PREFIX.length()));
				if (DEBUG)
					System.out.println(classId
							+ ": received distance update, server id: "
							+ serverId + ", visio update: " + visioUpdate
							+ ", time: " + edi.simulationTimestamp);
				if (!processingTimeTick) {
					distanceUpdateData.add(DistanceUpdateData.getInstance(edi,
							visioUpdate, serverId));
				} else {
					processDistanceUpdate(edi, visioUpdate, serverId);
				}
			}
		};
	}

	/**
	 * Handles the one-shot reply to the synchronous-action request. With pending requesters it
	 * sets up whichever consumers are missing; otherwise it reports the subscriptions as processed
	 * and advances the action queue.
	 */
	private TopicsHandler createDataUpdateSubscriptionsTopicsHandler() {
		return new TopicsHandler() {

			public void addEvent(Runnable task) {
				Platform.systemExecutor.execute(task);
			}

			public void handleIncomingTopic(String topic, Object content,
					String reason) {
				if (DEBUG)
					System.out.println(classId
							+ ": data update, topic: "
							+ topic + ", received: " + cdcWorldPartition);
				topicsShell.unsubscribeHandlers(topic);
				dataUpdateSubscriptionsHandler = null;
				if (!requestingDistanceListeners.isEmpty() || !requestingDistanceVisioListeners.isEmpty()) {
					// Cleared until the initial distances are ready, except in the first branch
					// below.
					subscribtionReady = false;
					if (cdcConfigUpdatePreDeregister == null) {
						subscribedCdcConfigUpdate = false;
						subscribtionReady = true;
						// No configuration consumer yet: the ready and world-partition flags are
						// preset and the configuration consumer is created. The world-partition
						// consumer is then made from the configuration listener, which resets
						// subscribedCdcWPU.
						subscribedCdcWPU = true;
						subscribeConfigUpdate();
					} else if (cdcWorldPartition == null) {
						// The configuration consumer exists but the world-partition one was
						// disposed, as after unsubscribeAllImpl, so it is recreated with
						// completion checking on.
						subscribingCdcWPU = false;
						subscribedCdcWPU = false;
						subscribeWorldPartitions(true);
					} else {
						// All consumers exist: requesters are promoted directly, and server topics
						// and initial distances are refreshed from the current partitions.
						if (!requestingDistanceVisioListeners.isEmpty()) {
							resendVisioDistances = true;
							Logger
							.logWarning("visio listeners should be empty");
						}
						distanceListeners.addAll(requestingDistanceListeners);
						requestingDistanceListeners.clear();
						distanceVisioListeners.addAll(requestingDistanceVisioListeners);
						requestingDistanceVisioListeners.clear();
						if (currentWorldPartitionUpdate == null) {
							changeServersSubscription(new LinkedHashSet<Integer>());
							requestServersDistances(new LinkedHashSet<Integer>());
						} else {
							changeServersSubscription(new LinkedHashSet<Integer>(currentWorldPartitionUpdate
									.getServers()));
							requestServersDistances(new LinkedHashSet<Integer>(currentWorldPartitionUpdate
									.getServers()));
						}
					}
					// The clear and time consumers are recreated if they were disposed.
					if (cdcSystemClear == null) {
						subscribingCdcClear = false;
						subscribedCdcClear = false;
						subscribeClear();
					}
					if (cdcTime == null) {
						subscribingCdcTime = false;
						subscribedCdcTime = false;
						subscribeTime();
					}
				} else {
					if (DEBUG)
						System.out.println(classId
								+ ": data update send data processed");
					topicsShell
							.sendTopic(ServerServerTopicConstants.TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED,
									null);
					// no position subscribers received during subscribtion
					if (DEBUG)
						System.out.println(classId + ": createDataUpdateSubscriptions: process next action");
					processNextAction();
				}
			}
		};
	}

	/**
	 * One-shot reply to the world-partitions resend request; null content is passed on, and
	 * processWorldPartitions treats it as a partition set with no servers.
	 */
	private TopicsHandler createWorldPartitionsResendTopicsHandler() {
		return new TopicsHandler() {

			public void addEvent(Runnable task) {
				Platform.systemExecutor.execute(task);
			}

			public void handleIncomingTopic(String topic, Object content,
					String reason) {
				if (DEBUG)
					System.out.println(classId + ": wp resend received, topic: "
							+ topic);
				topicsShell.unsubscribeHandlers(topic);
				worldPartitionsResendHandler = null;
				processWorldPartitions((WorldPartitions) content);
			}
		};
	}

	/**
	 * One-shot handler for one server's resend reply. A reply whose handler is no longer in
	 * distancesResendHandlersList, such as after a newer request cleared the set, is logged and
	 * not merged. Null content adds nothing, and the first non-null reply creates
	 * lastOverallDistanceUpdate with its own timestamp. When the last pending reply is in, the
	 * merged update goes to listeners without tick counting, and setup finishes as in
	 * requestServersDistances.
	 */
	private TopicsHandler createDistancesResendTopicsHandler(final int serverId) {
		return new TopicsHandler() {

			public void addEvent(Runnable task) {
				Platform.systemExecutor.execute(task);
			}

			public void handleIncomingTopic(String topic, Object content,
					String reason) {
				if (DEBUG)
					System.out.println(classId
							+ ": distance resend received, distance: "
							+ content);
				topicsShell.unsubscribeHandlers(topic);
				if (!distancesResendHandlersList.remove(this))
					Logger.logWarning("server is not on list : " + serverId);
				else {	
					if (content != null) {
						EntitiesDistanceInfo edi = ((EntitiesDistanceInfo) content);
						if (lastOverallDistanceUpdate == null) {
							lastOverallDistanceUpdate = OverallDistanceUpdate.getInstance();
							lastOverallDistanceUpdate.init(edi.simulationTimestamp, edi.isSquareDistance);
						}
						lastOverallDistanceUpdate.addDistances(
								serverId, edi);
					}
				}
				if (distancesResendHandlersList.isEmpty()) {
					distributeDistanceUpdate(lastOverallDistanceUpdate, resendVisioDistances, false);
					subscribtionReady = true;
					if (configForFirstTime){
						cdcConfigUpdatePreDeregister.dataProcessedSucessfully();
						if (DEBUG)
							System.out.println(classId
								+ ": subscribtion ready -> config fo first time false");
						configForFirstTime = false;
						processNextAction();
					} else {
						if (DEBUG)
							System.out.println(classId
									+ ": subscribtion ready -> checkCompletedSubscribtion");
						checkCompletedSubscribtion();
					}
				}
			}
		};
	}
}
