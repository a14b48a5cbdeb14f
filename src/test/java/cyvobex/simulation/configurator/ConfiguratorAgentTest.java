/*
 * Starts one platform for the whole class, with the configurator agent reading
 * examples/simulation.xml, and keeps that agent in a static field for both tests. The first test
 * talks to the agent over topics: a handler pushes whatever arrives onto a queue, and the test
 * polls that queue with timeouts. It checks the request-and-reply exchange and then the
 * processed-to-completed handshake. The second test calls ConfiguratorTools directly, asking for
 * one name that exists and one that does not, and checks that only the existing one comes back as
 * a file and as an object.
 */
package cyvobex.simulation.configurator;

import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_ASYNC_PREFIX;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_COMPLETED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_PROCESSED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import aglobe.container.AgentContainer;
import aglobe.container.agent.Agent;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.Scenario;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfiguratorAgent on the stand-in serves examples/simulation.xml, its files and its objects.
 */
public class ConfiguratorAgentTest {

    private static Agent configurator;

    @BeforeClass
    public static void startPlatform() {
        // The configuration path is relative, so the tests must run from the directory that holds
        // examples/, the same one the file comparison below reads from.
        AgentContainer container = Platform.start(Map.of("nogui", "true", "configuration", "examples/simulation.xml"),
                "cyvobex.simulation.configurator.ConfiguratorAgent");
        configurator = container.getAgent("ConfiguratorAgent");
    }

    @AfterClass
    public static void shutdownPlatform() {
        Platform.shutdown();
    }

    @Test(timeout = 10000)
    public void answersConfigurationRequestAndProcessedTopic() throws Exception {
        // Carries items from the handler thread to the test thread; poll with a timeout returns
        // null when nothing arrives, so a missing reply fails the assertions instead of blocking.
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        TopicsHandler handler = new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Topics sent with null content are queued by their topic name, which is how the
                // completion signal is detected below.
                received.add(content == null ? topic : content);
            }

            public void addEvent(Runnable e) {
                // Runs each event at once on the delivering thread, so items reach the queue
                // without an event loop of their own.
                e.run();
            }
        };
        String replyTopic = TOPIC_CONFIGURATION_ASYNC_PREFIX + "test";
        TopicsService.Shell shell = configurator.getTopicsShell();
        // Both subscriptions are made synchronously before any request is sent, so no reply can
        // arrive ahead of its handler.
        shell.subscribeHandlerSync(replyTopic, handler);
        shell.subscribeHandlerSync(TOPIC_CONFIGURATION_COMPLETED_ASYNC, handler);

        // The reply topic goes as the third argument, and the configuration is expected back on
        // that topic.
        shell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC, Boolean.TRUE, replyTopic);
        // The cast assumes the first queued item is the configuration, not the completion topic
        // name.
        Configuration c = (Configuration) received.poll(5, TimeUnit.SECONDS);
        assertEquals("scenario.xml", c.getSimulationScenario().getMainScenario());
        assertEquals("void", c.getEntityType().get(0).getName());

        // Sent only after the configuration was received; the agent should answer with the
        // completed topic, queued here as its name.
        shell.sendTopic(TOPIC_CONFIGURATION_PROCESSED_ASYNC, null, replyTopic);
        assertEquals(TOPIC_CONFIGURATION_COMPLETED_ASYNC, received.poll(5, TimeUnit.SECONDS));
        // Disposing the shell drops this test's subscriptions.
        shell.dispose();
    }

    @Test(timeout = 10000)
    public void toolsReturnFilesAndObjectsAndLeaveOutMissingOnes() throws Exception {
        // LinkedHashSet keeps the request order; "missing.xml" has no file behind it.
        Map<String, InputStream> files = ConfiguratorTools.getConfFiles(configurator,
                new LinkedHashSet<String>(Arrays.asList("scenario.xml", "missing.xml")));
        // The missing name is left out of the result instead of being mapped to null.
        assertEquals(Set.of("scenario.xml"), files.keySet());
        // The returned stream must match the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("examples/scenario.xml")),
                files.get("scenario.xml").readAllBytes());

        // Maps each file name to the class it is unmarshalled into.
        LinkedHashMap<String, String> objects = new LinkedHashMap<String, String>();
        objects.put("scenario.xml", Scenario.class.getName());
        objects.put("missing.xml", Scenario.class.getName());
        Map<String, Object> loaded = ConfiguratorTools.getConfObjects(configurator, objects);
        assertEquals(Set.of("scenario.xml"), loaded.keySet());
        Scenario scenario = (Scenario) loaded.get("scenario.xml");
        assertEquals("default", scenario.getVisibilityCategory());
        // Index 1 is the second entity of examples/scenario.xml.
        assertEquals("entity2", scenario.getEntity().get(1).getName());
        assertEquals("void", scenario.getEntity().get(1).getEntityType());
        assertEquals(1000L, scenario.getEntity().get(1).getStartTime());
    }
}
