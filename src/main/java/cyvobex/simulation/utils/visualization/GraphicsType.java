package cyvobex.simulation.utils.visualization;

/**
 * Type tag of the graphical objects, one for each concrete Graphics class.
 * 
 */
public enum GraphicsType {
    /**
     * A viewer picks the drawing by this tag. HistoryGraphics has its own tag despite sharing the
     * GroupGraphics layout.
     */
    GROUP_GRAPHICS,
    HISTORY_GRAPHICS,
    SCROLL_GRAPHICS,
    TRANSFORM_GRAPHICS,
    TEXT_GRAPHICS,
    LINE_GRAPHICS,
    BOX_GRAPHICS,
    ORTHO_SCREEN_GRAPHICS,
    LINKED_GRAPHICS
}
