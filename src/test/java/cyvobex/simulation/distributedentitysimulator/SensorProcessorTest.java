package cyvobex.simulation.distributedentitysimulator;

import static org.junit.Assert.assertSame;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;

import org.junit.Test;

/**
 * SensorProcessor keeps a sensor that is only looked up.
 */
public class SensorProcessorTest {

    @Test
    public void getSensorDoesNotUnregisterTheSensor() {
        SensorProcessor sp = new SensorProcessor(new DistributedEntitySimulatorAgent(), false);
        sp.entityAdded(new EntityRecord("e", new EntityTypeDescriptor("t", null, null, null, 1, 5, 0, null, null, null,
                null, null, null, null), 0, null, null, null, null, null, null, null), null);
        SensorSpherical sensor = new SensorSpherical();
        sensor.entityName = "e";
        sensor.sensorReturnTopic = "T";
        sensor.radiusM = 10;
        sp.addSensor("T", sensor);
        assertSame(sensor, sp.getSensor("T"));
        assertSame(sensor, sp.getSensor("T"));
        assertSame(sensor, sp.removeSensor("T"));
    }
}
