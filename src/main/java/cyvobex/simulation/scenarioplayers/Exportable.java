/*
 * Binary serialization contract: write sends an object to a DataOutput, and read rebuilds one from
 * a DataInput.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Exportable
{
    // write data object
    public void write(DataOutput stream) throws IOException;

    // read data object
    public Exportable read(DataInput stream) throws IOException;
}
