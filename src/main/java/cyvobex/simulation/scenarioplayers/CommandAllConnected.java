/*
 * A message with command ID 12 that carries one timestamp, written as an eight-byte long.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CommandAllConnected implements Command
{
    public final static short COMMAND_ID = 12;

    public long time = 0;

    public CommandAllConnected()
    {
    }

    public CommandAllConnected(long currentTime)
    {
        this.time = currentTime;
    }

    /**
     * Returns a new instance holding the long read from the stream and leaves this prototype
     * untouched; it mirrors write, which emits only the time field.
     */
    public CommandAllConnected read(DataInput stream) throws IOException
    {
        return new CommandAllConnected(stream.readLong());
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
        return "All connected: " + time;
    }
}
