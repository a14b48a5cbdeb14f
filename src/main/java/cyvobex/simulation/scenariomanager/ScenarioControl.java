package cyvobex.simulation.scenariomanager;

import aglobe.container.agent.Agent;
import aglobe.ontology.ContainerStartup;
import aglobe.service.topics.TopicsShellProvider;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.utils.dataupdates.DataUpdatesSubscriptionManager;

/** The scenario player's handle back to the scenario manager. */
public interface ScenarioControl extends TopicsShellProvider
{
    /**
     * Creates a new entity; the request is sent with the next scenario tick.
     * @param entityRecord record of the entity to create
     * @param containerStartupConfiguration container configuration of the entity, or null
     */
    public void createNewEntity(EntityRecord entityRecord, ContainerStartup containerStartupConfiguration);

    /**
     * Requests removal of the entity.
     * @param entityName name of the entity (its container name)
     */
    public void removeEntity(String entityName);

    /**
     * The player has nothing more to do in the running scenario.
     * @param scenarioPlayer the player
     */
    public void endOfScenario(ScenarioPlayer scenarioPlayer);

    /** @return the agent running the scenario players */
    public Agent getOwnerAgent();

    /** @return the data updates subscription manager shared by the players */
    public DataUpdatesSubscriptionManager getDataUpdatesSubscriptionManager();

    /** Requests the start of the scenario. */
    public void startScenario();

    /** Requests the start of the plan phase. */
    public void startPlanPhase();

    /** Requests the start of the replay. */
    public void startReplay();

    /** Requests the reset of the scenario. */
    public void resetScenario();

    /** Logs a severe message. */
    public void logSevere(String msg);

    /** Logs an info message. */
    public void logInfo(String msg);

    /** Runs the event on the agent's thread. */
    public void addEvent(Runnable event);
}
