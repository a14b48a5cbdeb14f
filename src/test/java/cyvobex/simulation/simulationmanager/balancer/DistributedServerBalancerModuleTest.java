package cyvobex.simulation.simulationmanager.balancer;

import static cyvobex.simulation.simulationmanager.SimulationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.SensoryData;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distributed balancer with two DES servers on the stand-in: entities placed by slabs, migration, the wpart layer.
 */
public class DistributedServerBalancerModuleTest {

    /** Ten entities along x, each on its own y. */
    private static final double[] X = {5, 15, 25, 35, 45, 55, 65, 75, 85, 95};

    @BeforeClass
    public static void startPlatform() throws Exception {
        start("<Param Name=\"BALANCER_MODULE\" Type=\"String\" Value=\"" + DistributedServerBalancerModule.class.getName()
                + "\"/><Param Name=\"SERVERS_PER_CORE_FACTOR\" Type=\"Double\" Value=\""
                + 2.0 / Runtime.getRuntime().availableProcessors() + "\"/>");
        for (int i = 0; i < X.length; i++) {
            create("e" + i, X[i], 10 + i, 0, null);
        }
    }

    @AfterClass
    public static void shutdownPlatform() {
        Platform.shutdown();
    }

    private static WorldPartitions partitions() throws Exception {
        LinkedBlockingQueue<Object> reply = listen("WP_REPLY");
        shell.sendTopic(ServerServerTopicConstants.TOPIC_WORLD_PARTITIONS_RESEND_REQ, null, "WP_REPLY");
        Object wp = reply.poll(5, TimeUnit.SECONDS);
        shell.unsubscribeHandlers("WP_REPLY");
        return wp instanceof WorldPartitions ? (WorldPartitions) wp : null;
    }

    /** @return partitions once the entities lie in two slabs, each on the server of its slab */
    private static WorldPartitions split() throws Exception {
        WorldPartitions[] wp = new WorldPartitions[1];
        waitFor("entities on the servers of their slabs", () -> {
            try {
                wp[0] = partitions();
            } catch (Exception ex) {
                return false;
            }
            int first = 0;
            for (int i = 0; i < X.length; i++) {
                int server = logged.get("e" + i).serverId;
                first += server == logged.get("e0").serverId ? 1 : 0;
                if (wp[0] == null || wp[0].getTargetServer(new CartesianEntityPositionData(X[i], 10 + i, 0), server) != server) {
                    return false;
                }
            }
            return first < X.length;
        });
        return wp[0];
    }

    @Test(timeout = 30000)
    public void entitiesAlongXArePlacedOnTheServerOfTheirSlab() throws Exception {
        WorldPartitions wp = split();
        assertEquals(2, wp.getServers().size());
        for (int i = 1; i < X.length; i++) {
            assertTrue(logged.get("e" + i).serverId >= logged.get("e" + (i - 1)).serverId);
        }
    }

    @Test(timeout = 30000)
    public void crossingEntityMigratesWithoutGapOrDuplicateAndItsSensorKeepsReceiving() throws Exception {
        WorldPartitions wp = split();
        int boundary = IntStream.range(0, 100).filter(b -> wp.getTargetServer(new CartesianEntityPositionData(b + 1, 0, 0),
                -1) != logged.get("e0").serverId).findFirst().getAsInt();
        // the mover and its partner cross together; the mover's sensor sees the partner
        create("mover", boundary - 3, 500, 2, null);
        create("partner", boundary - 3, 504, 2, null);
        int id = logged.get("mover").id;
        int from = logged.get("e0").serverId;
        waitFor("mover on the first slab", () -> logged.get("mover").serverId == from);
        // per tick: the servers that published, those that published the mover, its x
        ConcurrentSkipListMap<Long, double[]> ticks = new ConcurrentSkipListMap<Long, double[]>();
        for (int server : wp.getServers()) {
            shell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_DES_POSITIONS_PREFIX + server, new TopicsHandler() {
                @SuppressWarnings("unchecked")
                public void handleIncomingTopic(String topic, Object content, String reason) {
                    GeneralEntityPositionData p = ((Map<Integer, GeneralEntityPositionData>) ((Object[]) content)[1]).get(id);
                    double[] tick = ticks.computeIfAbsent((Long) ((Object[]) content)[0], t -> new double[3]);
                    tick[0]++;
                    if (p != null) {
                        tick[1]++;
                        tick[2] = p.getSenzorTargetX();
                    }
                }

                public void addEvent(Runnable e) {
                    e.run();
                }
            });
        }
        // per tick: 1 if the partner is sensed, 1 more for any other record or repetition
        ConcurrentSkipListMap<Long, Integer> sensed = new ConcurrentSkipListMap<Long, Integer>();
        shell.subscribeHandlerSync("MOVER_SENSOR", new TopicsHandler() {
            public void handleIncomingTopic(String topic, Object content, String reason) {
                SensoryData sd = (SensoryData) content;
                boolean partner = sd.sensoryDataRecords.get(0).targetContainerName.equals("partner");
                sensed.merge(sd.simulationTimestamp, sd.sensoryDataRecords.size() == 1 && partner ? 1 : 2, Integer::sum);
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        });
        SensorSpherical sensor = new SensorSpherical();
        sensor.entityName = "mover";
        sensor.sensorReturnTopic = "MOVER_SENSOR";
        sensor.radiusM = 10;
        shell.sendTopic(ServerServerTopicConstants.TOPIC_ENTITY_CONTROL_PREFIX + "mover", sensor);
        waitFor("mover migrated and sensed 1 m beyond the boundary", () -> logged.get("mover").serverId != from
                && ticks.entrySet().stream().anyMatch(t -> t.getValue()[2] > boundary + 1 && sensed.containsKey(t.getKey())));
        double x = -1;
        for (Map.Entry<Long, double[]> tick : ticks.subMap(sensed.firstKey(), true, sensed.lastKey(), true).entrySet()) {
            if (tick.getValue()[0] == 2) {
                // both servers published it: the mover on one of them, further on, and its partner sensed once
                assertEquals("servers with the mover at " + tick.getKey(), 1, tick.getValue()[1], 0);
                assertTrue(tick.getValue()[2] > x && (x > -1 || tick.getValue()[2] < boundary));
                x = tick.getValue()[2];
                assertEquals("partner sensed at " + tick.getKey(), 1, (int) sensed.get(tick.getKey()));
            }
        }
        assertTrue(x > boundary + 1);
    }

    @Test(timeout = 30000)
    public void wpartLayerDrawsOneRectanglePerServer() throws Exception {
        LinkedBlockingQueue<Object> layer = listen("WPART");
        shell.sendTopic(VisualModule.TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX + DistributedServerBalancerModule.LAYER_NAME
                + VisualModule.ALL_SUFFIX, "true", "WPART");
        GroupGraphics g = (GroupGraphics) ((Object[]) layer.poll(10, TimeUnit.SECONDS))[1];
        assertEquals(partitions().getServers().size(), g.getChilds().size());
    }
}
