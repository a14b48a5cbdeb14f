/*
 * Splits a Cartesian world into one X slab per server, sized so each server's share of entities
 * roughly follows its share of total computation power. balance rebuilds the map from server id to
 * partitions using the latest positions and server loads. getTargetServer,
 * getServersToSubscribeUpdates, isServerInvolved and getServers then read that map. balance reads
 * the world dimension set by init or readExternal, so one of them must run first. Every method
 * touching the map except toString is synchronized on the instance, so readers never see a map
 * half rebuilt by balance or readExternal.
 */
package cyvobex.simulation.simulationmanager.worldpartitions.cartesian;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.worlddimensions.CartesianWorldDimension;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.simulationmanager.worldpartitions.Partition;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitionOwner;
import cyvobex.simulation.simulationmanager.worldpartitions.WorldPartitions;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate.OverallPositionUpdateIterator;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.LineGraphics;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public final class CartesianWorldPartitions implements WorldPartitions {

	WorldPartitionOwner owner = null;

	/**
	 * Stays -1 until setTimestamp or readExternal sets it.
	 */
	private long timestamp = -1;

	/**
	 * After balance each list holds exactly one slab and keys are in ascending server id order,
	 * which fixes the scan order of getTargetServer; readExternal may load lists of any size.
	 */
	private final LinkedHashMap<Integer, ArrayList<CartesianPartition>> partitions = new LinkedHashMap<Integer, ArrayList<CartesianPartition>>();

	private CartesianWorldDimension worldDimension;

	@Override
	public void init(WorldPartitionOwner owner, Configuration configuration) {
		this.owner = owner;
		// Throws ClassCastException if the configured dimension is not Cartesian.
		this.worldDimension = (CartesianWorldDimension) configuration.getWorldDim();
	}

	@Override
	public void finish() {
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public void setTimestamp(long timeStamp) {
		this.timestamp = timeStamp;
	}

	@Override
	public final synchronized boolean balance(ArrayList<ServerLoad> serversComputationTime, OverallPositionUpdate lastPositions) {

		ArrayList<Double> entitiesX;

		if (lastPositions != null) {
			entitiesX = new ArrayList<Double>(lastPositions.size());

			OverallPositionUpdateIterator iter = lastPositions.iterator();
			GeneralEntityPositionData gepd;
			while ((gepd = iter.next()) != null) {
				// Only x is kept, since slabs split the world along X alone.
				entitiesX.add(((CartesianEntityPositionData) gepd).x);
			}
			iter.dispose();

			// Sorting is what lets a count of entities be turned into a cut position between
			// neighbouring x values.
			Collections.sort(entitiesX);
		} else {
			entitiesX = new ArrayList<Double>();
		}

		// Sorts the caller's list in place, so slabs are laid out from min X in ascending server
		// id order.
		Collections.sort(serversComputationTime, new Comparator<ServerLoad>() {

			@Override
			public int compare(ServerLoad o1, ServerLoad o2) {
				return o1.serverId - o2.serverId;
			}

		});

		// If all powers are zero, every ratio below is 0/0, which is NaN, and (int) NaN is 0, so
		// every slab gets zero width until the last is stretched to max X.
		double totalPower = 0;

		for (ServerLoad serverLoad : serversComputationTime)
			totalPower += serverLoad.getServerComputationPower();

		double nextXMin = worldDimension.getWorldMinX();
		double increasingPower = 0;

		// Safe to clear here because every reader of the map waits on the same lock.
		this.partitions.clear();

		CartesianPartition lastCp = null;

		for (ServerLoad sl : serversComputationTime) {
			increasingPower += sl.getServerComputationPower();

			// Slab boundaries follow entity counts weighted by power: index is the number of entities
			// in the slabs so far. Example: 10 sorted x values, powers 1 then 3: the first index is
			// (int)(1/4*10)=2, so its slab ends midway between entitiesX[1] and entitiesX[2]; the
			// second index is 10, so that slab ends at the world's max X.
			int index = (int) (increasingPower / totalPower * entitiesX.size());

			double nextXMax;
			// An index of 0 gives an empty slab. With no positions, the size is 0, so every slab
			// ends at max X: the first covers the whole X range and later ones have zero width.
			if (index >= entitiesX.size())
				nextXMax = worldDimension.getWorldMaxX();
			else if (index == 0)
				nextXMax = nextXMin;
			else
				nextXMax = (entitiesX.get(index - 1) + entitiesX.get(index)) / 2.0;

			CartesianPartition cp = CartesianPartition.getInstance(nextXMin, worldDimension.getWorldMinY(), worldDimension.getWorldMinZ(), nextXMax, worldDimension.getWorldMaxY(),
					worldDimension.getWorldMaxZ());
			// Each slab starts where the previous one ended, so the slabs tile X without gaps or
			// overlap.
			nextXMin = nextXMax;

			ArrayList<CartesianPartition> list = new ArrayList<CartesianPartition>();
			list.add(cp);

			lastCp = cp;

			this.partitions.put(sl.serverId, list);
		}
		// Floating-point rounding can leave the final ratio just under 1, giving an index one
		// short of the size; forcing max X still covers the whole world. With no servers nothing
		// is done.
		if (lastCp != null)
			lastCp.maxX = worldDimension.getWorldMaxX();

		return true;
	}

	@Override
	public final synchronized int getTargetServer(GeneralEntityPositionData ep, int currentServer) {
		// Checking the current server first keeps an entity where it is when that server still
		// contains it, even if another partition also does.
		List<CartesianPartition> list = this.partitions.get(currentServer);
		if (list != null) {

			for (CartesianPartition p : list) {
				if (p.contains(ep))
					return currentServer;
			}
		}

		// Otherwise the first containing partition in map order wins.
		for (Entry<Integer, ArrayList<CartesianPartition>> entry : this.partitions.entrySet())
			for (Partition p : entry.getValue())
				if (p.contains(ep)) {
					return entry.getKey();
				}

		// -1 when no partition contains the position, for example when the map is empty.
		return -1;

	}

	@Override
	public final synchronized LinkedHashSet<Integer> getServersToSubscribeUpdates(int serverID, double distance) {

		LinkedHashSet<Integer> neighbourServers = new LinkedHashSet<Integer>();

		// A distance of zero or less always gives an empty set.
		if (distance > 0) {

			ArrayList<CartesianPartition> serverList = this.partitions.get(serverID);
			if (serverList != null)
				for (CartesianPartition serverCp : serverList) {

					// Only X ranges are compared, as balance gives every slab the full Y and Z
					// extent. Example: slab [0,10] with distance 2 widens to [-2,12], so a slab
					// [12,20] counts, since 12 <= 12.
					double min = serverCp.minX - distance;
					double max = serverCp.maxX + distance;

					for (Entry<Integer, ArrayList<CartesianPartition>> entry : this.partitions.entrySet()) {
						if (entry.getKey() == serverID)
							continue;

						for (CartesianPartition cp : entry.getValue()) {
							if (cp.maxX >= min && cp.minX <= max) {
								neighbourServers.add(entry.getKey());
								// One overlapping partition is enough to add that server.
								break;
							}
						}
					}
				}
		}

		return neighbourServers;
	}

	@Override
	public final synchronized boolean isServerInvolved(int serverID) {
		return this.partitions.containsKey(serverID);
	}

	@Override
	public final synchronized Set<Integer> getServers() {
		// A copy of the map's keys, so it can be iterated while another thread rebalances.
		return new LinkedHashSet<Integer>(this.partitions.keySet());
	}

	@Override
	public final synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the exact order writeExternal writes: timestamp, dimension, entry count, then
		// per entry the server id, list size and partitions.
		this.timestamp = in.readLong();

		this.worldDimension = (CartesianWorldDimension) in.readObject();

		this.partitions.clear();
		int mappingCount = in.readInt();
		for (int i = 0; i < mappingCount; i++) {
			int serverID = in.readInt();
			int listSize = in.readInt();

			ArrayList<CartesianPartition> list = new ArrayList<CartesianPartition>(listSize);
			for (int j = 0; j < listSize; j++) {
				list.add((CartesianPartition) in.readObject());
			}
			this.partitions.put(serverID, list);
		}
	}

	@Override
	public final synchronized void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(this.timestamp);

		out.writeObject(this.worldDimension);

		// The count and each list size are written before their items so readExternal knows how
		// many to read.
		out.writeInt(this.partitions.size());

		for (Entry<Integer, ArrayList<CartesianPartition>> entry : this.partitions.entrySet()) {
			out.writeInt(entry.getKey());
			out.writeInt(entry.getValue().size());
			for (Partition p : entry.getValue()) {
				out.writeObject(p);
			}
		}
	}

	@Override
	public final String toString() {
		// Not synchronized, unlike the other map readers; output starts with a separator before
		// the first entry.
		String result = "CartesianWorldPartitions:  ";
		for (Entry<Integer, ArrayList<CartesianPartition>> entry : this.partitions.entrySet()) {
			result += ", " + entry.getKey() + ": ";
			for (CartesianPartition p : entry.getValue()) {
				result += p;
			}
		}
		return result;
	}

	@Override
	public final synchronized Graphics getGraphics() {

		GroupGraphics gg = new GroupGraphics();
		for (List<CartesianPartition> list : this.partitions.values()) {

			for (CartesianPartition p : list) {
				// Draws each partition as a closed rectangle in the XY plane, five points
				// returning to the first corner, drawn at minZ + 0.1.
				gg.addChild(new LineGraphics(new double[] { p.minX, p.minX, p.maxX, p.maxX, p.minX }, new double[] { p.minY, p.maxY, p.maxY, p.minY, p.minY }, new double[] { p.minZ + 0.1,
						p.minZ + 0.1, p.minZ + 0.1, p.minZ + 0.1, p.minZ + 0.1 }, 3, Color.blue));
			}

		}

		return gg;
	}

}
