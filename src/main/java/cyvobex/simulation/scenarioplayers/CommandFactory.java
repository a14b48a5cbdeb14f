/*
 * Maps command IDs to prototype instances and decodes incoming message bodies by delegating to the
 * matching prototype's read method. The constructor registers the five built-in commands, and
 * addCommand registers more under whatever ID the command reports.
 */
package cyvobex.simulation.scenarioplayers;

import aglobe.util.Logger;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CommandFactory
{
    private Map<Short, Command> commands = new HashMap<Short, Command>();

    public CommandFactory()
    {
        commands.put(CommandAck.COMMAND_ID, new CommandAck());
        commands.put(CommandNack.COMMAND_ID, new CommandNack());
        commands.put(CommandCreateEntity.COMMAND_ID, new CommandCreateEntity());
        commands.put(CommandTimeSync.COMMAND_ID, new CommandTimeSync());
        commands.put(CommandAllConnected.COMMAND_ID, new CommandAllConnected());
    }

    /**
     * A command whose ID is already registered replaces the earlier prototype, because HashMap.put
     * overwrites the existing entry.
     */
    public void addCommand(Command command)
    {
        addCommand(command.getCommandId(), command);
    }

    private void addCommand(short commandNumber, Command command)
    {
        commands.put(commandNumber, command);
    }

    /**
     * The caller must already have consumed the header, so the stream is positioned at the body.
     * An unknown ID logs a warning and returns null without reading, which leaves the body bytes
     * in the stream.
     */
    public Command readCommand(short commandNum, DataInput stream) throws IOException
    {
        Command command = commands.get(commandNum);
        if (command != null)
        {
            return command.read(stream);
        } else
        {
            Logger.logWarning("Unknown command received: " + commandNum);
            return null;
        }
    }
}
