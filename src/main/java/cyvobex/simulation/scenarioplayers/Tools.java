/*
 * Binary read and write helpers over DataInput and DataOutput for command payloads. A list is
 * written as an int count followed by its elements, with -1 standing for a null list. A point is
 * written as three doubles and a boolean as one byte.
 */
package cyvobex.simulation.scenarioplayers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;

public class Tools {

    public static final <T extends Exportable> void writeList(DataOutput out, List<T> list) throws IOException {

        if (list != null) {
            out.writeInt(list.size());
            for (T element : list)
                element.write(out);
        } else
            out.writeInt(-1);
    }

    /**
     * The given object serves as a prototype whose read method produces each element; a count of
     * -1 returns null.
     */
    public static final <T extends Exportable> LinkedList<T> readList(DataInput in, T object) throws IOException {

        int len = in.readInt();

        if (len == -1)
            return null;

        LinkedList<T> retVal = new LinkedList<T>();
        for (int i = 0; i < len; i++)
            retVal.add((T) object.read(in));

        return retVal;
    }

    /**
     * Each element is preceded by a type byte that indexes the prototype array; for example, byte
     * 2 reads the element with objects[2].
     */
    public static final <T extends Exportable> LinkedList<T> readList(DataInput in, T[] objects) throws IOException {

        int len = in.readInt();

        if (len == -1)
            return null;

        LinkedList<T> retVal = new LinkedList<T>();
        for (int i = 0; i < len; i++) {
            int type = in.readByte();
            retVal.add((T) objects[type].read(in));
        }

        return retVal;
    }

    public static final void writePoint3d(DataOutput stream, Point3d point3d) throws IOException {
        stream.writeDouble(point3d.x);
        stream.writeDouble(point3d.y);
        stream.writeDouble(point3d.z);
    }

    public static Point3d readPoint3d(DataInput stream) throws IOException {
        return new Point3d(stream.readDouble(), stream.readDouble(), stream.readDouble());
    }

    public static final void writeBool(DataOutput stream, boolean value) throws IOException {
        stream.writeByte(value ? 1 : 0);
    }

    public static boolean readBool(DataInput stream) throws IOException {

        // Any nonzero byte reads as true, not just the 1 that writeBool writes.
        if (stream.readByte() != 0)
            return true;
        else
            return false;
    }
}
