package cyvobex.simulation.simulationmanager;

import java.io.Serializable;

/**
 * Load of one DES server: the computation time of its simulation step.
 */
public class ServerLoad implements Serializable
{
    private static final long serialVersionUID = 15L;

    /** Id of the server. */
    public final int serverId;

    /**
     * The only mutable field; serverId stays fixed.
     */
    private long serverComputationTimeInNanos;

    /**
     * @param serverId Id of the server.
     * @param computationTimeNanos Computation time of the server (ns).
     */
    public ServerLoad(int serverId, long computationTimeNanos)
    {
        this.serverId = serverId;
        this.serverComputationTimeInNanos = computationTimeNanos;
    }

    /**
     * @return computation time of the server (ns)
     */
    public long getServerComputationTimeInNanos()
    {
        return serverComputationTimeInNanos;
    }

    /**
     * @param serverComputationTimeInNanos computation time of the server (ns)
     */
    public void setServerComputationTimeInNanos(long serverComputationTimeInNanos)
    {
        this.serverComputationTimeInNanos = serverComputationTimeInNanos;
    }

    /**
     * Computation power of the server: the reciprocal of its computation time, so a less loaded server has more.
     * A time below 1 ns counts as 1 ns, so the power is always positive and finite.
     *
     * @return computation power of the server
     */
    public double getServerComputationPower()
    {
        // For example 2 ms (2,000,000 ns) gives 500, and 0 or a negative time gives 1e9, as for 1
        // ns.
        return 1e9 / Math.max(1L, serverComputationTimeInNanos);
    }

    @Override
    public String toString()
    {
        return "server " + serverId + ": " + serverComputationTimeInNanos + " ns";
    }
}
