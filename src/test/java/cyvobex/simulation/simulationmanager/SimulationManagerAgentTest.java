package cyvobex.simulation.simulationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.ContainerStartup;
import aglobe.ontology.Message;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.SensoryData;
import cyvobex.simulation.ontology.SensoryDataRecord;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;
import cyvobex.simulation.ontology.worlddimensions.WorldDimension;
import cyvobex.simulation.utils.dataupdates.DataUpdatesSubscriptionManager;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdateListener;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoListener;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;

import java.io.File;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulation manager with its DES server on the stand-in, driven by the configurator and the time manager.
 */
public class SimulationManagerAgentTest {

    /** Moves along x with the speed VX (m/s); each test keeps its entities on its own y. */
    public static class Mover extends EntityBehaviour {
        static final Map<String, String> crashes = new ConcurrentHashMap<String, String>();
        String name;
        double x, y, vx;

        public boolean init(ControlLink controlLink, EntityRecord er, WorldDimension worldDimension) {
            name = er.containerName;
            x = er.entityDescriptor.confParamsDouble.get("X");
            y = er.entityDescriptor.confParamsDouble.get("Y");
            vx = er.entityDescriptor.confParamsDouble.get("VX");
            return true;
        }

        public GeneralEntityPositionData updateEntityPosition(long timeStep, long currentSimulationTimestamp) {
            x += vx * timeStep / 1000.0;
            return new CartesianEntityPositionData(x, y, 0);
        }

        public void entityCrashed(EntityBehaviour otherObject, long fromTime) {
            crashes.put(name, ((Mover) otherObject).name);
        }

        public void control(Object content, String reason) {
        }

        public void dispose() {
        }

        protected void readExternalUser(ObjectInput in) {
        }

        protected void writeExternalUser(ObjectOutput out) {
        }
    }

    /** Agent of an entity container. */
    public static class Pilot extends Agent {
        public void init(AgentInfo ai, int initState) {
        }

        public void handleIncomingMessage(Message m) {
        }
    }

    private static TopicsService.Shell shell;
    private static final Map<String, EntityRecord> logged = new ConcurrentHashMap<String, EntityRecord>();
    private static final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
    /** Per position update: its time and the x of each entity by y. */
    private static final List<Object[]> positions = new CopyOnWriteArrayList<Object[]>();
    /** Per distance update: the nearest entity of each entity and its distance. */
    private static final List<Map<Integer, double[]>> distances = new CopyOnWriteArrayList<Map<Integer, double[]>>();

    @BeforeClass
    public static void startPlatform() throws Exception {
        File dir = Files.createTempDirectory("simmanager").toFile();
        File conf = new File(dir, "simulation.xml");
        Files.writeString(conf.toPath(), "<Configuration xmlns=\"cyvobex/simulation/ontology\""
                + " xmlns:wd=\"cyvobex/simulation/ontology/worlddimensions\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " SimulationCyclePeriod=\"50\" SimulationTimeStep=\"50\" CheckCpuLoadAfterTicks=\"10\""
                + " FastModeMaxCpuLoad=\"90\" NormalModeMaxCpuLoad=\"90\" SlowestPossibleSpeed=\"-8\""
                + " FastestPossibleSpeed=\"8\" DefaultSimulationSpeed=\"1\" StartTimeMs=\"0\">"
                + "<wd:WorldDim xsi:type=\"wd:CartesianWorldDimension\" WorldMaxX=\"100\" WorldMaxY=\"1000\""
                + " WorldMaxZ=\"10\"/>"
                + "<VisibilityCategory Name=\"vc\" VisibilityRange=\"10\" FailurePct=\"0\"/>"
                + "<EntityType Name=\"mover\" SimulationClass=\"" + Mover.class.getName() + "\""
                + " VisioTypeName=\"mover\" CrashRange=\"2\"/>"
                + "<SimulationScenario MainScenario=\"\"></SimulationScenario></Configuration>");
        Platform.start(Map.of("nogui", "true", "configuration", conf.getPath()),
                "cyvobex.simulation.configurator.ConfiguratorAgent", "cyvobex.simulation.timemanager.TimeManagerAgent",
                "cyvobex.simulation.simulationmanager.SimulationManagerAgent");
        shell = TopicsService.getPlatformTopicsShell();
        new DataUpdatesSubscriptionManager().subscribe(new EntitiesInfoListener() {
            public void entityLogin(EntityRecord er) {
                logged.put(er.containerName, er);
            }

            public void entityLogout(EntityRecord er) {
                loggedOut.add(er.containerName);
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        }, new PositionUpdateListener() {
            public void newPositionUpdate(OverallPositionUpdate update) {
                Map<Double, Double> xByY = new LinkedHashMap<Double, Double>();
                OverallPositionUpdate.OverallPositionUpdateIterator iter = update.iterator();
                for (GeneralEntityPositionData p; (p = iter.next()) != null;) {
                    xByY.put(p.getSenzorTargetY(), p.getSenzorTargetX());
                }
                iter.dispose();
                positions.add(new Object[] {update.getTimestamp(), xByY});
                update.release();
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        }, null, new DistanceUpdateListener() {
            public void newDistanceUpdate(OverallDistanceUpdate update) {
                Map<Integer, double[]> nearest = new LinkedHashMap<Integer, double[]>();
                for (EntityRecord er : logged.values()) {
                    GeneralEntityDistancesRecord r = update.distance.get(er.id);
                    if (r != null && r.count > 0) {
                        nearest.put(er.id, new double[] {r.entityIDs[0], r.distances[0]});
                    }
                }
                distances.add(nearest);
                update.release();
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        }, null);
    }

    @AfterClass
    public static void shutdownPlatform() {
        Platform.shutdown();
    }

    private static void create(String name, double x, double y, double vx, ContainerStartup cs) throws Exception {
        request(name, x, y, vx, cs, Mover.class.getName());
        waitFor(name + " logged in", () -> logged.containsKey(name));
    }

    private static void request(String name, double x, double y, double vx, ContainerStartup cs, String behaviour) {
        LinkedHashMap<String, Double> params = new LinkedHashMap<String, Double>(Map.of("X", x, "Y", y, "VX", vx));
        EntityTypeDescriptor type = new EntityTypeDescriptor("mover", null, behaviour, "mover", 2, 10, 0,
                null, null, null, null, null, null, null);
        EntityRecord er = new EntityRecord(name, type, 0, null, params, null, null, null, null, null);
        shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY, new Object[] {er, cs});
    }

    private static void remove(String... names) throws Exception {
        for (String name : names) {
            shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, name);
            waitFor(name + " logged out", () -> loggedOut.contains(name));
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static LinkedBlockingQueue<Object> listen(String topic) {
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        shell.subscribeHandlerSync(topic, new TopicsHandler() {
            public void handleIncomingTopic(String t, Object content, String reason) {
                received.add(content == null ? t : content);
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        });
        return received;
    }

    @SuppressWarnings("unchecked")
    @Test(timeout = 30000)
    public void publishesPositionsAndDistancesEveryTick() throws Exception {
        create("a", 0, 0, 0, null);
        create("b", 5, 0.5, 10, null);
        int from = positions.size();
        waitFor("three ticks with both", () -> positions.stream().skip(from)
                .filter(p -> ((Map<Double, Double>) p[1]).size() == 2).count() >= 3);
        List<Object[]> both = new ArrayList<Object[]>();
        for (Object[] p : positions.subList(from, positions.size())) {
            if (((Map<Double, Double>) p[1]).size() == 2) {
                both.add(p);
            }
        }
        for (int i = 1; i < both.size(); i++) {
            assertTrue((Long) both.get(i)[0] > (Long) both.get(i - 1)[0]);
            assertTrue(((Map<Double, Double>) both.get(i)[1]).get(0.5) > ((Map<Double, Double>) both.get(i - 1)[1]).get(0.5));
        }
        int a = logged.get("a").id;
        int b = logged.get("b").id;
        waitFor("distance of a to b", () -> distances.stream().anyMatch(d -> d.containsKey(a) && d.containsKey(b)));
        Map<Integer, double[]> d = distances.stream().filter(m -> m.containsKey(a) && m.containsKey(b)).findFirst().get();
        assertEquals(b, (int) d.get(a)[0]);
        assertEquals(a, (int) d.get(b)[0]);
        assertEquals(d.get(a)[1], d.get(b)[1], 1e-9);
        assertTrue(d.get(a)[1] >= 5);
        remove("a", "b");
    }

    @Test(timeout = 30000)
    public void sensorGetsEntitiesInRangeOnly() throws Exception {
        create("s", 0, 100, 0, null);
        create("near", 5, 100, 0, null);
        create("far", 50, 100, 0, null);
        LinkedBlockingQueue<Object> data = listen("SENSOR_RETURN");
        SensorSpherical sensor = new SensorSpherical();
        sensor.entityName = "s";
        sensor.sensorReturnTopic = "SENSOR_RETURN";
        sensor.radiusM = 10;
        shell.sendTopic(ServerServerTopicConstants.TOPIC_ENTITY_CONTROL_PREFIX + "s", sensor);
        SensoryData sd = (SensoryData) data.poll(10, TimeUnit.SECONDS);
        Set<String> seen = new HashSet<String>();
        for (SensoryDataRecord r : sd.sensoryDataRecords) {
            seen.add(r.targetContainerName);
            assertEquals(5, r.targetX, 1e-9);
        }
        assertEquals(Set.of("near"), seen);
        remove("s", "near", "far");
    }

    @Test(timeout = 30000)
    public void entitiesWithinCrashRangeBothCrash() throws Exception {
        create("c1", 0, 200, 0, null);
        create("c2", 20, 200, -20, null);
        waitFor("both crashed", () -> Mover.crashes.containsKey("c1") && Mover.crashes.containsKey("c2"));
        assertEquals("c2", Mover.crashes.get("c1"));
        assertEquals("c1", Mover.crashes.get("c2"));
        remove("c1", "c2");
    }

    @Test(timeout = 30000)
    public void removalLogsOutAndLastOneSendsNoEntityLogged() throws Exception {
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
        assertNull(noEntity.poll(200, TimeUnit.MILLISECONDS));
        remove("r2");
        assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void entityWhoseBehaviourCannotStartNeverLogsIn() throws Exception {
        LinkedBlockingQueue<Object> noEntity = listen(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED);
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
        shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                Constants.RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
        waitFor("both logged out", () -> loggedOut.contains("x1") && loggedOut.contains("x2"));
        assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
        int from = positions.size();
        waitFor("empty positions after the clear", () -> positions.stream().skip(from)
                .anyMatch(p -> ((Map<Double, Double>) p[1]).isEmpty()));
    }
}
