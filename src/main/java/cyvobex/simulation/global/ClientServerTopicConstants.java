package cyvobex.simulation.global;

/**
 * Names of the topics that clients of the simulation server subscribe.
 */
public final class ClientServerTopicConstants
{
    /**
     * Holds only constants and is never instantiated.
     */
    private ClientServerTopicConstants()
    {
    }

    /** Simulation time, sent once a simulated second. */
    public static final String TOPIC_SIMULATION_TIME_UPDATE_1_SECOND = "CLIENT_SIMULATION_TIME_UPDATE_1_SECOND";
}
