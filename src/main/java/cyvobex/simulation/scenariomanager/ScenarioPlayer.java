package cyvobex.simulation.scenariomanager;

import cyvobex.simulation.ontology.Configuration;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Scenario logic run by the ScenarioManagerAgent. A player is created with its no-argument constructor, gets its
 * ScenarioControl and its configuration, and is then driven through the runs (start or replay, time updates, end or
 * reset) until it is disposed. All the calls come on the agent's thread.
 */
public interface ScenarioPlayer
{
    /**
     * Sets the handle back to the scenario manager.
     * @param scenarioControl the scenario manager
     * @param name name of the user scenario (null for the main scenario player)
     */
    public void setScenarioControl(ScenarioControl scenarioControl, String name);

    /**
     * Applies a new configuration with the typed parameters, files and objects of the user scenario.
     */
    public void configurationUpdated(Configuration newConfiguration, HashMap<String, String> paramsString,
            HashMap<String, Double> paramsDouble, HashMap<String, Integer> paramsInteger,
            HashMap<String, Boolean> paramsBoolean, HashMap<String, Long> paramsLong,
            HashMap<String, InputStream> files, HashMap<String, Object> objects);

    /** Called once every scenario player has got the configuration. */
    public void postRegister();

    /**
     * Starts the scenario.
     * @param startTime simulation time of the start (ms)
     * @param fastSimulation true for the plan phase
     */
    public void startScenario(long startTime, boolean fastSimulation);

    /**
     * Starts the replay of the scenario.
     * @param startTime simulation time of the start (ms)
     */
    public void startReplay(long startTime);

    /**
     * New simulation time while a scenario or replay is running.
     * @param time simulation time (ms)
     */
    public void simulationTimestampUpdated(long time);

    /**
     * The scenario has ended.
     * @param endTime simulation time of the end (ms)
     */
    public void endOfScenario(long endTime);

    /** The scenario was reset; all the entities are removed already. */
    public void resetOfScenario();

    /** The player is removed. */
    public void dispose();
}
