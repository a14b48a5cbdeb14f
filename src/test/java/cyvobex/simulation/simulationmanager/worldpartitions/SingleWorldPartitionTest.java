/*
 * Checks that balance with no server list and no positions returns false and leaves the server
 * list null.
 */
package cyvobex.simulation.simulationmanager.worldpartitions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * SingleWorldPartition rejects a missing list of servers.
 */
public class SingleWorldPartitionTest {

    @Test
    public void balanceWithoutServersIsRejected() {
        SingleWorldPartition wp = new SingleWorldPartition();
        assertFalse(wp.balance(null, null));
        assertNull(wp.getServers());
    }
}
