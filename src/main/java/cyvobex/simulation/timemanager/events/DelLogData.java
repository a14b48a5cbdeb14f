package cyvobex.simulation.timemanager.events;

import java.io.Serializable;

/**
 * One log record sent by a distributed events manager to a distributed events logger.
 */
public class DelLogData implements Serializable {

    private static final long serialVersionUID = -5427702214402561377L;

    /**
     * Id of the distributed events manager that wrote the record; toString prints it first.
     */
    final String demId;
    final DistributedEventsLogger.EventLoggerQuantity eventLoggerQuantity;
    final DistributedEventsLogger.EventLoggerType eventLoggerType;
    /**
     * A message or an EventData.
     */
    final Serializable data;

    public DelLogData(String demId, DistributedEventsLogger.EventLoggerQuantity eventLoggerQuantity,
            DistributedEventsLogger.EventLoggerType eventLoggerType, Serializable data) {
        this.demId = demId;
        this.eventLoggerQuantity = eventLoggerQuantity;
        this.eventLoggerType = eventLoggerType;
        // data is kept as given and sent with the record, so its content must be serializable as
        // well.
        this.data = data;
    }

    @Override
    public String toString() {
        return "DEM " + demId + ", " + eventLoggerType + " (" + eventLoggerQuantity + "): " + data;
    }
}
