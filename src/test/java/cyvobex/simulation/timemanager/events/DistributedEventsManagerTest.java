/*
 * Runs one simulation scenario for the whole class on an aglobe platform with the configurator,
 * time manager, simulation manager and a logger owner, then checks what the entities' listeners
 * recorded. Each listener appends a line "name type time group" (Watcher and Holder use shorter
 * forms) to the shared EVENTS list, and a handler on the "aglobe" logger copies messages into
 * LOGS. startScenario creates the entities and waits until each has recorded its type -120 event
 * before it sends the start action. The tests then poll those lists with waitFor, because the
 * events arrive on agent threads.
 */
package cyvobex.simulation.timemanager.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.container.AgentContainer;
import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.simulationmanager.SimulationFixture;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two entities exchanging events through their distributed events managers and the time manager, with an events
 * logger, an entity told of the entities created and removed by the simulation manager, and an entity that keeps
 * its init event.
 */
public class DistributedEventsManagerTest {

    /** Received events as "entity type time group". */
    static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
    /**
     * Messages of every record published to the handler that startScenario adds to LOG;
     * eventsInTimeOrder counts the events logger's lines among them.
     */
    static final List<String> LOGS = new CopyOnWriteArrayList<String>();
    /** Held here, a logger without a reference could be collected with its handler. */
    static final Logger LOG = Logger.getLogger("aglobe");
    /**
     * Container returned by Platform.start, used to create the entities in startScenario and the
     * Holder in its own test.
     */
    static AgentContainer container;

    /** Entity A sends to B and to the group at the start; B postpones and subscribes time ticks. */
    public static class Entity extends Agent {
        /**
         * Assigned in init; the listener below calls through this field, so every call it makes
         * goes to the same manager.
         */
        private DistributedEventsManager dem;

        public void init(AgentInfo ai, int initState) {
            dem = new DistributedEventsManager(getName(), this, new AtomicEventListener() {
                public void incomingEventProcessedAtomically(long timeMs, int eventType, String sender, String group, Object data) {
                    // For type -120 the time is left empty between two spaces, so the expected
                    // line for A reads "A -120  null".
                    EVENTS.add(getName() + " " + eventType + " " + (eventType == -120 ? "" : timeMs) + " " + group);
                    if (eventType == -120) {
                        // The join is called before startScenario sends the start action, so A's
                        // group event can reach B as well as A itself.
                        dem.joinGroup("grp");
                    } else if (eventType == -115 && getName().equals("A")) {
                        // A sends its three events at its type -115 event, time 0 in the test:
                        // type 1 at 30, type 2 at 10 and type 3 to the group at 20, so B must get
                        // them in time order 10, 20, 30 rather than in sending order.
                        dem.sendEvent("B", timeMs + 30, 1, null);
                        dem.sendEvent("B", timeMs + 10, 2, null);
                        dem.sendEvent("grp", timeMs + 20, 3, null);
                    } else if (eventType == -115) {
                        dem.subscribeTimeTick();
                    } else if (eventType == 2) {
                        // At type 2, time 10, B postpones its pending type 1 events by 40, so the
                        // one sent for 30 arrives at 50, as eventsInTimeOrder expects.
                        dem.postponeBy(40, Set.of(1));
                    } else if (eventType == -110) {
                        // B unsubscribes the ticks it subscribed at -115 on its first type -110
                        // event, which the test expects at 100, so no further -110 lines follow.
                        dem.unsubscribeTimeTick();
                    }
                }
            });
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    /** Subscribes the entities info at the start and schedules an own event at 2 s. */
    public static class Watcher extends Agent {
        private DistributedEventsManager dem;

        public void init(AgentInfo ai, int initState) {
            dem = new DistributedEventsManager(getName(), this, new AtomicEventListener() {
                public void incomingEventProcessedAtomically(long timeMs, int eventType, String sender, String group, Object data) {
                    // The container name is appended only when the data is an EntityRecord, so
                    // entity events read "W type time E" for an entity E.
                    EVENTS.add("W " + eventType + " " + timeMs + (data instanceof EntityRecord ? " " + ((EntityRecord) data).containerName : ""));
                    if (eventType == -115) {
                        dem.subscribeEntitiesInfo();
                        // Schedules its own type 1 event 2000 ms after the -115 event; at time 0
                        // this gives the "W 1 2000" line that entityLoginAndLogoutAsEvents waits
                        // for.
                        dem.selfEvent(timeMs + 2000, 1, null);
                    }
                }
            });
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    /** Joins a group at its init and keeps the init event until the test has it processed. */
    public static class Holder extends Agent {
        private DistributedEventsManager dem;

        public void init(AgentInfo ai, int initState) {
            dem = new DistributedEventsManager(getName(), this, new EventListener() {
                // With a plain EventListener each received event stays unfinished until
                // eventProcessed is called.
                public void eventReceived(long timeMs, int eventType, String sender, String group, Object data) {
                    EVENTS.add("H " + eventType);
                    if (eventType == -120) {
                        // The -120 event is left unfinished here; the test later calls
                        // eventProcessed on the agent's thread through addEvent.
                        dem.joinGroup("grp");
                    } else {
                        dem.eventProcessed();
                    }
                }
            });
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    /** Owner of the events logger, registered for the sent events. */
    public static class LoggerOwner extends Agent {
        public void init(AgentInfo ai, int initState) {
            // Registers for sent events other than system ones; the test expects its messages
            // about A's sends to start with "DEL L: DEM A, eventSent".
            new DistributedEventsLogger("L", this).addLog(DistributedEventsLogger.EventLoggerType.eventSent,
                    DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly);
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    /**
     * Polls every 20 ms up to 500 times, about 10 s, then fails with the list's contents if the
     * expected line never appeared.
     */
    private static void waitFor(List<String> list, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !list.contains(expected); i++) {
            Thread.sleep(20);
        }
        assertTrue("missing " + expected + " in " + list, list.contains(expected));
    }

    @BeforeClass
    public static void startScenario() throws Exception {
        // Installed before the platform starts, so messages logged during the start are captured
        // too.
        LOG.addHandler(new Handler() {
            public void publish(LogRecord record) {
                LOGS.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Starts the platform without GUI from examples/simulation.xml with the configurator, time
        // manager, simulation manager and LoggerOwner agents; the returned container creates the
        // entities below.
        container = Platform.start(Map.of("nogui", "true", "configuration", "examples/simulation.xml"),
                "cyvobex.simulation.configurator.ConfiguratorAgent", "cyvobex.simulation.timemanager.TimeManagerAgent",
                "cyvobex.simulation.simulationmanager.SimulationManagerAgent", LoggerOwner.class.getName());
        container.createAgent("A", Entity.class.getName());
        container.createAgent("B", Entity.class.getName());
        container.createAgent("W", Watcher.class.getName());
        // Waiting for each entity's -120 event means A and B have called joinGroup and W has its
        // manager before the scenario starts.
        waitFor(EVENTS, "A -120  null");
        waitFor(EVENTS, "B -120  null");
        SimulationFixture.waitFor("init of W", () -> EVENTS.stream().anyMatch(e -> e.startsWith("W -120")));
        // Kept in SimulationFixture.shell, through which this class sends its topics.
        SimulationFixture.shell = TopicsService.getPlatformTopicsShell();
        SimulationFixture.shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
    }

    @AfterClass
    public static void shutdown() {
        Platform.shutdown();
    }

    @Test(timeout = 30000)
    public void eventsInTimeOrder() throws Exception {
        // Waits for B's last expected line; B's -120 line is filtered out of the comparison
        // because its time is blank.
        waitFor(EVENTS, "B -110 100 null");
        // the events of B in time order, the type 1 event postponed from 30 to 50
        assertEquals(List.of("B -115 0 null", "B 2 10 null", "B 3 20 grp", "B 1 50 null", "B -110 100 null"),
                EVENTS.stream().filter(e -> e.startsWith("B") && !e.startsWith("B -120")).toList());
        waitFor(EVENTS, "A 3 20 grp");
        // Polls up to 100 times 20 ms for the logger's lines on A's sends, one for each of A's
        // three sendEvent calls; the assert then requires exactly 3, so an extra line also fails.
        for (int i = 0; i < 100 && LOGS.stream().filter(l -> l.startsWith("DEL L: DEM A, eventSent")).count() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, LOGS.stream().filter(l -> l.startsWith("DEL L: DEM A, eventSent")).count());
    }

    @Test(timeout = 30000)
    public void initWithAConfirmedJoinHoldsTheSimulationUntilTheInitEventIsProcessed() throws Exception {
        // Queue filled with the time updates published from here on.
        Queue<Object> times = SimulationFixture.listen(ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE);
        Holder holder = (Holder) container.createAgent("H", Holder.class.getName());
        waitFor(EVENTS, "H -120");
        // the join is confirmed meanwhile
        Thread.sleep(300);
        // Drops the updates published before the join was confirmed, so only the next 700 ms are
        // checked.
        times.clear();
        Thread.sleep(700);
        assertTrue("ticks while the init event is processed: " + times, times.isEmpty());
        // Runs eventProcessed on the Holder's own thread, finishing its -120 event; time updates
        // must then resume.
        holder.addEvent(holder.dem::eventProcessed);
        SimulationFixture.waitFor("ticks after the init", () -> !times.isEmpty());
    }

    @Test(timeout = 30000)
    public void entityLoginAndLogoutAsEvents() throws Exception {
        // W's -115 event at time 0 is recorded, so it has subscribed the entities info before E is
        // requested.
        waitFor(EVENTS, "W -115 0");
        Queue<Object> times = SimulationFixture.listen(ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE);
        // Requests entity E with the fixture's Mover agent class; W should then get a -109 event
        // carrying E's record.
        SimulationFixture.request("E", 10, 10, 0, null, SimulationFixture.Mover.class.getName());
        SimulationFixture.waitFor("login of E", () -> EVENTS.stream().anyMatch(e -> e.matches("W -109 \\d+ E")));
        // Removing E should give W a -108 event before its own type 1 event at 2000.
        SimulationFixture.shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, "E");
        waitFor(EVENTS, "W 1 2000");
        List<String> w = EVENTS.stream().filter(e -> e.startsWith("W") && !e.startsWith("W -120")).toList();
        // Only the types, the second field, are compared, since the login and logout times depend
        // on when E was created.
        assertEquals(List.of("-115", "-109", "-108", "1"), w.stream().map(e -> e.split(" ")[1]).toList());
        // The times, the third field, must not decrease from one event to the next.
        for (int i = 1; i < w.size(); i++) {
            assertTrue(w.toString(), Long.parseLong(w.get(i).split(" ")[2]) >= Long.parseLong(w.get(i - 1).split(" ")[2]));
        }
        // Time updates arrive as strings; one beyond 2500 shows the simulation ran on past W's
        // event at 2000.
        SimulationFixture.waitFor("ticks after 2500", () -> times.stream().anyMatch(t -> Long.parseLong((String) t) > 2500));
    }
}
