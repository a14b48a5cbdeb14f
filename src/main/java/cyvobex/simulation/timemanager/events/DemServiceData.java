package cyvobex.simulation.timemanager.events;

import java.io.Serializable;

/**
 * Service message between a distributed events manager and the event manager of the time manager.
 */
public class DemServiceData implements Serializable {

    private static final long serialVersionUID = -2716340351955148316L;

    /**
     * Actions of the service messages.
     */
    public static enum DemAction {
        // event manager to distributed events manager
        logged, startSimulation, resetSimulation, endOfScenario, groupJoined,
        // distributed events manager to event manager
        login, logout, initCompleted, startSimulationProcessed, eventReceived, eventProcessed, joinGroup, disjoinGroup,
        /**
         * Login and logout come in pairs, one pair per kind of update a manager can subscribe to.
         */
        timeTickLogin, timeTickLogout, entitiesInfoLogin, entitiesInfoLogout, positionUpdateLogin, positionUpdateLogout,
        positionVisioUpdateLogin, positionVisioUpdateLogout, distanceUpdateLogin, distanceUpdateLogout,
        distanceVisioUpdateLogin, distanceVisioUpdateLogout
    }

    /**
     * Decides which of the other fields carry a value.
     */
    public final DemAction action;
    /**
     * Time of the next event, or the start time.
     */
    public final long nextEventTime;
    /**
     * Events received during an event tick, or group events received.
     */
    public final int count;
    public final String groupId;

    public DemServiceData(DemAction action) {
        // nextEventTime -1 and count 0 stand for values not given; groupId is null.
        this(action, -1L, 0, null);
    }

    public DemServiceData(DemAction action, long nextEventTime, int count) {
        this(action, nextEventTime, count, null);
    }

    public DemServiceData(DemAction action, String groupId) {
        this(action, -1L, 0, groupId);
    }

    public DemServiceData(DemAction action, String groupId, int count) {
        this(action, -1L, count, groupId);
    }

    /**
     * All public constructors end here; each sets the fields it does not take to -1, 0 or null.
     */
    private DemServiceData(DemAction action, long nextEventTime, int count, String groupId) {
        this.action = action;
        this.nextEventTime = nextEventTime;
        this.count = count;
        this.groupId = groupId;
    }
}
