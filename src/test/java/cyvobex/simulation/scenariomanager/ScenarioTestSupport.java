package cyvobex.simulation.scenariomanager;

import static org.junit.Assert.assertTrue;

import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.ServerServerTopicConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/** Configuration files, start of the four agents and waits shared by the scenario tests. */
public final class ScenarioTestSupport
{
    private ScenarioTestSupport()
    {
    }

    /**
     * Writes simulation.xml and the other files (name, content pairs) into a new folder.
     * @param simulationScenario content of the SimulationScenario element, with its attributes
     */
    public static File writeConfiguration(String simulationScenario, String... files) throws Exception
    {
        File dir = Files.createTempDirectory("scenario").toFile();
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
        }
        File conf = new File(dir, "simulation.xml");
        Files.writeString(conf.toPath(), "<Configuration xmlns=\"cyvobex/simulation/ontology\""
                + " xmlns:wd=\"cyvobex/simulation/ontology/worlddimensions\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " SimulationCyclePeriod=\"50\" SimulationTimeStep=\"50\" CheckCpuLoadAfterTicks=\"10\""
                + " FastModeMaxCpuLoad=\"90\" NormalModeMaxCpuLoad=\"90\" SlowestPossibleSpeed=\"-8\""
                + " FastestPossibleSpeed=\"8\" DefaultSimulationSpeed=\"1\" StartTimeMs=\"0\">"
                + "<wd:WorldDim xsi:type=\"wd:CartesianWorldDimension\" WorldMaxX=\"100\" WorldMaxY=\"100\""
                + " WorldMaxZ=\"10\"/>"
                + "<VisibilityCategory Name=\"other\" VisibilityRange=\"20\" FailurePct=\"0\"/>"
                + "<VisibilityCategory Name=\"vc\" VisibilityRange=\"10\" FailurePct=\"0\"/>"
                + "<EntityType Name=\"void\" SimulationClass=\"cyvobex.simulation.simulationmanager.VoidBehaviour\""
                + " VisioTypeName=\"void\" CrashRange=\"1\"/>"
                + "<SimulationScenario " + simulationScenario + "</SimulationScenario></Configuration>");
        return conf;
    }

    /** Starts the four agents on the stand-in with the configuration; returns a platform topics shell. */
    public static TopicsService.Shell start(File configuration)
    {
        Map<String, String> props = new HashMap<String, String>();
        props.put("nogui", "true");
        props.put("configuration", configuration.getPath());
        Platform.start(props, "cyvobex.simulation.configurator.ConfiguratorAgent",
                "cyvobex.simulation.timemanager.TimeManagerAgent",
                "cyvobex.simulation.simulationmanager.SimulationManagerAgent",
                "cyvobex.simulation.scenariomanager.ScenarioManagerAgent");
        return TopicsService.getPlatformTopicsShell();
    }

    /** Subscribes the receiver to the topic; it gets the content and the reason. */
    public static void subscribe(TopicsService.Shell shell, String topic, BiConsumer<Object, String> receiver)
    {
        shell.subscribeHandlerAsync(topic, new TopicsHandler() {
            public void handleIncomingTopic(String t, Object content, String reason)
            {
                receiver.accept(content, reason);
            }

            public void addEvent(Runnable event)
            {
                event.run();
            }
        });
    }

    /**
     * Requests the simulation action every half second until the condition holds: the time manager drops an action
     * that comes while another one is pending.
     */
    public static void request(TopicsService.Shell shell, Constants.RequestedExclusiveSynchronousSimulationAction a,
            BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean()
                && System.currentTimeMillis() < end;) {
            shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, a);
            for (long next = System.currentTimeMillis() + 500; !done.getAsBoolean()
                    && System.currentTimeMillis() < next;) {
                Thread.sleep(20);
            }
        }
        assertTrue(a.toString(), done.getAsBoolean());
    }

    /** Polls the condition for up to ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
