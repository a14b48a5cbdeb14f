package cyvobex.simulation.global;

/**
 * Enumerations shared by the agents of the simulation server. They travel as topic and coordinated data contents,
 * so the agents of every platform have to use the same ones.
 */
public final class Constants
{
    /**
     * Holds only types and is never instantiated.
     */
    private Constants()
    {
    }

    /**
     * Asynchronous requests on the simulation clock, processed by the time manager at once.
     */
    public static enum RequestedAsynchronousSimulationAction
    {
        /**
         * Enum values are serialized by name, so renaming one breaks agents that still use the old
         * name.
         */
        raaSpeedUp, raaSlowDown, raaPause, raaUnpause
    }

    /**
     * Synchronous requests run by the time manager one at a time, each between two time ticks.
     */
    public static enum RequestedExclusiveSynchronousSimulationAction
    {
        /**
         * One of these runs at a time, unlike the queued actions.
         */
        rsaLoadConfiguration, rsaStartScenario, rsaStartPlanPhase, rsaReplay, rsaReset, rsaKillAll, rsaEndOfScenario
    }

    /**
     * Synchronous requests queued by the time manager and processed between two time ticks.
     */
    public static enum RequestedQueuedSynchronousSimulationAction
    {
        /**
         * Renaming a value breaks agents on other platforms, since the name is what is sent.
         */
        rsaDataUpdates, rsaRequestConfiguration, rsaDemLogout, rsaDemPrepareEventBasedOnTimeTick, rsaDemProcessEvent,
        rsaDelChangeLog
    }

    /**
     * The reason of a simulation clear.
     */
    public static enum SimulationClearType
    {
        /**
         * Serialized by name like the other enums here; the names must match on every platform.
         */
        sctStartScenario, sctStartPlanPhase, sctReplay, sctReset, sctEndOfScenario
    }

    /**
     * The kind of simulation start.
     */
    public static enum SimulationStartAction
    {
        /**
         * Serialized by name like the other enums here; the names must match on every platform.
         */
        ssaStartScenario, ssaStartPlanPhase, ssaReplay
    }
}
