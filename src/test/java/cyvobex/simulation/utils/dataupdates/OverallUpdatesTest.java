package cyvobex.simulation.utils.dataupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;

import org.junit.Test;

/**
 * The overall updates merge the servers' infos, outlive them and are recycled only by their last holder.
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
            update.addPositions(server, epi);
            epi.release();
        }
        OverallPositionUpdate.OverallPositionUpdateIterator iter = update.iterator();
        for (int id = 0; id < 3; id++)
        {
            assertEquals(id, ((CartesianEntityPositionData)iter.next()).x, 0.0);
        }
        assertNull(iter.next());
        iter.dispose();

        update.registerHolder();
        update.release();
        assertNotSame(update, OverallPositionUpdate.getInstance());
        assertEquals(3, update.size());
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
            update.init(700, true);
            update.addDistances(server, edi);
            edi.release();
        }
        assertEquals(700, update.getTimestamp());
        assertEquals(3, update.respectiveEntities.size());
        assertEquals(5, update.distance.get(1).entityIDs[0]);

        update.registerHolder();
        update.release();
        assertEquals(2, update.distance.size());
        update.release();
        assertSame(update, OverallDistanceUpdate.getInstance());
        assertEquals(0, update.distance.size());
    }
}
