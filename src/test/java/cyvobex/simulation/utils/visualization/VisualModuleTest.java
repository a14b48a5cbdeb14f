/*
 * Checks how VisualModule publishes graphics on a platform started and shut down around each test.
 * Each requester subscribes to a topic of its own, then asks for all graphics of layer "L", naming
 * that topic. The test reads back the text of every TextGraphics received. The timing assertions
 * expect an update sent soon after another to be held and flushed later, a newer request to get
 * the cached drawing first, and the cache to keep the newest update.
 */
package cyvobex.simulation.utils.visualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.container.AgentContainer;
import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class VisualModuleTest {

    /** Owner of the modules in the tests. */
    public static class Owner extends Agent {
        @Override
        public void init(AgentInfo ai, int initState) {
        }

        @Override
        public void handleIncomingMessage(Message m) {
        }
    }

    @After
    public void tearDown() {
        // Shutting down after each test lets the next one start a new platform.
        Platform.shutdown();
    }

    @Test(timeout = 10000)
    public void publishesToRequestersCachesAndThrottles() throws Exception {
        AgentContainer container = Platform.start(Map.of("nogui", "true"));
        Agent owner = container.createAgent("owner", Owner.class.getName());
        // The layer "L" must match the one that requester() asks for.
        VisualModule vm = new VisualModule(owner, VisualModule.NON_RELATED_CONTAINER, "L");
        vm.updateGraphics("T", () -> text("v1"));
        BlockingQueue<Object[]> r1 = requester(container, owner, "R1");
        assertEquals("v1", next(r1));
        vm.updateGraphics("T", () -> text("v2"));
        assertEquals("v2", next(r1));
        // v3 comes right after v2, so the test expects it to be held and sent no sooner than 450
        // ms after this time.
        long queued = System.currentTimeMillis();
        vm.updateGraphics("T", () -> text("v3"));
        BlockingQueue<Object[]> r2 = requester(container, owner, "R2");
        assertEquals("v2", next(r2)); // the cached drawing
        assertEquals("v3", next(r2)); // the pending callback, drawn for the new requester
        assertEquals("v3", next(r1)); // the flush sends the drawing, no removal
        assertTrue(System.currentTimeMillis() - queued >= 450);
        vm.updateGraphics("T", () -> text("v4"));
        long sent = System.currentTimeMillis();
        Thread.sleep(200);
        vm.updateGraphics("T", () -> text("v5")); // queued
        // Waits until 550 ms after v4 was sent, beyond the delay measured above, so the test
        // expects v6 to go out at once while v5 is still pending.
        Thread.sleep(Math.max(0, sent + 550 - System.currentTimeMillis()));
        vm.updateGraphics("T", () -> text("v6")); // sent before the flush, supersedes v5
        // R3's drawings are never read; only R4's first drawing is checked.
        requester(container, owner, "R3");
        assertEquals("v6", next(requester(container, owner, "R4"))); // the cache is not overwritten by v5
    }

    private static Graphics text(String s) {
        return new TextGraphics(s, "Arial", 0, 12, Color.WHITE, null, 5);
    }

    /**
     * Subscribes before sending the request, so no reply is missed. The handler runs each event
     * inline, so drawings land in the queue on the delivering thread. The request passes the
     * requester's own topic as its third argument.
     */
    private static BlockingQueue<Object[]> requester(AgentContainer container, Agent owner, String topic) {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
        TopicsService.Shell shell = (TopicsService.Shell) container.getServiceManager().getService(owner, "topics");
        shell.subscribeHandlerSync(topic, new TopicsHandler() {
            @Override
            public void handleIncomingTopic(String t, Object content, String reason) {
                received.add((Object[]) content);
            }

            @Override
            public void addEvent(Runnable e) {
                e.run();
            }
        });
        shell.sendTopic(VisualModule.TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX + "L" + VisualModule.ALL_SUFFIX, "true", topic);
        return received;
    }

    private static String next(BlockingQueue<Object[]> received) throws InterruptedException {
        // On timeout poll returns null, and m[0] then throws, failing the test. Each message is
        // expected to hold the graphics name first and the drawing second.
        Object[] m = received.poll(5, TimeUnit.SECONDS);
        assertEquals("T", m[0]);
        return ((TextGraphics) m[1]).text;
    }
}
