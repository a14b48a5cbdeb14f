package cyvobex.simulation.simulationmanager;

/**
 * Link of an entity behaviour back to the DES server running it, handed to the behaviour at its init.
 */
public final class ControlLink {
}
