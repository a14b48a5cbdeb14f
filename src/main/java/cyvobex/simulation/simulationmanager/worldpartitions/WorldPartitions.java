package cyvobex.simulation.simulationmanager.worldpartitions;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.simulationmanager.ServerLoad;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.visualization.Graphics;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents world partitioning. It describes how the ranges of space are assigned to the servers and
 * managed the position data (for example places them to histories)
 */
public interface WorldPartitions extends Externalizable {

	public void init(WorldPartitionOwner owner, Configuration configuration);

	public void finish();

	/** the actual simulation timestamp must be provided */
	public void setTimestamp(long timeStamp);

	/** last simulation timestamp (time of the last balancing) */
	public long getTimestamp();

	/** computes on which server the entity should be. In most cases, it is just same server as one sent as a parameter */
	public int getTargetServer(GeneralEntityPositionData entityPosition, int currentServer);

	/** produces a list of servers that overlaps the range of the entity (could affect it or it could see them) */
	public LinkedHashSet<Integer> getServersToSubscribeUpdates(int serverID, double distance);

	/** checks if server is used by the balancer */
	public boolean isServerInvolved(int serverID);

	/** retrieves servers used by the owner module */
	public Set<Integer> getServers();

	/** balance all computation weights of servers by means of this partitions. Returns true,
	 * in the case the partitions have changed */
	public boolean balance(ArrayList<ServerLoad> serversComputationTime, OverallPositionUpdate lastPositions);

	/** for drawing purposes */
	public Graphics getGraphics();
}
