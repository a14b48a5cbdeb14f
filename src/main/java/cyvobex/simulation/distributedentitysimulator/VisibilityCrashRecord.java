package cyvobex.simulation.distributedentitysimulator;

import aglobe.container.transport.Address;

import cyvobex.simulation.global.EntityRecord;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**Auxiliary class for storing crash record information.
 * This record is used to transfer sensor data + visibility crash data
 * between moved entity and is used for owner agent as temporary carrier
 * of such a data while doing the move.
 */

public final class VisibilityCrashRecord implements Externalizable {

    //all data needed in here are: entity record, container name etc
    EntityRecord entityRecord;
    /**
     * Address of the entity record, copied at construction and serialized alongside it.
     */
    Address address;
    LinkedHashSet<Integer> visible = new LinkedHashSet<Integer>();
    LinkedHashSet<Integer> failure = new LinkedHashSet<Integer>();
    boolean visibilityChanged = false;
    boolean crashed = false;

    /**Constructor used only for mobile agent transport.
     */
    public VisibilityCrashRecord() {
    }

    /**
     * Starts with empty visible and failure sets and both flags false.
     */
    VisibilityCrashRecord(EntityRecord entityRecord) {
        this.entityRecord = entityRecord;
        address = entityRecord.address;
    }

    /**
     * The field order must match writeExternal exactly: record, address, two flags, then a
     * count-prefixed visible set and a count-prefixed failure set.
     */
    @Override
    public final void readExternal(final ObjectInput in) throws IOException
                                              ,ClassNotFoundException {
        this.entityRecord = (EntityRecord) in.readObject();
        this.address = Address.deserialize(in);
        this.visibilityChanged = in.readBoolean();
        this.crashed = in.readBoolean();
        int count = in.readInt();
        // Adds into the field-initialized sets. With a count of 0, a set stays empty.
        for (int i=0;i<count;i++) {
            this.visible.add(in.readInt());
        }
        count = in.readInt();
        for (int i=0;i<count;i++) {
            this.failure.add(in.readInt());
        }
    }

    @Override
    public final void writeExternal(final ObjectOutput out) throws IOException {
        out.writeObject(this.entityRecord);
        // Throws if address is null, for example on a record built by the no-argument constructor
        // that was never filled.
        address.serialize(out);
        out.writeBoolean(this.visibilityChanged);
        out.writeBoolean(this.crashed);
        out.writeInt(this.visible.size());
        Iterator<Integer> iter = visible.iterator();
        while (iter.hasNext()) {
            out.writeInt(iter.next());
        }
        out.writeInt(this.failure.size());
        iter = failure.iterator();
        while (iter.hasNext()) {
            out.writeInt(iter.next());
        }
    }
}
