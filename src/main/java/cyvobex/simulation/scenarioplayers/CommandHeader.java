/*
 * A fixed twelve-byte frame header: length and sequence number as ints, then command number and
 * version as shorts (4 + 4 + 2 + 2).
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;

public class CommandHeader
{
    public int length = 0;
    public int seqNum = 0;
    public short commandNum = 0;
    public short version = 0;

    /**
     * Reads the fields in the same order that write emits them.
     */
    public CommandHeader(DataInput stream) throws IOException
    {
        length = stream.readInt();
        seqNum = stream.readInt();
        commandNum = stream.readShort();
        version = stream.readShort();
    }

    /**
     * Takes seqNum before length, although both the stream order and write put length first.
     */
    public CommandHeader(int seqNum, int length, short commandNum, short version)
    {
        this.length = length;
        this.seqNum = seqNum;
        this.commandNum = commandNum;
        this.version = version;
    }

    public void write(ObjectOutput stream) throws IOException
    {
        stream.writeInt(length);
        stream.writeInt(seqNum);
        stream.writeShort(commandNum);
        stream.writeShort(version);
    }
}
