/*
 * Checks the overall position and distance updates and the entities info provider. The first two
 * tests feed per-server infos into one update, release each info right after adding it, and then
 * read the merged entries. registerHolder adds a holder, so the update goes back to the pool only
 * at the second release, after which getInstance hands out the same object again, emptied. The
 * last test starts a simulation with SimulationFixture and records entity logins and logouts
 * through listeners subscribed to EntitiesInfoProvider before and after unsubscribeAll.
 */
package cyvobex.simulation.utils.dataupdates;

import static cyvobex.simulation.simulationmanager.SimulationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import aglobe.platform.Platform;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoFullListener;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoProvider;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The overall updates merge the servers' infos, outlive them and are recycled only by their last holder; the
 * entities info provider forgets its listeners and entities on unsubscribing all.
 */
public class OverallUpdatesTest
{
    @Test
    public void positionsAreMergedAndTheUpdateIsRecycledByItsLastHolder()
    {
        OverallPositionUpdate update = OverallPositionUpdate.getInstance();
        for (int server = 0; server < 3; server++)
        {
            EntitiesPositionInfo epi = EntitiesPositionInfo.getInstance();
            epi.positions.putUniqueKey(server, new CartesianEntityPositionData(server, 0, 0));
            // Server n adds entity n at x = n; the info is released right after, yet the update
            // keeps its positions.
            update.addPositions(server, epi);
            epi.release();
        }
        OverallPositionUpdate.OverallPositionUpdateIterator iter = update.iterator();
        for (int id = 0; id < 3; id++)
        {
            // Entries come back in server order with x 0, 1, 2, and a null then ends the
            // iteration.
            assertEquals(id, ((CartesianEntityPositionData)iter.next()).x, 0.0);
        }
        assertNull(iter.next());
        iter.dispose();

        update.registerHolder();
        // With a registered holder the first release keeps the update out of the pool: getInstance
        // gives another object and the 3 positions stay.
        update.release();
        assertNotSame(update, OverallPositionUpdate.getInstance());
        assertEquals(3, update.size());
        // The last holder's release empties the update and returns it to the pool.
        update.release();
        assertSame(update, OverallPositionUpdate.getInstance());
        assertEquals(0, update.size());
    }

    @Test
    public void distancesAreMergedAndTheUpdateIsRecycledByItsLastHolder()
    {
        OverallDistanceUpdate update = OverallDistanceUpdate.getInstance();
        for (int server = 0; server < 2; server++)
        {
            EntitiesDistanceInfo edi = EntitiesDistanceInfo.getInstance();
            // entity 5 is seen by both servers
            edi.respectiveEntities.putUniqueKey(5, new CartesianEntityPositionData(5, 0, 0));
            edi.respectiveEntities.putUniqueKey(server, new CartesianEntityPositionData(server, 0, 0));
            edi.distance.putUniqueKey(server, new GeneralEntityDistancesRecord(1, new double[] {4}, new int[] {5}));
            // Called before each server's distances with the same timestamp 700, which
            // getTimestamp then returns.
            update.init(700, true);
            update.addDistances(server, edi);
            edi.release();
        }
        assertEquals(700, update.getTimestamp());
        // Entity 5 is merged once, so the entities are 5, 0 and 1.
        assertEquals(3, update.respectiveEntities.size());
        // Distances stay keyed by server, and server 1's record lists entity 5.
        assertEquals(5, update.distance.get(1).entityIDs[0]);

        update.registerHolder();
        // The first release leaves both distance records; only the second recycles the update.
        update.release();
        assertEquals(2, update.distance.size());
        update.release();
        assertSame(update, OverallDistanceUpdate.getInstance());
        assertEquals(0, update.distance.size());
    }

    @Test(timeout = 30000)
    public void unsubscribeAllDropsTheListenersAndTheEntitiesKnown() throws Exception
    {
        // Starts the simulation through SimulationFixture; the finally block shuts the platform
        // down whatever the outcome.
        start("");
        try
        {
            create("e1", 0, 0, 0, null);
            List<String> dropped = new CopyOnWriteArrayList<String>();
            EntitiesInfoProvider.subscribe(recorder(dropped));
            // An entity existing before the subscription is reported as loginOfExisting.
            waitFor("e1 told to the first listener", () -> dropped.contains("login e1 loginOfExisting"));
            EntitiesInfoProvider.unsubscribeAll();
            Platform.systemExecutor.submit(() -> { }).get();
            // Anything the first listener recorded so far is cleared; a later entry would show it
            // was still called after unsubscribeAll.
            dropped.clear();
            // e1 leaves while nobody listens
            LinkedBlockingQueue<Object> noEntity = listen(ServerServerTopicConstants.TOPIC_NO_ENTITY_LOGGED);
            shell.sendTopic(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY, "e1");
            // The topic reports that no entity is logged any more, so e1's removal has finished;
            // waits up to 10 s.
            assertNotNull(noEntity.poll(10, TimeUnit.SECONDS));
            List<String> second = new CopyOnWriteArrayList<String>();
            // A new listener after unsubscribeAll; since e1 is gone it can only learn of e2.
            EntitiesInfoProvider.subscribe(recorder(second));
            request("e2", 0, 10, 0, null, Mover.class.getName());
            waitFor("e2 told to the second listener", () -> second.stream().anyMatch(e -> e.startsWith("login e2")));
            List<String> third = new CopyOnWriteArrayList<String>();
            EntitiesInfoProvider.subscribe(recorder(third));
            waitFor("e2 told to the third listener", () -> !third.isEmpty());
            // The third listener hears of e2 alone, as existing; e1, which left while nobody
            // listened, is not reported.
            assertEquals(List.of("login e2 loginOfExisting"), third);
            // The first listener got nothing of e1's removal or e2's login.
            assertEquals(List.of(), dropped);
        }
        finally
        {
            Platform.shutdown();
        }
    }

    /**
     * @return a listener adding "login|logout name type" of each event to the list
     */
    private static EntitiesInfoFullListener recorder(List<String> events)
    {
        return new EntitiesInfoFullListener()
        {
            public void entityLogin(EntityRecord er, long time, EntitiesInfoProvider.EntityInfoType type)
            {
                events.add("login " + er.containerName + " " + type);
            }

            public void entityLogout(EntityRecord er, long time, EntitiesInfoProvider.EntityInfoType type)
            {
                events.add("logout " + er.containerName + " " + type);
            }

            public void addEvent(Runnable e)
            {
                // Runs each event at once on the calling thread.
                e.run();
            }
        };
    }
}
