/*
 * Starts the configurator, time manager and simulation manager on a written configuration of a 100
 * x 1000 x 10 world. It subscribes to entity logins and logouts, position updates and distance
 * updates, copying each into static collections that tests poll. The helpers create and remove
 * Mover entities through topic requests, attach a sensor, subscribe handlers and wait for
 * conditions. A start must run first, since every helper sends through the shell it sets;
 * ScenarioTestSupport sets the same shell, so both kinds of tests share these waits and
 * subscriptions.
 */
package cyvobex.simulation.simulationmanager;

import static org.junit.Assert.assertTrue;

import aglobe.ontology.ContainerStartup;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;
import cyvobex.simulation.ontology.worlddimensions.WorldDimension;
import cyvobex.simulation.utils.dataupdates.DataUpdatesSubscriptionManager;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdateListener;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoListener;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the configurator, the time manager and the simulation manager on the stand-in with a written
 * configuration, a subscription to the entities info, positions and distances, entity requests and waits.
 */
public class SimulationFixture {

    /** Moves along x with the speed VX (m/s); its state moves with it to another server. */
    public static class Mover extends EntityBehaviour {
        /**
         * Latest crash partner of each mover, by name. A later crash overwrites the earlier one.
         */
        public static final Map<String, String> crashes = new ConcurrentHashMap<String, String>();
        String name;
        double x, y, vx;

        public boolean init(ControlLink controlLink, EntityRecord er, WorldDimension worldDimension) {
            name = er.containerName;
            // X, Y and VX must all be among the double params, or unboxing the missing value
            // throws.
            x = er.entityDescriptor.confParamsDouble.get("X");
            y = er.entityDescriptor.confParamsDouble.get("Y");
            vx = er.entityDescriptor.confParamsDouble.get("VX");
            return true;
        }

        public GeneralEntityPositionData updateEntityPosition(long timeStep, long currentSimulationTimestamp) {
            // timeStep is in milliseconds: with VX 2 and a 50 ms step, x grows by 2 * 50 / 1000 =
            // 0.1 per tick. y stays the same and z is always 0.
            x += vx * timeStep / 1000.0;
            return new CartesianEntityPositionData(x, y, 0);
        }

        public void entityCrashed(EntityBehaviour otherObject, long fromTime) {
            // Assumes the other entity is a Mover too.
            crashes.put(name, ((Mover) otherObject).name);
        }

        public void control(Object content, String reason) {
        }

        public void dispose() {
        }

        /**
         * Reads name, x, y and vx in the order writeExternalUser writes them, so a change to one
         * must be made to the other.
         */
        protected void readExternalUser(ObjectInput in) throws IOException {
            name = in.readUTF();
            x = in.readDouble();
            y = in.readDouble();
            vx = in.readDouble();
        }

        protected void writeExternalUser(ObjectOutput out) throws IOException {
            out.writeUTF(name);
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(vx);
        }
    }

    public static TopicsService.Shell shell;
    /**
     * Entity records by container name, kept after logout. loggedOut holds the names that have
     * logged out.
     */
    public static final Map<String, EntityRecord> logged = new ConcurrentHashMap<String, EntityRecord>();
    public static final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
    /** Per position update: its time and the x of each entity by y. */
    public static final List<Object[]> positions = new CopyOnWriteArrayList<Object[]>();
    /** Per distance update: the nearest entity of each entity and its distance. */
    public static final List<Map<Integer, double[]>> distances = new CopyOnWriteArrayList<Map<Integer, double[]>>();

    /**
     * Starts the agents on a configuration of a 100 x 1000 x 10 world with the entity type "mover".
     * @param params global Param elements of the configuration
     */
    public static void start(String params) throws Exception {
        // Each call writes a fresh temp folder. The params text goes right after WorldDim, before
        // the visibility category and the entity type.
        File dir = Files.createTempDirectory("simmanager").toFile();
        File conf = new File(dir, "simulation.xml");
        Files.writeString(conf.toPath(), "<Configuration xmlns=\"cyvobex/simulation/ontology\""
                + " xmlns:wd=\"cyvobex/simulation/ontology/worlddimensions\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " SimulationCyclePeriod=\"50\" SimulationTimeStep=\"50\" CheckCpuLoadAfterTicks=\"10\""
                + " FastModeMaxCpuLoad=\"90\" NormalModeMaxCpuLoad=\"100\" SlowestPossibleSpeed=\"-8\""
                + " FastestPossibleSpeed=\"8\" DefaultSimulationSpeed=\"1\" StartTimeMs=\"0\">"
                + "<wd:WorldDim xsi:type=\"wd:CartesianWorldDimension\" WorldMaxX=\"100\" WorldMaxY=\"1000\""
                + " WorldMaxZ=\"10\"/>" + params
                + "<VisibilityCategory Name=\"vc\" VisibilityRange=\"10\" FailurePct=\"0\"/>"
                + "<EntityType Name=\"mover\" SimulationClass=\"" + Mover.class.getName() + "\""
                + " VisioTypeName=\"mover\" CrashRange=\"2\"/>"
                + "<SimulationScenario MainScenario=\"\"></SimulationScenario></Configuration>");
        // Only three agents are started here, without the scenario manager.
        Platform.start(Map.of("nogui", "true", "configuration", conf.getPath()),
                "cyvobex.simulation.configurator.ConfiguratorAgent", "cyvobex.simulation.timemanager.TimeManagerAgent",
                "cyvobex.simulation.simulationmanager.SimulationManagerAgent");
        shell = TopicsService.getPlatformTopicsShell();
        // Each listener runs events at once on the delivering thread through addEvent, so the
        // collections are filled before the update is released.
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
                // Keyed by y, so two entities on the same y overwrite each other; movers that must
                // be told apart need distinct y values.
                Map<Double, Double> xByY = new LinkedHashMap<Double, Double>();
                OverallPositionUpdate.OverallPositionUpdateIterator iter = update.iterator();
                // The iterator signals its end with null. It is disposed, and the update released,
                // only after all values are copied.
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
                    // Only entities logged in through this listener are looked up. The first entry
                    // of each record is taken as the nearest entity, and records that are missing
                    // or have count 0 are skipped.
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

    /** Creates a mover and waits for its login. */
    public static void create(String name, double x, double y, double vx, ContainerStartup cs) throws Exception {
        request(name, x, y, vx, cs, Mover.class.getName());
        // Fails the test if the login does not come within 10 s.
        waitFor(name + " logged in", () -> logged.containsKey(name));
    }

    public static void request(String name, double x, double y, double vx, ContainerStartup cs, String behaviour) {
        // Map.of gives an immutable map, so it is copied into a mutable LinkedHashMap.
        LinkedHashMap<String, Double> params = new LinkedHashMap<String, Double>(Map.of("X", x, "Y", y, "VX", vx));
        EntityTypeDescriptor type = new EntityTypeDescriptor("mover", null, behaviour, "mover", 2, 10, 0,
                null, null, null, null, null, null, null);
        EntityRecord er = new EntityRecord(name, type, 0, null, params, null, null, null, null, null);
        // Unlike create, this does not wait, and behaviour can name a class other than Mover. The
        // content pairs the record with the container startup.
        shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY, new Object[] {er, cs});
    }

    /** Removes the entities one by one, each waited for. */
    public static void remove(String... names) throws Exception {
        for (String name : names) {
            shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, name);
            // A name still in loggedOut from an earlier removal passes at once.
            waitFor(name + " logged out", () -> loggedOut.contains(name));
        }
    }

    /** Registers a sensor of 10 m radius on the entity, sending its data on the return topic. */
    public static void sensor(String entity, String returnTopic) {
        SensorSpherical sensor = new SensorSpherical();
        sensor.entityName = entity;
        sensor.sensorReturnTopic = returnTopic;
        sensor.radiusM = 10;
        // The sensor goes to the entity's own control topic, built from the prefix and the entity
        // name.
        shell.sendTopic(ServerServerTopicConstants.TOPIC_ENTITY_CONTROL_PREFIX + entity, sensor);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10000, condition);
    }

    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 20 ms. The final check after the deadline lets a condition that became true
        // during the last sleep pass; otherwise the test fails with the message what.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Passes the topic and the content of every message sent on the topic from now on to the handler. */
    public static void on(String topic, BiConsumer<String, Object> handler) {
        // Uses subscribeHandlerSync, and addEvent runs each event at once, so the handler runs on
        // the thread that delivers the message. The reason is dropped.
        shell.subscribeHandlerSync(topic, new TopicsHandler() {
            public void handleIncomingTopic(String t, Object content, String reason) {
                handler.accept(t, content);
            }

            public void addEvent(Runnable e) {
                e.run();
            }
        });
    }

    /** @return the contents sent on the topic from now on (the topic itself for a null content) */
    public static LinkedBlockingQueue<Object> listen(String topic) {
        LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        // LinkedBlockingQueue rejects null elements, so a null content is stored as the topic name
        // instead.
        on(topic, (t, content) -> received.add(content == null ? t : content));
        return received;
    }
}
