package cyvobex.simulation.utils.dataupdates;

import static cyvobex.simulation.simulationmanager.SimulationFixture.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import aglobe.platform.Platform;

import cyvobex.simulation.global.Constants.RequestedAsynchronousSimulationAction;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdateListener;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdatesProvider;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdatesProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The position and distance providers with a DES server on the stand-in. The providers are JVM-wide, so these cases
 * have a platform of their own; each starts by unsubscribing all from the providers it uses.
 */
public class PositionAndDistanceProvidersTest
{
    @BeforeClass
    public static void startPlatform() throws Exception
    {
        // The platform is started once for the class and shared by both cases, so neither relies
        // on the other running first.
        start("");
        create("e1", 0, 0, 0, null);
    }

    @AfterClass
    public static void shutdownPlatform()
    {
        Platform.shutdown();
    }

    @Test(timeout = 60000)
    public void fullListenersJoiningVisioOnlyOnesGetEveryTick() throws Exception
    {
        // The providers are JVM-wide, so listeners left over from the other case would still get
        // updates here.
        PositionUpdatesProvider.unsubscribeAll();
        DistanceUpdatesProvider.unsubscribeAll();
        List<Long> visioPositions = new CopyOnWriteArrayList<Long>();
        List<Long> visioDistances = new CopyOnWriteArrayList<Long>();
        // Runnable::run runs each listener event inline on the calling thread, so the lists fill
        // without a consumer of their own.
        PositionUpdatesProvider.subscribeVisio(positions(visioPositions, Runnable::run));
        DistanceUpdatesProvider.subscribeVisio(distances(visioDistances, Runnable::run));
        // Both visio listeners must have seen an update before the speed changes, so the providers
        // are known to be running.
        waitFor("visio updates", () -> !visioPositions.isEmpty() && !visioDistances.isEmpty());
        // speed 4: four ticks in each period of the visio ticks, three of them without visio
        for (int i = 0; i < 3; i++)
        {
            // The speed is raised before the full listeners join, so most of the ticks they
            // receive carry no visio update.
            shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                RequestedAsynchronousSimulationAction.raaSpeedUp);
        }
        List<Long> fullPositions = new CopyOnWriteArrayList<Long>();
        List<Long> fullDistances = new CopyOnWriteArrayList<Long>();
        // The full listeners join late, after the visio-only ones; this is the case the test
        // checks.
        PositionUpdatesProvider.subscribe(positions(fullPositions, Runnable::run));
        DistanceUpdatesProvider.subscribe(distances(fullDistances, Runnable::run));
        // the ticks without visio need the normal topics of the server known before
        waitFor("20 ticks to the full listeners", () -> fullPositions.size() > 20 && fullDistances.size() > 20);
    }

    @Test(timeout = 60000)
    public void resentPositionsLeaveTheTickToTheListener() throws Exception
    {
        PositionUpdatesProvider.unsubscribeAll();
        // Events are only queued here, not run, so the test decides when the listener processes
        // each one.
        LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
        PositionUpdatesProvider.subscribe(positions(new CopyOnWriteArrayList<Long>(), events::add));
        // the positions resent to the new listener, then those of the next tick, both queued for it
        Runnable resent = events.poll(10, TimeUnit.SECONDS);
        Runnable tick = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no tick given to the listener", tick);
        // Time updates are listened to only after both events are queued, so earlier updates are
        // not counted.
        LinkedBlockingQueue<Object> times = listen(ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE);
        resent.run();
        // Processing only the resent positions must not let the time go on; no time update may
        // come within one second.
        assertNull("the time went on before the listener processed its tick", times.poll(1, TimeUnit.SECONDS));
        tick.run();
        // Running the tick event lets the time go on, so an update must follow within five
        // seconds.
        assertNotNull("the time stands after the listener processed its tick", times.poll(5, TimeUnit.SECONDS));
        // This leaves the providers without listeners for any case that runs afterwards.
        PositionUpdatesProvider.unsubscribeAll();
    }

    /**
     * @return a position listener adding the time of each update to the list, its events run by the executor
     */
    private static PositionUpdateListener positions(List<Long> times, Executor events)
    {
        return new PositionUpdateListener()
        {
            public void newPositionUpdate(OverallPositionUpdate update)
            {
                times.add(update.getTimestamp());
                // The timestamp is read before release, and the update is not touched after it.
                update.release();
            }

            public void addEvent(Runnable e)
            {
                // Provider events go to the given executor, which decides whether they run inline
                // or wait in a queue.
                events.execute(e);
            }
        };
    }

    /**
     * @return a distance listener adding the time of each update to the list, its events run by the executor
     */
    private static DistanceUpdateListener distances(List<Long> times, Executor events)
    {
        return new DistanceUpdateListener()
        {
            public void newDistanceUpdate(OverallDistanceUpdate update)
            {
                times.add(update.getTimestamp());
                update.release();
            }

            public void addEvent(Runnable e)
            {
                events.execute(e);
            }
        };
    }
}
