/*
 * Builds partitions of the example world from examples/simulation.xml, balances them with given
 * server loads and entity positions, and counts the server each entity's x is assigned to. Shares
 * follow the times the servers report: equal times give equal counts, and a server far slower than
 * its peer can end up with no entity. The concurrent test keeps rebalancing on one thread while
 * the main thread reads neighbour servers, requiring the same answer on every read.
 */
package cyvobex.simulation.simulationmanager.worldpartitions.cartesian;

import static org.junit.Assert.assertEquals;

import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.ObjectFactory;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * Slabs of the example world (x from 0 to 1000) split by server power and entity x, and read while rebalanced.
 */
public class CartesianWorldPartitionsTest {

    /** @return partitions of the example world, not balanced yet */
    private static CartesianWorldPartitions partitions() throws Exception {
        // Both object factories are given to JAXB so the configuration and its world-dimension
        // elements can be read; init receives null as its first argument.
        Configuration c = JAXBContext.newInstance(ObjectFactory.class,
                cyvobex.simulation.ontology.worlddimensions.ObjectFactory.class).createUnmarshaller()
                .unmarshal(new StreamSource(new File("examples/simulation.xml")), Configuration.class).getValue();
        CartesianWorldPartitions wp = new CartesianWorldPartitions();
        wp.init(null, c);
        return wp;
    }

    /** @return number of the entities at the x values in the slab of each server */
    private static Map<Integer, Integer> split(long time1, long time2, double... xs) throws Exception {
        CartesianWorldPartitions wp = partitions();
        EntitiesPositionInfo epi = EntitiesPositionInfo.getInstance();
        for (int i = 0; i < xs.length; i++) {
            // Entities get keys 0, 1, ... with the x values in order, all with 10 as second
            // coordinate.
            epi.positions.putUniqueKey(i, new CartesianEntityPositionData(xs[i], 10, 0));
        }
        OverallPositionUpdate positions = OverallPositionUpdate.getInstance();
        positions.addPositions(0, epi);
        // Server 2 is listed before server 1, each with the time passed as time2 or time1.
        wp.balance(new ArrayList<ServerLoad>(List.of(new ServerLoad(2, time2), new ServerLoad(1, time1))), positions);
        Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (double x : xs) {
            // Each x is looked up in the new slabs and counted per target server; a server with no
            // entity does not appear in the map.
            counts.merge(wp.getTargetServer(new CartesianEntityPositionData(x, 10, 0), -1), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    public void equalServersGetEqualShares() throws Exception {
        // With equal times, ten evenly spaced entities split 5 and 5, and two entities split 1 and
        // 1.
        assertEquals(Map.of(1, 5, 2, 5), split(1000, 1000, 50, 150, 250, 350, 450, 550, 650, 750, 850, 950));
        assertEquals(Map.of(1, 1, 2, 1), split(1000, 1000, 200, 700));
    }

    @Test
    public void serverWithLessThanOneEntityShareGetsAnEmptySlab() throws Exception {
        // Server 1 reports four times the time of server 2, so its share of three entities is
        // below one and all three go to server 2.
        assertEquals(Map.of(2, 3), split(4000, 1000, 100, 500, 900));
    }

    @Test(timeout = 30000)
    public void neighboursAreReadWhileAnotherThreadRebalances() throws Exception {
        CartesianWorldPartitions wp = partitions();
        ArrayList<ServerLoad> loads = new ArrayList<ServerLoad>(List.of(new ServerLoad(1, 1000), new ServerLoad(2, 1000)));
        wp.balance(loads, null);
        // Keeps rebalancing with the same loads until interrupted.
        Thread rebalancing = new Thread(() -> {
            while (!Thread.interrupted()) {
                wp.balance(loads, null);
            }
        });
        rebalancing.start();
        try {
            // the first slab covers the world, the second one is empty at its end
            for (int i = 0; i < 100000; i++) {
                // A read made during any rebalance must still give server 2 as the only neighbour
                // of server 1 at this point.
                assertEquals(Set.of(2), wp.getServersToSubscribeUpdates(1, 1));
            }
        } finally {
            // Stops the thread even when an assertion fails.
            rebalancing.interrupt();
        }
    }
}
