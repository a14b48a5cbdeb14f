/*
 * An acknowledgement message with command ID 1 that carries one sequence number, serialized as a
 * single big-endian four-byte int.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CommandAck implements Command
{
    public final static short COMMAND_ID = 1;

    public int seqNum = 0;

    public CommandAck()
    {
    }

    public CommandAck(int seqNum)
    {
        this.seqNum = seqNum;
    }

    /**
     * Builds a fresh instance instead of filling this one, so the prototype held by the factory
     * stays unchanged; the value read is also printed to standard output.
     */
    public CommandAck read(DataInput stream) throws IOException
    {
        CommandAck cmd = new CommandAck();
        cmd.seqNum = stream.readInt();

        System.out.println("Ack read: S: " + cmd.seqNum);
        return cmd;
    }

    public void write(DataOutput stream) throws IOException
    {
        stream.writeInt(seqNum);
    }

    public short getCommandId()
    {
        return COMMAND_ID;
    }

    public String toString()
    {
        return "Ack";
    }
}
