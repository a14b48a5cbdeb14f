/*
 * Unmarshals examples/simulation.xml with JAXB and checks the simulation timing, speed limits,
 * world size, entity type and scenario players the agents read from it.
 */
package cyvobex.simulation.ontology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cyvobex.simulation.ontology.worlddimensions.CartesianWorldDimension;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * The example configuration unmarshals with the values the agents read.
 */
public class ConfigurationTest {

    @Test
    public void exampleConfigurationUnmarshals() throws Exception {
        // The world dimension types live in the worlddimensions package, so its factory has to be
        // in the context for getWorldDim to come back as the CartesianWorldDimension cast below.
        JAXBContext context = JAXBContext.newInstance(ObjectFactory.class,
                cyvobex.simulation.ontology.worlddimensions.ObjectFactory.class);
        // Unmarshalling with a declared type returns a JAXBElement, and getValue unwraps the
        // Configuration.
        Configuration c = context.createUnmarshaller()
                .unmarshal(new StreamSource(new File("examples/simulation.xml")), Configuration.class).getValue();

        assertEquals(100L, c.getSimulationCyclePeriod());
        assertEquals(100L, c.getSimulationTimeStep());
        assertEquals(10, c.getCheckCpuLoadAfterTicks());
        assertEquals(90, c.getFastModeMaxCpuLoad());
        // Speeds range from -8 to 8, so the slowest setting is negative.
        assertEquals(-8, c.getSlowestPossibleSpeed());
        assertEquals(8, c.getFastestPossibleSpeed());
        assertEquals(1, c.getDefaultSimulationSpeed());
        assertTrue(c.isAllowFastSimulation());
        assertFalse(c.isShowUTCTime());
        assertEquals(0L, c.getStartTimeMs());
        assertEquals(1000.0, ((CartesianWorldDimension) c.getWorldDim()).getWorldMaxX(), 0.0);
        // The example defines no top-level params.
        assertTrue(c.getParam().isEmpty());

        assertEquals("default", c.getVisibilityCategory().get(0).getName());
        EntityType type = c.getEntityType().get(0);
        assertEquals("cyvobex.simulation.simulationmanager.VoidBehaviour", type.getSimulationClass());
        assertEquals(1.0, type.getCrashRange(), 0.0);

        assertEquals("scenario.xml", c.getSimulationScenario().getMainScenario());
        List<UserScenario> players = c.getSimulationScenario().getUserScenario();
        assertEquals("cyvobex.simulation.scenarioplayers.ServerScenarioPlayer", players.get(0).getDefClass());
        // Index 1 is the second param of the first player; the value stays a string, with its type
        // given only as a name.
        Param port = players.get(0).getParam().get(1);
        assertEquals("PORT", port.getName());
        assertEquals("Integer", port.getType());
        assertEquals("22300", port.getValue());
        assertEquals("cyvobex.simulation.scenarioplayers.EntitiesNumberScenarioPlayer", players.get(1).getDefClass());
    }
}
