/*
 * Runs the platform with the distributed balancer and a servers-per-core factor meant to yield two
 * DES servers, places ten entities along x, then checks how the world is split between the servers
 * and how entities move across the cut. split() polls until every entity sits on the server whose
 * slab holds its x and the first and last entities are on different servers. Tests needing a
 * boundary derive it from the partitions split() returns. Per-tick observations are gathered by
 * topic handlers into sorted maps keyed by simulation timestamp and checked once the wait ends.
 */
package cyvobex.simulation.simulationmanager.balancer;

import static cyvobex.simulation.simulationmanager.SimulationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensoryData;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distributed balancer with two DES servers: entities placed by slabs, migration, the wpart layer. The first
 * partitions give the whole world to one server; the balancer splits it by the positions 10 s later at the earliest.
 */
public class DistributedServerBalancerModuleTest {

    /** Burns 3 ms of CPU in each step. */
    public static class Busy extends Mover {
        /**
         * Spins for 3,000,000 ns (3 ms) of wall-clock time before the normal Mover step, so the
         * server stepping it reports a measurable computation time.
         */
        public GeneralEntityPositionData updateEntityPosition(long timeStep, long currentSimulationTimestamp) {
            for (long end = System.nanoTime() + 3000000; System.nanoTime() < end;) {
            }
            return super.updateEntityPosition(timeStep, currentSimulationTimestamp);
        }
    }

    @BeforeClass
    public static void startPlatform() throws Exception {
        // The factor is 2 divided by the core count, so factor times cores is 2, for example 0.25
        // on 8 cores.
        start("<Param Name=\"BALANCER_MODULE\" Type=\"String\" Value=\"" + DistributedServerBalancerModule.class.getName()
                + "\"/><Param Name=\"SERVERS_PER_CORE_FACTOR\" Type=\"Double\" Value=\""
                + 2.0 / Runtime.getRuntime().availableProcessors() + "\"/>");
        for (int i = 0; i < 10; i++) {
            // e0 to e9 sit at x = 5, 15, ..., 95, each with second argument i and third argument
            // 0.
            create("e" + i, 5 + 10 * i, i, 0, null);
        }
    }

    @AfterClass
    public static void shutdownPlatform() {
        Platform.shutdown();
    }

    private static WorldPartitions partitions() throws Exception {
        // The reply topic is subscribed before the request goes out and is named as the request's
        // reason, so the answer arrives on it.
        LinkedBlockingQueue<Object> reply = listen("WP_REPLY");
        shell.sendTopic(ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, null, "WP_REPLY");
        Object wp = reply.poll(5, TimeUnit.SECONDS);
        // Unsubscribing lets the next call subscribe WP_REPLY afresh; a timeout or any other
        // content gives null.
        shell.unsubscribeHandlers("WP_REPLY");
        return wp instanceof WorldPartitions ? (WorldPartitions) wp : null;
    }

    /** @return partitions once the entities lie on two servers, each on the server of its slab */
    private static WorldPartitions split() throws Exception {
        // A one-element array lets the lambda keep the last partitions it fetched.
        WorldPartitions[] wp = new WorldPartitions[1];
        // Waits up to 40 s, well beyond the 10 s before the balancer's first split.
        waitFor("entities on the servers of their slabs", 40000, () -> {
            try {
                wp[0] = partitions();
            } catch (Exception ex) {
                return false;
            }
            // Each entity's target server, given its current server, must be that same server, and
            // e0 and e9 must be on different servers.
            return wp[0] != null && IntStream.range(0, 10).allMatch(i -> wp[0].getTargetServer(
                    new CartesianEntityPositionData(5 + 10 * i, i, 0), server("e" + i)) == server("e" + i))
                    && server("e0") != server("e9");
        });
        return wp[0];
    }

    private static int server(String entity) {
        return logged.get(entity).serverId;
    }

    @Test(timeout = 60000)
    public void entitiesAlongXArePlacedOnTheServerOfTheirSlab() throws Exception {
        assertEquals(2, split().getServers().size());
        // With two servers, the entities on e0's server form a prefix along x: once one is on e9's
        // server, every later one must be too, so the world is cut once.
        for (int i = 1; i < 10; i++) {
            assertTrue(server("e" + i) == server("e" + (i - 1)) || server("e" + i) == server("e9"));
        }
    }

    @Test(timeout = 90000)
    public void crossingEntityMigratesWithoutGapOrDuplicateAndItsSensorKeepsReceiving() throws Exception {
        WorldPartitions wp = split();
        int from = server("e0");
        // boundary is the first integer b whose b + 1 falls off e0's server; for a slab ending at
        // 47.5 it is 47, so x 47 stays and 48 moves. getAsInt throws if no such b lies below 100.
        int boundary = IntStream.range(0, 100).filter(b -> wp.getTargetServer(new CartesianEntityPositionData(b + 1, 0, 0),
                -1) != from).findFirst().getAsInt();
        // the mover and its partner cross together; the mover's sensor sees the partner
        create("mover", boundary - 3, 500, 2, null);
        // Both start 3 before the boundary and 4 apart in the second argument, with the same third
        // argument 2.
        create("partner", boundary - 3, 504, 2, null);
        int id = logged.get("mover").id;
        waitFor("mover on the first slab", () -> server("mover") == from);
        // per tick: the servers that published, those that published the mover, its x
        ConcurrentSkipListMap<Long, double[]> ticks = new ConcurrentSkipListMap<Long, double[]>();
        // Each server publishes on its own topic, so a tick published by both servers counts 2 in
        // tick[0].
        for (int server : wp.getServers()) {
            on(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX + server, (topic, content) -> {
                // p is null when this server did not publish the mover in this tick; tick[2] then
                // keeps the x taken from the other server.
                GeneralEntityPositionData p = ((Map<?, GeneralEntityPositionData>) ((Object[]) content)[1]).get(id);
                double[] tick = ticks.computeIfAbsent((Long) ((Object[]) content)[0], t -> new double[3]);
                tick[0]++;
                tick[1] += p == null ? 0 : 1;
                tick[2] = p == null ? tick[2] : p.getSenzorTargetX();
            });
        }
        // per tick: 1 if the partner alone is sensed, more for anything else or a repetition
        ConcurrentSkipListMap<Long, Integer> sensed = new ConcurrentSkipListMap<Long, Integer>();
        on("MOVER_SENSOR", (topic, content) -> {
            SensoryData sd = (SensoryData) content;
            // Any reply other than a single partner record adds 2, and a second reply for the same
            // timestamp adds again, so only a value of 1 marks a clean tick.
            boolean partner = sd.sensoryDataRecords.get(0).targetContainerName.equals("partner");
            sensed.merge(sd.simulationTimestamp, sd.sensoryDataRecords.size() == 1 && partner ? 1 : 2, Integer::sum);
        });
        sensor("mover", "MOVER_SENSOR");
        // a later split may move the boundary ahead of the mover, which then crosses it later
        waitFor("mover migrated and sensed 1 m beyond the boundary", 30000, () -> server("mover") != from
                && ticks.entrySet().stream().anyMatch(t -> t.getValue()[2] > boundary + 1 && sensed.containsKey(t.getKey())));
        double x = -1;
        // Only ticks between the first and last sensor reply are checked, and only those both
        // servers published, since only then can a missing or doubled mover be detected.
        for (Map.Entry<Long, double[]> tick : ticks.subMap(sensed.firstKey(), true, sensed.lastKey(), true).entrySet()) {
            if (tick.getValue()[0] == 2) {
                // both servers published: the mover on one of them, further on, and its partner sensed once
                assertEquals("servers with the mover at " + tick.getKey(), 1, tick.getValue()[1], 0);
                // x starts at -1, so the first checked tick must show the mover before the
                // boundary and each later one strictly further on.
                assertTrue(tick.getValue()[2] > x && (x > -1 || tick.getValue()[2] < boundary));
                x = tick.getValue()[2];
                assertEquals("partner sensed at " + tick.getKey(), 1, (int) sensed.get(tick.getKey()));
            }
        }
        // Passing boundary + 1 within a checked tick shows the crossing itself was covered.
        assertTrue(x > boundary + 1);
    }

    @Test(timeout = 60000)
    public void sensorReportsEntityInRangeOnTheNeighbourServer() throws Exception {
        WorldPartitions wp = split();
        int from = server("e0");
        int boundary = IntStream.range(0, 100).filter(b -> wp.getTargetServer(new CartesianEntityPositionData(b + 1, 0, 0),
                -1) != from).findFirst().getAsInt();
        // left is 1 before the boundary and right 2 after it, 3 apart, both with third argument 0.
        create("left", boundary - 1, 700, 0, null);
        create("right", boundary + 2, 700, 0, null);
        LinkedBlockingQueue<Object> sensed = listen("LEFT_SENSOR");
        sensor("left", "LEFT_SENSOR");
        // Waits until the two lie on different servers and left's sensor reports right.
        waitFor("right sensed from the other server", () -> server("left") != server("right")
                && sensed.stream().anyMatch(sd -> ((SensoryData) sd).sensoryDataRecords.stream()
                        .anyMatch(r -> r.targetContainerName.equals("right"))));
    }

    @Test(timeout = 30000)
    public void wpartLayerDrawsOneRectanglePerServer() throws Exception {
        LinkedBlockingQueue<Object> layer = listen("WPART");
        // Asks for the layer's visual data for all clients with WPART as reply topic; element 1 of
        // the reply holds the layer's graphics group.
        shell.sendTopic(VisualModule.TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX + DistributedServerBalancerModule.LAYER_NAME
                + VisualModule.ALL_SUFFIX, "true", "WPART");
        GroupGraphics g = (GroupGraphics) ((Object[]) layer.poll(10, TimeUnit.SECONDS))[1];
        // One child per server in the current partitions.
        assertEquals(partitions().getServers().size(), g.getChilds().size());
    }

    @Test(timeout = 60000)
    public void serverReportsItsOwnComputationTimeNotTheWaitingForItsNeighbour() throws Exception {
        split();
        // split() runs first so both servers exist before the busy entity logs in at x 50.
        request("busy", 50, 800, 0, null, Busy.class.getName());
        waitFor("busy logged in", () -> logged.containsKey("busy"));
        // per tick the loads of the servers (ns)
        ConcurrentSkipListMap<Long, List<Long>> ticks = new ConcurrentSkipListMap<Long, List<Long>>();
        // Synchronous handler whose addEvent runs each event inline, so loads are stored on the
        // delivering thread; the reason carries the tick timestamp.
        shell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_DES_LOAD, new TopicsHandler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                ticks.computeIfAbsent(Long.parseLong(reason), t -> new CopyOnWriteArrayList<Long>())
                        .add(((ServerLoad) content).getServerComputationTimeInNanos());
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        });
        waitFor("20 ticks", () -> ticks.size() > 20);
        shell.unsubscribeHandlers(ServerServerTopicConstants.TOPIC_DES_LOAD);
        remove("busy");
        // one server steps the busy entity, the other only waits for its positions
        long both = ticks.values().stream().filter(l -> l.size() == 2 && l.stream().allMatch(n -> n > 2000000)).count();
        assertTrue(both + " of " + ticks.size() + " ticks with both servers busy", both < ticks.size() / 2);
    }
}
