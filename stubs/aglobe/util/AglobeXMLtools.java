// Stands in for the agent platform (in-process only).
package aglobe.util;

import aglobe.ontology.AglobeParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Helpers for ontology objects. */
public final class AglobeXMLtools {
    /** A parameter with the name and value. */
    public static AglobeParam makeAglobeParam(String name, String value) {
        return new AglobeParam(name, value);
    }

    /** A deep copy made through serialization; null gives null. */
    public static Object cloneSerializable(Object o) throws IOException, ClassNotFoundException {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
