/*
 * Contract for protocol commands: a numeric ID plus reading from a stream and writing to one.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.IOException;

public interface Command extends Exportable
{
    public short getCommandId();
    
    public Command read(DataInput stream) throws IOException;
}
