/*
 * Scenario player for tests that registers itself in the static PLAYERS map under its scenario
 * name and records every callback in public volatile fields, which test threads poll. Each start
 * calls endOfScenario on the control at once, so the player never stays running.
 */
package cyvobex.simulation.scenariomanager;

import cyvobex.simulation.ontology.Configuration;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test player: records what it gets by its name and ends at once on every start. */
public class RecordingPlayer implements ScenarioPlayer
{
    /**
     * Shared across the whole test JVM. A second player with the same name replaces the first.
     */
    public static final Map<String, RecordingPlayer> PLAYERS = new ConcurrentHashMap<String, RecordingPlayer>();

    private ScenarioControl control;
    public volatile Object[] configuration;
    public volatile boolean postRegistered;
    public volatile long startTime = -1;
    public volatile int starts;
    public final List<Long> ticks = new CopyOnWriteArrayList<Long>();
    public volatile int ends;
    public volatile int resets;

    /**
     * Must come before any start, since startScenario calls back through the stored control.
     */
    public void setScenarioControl(ScenarioControl control, String name)
    {
        this.control = control;
        PLAYERS.put(name, this);
    }

    public void configurationUpdated(Configuration c, HashMap<String, String> s, HashMap<String, Double> d,
            HashMap<String, Integer> i, HashMap<String, Boolean> b, HashMap<String, Long> l,
            HashMap<String, InputStream> files, HashMap<String, Object> objects)
    {
        // The order fixes the indices tests read: 0 strings, 1 doubles, 2 integers, 3 booleans, 4
        // longs, 5 files, 6 objects.
        configuration = new Object[] {s, d, i, b, l, files, objects};
    }

    public void postRegister()
    {
        postRegistered = true;
    }

    public void startScenario(long startTime, boolean fastSimulation)
    {
        this.startTime = startTime;
        starts++;
        control.endOfScenario(this);
    }

    public void startReplay(long startTime)
    {
        // A replay counts as a start with fastSimulation false.
        startScenario(startTime, false);
    }

    public void simulationTimestampUpdated(long time)
    {
        ticks.add(time);
    }

    public void endOfScenario(long endTime)
    {
        ends++;
    }

    public void resetOfScenario()
    {
        resets++;
    }

    public void dispose()
    {
    }
}
