/*
 * Starts a fresh platform per test with the configurator and the time manager, records the time
 * manager's topics and four coordinated data channels into one queue as "name content" strings,
 * and drives it by sending simulation actions. await() scans that queue in order, so each test
 * lists the messages it expects and skips whatever comes between them. Further tests add an entity
 * with its own distributed events manager, or a configuration subscriber that never answers, to
 * check that a reset is applied after a running task and that an abandoned configuration exchange
 * does not stall the clock.
 */
package cyvobex.simulation.timemanager;

import static cyvobex.simulation.global.ServerServerTopicConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.Constants.RequestedAsynchronousSimulationAction;
import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.timemanager.events.AtomicEventListener;
import cyvobex.simulation.timemanager.events.DistributedEventsManager;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.DataListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The time manager driven through its topics on the stand-in, with the configurator of examples/, and an entity
 * taking part in the distributed events.
 */
public class TimeManagerAgentTest {

    /** Events received by the entities, as "entity type". */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

    /** Logs the events of its distributed events manager into EVENTS. */
    public static class Entity extends Agent {
        /**
         * Set in init and read by the reset test from the task it queues on the entity.
         */
        DistributedEventsManager dem;

        public void init(AgentInfo ai, int initState) {
            // Each event the manager processes atomically is queued as the agent's name and the
            // event type.
            dem = new DistributedEventsManager(getName(), this, new AtomicEventListener() {
                public void incomingEventProcessedAtomically(long timeMs, int eventType, String sender, String group, Object data) {
                    EVENTS.add(getName() + " " + eventType);
                }
            });
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    /**
     * Filled by topic handlers and consumers; tests drain it with await, poll or clear.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final TopicsService.Shell shell = TopicsService.getPlatformTopicsShell();

    @After
    public void tearDown() {
        // Disposes the shell, then stops the platform each test starts in start().
        shell.dispose();
        Platform.shutdown();
    }

    private void start(String endOfScenario) throws InterruptedException {
        // endofscenario is a platform option: the tests pass "off", or "quit" to see the kill-all
        // topic after an end of scenario.
        Platform.start(Map.of("nogui", "true", "configuration", "examples/simulation.xml", "endofscenario", endOfScenario),
                "cyvobex.simulation.configurator.ConfiguratorAgent", "cyvobex.simulation.timemanager.TimeManagerAgent");
        for (String topic : List.of(TOPIC_SIMULATION_TIME_UPDATE, TOPIC_SIMULATION_SPEED_CHANGED,
                TOPIC_SIMULATION_PAUSE_STATUS_CHANGED, TOPIC_KILL_ALL)) {
            record(topic, topic);
        }
        for (String channel : List.of(CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR,
                CoordinatedDataExchangeConstants.SIMULATION_START, CoordinatedDataExchangeConstants.SIMULATION_RESET,
                CoordinatedDataExchangeConstants.SIMULATION_END_OF_SCENARIO)) {
            // One consumer per channel; each data item is recorded as channel plus data, and each
            // completed subscription as "subscribed".
            new CoordinatedDataConsumer(Platform.systemExecutor::execute, channel,
                    (AtomicDataListener) (data, text) -> received.add(channel + " " + data), () -> received.add("subscribed"));
        }
        // Four awaits, one per consumer, before the clock is awaited.
        await("subscribed");
        await("subscribed");
        await("subscribed");
        await("subscribed");
        // the clock ticks once the configuration is distributed
        await(TOPIC_SIMULATION_TIME_UPDATE + " 200");
    }

    private void record(final String name, String topic) {
        // Synchronous subscription whose addEvent runs each event inline, so messages enter the
        // queue in delivery order.
        shell.subscribeHandlerSync(topic, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                received.add(name + " " + content);
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        });
    }

    private void send(Object action) {
        shell.sendTopic(TOPIC_SIMULATION_ACTION, action);
    }

    /** Waits for the message, dropping the ones before it. */
    private void await(String expected) throws InterruptedException {
        // One 5 s deadline covers the whole wait, not each message; a poll that times out returns
        // null and fails with the expected message named.
        long end = System.currentTimeMillis() + 5000;
        String message;
        do {
            message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertTrue("missing: " + expected, message != null);
        } while (!message.equals(expected));
    }

    @Test(timeout = 30000)
    public void timeControlAndReset() throws InterruptedException {
        start("off");
        send(RequestedAsynchronousSimulationAction.raaPause);
        await(TOPIC_SIMULATION_PAUSE_STATUS_CHANGED + " true");
        // The first sleep lets messages already on the way arrive before the clear; none may come
        // in the second 300 ms.
        Thread.sleep(300);
        received.clear();
        Thread.sleep(300);
        assertEquals("no time ticks while paused", 0, received.size());
        send(RequestedAsynchronousSimulationAction.raaUnpause);
        await(TOPIC_SIMULATION_PAUSE_STATUS_CHANGED + " false");
        // Speed goes from 1 to 2, back to 1, then to -2 on a second slow-down.
        send(RequestedAsynchronousSimulationAction.raaSpeedUp);
        await(TOPIC_SIMULATION_SPEED_CHANGED + " 2");
        send(RequestedAsynchronousSimulationAction.raaSlowDown);
        await(TOPIC_SIMULATION_SPEED_CHANGED + " 1");
        send(RequestedAsynchronousSimulationAction.raaSlowDown);
        await(TOPIC_SIMULATION_SPEED_CHANGED + " -2");

        // Starting the scenario clears the system and then starts it, with the time restarting at
        // 0 and stepping to 100.
        send(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
        await(CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR + " sctStartScenario");
        await(CoordinatedDataExchangeConstants.SIMULATION_START + " ssaStartScenario");
        // the default speed, and the time from the start time of the configuration
        await(TOPIC_SIMULATION_SPEED_CHANGED + " 1");
        await(TOPIC_SIMULATION_TIME_UPDATE + " 0");
        await(TOPIC_SIMULATION_TIME_UPDATE + " 100");
        send(RequestedExclusiveSynchronousSimulationAction.rsaReset);
        await(CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR + " sctReset");
        await(CoordinatedDataExchangeConstants.SIMULATION_RESET + " null");
        // After a reset the next message must be a time update, whatever its value.
        String tick = received.poll(5, TimeUnit.SECONDS);
        assertTrue("ticks after reset", tick != null && tick.startsWith(TOPIC_SIMULATION_TIME_UPDATE));
    }

    @Test(timeout = 30000)
    public void resetReachesTheEventsManagerOfAnEntityAfterTheTaskItRuns() throws Exception {
        start("off");
        // The first event type its manager reports is expected to be -120.
        Entity entity = (Entity) Platform.getContainer("main").createAgent("E", Entity.class.getName());
        assertEquals("E -120", EVENTS.poll(5, TimeUnit.SECONDS));
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Times read at the start and end of the task; an array because the lambda cannot assign
        // locals.
        long[] times = new long[2];
        // queued from the entity's thread, so after the acknowledgement of the init event
        entity.addEvent(() -> entity.addEvent(() -> {
            times[0] = entity.dem.getCurrentTimeMs();
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            times[1] = entity.dem.getCurrentTimeMs();
        }));
        running.await();
        // Sent only once the task has signalled that it is running.
        send(RequestedExclusiveSynchronousSimulationAction.rsaReset);
        await(CoordinatedDataExchangeConstants.SIMULATION_RESET + " null");
        // the events manager of the entity is told of the reset meanwhile
        Thread.sleep(500);
        release.countDown();
        // The next event, -101, must reach the listener only after the task ends, and the
        // manager's time must not change while the task runs.
        assertEquals("E -101", EVENTS.poll(5, TimeUnit.SECONDS));
        assertEquals("time of the events manager changed during the task", times[0], times[1]);
    }

    @Test(timeout = 30000)
    public void subscriberLeavingDuringItsConfigurationRequestReleasesTheClock() throws InterruptedException {
        CoordinatedDataConsumer consumer = subscribeT();
        // Asks for the configuration on behalf of T; T's consumer records it without answering.
        shell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, ConfigurationRequest.request, "T");
        // the first phase of the request is received and not answered
        await("configuration");
        leaveAndTick(consumer);
    }

    @Test(timeout = 30000)
    public void subscriberLeavingDuringAConfigurationLoadReleasesTheClock() throws InterruptedException {
        CoordinatedDataConsumer consumer = subscribeT();
        // the configurator sends the configuration to the time manager again, whose load waits for T
        shell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC, Boolean.TRUE, TOPIC_CONFIGURATION_ASYNC_PREFIX
                + Platform.getContainer("main").getAgent("TimeManagerAgent").getAddress().getAddressId());
        await("configuration");
        leaveAndTick(consumer);
    }

    /** Starts the time manager and subscribes "T" to the configuration with a consumer that does not answer. */
    private CoordinatedDataConsumer subscribeT() throws InterruptedException {
        start("off");
        // Subscribes T, then listens on T's pre-deregister channel with a listener that only
        // records "configuration".
        shell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, ConfigurationRequest.subscribe, "T");
        CoordinatedDataConsumer consumer = new CoordinatedDataConsumer(Platform.systemExecutor::execute,
                CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX + "T",
                (DataListener) (data, text) -> received.add("configuration"), () -> received.add("subscribed"));
        // Waits for the consumer's subscription before any request is sent.
        await("subscribed");
        return consumer;
    }

    /** Unsubscribes "T" before its consumer and checks that the time ticks again. */
    private void leaveAndTick(CoordinatedDataConsumer consumer) throws InterruptedException {
        // T leaves before its consumer is disposed, and the queue is then cleared so only messages
        // after the leave count.
        shell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, ConfigurationRequest.unsubscribe, "T");
        consumer.dispose();
        received.clear();
        // A time update within 5 s shows the clock no longer waits for T.
        String tick = received.poll(5, TimeUnit.SECONDS);
        assertTrue("ticks after the subscriber left", tick != null && tick.startsWith(TOPIC_SIMULATION_TIME_UPDATE));
    }

    @Test(timeout = 30000)
    public void endOfScenarioQuits() throws InterruptedException {
        // "quit" makes the end of the scenario finish with the kill-all topic.
        start("quit");
        send(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
        await(CoordinatedDataExchangeConstants.SIMULATION_START + " ssaStartScenario");
        await(TOPIC_SIMULATION_TIME_UPDATE + " 0");
        // Ending the scenario clears the system, sends the end-of-scenario channel and then
        // kill-all.
        send(RequestedExclusiveSynchronousSimulationAction.rsaEndOfScenario);
        await(CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR + " sctEndOfScenario");
        await(CoordinatedDataExchangeConstants.SIMULATION_END_OF_SCENARIO + " null");
        await(TOPIC_KILL_ALL + " null");
    }
}
