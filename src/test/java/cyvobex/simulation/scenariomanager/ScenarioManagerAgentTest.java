/*
 * Runs the four agents with a main scenario file of two entities and two user scenarios, one well
 * formed and one with an unparsable Integer param. One test checks the typed maps the recording
 * player is configured with. The other starts the scenario and checks two things: each entity's
 * create request comes in the first tick at or after its start time, and the scenario ends only
 * once both entities are removed.
 */
package cyvobex.simulation.scenariomanager;

import static cyvobex.simulation.scenariomanager.ScenarioTestSupport.*;
import static cyvobex.simulation.simulationmanager.SimulationFixture.on;
import static cyvobex.simulation.simulationmanager.SimulationFixture.shell;
import static cyvobex.simulation.simulationmanager.SimulationFixture.waitFor;
import static org.junit.Assert.*;

import aglobe.platform.Platform;

import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.Scenario;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScenarioManagerAgentTest
{
    /**
     * The entities are listed late first, so the create order the test expects comes from the
     * start times and not from the order in the file.
     */
    private static final String SCENARIO = "<Scenario xmlns=\"cyvobex/simulation/ontology\" VisibilityCategory=\"vc\">"
            + "<Entity Name=\"late\" EntityType=\"void\" StartTime=\"300\"/>"
            + "<Entity Name=\"early\" EntityType=\"void\" StartTime=\"0\"/></Scenario>";

    /** Create requests, each with the index of the tick it was sent in. */
    private static final List<Object[]> created = new CopyOnWriteArrayList<Object[]>();

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        String player = "DefClass=\"" + RecordingPlayer.class.getName() + "\"";
        // Writes main.xml with the scenario above and data.txt with the text hello next to the
        // configuration. The ConfObject reads main.xml back as a Scenario.
        start("MainScenario=\"main.xml\">"
                + "<UserScenario Name=\"rec\" " + player + ">"
                + "<Param Name=\"s\" Type=\"String\" Value=\"text\"/><Param Name=\"d\" Type=\"Double\" Value=\"1.5\"/>"
                + "<Param Name=\"i\" Type=\"Integer\" Value=\"7\"/><Param Name=\"b\" Type=\"Boolean\" Value=\"true\"/>"
                + "<Param Name=\"l\" Type=\"Long\" Value=\"8\"/><Param Name=\"x\" Type=\"Other\" Value=\"y\"/>"
                + "<ConfFile Name=\"f\" FilePath=\"data.txt\"/>"
                + "<ConfObject Name=\"o\" FilePath=\"main.xml\" DefClass=\"" + Scenario.class.getName() + "\"/>"
                + "</UserScenario>"
                + "<UserScenario Name=\"bad\" " + player + "><Param Name=\"i\" Type=\"Integer\" Value=\"7x\"/>"
                + "</UserScenario>", "main.xml", SCENARIO, "data.txt", "hello");
        on(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY, (topic, content) -> {
            // The value of ticks.size() at the moment of the request is the index the next
            // timestamp will get in the ticks list. assertCreatedAtItsTime compares that tick with
            // the entity's time.
            created.add(new Object[] {((Object[]) content)[0], RecordingPlayer.PLAYERS.get("rec").ticks.size()});
        });
        // Waiting for rec's postRegister lets the configuration reach the players before any test
        // reads it.
        waitFor("configured", () -> RecordingPlayer.PLAYERS.containsKey("rec")
                && RecordingPlayer.PLAYERS.get("rec").postRegistered);
    }

    @AfterClass
    public static void stopPlatform()
    {
        Platform.shutdown();
    }

    @Test
    public void userScenarioPlayerGetsTypedParamsFilesAndObjects() throws Exception
    {
        Object[] conf = RecordingPlayer.PLAYERS.get("rec").configuration;
        assertEquals("text", ((Map<?, ?>) conf[0]).get("s"));
        assertEquals("data.txt", ((Map<?, ?>) conf[0]).get("FILENAME_f"));
        // The string map holds only s and FILENAME_f, so the param of Type Other lands in none of
        // the maps checked here.
        assertEquals(2, ((Map<?, ?>) conf[0]).size());
        assertEquals(1.5, ((Map<?, ?>) conf[1]).get("d"));
        assertEquals(7, ((Map<?, ?>) conf[2]).get("i"));
        assertEquals(true, ((Map<?, ?>) conf[3]).get("b"));
        assertEquals(8L, ((Map<?, ?>) conf[4]).get("l"));
        assertEquals("hello", new String(((InputStream) ((Map<?, ?>) conf[5]).get("f")).readAllBytes()));
        assertEquals(2, ((Scenario) ((Map<?, ?>) conf[6]).get("o")).getEntity().size());
        assertFalse("unparsable Integer skips the scenario", RecordingPlayer.PLAYERS.containsKey("bad"));
    }

    @Test
    public void mainScenarioCreatesEntitiesAtTheirTimesAndEndsWhenTheyAreGone() throws Exception
    {
        RecordingPlayer rec = RecordingPlayer.PLAYERS.get("rec");
        request(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario, () -> rec.starts == 1);
        // The second condition waits until the tick recorded with the last create has arrived, so
        // ticks.get(tick) exists in the checks below.
        waitFor("both created", () -> created.size() == 2 && rec.ticks.size() > (Integer) created.get(1)[1]);
        assertCreatedAtItsTime(0, "early", 0);
        assertCreatedAtItsTime(1, "late", 300);
        // The range 10 is that of the category vc named by the scenario, not the 20 of the other
        // category.
        assertEquals(10, ((EntityRecord) created.get(0)[0]).entityDescriptor.typeDescriptor.visibilityRange, 0);

        // Both entities are still alive, so 300 ms are given for a premature end to show up.
        Thread.sleep(300);
        assertEquals("no end while entities live", 0, rec.ends);
        shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, "early");
        shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, "late");
        waitFor("end of scenario", () -> rec.ends == 1);
    }

    /** The n-th create request is for the entity and came in the first tick at or after its time. */
    private static void assertCreatedAtItsTime(int n, String name, long startTime)
    {
        RecordingPlayer rec = RecordingPlayer.PLAYERS.get("rec");
        EntityRecord record = (EntityRecord) created.get(n)[0];
        int tick = (Integer) created.get(n)[1];
        // Start times in the scenario are offsets from the start of the run. The entity late, at
        // 300, must be created with the first tick whose value reaches rec.startTime + 300, and
        // the tick before it, if there is one, must be below that value.
        long time = rec.startTime + startTime;
        assertEquals(name, record.containerName);
        assertEquals(time, record.entityDescriptor.startTimeMs);
        assertTrue(name + " not before its time", rec.ticks.get(tick) >= time);
        assertTrue(name + " not late", tick == 0 || rec.ticks.get(tick - 1) < time);
    }
}
