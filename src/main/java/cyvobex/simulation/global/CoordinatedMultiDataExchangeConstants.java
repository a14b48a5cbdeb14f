package cyvobex.simulation.global;

/**
 * Channel identifiers of the coordinated multi data exchange.
 */
public final class CoordinatedMultiDataExchangeConstants
{
    /**
     * Holds only constants; the strings must match on every platform that uses the channel.
     */
    private CoordinatedMultiDataExchangeConstants()
    {
    }

    /** Entities logged into the simulation. */
    public static final String ENTITY_LOGGED = "ENTITY_LOGGED";

    /** Entities logged out of the simulation. */
    public static final String ENTITY_LOGOUT = "ENTITY_LOGOUT";
}
