package cyvobex.simulation.utils.visualization;

/**
 * Group of the successive drawings of one target, oldest first. The viewer
 * draws all of them, e.g. as a trail.
 * 
 */
public class HistoryGraphics extends GroupGraphics {

    /**
     * The stream layout is the same as GroupGraphics; only the tag differs.
     */
    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.HISTORY_GRAPHICS;
    }
}
