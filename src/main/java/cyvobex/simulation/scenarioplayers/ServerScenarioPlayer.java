/*
 * Runs a scenario as a TCP server that simulation entities connect to and control. When a scenario
 * starts in normal (not fast) mode with a valid configuration, the server binds a ServerSocket on
 * the configured address and port. A background thread accepts connections and hands each socket
 * to its own ServerSocketProcessor thread. Each processor reads length-prefixed command frames,
 * decodes them through the CommandFactory and answers create-entity requests by registering the
 * entity with the ScenarioControl. configurationUpdated must run before startScenario, because it
 * sets the address, port, entity limit and type descriptors. Logged processors share one list,
 * guarded by synchronizing on that list.
 */
package cyvobex.simulation.scenarioplayers;

import aglobe.util.AglobeXMLtools;
import aglobe.util.Logger;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.EntityType;
import cyvobex.simulation.ontology.VisibilityCategory;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;
import cyvobex.simulation.scenariomanager.ScenarioControl;
import cyvobex.simulation.scenariomanager.ScenarioPlayer;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ServerScenarioPlayer is responsible to implement entity driven simulation.
 * After start of the simulation it creates ServerSocket, accepts connecting
 * entities and processes their commands.
 *
 */
public class ServerScenarioPlayer implements ScenarioPlayer {
    private static final String CONF_PARAM_ADDRESS = "ADDRESS";

    private static final String CONF_PARAM_PORT = "PORT";

    /**
     * Maximal number of entities to be connected; when all of them are
     * connected, they are notified.
     */
    private static final String CONF_PARAM_NUM_OF_ENTITIES = "NUM_OF_ENTITIES";

    /**
     * A default port on which the server socket should be opened.
     *
     */
    private static final int DEFAULT_PORT = 22300;

    /**
     * GUI text field param for setting up the VisibilityCategory selection for
     * the client.
     */
    private static final String CONF_PARAM_STRING_USE_VISIBILITY_CATEGORY = "USE_VISIBILITY_CATEGORY";

    /**
     * Set by setScenarioControl; it must be set before configurationUpdated, because confFailed
     * logs through it.
     */
    public ScenarioControl scenarioControl;

    /**
     * Flag if there's something wrong in the configuration
     *
     */
    private boolean configurationFailed = false;

    /**
     * Volatile because the accept thread polls it; clearing it lets that loop end once the socket
     * is closed.
     */
    private volatile boolean started = false;

    private ServerSocket serverSocket;

    private InetAddress localAddress;

    private int port;
    /**
     * Maximum number of logged entities, or -1 when not configured; a value of 0 or less disables
     * the limit check in createEntityCmd.
     */
    private int totalEntities;

    /**
     * Processors whose entity was created successfully; every access synchronizes on this list.
     */
    private List<ServerSocketProcessor> loggedEntities = new LinkedList<>();

    CommandFactory commandFactory = new CommandFactory();

    /**
     * Descriptors keyed by entity type name, rebuilt on every configuration update and looked up
     * by createEntity.
     */
    Map<String, EntityTypeDescriptor> entityTypes = new HashMap<>();

    /**
     * The last simulation time reported to the player; -1 until the first
     * update.
     */
    public long currentTime = -1;

    /**
     * Holds only the most recently accepted processor; each accept overwrites it.
     */
    private ServerSocketProcessor socketListener;

    /**
     * Marks the configuration as failed, so that startScenario and resetOfScenario return early,
     * and ends a scenario that is already running.
     */
    private void confFailed(String err) {
        scenarioControl.logSevere(err);
        configurationFailed = true;

        if (started) {
            scenarioControl.endOfScenario(this);
            started = false;
        }
    }

    /**
     * Adds the specified command to the list of commands available to the player.
     *
     * @param command
     */
    public void addCommand(Command command) {
        commandFactory.addCommand(command);
    }

    /**
     * Applies configuration to be used in all simulation entities. In the case of
     * a missing or invalid parameter, the configuration is marked as failed and a
     * running scenario is ended.
     */
    @Override
    public void configurationUpdated(Configuration newConfiguration,
                                     HashMap<String, String> paramsString, HashMap<String, Double> paramsDouble,
                                     HashMap<String, Integer> paramsInteger, HashMap<String, Boolean> paramsBoolean,
                                     HashMap<String, Long> paramsLong, HashMap<String, InputStream> files,
                                     HashMap<String, Object> objects) {

        // Cleared first so that a corrected configuration lifts an earlier failure.
        configurationFailed = false;

        String address = paramsString.get(CONF_PARAM_ADDRESS);
        if (address == null) {
            confFailed("No address provided: " + CONF_PARAM_ADDRESS);
            return;
        }
        try {
            // Accepts a host name or an IP literal; a name that cannot be resolved fails the
            // configuration.
            localAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            confFailed("Incorrect IP address: " + address);
            return;
        }

        // The port falls back to 22300 when it is absent.
        Integer value = paramsInteger.get(CONF_PARAM_PORT);
        if (value != null)
            port = value;
        else
            port = DEFAULT_PORT;

        value = paramsInteger.get(CONF_PARAM_NUM_OF_ENTITIES);
        if (value != null) {
            totalEntities = value;
        } else {
            // -1 means there is no entity limit and no all-connected notification is sent, since
            // the list size never equals -1.
            totalEntities = -1;
        }

        synchronized (loggedEntities) {
            // Iterates over an array copy because disconnect calls entityLoggedOut, which removes
            // from this list; the lock is reentrant, so that nested synchronized block does not
            // block.
            for (ServerSocketProcessor processor : loggedEntities.toArray(new ServerSocketProcessor[0]))
                processor.disconnect();
            loggedEntities.clear();
        }

        // Decode the selected visibility category from the configuration. The
        // string should contain a name of one of the defined VisibilityCategory
        // in the configuration.
        String useVisibilityCategory = paramsString
                .get(CONF_PARAM_STRING_USE_VISIBILITY_CATEGORY);
        if (useVisibilityCategory == null) {
            confFailed("No specification which visibility category should be used: "
                    + CONF_PARAM_STRING_USE_VISIBILITY_CATEGORY);
            return;
        }
        VisibilityCategory visibilityCategory = null;
        // If no category has the requested name, visibilityCategory stays null and the descriptors
        // are built with null.
        for (VisibilityCategory vc : newConfiguration.getVisibilityCategory()) {
            if (useVisibilityCategory.equals(vc.getName())) {
                visibilityCategory = vc;
                break;
            }
        }

        // For each entity type store its descriptor built for the selected
        // VisibilityCategory.
        entityTypes.clear();
        // If one descriptor throws, the map keeps the descriptors built before it and the
        // configuration is marked failed.
        try {
            for (EntityType et : newConfiguration.getEntityType()) {
                entityTypes.put(et.getName(), new EntityTypeDescriptor(
                        scenarioControl, et, visibilityCategory));
            }
        } catch (Exception e) {
            e.printStackTrace();
            confFailed("Cannot create entity type descriptor: " + e);
        }
    }

    @Override
    public void postRegister() {
    }

    @Override
    public void dispose() {
        // Clears started before closing, so the SocketException that the close raises in a blocked
        // accept ends the loop without being printed.
        started = false;
        if (serverSocket != null)
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endOfScenario(long endTime) {
        // resetOfScenario skips dispose when the configuration failed, so the socket is closed
        // here again to cover that case; closing an already closed ServerSocket has no effect.
        resetOfScenario();
        if (serverSocket != null)
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetOfScenario() {
        if (configurationFailed) {
            return;
        }
        // closes the server socket too, so that the next start can bind the port again
        dispose();
    }

    @Override
    public void setScenarioControl(ScenarioControl scenarioControl, String name) {
        this.scenarioControl = scenarioControl;
    }

    @Override
    public void simulationTimestampUpdated(long time) {
        currentTime = time;
    }

    @Override
    public void startReplay(long startTime) {
        // Replay is not supported, so the scenario is ended at once.
        scenarioControl.endOfScenario(this);
    }

    @Override
    public void startScenario(long startTime, boolean fastSimulation) {
        // Fast simulation is not supported, so the scenario is ended immediately.
        if (fastSimulation) {
            scenarioControl.endOfScenario(this);
            return;
        }
        if (configurationFailed) {
            return;
        }
        // Set before the socket opens so that the accept loop started inside openServerSocket
        // runs.
        started = true;

        // Opens the server socket and waits for clients
        try {
            openServerSocket();
        } catch (IOException e) {
            Logger.logSevere("Server player cannot open the socket: "
                    + e.toString());
            started = false;
            scenarioControl.endOfScenario(this);
        }
    }

    /**
     * Opens a server socket with the role of handling client (aka entity)
     * connections. Each new connected simulation entity is processed in newly
     * started thread, thus can directly control the simulation without
     * considering another entities.
     *
     * @throws IOException
     */
    private void openServerSocket() throws IOException {
        scenarioControl.logInfo("Starting ServerScenarioPlayer server.");
        // Binds with a connection backlog of 10 on the configured local address.
        serverSocket = new ServerSocket(port, 10, localAddress);

        // accept the clients in a background thread
        Thread serverThread = new Thread() {
            @Override
            public void run() {
                acceptClientRequests();
            }
        };
        serverThread.start();
    }

    private void acceptClientRequests() {
        Logger.logInfo("ServerScenarioPlayer acceptClientRequests");
        // Runs until dispose or a failure clears started; an accept error while still started is
        // printed and the loop continues.
        while (started) {
            try {
                // Each accepted socket gets its own thread, so a slow or blocked client does not
                // hold up accepting others.
                socketListener = getServerSocketProcessor(serverSocket.accept());
                socketListener.start();
            } catch (IOException e) {
                if (started)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Factory hook so that subclasses can supply their own processor, for example one that handles
     * more command ids in process.
     */
    protected ServerSocketProcessor getServerSocketProcessor(Socket socket) {
        return new ServerSocketProcessor(socket);
    }

    private void entityLoggedIn(ServerSocketProcessor processor) {
        synchronized (loggedEntities) {
            loggedEntities.add(processor);
        }
    }

    private void entityLoggedOut(ServerSocketProcessor processor) {
        synchronized (loggedEntities) {
            loggedEntities.remove(processor);
        }
    }

    /**
     * Per-connection thread that reads one command at a time and writes replies whose headers
     * carry its own increasing sequence numbers.
     */
    protected class ServerSocketProcessor extends Thread {
        private static final short CURRENT_VERSION = 1;

        private final Socket socket;
        protected String entityId = null;

        private boolean isEntityLogged;
        /**
         * Sequence number for outgoing replies, starting at 0 and incremented for each reply sent.
         */
        private int sequenceNum;

        public ServerSocketProcessor(Socket socket) {
            isEntityLogged = false;
            sequenceNum = 0;
            this.socket = socket;
        }

        /**
         * Receives next command from the socket and processes it, until the
         * connection fails.
         */
        @Override
        public void run() {
            // Any exception (a malformed frame, an unknown command, a refused entity or a closed
            // socket) ends the connection. The entity is removed from the scenario if it was
            // logged, and the socket is closed.
            while (true) {
                try {
                    // DataInputStream does not buffer, so rewrapping the socket stream on each
                    // pass loses no bytes between commands.
                    DataInputStream stream = new DataInputStream(socket.getInputStream());

                    CommandHeader commandHeader = new CommandHeader(stream);
                    // The whole body is read before decoding, so the command parser reads from
                    // memory and cannot consume bytes of the next frame.
                    byte buf[] = readMessageBody(stream, commandHeader.length); // read the rest of the message
                    Command command = commandFactory.readCommand(
                            commandHeader.commandNum, new DataInputStream(
                                    new ByteArrayInputStream(buf)));
                    process(commandHeader, command);
                } catch (Exception e) {
                    Logger.logFine("Removing entity: " + entityId);

                    if (isEntityLogged)
                        scenarioControl.removeEntity(this.entityId);
                    disconnect();
                    dispose();
                    return;
                }
            }
        }

        private byte[] readMessageBody(DataInputStream stream, int messageLength)
                throws IOException {
            // The declared length includes 8 bytes that are not part of the body; for example,
            // length 20 gives a 12-byte body. A length below 8 is rejected.
            if (messageLength < 8) {
                throw new IOException("Invalid message length: " + messageLength);
            }
            int remaining = messageLength - 8;
            byte[] chunk = new byte[8192];
            // Initial capacity is capped at 8192, so a large declared length does not allocate its
            // full size up front.
            ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(remaining, chunk.length));
            while (remaining > 0) {
                // A read may return fewer bytes than asked, so the loop continues until nothing
                // remains; for example, length 20008 takes at least three reads of up to 8192
                // bytes. A result of -1 means the stream ended early.
                int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                body.write(chunk, 0, n);
                remaining -= n;
            }
            return body.toByteArray();
        }

        /**
         * Processes the specified command according to its id and creates an
         * appropriate reply.
         *
         * @param commandHeader
         * @param command
         * @throws IOException
         */
        protected void process(CommandHeader commandHeader, Command command)
                throws IOException {

            // Dispatches on the command id; an unhandled id throws, and run then drops the
            // connection.
            switch (command.getCommandId()) {
                case CommandAck.COMMAND_ID:
                    ackCmd(commandHeader, ((CommandAck) command).seqNum);
                    break;
                case CommandNack.COMMAND_ID:
                    nackCmd(commandHeader, ((CommandNack) command).seqNum,
                            ((CommandNack) command).reason);
                    break;
                case CommandCreateEntity.COMMAND_ID:
                    createEntityCmd(commandHeader, ((CommandCreateEntity) command).id,
                            ((CommandCreateEntity) command).type);
                    break;

                default:
                    throw new UnsupportedOperationException("Command "
                            + command.getCommandId() + " cannot be processed!");
            }
        }

        /**
         * Acks and nacks from clients are accepted and ignored.
         */
        public void ackCmd(CommandHeader commandHeader, int seqNum) {
            // Do nothing.
        }

        public void nackCmd(CommandHeader commandHeader, int seqNum,
                            String reason) {
            // Do nothing.
        }

        /**
         * Creates a new entity connected to the server.
         *
         * @param commandHeader
         * @param id
         * @param type
         * @throws IOException
         */
        public void createEntityCmd(CommandHeader commandHeader, String id,
                                    String type) throws IOException {
            // The whole creation runs under the list lock, so the limit check, the add and the
            // all-connected check are atomic across processors.
            synchronized (loggedEntities) {
                // With totalEntities 3 and three entities logged, a fourth request gets a nack,
                // and the exception makes run close its connection.
                if (totalEntities > 0 && loggedEntities.size() >= totalEntities) {
                    sendNack(commandHeader, "Too many entities logged in!");
                    throw new IllegalStateException("Too many entities logged in!");
                }

                this.entityId = id;
                // createEntity catches its own failures and disconnects instead of throwing.
                createEntity(id, type);

                sendAck(commandHeader);

                // Tells the client the current simulation time, which is -1 if no timestamp has
                // arrived yet.
                sendTimeSync();

                // For example, with a limit of 3, the third successful login makes the size 3, and
                // all three logged processors get the all-connected message.
                if (loggedEntities.size() == totalEntities) {
                    for (ServerSocketProcessor proc : loggedEntities)
                        proc.sendAllConnected();
                }
            }
        }

        private void sendTimeSync() throws IOException {
            sendReply(new CommandTimeSync(currentTime));
        }

        public void sendAllConnected() throws IOException {
            sendReply(new CommandAllConnected(currentTime));
        }

        protected void sendAck(CommandHeader commandHeader) throws IOException {
            sendReply(new CommandAck(commandHeader.seqNum));
        }

        protected void sendNack(CommandHeader commandHeader, String reason)
                throws IOException {
            sendReply(new CommandNack(commandHeader.seqNum, reason));
        }

        /**
         * The body is serialized first so that its size is known for the header: an int length of
         * 8 plus the body size, the int sequence number, the short command id and the short
         * protocol version, followed by the body.
         */
        protected void sendReply(Command reply) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            reply.write(new DataOutputStream(buffer));

            DataOutputStream out = new DataOutputStream(
                    socket.getOutputStream());
            out.writeInt(8 + buffer.size());
            out.writeInt(sequenceNum++);
            out.writeShort(reply.getCommandId());
            out.writeShort(CURRENT_VERSION);
            out.write(buffer.toByteArray());
        }

        private void createEntity(final String id, String type) {
            try {
                Logger.logFine("Creating entity: " + id + ", type: " + type);
                // The descriptor is cloned so each entity gets its own copy; a null result is
                // reported as an unknown type and leads to a disconnect.
                final EntityTypeDescriptor etd = (EntityTypeDescriptor) AglobeXMLtools.cloneSerializable(entityTypes
                        .get(type));
                if (etd == null)
                    throw new Exception("Unknown entity type: " + type);
                // Only the id and the descriptor are filled in; the numeric field is 0 and the
                // rest are null.
                EntityRecord er = new EntityRecord(id, //
                        etd, //
                        0, //
                        null, //
                        null, //
                        null, //
                        null, //
                        null, //
                        null, null);

                scenarioControl.createNewEntity(er, null);

                // handle logout
                scenarioControl.getDataUpdatesSubscriptionManager()
                        .subscribeEntitiesInfo(new EntitiesInfoListener() {
                            @Override
                            public void entityLogin(EntityRecord entityRecord) {
                            }

                            @Override
                            public void entityLogout(EntityRecord entityRecord) {
                                // Closes this connection when the entity logged out from the
                                // scenario is the one this processor created.
                                if (entityRecord.containerName.equals(id)) {
                                    disconnect();
                                }
                            }

                            @Override
                            public void addEvent(Runnable e) {
                                // Listener events are queued on the owner agent of the scenario
                                // control.
                                scenarioControl.getOwnerAgent().addEvent(e);
                            }

                        });

                // Registered only after creation and subscription succeed; isEntityLogged then
                // tells run to remove the entity when the connection is lost.
                entityLoggedIn(this);

                isEntityLogged = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Fails, disconnect the entity.
                scenarioControl.logSevere("Cannot start new entity: "
                        + ex.toString());
                disconnect();
            }

        }

        /**
         * May be called more than once, from run, the logout listener or a reconfiguration;
         * removing an absent processor changes nothing. Closing the socket makes a blocked read in
         * run throw, which ends the thread.
         */
        public void disconnect() {
            isEntityLogged = false;
            entityLoggedOut(this);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Empty hook that run calls after disconnecting, for subclasses to release their own
         * resources.
         */
        protected void dispose() {
        }
    }
}
