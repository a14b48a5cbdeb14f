package cyvobex.simulation.timemanager.events;

import java.io.Serializable;

/**
 * Registration of a distributed events logger: the log records of the given type and quantity are sent to it.
 */
public class DelServiceData implements Serializable {

    private static final long serialVersionUID = 6180441230593154719L;

    /**
     * The logger receives its records on TOPIC_EVENT_LOGGER_DATA followed by this id.
     */
    final String loggerId;
    final DistributedEventsLogger.EventLoggerType eventLoggerType;
    final DistributedEventsLogger.EventLoggerQuantity eventLoggerQuantity;

    public DelServiceData(String loggerId, DistributedEventsLogger.EventLoggerType eventLoggerType,
            DistributedEventsLogger.EventLoggerQuantity eventLoggerQuantity) {
        this.loggerId = loggerId;
        this.eventLoggerType = eventLoggerType;
        this.eventLoggerQuantity = eventLoggerQuantity;
    }
}
