package cyvobex.simulation.scenariomanager;

import aglobe.util.AglobeXMLtools;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.EntityType;
import cyvobex.simulation.ontology.Scenario;
import cyvobex.simulation.ontology.VisibilityCategory;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Player of the main scenario (SimulationScenario.MainScenario). Each entity of the scenario is created when the
 * simulation time reaches the scenario start plus the entity's start time; once all are created the player ends.
 */
public class ScenarioPlayerMain implements ScenarioPlayer
{
    private ScenarioControl scenarioControl;

    /** Descriptors of the configuration's entity types, by name, in the scenario's visibility category. */
    private HashMap<String, EntityTypeDescriptor> entityTypes = new HashMap<String, EntityTypeDescriptor>();

    /** Entities of the scenario ordered by their start times. */
    private ArrayList<Scenario.Entity> entities;

    /** Entities of the running scenario not created yet. */
    private LinkedList<Scenario.Entity> entitiesToStart;

    /** Simulation time at which the running scenario started. */
    private long startTime;

    /**
     * True only from a start until the end, reset or dispose; time updates are ignored otherwise.
     */
    private boolean started = false;

    public void setScenarioControl(ScenarioControl scenarioControl, String name)
    {
        this.scenarioControl = scenarioControl;
    }

    /**
     * Replaces the played scenario; the next start plays the new one.
     * @param configuration current configuration with the entity types and visibility categories
     * @param scenario the main scenario
     */
    public void scenarioUpdated(Configuration configuration, Scenario scenario)
    {
        // Stays null when no category has the scenario's name; the descriptors are then built with
        // null.
        VisibilityCategory visibilityCategory = null;
        for (VisibilityCategory vc : configuration.getVisibilityCategory())
        {
            // No break: with duplicate names the last matching category wins.
            if (vc.getName().equals(scenario.getVisibilityCategory()))
            {
                visibilityCategory = vc;
            }
        }
        // Rebuilt from scratch so types dropped from the configuration do not linger.
        entityTypes.clear();
        for (EntityType et : configuration.getEntityType())
        {
            try
            {
                entityTypes.put(et.getName(), new EntityTypeDescriptor(scenarioControl, et, visibilityCategory));
            } catch (Exception ex)
            {
                // A type whose descriptor fails is only logged and left out of the map.
                scenarioControl.logSevere("Main scenario cannot use EntityType: " + et.getName() + " due to: " + ex);
            }
        }
        // Copied before sorting so the scenario's own list keeps its order.
        entities = new ArrayList<Scenario.Entity>(scenario.getEntity());
        // List.sort is stable, so entities with equal start times keep their document order.
        entities.sort(Comparator.comparingLong(Scenario.Entity::getStartTime));
    }

    public void configurationUpdated(Configuration newConfiguration, HashMap<String, String> paramsString,
            HashMap<String, Double> paramsDouble, HashMap<String, Integer> paramsInteger,
            HashMap<String, Boolean> paramsBoolean, HashMap<String, Long> paramsLong,
            HashMap<String, InputStream> files, HashMap<String, Object> objects)
    {
    }

    public void postRegister()
    {
    }

    public void startScenario(long startTime, boolean fastSimulation)
    {
        this.startTime = startTime;
        // A fresh queue each run, so a restart or replay plays every entity again; scenarioUpdated
        // must have set entities first.
        entitiesToStart = new LinkedList<Scenario.Entity>(entities);
        started = true;
        // Entities with offset 0 are created at once, and an empty scenario ends right here.
        createEntities(startTime);
    }

    public void startReplay(long startTime)
    {
        // A replay plays the scenario the same way as a normal, non-fast start.
        startScenario(startTime, false);
    }

    public void simulationTimestampUpdated(long time)
    {
        if (started)
        {
            createEntities(time);
        }
    }

    public void endOfScenario(long endTime)
    {
        started = false;
    }

    public void resetOfScenario()
    {
        started = false;
    }

    public void dispose()
    {
        started = false;
    }

    /** Creates the entities whose time has come and ends the player when none is left. */
    private void createEntities(long time)
    {
        // The queue is sorted, so checking the head is enough; with start 1000 and offsets 0, 500,
        // 2000, time 1500 creates the first two.
        while (!entitiesToStart.isEmpty() && startTime + entitiesToStart.peek().getStartTime() <= time)
        {
            // Taken off before creating, so a failing entity is logged and skipped, not retried.
            Scenario.Entity entity = entitiesToStart.poll();
            try
            {
                // every entity gets its own copy of the type descriptor, as the server player does
                EntityTypeDescriptor etd = (EntityTypeDescriptor) AglobeXMLtools.cloneSerializable(
                        entityTypes.get(entity.getEntityType()));
                // The start time is absolute: scenario start plus offset, not the tick time that
                // triggered the creation.
                scenarioControl.createNewEntity(new EntityRecord(entity.getName(), etd,
                        startTime + entity.getStartTime(), null, null, null, null, null, null, null), null);
            } catch (Exception ex)
            {
                scenarioControl.logSevere("Cannot start entity: " + entity.getName() + " due to: " + ex);
            }
        }
        // Checked after every call; started is cleared first so later ticks do nothing after the
        // end is reported.
        if (entitiesToStart.isEmpty())
        {
            started = false;
            scenarioControl.endOfScenario(this);
        }
    }
}
