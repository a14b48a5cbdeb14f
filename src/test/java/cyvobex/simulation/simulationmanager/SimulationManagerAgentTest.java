/*
 * Starts the platform once for the class through the shared fixture and checks the simulation
 * manager from outside: per-tick position and nearest-distance publications, sensor replies,
 * crashes, logout on removal and a system clear. Each test gives its entities a second create
 * argument of its own (0 and 0.5, 100, 200, 300, 400, 500), so entities of different tests are
 * kept far apart. Each test except the last two removes its entities at the end. The fixture's
 * lists fill up across tests, so tests that scan positions skip the entries recorded before they
 * began.
 */
package cyvobex.simulation.simulationmanager;

import static cyvobex.simulation.simulationmanager.SimulationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.ContainerStartup;
import aglobe.ontology.Message;
import aglobe.platform.Platform;

import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensoryData;
import cyvobex.simulation.ontology.SensoryDataRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulation manager with its DES server on the stand-in, driven by the configurator and the time manager.
 */
public class SimulationManagerAgentTest {

    /** Agent of an entity container. */
    public static class Pilot extends Agent {
        /**
         * Does nothing; the removal test only needs an agent living in the entity container, to
         * see it go along with the container.
         */
        public void init(AgentInfo ai, int initState) {
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Passes no extra parameters, where the balancer test passes its Param elements here.
        start("");
    }

    @AfterClass
    public static void shutdownPlatform() {
        Platform.shutdown();
    }

    @SuppressWarnings("unchecked")
    @Test(timeout = 30000)
    public void publishesPositionsAndDistancesEveryTick() throws Exception {
        // a gets 0 as its third argument and b gets 10; b's entry, keyed 0.5 in each published
        // map, is expected to grow every tick.
        create("a", 0, 0, 0, null);
        create("b", 5, 0.5, 10, null);
        // Positions from earlier tests stay in the shared list, so only entries from this index on
        // are checked.
        int from = positions.size();
        // Each entry is [tick timestamp, map]; a map of size 2 is a tick in which both a and b
        // were published.
        waitFor("three ticks with both", () -> positions.stream().skip(from)
                .filter(p -> ((Map<Double, Double>) p[1]).size() == 2).count() >= 3);
        List<Object[]> both = new ArrayList<Object[]>();
        for (Object[] p : positions.subList(from, positions.size())) {
            if (((Map<Double, Double>) p[1]).size() == 2) {
                both.add(p);
            }
        }
        // Consecutive complete ticks must have strictly rising timestamps and a strictly rising
        // value for b.
        for (int i = 1; i < both.size(); i++) {
            assertTrue((Long) both.get(i)[0] > (Long) both.get(i - 1)[0]);
            assertTrue(((Map<Double, Double>) both.get(i)[1]).get(0.5) > ((Map<Double, Double>) both.get(i - 1)[1]).get(0.5));
        }
        int a = logged.get("a").id;
        int b = logged.get("b").id;
        // Each distances map gives, per entity id, [id of the nearest entity, distance]; the first
        // map holding both ids is checked.
        waitFor("distance of a to b", () -> distances.stream().anyMatch(d -> d.containsKey(a) && d.containsKey(b)));
        Map<Integer, double[]> d = distances.stream().filter(m -> m.containsKey(a) && m.containsKey(b)).findFirst().get();
        // With only these two in their row, each must be the other's nearest, both must report the
        // same distance, and since they start 5 apart while b's value keeps rising that distance
        // must be at least 5.
        assertEquals(b, (int) d.get(a)[0]);
        assertEquals(a, (int) d.get(b)[0]);
        assertEquals(d.get(a)[1], d.get(b)[1], 1e-9);
        assertTrue(d.get(a)[1] >= 5);
        remove("a", "b");
    }

    @Test(timeout = 30000)
    public void sensorGetsEntitiesInRangeOnly() throws Exception {
        // near is 5 from s and far is 50, so every record must carry near's x of 5.
        create("s", 0, 100, 0, null);
        create("near", 5, 100, 0, null);
        create("far", 50, 100, 0, null);
        // The reply topic is listened on before the sensor is set up, so its first reply lands in
        // the queue.
        LinkedBlockingQueue<Object> data = listen("SENSOR_RETURN");
        sensor("s", "SENSOR_RETURN");
        SensoryData sd = (SensoryData) data.poll(10, TimeUnit.SECONDS);
        Set<String> seen = new HashSet<String>();
        for (SensoryDataRecord r : sd.sensoryDataRecords) {
            seen.add(r.targetContainerName);
            assertEquals(5, r.targetX, 1e-9);
        }
        // Exactly one name: neither far nor s itself may appear.
        assertEquals(Set.of("near"), seen);
        remove("s", "near", "far");
    }

    @Test(timeout = 30000)
    public void entitiesWithinCrashRangeBothCrash() throws Exception {
        create("c1", 0, 200, 0, null);
        create("c2", 20, 200, -20, null);
        // Each Mover.crashes entry maps a crashed entity to the one it hit, so each must name the
        // other.
        waitFor("both crashed", () -> Mover.crashes.containsKey("c1") && Mover.crashes.containsKey("c2"));
        assertEquals("c2", Mover.crashes.get("c1"));
        assertEquals("c1", Mover.crashes.get("c2"));
        remove("c1", "c2");
    }

    @Test(timeout = 30000)
    public void removalLogsOutAndLastOneSendsNoEntityLogged() throws Exception {
        // r1 gets a container startup with the Pilot agent, so its removal must take the container
        // and that agent down.
        ContainerStartup cs = new ContainerStartup();
        AgentInfo pilot = new AgentInfo();
        pilot.setName("pilot");
        pilot.setMainClass(Pilot.class.getName());
        cs.getAgent().add(pilot);
        create("r1", 0, 300, 0, cs);
        create("r2", 50, 300, 0, null);
        assertNotNull(Platform.getContainer("r1").getAgent("pilot"));
        LinkedBlockingQueue<Object> noEntity = listen(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED);
        remove("r1");
        assertNull(Platform.getContainer("r1"));
        // While r2 is still logged in, removing r1 must not announce that no entity is left; 200
        // ms is the window allowed for such a message.
        assertNull(noEntity.poll(200, TimeUnit.MILLISECONDS));
        remove("r2");
        assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void entityWhoseBehaviourCannotStartNeverLogsIn() throws Exception {
        LinkedBlockingQueue<Object> noEntity = listen(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED);
        // The behaviour class name cannot be loaded, so the entity is expected to fail before
        // logging in and the manager to report that no entity is logged.
        request("bad", 0, 500, 0, null, "no.such.Behaviour");
        assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
        assertTrue(!logged.containsKey("bad"));
    }

    @SuppressWarnings("unchecked")
    @Test(timeout = 30000)
    public void systemClearRemovesEveryEntity() throws Exception {
        create("x1", 0, 400, 0, null);
        create("x2", 50, 400, 0, null);
        LinkedBlockingQueue<Object> noEntity = listen(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED);
        // The start-scenario action clears the system first, which logs out every entity without a
        // remove call.
        shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
        waitFor("both logged out", () -> loggedOut.contains("x1") && loggedOut.contains("x2"));
        assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
        // A later publication with an empty map shows the DES server stepping with no entities
        // left.
        int from = positions.size();
        waitFor("empty positions after the clear", () -> positions.stream().skip(from)
                .anyMatch(p -> ((Map<Double, Double>) p[1]).isEmpty()));
    }
}
