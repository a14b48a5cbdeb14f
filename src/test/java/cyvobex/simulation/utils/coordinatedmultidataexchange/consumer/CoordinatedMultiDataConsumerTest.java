/*
 * Checks multi data consumers against a CoordinatedMultiDataProvider on one channel. Atomic
 * consumers finish each item when their listener returns; the other consumers get an id per item
 * and must acknowledge every id. After requestDataProcessed, the provider's processed listener
 * fires once every consumer has finished all items so far, or the unfinished consumer leaves.
 * Agents come from CoordinatedDataExchangeTest.agent, and next and none poll the queues as in that
 * test.
 */
package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

import static cyvobex.simulation.utils.coordinateddataexchange.CoordinatedDataExchangeTest.agent;
import static cyvobex.simulation.utils.coordinateddataexchange.CoordinatedDataExchangeTest.next;
import static cyvobex.simulation.utils.coordinateddataexchange.CoordinatedDataExchangeTest.none;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aglobe.container.agent.Agent;

import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.CoordinatedMultiDataProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/**
 * The multi data consumers against the present multi data provider, on the platform stand-in.
 */
public class CoordinatedMultiDataConsumerTest
{
    @Test(timeout = 20000)
    public void consumersReceiveEveryItemAndTheProviderHearsOnceAllAreProcessed() throws Exception
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        BlockingQueue<String> pending = new LinkedBlockingQueue<String>();
        // created before the provider
        new CoordinatedMultiDataConsumer(agent(), "multi", data -> events.add("atomic " + data));
        Agent owner = agent();
        CoordinatedMultiDataProvider provider = new CoordinatedMultiDataProvider(owner, "multi",
            () -> events.add("processed"));
        CoordinatedMultiDataConsumer later = new CoordinatedMultiDataConsumer(agent(), "multi",
            (data, dataId) -> pending.add(dataId), () -> events.add("subscribed"));
        // Only the later consumer has a subscribe listener, so this is its report; the sleep then
        // gives the consumers time to join.
        assertEquals("subscribed", next(events));
        Thread.sleep(200);

        // the provider has no lock, so it is used on its owner's thread
        owner.addEvent(() -> {
            provider.dispatchData("a");
            provider.dispatchData("b");
            provider.requestDataProcessed();
        });
        // The atomic consumer gets the items in dispatch order.
        assertEquals("atomic a", next(events));
        assertEquals("atomic b", next(events));
        String first = next(pending);
        // Acknowledging the second id first leaves the first pending, so processed must not come
        // yet.
        later.dataProcessed(next(pending));
        assertNull(none(events));
        // With both of later's ids acknowledged the request completes.
        later.dataProcessed(first);
        assertEquals("processed", next(events));

        // a consumer that leaves releases the round
        owner.addEvent(() -> {
            provider.dispatchData("c");
            provider.requestDataProcessed();
        });
        assertEquals("atomic c", next(events));
        // Takes the id for c but never acknowledges it.
        next(pending);
        // Disposing the consumer that holds the open id completes the round; the none check shows
        // no second report follows.
        later.dispose();
        assertEquals("processed", next(events));
        assertNull(none(events));
    }

    @Test(timeout = 20000)
    public void atomicConsumerGetsTheDataDispatchedWhileItsOwnerIsStillBusyCreatingIt() throws Exception
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        Agent owner = agent();
        CoordinatedMultiDataProvider provider = new CoordinatedMultiDataProvider(owner, "busy", () -> { });
        Agent busy = agent();
        CountDownLatch created = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // as a distributed events manager, created in an init that waits on
        busy.addEvent(() -> {
            new CoordinatedMultiDataConsumer(busy, "busy", data -> events.add("atomic " + data));
            created.countDown();
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
            }
        });
        created.await();
        // Both run on the owner's thread in order, so "a" is dispatched while the busy agent is
        // still blocked and released only afterwards.
        owner.addEvent(() -> provider.dispatchData("a"));
        owner.addEvent(release::countDown);
        // The item dispatched during the block is still delivered once the agent is free.
        assertEquals("atomic a", next(events));
    }
}
