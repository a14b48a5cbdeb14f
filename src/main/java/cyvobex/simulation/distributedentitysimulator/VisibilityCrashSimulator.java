package cyvobex.simulation.distributedentitysimulator;

import aglobe.container.transport.Address;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.ontology.entity.EntityTypeDescriptor;
import cyvobex.simulation.simulationmanager.EntityBehaviour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Random;

/**
 * Simulates, from the distances of each time tick, which entities of the server see the others (within the
 * visibility range, except a random failure percentage of them) and which crashed (within the crash range).
 * Changes are sent to the registered visio containers.
 */
final class VisibilityCrashSimulator {

    /**
     * Supplies the entities known by id, and the owner that gives the behaviours and sends the
     * topics.
     */
    private final SensorProcessor sensorProcessor;
    /**
     * Unseeded, so which entities fall into the failure set differs from run to run.
     */
    private final Random random = new Random();

    /** Records of the entities of the server by entity id. */
    private final LinkedHashMap<Integer, VisibilityCrashRecord> records = new LinkedHashMap<Integer, VisibilityCrashRecord>();
    /**
     * A set, so registering the same address twice keeps one entry; changes go out in registration
     * order.
     */
    private final LinkedHashSet<Address> visioAddresses = new LinkedHashSet<Address>();

    VisibilityCrashSimulator(SensorProcessor sensorProcessor) {
        this.sensorProcessor = sensorProcessor;
    }

    /**
     * Registers a visio container; it gets the records of all the entities at once.
     */
    void addVisioAddress(Address address) {
        // Registering an address that is already present still resends the full set of records.
        visioAddresses.add(address);
        // With no records yet there is nothing to send; the address gets the first change of a
        // later tick.
        if (!records.isEmpty()) {
            sendChanges(address, copyOf(records.values()));
        }
    }

    /**
     * Removing an address that is not registered does nothing.
     */
    void removeVisioAddress(Address address) {
        visioAddresses.remove(address);
    }

    void dispose() {
        records.clear();
        visioAddresses.clear();
    }

    /**
     * The entities are added again after a configuration update, so the records are dropped.
     */
    void configurationUpdated() {
        // The visio addresses are kept, so the registered containers get the re-added entities at
        // the next change.
        records.clear();
    }

    /**
     * @param crashRecord record of a migrated entity, or null for a new one
     */
    void entityAdded(EntityRecord entity, VisibilityCrashRecord crashRecord) {
        // A migrated record keeps its visible and failure sets and its crashed flag, so a crash is
        // not reported twice and earlier failure draws stay. A record already stored under the
        // same id is replaced.
        records.put(entity.id, crashRecord == null ? new VisibilityCrashRecord(entity) : crashRecord);
    }

    /**
     * @return the record of the entity, handed to the server the entity moves to
     */
    VisibilityCrashRecord entityRemoved(EntityRecord entity) {
        // Null if the entity has no record here.
        return records.remove(entity.id);
    }

    /**
     * Entities without distances in this tick are skipped; they keep their state and are not sent.
     */
    void parseNewDistanceInfo(EntitiesDistanceInfo edi) {
        ArrayList<VisibilityCrashRecord> changes = new ArrayList<VisibilityCrashRecord>();
        for (VisibilityCrashRecord rec : records.values()) {
            GeneralEntityDistancesRecord distances = edi.distance.get(rec.entityRecord.id);
            if (distances == null) {
                continue;
            }
            EntityTypeDescriptor type = rec.entityRecord.entityDescriptor.typeDescriptor;
            // Squared distances need squared ranges, e.g. range 10 gives 100, so a squared
            // distance of 81 (distance 9) is in range.
            double visibilityRange = square(type.visibilityRange, edi.isSquareDistance);
            LinkedHashSet<Integer> inRange = new LinkedHashSet<Integer>();
            boolean crashed = false;
            for (int i = 0; i < distances.count; i++) {
                int otherId = distances.entityIDs[i];
                // The other entity may be unknown here; then only the own crash range counts.
                EntityRecord other = sensorProcessor.entitiesById.get(otherId);
                double crashRange = type.crashRange;
                if (other != null) {
                    // A pair crashes at the larger of the two crash ranges, e.g. 2 and 5 give 5,
                    // or 25 when squared.
                    crashRange = Math.max(crashRange, other.entityDescriptor.typeDescriptor.crashRange);
                }
                crashRange = square(crashRange, edi.isSquareDistance);
                // distances are ascending, so nothing further is in any range
                if (distances.distances[i] > visibilityRange && distances.distances[i] > crashRange) {
                    break;
                }
                if (distances.distances[i] <= visibilityRange) {
                    inRange.add(otherId);
                }
                // A crash is raised once per entity; the nearest entity within crash range is the
                // one reported, since distances are ascending.
                if (!rec.crashed && distances.distances[i] <= crashRange) {
                    rec.crashed = true;
                    crashed = true;
                    // Without a behaviour no callback is made, but the record is still marked as
                    // crashed.
                    EntityBehaviour behaviour = sensorProcessor.owner.getBehaviour(rec.entityRecord.id);
                    if (behaviour != null) {
                        behaviour.entityCrashed(sensorProcessor.owner.getBehaviour(otherId), edi.simulationTimestamp);
                    }
                }
            }
            // Reset each tick, so the flag tells only about this tick.
            rec.visibilityChanged = false;
            // Entities that left the visibility range stop being visible.
            for (Iterator<Integer> iter = rec.visible.iterator(); iter.hasNext();) {
                if (!inRange.contains(iter.next())) {
                    iter.remove();
                    rec.visibilityChanged = true;
                }
            }
            // A failure is forgotten once the other entity leaves the range, so coming back draws
            // again.
            rec.failure.retainAll(inRange);
            for (Integer otherId : inRange) {
                if (!rec.visible.contains(otherId) && !rec.failure.contains(otherId)) {
                    // the failure is decided once, when the other entity comes in range
                    if (random.nextDouble() * 100.0 < type.visibilityFailurePct) {
                        rec.failure.add(otherId);
                    } else {
                        rec.visible.add(otherId);
                        rec.visibilityChanged = true;
                    }
                }
            }
            // An entity only moved into the failure set is not a change and is not sent.
            if (rec.visibilityChanged || crashed) {
                changes.add(rec);
            }
        }
        if (!changes.isEmpty()) {
            for (Address address : visioAddresses) {
                // Each container gets its own copy.
                sendChanges(address, copyOf(changes));
            }
        }
    }

    private static double square(double range, boolean isSquareDistance) {
        return isSquareDistance ? range * range : range;
    }

    /**
     * Copies the records, so the sent ones do not change with the next ticks.
     */
    private static ArrayList<VisibilityCrashRecord> copyOf(Iterable<VisibilityCrashRecord> recs) {
        // The visible and failure sets are copied; the entity record itself is shared.
        ArrayList<VisibilityCrashRecord> result = new ArrayList<VisibilityCrashRecord>();
        for (VisibilityCrashRecord rec : recs) {
            VisibilityCrashRecord copy = new VisibilityCrashRecord(rec.entityRecord);
            copy.visible.addAll(rec.visible);
            copy.failure.addAll(rec.failure);
            copy.visibilityChanged = rec.visibilityChanged;
            copy.crashed = rec.crashed;
            result.add(copy);
        }
        return result;
    }

    private void sendChanges(Address address, ArrayList<VisibilityCrashRecord> changes) {
        // The topic is VISIBILITY_CRASH_UPDATE: followed by the container name of the visio.
        sensorProcessor.owner.topicsShell.sendTopic(
                ServerServerTopicConstants.TOPIC_VISIBILITY_CRASH_UPDATE_PREFIX + address.getContainerName(), changes);
    }
}
