package cyvobex.simulation.distributedentitysimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;

import org.junit.Test;

/**
 * SensorProcessor keeps a sensor that is only looked up, and the crash and visibility ranges of an entity whose
 * sensors are removed.
 */
public class SensorProcessorTest {

    @Test
    public void getSensorDoesNotUnregisterTheSensor() {
        SensorProcessor sp = new SensorProcessor(new DistributedEntitySimulatorAgent(), false);
        SensorSpherical sensor = entityWithSensor(sp);
        // Two lookups in a row return the same sensor, and removal still finds it afterwards, so a
        // lookup leaves the sensor registered.
        assertSame(sensor, sp.getSensor("T"));
        assertSame(sensor, sp.getSensor("T"));
        assertSame(sensor, sp.removeSensor("T"));
    }

    @Test
    public void removingTheLastSensorKeepsTheVisibilityRange() {
        SensorProcessor sp = new SensorProcessor(new DistributedEntitySimulatorAgent(), false);
        entityWithSensor(sp);
        // An overall range of 10 is the sensor radius, which is above the visibility range of 5.
        assertEquals(10, sp.getOverallMaxRange(), 0);
        sp.removeSensor("T");
        // With its only sensor gone, the entity falls back to its visibility range of 5, not 0.
        assertEquals(5, sp.getEntityMaxRange(0, false), 0);
        assertEquals(5, sp.getOverallMaxRange(), 0);
    }

    /** Entity "e" (id 0, crash range 1, visibility range 5) with the sensor of range 10 on topic "T". */
    private static SensorSpherical entityWithSensor(SensorProcessor sp) {
        // 1 and 5 are the crash and visibility ranges. Id 0 is the one getEntityMaxRange(0, false)
        // looks up.
        sp.entityAdded(new EntityRecord("e", new EntityTypeDescriptor("t", null, null, null, 1, 5, 0, null, null, null,
                null, null, null, null), 0, null, null, null, null, null, null, null), null);
        SensorSpherical sensor = new SensorSpherical();
        sensor.entityName = "e";
        sensor.sensorReturnTopic = "T";
        sensor.radiusM = 10;
        sp.addSensor("T", sensor);
        return sensor;
    }
}
