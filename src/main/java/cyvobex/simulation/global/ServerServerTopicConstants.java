package cyvobex.simulation.global;

/**
 * Names of the topics the agents of the simulation server talk through. The names ending with PREFIX are joined
 * with an identifier (an address, a server, a channel or a consumer id); no prefix is the start of another name.
 */
public final class ServerServerTopicConstants
{
    /**
     * Holds only constants and is never instantiated. The names are matched as strings across
     * platforms. Each PREFIX name ends with a colon and is followed by its identifier, e.g.
     * VISIBILITY_CRASH_UPDATE: followed by the container name. TOPIC_EVENT_LOGGER_DATA also ends
     * with a colon and is joined with an id. Since no name starts another one, a listener matching
     * by prefix never picks up a different topic.
     */
    private ServerServerTopicConstants()
    {
    }

    /**
     * Requests on the configuration subscription topics.
     */
    public static enum ConfigurationRequest
    {
        /**
         * Serialized by name in the topic content, so renaming a value breaks agents that still
         * use the old name.
         */
        subscribe, request, unsubscribe
    }

    /** An agent finished its initialization; the content is its name. */
    public static final String TOPIC_AGENT_INIT_COMPLETED = "AGENT_INIT_COMPLETED";
    /** All the agents and containers have to end. */
    public static final String TOPIC_KILL_ALL = "KILL_ALL";

    /** Asynchronous subscription of the configuration; the reason names the reply topic. */
    public static final String TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC = "SUBSCRIBE_CONFIGURATION_ASYNC";
    /** Reply topic of the asynchronous configuration subscription, joined with the address id. */
    public static final String TOPIC_CONFIGURATION_ASYNC_PREFIX = "CONFIGURATION_ASYNC:";
    /** The configuration was processed by the time manager. */
    public static final String TOPIC_CONFIGURATION_PROCESSED_ASYNC = "CONFIGURATION_PROCESSED_ASYNC";
    /** The processing of the configuration is completed. */
    public static final String TOPIC_CONFIGURATION_COMPLETED_ASYNC = "CONFIGURATION_COMPLETED_ASYNC";
    /** Synchronous (phased) configuration subscription requests. */
    public static final String TOPIC_SUBSCRIBE_CONFIGURATION_SYNC = "SUBSCRIBE_CONFIGURATION_SYNC";

    /** Requested simulation actions. */
    public static final String TOPIC_SIMULATION_ACTION = "SIMULATION_ACTION";
    /** Simulation time updates. */
    public static final String TOPIC_SIMULATION_TIME_UPDATE = "SIMULATION_TIME_UPDATE";
    /** Request for a simulation time update. */
    public static final String TOPIC_SIMULATION_TIME_UPDATE_REQUEST = "SIMULATION_TIME_UPDATE_REQUEST";
    /** Simulation speed changes. */
    public static final String TOPIC_SIMULATION_SPEED_CHANGED = "SIMULATION_SPEED_CHANGED";
    /** Simulation pause status changes. */
    public static final String TOPIC_SIMULATION_PAUSE_STATUS_CHANGED = "SIMULATION_PAUSE_STATUS_CHANGED";
    /** Request for resending the simulation status. */
    public static final String TOPIC_RESENT_SIMULATION_STATUS = "RESENT_SIMULATION_STATUS";
    /** Editing pause of the simulation. */
    public static final String TOPIC_EDITING_PAUSE = "EDITING_PAUSE";

    /** Processing of the data updates subscriptions, joined with the platform address id. */
    public static final String TOPIC_PROCESS_DATA_UPDATES_SUBSCRIPTIONS_PREFIX = "PROCESS_DATA_UPDATES_SUBSCRIPTIONS:";
    /** The data updates subscriptions were processed. */
    public static final String TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED = "DATA_UPDATES_SUBSCRIPTIONS_PROCESSED";

    /** Coordinated multi data exchange subscription requests, joined with the channel id. */
    public static final String TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX =
        "CMDE_SUBSCRIPTION_REQUEST:";
    /** Coordinated multi data exchange subscription acknowledgements, joined with the channel and consumer ids. */
    public static final String TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX =
        "CMDE_SUBSCRIPTION_PROCESSED:";
    /** Coordinated multi data exchange data processed notifications, joined with the channel id. */
    public static final String TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PROCESSED_PREFIX = "CMDE_DATA_PROCESSED:";
    /** Coordinated multi data exchange data, joined with the channel id. */
    public static final String TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PREFIX = "CMDE_DATA:";

    /** Entities info resend replies, joined with the platform address id. */
    public static final String TOPIC_ENTITIES_INFO_RESEND_PREFIX = "ENTITIES_INFO_RESEND:";
    /** Entities info resend requests. */
    public static final String TOPIC_ENTITIES_INFO_RESEND_REQ = "ENTITIES_INFO_RESEND_REQ";
    /** World partitions resend replies, joined with the platform address id. */
    public static final String TOPIC_WORLD_PARTITIONS_RESEND_PREFIX = "WORLD_PARTITIONS_RESEND:";
    /** World partitions resend requests. */
    public static final String TOPIC_WORLD_PARTITIONS_RESEND_REQ = "WORLD_PARTITIONS_RESEND_REQ";
    /** Positions resend replies, joined with the platform address id. */
    public static final String TOPIC_POSITIONS_RESEND_PREFIX = "POSITIONS_RESEND:";
    /** Positions resend requests, joined with the server id. */
    public static final String TOPIC_POSITIONS_RESEND_REQ_PREFIX = "POSITIONS_RESEND_REQ:";
    /** Distances resend replies, joined with the platform address id. */
    public static final String TOPIC_DISTANCES_RESEND_PREFIX = "DISTANCES_RESEND:";
    /** Distances resend requests, joined with the server id. */
    public static final String TOPIC_DISTANCES_RESEND_REQ_PREFIX = "DISTANCES_RESEND_REQ:";
    /** Position updates of a server, joined with the server id. */
    public static final String TOPIC_POSITION_UPDATE_PREFIX = "POSITION_UPDATE:";
    /** Position updates of a server at visio ticks, joined with the server id. */
    public static final String TOPIC_VISIO_POSITION_UPDATE_PREFIX = "VISIO_POSITION_UPDATE:";
    /** Distance updates of a server, joined with the server id. */
    public static final String TOPIC_DISTANCE_UPDATE_PREFIX = "DISTANCE_UPDATE:";
    /** Distance updates of a server at visio ticks, joined with the server id. */
    public static final String TOPIC_VISIO_DISTANCE_UPDATE_PREFIX = "VISIO_DISTANCE_UPDATE:";

    /** Requests for creating an entity; the content is an Object[]{EntityRecord, ContainerStartup}. */
    public static final String TOPIC_REQUEST_CREATE_ENTITY = "REQUEST_CREATE_ENTITY";
    /** Requests for removing an entity; the content is its name. */
    public static final String TOPIC_REQUEST_REMOVE_ENTITY = "REQUEST_REMOVE_ENTITY";
    /** The last entity of the simulation is gone. */
    public static final String TOPIC_NO_ENTITY_LOGGED = "NO_ENTITY_LOGGED";

    /** Registration of the visio containers at the sensor processors. */
    public static final String TOPIC_VISIO_CONTAINER_ADDRESS_RECEIVER = "VISIO_CONTAINER_ADDRESS_RECEIVER";
    /** Visio container addresses provided to the sensor processors. */
    public static final String TOPIC_VISIO_CONTAINER_ADDRESS_PROVIDER = "VISIO_CONTAINER_ADDRESS_PROVIDER";

    /** The event manager of the distributed events managers. */
    public static final String TOPIC_EVENT_MANAGER = "EVENT_MANAGER";
    /** System topic of a distributed events manager, joined with its id. */
    public static final String TOPIC_DEM_SYSTEM_PREFIX = "DEM_SYSTEM:";
    /** Data topic of a distributed events manager or a group, joined with its id. */
    public static final String TOPIC_DEM_DATA_PREFIX = "DEM_DATA:";
    /** Data topic of an events logger, joined with its id. */
    public static final String TOPIC_EVENT_LOGGER_DATA = "EVENT_LOGGER_DATA:";
    /** Change of the events log was processed. */
    public static final String TOPIC_CHANGE_EVENT_LOG_PROCESSED = "CHANGE_EVENT_LOG_PROCESSED";

    // --- configurator ---
    /** Requests for configuration files; the content is a list of paths, the reason names the reply topic. */
    public static final String TOPIC_CONFIGURATION_FILES_REQUEST = "CONFIGURATION_FILES_REQUEST";
    /** Requests for configuration objects; the content maps paths to class names, the reason names the reply topic. */
    public static final String TOPIC_CONFIGURATION_OBJECTS_REQUEST = "CONFIGURATION_OBJECTS_REQUEST";
    /** Replies to the configuration files and objects requests, joined with a request id. */
    public static final String TOPIC_CONFIGURATION_REPLY_PREFIX = "CONFIGURATION_REPLY:";


    // --- coordinated data exchange ---
    /** Coordinated data exchange subscription requests, joined with the channel id. */
    public static final String TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX =
        "CDE_SUBSCRIPTION_REQUEST:";
    /** Coordinated data exchange subscription acknowledgements, joined with the channel and consumer ids. */
    public static final String TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX =
        "CDE_SUBSCRIPTION_PROCESSED:";
    /** Coordinated data exchange data processed notifications, joined with the channel id. */
    public static final String TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PROCESSED_PREFIX = "CDE_DATA_PROCESSED:";
    /** Coordinated data exchange data, joined with the channel id. */
    public static final String TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PREFIX = "CDE_DATA:";
    /** Coordinated data exchange notifications that all consumers processed the data, joined with the channel id. */
    public static final String TOPIC_COORDINATED_DATA_EXCHANGE_ALL_PROCESSED_PREFIX = "CDE_ALL_PROCESSED:";


    // --- time manager ---
    /** Reply topic of the events log change requests of an events logger, joined with its id. */
    public static final String TOPIC_EVENT_LOGGER_CHANGE_PREFIX = "EVENT_LOGGER_CHANGE:";


    // --- simulation manager ---
    /** Control of a simulated entity, joined with its container name: a sensor registration or a behaviour command. */
    public static final String TOPIC_ENTITY_CONTROL_PREFIX = "ENTITY_CONTROL:";
    /** A DES server started, its init is done; the content is its id. */
    public static final String TOPIC_DES_CREATED = "DES_CREATED";
    /** Load of a DES server in a time tick, sent once its tick is done; the content is a ServerLoad, the reason the
     * time of the tick. */
    public static final String TOPIC_DES_LOAD = "DES_LOAD";
    /** Start of an entity behaviour on a DES server, joined with the server id; the content is the EntityRecord. */
    public static final String TOPIC_DES_START_ENTITY_PREFIX = "DES_START_ENTITY:";
    /** The behaviour of an entity is started; the content is a Boolean success, the reason the container name. */
    public static final String TOPIC_DES_ENTITY_STARTED = "DES_ENTITY_STARTED";
    /** Removal of an entity from a DES server, joined with the server id; the content is the container name. */
    public static final String TOPIC_DES_REMOVE_ENTITY_PREFIX = "DES_REMOVE_ENTITY:";
    /** Marking of a DES server for removal, joined with the server id. */
    public static final String TOPIC_DES_MARK_FOR_REMOVAL_PREFIX = "DES_MARK_FOR_REMOVAL:";
    /** A DES server is marked for removal; the content is its id. */
    public static final String TOPIC_DES_MARKED_FOR_REMOVAL = "DES_MARKED_FOR_REMOVAL";
    /** A DES server marked for removal has no entity left; the content is its id. */
    public static final String TOPIC_DES_READY_FOR_REMOVAL = "DES_READY_FOR_REMOVAL";
    /** Positions of the entities of a DES server for its neighbour servers, joined with the server id; the content
     * is an Object[]{Long time, LinkedHashMap of the positions by entity id, ArrayList of the EntityRecords}. */
    public static final String TOPIC_DES_POSITIONS_PREFIX = "DES_POSITIONS:";
    /** Visibility and crash changes for a visio container, joined with its container name. */
    public static final String TOPIC_VISIBILITY_CRASH_UPDATE_PREFIX = "VISIBILITY_CRASH_UPDATE:";
    /** An entity migrating to a DES server, joined with the server id; the content is an Object[]{EntityRecord,
     * byte[] externalized behaviour, ArrayList of its sensors, VisibilityCrashRecord, last position}. */
    public static final String TOPIC_DES_MIGRATE_ENTITY_PREFIX = "DES_MIGRATE_ENTITY:";
    /** An entity migrated to another DES server; the content is the id of that server, the reason the container
     * name. */
    public static final String TOPIC_DES_ENTITY_MIGRATED = "DES_ENTITY_MIGRATED";


    // --- scenario manager ---


}
