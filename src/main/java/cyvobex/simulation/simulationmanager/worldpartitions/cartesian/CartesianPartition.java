/*
 * Holds an axis-aligned 3D box as six double bounds, answers whether a cartesian position lies
 * inside it with inclusive bounds, and writes and reads those bounds as six doubles through the
 * externalization methods.
 */
package cyvobex.simulation.simulationmanager.worldpartitions.cartesian;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.entityinfo.cartesian.CartesianEntityPositionData;
import cyvobex.simulation.simulationmanager.worldpartitions.Partition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Axis aligned box of a cartesian world; the bounds belong to the box.
 */
public final class CartesianPartition implements Partition {

	private static final long serialVersionUID = 1L;

	double minX;
	double minY;
	double minZ;
	double maxX;
	double maxY;
	double maxZ;

	/**
	 * Constructor used only for the transport.
	 */
	public CartesianPartition() {
	}

	/**
	 * Creates the box [minX,maxX] x [minY,maxY] x [minZ,maxZ].
	 */
	static CartesianPartition getInstance(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		CartesianPartition cp = new CartesianPartition();
		cp.minX = minX;
		cp.minY = minY;
		cp.minZ = minZ;
		cp.maxX = maxX;
		cp.maxY = maxY;
		cp.maxZ = maxZ;
		return cp;
	}

	@Override
	public boolean contains(GeneralEntityPositionData position) {
		// Throws ClassCastException for any position that is not CartesianEntityPositionData.
		CartesianEntityPositionData p = (CartesianEntityPositionData) position;
		// Bounds are inclusive: in a box with minX 0 and maxX 10, x = 10 is inside; a NaN
		// coordinate fails every comparison and is outside.
		return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY && p.z >= minZ && p.z <= maxZ;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal writes, min x, y, z then max x, y, z; changing one
		// order without the other swaps bounds.
		minX = in.readDouble();
		minY = in.readDouble();
		minZ = in.readDouble();
		maxX = in.readDouble();
		maxY = in.readDouble();
		maxZ = in.readDouble();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(minX);
		out.writeDouble(minY);
		out.writeDouble(minZ);
		out.writeDouble(maxX);
		out.writeDouble(maxY);
		out.writeDouble(maxZ);
	}

	@Override
	public String toString() {
		return "[" + minX + ", " + minY + ", " + minZ + " - " + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
