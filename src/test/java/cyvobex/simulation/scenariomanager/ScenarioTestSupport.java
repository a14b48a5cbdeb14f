package cyvobex.simulation.scenariomanager;

import static org.junit.Assert.assertTrue;

import aglobe.platform.Platform;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.Constants;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.simulationmanager.SimulationFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Start of the four agents on a written configuration and the simulation action requests of the scenario tests;
 * the topics and the waits are those of SimulationFixture, whose shell is set by the start.
 */
public final class ScenarioTestSupport
{
    private ScenarioTestSupport()
    {
    }

    /**
     * Writes simulation.xml and the other files (name, content pairs) into a new folder and starts the agents on it.
     * @param simulationScenario content of the SimulationScenario element, with its attributes
     */
    public static void start(String simulationScenario, String... files) throws Exception
    {
        File dir = Files.createTempDirectory("scenario").toFile();
        // Files come as name, content pairs; an odd count fails on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
        }
        File conf = new File(dir, "simulation.xml");
        // The caller's text follows "<SimulationScenario " directly, so it must close the start
        // tag itself with '>'. "other" is listed before "vc" so a scenario has to pick its
        // category by name.
        Files.writeString(conf.toPath(), "<Configuration xmlns=\"cyvobex/simulation/ontology\""
                + " xmlns:wd=\"cyvobex/simulation/ontology/worlddimensions\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " SimulationCyclePeriod=\"50\" SimulationTimeStep=\"50\" CheckCpuLoadAfterTicks=\"10\""
                + " FastModeMaxCpuLoad=\"90\" NormalModeMaxCpuLoad=\"100\" SlowestPossibleSpeed=\"-8\""
                + " FastestPossibleSpeed=\"8\" DefaultSimulationSpeed=\"1\" StartTimeMs=\"0\">"
                + "<wd:WorldDim xsi:type=\"wd:CartesianWorldDimension\" WorldMaxX=\"100\" WorldMaxY=\"100\""
                + " WorldMaxZ=\"10\"/>"
                + "<VisibilityCategory Name=\"other\" VisibilityRange=\"20\" FailurePct=\"0\"/>"
                + "<VisibilityCategory Name=\"vc\" VisibilityRange=\"10\" FailurePct=\"0\"/>"
                + "<EntityType Name=\"void\" SimulationClass=\"cyvobex.simulation.simulationmanager.VoidBehaviour\""
                + " VisioTypeName=\"void\" CrashRange=\"1\"/>"
                + "<SimulationScenario " + simulationScenario + "</SimulationScenario></Configuration>");
        // The agents are given in this order: configurator, time manager, simulation manager,
        // scenario manager.
        Platform.start(Map.of("nogui", "true", "configuration", conf.getPath()),
                "cyvobex.simulation.configurator.ConfiguratorAgent", "cyvobex.simulation.timemanager.TimeManagerAgent",
                "cyvobex.simulation.simulationmanager.SimulationManagerAgent",
                "cyvobex.simulation.scenariomanager.ScenarioManagerAgent");
        // The SimulationFixture helpers (on, listen, waitFor senders) use this shell, so it must
        // be set before any of them is called.
        SimulationFixture.shell = TopicsService.getPlatformTopicsShell();
    }

    /**
     * Requests the simulation action every half second until the condition holds: the time manager drops an action
     * that comes while another one is pending.
     */
    public static void request(Constants.RequestedExclusiveSynchronousSimulationAction a, BooleanSupplier done)
            throws InterruptedException
    {
        // At most 20 sends, each followed by up to 25 waits of 20 ms, so about 10 s in all before
        // the assertion fails.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            SimulationFixture.shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, a);
            for (int j = 0; j < 25 && !done.getAsBoolean(); j++) {
                Thread.sleep(20);
            }
        }
        assertTrue(a.toString(), done.getAsBoolean());
    }
}
