/*
 * A negative acknowledgement with command ID 2 that holds a sequence number and a textual reason.
 */
package cyvobex.simulation.scenarioplayers;

import aglobe.util.ConversionTools;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CommandNack implements Command
{
    public final static short COMMAND_ID = 2;

    public int seqNum = 0;
    /**
     * Holds "N/A" when the object is built with the no-argument constructor.
     */
    public String reason = "N/A";

    public CommandNack()
    {
    }

    public CommandNack(int seqNum, String reason)
    {
        this.seqNum = seqNum;
        this.reason = reason;
    }

    /**
     * Reads the int first and then the string, the same order that write uses. It returns a new
     * instance, so the factory's prototype does not change.
     */
    public CommandNack read(DataInput stream) throws IOException
    {
        CommandNack cmd = new CommandNack();
        cmd.seqNum = stream.readInt();
        cmd.reason = ConversionTools.readString(stream);
        
        return cmd;
    }

    public void write(DataOutput stream) throws IOException
    {
        stream.writeInt(seqNum);
        ConversionTools.writeString(stream, reason);
    }

    public short getCommandId()
    {
        return COMMAND_ID;
    }

    public String toString()
    {
        return "Nack";
    }
}
