package cyvobex.simulation.simulationmanager;

import aglobe.container.transport.Address;

import java.io.Serializable;

/**
 * One platform taking part in the simulation: its roles (server of DES agents, client of entity containers), its
 * capacity and its life-cycle state. Records are compared by identity.
 */
public class PlatformRecord implements Serializable
{
    private static final long serialVersionUID = 15L;

    /**
     * Life-cycle of a platform: init, then running (a remote server platform passes startingServerContainer), then
     * shuttingDown and readyToRemove.
     */
    public static enum State
    {
        /**
         * The constants are shown as they are in toString and in the platforms table, so renaming
         * one changes the displayed text.
         */
        init, startingServerContainer, running, shuttingDown, readyToRemove
    }

    /** Name of the platform. */
    public final String name;
    /** Address of the platform. */
    public final Address address;
    /** Whether it is the platform running the simulation manager. */
    public final boolean isLocal;
    /** State of the platform. */
    public State state = State.init;
    /** Address of the container hosting the remote DES servers of the platform. */
    public Address serverContainerAddress;
    /** Number of processor cores of the platform. */
    public int coresNumber;

    /**
     * Roles and capacity are fixed at construction; only state, serverContainerAddress and
     * coresNumber change later.
     */
    private final boolean server;
    private final boolean client;
    private final boolean platformContainer;
    /**
     * The local platform gets idles equal to its core count, so 8 cores give 8.0.
     */
    private final double idles;

    /**
     * @param name Name of the platform.
     * @param address Address of the platform.
     * @param isLocal Whether it is the platform running the simulation manager.
     * @param server Whether the platform hosts DES servers.
     * @param client Whether the platform hosts entity containers.
     * @param platformContainer Whether the platform has its own container, killed when it shuts down.
     * @param coresNumber Number of processor cores.
     * @param idles Idle capacity of the platform.
     */
    public PlatformRecord(String name, Address address, boolean isLocal, boolean server, boolean client,
            boolean platformContainer, int coresNumber, double idles)
    {
        this.name = name;
        this.address = address;
        this.isLocal = isLocal;
        this.server = server;
        this.client = client;
        this.platformContainer = platformContainer;
        this.coresNumber = coresNumber;
        this.idles = idles;
    }

    /**
     * @return whether the platform hosts DES servers
     */
    public boolean isServer()
    {
        return server;
    }

    /**
     * @return whether the platform hosts entity containers
     */
    public boolean isClient()
    {
        return client;
    }

    /**
     * @return whether the platform has its own container
     */
    public boolean hasPlatformContainer()
    {
        return platformContainer;
    }

    /**
     * @return idle capacity of the platform
     */
    public double getIdles()
    {
        return idles;
    }

    /**
     * There is no equals or hashCode, so removing a record from a list needs this very instance.
     */
    @Override
    public String toString()
    {
        // For example node1 (running, cores: 8, server, client, local); roles the platform lacks
        // are left out.
        return name + " (" + state + ", cores: " + coresNumber + (isServer() ? ", server" : "")
                + (isClient() ? ", client" : "") + (isLocal ? ", local" : "") + ")";
    }
}
