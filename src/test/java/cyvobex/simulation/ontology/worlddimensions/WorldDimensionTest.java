/*
 * Unmarshals a single WorldDim element through JAXB and checks three things: the xsi:type
 * attribute picks the Cartesian or the GPS subclass, the attributes given come through, and the
 * optional ones left out take their defaults.
 */
package cyvobex.simulation.ontology.worlddimensions;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * The world dimensions read from XML, with the defaults of their optional attributes.
 */
public class WorldDimensionTest
{
    /**
     * Builds an empty WorldDim element with both namespaces declared and the given attribute text
     * spliced in before the closing slash, so the caller must pass xsi:type to get a subclass.
     * Unmarshalling against the declared type WorldDimension and taking getValue returns the bound
     * object, which the tests cast.
     */
    private static WorldDimension read(String attributes) throws Exception
    {
        String xml = "<wd:WorldDim xmlns:wd='cyvobex/simulation/ontology/worlddimensions'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " + attributes + "/>";
        return JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
            .unmarshal(new StreamSource(new StringReader(xml)), WorldDimension.class).getValue();
    }

    @Test
    public void cartesianDimensionDefaultsItsMinimaToZero() throws Exception
    {
        CartesianWorldDimension wd = (CartesianWorldDimension)read("xsi:type='wd:CartesianWorldDimension'"
            + " WorldMinX='-10' WorldMaxX='100' WorldMaxY='50' WorldMaxZ='5'");
        // A delta of 0 makes each comparison exact. WorldMinY and WorldMinZ are absent from the
        // input and read back as 0.
        assertEquals(-10, wd.getWorldMinX(), 0);
        assertEquals(100, wd.getWorldMaxX(), 0);
        assertEquals(0, wd.getWorldMinY(), 0);
        assertEquals(50, wd.getWorldMaxY(), 0);
        assertEquals(0, wd.getWorldMinZ(), 0);
        assertEquals(5, wd.getWorldMaxZ(), 0);
    }

    @Test
    public void gpsDimensionDefaultsItsAltitudeAndEarthRadius() throws Exception
    {
        GPSWorldDimension wd = (GPSWorldDimension)read("xsi:type='wd:GPSWorldDimension' WorldMinLongitude='14'"
            + " WorldMaxLongitude='15' WorldMinLatitude='49' WorldMaxLatitude='50' WorldMaxAltitude='3000'");
        assertEquals(14, wd.getWorldMinLongitude(), 0);
        assertEquals(50, wd.getWorldMaxLatitude(), 0);
        assertEquals(0, wd.getWorldMinAltitude(), 0);
        assertEquals(3000, wd.getWorldMaxAltitude(), 0);
        // With no EarthRadius attribute the radius is 6371009.0. The second read, with
        // EarthRadius='6000', shows that an explicit value replaces the default.
        assertEquals(6371009.0, wd.getEarthRadius(), 0);
        assertEquals(6000.0, ((GPSWorldDimension)read("xsi:type='wd:GPSWorldDimension' WorldMinLongitude='0'"
            + " WorldMaxLongitude='1' WorldMinLatitude='0' WorldMaxLatitude='1' WorldMaxAltitude='1'"
            + " EarthRadius='6000'")).getEarthRadius(), 0);
    }
}
