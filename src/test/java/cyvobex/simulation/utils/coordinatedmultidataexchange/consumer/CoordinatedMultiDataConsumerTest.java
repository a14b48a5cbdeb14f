package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aglobe.container.agent.Agent;

import cyvobex.simulation.utils.coordinateddataexchange.CoordinatedDataExchangeTest;
import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.CoordinatedMultiDataProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The multi data consumers against the present multi data provider, on the platform stand-in.
 */
public class CoordinatedMultiDataConsumerTest
{
    private static String next(BlockingQueue<String> q) throws InterruptedException
    {
        return q.poll(5, TimeUnit.SECONDS);
    }

    @Test(timeout = 20000)
    public void consumersReceiveEveryItemAndTheProviderHearsOnceAllAreProcessed() throws Exception
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        BlockingQueue<String> pending = new LinkedBlockingQueue<String>();
        // created before the provider
        new CoordinatedMultiDataConsumer(CoordinatedDataExchangeTest.agent(), "multi",
            data -> events.add("atomic " + data));
        Agent owner = CoordinatedDataExchangeTest.agent();
        CoordinatedMultiDataProvider provider = new CoordinatedMultiDataProvider(owner, "multi",
            () -> events.add("processed"));
        CoordinatedMultiDataConsumer later = new CoordinatedMultiDataConsumer(CoordinatedDataExchangeTest.agent(),
            "multi", (data, dataId) -> pending.add(dataId), () -> events.add("subscribed"));
        assertEquals("subscribed", next(events));
        Thread.sleep(200);

        // the provider has no lock, so it is used on its owner's thread
        owner.addEvent(() -> {
            provider.dispatchData("a");
            provider.dispatchData("b");
            provider.requestDataProcessed();
        });
        assertEquals("atomic a", next(events));
        assertEquals("atomic b", next(events));
        String first = next(pending);
        later.dataProcessed(next(pending));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        later.dataProcessed(first);
        assertEquals("processed", next(events));

        // a consumer that leaves releases the round
        owner.addEvent(() -> {
            provider.dispatchData("c");
            provider.requestDataProcessed();
        });
        assertEquals("atomic c", next(events));
        next(pending);
        later.dispose();
        assertEquals("processed", next(events));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
