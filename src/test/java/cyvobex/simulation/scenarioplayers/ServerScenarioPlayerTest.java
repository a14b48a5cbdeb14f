/*
 * Drives ServerScenarioPlayer over real TCP sockets on loopback with four players: server, limited
 * to one entity on port; server2, without a limit on port2; an EntitiesNumberScenarioPlayer whose
 * drawing is parsed into counts; and the recording player. The tests run in name order and share
 * the sockets and counters kept in static fields, so each step relies on the state the earlier
 * ones left. Clients speak a length-prefixed binary frame, built by connect and parsed by read.
 */
package cyvobex.simulation.scenarioplayers;

import static cyvobex.simulation.scenariomanager.ScenarioTestSupport.*;
import static cyvobex.simulation.simulationmanager.SimulationFixture.listen;
import static cyvobex.simulation.simulationmanager.SimulationFixture.on;
import static cyvobex.simulation.simulationmanager.SimulationFixture.shell;
import static cyvobex.simulation.simulationmanager.SimulationFixture.waitFor;
import static org.junit.Assert.*;

import aglobe.platform.Platform;

import cyvobex.simulation.global.Constants.RequestedAsynchronousSimulationAction;
import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.scenariomanager.RecordingPlayer;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run of the server player (NUM_OF_ENTITIES 1) and of one without a limit, with the entity counter; the steps
 * build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerScenarioPlayerTest
{
    private static int port;
    private static int port2;
    /**
     * Clients kept open between tests: a from b_ to d_, and c from e_ until the reset in f_.
     */
    private static Socket a;
    private static Socket c;
    /**
     * Contents of every remove request, recorded from the start of the platform.
     */
    private static Queue<Object> removed;
    /**
     * Latest text of the entnum drawing, written by the viewer handler and polled by the tests.
     */
    private static volatile String counts;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        // Binding to port 0 finds two free ports. The sockets are closed again before the players
        // bind those ports.
        try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0)) {
            port = free.getLocalPort();
            port2 = free2.getLocalPort();
        }
        // The leading > closes the SimulationScenario start tag that start opens, since this
        // scenario has no attributes.
        start(">"
                + "<UserScenario Name=\"server\" DefClass=\"" + ServerScenarioPlayer.class.getName() + "\">"
                + "<Param Name=\"ADDRESS\" Type=\"String\" Value=\"127.0.0.1\"/>"
                + "<Param Name=\"PORT\" Type=\"Integer\" Value=\"" + port + "\"/>"
                + "<Param Name=\"NUM_OF_ENTITIES\" Type=\"Integer\" Value=\"1\"/>"
                + "<Param Name=\"USE_VISIBILITY_CATEGORY\" Type=\"String\" Value=\"vc\"/></UserScenario>"
                + "<UserScenario Name=\"server2\" DefClass=\"" + ServerScenarioPlayer.class.getName() + "\">"
                + "<Param Name=\"ADDRESS\" Type=\"String\" Value=\"127.0.0.1\"/>"
                + "<Param Name=\"PORT\" Type=\"Integer\" Value=\"" + port2 + "\"/>"
                + "<Param Name=\"USE_VISIBILITY_CATEGORY\" Type=\"String\" Value=\"vc\"/></UserScenario>"
                + "<UserScenario Name=\"entnum\" DefClass=\"" + EntitiesNumberScenarioPlayer.class.getName() + "\"/>"
                + "<UserScenario Name=\"rec\" DefClass=\"" + RecordingPlayer.class.getName() + "\"/>");
        removed = listen(ServerServerTopicConstants.TOPIC_REQUEST_REMOVE_ENTITY);
        // a viewer of the layer entnum: current and total count of the last drawing
        on("entnum-viewer", (topic, content) -> {
            // The second element of the content is the drawing, and a null drawing leaves counts
            // unchanged. Its texts are joined by spaces, which gives strings such as current
            // entities: 1 total entities: 1.
            OrthoScreenGraphics g = (OrthoScreenGraphics) ((Object[]) content)[1];
            if (g != null) {
                StringBuilder texts = new StringBuilder();
                ((GroupGraphics) g.child).getChilds().forEach(
                        t -> texts.append(((TextGraphics) ((TransformGraphics) t).child).text).append(' '));
                counts = texts.toString().trim();
            }
        });
        // Waiting for rec's postRegister lets the configuration reach the players before any test
        // runs.
        waitFor("configured", () -> RecordingPlayer.PLAYERS.containsKey("rec")
                && RecordingPlayer.PLAYERS.get("rec").postRegistered);
        // Asks for the drawing of the layer entnum. The reason entnum-viewer is the topic the
        // handler above is subscribed to.
        shell.sendTopic(VisualModule.TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX + "entnum" + VisualModule.ALL_SUFFIX, "true",
                "entnum-viewer");
    }

    @AfterClass
    public static void stopPlatform()
    {
        Platform.shutdown();
    }

    @Test
    public void a_planPhaseEndsAndEveryPlayerIsTold() throws Exception
    {
        RecordingPlayer rec = RecordingPlayer.PLAYERS.get("rec");
        // The recording player ends its run as soon as it starts, so both the start and the end
        // can be waited for through its counters.
        request(RequestedExclusiveSynchronousSimulationAction.rsaStartPlanPhase, () -> rec.starts == 1);
        // the player after the server player is told of the end too
        request(RequestedExclusiveSynchronousSimulationAction.rsaEndOfScenario, () -> rec.ends > 0);
    }

    @Test
    public void b_clientGetsAckTimeSyncAndAllConnected() throws Exception
    {
        // starts reaches 2 because a_ has already started the plan phase once.
        request(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario,
                () -> RecordingPlayer.PLAYERS.get("rec").starts == 2);
        a = connect("a");
        // Each reply is read as a command id plus the first payload value. The first reply echoes
        // the seqNum 77 that connect sent.
        assertArrayEquals(new long[] {1, 77}, read(a));
        assertEquals(11, read(a)[0]);
        assertEquals(12, read(a)[0]);
    }

    @Test
    public void c_clientOverTheLimitGetsNackAndIsDisconnected() throws Exception
    {
        // server allows one entity and a is still connected, so b is refused: it gets a reply with
        // id 2 echoing 77, then end of stream.
        try (Socket b = connect("b")) {
            assertArrayEquals(new long[] {2, 77}, read(b));
            assertDisconnected(b);
        }
    }

    @Test
    public void d_closedClientRemovesItsEntity() throws Exception
    {
        // the entity is created with the tick after the Ack; closed before it, it is only taken out of the queue
        waitFor("entity a logged in", () -> "current entities: 1 total entities: 1".equals(counts));
        // Closing only after the login is seen makes the server remove a real entity rather than
        // only a queued one.
        a.close();
        waitFor("entity a removed", () -> removed.contains("a"));
    }

    @Test
    public void e_layerEntnumShowsCurrentAndTotalCounts() throws Exception
    {
        // a is gone, so the one-entity limit of server admits c, while the total keeps counting a.
        c = connect("c");
        assertArrayEquals(new long[] {1, 77}, read(c));
        assertEquals(11, read(c)[0]);
        assertEquals(12, read(c)[0]);
        waitFor("counts after two logins and one logout", () -> "current entities: 1 total entities: 2".equals(counts));
    }

    @Test
    public void f_resetThenStartAcceptsClientsAgain() throws Exception
    {
        RecordingPlayer rec = RecordingPlayer.PLAYERS.get("rec");
        request(RequestedExclusiveSynchronousSimulationAction.rsaReset, () -> rec.resets == 1);
        assertDisconnected(c);
        // Polls until a connect is refused. A successful connect, or any other IOException such as
        // a timeout, counts as still listening.
        waitFor("no more listening after the reset", () -> {
            try {
                open().close();
                return false;
            } catch (ConnectException e) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // starts is 3 after the plan phase in a_ and the start in b_. connect retries until the
        // port listens again.
        request(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario, () -> rec.starts == 3);
        assertArrayEquals(new long[] {1, 77}, read(connect("d")));
    }

    @Test
    public void g_configurationUpdateDisconnectsEveryClient() throws Exception
    {
        // server2 has no NUM_OF_ENTITIES, so both clients are accepted.
        Socket e = connect("e", "void", port2);
        Socket f = connect("f", "void", port2);
        assertArrayEquals(new long[] {1, 77}, read(e));
        assertArrayEquals(new long[] {1, 77}, read(f));
        assertEquals(11, read(e)[0]);
        assertEquals(11, read(f)[0]);
        // A configuration sync request with the reason SCM; e and f must then both be closed by
        // the server.
        shell.sendTopic(ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC,
                ServerServerTopicConstants.ConfigurationRequest.request, "SCM");
        assertDisconnected(e);
        assertDisconnected(f);
    }

    @Test
    public void h_clientOfAnUnknownTypeGetsNoAckAndIsDisconnected() throws Exception
    {
        // An unknown entity type gets no reply at all: the first read already meets end of stream.
        try (Socket g = connect("g", "unknown", port2)) {
            assertDisconnected(g);
        }
    }

    @Test
    public void i_clientClosedBeforeTheNextTickLeavesNoEntity() throws Exception
    {
        Queue<Object> created = listen(ServerServerTopicConstants.TOPIC_REQUEST_CREATE_ENTITY);
        // Time of the last simulation tick seen. After the pause no ticks come, so 500 ms without
        // one means the pause has taken effect.
        AtomicLong lastTick = new AtomicLong(System.currentTimeMillis());
        on(ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE,
                (t, time) -> lastTick.set(System.currentTimeMillis()));
        shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                RequestedAsynchronousSimulationAction.raaPause);
        waitFor("paused", () -> System.currentTimeMillis() - lastTick.get() > 500);
        try (Socket p = connect("p", "void", port2)) {
            assertArrayEquals(new long[] {1, 77}, read(p));
            assertEquals(11, read(p)[0]);
            // p closes its side while the simulation is paused, before any tick could turn its
            // queued login into an entity.
            p.shutdownOutput();
            assertDisconnected(p);
        }
        shell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                RequestedAsynchronousSimulationAction.raaUnpause);
        // q serves as a marker that ticks run again and queued logins are being processed.
        try (Socket q = connect("q", "void", port2)) {
            assertArrayEquals(new long[] {1, 77}, read(q));
            waitFor("q created", () -> created.stream().anyMatch(c -> "q".equals(name(c))));
        }
        // p would have been created before q
        assertFalse(created.stream().anyMatch(c -> "p".equals(name(c))));
    }

    /** The entity name of a create request. */
    private static String name(Object request)
    {
        // The content of a create request is an array whose first element is the EntityRecord.
        return ((EntityRecord) ((Object[]) request)[0]).containerName;
    }

    /** Connects (retrying until the player listens) and sends CreateEntity(id, "void") with seqNum 77. */
    private static Socket connect(String id) throws Exception
    {
        return connect(id, "void", port);
    }

    private static Socket connect(String id, String type, int toPort) throws Exception
    {
        Socket s = null;
        // Retries every 20 ms for up to 10 s while the player is not yet listening, then rethrows
        // the last failure. The sleep in the loop update also runs once after the successful
        // connect.
        for (long end = System.currentTimeMillis() + 10000; s == null; Thread.sleep(20)) {
            try {
                s = open(toPort);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        // A 10 s read timeout makes a silent server fail the test with SocketTimeoutException
        // instead of hanging it.
        s.setSoTimeout(10000);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        // Each string is sent as its UTF-8 byte count, written as an int, followed by the bytes.
        for (String v : new String[] {id, type}) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            p.writeInt(bytes.length);
            p.write(bytes);
        }
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The length counts the 8 header bytes after it plus the payload. For id a and type void
        // the payload is 4 + 1 + 4 + 4 = 13 bytes, so 21 is sent.
        out.writeInt(8 + payload.size());
        out.writeInt(77);
        out.writeShort(3);
        out.writeShort(1);
        payload.writeTo(out);
        out.flush();
        return s;
    }

    private static Socket open() throws IOException
    {
        return open(port);
    }

    private static Socket open(int toPort) throws IOException
    {
        Socket s = new Socket();
        // A 1 s connect timeout keeps the refused-connection polling in f_ short.
        s.connect(new InetSocketAddress("127.0.0.1", toPort), 1000);
        return s;
    }

    /** Reads one message: the command id and the first value of its payload (int, or long when 8 bytes). */
    private static long[] read(Socket s) throws IOException
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Mirrors the frame of connect: the length, a skipped int, the command id, a skipped
        // short, then length - 8 body bytes. readFully waits for the whole body and throws
        // EOFException if the stream ends first.
        int length = in.readInt();
        in.readInt();
        short command = in.readShort();
        in.readShort();
        byte[] body = new byte[length - 8];
        in.readFully(body);
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        // An 8-byte body is taken as one long; any other body is read from its leading int, so an
        // int followed by a string yields the int.
        return new long[] {command, body.length == 8 ? b.readLong() : b.readInt()};
    }

    private static void assertDisconnected(Socket s) throws IOException
    {
        // End of stream counts as disconnected. A successful read fails the test, and any other
        // IOException propagates.
        try {
            read(s);
            fail("still connected");
        } catch (EOFException e) {
            // closed by the server
        }
    }
}
