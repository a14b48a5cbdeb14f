package cyvobex.simulation.global;

/**
 * Channel identifiers of the coordinated data exchange. The identifiers ending with PREFIX are joined with the
 * identifier of the subscriber.
 */
public final class CoordinatedDataExchangeConstants
{
    /**
     * Holds only constants and is never instantiated. Producers and consumers on every platform
     * have to use the same strings. The names ending with PREFIX end with a colon, so joining
     * CONFIGURATION_REGISTER: with subscriber id 7 gives CONFIGURATION_REGISTER:7. Changing a
     * string changes the channel, and agents built with the old value no longer meet on it.
     */
    private CoordinatedDataExchangeConstants()
    {
    }

    /** Simulation time ticks. */
    public static final String SYNCHRONIZED_TIME = "SYNCHRONIZED_TIME";
    /** Start of the simulation. */
    public static final String SIMULATION_START = "SIMULATION_START";
    /** Clear of the simulation system before a start, reset or end of scenario. */
    public static final String SIMULATION_SYSTEM_CLEAR = "SIMULATION_SYSTEM_CLEAR";
    /** Clear of the visualisation after the system clear. */
    public static final String SIMULATION_VISIO_CLEAR = "SIMULATION_VISIO_CLEAR";
    /** Reset of the simulation. */
    public static final String SIMULATION_RESET = "SIMULATION_RESET";
    /** End of the scenario. */
    public static final String SIMULATION_END_OF_SCENARIO = "SIMULATION_END_OF_SCENARIO";
    /** Scenario tick, one per time tick. */
    public static final String SCENARIO_TICK = "SCENARIO_TICK";
    /** World partitions of the DES servers. */
    public static final String WORLD_PARTITION = "WORLD_PARTITION";
    /** Changes of the distributed events loggers (multi data channel). */
    public static final String EVENTS_LOGGER_CHANGES = "EVENTS_LOGGER_CHANGES";

    /** Configuration update, phase pre-deregister. */
    public static final String SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX = "CONFIGURATION_PRE_DEREGISTER:";
    /** Configuration update, phase deregister. */
    public static final String SYNCHRONIZED_CONFIGURATION_UPDATE_DEREGISTER_PREFIX = "CONFIGURATION_DEREGISTER:";
    /** Configuration update, phase process. */
    public static final String SYNCHRONIZED_CONFIGURATION_UPDATE_PROCESS_PREFIX = "CONFIGURATION_PROCESS:";
    /** Configuration update, phase register. */
    public static final String SYNCHRONIZED_CONFIGURATION_UPDATE_REGISTER_PREFIX = "CONFIGURATION_REGISTER:";
    /** Configuration update, phase post-register. */
    public static final String SYNCHRONIZED_CONFIGURATION_UPDATE_POST_REGISTER_PREFIX = "CONFIGURATION_POST_REGISTER:";

    // --- time manager ---


    // --- simulation manager ---


    // --- scenario manager ---


}
