/*
 * World partitioning for a single server. The first balance call with a one-entry load list fixes
 * that server's id, and later calls only log a mismatch. Queries compare against the fixed id and
 * log warnings for any other. No server is offered for update subscriptions, and entities stay on
 * their current server. writeExternal and readExternal carry timestamp, server id and server set
 * in the same order.
 */
package cyvobex.simulation.simulationmanager.worldpartitions;

import aglobe.util.Logger;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.visualization.Graphics;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class SingleWorldPartition implements WorldPartitions {

	// servers used by this partition (at most one)
	private LinkedHashSet<Integer> servers = null;
	/**
	 * -1 until balance or readExternal sets a server.
	 */
	private int server = -1;

	/**
	 * -1 until setTimestamp is called.
	 */
	private long timestamp = -1;

	@Override
	public void init(WorldPartitionOwner owner, Configuration configuration){

	}

	@Override
	public void finish() {
		// NOP
	}

	@Override
	public long getTimestamp(){
		return timestamp;
	}

	@Override
	public void setTimestamp(long timeStamp){
		this.timestamp = timeStamp;
	}

	@Override
	public boolean balance(ArrayList<ServerLoad> serversComputationTime, OverallPositionUpdate lastPositions){

		// A null or empty list, or a list of two or more, is logged and rejected.
		if (serversComputationTime != null && serversComputationTime.size() == 1){
			ServerLoad sl = serversComputationTime.get(0);

			// The first valid list fixes the server; a later list with another id is logged but
			// changes nothing.
			if (servers == null){
				servers = new LinkedHashSet<Integer>();
				servers.add(sl.serverId);
				server = sl.serverId;
			}else{
				if (server != sl.serverId){
					Logger.logSevere("wrong list of servers : "+serversComputationTime.toString()+", current server: "+server);
				}
			}

		} else {
			Logger.logSevere("wrong list of servers : "+serversComputationTime);
			return false;
		}

		// Returns false even on the first assignment.
		return false;
	}

	@Override
	public Set<Integer> getServers() {
		// Null before the first balance or readExternal.
		return servers;
	}


	@Override
	public LinkedHashSet<Integer> getServersToSubscribeUpdates(int serverID, double distance) {
		if (serverID != server){
			Logger.logWarning("desired server : "+serverID+" is not same as a partition server: "+server);
		}
		// A new empty set on each call, so no cross-server subscriptions arise.
		return new LinkedHashSet<>();
	}

	@Override
	public int getTargetServer(GeneralEntityPositionData entityPosition, int currentServer) {
		if (currentServer != server) {
			Logger.logWarning("desired server : " + currentServer + " is not same as a partition server: " + server);
		}
		// The current server is returned unchanged, so entities never migrate.
		return currentServer;
	}

	@Override
	public boolean isServerInvolved(int serverID) {
		if (serverID != server){
			Logger.logWarning("desired server : "+serverID+" is not same as a partition server: "+server);
			// Only the fixed server counts as involved.
			return false;
		}
		return true;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Field order must match writeExternal: a long timestamp, an int server, an int count,
		// then that many ids.
		timestamp = in.readLong();

		this.server = in.readInt();

		// An existing set is cleared and reused rather than replaced.
		if (servers != null) {
			servers.clear();
		}else{
			servers = new LinkedHashSet<Integer>();
		}

		int mappingCount = in.readInt();
		for(int i = 0; i< mappingCount; ++i ) {
			servers.add(in.readInt());
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(timestamp);

		out.writeInt(this.server);

		if(servers != null) {
			out.writeInt(servers.size());

			for (Integer server:servers){
				out.writeInt(server);
			}
		}else{
			// A null set is written as count 0, so after reading it back the set is empty, not
			// null.
			out.writeInt(0);
		}
	}

	@Override
	public Graphics getGraphics() {
		return null;
	}
}
