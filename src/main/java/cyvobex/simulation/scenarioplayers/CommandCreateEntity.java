/*
 * A message with command ID 3 that names an entity to create by ID and type, both sent as strings
 * through the ConversionTools string helpers.
 */
package cyvobex.simulation.scenarioplayers;

import aglobe.util.ConversionTools;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CommandCreateEntity implements Command
{
    public final static short COMMAND_ID = 3;

    /**
     * Both fields hold "N/A" until they are set by the two-argument constructor or by read.
     */
    public String id = "N/A";
    public String type = "N/A";

    public CommandCreateEntity()
    {
    }

    public CommandCreateEntity(String id, String type)
    {
        this.id = id;
        this.type = type;
    }

    public CommandCreateEntity read(DataInput stream) throws IOException
    {
        CommandCreateEntity cmd = new CommandCreateEntity();
        // The ID is read before the type, matching the order write emits them; swapping either
        // side would exchange the two values.
        cmd.id = ConversionTools.readString(stream);
        cmd.type = ConversionTools.readString(stream);
        
        System.out.println("CreateEntity read: ID: " + cmd.id + ", Type: " + cmd.type);
        return cmd;
    }

    public void write(DataOutput stream) throws IOException
    {
        ConversionTools.writeString(stream, id);
        ConversionTools.writeString(stream, type);
    }

    public short getCommandId()
    {
        return COMMAND_ID;
    }
}
