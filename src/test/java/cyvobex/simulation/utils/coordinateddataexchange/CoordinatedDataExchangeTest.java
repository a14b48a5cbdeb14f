/*
 * Exercises the coordinated data exchange on aglobe: each test makes a provider and consumers on a
 * named channel, each with its own Owner agent, and reads the outcome from queues the listeners
 * fill. A provider reports every dispatch to its result listener as true or false once the
 * consumers have processed it; atomic consumers finish when their listener returns, the others
 * only when they acknowledge. The helpers next and none poll those queues with a long and a short
 * timeout, so a null from none means nothing arrived.
 */
package cyvobex.simulation.utils.coordinateddataexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.platform.Platform;

import cyvobex.simulation.utils.coordinateddataexchange.consumer.AllProcessedListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.DataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.coordinateddataexchange.provider.CoordinatedDataProvider;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A coordinated data provider and its consumers on the platform stand-in.
 */
public class CoordinatedDataExchangeTest
{
    /** An agent owning providers and consumers. */
    public static class Owner extends Agent
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void init(AgentInfo ai, int initState)
        {
        }

        @Override
        public void handleIncomingMessage(Message m)
        {
        }
    }

    /**
     * Counter giving each agent a distinct name, owner0, owner1 and so on, across all tests of the
     * run.
     */
    private static int agents = 0;

    /** Starts a new agent, on the first call the platform too. */
    public static Agent agent() throws Exception
    {
        return Platform.start(Map.of("nogui", "true")).createAgent("owner" + agents++, Owner.class.getName());
    }

    /**
     * Successes reported by the providers' result listeners, one per completed dispatch.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    /**
     * Data and text seen by atomic listeners, as "data/text".
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    /**
     * One entry for each consumer whose subscription its subscribe listener reported.
     */
    private final BlockingQueue<Object> subscribed = new LinkedBlockingQueue<Object>();
    private final SubscribeListener subscribe = () -> subscribed.add("subscribed");

    /** Waits for the next item. */
    public static <T> T next(BlockingQueue<T> q) throws InterruptedException
    {
        // Returns null when nothing arrives within 5 s, which then fails the asserts expecting an
        // item.
        return q.poll(5, TimeUnit.SECONDS);
    }

    /** Waits briefly for an item that should not come. */
    public static <T> T none(BlockingQueue<T> q) throws InterruptedException
    {
        return q.poll(200, TimeUnit.MILLISECONDS);
    }

    private CoordinatedDataProvider provider(boolean blocking, String channel) throws Exception
    {
        return new CoordinatedDataProvider(agent(), blocking, channel, success -> results.add(success));
    }

    private AtomicDataListener atomic(boolean fail)
    {
        return (data, text) -> {
            // Records before throwing, so a failing consumer still shows what it received.
            received.add(data + "/" + text);
            if (fail)
            {
                throw new IllegalStateException("failing on purpose");
            }
        };
    }

    @Test(timeout = 20000)
    public void consumersJoinEvenBeforeTheirProviderAndEachDispatchIsReportedOnce() throws Exception
    {
        new CoordinatedDataConsumer(agent(), "ch1", atomic(false), subscribe);
        CoordinatedDataProvider provider = provider(false, "ch1");
        BlockingQueue<Object> asyncReceived = new LinkedBlockingQueue<Object>();
        DataListener async = (data, text) -> asyncReceived.add(data + "/" + text);
        CoordinatedDataConsumer asyncConsumer = new CoordinatedDataConsumer(agent(), "ch1", async, subscribe);
        // Both consumers, including the one created before its provider, report their
        // subscription.
        assertEquals("subscribed", next(subscribed));
        assertEquals("subscribed", next(subscribed));

        for (int i = 0; i < 2; i++)
        {
            provider.dispatchData("d" + i, "t" + i);
            assertEquals("d" + i + "/t" + i, next(received));
            assertEquals("d" + i + "/t" + i, next(asyncReceived));
            // The async consumer has not acknowledged yet, so no result may arrive.
            assertNull(none(results));
            // This acknowledgement completes the round; the atomic consumer finished when its
            // listener returned.
            asyncConsumer.dataProcessedSucessfully();
            assertEquals(true, next(results));
        }

        // a new provider of the channel gets the early consumer again, without a second subscription callback
        provider.dispose();
        asyncConsumer.dispose();
        provider = provider(false, "ch1");
        // Gives the early consumer time to join the new provider before it dispatches.
        Thread.sleep(200);
        // The one-argument dispatch gives the atomic listener null for both data and text.
        provider.dispatchData(null);
        assertEquals("null/null", next(received));
        // Only the atomic consumer remains after the async one was disposed, so the result comes
        // without any acknowledgement.
        assertEquals(true, next(results));
        assertNull(none(subscribed));
    }

    @Test(timeout = 20000)
    public void aFailingAtomicListenerGivesFalseToTheProviderAndToTheAllProcessedListeners() throws Exception
    {
        BlockingQueue<Object> allProcessed = new LinkedBlockingQueue<Object>();
        AllProcessedListener all = success -> allProcessed.add(success);
        CoordinatedDataProvider provider = provider(false, "ch2");
        CoordinatedDataConsumer failing = new CoordinatedDataConsumer(agent(), "ch2", atomic(true), subscribe);
        // This consumer and the next both carry the all-processed listener, so each dispatch puts
        // two entries into allProcessed.
        new CoordinatedDataConsumer(agent(), "ch2", atomic(false), all, subscribe);
        new CoordinatedDataConsumer(agent(), "ch2", all, subscribe);
        for (int i = 0; i < 3; i++)
        {
            assertEquals("subscribed", next(subscribed));
        }

        provider.dispatchData("x");
        // One throwing listener makes the whole dispatch false, and both all-processed listeners
        // hear false too.
        assertEquals(false, next(results));
        assertEquals(false, next(allProcessed));
        assertEquals(false, next(allProcessed));

        // Without the failing consumer the next dispatch succeeds for all.
        failing.dispose();
        provider.dispatchData("y");
        assertEquals(true, next(results));
        assertEquals(true, next(allProcessed));
        assertEquals(true, next(allProcessed));
        // Each of the two listeners is told only once per dispatch.
        assertNull(none(allProcessed));
    }

    @Test(timeout = 20000)
    public void noConsumerCompletesAtOnceAndDisposingAConsumerReleasesAWaitingRound() throws Exception
    {
        CoordinatedDataProvider provider = provider(true, "ch3");
        // With no consumer the dispatch completes at once, so the blocking call returns
        // immediately.
        provider.dispatchData("alone");
        provider.blockUntilAllConsumersProcessedIt();
        assertEquals(true, next(results));

        // A plain DataListener that never acknowledges, keeping the next dispatch open.
        DataListener silent = (data, text) -> received.add(data);
        CoordinatedDataConsumer consumer = new CoordinatedDataConsumer(agent(), "ch3", silent, subscribe);
        assertEquals("subscribed", next(subscribed));
        provider.dispatchData("never acknowledged");
        assertEquals("never acknowledged", next(received));

        Thread blocked = new Thread(provider::blockUntilAllConsumersProcessedIt);
        blocked.start();
        blocked.join(200);
        // The blocking call is still waiting after 200 ms.
        assertTrue(blocked.isAlive());
        assertNull(none(results));

        // Disposing the only consumer ends the open round, releasing the blocked thread and
        // reporting true.
        consumer.dispose();
        blocked.join(5000);
        assertFalse(blocked.isAlive());
        assertEquals(true, next(results));
    }
}
