/*
 * A message with command ID 11 that carries the current simulation time as one eight-byte long;
 * its layout is the same as the ID 12 message, so only the command number tells the two apart.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CommandTimeSync implements Command
{
    public final static short COMMAND_ID = 11;

    public long time = 0;

    public CommandTimeSync()
    {
    }

    public CommandTimeSync(long currentTime)
    {
        this.time = currentTime;
    }

    /**
     * Produces a new instance from the next long in the stream.
     */
    public CommandTimeSync read(DataInput stream) throws IOException
    {
        return new CommandTimeSync(stream.readLong());
    }

    public void write(DataOutput stream) throws IOException
    {
        stream.writeLong(time);
    }

    public short getCommandId()
    {
        return COMMAND_ID;
    }

    public String toString()
    {
        return "Current simulation time: " + time;
    }
}
