/*
 * Pairs a server id with its hosting platform and a removal flag that markForRemoval sets and
 * nothing here clears.
 */
package cyvobex.simulation.simulationmanager.balancer;

import cyvobex.simulation.simulationmanager.PlatformRecord;

public class ServerRecord {

	final int id;
	public final PlatformRecord platform;
	private boolean markedForRemoval = false;

	public ServerRecord(int id, PlatformRecord platform) {
		this.id = id;
		this.platform = platform;
	}

	void markForRemoval(){
		markedForRemoval = true;
	}

	boolean isMarkedForRemoval() {
		return markedForRemoval;
	}

	public int getId() {
		return id;
	}

}
