/*
 * Round-trips the scenario player commands through a byte buffer. Each command writes itself to a
 * DataOutputStream, and CommandFactory reads it back by the command id the test passes in. The
 * Tools helpers for lists, points and booleans are checked too, including a list whose elements
 * pick their type from an array of prototypes.
 */
package cyvobex.simulation.scenarioplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * The binary commands of the scenario players and the helpers they are written with.
 */
public class CommandProtocolTest
{
    /**
     * Writes the items back to back into one buffer, so the reads must follow the same order and
     * each read must consume exactly what its write produced.
     */
    private static DataInputStream written(Exportable... items) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Exportable item : items)
        {
            item.write(out);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void eachCommandReadsBackThroughTheFactory() throws IOException
    {
        CommandFactory factory = new CommandFactory();
        // The nulls check that an absent reason and an absent id come back as null.
        DataInputStream in = written(new CommandAck(77), new CommandNack(5, "busy"), new CommandNack(6, null),
            new CommandCreateEntity("car1", "Car"), new CommandCreateEntity(null, "Car"), new CommandTimeSync(1234L),
            new CommandAllConnected(99L));

        assertEquals(77, ((CommandAck)factory.readCommand(CommandAck.COMMAND_ID, in)).seqNum);
        CommandNack nack = (CommandNack)factory.readCommand(CommandNack.COMMAND_ID, in);
        assertEquals(5, nack.seqNum);
        assertEquals("busy", nack.reason);
        assertNull(((CommandNack)factory.readCommand(CommandNack.COMMAND_ID, in)).reason);
        CommandCreateEntity create = (CommandCreateEntity)factory.readCommand(CommandCreateEntity.COMMAND_ID, in);
        assertEquals("car1", create.id);
        assertEquals("Car", create.type);
        create = (CommandCreateEntity)factory.readCommand(CommandCreateEntity.COMMAND_ID, in);
        assertNull(create.id);
        assertEquals("Car", create.type);
        assertEquals(1234L, ((CommandTimeSync)factory.readCommand(CommandTimeSync.COMMAND_ID, in)).time);
        assertEquals(99L, ((CommandAllConnected)factory.readCommand(CommandAllConnected.COMMAND_ID, in)).time);
        // An id with no command yields null.
        assertNull(factory.readCommand((short)42, in));
    }

    @Test
    public void toolsWriteListsPointsAndBooleans() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Tools.writeList(out, Arrays.asList(new CommandAck(1), new CommandAck(2)));
        // A null list reads back as null, not as an empty list.
        Tools.writeList(out, null);
        Tools.writePoint3d(out, new Point3d(1.5, -2, 3));
        Tools.writeBool(out, true);
        Tools.writeBool(out, false);
        // A list written by hand in the prototype form. It starts with the count 2; each element
        // is then a byte that indexes the prototype array given to readList, followed by that
        // element's own bytes. Here 1 picks CommandTimeSync and 0 picks CommandAck.
        out.writeInt(2);
        out.writeByte(1);
        new CommandTimeSync(7).write(out);
        out.writeByte(0);
        new CommandAck(8).write(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The CommandAck passed in serves as the prototype from which each element is read.
        LinkedList<CommandAck> acks = Tools.readList(in, new CommandAck());
        assertEquals(2, acks.size());
        assertEquals(2, acks.get(1).seqNum);
        assertNull(Tools.readList(in, new CommandAck()));
        assertEquals(new Point3d(1.5, -2, 3), Tools.readPoint3d(in));
        assertEquals(true, Tools.readBool(in));
        assertEquals(false, Tools.readBool(in));
        LinkedList<Command> mixed = Tools.readList(in, new Command[] {new CommandAck(), new CommandTimeSync()});
        assertEquals(7L, ((CommandTimeSync)mixed.get(0)).time);
        assertEquals(8, ((CommandAck)mixed.get(1)).seqNum);
    }
}
