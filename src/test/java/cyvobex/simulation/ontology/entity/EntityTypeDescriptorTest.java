/*
 * Builds an EntityType and a VisibilityCategory from inline XML in the ontology namespace and
 * turns them into descriptors. The descriptor takes its name and crash range from the type and its
 * visibility range and failure percentage from the category. Typed params land in one map per
 * type. A Double param that cannot be parsed makes construction throw. An EntityDescriptor is
 * copied through serialization, and the copy must keep both of its start times and its type.
 */
package cyvobex.simulation.ontology.entity;

import static org.junit.Assert.assertEquals;

import aglobe.util.AglobeXMLtools;

import cyvobex.simulation.ontology.EntityType;
import cyvobex.simulation.ontology.VisibilityCategory;

import java.io.StringReader;
import java.util.LinkedHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * An EntityTypeDescriptor built from an EntityType keeps its typed Params; an EntityDescriptor keeps its start times
 * through transport.
 */
public class EntityTypeDescriptorTest {

    /**
     * Creates a new JAXB context on each call; unmarshalling with a declared type lets any XML
     * fragment be read as c.
     */
    private static <T> T read(Class<T> c, String xml) throws Exception {
        return JAXBContext.newInstance(c).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), c)
                .getValue();
    }

    private static EntityType entityType(String params) throws Exception {
        // The params string is inserted inside the element, so an empty string gives a type with
        // no params.
        return read(EntityType.class, "<EntityType xmlns='cyvobex/simulation/ontology' Name='car'"
                + " SimulationClass='cyvobex.simulation.simulationmanager.VoidBehaviour' CrashRange='2.5'>" + params
                + "</EntityType>");
    }

    private static VisibilityCategory category() throws Exception {
        // Visibility range 50 and failure 5 are the values the first test expects in the
        // descriptor.
        return read(VisibilityCategory.class, "<VisibilityCategory xmlns='cyvobex/simulation/ontology'"
                + " Name='near' VisibilityRange='50' FailurePct='5'/>");
    }

    @Test
    public void keepsTypedParams() throws Exception {
        // Five params, one of each supported type, each expected in the map for its own type.
        EntityTypeDescriptor d = new EntityTypeDescriptor(null, entityType(
                "<Param Name='s' Type='String' Value='text'/><Param Name='d' Type='Double' Value='1.5'/>"
                + "<Param Name='i' Type='Integer' Value='7'/><Param Name='b' Type='Boolean' Value='true'/>"
                + "<Param Name='l' Type='Long' Value='9000000000'/>"), category());
        assertEquals("car", d.typeName);
        assertEquals(2.5, d.crashRange, 0.0);
        assertEquals(50.0, d.visibilityRange, 0.0);
        assertEquals(5.0, d.visibilityFailurePct, 0.0);
        assertEquals("text", d.userParamsString.get("s"));
        assertEquals(1.5, d.userParamsDouble.get("d"), 0.0);
        assertEquals(Integer.valueOf(7), d.userParamsInteger.get("i"));
        assertEquals(Boolean.TRUE, d.userParamsBoolean.get("b"));
        // 9000000000 is larger than the int maximum of 2147483647, so it must be kept as a Long.
        assertEquals(Long.valueOf(9000000000L), d.userParamsLong.get("l"));
    }

    /**
     * Any exception passes; "fast" is not a number, so reading it as a Double has to fail.
     */
    @Test(expected = Exception.class)
    public void throwsOnDoubleThatIsNotANumber() throws Exception {
        new EntityTypeDescriptor(null, entityType("<Param Name='d' Type='Double' Value='fast'/>"), category());
    }

    @Test
    public void entityDescriptorKeepsItsStartTimesThroughTransport() throws Exception {
        // Start time 300 with a type that has no params; every user param map is left empty.
        EntityDescriptor d = new EntityDescriptor(300, new EntityTypeDescriptor(null, entityType(""), category()),
                new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(),
                new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
        // 100 differs from 300, so a copy that swapped the two start times would fail the checks
        // below.
        d.setOverallStartTime(100);
        // A serialization round trip; the assertions read the copy, not the original.
        EntityDescriptor read = (EntityDescriptor) AglobeXMLtools.cloneSerializable(d);
        assertEquals(300, read.startTimeMs);
        assertEquals(100, read.overallStartTimeMs);
        assertEquals("car", read.typeDescriptor.typeName);
    }
}
