package cyvobex.simulation.utils.visualization;

/**
 * Lazy producer of the current graphics of one target. VisualModule calls it
 * only when somebody wants to see the graphics.
 * 
 */
public interface DrawListener {

    /**
     * @return current graphics of the target, null removes the target's graphics
     */
    public Graphics drawGraphics();
}
