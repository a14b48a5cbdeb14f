package cyvobex.simulation.distributedentitysimulator;

import aglobe.container.transport.Address;
import aglobe.service.topics.TopicsHandler;
import aglobe.util.Logger;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.SensorBase;
import cyvobex.simulation.ontology.SensorSpherical;
import cyvobex.simulation.ontology.SensoryData;
import cyvobex.simulation.ontology.SensoryDataRecord;
import cyvobex.simulation.utils.LinkedHashMapIntegerDouble;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Tracks, per entity, the largest of its crash range, visibility range and sensor ranges, plus the
 * overall maximum across all entities. It also maps sensor return topics and container names to
 * entity IDs and publishes sensory data to each sensor's return topic.
 */
final class SensorProcessor {

    private final boolean DEBUG = false;    

    final DistributedEntitySimulatorAgent owner;
    private VisibilityCrashSimulator visibilityCrash;

    //count on maximal range for optimization purposes
    //second best value is computed only once when max value is obsolete
    private double overallMaxRange = -1;
    //how many instances of max range are there
    private int overallMaxRangeCount = 0;
    //flag indicating recompute of max range needed
    private boolean recomputeOverallMaxRange = false;

    /*
     * Sensors:
     * Each sensor must be mapped to its entity, so sensor topic can be produced.
     * On the other hand, there many sensors per entity. Response topic is unique
     * per sensor.
     * Thus , the best solution is to have mapping between entity ID and list of
     * sensors and mapping return topic ID and sensor.
     */
    private LinkedHashMapIntegerObject<LinkedHashMap<String,SensorBase>> sensors;
    LinkedHashMapIntegerObject<EntityRecord> entitiesById;
    private final HashMap<String,Integer> entitiesByName = new HashMap<String,Integer>();
    private final LinkedHashMap<String,Integer> entitiesByTopic = new LinkedHashMap<String,Integer>();
    private LinkedHashMapIntegerDouble entitiesMaxRange;

    public SensorProcessor(DistributedEntitySimulatorAgent owner, boolean useVisibilityCrash) {
        this.owner = owner;
        sensors = LinkedHashMapIntegerObject.getInstance();
        entitiesById = LinkedHashMapIntegerObject.getInstance();
        entitiesMaxRange = LinkedHashMapIntegerDouble.getInstance();
        if (useVisibilityCrash) {
            visibilityCrash = new VisibilityCrashSimulator(this);

            // Visio containers announce themselves on this topic. The content is a Boolean, true
            // to register and false to unregister, and the sender is taken from the reason string.
            owner.topicsShell.subscribeHandlerSync(
               ServerServerTopicConstants.TOPIC_VISIO_CONTAINER_ADDRESS_RECEIVER
               ,new TopicsHandler() {
                private HashSet<Address> knownAddresses
                      = new HashSet<Address>();
                public void handleIncomingTopic(final String topic
                     ,final Object content ,final String reason) {
                     // Reduced to the container address, so several senders in one container count
                     // as one visio address.
                     final Address address = Address.getAddress(reason)
                                        .deriveContainerAddress();
                     final boolean register = (Boolean)content;
                     if (register) {
                         // The set filters out duplicate registrations and unknown
                         // unregistrations, so each address is added to or removed from the crash
                         // simulator at most once.
                         if (knownAddresses.add(address)) {
                            visibilityCrash.addVisioAddress(address);
                         }
                     } else {
                         if (knownAddresses.remove(address)) {
                             visibilityCrash.removeVisioAddress(address);
                         }
                     }
                }
                // Runs topic events on the owner's event queue rather than the delivering thread.
                public void addEvent(final Runnable e) {
                    owner.addEvent(e);
                }
            });
            // Asks providers to announce current visio addresses, so containers that registered
            // before this subscription are also learned.
            owner.topicsShell.sendTopic(
                       ServerServerTopicConstants.TOPIC_VISIO_CONTAINER_ADDRESS_PROVIDER
                       ,null);
        }

    }

    public final void dispose() {
        if (visibilityCrash!=null) {
            visibilityCrash.dispose();
            visibilityCrash = null;
        }
        if (sensors!=null) {
            sensors.dispose();
            sensors = null;
        }
        if (entitiesById != null) {
            entitiesById.dispose();
            entitiesById = null;
        }
        if (entitiesMaxRange != null) {
            entitiesMaxRange.dispose();
            entitiesMaxRange = null;
        }
    }

    public final void configurationUpdated() {
        if (visibilityCrash != null) {visibilityCrash.configurationUpdated();}
        // Resetting to -1 lets the first range added afterwards become the new maximum. The count
        // and recompute flag are left untouched.
        overallMaxRange = -1;
        entitiesByTopic.clear();
        entitiesMaxRange.clear();
        entitiesById.clear();
        entitiesByName.clear();
        sensors.clear();
    }

    final LinkedHashMap<String, SensorBase> getSensors(final EntityRecord er) {
        return sensors.get(er.id);
    }

    final SensorBase getSensor(final String returnTopic) {
        Integer entityId = entitiesByTopic.get(returnTopic);
        if (entityId == null) {
            return null;//this entity is not registered
        } else {
            LinkedHashMap<String,SensorBase> sensorList = sensors.get(entityId);
            if (sensorList == null) {
                owner.logSevere("sensor is not registered for entity: "+entityId);
                return null;
            } else {
                return sensorList.get(returnTopic);
            }
        }
    }

    final void entityAdded(final EntityRecord entity
                           ,final VisibilityCrashRecord crashRecord) {
        // Map updates are guarded by the owner's event lock. The visibility crash update runs
        // after the lock is released.
        owner.agentEventLock.lock();
        try {
            entitiesById.putUniqueKey(entity.id, entity);
            entitiesByName.put(entity.containerName, entity.id);
            //manage max range for visibility
            ensureEntitiesMaxRange(entity.id
                ,entity.entityDescriptor.typeDescriptor.crashRange);
            ensureEntitiesMaxRange(entity.id
                ,entity.entityDescriptor.typeDescriptor.visibilityRange);
        } finally {
            owner.agentEventLock.unlock();
        }
        if (visibilityCrash!=null) {visibilityCrash.entityAdded(entity,crashRecord);}
    }

    /**Removes the entity and all sensors related to its ID.
     * @param entity - descriptor of entity to remove from cache
     */
    final VisibilityCrashRecord entityRemoved(final EntityRecord entity) {
        owner.agentEventLock.lock();
        try {
            removeAllSensors(entity.id);
            entitiesById.remove(entity.id);//this has to be removed after the sensors
                               //otherwise removal of sensors would not work
            entitiesByName.remove(entity.containerName);
        } finally {
            owner.agentEventLock.unlock();
        }
        if (visibilityCrash != null) {
            return visibilityCrash.entityRemoved(entity);
        } else {
            return null;
        }
    }

    private final void ensureEntitiesMaxRange(final int entityId
                                              ,final double newRange) {
        // remove returns NaN when the entity had no entry, hence the NaN test below.
        final double lastMaxRadius = entitiesMaxRange.remove(entityId);
        if (Double.isNaN(lastMaxRadius)) {
            entitiesMaxRange.putUniqueKey(entityId, newRange);
        } else {
            entitiesMaxRange.putUniqueKey(entityId, Math.max(newRange
                                                            ,lastMaxRadius));
        }
        // A strictly larger range resets the count to 1 and cancels any pending recompute. An
        // equal range adds one more holder. Smaller ranges do not touch the overall maximum.
        if (newRange > this.overallMaxRange) {
            this.overallMaxRange = newRange;
            this.overallMaxRangeCount = 1;
            this.recomputeOverallMaxRange = false;
            owner.setSensorRangeChanged();
        } else if (newRange == this.overallMaxRange) {
            this.overallMaxRangeCount++;
        }
    }

    /**Updates information about maximal range.
     * Should be called only when there is something to remove or after range
     * information has been changed. See also setSensorRangeChanged().
     */
    private void checkForOverallMaxRangeChangeAfterRemove(final double range) {
        // Each stored range decrements the count once per removal. When it reaches zero, the next
        // maximum is found lazily in getOverallMaxRange.
        if (range==this.overallMaxRange) {
            this.overallMaxRangeCount--;
            if (this.overallMaxRangeCount == 0) {
                //recompute on next access
                this.recomputeOverallMaxRange = true;
                owner.setSensorRangeChanged();
            } else {
                if (this.overallMaxRangeCount < 0) {
                    Logger.logSevere("overallMaxRangeCount bellow zero! : "+this.overallMaxRangeCount);
                }
            }
        }
    }

    private final void recomputeOverallMaxRange() {
        LinkedHashMapIntegerDouble.LinkedHashMapIntegerDoubleIterator iter
                                       = entitiesMaxRange.iterator();
        // Starting from -1, any non-negative range replaces it.
        this.overallMaxRange = -1;
        this.overallMaxRangeCount = 0;
        double cur;
        // The iterator signals the end with NaN, so NaN cannot be stored as a range.
        while (!Double.isNaN(cur=iter.next())) {
            // The count is rebuilt from each holder, not from entries, matching how
            // ensureEntitiesMaxRange counts. For example, with a max of 50 held by a sensor and
            // the visibility range of the same entity, the count is 2.
            if (cur >= this.overallMaxRange) {
                if (cur > this.overallMaxRange) {
                    this.overallMaxRange = cur;
                    this.overallMaxRangeCount = 0;
                }

                int entityId = iter.getKey();
                LinkedHashMap<String,SensorBase> sensorList
                                                     = sensors.get(entityId);
                if (sensorList != null) {
                    for (SensorBase sb: sensorList.values()) {
                        if (sb.getMaxRangeM()==this.overallMaxRange) {
                            this.overallMaxRangeCount++;
                        }
                    }
                }
                // Every key in entitiesMaxRange is assumed to have an entity record. A missing one
                // would throw here.
                EntityRecord er = entitiesById.get(entityId);
                if (er.entityDescriptor.typeDescriptor.crashRange
                                             == this.overallMaxRange) {
                    this.overallMaxRangeCount++;
                }
                if (er.entityDescriptor.typeDescriptor.visibilityRange
                                             == this.overallMaxRange) {
                    this.overallMaxRangeCount++;
                }
            }
        }
        // The iterator is released explicitly once iteration ends.
        iter.dispose();
        this.recomputeOverallMaxRange = false;
    }

    final double getOverallMaxRange() {
        if (this.recomputeOverallMaxRange) {
            recomputeOverallMaxRange();
        }
        return this.overallMaxRange;
    }

    /**
     * Gets max range for entity (+sensor, +visibility, +crash) in absolute
     * metrics or squared.
     * @return max range of the entity, or -1 if the entity has none
     */
    final double getEntityMaxRange(final int entityID
                                   ,final boolean isSquareDistance) {
        // NaN marks an entity with no recorded range.
        double result = entitiesMaxRange.get(entityID);
        if (Double.isNaN(result)) {
            return -1;
        }
        if (isSquareDistance) {
            // Squares the range to compare with squared distances. For example, 10 becomes 100.
            result *= result;
        }
        return result;
    }

    //------------------- Sensor manipulation and event processing ----------
    final void addSensor(final String returnTopic
                         ,final SensorSpherical sensor) {
        Integer entityId = entitiesByName.get(sensor.entityName);
        if (entityId == null) {
            owner.logSevere("Got registration request for unknown entity: "
                              +sensor.entityName);
            return;
        }
        // Stamps the sensor with its entity ID, which sendDistancesForSensor later uses.
        sensor.entityID = entityId.intValue();

        // A duplicate topic is logged but still overwrites the earlier mapping and sensor entry.
        if (entitiesByTopic.put(returnTopic, entityId) != null) {
            owner.logSevere("sensor topic "+returnTopic+" for entity "
                 +entityId+" already registered");
        }

        LinkedHashMap<String,SensorBase> sensorList = sensors.get(entityId);
        if (sensorList == null) {
            sensorList = new LinkedHashMap<String,SensorBase>();
            sensors.putUniqueKey(entityId, sensorList);
        }
        sensorList.put(returnTopic, sensor);
        ensureEntitiesMaxRange(entityId, sensor.radiusM);
    }

    final SensorBase removeSensor(final String returnTopic) {
        Integer entityId = entitiesByTopic.get(returnTopic);
        entitiesByTopic.remove(returnTopic);

        if (entityId == null) {
            return null;//this entity is not registered
        }
        LinkedHashMap<String,SensorBase> sensorList = sensors.get(entityId);
        if (sensorList == null) {
            owner.logSevere("sensor is not registered for entity: "+entityId);
            return null;
        }
        SensorBase retVal = sensorList.remove(returnTopic);
        if (retVal == null) {
            owner.logSevere("Got remove request for unknown topic: "
                              +returnTopic);
            return null;
        }

        //if there are sensors still registered for the entity, we have to check,
        //if we can recompute the range for the entity
        if (sensorList.size() != 0) {
            double oldEntityMaxRangeM = entitiesMaxRange.get(entityId);

            // If the entity max strictly exceeds the removed sensor's range, nothing else changes.
            // The overall count is not decremented in this case either.
            if (oldEntityMaxRangeM > retVal.getMaxRangeM()) {
                //old entity max range is still the greatest even after the
                //removal of the sensor means that no recomputation needed
                return retVal;
            }
            //need to recompute entity max range based on honest crash & vis
            //range and on sensors max ranges
            EntityRecord er = entitiesById.get(entityId);
            // -1 is the lower bound, which the crash and visibility ranges then raise.
            double newEntityMaxRangeM = Math.max(-1,er.entityDescriptor
                                                  .typeDescriptor.crashRange);
            newEntityMaxRangeM = Math.max(newEntityMaxRangeM
                                          ,er.entityDescriptor
                                              .typeDescriptor.visibilityRange);
            for (SensorBase sb: sensorList.values()) {
                if (sb.getMaxRangeM() > newEntityMaxRangeM) {
                    newEntityMaxRangeM = sb.getMaxRangeM();
                }
            }
            //this recomputed max range should not be optimized out as it is
            //lower
            entitiesMaxRange.putNonUniqueKey(entityId, newEntityMaxRangeM);
        } else {
            //entity has no sensors left so its max range is its crash & vis range
            EntityRecord er = entitiesById.get(entityId);
            entitiesMaxRange.putNonUniqueKey(entityId, Math.max(er.entityDescriptor
                      .typeDescriptor.crashRange, er.entityDescriptor.typeDescriptor.visibilityRange));
            //we can also remove empty entry for this entity
            sensors.remove(entityId);
        }
        checkForOverallMaxRangeChangeAfterRemove(retVal.getMaxRangeM());
        return retVal;
    }

    /**Removes all sensors for given entity(ID).
     * This is the raw version used to remove sensors when removing
     * entity from the simulation. It does not compute new max range
     * for entity.
     * @param entityId - ID of the entity whose sensors are removed
     */
    private final void removeAllSensors(final int entityId) {
        LinkedHashMap<String,SensorBase> sensorList = sensors.get(entityId);
        if (sensorList!=null) {
            for (SensorBase sb: sensorList.values()) {
                // Relies on each sensor's sensorReturnTopic matching the key it was registered
                // under.
                entitiesByTopic.remove(sb.sensorReturnTopic);
                checkForOverallMaxRangeChangeAfterRemove(sb.getMaxRangeM());
            }
        }
        EntityRecord er = entitiesById.get(entityId);
        if (er != null) {
            checkForOverallMaxRangeChangeAfterRemove(er.entityDescriptor
                                                  .typeDescriptor.crashRange);
            checkForOverallMaxRangeChangeAfterRemove(er.entityDescriptor
                                                  .typeDescriptor.visibilityRange);
        }
        entitiesMaxRange.remove(entityId);
        sensors.remove(entityId);
    }

    final void newDistanceInfoAvailable(final EntitiesDistanceInfo edi) {
        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<LinkedHashMap<String,SensorBase>> iter
                                       = sensors.iterator();
        LinkedHashMap<String,SensorBase> sensorList;
        while ((sensorList = iter.next()) != null) {
            for (SensorBase sb: sensorList.values()) {
                sendDistancesForSensor(sb, edi);
            }
        }
        if (visibilityCrash != null) {
            visibilityCrash.parseNewDistanceInfo(edi);
        }
    }

    private final void sendDistancesForSensor(final SensorBase sen
                                       ,final EntitiesDistanceInfo edi) {
        // Rate limit: a sensor is sent data only once its period has elapsed since the last send.
        if ((sen.getLastSentTimestamp() + sen.period) > edi.simulationTimestamp) {
            //if period not passed since last message, do nothing
            return;
        }

        int entityID = sen.entityID;
        GeneralEntityPositionData thisEntityPosition
                                                   = edi.respectiveEntities
                                                   .get(entityID);
        if (thisEntityPosition == null) {
            return;// do not send any messages when our entity is not registered in the simulator.
        }

        GeneralEntityDistancesRecord distRecord
                                                  = edi.distance.get(entityID);
        // The distances in edi are either plain or squared, so the radius is matched to the same
        // form.
        double maxRadiusValue = sen.getMaxRangeM();
        if (edi.isSquareDistance) {
            maxRadiusValue *= maxRadiusValue;
        }
        //create new Sensory data record and fill all the data
        SensoryData sensoryData = new SensoryData();
        sensoryData.simulationTimestamp = edi.simulationTimestamp;
        for (int i=0;i<distRecord.count;i++) {
            // Distances are taken as ascending, so the first out-of-range entry ends the scan. The
            // negated form also stops on NaN.
            if (!(distRecord.distances[i]<=maxRadiusValue)) {
                break;
            } else {
                EntityRecord targetER
                                 = entitiesById.get(distRecord.entityIDs[i]);
                if (targetER != null) {
                    SensoryDataRecord dataRecord = new SensoryDataRecord();
                    dataRecord.targetContainerName = targetER.containerName;
                    dataRecord.targetEntityType
                                     = targetER.entityDescriptor
                                                       .typeDescriptor.typeName;
                    GeneralEntityPositionData gepd
                                     = edi.respectiveEntities.get(distRecord
                                                             .entityIDs[i]);
                    dataRecord.targetX = gepd.getSenzorTargetX();
                    dataRecord.targetY = gepd.getSenzorTargetY();
                    dataRecord.targetZ = gepd.getSenzorTargetZ();
                    sensoryData.sensoryDataRecords.add(dataRecord);
                }
            }
        }

        boolean noData
                              = sensoryData.sensoryDataRecords.size() == 0;
        // An empty result is sent once, and repeats are suppressed until some data has been sent
        // again.
        if (!sen.getEmptySetSent() || !noData) {
            owner.topicsShell.sendTopic(sen.sensorReturnTopic
                                              ,sensoryData);
            sen.emptySetSent = noData;
        }
        // The timestamp advances even when sending is suppressed.
        sen.setLastSentTimestamp(edi.simulationTimestamp);
    }

}
